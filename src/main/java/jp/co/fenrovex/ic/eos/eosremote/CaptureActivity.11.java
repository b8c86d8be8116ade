package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import java.util.List;

public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

    Integer mnDispThumbnaile;                               // Thumbnail display mode
    List<EOSItem> mEOSItemList;
    int mnSelectItemIndex;                               // Index of selected item.

    /**
     * Builds each gallery cell: draws the thumbnail and the selection frame, and
     * requests thumbnails that are not yet available.
     */
    public class ThumbnailGalleryAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return mEOSItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mEOSItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //
        //	Thumbnail image
        //
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
            {
                ImageView imageView = new ImageView(CaptureActivity.this);
                imageView.setLayoutParams(new Gallery.LayoutParams(MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48)));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(Color.argb(208, 0, 0, 0));
                convertView = imageView;
            }

            // Positions outside the item list leave the cell as it came in, so a recycled view
            // keeps its previous image.
            if(position >= 0 && position < mEOSItemList.size())
            {
                EOSItem eosItem = mEOSItemList.get(position);
                AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
                Bitmap bmpThumb = param.getThumb();

                // The thumbnail is cached on the item's parameters. Without it, items with no
                // thumbnail path are queued for download unless their support value is 2, and
                // items with a path are loaded and the result is stored.
                if (bmpThumb == null) {
                    if (eosItem.getThumbnailPath() == null) {
                        if (eosItem.getItemSupport() != 2) {
                            //	Add download thumbnail process
                            addDownloadThumbnailList(eosItem);
                        }
                    }
                    else {
                        bmpThumb = getItemThumbnail(eosItem, null);
                        param.setThumb(bmpThumb);
                    }
                }
        		//
        		//	Frame display
        		//
        		Bitmap iBmp = Bitmap.createBitmap(MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48),Bitmap.Config.ARGB_8888);
        		if (iBmp != null) {
        	        Canvas iCanvas = new Canvas(iBmp);
        			iCanvas.drawColor(Color.argb(0, 0, 0, 0));
        			// The orange frame is drawn only in display mode 2, and only on the selected
        			// cell.
        			if(mnDispThumbnaile == 2) {
        				if(position == mnSelectItemIndex) {
        					iCanvas.drawColor(Color.argb(0, 0, 0, 0));
    						Paint iPaint = new Paint();
    						iPaint.setStyle(Paint.Style.STROKE);
    						iPaint.setStrokeWidth(4.0f);
    						iPaint.setColor(Color.rgb(255, 150, 0));
    						Rect rcBack = new Rect(0,0, MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
    						iCanvas.drawRect(rcBack,iPaint);
        				}
        			}
        	        if(bmpThumb != null) {
                    	Matrix iMatrix = new Matrix();
                    	RectF rcBack = new RectF(0.0f, 0.0f, MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
                    	// The 4 px stroke is centred on the cell edge, so its inner 2 px would
                    	// overlap the image. Insetting by 2 keeps the thumbnail clear of it.
                    	rcBack.inset(2.0f, 2.0f);
                    	RectF iRect		= new RectF(0.0f, 0.0f, bmpThumb.getWidth(), bmpThumb.getHeight());
                    	// CENTER keeps the aspect ratio. For example, 160x120 into 44x44 scales by
                    	// 0.275 to 44x33, leaving 5.5 px above and below.
                    	iMatrix.setRectToRect(iRect, rcBack, Matrix.ScaleToFit.CENTER);
                    	iCanvas.drawBitmap(bmpThumb,iMatrix,null);
        	        }
        			((ImageView) convertView).setImageBitmap(iBmp);
        		}
            }
            return convertView;
        }
    }
}
