package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;

public class CaptureActivity extends Activity
		implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
		CaptureReleaseButton.CaptureReleaseButtonI
{
	int mLivePreviewAngle;

	boolean mfReleaseButtonPushed;

	int mPreDistStatus;
	CaptureReleaseButton mReleaseButton;

	Integer mnDispLivePreview;
	Integer mnMovieMode;

	//---------------------------------------------------------------------------
	// Display Picture View
	//---------------------------------------------------------------------------
	class LivePreviewSurface extends	SurfaceView
			implements	SurfaceHolder.Callback, Runnable	{
		private		SurfaceHolder			mSurfaceHolder;
		RectF      				mBorderRect = new RectF();
		// Extra angle added to the preview rotation
		private		float			mDrawAngleAdd = 0;
		Bitmap			mBitmap 	= null;		// drawing picture
		EOSData.EOSFocusInfoData  mFocusInfoData = null;
		int                     mnZoom;
		RectF		 		mrcDrawImage = new RectF();
		Rect				mrcZoomRect;
		Rect				mrcClipRect;
		RectF      mrcCoordinate;
		int                    mnZoomDrag;
		float					mdZoomDragX;
		float					mdZoomDragY;

		private void doDraw( )  {

			Canvas c = null;
			boolean fReleaseNow = false;

			if( mPreDistStatus == 4 || mPreDistStatus == 6 ) {
			}

			if( mfReleaseButtonPushed ) {
				fReleaseNow = true;
			}

			//--- Canvas update
			try {
				c = mSurfaceHolder.lockCanvas();

				if(  c != null ) {

					Paint colPaint = new Paint( );
					colPaint.setAntiAlias( true );

					c.drawColor( getResources().getColor( R.color.image_back ) );

					if(     mnDispLivePreview.intValue() == 1 && mBitmap != null
							&& EOSCore.getInstance().getConnectedCamera() != null ) {
						try {

							EOSProperty pro = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
							int nEvfAfMode = 0;
							if (pro != null && pro.getData() != null) {
								nEvfAfMode = ((Integer) pro.getData()).intValue();
							}

							pro = EOSCore.getInstance().getConnectedCamera().getAFMode();
							int nAfMode = 0;
							if( pro != null && pro.getData() != null ) {
								nAfMode = ((Integer)pro.getData()).intValue();
							}

							pro = EOSCore.getInstance().getConnectedCamera().getAspect();
							int nAspectMode = 7;
							if( pro != null && pro.getData() != null ) {
								nAspectMode = ((Integer)pro.getData()).intValue();
							}


							Matrix matrix = new Matrix();

							RectF rcSrcBitmap = new RectF(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							// For 90 and 270 degrees the source size is swapped, so the fit to
							// mBorderRect uses the on-screen shape of the rotated image.
							if( mLivePreviewAngle == 90 || mLivePreviewAngle == 270 ) {
								rcSrcBitmap.set(
										0, 0,
										mBitmap.getHeight(), mBitmap.getWidth()
								);
							}
							matrix.setRectToRect(
									rcSrcBitmap,
									mBorderRect,
									Matrix.ScaleToFit.CENTER
							);

							// Rotation turns about the origin and moves the image, so the mapped
							// bounds are re-centred in mBorderRect. Example: a 640x480 bitmap
							// fitted into an 800x600 border is scaled 1.25 to 800x600, and its
							// centre is moved to (400, 300).
							matrix.postRotate( mLivePreviewAngle + mDrawAngleAdd );
							RectF rcc = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
							matrix.mapRect(rcc);
							matrix.postTranslate( -rcc.centerX(), -rcc.centerY());
							matrix.postTranslate( mBorderRect.width() / 2, mBorderRect.height() / 2);

							// Draw Bitmap
							rcSrcBitmap.set(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							mrcDrawImage.set(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							matrix.mapRect( mrcDrawImage );

							// The drag offset moves only the bitmap. Frames, masks and the movie
							// dot use the undragged matrix.
							Matrix matrixBitmap = new Matrix(matrix);
							if( mnZoomDrag != 0 ) {
								matrixBitmap.postTranslate(mdZoomDragX, mdZoomDragY);
							}

							if( fReleaseNow == false ) {

								// Holds the bitmap's monitor while drawing, so code synchronizing
								// on the same object cannot interleave with this draw.
								synchronized( mBitmap ) {
									c.drawBitmap(
											mBitmap,
											matrixBitmap,
											null
									);
								}

								// Drawing focus frames, one path per color
								final int JF_COL_MAX = 8;	// Number of colors
								// Path index is the colour index for setFoucsPathColor. 0 and 1
								// are shadow colours and 2 to 7 are line colours. Each colour is
								// stroked once with one paint setup.
								Path[]         aPath = new Path[ JF_COL_MAX ];
								int  idxColor;

								for( idxColor = 0; idxColor < JF_COL_MAX; idxColor++ ) {
									aPath[idxColor] = new Path();
								}

								if( mnZoom == 1 ) {
									if( mrcZoomRect != null &&
											mrcClipRect != null ) {
										RectF	rectF = new RectF( mrcZoomRect );
										rectF.offset(
												-mrcClipRect.left,
												-mrcClipRect.top
										);
										// Maps the zoom rect from clip coordinates into bitmap
										// coordinates. Example: clip width 6000, bitmap width 960,
										// offset left 3000 gives 480.
										rectF.left   = rcSrcBitmap.left   + rectF.left   * rcSrcBitmap.width()  / mrcClipRect.width();
										rectF.top    = rcSrcBitmap.top    + rectF.top    * rcSrcBitmap.height() / mrcClipRect.height();
										rectF.right  = rcSrcBitmap.left   + rectF.right  * rcSrcBitmap.width()  / mrcClipRect.width();
										rectF.bottom = rcSrcBitmap.top    + rectF.bottom * rcSrcBitmap.height() / mrcClipRect.height();
										if( nEvfAfMode != 2 ) {
											aPath[2].addRect(rectF, Path.Direction.CW);
											// The shadow is the same rect shifted 1 unit in bitmap
											// space, before the matrix scales it.
											rectF.offset( 1, 1 );
											aPath[1].addRect(rectF, Path.Direction.CW);
										}
									}
								}

								// No focus frames in EVF AF mode 0, unless zoom is 1 and AF mode is not 3
								boolean fDisableDraw = false;
								// Frames are hidden in EVF AF mode 0 unless zoom is 1 and AF mode
								// is not 3.
								if (nEvfAfMode == 0 && (mnZoom != 1 || nAfMode == 3)) {
									// Do not draw focus frame
									fDisableDraw = true;
								}

								if( mFocusInfoData != null && fDisableDraw == false ) {

									for( int idxPoint = 0; idxPoint < mFocusInfoData.getFocusPoint().size(); idxPoint++ ) {
										EOSData.EOSFocusInfoData.EOSFocusPointData  focusPointData = (EOSData.EOSFocusInfoData.EOSFocusPointData) mFocusInfoData.getFocusPoint().get( idxPoint );
										if( focusPointData.mValid == 1 ) {
											//--------------------

											Path pathLine;
											Path pathShdw;

											int nLineCol = 2;
											int nShadowCol = 1;
											// The low nibble of mJustFocus picks the line colour.
											// A point with none of states 1 to 4 that is also
											// unselected uses colour 4 with shadow 0.
											if( (focusPointData.mJustFocus & 0xF) == 1 ) {
												nLineCol = 6;
											} else if( (focusPointData.mJustFocus & 0xF) == 2 ) {
												nLineCol = 7;
											} else if( (focusPointData.mJustFocus & 0xF) == 3 ) {
												nLineCol = 3;
											} else if( (focusPointData.mJustFocus & 0xF) == 4 ) {
												nLineCol = 5;
											} else if( focusPointData.mSelected != 1 ) {
												nLineCol = 4;
												nShadowCol = 0;
											}

											pathLine = aPath[nLineCol];
											pathShdw = aPath[nShadowCol];

											RectF rectF = new RectF(focusPointData.mRect);

											// Map the focus rect into bitmap coordinates for the zoom state
											if (mnZoom == 5 || mnZoom == 10) {
												if( mrcClipRect != null ) {
													int nXZoom = 1;
													if( mnZoom == 10 ) {
														nXZoom = 2;
													}
													rectF.offset(
															-mrcClipRect.left,
															-mrcClipRect.top
													);
													// At zoom 10 the visible span is twice the zoom
													// rect. Example: zoom width 1000 gives span 2000, so
													// x 1000 on a 960-wide bitmap maps to 480.
													rectF.left = rcSrcBitmap.left + rectF.left * rcSrcBitmap.width() / (mrcZoomRect.width() * nXZoom);
													rectF.top = rcSrcBitmap.top + rectF.top * rcSrcBitmap.height() / (mrcZoomRect.height() * nXZoom);
													rectF.right = rcSrcBitmap.left + rectF.right * rcSrcBitmap.width() / (mrcZoomRect.width() * nXZoom);
													rectF.bottom = rcSrcBitmap.top + rectF.bottom * rcSrcBitmap.height() / (mrcZoomRect.height() * nXZoom);
												}
											} else if( mnZoom == 1 ) {
												if( mrcClipRect != null ) {
													rectF.offset(
															-mrcClipRect.left,
															-mrcClipRect.top
													);
													rectF.left = rcSrcBitmap.left + rectF.left * rcSrcBitmap.width() / mrcClipRect.width();
													rectF.top = rcSrcBitmap.top + rectF.top * rcSrcBitmap.height() / mrcClipRect.height();
													rectF.right = rcSrcBitmap.left + rectF.right * rcSrcBitmap.width() / mrcClipRect.width();
													rectF.bottom = rcSrcBitmap.top + rectF.bottom * rcSrcBitmap.height() / mrcClipRect.height();
												}
											}

											// The high nibble picks the frame style: 32 is a face
											// frame, 48 is a tracking frame, anything else is a
											// plain rect.
											if( (focusPointData.mJustFocus & 0xF0) == 32 ) {
												drawFaceFocusRect( pathLine, rectF );
												rectF.offset( 1, 1 );
												drawFaceFocusRect( pathShdw, rectF );
											} else if( (focusPointData.mJustFocus & 0xF0) == 48 ) {
												// Tracking frames are drawn straight onto the canvas
												// now, so the path frames stroked below lie on top
												// of them.
												drawTrackingFocusRect(c, rectF, colPaint, matrix, nLineCol, nShadowCol );
											} else {
												pathLine.addRect(rectF, Path.Direction.CW);
												rectF.offset(1, 1);
												pathShdw.addRect(rectF, Path.Direction.CW);
											}
										}
									}
								}


								Path	pathDraw = new Path();
								// Paths are stroked in index order, so the shadows (0 and 1) go
								// under the line colours.
								for( int idxPath = 0; idxPath < JF_COL_MAX; idxPath++ ) {

									if( aPath[idxPath].isEmpty() == false ) {
										pathDraw.reset();
										pathDraw.addPath( aPath[idxPath], matrix );
										setFoucsPathColor( colPaint, idxPath );
										colPaint.setStyle( Paint.Style.STROKE );
										colPaint.setStrokeWidth( 2 );
										c.drawPath( pathDraw, colPaint );
									}
								}

								float dw = rcSrcBitmap.width();
								float dh = rcSrcBitmap.height();

								float rec_ofs_right = dw;
								float rec_ofs_top = 0;
								// The aspect mask is drawn only at zoom 1 and when the release
								// button mode is not 2.
								if( mReleaseButton.getButtonMode() != 2 && mnZoom == 1 ) {
									// Mask the area outside the aspect ratio
									if( nAspectMode != 0 ) {
										// Example on a 960x640 bitmap: mode 7 gives dh 540,
										// leaving 50-unit bands top and bottom. Mode 1 gives dw
										// 640, and mode 2 gives dw about 853.
										switch ( nAspectMode ) {
											case 1:
												dw = dh;
												break;
											case 2:
												dw = 4 * dh / 3;
												break;
											case 7:
												dh = 9 * dw / 16;
												break;
											default:
												break;
										}

										if( dw < rcSrcBitmap.width() || dh < rcSrcBitmap.height() ) {
											RectF rc0 = new RectF(0,0,dw,dh);
											rc0.offset( (rcSrcBitmap.width() - dw) / 2, (rcSrcBitmap.height() - dh) / 2 );

											RectF rc1 = new RectF(rcSrcBitmap);
											RectF rc2 = new RectF(rcSrcBitmap);

											if( dw < rcSrcBitmap.width() ) {
												// The bands reach 1 unit past the visible area and
												// past the bitmap edge, so scaling leaves no
												// uncovered sliver.
												rc0.inset( -1, 0 );
												rc1.left -= 1;
												rc1.right = rc0.left;
												rc2.left = rc0.right;
												rc2.right += 1;
												// The movie dot is placed relative to the visible
												// aspect area, not the full bitmap.
												rec_ofs_right = rc2.left;
											}
											if( dh < rcSrcBitmap.height() ) {
												rc0.inset( 0, -1 );
												rc1.top -= 1;
												rc1.bottom = rc0.top;
												rc2.top = rc0.bottom;
												rc2.bottom += 1;
												rec_ofs_top = rc1.bottom;
											}

											Path pathAspect = new Path();
											Path pathRect   = new Path();

											// Fill the two bands outside the aspect area
											pathRect.addRect(rc1, Path.Direction.CW);
											pathRect.addRect(rc2, Path.Direction.CW);
											pathAspect.addPath( pathRect, matrix );
											colPaint.setStyle( Paint.Style.FILL );
											colPaint.setColor( Color.BLACK );
											c.drawPath( pathAspect, colPaint );

											pathAspect.reset();
											pathRect.reset();

											if( dw < rcSrcBitmap.width() ) {
												float ofs = 0;
												rc0.inset( -ofs, ofs );
												pathRect.moveTo(rc0.left, rc0.top);
												pathRect.lineTo(rc0.left, rc0.bottom);
												pathRect.moveTo(rc0.right, rc0.top);
												pathRect.lineTo(rc0.right, rc0.bottom);
											}
											if( dh < rcSrcBitmap.height() ) {
												float ofs = 0;
												rc0.inset( ofs, -ofs );
												pathRect.moveTo(rc0.left, rc0.top);
												pathRect.lineTo(rc0.right, rc0.top);
												pathRect.moveTo(rc0.left, rc0.bottom);
												pathRect.lineTo(rc0.right, rc0.bottom);
											}
											//-------------------------------

											pathAspect.addPath( pathRect, matrix );

											colPaint.setColor( Color.rgb(64,64,64) );
											colPaint.setStyle( Paint.Style.STROKE );
											colPaint.setStrokeWidth(2);
											c.drawPath( pathAspect, colPaint );
											//----------------------------------------------------------------------------------------------------------------
										}
									}
								}

								// Red dot with a black outline, placed 36 dp from the right and 32
								// dp down with a 10 dp radius. It is built in bitmap coordinates,
								// so the matrix scales and rotates it with the image.
								if( mnMovieMode.intValue() == 1 ) {
									Path path = new Path();
									path.addCircle(
											rec_ofs_right - MyUtilLib.scrDPI(36),
											MyUtilLib.scrDPI(32) + rec_ofs_top,
											MyUtilLib.scrDPI(10),
											Path.Direction.CW
									);
									path.transform( matrix );
									colPaint.setColor( Color.RED );
									colPaint.setStyle( Paint.Style.FILL );
									c.drawPath( path, colPaint );
									colPaint.setColor( Color.BLACK );
									colPaint.setStyle( Paint.Style.STROKE );
									colPaint.setStrokeWidth(2);
									c.drawPath( path, colPaint );
								}
							} else {
								// While the release button is pushed, the image area is filled
								// black instead of showing the live image.
								Path path = new Path();
								RectF	rc = new RectF(0,0, rcSrcBitmap.width(), rcSrcBitmap.height() );
								path.addRect(rc,Path.Direction.CW);
								path.transform(matrix);
								colPaint.setColor( Color.BLACK );
								colPaint.setStyle( Paint.Style.FILL );
								c.drawPath( path, colPaint );
							}

						} catch( OutOfMemoryError e ) {

							// The error is absorbed so the finally block still posts the canvas
							// and the next frame can retry.
							System.gc( );
							e.printStackTrace( );

						}
					}

					// The release message is drawn even when no live image was drawn.
					if( fReleaseNow ) {

						// Show the release-in-progress message
						String strReleaseNow = getResources().getString( R.string.msg_release_now );
						// Define the font size to 18 dp
						colPaint.setTextSize(MyUtilLib.scrDPI(18));
						Paint.FontMetrics   fontMetrics = colPaint.getFontMetrics();
						float tw = colPaint.measureText( strReleaseNow );
						float th = colPaint.getTextSize();
						float  px = (mBorderRect.width() - tw) / 2;
						float  py = (mBorderRect.height() - th) / 2;

						colPaint.setColor( Color.WHITE );
						colPaint.setStyle( Paint.Style.FILL );
						// Ascent is negative, so subtracting it places the baseline such that the
						// text top sits at py.
						c.drawText( strReleaseNow, px, fontMetrics.ascent * -1 + py, colPaint );

						// Frame around the message
						RectF	rc = new RectF(0,0, tw, th);
						px = (mBorderRect.width() - rc.width()) / 2;
						py = (mBorderRect.height() - rc.height()) / 2;
						rc.offset( px, py );
						rc.inset( -MyUtilLib.scrDPI(3), -MyUtilLib.scrDPI(3) );
						colPaint.setStyle( Paint.Style.STROKE );
						colPaint.setStrokeWidth(2);
						c.drawRect( rc, colPaint );
						colPaint.setStrokeWidth(1);
					}

				} // if

			} finally {
				// Unlock only a canvas that was actually locked.
				if( c != null && mSurfaceHolder != null ) {
					mSurfaceHolder.unlockCanvasAndPost( c );
				}
			}

		}

		/**
		 * Converts a touch into camera coordinates using mrcDrawImage from the last doDraw.
		 * Returns (-1, -1) when the preview is off, there is no bitmap, or the touch is outside
		 * the drawn image.
		 */
		PointF eventToImagePoint( MotionEvent event )
		{
			PointF	retPoint = new PointF( -1, -1 );

			if( mnDispLivePreview.intValue() != 1 ) {
				return( retPoint );
			}

			if( mBitmap == null ) {
				return( retPoint );
			}

			// Normalizes the touch to 0..1 across the drawn image.
			float xx = (event.getX() - mrcDrawImage.left) / mrcDrawImage.width();
			float yy = (event.getY() - mrcDrawImage.top) / mrcDrawImage.height();

			if( 0.0 <= xx && xx < 1.0 ) {
			} else {
				return( retPoint );
			}
			if( 0.0 <= yy && yy < 1.0 ) {
			} else {
				return( retPoint );
			}

			// Undoes the preview rotation. Example at 90 degrees: (0.2, 0.7) becomes (0.7, 0.8).
			if( mLivePreviewAngle == 90 ) {
				float tt = xx; xx = yy; yy = tt;
				yy = 1 - yy;
			} else if( mLivePreviewAngle == 180 ) {
				xx = 1 - xx;
				yy = 1 - yy;
			} else if( mLivePreviewAngle == 270 ) {
				float tt = xx; xx = yy; yy = tt;
				xx = 1 - xx;
			}
			if( mrcZoomRect != null &&
					mrcClipRect != null ) {
				float clipWidth = mrcClipRect.width();
				float clipHeight = mrcClipRect.height();
				// Zoom 10 uses twice the zoom rect, matching the span used when drawing.
				if( mnZoom == 10 ) {
					clipWidth  = mrcZoomRect.width() * 2;
					clipHeight = mrcZoomRect.height() * 2;
				}
				xx *= clipWidth;
				yy *= clipHeight;
			} else {
				xx *= mrcCoordinate.width();
				yy *= mrcCoordinate.height();
			}

			EOSProperty pro = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
			int nEvfAfMode = 0;
			if( pro != null && pro.getData() != null ) {
				nEvfAfMode = ((Integer)pro.getData()).intValue();
			}

			EOSCamera.EOSCameraType camera = EOSCore.getInstance().getConnectedCamera().getTypeOfCamera();
			// For EVF AF modes 2 and 3, or this camera type, the touch is used as is. Otherwise it
			// is shifted by half the zoom rect, so the touch becomes the centre of that rect.
			if( nEvfAfMode == 2 ||
					nEvfAfMode == 3 ||
					camera == EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO ) {
			} else {
				if( mrcZoomRect != null ) {
					xx -= (mrcZoomRect.width() / 2);
					yy -= (mrcZoomRect.height() / 2);
				}
			}
			if( mrcClipRect != null ) {
				xx += mrcClipRect.left;
				yy += mrcClipRect.top;
			}

			// Clamp to the coordinate rectangle.
			xx = Math.max( 0, Math.min( mrcCoordinate.width()  - 1, xx) );
			yy = Math.max( 0, Math.min( mrcCoordinate.height() - 1, yy) );

			retPoint.set( xx, yy );

			return( retPoint );
		}

	}

}
