package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.List;
import java.util.Map;

/**
 * Capture screen: toggles panels through the mnDisp* state fields and redraws them with
 * displayOptionLayout(). It also acts as the camera event listener, the picture slide view
 * callback and the release button callback.
 */
public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
        CaptureReleaseButton.CaptureReleaseButtonI
{
    private View MFIndicatorMark;
    PictureViewSlideView mSlideView;
    ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
    private View mfCmdIndicatorView;
    /**
     * Information cycles through 2, 1, 0 and back to 2.
     */
    Integer mnDispInformation;
    Integer mnDispLivePreview;
    Integer mnDispProperty;
    Integer mnDispPropertyType;
    /**
     * 0 hides thumbnails, 1 shows the gallery strip and 2 shows the selected picture in the slide
     * view.
     */
    Integer mnDispThumbnaile;
    Integer mnPreviewAreaSize;
    int mnPropertySelectorPage;
    /**
     * 0 means rotation is free, 1 locks portrait and 2 locks landscape.
     */
    Integer mnRoateLock;
    List<EOSItem> mEOSItemList;
    int mnSelectItemIndex;
    LivePreviewSurface mLivePreview;
    private Map<Integer, Integer> relatedBalloon;
    boolean mfMFButtonEnable;
    List<Integer> maPropertySelectorList;
    Map<Integer, PropertyControl> mPropCtrlMap;

    /**
     * Wires every control on the capture layout. relatedBalloon, mLivePreview and
     * mThumbnailGalleryAdapter must already exist before this runs.
     */
    void InitLayout()
    {
        ((ImageButton)findViewById(R.id.capture_home_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestFinish();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_rotatelock_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // A second tap unlocks. If the orientation is neither portrait nor landscape, the
                // lock stays 0.
                if( mnRoateLock != 0 )
                {
                    mnRoateLock = 0;
                }
                else
                {
                    Configuration cfg = getResources().getConfiguration();
                    if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                    {
                        mnRoateLock = 1;
                    }
                    else if( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE )
                    {
                        mnRoateLock = 2;
                    }
                }
                lockScreenRotation();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_livepreview_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                switchLivePreview( mnDispLivePreview == 0? 1 : 0, false );
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_areasize_button_up)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Acts only while the up layout is visible. The preview is resized before the
                // release switch and option panels are refreshed, so they use the new size.
                if( findViewById(R.id.capture_areasize_up_button_layout).isShown() )
                {
                    mnPreviewAreaSize = 0;
                    resizeLayoutForPortrait(true);
                    updateReleaseSw();
                    displayOptionLayout();
                }
            }
        });

        ((ImageButton)findViewById(R.id.capture_areasize_button_down)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if( findViewById(R.id.capture_areasize_down_button_layout).isShown() )
                {
                    mnPreviewAreaSize = 1;
                    resizeLayoutForPortrait(true);
                    updateReleaseSw();
                    displayOptionLayout();
                }
            }
        });
        
        ((Button)findViewById(R.id.capture_information_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Each tap steps the value down and wraps: 2 becomes 1, 1 becomes 0, and 0 becomes
                // 2.
                mnDispInformation = mnDispInformation==2?1:mnDispInformation==1?0:2;
                displayOptionLayout();
            }
        });
        
        ImageButton thumnailButton = (ImageButton)findViewById(R.id.capture_thumbnail_button);
        thumnailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // With no items the tap is ignored. Opening thumbnails closes the property panel.
                if( mEOSItemList.size() > 0 )
                {
                    mnDispProperty = 0;
                    mnDispPropertyType = 0;
                    mnDispThumbnaile = mnDispThumbnaile==0? 1 : 0;
                    
                    displayOptionLayout();
                }
            }
        });
        
        Button pictureviewCloseButton = (Button)findViewById(R.id.capture_pictureview_close_button);
        pictureviewCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Only leaves single picture view (2), going back to the gallery strip (1).
                if( mnDispThumbnaile == 2 )
                {
                    mnDispProperty = 0;
                    mnDispPropertyType = 0;
                    mnDispThumbnaile = 1;
                    
                    displayOptionLayout();
                }
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // The property panel toggles only when the selector reports it can be used.
                // Opening it hides thumbnails.
                Boolean fEnable = isEnablePropertyCtrlSelector( 0 );
                if( fEnable )
                {
                    mnDispThumbnaile = 0;
                    mnDispProperty = mnDispProperty==0? 1 : 0;
                    mnDispPropertyType = 0;
                    
                    displayOptionLayout();
                }
            }
        });

        // Swallow touches so they do not reach the views underneath.
        ((LinearLayout)findViewById(R.id.capture_property_select_layout)).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        findViewById(R.id.capture_mf_background_layout).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        
        ((Button)findViewById(R.id.capture_property_tv_button)).setOnClickListener(new View.OnClickListener()
        {
            // Each button opens the slider for one property code, which is also the key into
            // mPropCtrlMap.
            @Override
            public void onClick(View view) { dispPropertySlider( 1030 ); }
        });
        ((Button)findViewById(R.id.capture_property_av_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1029 ); }
        });
        ((Button)findViewById(R.id.capture_property_exp_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1031 ); }
        });
        ((Button)findViewById(R.id.capture_property_iso_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1026 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_mfset_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { displayMFSetting(); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_drivemode_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1025 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_evfafmode_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1294 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_prev_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The result is ignored. The call is made for its effect on the selector before
                // the redraw.
                isEnablePropertyCtrlSelector( 12 );
                displayOptionLayout();
            }
        });

        ((ImageButton)findViewById(R.id.capture_property_next_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isEnablePropertyCtrlSelector( 13 );
                displayOptionLayout();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_slider_prev_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Advances to the next entry, wrapping from the last to the first. Nothing happens
                // with fewer than two entries or when the current type is not in the list.
                if( maPropertySelectorList.size() > 1 )
                {
                    int nIndex = maPropertySelectorList.indexOf(mnDispPropertyType);
                    if( nIndex != -1 )
                    {
                        if( nIndex == maPropertySelectorList.size() -1 )
                        {
                            nIndex = 0;
                        }
                        else
                        {
                            nIndex++;
                        }
                        
                        dispPropertySlider(maPropertySelectorList.get(nIndex));
                    }
                }
            }
        });

        ((ImageButton)findViewById(R.id.capture_property_slider_next_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Steps back one entry, wrapping from the first to the last, under the same
                // guards.
                if( maPropertySelectorList.size() > 1 )
                {
                    int nIndex = maPropertySelectorList.indexOf(mnDispPropertyType);
                    if( nIndex != -1 )
                    {
                        if( nIndex == 0 )
                        {
                            nIndex = maPropertySelectorList.size()-1;
                        }
                        else
                        {
                            nIndex--;
                        }
                        
                        dispPropertySlider(maPropertySelectorList.get(nIndex));
                    }
                }
            }
        });

        //MFSending
        mfCmdIndicatorView	= findViewById( R.id.capture_mf_cmd_send );
        MFIndicatorMark     = findViewById( R.id.mf_indicator_mark );
        // The MF send indicator, mark and all six balloons start hidden.
        mfCmdIndicatorView.setVisibility( View.INVISIBLE );
        MFIndicatorMark.setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near1_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near2_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near3_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far1_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far2_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far3_baloon ).setVisibility( View.INVISIBLE );
        // Cleared first so the map holds exactly these six button-to-balloon pairs even if this
        // runs again.
        relatedBalloon.clear();
        relatedBalloon.put( R.id.capture_mf_near1_button, R.id.capture_mf_near1_baloon );
        relatedBalloon.put( R.id.capture_mf_near2_button, R.id.capture_mf_near2_baloon );
        relatedBalloon.put( R.id.capture_mf_near3_button, R.id.capture_mf_near3_baloon );
        relatedBalloon.put( R.id.capture_mf_far1_button, R.id.capture_mf_far1_baloon );
        relatedBalloon.put( R.id.capture_mf_far2_button, R.id.capture_mf_far2_baloon );
        relatedBalloon.put( R.id.capture_mf_far3_button, R.id.capture_mf_far3_baloon );

        ((ImageButton)findViewById(R.id.capture_mf_near1_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_near2_button)).setOnTouchListener(new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_near3_button)).setOnTouchListener(new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far1_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far2_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far3_button)).setOnTouchListener( new DriveLensButtonTouchListener());

        {
            // Android refuses to add a view that still has a parent, so the preview is detached
            // from any earlier frame first.
            if( mLivePreview.getParent() != null )
            {
                ((FrameLayout)mLivePreview.getParent()).removeView(mLivePreview);
            }
            
            FrameLayout.LayoutParams lp
                = new FrameLayout.LayoutParams
                    (
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    
            FrameLayout fl = (FrameLayout)findViewById(R.id.capture_livepreview_layout);
            // Index 0 puts the preview behind the frame's other children, so controls draw over
            // it.
            fl.addView(mLivePreview, 0, lp);
        }
        
        Gallery g = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
        g.setAdapter(mThumbnailGalleryAdapter);
        g.setSpacing(MyUtilLib.scrDPI(6));
        g.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick
            (
                AdapterView<?> parent,
                View v,
                int position,
                long id
            )
            {
                // Tapping the item already selected does nothing. The switch to picture view
                // redraws only when not already there.
                if( mnSelectItemIndex != position )
                {
                    if( ! (mnDispThumbnaile == 2) )
                    {
                        mnDispThumbnaile = 2;
                        displayOptionLayout();
                    }
                    // The index is stored before the gallery and slide view refresh, so both show
                    // the new item.
                    mnSelectItemIndex = position;
                    
                    mThumbnailGalleryAdapter.notifyDataSetChanged();
                    ((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
                    
                    mSlideView.set_Image(0, null, true);
                    mSlideView.notifyDataSetChanged();
                }
            }
        });
    }
    
    void setLVOnOFFSwitchButtonVisibility( boolean inCanSwitch )
    {
        findViewById(R.id.capture_livepreview_button).setVisibility(inCanSwitch?View.VISIBLE:View.GONE);
    }
    
    /**
     * Shows the MF setting button only when manual focus can be used. mfMFButtonEnable records
     * that even when the button is hidden.
     */
    void updateMFButtonVisibility()
    {
        boolean isMovieMode = false;
        int newVisibility	= View.VISIBLE;
        int oldVisibility	= findViewById(R.id.capture_property_mfset_button).getVisibility();
        // With no camera connected, the button is left visible but mfMFButtonEnable stays false.
        mfMFButtonEnable = false;
        
        if( ((TheApp)getApplication()).isCameraConnected() )
        {
            //AF Mode
            EOSProperty	afmodeProperty         = EOSCore.getInstance().getConnectedCamera().getAFMode();
            // A missing AF mode property or value counts as 0.
            int         val_AFMode = ( afmodeProperty != null && afmodeProperty.getData() != null )
                                        ? (Integer) afmodeProperty.getData()
                                        : 0;
            //EVF Mode
            EOSProperty EvfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
            // EVF mode 2 is treated as movie mode, which decides whether continuous AF or movie
            // servo AF applies.
            if(    EvfModeProperty  != null
                && ((Integer) EvfModeProperty.getData()).intValue() == 2 )
                isMovieMode = true;
            //Continuous AF
            EOSProperty afPorivaderContinuousAF = EOSCore.getInstance().getConnectedCamera().getContinuousAf();
            int         val_continuousAF = ( afPorivaderContinuousAF != null && afPorivaderContinuousAF.getData() != null )
                                        ? (Integer) afPorivaderContinuousAF.getData() : 0;
            //Movie Servo AF
            EOSProperty movieServoAfProperty = EOSCore.getInstance().getConnectedCamera().getMmovieServoAf();
            int       val_movieServoAf = ( movieServoAfProperty != null && movieServoAfProperty.getData() != null )
                                        ? (Integer) movieServoAfProperty.getData() : 0;
    
            // Requires a nonzero remote live view state and an AF mode other than 3. The AF
            // setting for the current mode (continuous AF for stills, movie servo AF for movies)
            // must not be 1.
            if(    EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0
                && val_AFMode != 3
                && ! ( !isMovieMode && val_continuousAF == 1 )
                && ! ( isMovieMode && val_movieServoAf == 1 ))
                newVisibility = View.VISIBLE;
            else
                newVisibility = View.GONE;
            
            // Taken before the page check, so the enable flag reflects the camera alone.
            mfMFButtonEnable = (newVisibility != View.GONE);
            // Off the first selector page the button is hidden, whatever the camera allows.
            if( mnPropertySelectorPage != 0 )
            {
                newVisibility = View.GONE;
            }
        }
        
        // Visibility is set only on a change, which avoids a needless relayout.
        if( oldVisibility != newVisibility )
        {
            findViewById(R.id.capture_property_mfset_button).setVisibility(newVisibility);
        }
    }
    
    /**
     * Mode 3 is the MF panel, and it replaces thumbnails.
     */
    void displayMFSetting()
    {
        mnDispThumbnaile	= 0;
        mnDispProperty      = 3;
        
        displayOptionLayout();
    }
    
    /**
     * Opens the slider (mode 2) for inInPropertyType after laying out the panels. The slider is
     * rebound only when a control is registered for that type. Otherwise it keeps its earlier
     * property.
     */
    void dispPropertySlider( int inPropertyType )
    {
        mnDispThumbnaile	= 0;
        mnDispProperty      = 2;
        mnDispPropertyType  = inPropertyType;

        displayOptionLayout();

        PropertyControl propCtr = mPropCtrlMap.get(inPropertyType);
        if ( propCtr != null )
        {
            CapturePropertySlider oSlider = (CapturePropertySlider) findViewById(R.id.capture_property_slider );
            oSlider.setProperty( propCtr.mProperty );
        }
    }
}
