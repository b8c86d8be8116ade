/*
 * Shows the pictures and movies on a connected camera as an expandable list grouped by shooting
 * day, folder or rating. Each item is drawn either as one detailed row or as a cell in a grid of
 * thumbnails, and the user can select items to download to external storage or to delete from the
 * camera. updateListView rebuilds mListEx, a list of group maps holding a "Title" string and an
 * "ItemList" of EOSItem; the adapter, the custom views and both background tasks read this list.
 * The adapter only queues rows: a worker thread started in onResume fills them, and a second
 * worker decodes and rotates thumbnails that camera events announce. onPause stops both workers,
 * ends any running task and saves the display and sort settings that onResume reads back.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSItemDatabase;
import com.fenrovex.eos.EOSStorageInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity that also receives camera events through handleEvent. Per-item selection, the
 * downloaded flag and the cached thumbnail are not kept in mListEx. They live in
 * AdditionalItemParameter objects that are looked up through TheApp.getItemParam, and every view,
 * click handler and task in this class reads and writes them there.
 */
public class ThumbViewActivity2 extends Activity implements EOSEventListener {
	
	/**
	 * Values of mnDispListType. Besides the drawing style, they decide row height, background
	 * colour, and whether an adapter child is one item or a whole grid row of mnRowItemCount
	 * items.
	 */
	final int DISP_THUMB_LIST = 0;
	final int DISP_THUMB_GRID = 1;
	/**
	 * Values of mnDispListLayout, read from the boolean keyScreenLayoutPriority preference (true
	 * gives HORZ). They choose child row heights, the vertical text offset in list rows and
	 * whether near-3:2 list thumbnails fill their box.
	 */
	final int DISP_LAYOUT_HORZ = 0;
	final int DISP_LAYOUT_VERT = 1;
	/**
	 * Values of mnSortType. updateListView maps each one to a database grouping: one group per
	 * shooting day, one per folder, or one per rating value.
	 */
	final int SORT_TYPE_DATE = 0;
	final int SORT_TYPE_FOLDER = 1;
	final int SORT_TYPE_RATING = 2;
	/**
	 * Values of mnSortOrder. UP maps to EOS_ORDER_LOW_TO_HIGH and DOWN to EOS_ORDER_HIGH_TO_LOW,
	 * for the order of the groups and for the order of the items inside each group.
	 */
	final int SORT_ORDER_UP = 0;
	final int SORT_ORDER_DOWN = 1;
	/**
	 * Values of mnShareMode. With NONE a tap opens the picture viewer; DELETE and DOWNLOAD turn
	 * taps into selection toggles, swap the toolbar buttons and add reject overlays to items that
	 * can't be used in that mode.
	 */
	final int SHARE_MODE_NONE = 0;
	final int SHARE_MODE_DELETE = 1;
	final int SHARE_MODE_DOWNLOAD = 2;
	
	/**
	 * Created in onCreate on the UI thread, so the decode worker and the touch handlers can post
	 * UI work such as notifyDataSetChanged and clicks to it.
	 */
	private Handler mHandler = null;
	int mnDispListType = DISP_THUMB_GRID;
	int mnDispListLayout = DISP_LAYOUT_HORZ;
	int mnSortType = SORT_TYPE_DATE;
	int mnSortOrder = SORT_ORDER_DOWN;
	/**
	 * Current groups, replaced as a whole by updateListView. Each map holds "Title" (String) and
	 * "ItemList" (List<EOSItem>). Group positions in the list view and the group numbers stored in
	 * views and queue entries are indexes into this list.
	 */
	List<Map<String, Object>> mListEx = new ArrayList<Map<String, Object>>();
	int mnShareMode = SHARE_MODE_NONE;
	/**
	 * Number of selected items in the current share mode. clickedItem counts it up and down; the
	 * steps from 0 to 1 and from 1 to 0 are where the action buttons switch between their active
	 * and inactive looks.
	 */
	int mnShareCount = 0;
	/**
	 * Icons decoded from resources in onResume and drawn by ThumbItemView over the thumbnails.
	 */
	Bitmap mbmpCheck;
	Bitmap mbmpMovie;
	Bitmap mbmpMov;
	Bitmap mbmpMp4;
	Bitmap mbmpAvi;
	Bitmap mBmpGPS;
	Bitmap mbmpQuestion;
	Bitmap mbmpDownload;
	Bitmap mbmpPictInfoISO;
	Bitmap mbmpPictInfoExposure;
	/**
	 * Nine-patch shadow drawn behind each thumbnail in grid mode.
	 */
	NinePatchDrawable mdrawableShadow;
	ThumbListViewAdapter mThumbListViewAdapter;
	ExpandableListView mThumbListView;
	/**
	 * True from the moment a delete or download task is constructed until its
	 * executePostProcessing runs. While it is true, handleEvent skips rebuilding the list on
	 * database and item events.
	 */
	Boolean mfAsyncLinkOperation = false;
	/**
	 * Worker that runs threadFunc to bind queued rows. Both workers loop while mfItemRegistLoop is
	 * true; onPause clears the flag and then joins both threads.
	 */
	private Thread mItemRegistThread;
	private volatile boolean mfItemRegistLoop;
	/**
	 * Queue of pending row binds. registEntry fills it on the UI thread and threadFunc drains it
	 * on the bind worker, each under the list's own lock.
	 */
	List<ThumbListEntry> mRegistList = new ArrayList<ThumbListEntry>();
	private Thread mItemDecodeThread;
	/**
	 * Queue of items whose thumbnails arrived from the camera. handleEvent fills it without
	 * duplicates and the decode worker drains it, each under the list's own lock.
	 */
	List<EOSItem> mItemDecodeList = new ArrayList<EOSItem>();
	/**
	 * Thumbnails per grid row, fixed once in onCreate. It is also the size of every ThumbItemView
	 * cell array and the divisor between item indexes and grid row indexes.
	 */
	int mnRowItemCount;
	private String mAVUnitString;
	private String mShootDateFormat;
	private Context mContext;
	private Dialog mAlertDialog = null;
	/**
	 * Running download and delete tasks. A non-null task that is not FINISHED keeps another of the
	 * same kind from starting, and each task sets its field back to null in onPostExecute or
	 * onCancelled.
	 */
	volatile AsyncDownloadOperation mSaveToTask = null;
	volatile AsyncDeleteOperation mDeleteTask = null;
	/**
	 * True when stills are saved without resizing. onResume takes it from the keySaveResizeImage
	 * preference, and the resize question dialog overwrites it with the user's answer.
	 */
	private boolean mfNoResizeSave;
	/**
	 * Wait dialog shown while the camera item database is being built. It is static, so it is
	 * shared by every instance and only created when null; handleEvent or onPause dismisses it and
	 * sets it back to null.
	 */
	private static Dialog mWaitDialog;	
	/**
	 * Group index picked in the jump dialog. It carries the choice from the single-choice callback
	 * to the OK button.
	 */
	int mnSingleChoiceItems;
	/**
	 * Dialog ids handled by onCreateDialog. They are shown through myShowDialog, so each dialog is
	 * built fresh on every show.
	 */
	static final int DIALOG_ASK_RESIZE = 0;
	static final int DIALOG_WARN_GPS_REMAIN = 1;
	static final int DIALOG_CONFIRM_DELETE = 2;
	
    /**
     * Sets up the layout, computes the grid row size, and wires the toolbar buttons and the list
     * view. The adapter is created in onResume, not here.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.thumb_view_2); 
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // The shorter screen side is used so the items-per-row count is the same in portrait and
        // landscape.
        int nScreenWidth = Math.min(disp.getWidth(), disp.getHeight());
        // Cells are 96 dp wide with an 8 dp gap after each and one extra gap at the start. If
        // scrDPI returned its argument, a 320-pixel side would give (320 - 8) / (96 + 8) = 3 items
        // per row.
        mnRowItemCount = (nScreenWidth - MyUtilLib.scrDPI(8)) / (MyUtilLib.scrDPI(96) + MyUtilLib.scrDPI(8));
        
        mContext = this;
		mHandler = new Handler();
		
		// Enable hardware acceleration on API 11 and later.
		if (Build.VERSION.SDK_INT > 10) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
		                               WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
        mAVUnitString = getResources().getString(R.string.picview_av_unit);
        mShootDateFormat = getResources().getString(R.string.file_shootingdate_format);
        
        // Back button closes the screen; onPause then does all the clean-up.
        ImageButton btn = (ImageButton) findViewById(R.id.btn_return_back);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                finish();
            }
        });
        
        btn = (ImageButton) findViewById(R.id.btn_thumb_grid_view);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Acts only when switching from list to grid. The first visible row is read before
        		// the switch so the same place can be shown once the adapter reports grid rows.
        		if (mnDispListType == DISP_THUMB_LIST) {
        			((ImageView) findViewById(R.id.list_type_segment_image)).setImageResource(R.drawable.segment_select_left);
        			long packed = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
        			int group = ExpandableListView.getPackedPositionGroup(packed);
        			int child = ExpandableListView.getPackedPositionChild(packed);
        			int type = ExpandableListView.getPackedPositionType(packed);
        			mnDispListType = DISP_THUMB_GRID;
        			mThumbListView.setBackgroundColor(mnDispListType == DISP_THUMB_LIST ? Color.rgb(255, 255, 255) : getResources().getColor(R.color.image_back));
        			mThumbListViewAdapter.notifyDataSetChanged();
        			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        				mThumbListView.setSelectedGroup(group);
        			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        				// A list child is one item, so dividing by the per-row count gives the
        				// grid row that holds it. With 3 per row, list child 7 becomes grid row 2.
        				mThumbListView.setSelectedChild(group, child / mnRowItemCount, true);
        			}
        		}
            }
        });
        
        btn = (ImageButton) findViewById(R.id.btn_thumb_list_view);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Acts only when switching from grid to list, with the same read-first, switch,
        		// then reselect order as the grid button.
        		if (mnDispListType == DISP_THUMB_GRID) {
        			((ImageView) findViewById(R.id.list_type_segment_image)).setImageResource(R.drawable.segment_select_right);
        			long packed = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
        			int group = ExpandableListView.getPackedPositionGroup(packed);
        			int child = ExpandableListView.getPackedPositionChild(packed);
        			int type = ExpandableListView.getPackedPositionType(packed);
        			mnDispListType = DISP_THUMB_LIST;
        			mThumbListView.setBackgroundColor(mnDispListType == DISP_THUMB_LIST ? Color.rgb(255, 255, 255) : getResources().getColor(R.color.image_back));
        			mThumbListViewAdapter.notifyDataSetChanged();
        			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        				mThumbListView.setSelectedGroup(group);
        			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        				// Reverse conversion: grid row 2 with 3 per row becomes list child 6, the
        				// first item of that row.
        				mThumbListView.setSelectedChild(group, child * mnRowItemCount, true);
        			}
        		}
            }
        });
        
        btn = (ImageButton) findViewById(R.id.btn_thumb_share);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// The share button opens the mode chooser only when no mode is active; pressing it
        		// while a mode is active leaves that mode.
        		if (mnShareMode == SHARE_MODE_NONE) {
		    		final CharSequence[] items = {getString(R.string.tv_action_download_btn_txt), getString(R.string.tv_action_delete_btn_txt)};
		    		new AlertDialog.Builder(ThumbViewActivity2.this)
		    		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Item 0 of the chooser is download and item 1 is delete, in the order
							// of the items array.
							mnShareMode = (item == 0) ? SHARE_MODE_DOWNLOAD : (item == 1) ? SHARE_MODE_DELETE : SHARE_MODE_NONE;
							
							if (mnShareMode == SHARE_MODE_DELETE) {
								// Delete mode is refused, with the matching alert type, when
								// storage is write protected, when the camera does not show all
								// items, or while its catalogue file is being built. Any refusal
								// puts the mode back to NONE before layoutShareMode runs.
								boolean fSuccess = true;
								if (((TheApp)getApplication()).isStorageWriteProtected()) {
									fSuccess = false;
									TheApp.displayAlertDialog(ThumbViewActivity2.this, 4);
								}
								else if (EOSCore.getInstance().getConnectedCamera() != null
										&& EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) {
									fSuccess = false;
									TheApp.displayAlertDialog(ThumbViewActivity2.this, 5);
								}
								else if (EOSCore.getInstance().getConnectedCamera() != null
										&& EOSCore.getInstance().getConnectedCamera().getCtgFileState() == EOSCamera.EOS_CtgFileState_Building) {
									fSuccess = false;
									TheApp.displayAlertDialog(ThumbViewActivity2.this, 9);
								}
								if (!fSuccess) {
									mnShareMode = SHARE_MODE_NONE;
								}
							} else if (mnShareMode == SHARE_MODE_DOWNLOAD) {
								// Download mode is refused when external storage is not writable
								// or the free-space check fails, again dropping back to NONE.
								boolean fSuccess = true;
								if (!((TheApp)getApplication()).isExternalStorageWritable()) {
									fSuccess = false;
									TheApp.displayAlertDialog(ThumbViewActivity2.this, 7);
								}
								else if (!((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0)) {
									fSuccess = false;
									TheApp.displayAlertDialog(ThumbViewActivity2.this, 8);
								}
								if (!fSuccess) {
									mnShareMode = SHARE_MODE_NONE;
								}
							}
		        			// Runs for every choice, including refusals, so the toolbar, the title
		        			// and the selection are always reset to match the final mode.
		        			layoutShareMode();
						}
					}).show();
        		} else {
        			mnShareMode = SHARE_MODE_NONE;
                	layoutShareMode();
        		}
            }
        });
        
        Button btnAction = (Button) findViewById(R.id.btn_thumb_cancel);
        btnAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		mnShareMode = SHARE_MODE_NONE;
                layoutShareMode();
            }
        });
        
        btnAction = (Button) findViewById(R.id.btn_thumb_delete);
        btnAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// An empty selection does nothing, and the confirmation is not opened again while
        		// a dialog of this activity is on screen.
        		if (mnShareCount > 0) {
					if(mAlertDialog==null || !mAlertDialog.isShowing())
						myShowDialog(DIALOG_CONFIRM_DELETE, null);
				}
            }
        });
        
        btnAction = (Button) findViewById(R.id.btn_thumb_download);
        btnAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if (mnShareCount > 0) {
        			// The same storage checks as when entering download mode are repeated, since
        			// storage may have changed since then.
        			boolean fSuccess = true;
        			
        			if (!((TheApp)getApplication()).isExternalStorageWritable()) {
    					TheApp.displayAlertDialog(ThumbViewActivity2.this, 7);
    					fSuccess = false;
    				}
    				else if (!((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0)) {
    					TheApp.displayAlertDialog(ThumbViewActivity2.this, 8);
    					fSuccess = false;
    				}
        			// A download that is still running blocks a new one without showing any alert.
        			if ((mSaveToTask != null) && (mSaveToTask.getStatus() != AsyncTask.Status.FINISHED)) {
        				fSuccess = false;
        			}
        			
        			if (fSuccess) {
        				boolean isExistGPSRemainItem = false;
        				boolean isExistResizePicture = false;
        			
		        		// Scans the selection for two facts: whether any selected item would keep
		        		// GPS data (checked only until one is found) and whether any selected
		        		// still is not a CR2 file and so could be resized.
		        		if(EOSCore.getInstance().getConnectedCamera()!=null && EOSCore.getInstance().getConnectedCamera().isConnected() && mListEx!=null) {
		                    for(Map<String, Object> map: mListEx) {
		                    	List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
		                        if(listEntry!=null) {
			                        for(EOSItem eosItem: listEntry) {
			                        	AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
			                            if(param!=null && param.getSelect()== AdditionalItemParameter.SW_PARAM_ON) {
			                            	if (!isExistGPSRemainItem) {
			                            		if (isRemainGPSInfo(eosItem, mfNoResizeSave)) {
			                            			isExistGPSRemainItem = true;
			                            		}
			                            	}
			                            	if(eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_STILL && !isRaw(eosItem.getItemName())
			                            		&& param!=null && param.getSelect()==AdditionalItemParameter.SW_PARAM_ON) {
			                            		isExistResizePicture =true;
			                            	}
			                            }
			                        }
		                        }
		                    }
		                }
				        // The resize question comes first, but only when the preference is
				        // "resizeSelect" and a resizable still is selected; its answer then leads
				        // to the GPS warning or straight to the download. Otherwise the GPS
				        // warning comes first when needed, and with neither condition the download
				        // starts at once.
				        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("keySaveResizeImage", "resizeOn").equals("resizeSelect") 
				                                                                                                    && isExistResizePicture){
				        	if(mAlertDialog==null || !mAlertDialog.isShowing())
	            				myShowDialog(DIALOG_ASK_RESIZE, null);			
		            	} else if (isExistGPSRemainItem) {
		            		if(mAlertDialog==null || !mAlertDialog.isShowing())
	            				myShowDialog(DIALOG_WARN_GPS_REMAIN, null);			
		            	} else {
		            		mSaveToTask = new AsyncDownloadOperation();
							mSaveToTask.execute();
		            	}
        			}
				}
	        }
        });
        
		btn = (ImageButton) findViewById(R.id.btn_thumb_sort);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                displaySortDialog();
            }
        });

		btn = (ImageButton) findViewById(R.id.btn_thumb_jump);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The jump dialog lists every group title and starts on the group of the top
				// visible row. It is not shown when the list holds no items.
				if (getListIetmCount() > 0) {
					List<String> listItems = new ArrayList<String>();
					for (Map<String, Object> map : mListEx) {
						listItems.add((String)(map.get("Title")));
					}
					final CharSequence[] str_items = listItems.toArray(new CharSequence[listItems.size()]);
					long packed = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
					int group = ExpandableListView.getPackedPositionGroup(packed);
					ExpandableListView.getPackedPositionChild(packed);
					ExpandableListView.getPackedPositionType(packed);
					mnSingleChoiceItems = group;
					new AlertDialog.Builder(ThumbViewActivity2.this)
		    		.setSingleChoiceItems(str_items, mnSingleChoiceItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mnSingleChoiceItems = which;
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Scrolls so the chosen group's header is shown at the top.
							mThumbListView.setSelectedGroup(mnSingleChoiceItems); 
						}
					})
					.show();
				}
            }
        });
		
		mThumbListView = (ExpandableListView)findViewById(R.id.thumb_listview);
		// No dividers and no focusable items; taps are handled by the item views themselves.
		mThumbListView.setDividerHeight (0);
		mThumbListView.setItemsCanFocus(false);
		mThumbListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		// Consuming group clicks keeps groups from collapsing. updateListView expands every group
		// after each rebuild, so all items stay reachable.
		mThumbListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                return true;
            }
		});
		mThumbListView.setGroupIndicator(null);
		
    }

    /**
     * Reads the saved settings, starts both worker threads, loads the icons, attaches a new
     * adapter, then fills the list or starts building the camera database. Settings read here are
     * saved again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();        
		((TheApp)getApplication()).notifyActivityResumed();
        
		// Restore the Thumbnail list display
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mnDispListType = sPref.getInt("keyThumbnailDispListType", DISP_THUMB_GRID);
		mnDispListLayout = sPref.getBoolean("keyScreenLayoutPriority", true) ? DISP_LAYOUT_HORZ : DISP_LAYOUT_VERT;
		mnSortType = sPref.getInt("keyThumbnailSortType", SORT_TYPE_DATE);
		mnSortOrder = sPref.getInt("keyThumbnailSortOrder", SORT_ORDER_DOWN);
		// Only "resizeOff" means no resizing. "resizeOn" and "resizeSelect" leave resizing on
		// until the resize question says otherwise.
		mfNoResizeSave = sPref.getString("keySaveResizeImage", "resizeOn").equals("resizeOff");
		
		// Both workers test this flag on each pass; it must be true before they start, or they
		// exit at once.
		mfItemRegistLoop = true;
		synchronized(mRegistList) {
			mRegistList.clear();
		}
		// Bind worker: calls threadFunc repeatedly until onPause clears the flag.
		mItemRegistThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(;mfItemRegistLoop;) {
					threadFunc();
				}
			}
		});
		mItemRegistThread.start();
		mItemRegistThread.setPriority(Thread.NORM_PRIORITY - 1);
		
		synchronized(mItemDecodeList) {
			mItemDecodeList.clear();
		}
		// Decode worker: takes one queued item per pass, loads and rotates its thumbnail from
		// file, stores it on the item's parameter and asks for a redraw if the item is on screen.
		mItemDecodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(;mfItemRegistLoop;) {
					EOSItem eosItem = null;
					synchronized(mItemDecodeList) {
						if(mItemDecodeList.size()>0) {
							eosItem = mItemDecodeList.get(0);
				        	// Removes every copy of the taken item, so it is decoded once per pass
				        	// even if it was queued more than once.
				        	for(;mItemDecodeList.indexOf(eosItem)!=-1;) {
				        		mItemDecodeList.remove(mItemDecodeList.indexOf(eosItem));
				        	}
						}
					}
					// Items with support value 2 are never decoded; the views draw them with the
					// question mark instead.
					if(eosItem!=null && eosItem.getItemSupport() != 2) {
						AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
						if(param!=null) {
			                // Passing null makes getItemThumbnail decode the file at the item's
			                // thumbnail path and rotate it as its orientation requires.
			                Bitmap bmpThumb = getItemThumbnail(eosItem, null);
			                param.setThumb(bmpThumb);
						}
						// A redraw of the whole list is posted to the UI thread only when the item
						// lies inside the visible rows, so off-screen thumbnails cause no layout
						// pass.
						boolean fRedraw = checkRedrawListView(eosItem);
						if(fRedraw) {
							mHandler.post(new Runnable() {
								public void run() {
									if(mThumbListViewAdapter!=null)
										mThumbListViewAdapter.notifyDataSetChanged();
								}
							});
						}
					}
					try {
						// The short sleep keeps the loop from spinning while the queue is empty.
						Thread.sleep(1);
					} catch(InterruptedException e) {
						System.out.println(e);
					}
				}
			}
		});
		mItemDecodeThread.start();
		mItemDecodeThread.setPriority(Thread.NORM_PRIORITY - 1);
        
        ((TheApp)getApplication()).InitEDSDK(this);
        
        mbmpCheck = BitmapFactory.decodeResource(getResources(), R.drawable.item_check);
        mbmpMovie = BitmapFactory.decodeResource(getResources(), R.drawable.item_movie);
        mbmpMov = BitmapFactory.decodeResource(getResources(), R.drawable.item_movie_mov);
        mbmpMp4 = BitmapFactory.decodeResource(getResources(), R.drawable.item_movie_mp4);
        mbmpAvi = BitmapFactory.decodeResource(getResources(), R.drawable.item_movie_avi);
		mBmpGPS = BitmapFactory.decodeResource(getResources(), R.drawable.item_gps);
        mbmpQuestion = BitmapFactory.decodeResource(getResources(), R.drawable.question);
        mbmpDownload = BitmapFactory.decodeResource(getResources(), R.drawable.item_downloaded);
        mbmpPictInfoISO = BitmapFactory.decodeResource(getResources(), R.drawable.picinfo_icon_iso);
        mbmpPictInfoExposure = BitmapFactory.decodeResource(getResources(), R.drawable.picinfo_icon_exposure);
        // Shadow for grid thumbnails; drawListViewThumb sets its bounds for each cell.
        mdrawableShadow = (NinePatchDrawable)getResources().getDrawable(R.drawable.prev_shadow);
        
        // Preview list view
        mThumbListView.setBackgroundColor(mnDispListType == DISP_THUMB_LIST ? Color.rgb(255, 255, 255) : getResources().getColor(R.color.image_back));
		// A new adapter is made on every resume because onPause detaches the previous one and
		// drops it.
		mThumbListViewAdapter = new ThumbListViewAdapter(ThumbViewActivity2.this);
		mThumbListView.setAdapter(mThumbListViewAdapter);
		((ImageView) findViewById(R.id.list_type_segment_image)).setImageResource(mnDispListType == DISP_THUMB_LIST ? R.drawable.segment_select_right : R.drawable.segment_select_left);
		
		// List of update items
		if(!((TheApp)getApplication()).isCameraConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
			finish();
		} else {
			EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
			if(camera!=null) {
		        // With no item database yet, one is built from the first storage entry and the
		        // wait dialog is shown. The list is filled later, when handleEvent receives
		        // EOS_EVENT_DATABASE_INIT_COMPLETE, which also closes the dialog. A failed start
		        // closes the screen.
		        if(camera.getCameraItemDatabase()== null) {
		        	EOSError eosError = camera.initCameraItemDatabase((EOSStorageInfo)camera.getStorageInfoList().get(0));
		        	if(eosError.getErrorID()==0) {
		                if(mWaitDialog==null) {
							mWaitDialog = new Dialog(ThumbViewActivity2.this, R.style.NoTitleNoBackDialog);
				            mWaitDialog.setContentView(R.layout.dialog_wait);
				            mWaitDialog.setCancelable(false);
				            mWaitDialog.show();								
						}
		        	} else {
		        		finish();
		        	}
		        } else {
		        	// Database ready: the list is built now. When mnPictureTag is not -1, the
		        	// screen scrolls to the item whose tag matches it.
		        	updateListView();
		        	int nResultTag = ((TheApp)getApplication()).mnPictureTag;
		        	if(nResultTag!=-1) {
		        		if(mListEx != null) {
			        		int nGroup = 0;
		                    for(Map<String, Object> map: mListEx) {
			                    List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
		                        if(listEntry!=null) {
			                        for(EOSItem eosItem: listEntry) {
			                        	// The loop does not stop at a match, so if tags repeat,
			                        	// the last match decides the scroll position.
			                        	if(eosItem.getTag()==nResultTag) {
				                            ensureVisible(nGroup, listEntry.indexOf(eosItem));
				                        }
			                        }
		                        }
			                    nGroup++;
		                    }
		        		}
		        	}
		        }
			}
	        String strTitle = EOSCore.getInstance().getConnectedCamera().getCameraName();
			((TextView)findViewById(R.id.textTitle)).setText(strTitle);
		}
		
		((TheApp)getApplication()).mnPictureTag = -1;
		
    }
    
    /**
     * Tears down in a fixed order: dialogs, worker threads, running tasks, camera transfers and
     * caches, SDK exit, saved settings, and last the adapter. The workers are joined before the
     * adapter is dropped because they read views and the adapter.
     */
    @Override
    protected void onPause() {
    	if(mWaitDialog!=null) {
    		mWaitDialog.dismiss();
    		mWaitDialog = null;    		
    	}
    	
		// Removing the managed dialogs drops their cached instances before the screen goes away.
		removeDialog(DIALOG_ASK_RESIZE);
		removeDialog(DIALOG_WARN_GPS_REMAIN);
		removeDialog(DIALOG_CONFIRM_DELETE);
    	
		// The stop flag is set and both queues are cleared before the joins, so each worker leaves
		// its loop after its current pass.
		mfItemRegistLoop = false;
		synchronized(mRegistList) {
			mRegistList.clear();
		}
		synchronized(mItemDecodeList) {
			mItemDecodeList.clear();    		
		}
    	try {
    		mItemRegistThread.join();
    	} catch(InterruptedException e) {
    		e.printStackTrace(); 
    	}
    	mItemRegistThread = null;
    	try {
    		mItemDecodeThread.join();
    	} catch(InterruptedException e) {
    		e.printStackTrace(); 
    	}
    	mItemDecodeThread = null;
    	
    	// A running download is told to cancel, then this UI thread polls every 10 ms until
    	// doInBackground has returned, so the camera unlock and file clean-up are done.
    	// Post-processing then runs with result 19, which matches no alert case there.
    	if ((mSaveToTask != null) && (mSaveToTask.getStatus() != AsyncTask.Status.FINISHED)) {
    		mSaveToTask.downloadCancelClickedProcedure();
    		while(true) {
    			if (mSaveToTask.isFinishDoInBackgroundProc())
    				break;
    			try {
    				Thread.sleep(10);
    			} catch (InterruptedException e) {
    			}
    		}
    		mSaveToTask.executePostProcessing(19);
    		// cancel(true) after post-processing means onCancelled, not onPostExecute, follows.
    		// The isDoneFinishProc guard keeps the clean-up from running twice either way.
    		mSaveToTask.cancel(true);
    	}
	
    	// A running delete task is cancelled and cleaned up at once. Its background loop checks
    	// isCancelled between items.
    	if ((mDeleteTask != null) && (mDeleteTask.getStatus() != AsyncTask.Status.FINISHED)) {
    		mDeleteTask.cancel(true);
    		mDeleteTask.executePostProcessing();
    	}
    
        if(((TheApp)getApplication()).isCameraConnected()) {
			// Stops every camera transfer, including thumbnail requests made by the views.
			EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_ALL, true, null);
        }
    	
    	// 保持キャッシュの破棄.
    	if(((TheApp)getApplication()).isCameraConnected() && mListEx!=null) {
            // Drops the camera-side cached image of every listed item.
            for(Map<String, Object> map: mListEx) {
            	List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
                if(listEntry!=null) {
	                for(EOSItem eosItem: listEntry) {
		                EOSCore.getInstance().getConnectedCamera().deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
	                }
                }
            }
        }
        ((TheApp)getApplication()).ExitEDSDK(this);
        
		// Save the List Dspay Status to shared preferences.
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Saves what onResume reads back. The layout setting is not written here because it comes
		// from another preference.
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt("keyThumbnailDispListType", mnDispListType);
		editor.putInt("keyThumbnailSortType", mnSortType);
		editor.putInt("keyThumbnailSortOrder", mnSortOrder);
		editor.commit();
		
		// layoutShareMode calls notifyDataSetChanged, so it must run while the adapter still
		// exists, before the adapter is detached and set to null.
		mnShareMode = SHARE_MODE_NONE;
    	layoutShareMode();
        mThumbListView.setAdapter((ExpandableListAdapter)null);
        mThumbListView.setBackgroundColor(getResources().getColor(R.color.image_back));
		mThumbListViewAdapter = null;
        
		((TheApp)getApplication()).notifyActivityPaused();
		
        super.onPause();
    }
    
	/**
	 * Builds the three dialogs shown through myShowDialog, records the result in mAlertDialog and
	 * returns it; unknown ids give null.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle data) {
		Dialog dialog = null;
    	switch(id) {
    	case DIALOG_ASK_RESIZE:
    		// Item 0 keeps resizing and item 1 saves stills at original size; the choice is
    		// written to mfNoResizeSave.
    		final CharSequence[] items = {getString(R.string.pref_saveresizeimage_checkpref_value_on), getString(R.string.pref_saveresizeimage_checkpref_value_off)};
			dialog = new AlertDialog.Builder(this)
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mfNoResizeSave = (item == 1);
					boolean isExistGPSRemainItem = false;
					
					// The GPS check is repeated here because its JPEG case depends on the resize
					// choice just made. Both loops stop at the first selected item that would keep
					// GPS data.
					if (mListEx != null) {
						for (Map<String, Object> map : mListEx) {
		                    List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
		                    if (listEntry != null) {
		                        for (EOSItem eosItem: listEntry) {
		                        	AdditionalItemParameter param =((TheApp)getApplication()).getItemParam(eosItem);
		                            if (param != null && param.getSelect() == AdditionalItemParameter.SW_PARAM_ON) {
		                                if (isRemainGPSInfo(eosItem, mfNoResizeSave)) {
		                                	isExistGPSRemainItem = true;
		                                    break;
		                                }
		                            }
		                        }
		                        
		                        if (isExistGPSRemainItem)
		                        	break;
		                    }
		                }
					}
					
					// The answer leads either to the GPS warning or straight to a new download
					// task.
					if (isExistGPSRemainItem) {
						myShowDialog(DIALOG_WARN_GPS_REMAIN, null);
					} else {
						mSaveToTask = new AsyncDownloadOperation();
						mSaveToTask.execute();
					}
				}
			}).create();
			break;
			
		case DIALOG_WARN_GPS_REMAIN:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.msg_gps_remain_warning)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK on the warning starts the download; the Cancel button only closes the
					// dialog.
					mSaveToTask = new AsyncDownloadOperation();
					mSaveToTask.execute();
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, null)
			.create();
			break;
		case DIALOG_CONFIRM_DELETE:
			dialog = new AlertDialog.Builder(this)
	        .setMessage(R.string.alert_dialog_delete_picture)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
						// A second delete is not started while one is still running.
						if ((mDeleteTask == null) || (mDeleteTask.getStatus() == AsyncTask.Status.FINISHED)) {
							mDeleteTask = new AsyncDeleteOperation();
							mDeleteTask.execute();
						}
	            	}
	        })
	        .setNegativeButton(R.string.alert_dialog_cancel, null)
	        .create();
			break;
    	}
    	
		// Kept so button handlers can check whether a dialog of this activity is showing before
		// opening another.
		mAlertDialog = dialog;
		return dialog;
	}
	
	/**
	 * showDialog would reuse a dialog built earlier. Removing it first makes onCreateDialog build
	 * a fresh one each time, with listeners that read the current fields.
	 */
	private void myShowDialog(int inDialogID, Bundle inData) {
		removeDialog(inDialogID);
		showDialog(inDialogID, inData);
	}
    
    /**
     * While a share mode is active, Back only leaves that mode; with no mode active, Back reaches
     * the default handling, which closes the screen.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if(mnShareMode!=SHARE_MODE_NONE) {
					mnShareMode = SHARE_MODE_NONE;
			    	layoutShareMode();
			    	return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
    /**
     * Camera events: disconnect and display state 24 close the screen; database and item events
     * rebuild the list; thumbnail events feed the decode queue; content changes drop cached
     * images.
     */
    @Override
    public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {
        if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {
        	finish();
        } else if(inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
			Integer dispStatus = (Integer)inEvent.getEventArg();
			if(dispStatus==24) {
				finish();
			}
        } else if(inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE ||
        		  inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED ||
        		  inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED ||
        		  inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_ITEM_ADDED ||
        		  inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED ||
        		  inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) {
            // While a task runs, the list is left alone. The delete task rebuilds it when it ends
            // and the download task redraws it.
            if(!mfAsyncLinkOperation) {
				if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE) {
					// After the database is first built, its target is switched to the first
					// storage that is in the camera, if one exists.
					EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
					if (camera != null) {
						EOSItemDatabase database = camera.getCameraItemDatabase();
						if (database != null) {
							Iterator<EOSStorageInfo> iterator = camera.getStorageInfoList().iterator();
							while (iterator.hasNext()) {
								EOSStorageInfo storage = iterator.next();
								if (storage != null && storage.isStorageInCamera()) {
									database.changeTargetStorage(storage);
									break;
								}
							}
						}
					}
				}
            	if(((TheApp)getApplication()).isCameraConnected() && EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase()!=null) {
            		EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase().setFilterNotifyChangeInfo(16);
            	}
            	updateListView();
        		// The wait dialog ends when the database is built or its target storage changes;
        		// the list has just been rebuilt above.
        		if(inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE || inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED) {
                    if(mWaitDialog!=null) {
                		mWaitDialog.dismiss();
                		mWaitDialog = null;
                	}
                }
            }
        } else if(inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {
			// A thumbnail arrived from the camera. An upright image (orientation 1) is stored
			// straight away. In every case the item is queued for the decode worker, which reloads
			// it from the thumbnail file and rotates it if needed.
			EOSData.EOSDownloadThumbnail downloadThumbnail = (EOSData.EOSDownloadThumbnail)inEvent.getEventArg();
        	if(downloadThumbnail!=null) {
        		Bitmap bitmap = downloadThumbnail.getImage();
	            if(bitmap!=null) {
	            	if(downloadThumbnail.getItem().getOrientation()==1) {
	            		AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(downloadThumbnail.getItem());
	            		if(param!=null)
	            			param.setThumb(bitmap);
	            	}
	            }
                // indexOfEOSItem keeps the same item from being queued twice.
                synchronized(mItemDecodeList) {
    	            if(((TheApp)getApplication()).indexOfEOSItem(mItemDecodeList, downloadThumbnail.getItem())==-1) {
    	            	mItemDecodeList.add(downloadThumbnail.getItem());
    	            }
                }
        	}
        } else if(inEvent.getEventID()==EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {
			// Content changed: the cached thumbnail and the camera-side image are dropped so both
			// are fetched again.
			EOSItem eosItem = (EOSItem)inEvent.getEventArg();
			if(eosItem!=null) {
				AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
				if(param!=null) {
                	param.setThumb(null);
				}
		        EOSCore.getInstance().getConnectedCamera().deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
                // Under rating sort, a changed rating can move the item to another group, so the
                // list is rebuilt; otherwise a redraw is enough.
                if (mnSortType == SORT_TYPE_RATING) {
					updateListView();
				} else {
					if(mThumbListViewAdapter!=null)
						mThumbListViewAdapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * True only when the keySaveGpsInfo preference is off, the item has GPS data, and it is either
     * an MP4 movie or a JPEG still saved at original size. Callers pass mfNoResizeSave as the
     * second argument, so a JPEG with GPS counts only when resizing is off, and a resized JPEG
     * never counts.
     */
    private boolean isRemainGPSInfo(EOSItem inEosItem, boolean isSaveOrginalImage) {
        boolean isRemainGPS = false;

        boolean saveGPSInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keySaveGpsInfo", false);
        Map<String, Object> gpsInfoMap = inEosItem.getGps();

        if (!saveGPSInfo && gpsInfoMap != null) {
        	if (inEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE && isMp4(inEosItem.getItemName())) {
        		isRemainGPS = true;
        	} else if (inEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL && isJpeg(inEosItem.getItemName()) && isSaveOrginalImage) {
        		isRemainGPS = true;
        	}
        }

        return isRemainGPS;
    }
    
    /**
     * Returns false only when the item is found in mListEx and lies outside the rows now on
     * screen. If the item is not listed or the visible positions can't be read, it returns true,
     * so a redraw still happens.
     */
    boolean checkRedrawListView(EOSItem eosItem) {
		boolean fReturn = true;
		if(eosItem!=null) {
			// Packed positions of the first and last visible rows. A header row has child -1,
			// which is treated as child 0 of its group.
			long packedF = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
            int groupF = ExpandableListView.getPackedPositionGroup(packedF);
            int childF = ExpandableListView.getPackedPositionChild(packedF);
            if(groupF!=-1 && childF==-1) {
            	childF = 0;
            }
            long packedL = mThumbListView.getExpandableListPosition(mThumbListView.getLastVisiblePosition());
            int groupL = ExpandableListView.getPackedPositionGroup(packedL);
            int childL = ExpandableListView.getPackedPositionChild(packedL);
            if(groupL!=-1 && childL==-1) {
            	childL = 0;
            }
			int nGroup = 0;
			int	nIndex = -1;
			if(mListEx!=null) {
				for(Map<String, Object> mapEntry: mListEx) {
	                List<EOSItem> itemList = (List<EOSItem>)mapEntry.get("ItemList");
	                if(itemList!=null) {
	                	for(EOSItem itemEntry: itemList) {
		                    if(eosItem.equals(itemEntry)) {
		                        nIndex = itemList.indexOf(itemEntry);
		                        // Grid rows hold several items, so the item index becomes its row
		                        // index; with 3 per row, item 5 is on row 1.
		                        if(mnDispListType==DISP_THUMB_GRID) {
		                        	nIndex /= mnRowItemCount;
		                        }
		                        break;
		                    }
	                	}
	                	// Leaving the loop before nGroup++ keeps nGroup equal to the index of the
	                	// group where the item was found.
	                	if(nIndex!=-1)
	                		break;
	                }
		            nGroup++;
	        	}
			}
			// Example: the visible range runs from group 1 row 4 to group 2 row 1. An item at
			// group 1 row 2 is above the top and returns false; one at group 2 row 0 is inside and
			// returns true.
			if(nIndex!=-1 && groupF!=-1 && groupL!=-1) {
				if(nGroup < groupF || nGroup > groupL) {
					fReturn = false;
				} else if((nGroup==groupF && nIndex<childF) || (nGroup==groupL && nIndex>childL)) {
					fReturn = false;
				}
			}
		}
		return fReturn;
	}
			
    // ---------------------------------------------------------------
    // 
    // 説  明: 共有ボタンの状態に合わせてレイアウトを変更します。
    //
    // 引  数:
    //   無し
    // 
    // 戻り値:
    //     無し
    // ---------------------------------------------------------------
	void layoutShareMode() {
        // NONE shows the list-type switch and the share, sort and jump buttons. Any other mode
        // hides them, shows Cancel and only the action button of that mode in its inactive look,
        // and puts the mode's message in the title.
        if (mnShareMode == SHARE_MODE_NONE) {
        	findViewById(R.id.thumbview_listtype_layout).setVisibility(View.VISIBLE);
        	findViewById(R.id.btn_thumb_share).setVisibility(View.VISIBLE);
        	findViewById(R.id.btn_thumb_sort).setVisibility(View.VISIBLE);
        	findViewById(R.id.btn_thumb_jump).setVisibility(View.VISIBLE);
        	findViewById(R.id.btn_thumb_cancel).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_delete).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_download).setVisibility(View.GONE);
			if (((TheApp)getApplication()).isCameraConnected()) {
        		String strTitle = EOSCore.getInstance().getConnectedCamera().getCameraName();
        		((TextView) findViewById(R.id.textTitle)).setText(strTitle);
        	}
        }
        else {
        	findViewById(R.id.thumbview_listtype_layout).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_share).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_sort).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_jump).setVisibility(View.GONE);
        	findViewById(R.id.btn_thumb_cancel).setVisibility(View.VISIBLE);
        	if(mnShareMode==SHARE_MODE_DELETE) {
        		((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
                ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91, 91, 91));
        		((Button) findViewById(R.id.btn_thumb_delete)).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
                ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91, 91, 91));
        		((Button) findViewById(R.id.btn_thumb_download)).setVisibility(View.GONE);
        		((TextView)findViewById(R.id.textTitle)).setText(R.string.msg_delete_mode);
        	}
        	else if(mnShareMode==SHARE_MODE_DOWNLOAD) {
        		((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
                ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91, 91, 91));
        		((Button) findViewById(R.id.btn_thumb_delete)).setVisibility(View.GONE);
                ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
                ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91, 91, 91));
        		((Button) findViewById(R.id.btn_thumb_download)).setVisibility(View.VISIBLE);
        		((TextView)findViewById(R.id.textTitle)).setText(R.string.msg_save_mode);
        	}
        }
        // Every call also drops the whole selection and redraws, so a selection never carries over
        // between modes. Because of the redraw, the adapter must exist when this runs.
        mnShareCount = 0;
        ((TheApp)getApplication()).ClearParamSelectAll();
		mThumbListViewAdapter.notifyDataSetChanged();
        
	}

	/**
	 * Returns null for a group outside mListEx, so callers can pass positions from the list view
	 * without their own range checks.
	 */
	List<EOSItem> getEOSItemList(int inGroup) {
		List<EOSItem> listEntry = null;
		if(mListEx!=null&& inGroup>=0 && inGroup<mListEx.size()) {
			Map<String, Object> mapEntry = mListEx.get(inGroup);
			if(mapEntry!=null) {
                listEntry = (List<EOSItem>)mapEntry.get("ItemList");
			}
		}
		
		return listEntry;
	}

	/**
	 * Null for any group or index out of range, including -1, which the views use for empty cells.
	 */
	EOSItem getEOSItem(int inGroup, int inIndex) {
		EOSItem eosItem = null;
		List<EOSItem> listEntry = getEOSItemList(inGroup);
		
        if(listEntry!=null && inIndex>=0 && inIndex<listEntry.size()) {
        	eosItem = listEntry.get(inIndex);
        }
		
		return eosItem;
	}
	
	// ---------------------------------------------------------------
    /// ソートタイプによるカメラ内データリストを再取得する
    /// 
    /// <説明>
    ///		内部に保持しているアイテムマップリストを再取得する
    /// </説明>
    ///
    /// <引数>
    /// @param   なし
    /// @retval  なし.
    /// </引数>
	// ---------------------------------------------------------------
	void updateListView() {
		// Built in a local list and swapped into mListEx only when complete.
		List<Map<String, Object>> listEx = new ArrayList<Map<String, Object>>();
		
        // Without a connected camera or an item database, the result is an empty list.
        if(((TheApp)getApplication()).isCameraConnected() && EOSCore.getInstance().getConnectedCamera()!=null) {
            EOSItemDatabase database = EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase();
            if(database!=null) {
				switch(mnSortType) {
                case SORT_TYPE_DATE:
                	{
    					// Date sort: one group per shooting day, titled yyyy/mm/dd, with days in
    					// the chosen direction.
    					EOSItemDatabase.EOSItemDatabaseInfo info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY, 
    							mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
    					List<Object> mList = info.getInfoList();
    					
						for (Object obj : mList) {
							EOSItemDatabase.EOSDateInfo folderInfo = (EOSItemDatabase.EOSDateInfo) obj;
	                        Map<String, Object> listEntry = new HashMap<String, Object>();
	                        List<EOSItem> itemList = database.getItemListDate(folderInfo.getYear(), folderInfo.getMonth(), folderInfo.getDay());
	                        // Items are sorted by file number and then by date, both in the chosen
	                        // direction.
	                        database.sortItemListFileNumber(mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
							database.sortItemListDate(mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
							listEntry.put("Title", String.format("%04d/%02d/%02d", folderInfo.getYear(), folderInfo.getMonth(), folderInfo.getDay()));
	                        listEntry.put("ItemList", itemList);
	                        listEx.add(listEntry);
	                    }
                	}
                	break;
                case SORT_TYPE_FOLDER:
                	{
                		// Folder sort: one group per folder, titled with the folder name, items
                		// ordered by file number.
                		EOSItemDatabase.EOSItemDatabaseInfo info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY,
    							mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
    					List<Object> mList = info.getInfoList();
                		
						for (Object obj : mList) {
							EOSItemDatabase.EOSFolderInfo folderInfo = (EOSItemDatabase.EOSFolderInfo) obj;
                            Map<String, Object> listData = new HashMap<String, Object>();
                            List<EOSItem> itemList = database.getItemListFolder(folderInfo.getName());
                            database.sortItemListFileNumber(mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                            listData.put("Title", folderInfo.getName());
                            listData.put("ItemList", itemList);
                            listEx.add(listData);                           
                        }
                	}
                	break;
                	
                case SORT_TYPE_RATING:
                	{
                		EOSItemDatabase.EOSItemDatabaseInfo info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_RATING,
    							mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
    					List<Object> mList = info.getInfoList();
                		
						for (Object obj : mList) {
							EOSItemDatabase.EOSRatingInfo ratingInfo = (EOSItemDatabase.EOSRatingInfo) obj;
							// Rating sort: the group title is the rating's text; an unknown rating
							// falls back to the no-rating text.
							int n_res_id = 0;
							
	                    	switch (ratingInfo.getRating()) {
	                    	case EOS_RATING_VALUE_NONE:	n_res_id = R.string.rarting_0;	break;
	                    	case EOS_RATING_VALUE_1:	n_res_id = R.string.rarting_1;	break;
	                    	case EOS_RATING_VALUE_2:	n_res_id = R.string.rarting_2;	break;
	                    	case EOS_RATING_VALUE_3:	n_res_id = R.string.rarting_3;	break;
	                    	case EOS_RATING_VALUE_4:	n_res_id = R.string.rarting_4;	break;
	                    	case EOS_RATING_VALUE_5:	n_res_id = R.string.rarting_5;	break;
	                    	default:					n_res_id = R.string.rarting_0;	break;
	                    	}
	                    	
                            Map<String, Object> listData = new HashMap<String, Object>();
                            List<EOSItem> itemList = database.getItemListRating(ratingInfo.getRating());
                            // Items inside each rating group are sorted with sortItemListRating in
                            // the chosen direction.
                            database.sortItemListRating(mnSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                            listData.put("Title", getResources().getString(n_res_id));
                            listData.put("ItemList", itemList);
                            listEx.add(listData);                           
                        }
                	}
                	break;
                }
            }
        }
		
		// 0枚のグループは削除する.
		if(mListEx!=null) {
			for(int i = 0; i<listEx.size(); i++) {
				Map<String, Object> itemGroup = listEx.get(i);
                List<EOSItem> listEntry = (List<EOSItem>)itemGroup.get("ItemList");
                if(listEntry!=null && listEntry.size()==0) {
                	listEx.remove(i);
                	// Stepping i back after a removal keeps the next group from being skipped.
                	// Removing index 2 moves the old index 3 into slot 2, which is then checked.
                	i--;
                	continue;
                }
			}
		}
		
		// リスト更新.
		mListEx = listEx;
		
		// キューのクリア.
    	synchronized(mRegistList) {
    		// Pending binds carry group and item positions into the old list, so they are dropped.
    		mRegistList.clear();
    	}
    	
    	// Listviewの更新.
        mThumbListViewAdapter.notifyDataSetChanged();
        // Every group is expanded after each rebuild; group clicks are consumed, so none can be
        // collapsed.
        for(int i=0; i<mListEx.size(); i++) {
        	mThumbListView.expandGroup(i);
        }
        
	}
	
	void registEntry(ThumbListEntry entry) {
		// A recycled view can be queued several times while scrolling. Earlier requests for the
		// same view are removed, so only its latest position is bound.
		synchronized(mRegistList) {
			for(int i=0; i<mRegistList.size(); i++) {
				if(mRegistList.get(i).mItemView == entry.mItemView) {
					mRegistList.remove(i);
					i--;
				}
			}
			mRegistList.add(entry);
		}
	}
	
	void threadFunc() {
		// Takes the oldest request and keeps the last one queued for the same view, removing them
		// all, so each view is bound once, to its newest position.
		ThumbListEntry entry = null;
		synchronized(mRegistList) {
			if(mRegistList!=null && mRegistList.size()>0) {
				entry = mRegistList.get(0);
	        	for(int i=0; i<mRegistList.size(); i++) {
	        		if(mRegistList.get(i).mItemView == entry.mItemView) {
	        			entry = mRegistList.get(i);
	        			mRegistList.remove(i);
	        			i--;
	        		}
	        	}
			}
		}
		if(entry!=null) {
    		ThumbItemView itemView = entry.mItemView;
			int nGroup = entry.mnGroup;
			int nItemIndex = entry.mnItemIndex;
			int nItemCount = entry.mnItemCount;
            // List rows show one item with its text; grid rows fill up to nItemCount cells.
            if(mnDispListType==DISP_THUMB_LIST)
            	itemView.setItem(nGroup, nItemIndex);
            else
            	itemView.setItem(nGroup, nItemIndex, nItemCount);
            // postInvalidate is used because this runs on the bind worker, not the UI thread.
            itemView.postInvalidate();
		} else {
			try {
				Thread.sleep(1);
			} catch(InterruptedException e) {
				System.out.println(e);
			}
		}
	}
	
	// ---------------------------------------------------------------
    /// サムネイルを取得します。
    /// 
    /// <説明>
    ///    指定されたBitmap、またはサムネイルパスから読み込んだ画像を
    ///    向きに合わせて回転します。
    ///  </説明>
    /// 
    /// <引数>
    /// @param	EOSItem			 画像を取得するEOSItem
    /// @param	Bitmap			 元のBitmap (nullの場合はファイルから読み込む)
    /// @retval Bitmap           回転後のBitmap
    /// </引数>
    // ---------------------------------------------------------------
	Bitmap getItemThumbnail(EOSItem eosItem, Bitmap iThumb) {
		// Returns null when no bitmap is given and the file can't be decoded.
		Bitmap bmpReturn = null;
		
		Bitmap bitmapOrg = iThumb;
        // The thumbnail file is decoded only when no bitmap is given; running out of memory leaves
        // the result null.
        if(bitmapOrg==null) {
            try {
				bitmapOrg = BitmapFactory.decodeFile(eosItem.getThumbnailPath());
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
        }
        if(bitmapOrg!=null) {
            // 回転行列をつくる
            Matrix matrix = new Matrix();
            // Orientation 3 turns the image 180 degrees, 6 turns it 90 and 8 turns it 270; any
            // other value needs no turn.
            switch(eosItem.getOrientation()) {
            case 3:
                matrix.postRotate(180);
            	break;
            case 6:
            	matrix.postRotate(90);
				break;
            case 8:
            	matrix.postRotate(270);
				break;
            default:
            	matrix.postRotate(0);
				break;
            }

            if(eosItem.getOrientation()==3 || eosItem.getOrientation()==6 || eosItem.getOrientation()==8) {
	            // 行列を指定して画像を回転する.
	            bmpReturn = Bitmap.createBitmap(
	                bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
                // The original is recycled once a rotated copy is made, so a bitmap passed in must
                // not be used by the caller afterwards.
                bitmapOrg.recycle();
            } else {
                // Unrotated images are returned as the same object.
                bmpReturn = bitmapOrg;
            }
        }
        
        return bmpReturn;
	}

	// ---------------------------------------------------------------
	// 説  明: リストが選択された際の処理を実行します。
	// ---------------------------------------------------------------

	void clickedItem(View view, int inGroup, int inItem) {
		// With no share mode, a tap opens the viewer, except for items with support value 2. In a
		// share mode, a tap toggles the item's selection.
		EOSItem eosItem = getEOSItem(inGroup, inItem);
    	if(eosItem!=null) {
            if(mnShareMode==SHARE_MODE_NONE) {
            	if(eosItem.getItemSupport() != 2) {
            		StartPictureViewActivity(inGroup, inItem);
            	}
            } else {
            	AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
                if(param!=null) {
	                if(param.getSelect()==AdditionalItemParameter.SW_PARAM_OFF) {
	                	// An item can be selected only once its thumbnail is loaded, or when it
	                	// has support value 2 and so never gets one.
	                	if(param.getThumb()!=null || eosItem.getItemSupport() == 2) {
	                		StringBuffer dispFileType = new StringBuffer();
	                		((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);
		                	String fileExtension = new String(dispFileType);
	                		// Download refuses movies that are not MP4, items with support value 2
	                		// and files described as CRW; delete refuses items TheApp says cannot
	                		// be deleted. A refusal shows an alert and leaves the item unselected.
	                		if(mnShareMode==SHARE_MODE_DOWNLOAD && (	( eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE 
	                																&& !isMp4(eosItem) )
                    																|| eosItem.getItemSupport() == 2
	                																|| fileExtension.equalsIgnoreCase("CRW")) ) {
	                    		TheApp.displayAlertDialog(ThumbViewActivity2.this, 1);
	                    	}
	                    	else if(mnShareMode==SHARE_MODE_DELETE && !((TheApp)getApplication()).canDeleteEOSItem(eosItem)) {
	                    		TheApp.displayAlertDialog(ThumbViewActivity2.this, ((TheApp)getApplication()).getAlertTypeForCannotDeleteEOSItem(eosItem));
	                    	}
	                    	else {
		                    	param.setSelect(AdditionalItemParameter.SW_PARAM_ON);
		                        // The first selection switches both action buttons to their active
		                        // look.
		                        if(mnShareCount==0) {
		                        	((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_selector);
		                            ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(255, 255, 255));
		                            ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_selector);
		                            ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(0, 0, 0));
		                        }
		                    	mnShareCount ++;
	                    	}
	                    }
	                }
	                else if(param.getSelect()==AdditionalItemParameter.SW_PARAM_ON) {
	                	param.setSelect(AdditionalItemParameter.SW_PARAM_OFF);
	                    mnShareCount --;
	                    // Removing the last selection restores the inactive look.
	                    if(mnShareCount==0) {
	                    	((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
	                        ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91, 91, 91));
	                        ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
	                        ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91, 91, 91));
	                    }
	                }
	                // Redraws the row so the check mark appears or goes away.
	                view.invalidate();
	            }
            }
    	}
	}
	
	// アクティビティ呼出し
	void StartPictureViewActivity(int inGroupIndex, int inItemIndex) {
        // Stores the item's tag in TheApp before starting the viewer; onResume later scrolls to
        // the item with that tag.
        if(((TheApp)getApplication()).isCameraConnected()) {
        	EOSItem eosItem = getEOSItem(inGroupIndex, inItemIndex);
        	if(eosItem!=null) {
        	    AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
        	    if(param!=null) {
                    ((TheApp)getApplication()).mnPictureTag = eosItem.getTag();
	        		Intent intent = new Intent(ThumbViewActivity2.this, PictureViewActivity.class);
                    startActivityForResult(intent, 0);
        	    }
        	}
        }
	}

	/**
	 * Empty: the return position is restored in onResume through mnPictureTag, not here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	
	}
	
	void ensureVisible(int inGroup, int inChild) {
		if(mThumbListView!=null) {
			// Converts the item index to a list child or a grid row, then selects the row before
			// it, so the target shows one row below the top; for row 0 the group header is shown.
			// With 3 per row, item 7 is on row 2, so row 1 is selected.
			int index = (mnDispListType==DISP_THUMB_LIST) ? inChild : inChild/mnRowItemCount;
			if(index<1)
				mThumbListView.setSelectedGroup(inGroup);
			else
				mThumbListView.setSelectedChild(inGroup, index-1, true);
		}
	}

	/**
	 * Sort dialog: the order buttons only change a tag on the segment image, and OK applies order
	 * and type together.
	 */
	void displaySortDialog() {
		final Dialog dialog = new Dialog(this, R.style.NoTitleDialog);
		dialog.setContentView(R.layout.picture_view_sort_dialog);
		((ImageView) dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(
				mnSortOrder == SORT_ORDER_DOWN ? R.drawable.segment_select_left : R.drawable.segment_select_right);
		// The pending order is kept in the segment image's tag; the OK handler reads it back from
		// there.
		dialog.findViewById(R.id.sort_order_segment_image).setTag(mnSortOrder);
		((RadioGroup) dialog.findViewById(R.id.radioTypeGroup)).check(mnSortType == SORT_TYPE_FOLDER ? R.id.radioTypeFolder :
																	mnSortType == SORT_TYPE_RATING ? R.id.radioTypeRating :
																		R.id.radioTypeDate);
		((ImageButton)dialog.findViewById(R.id.order_down_imagebutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.findViewById(R.id.sort_order_segment_image).setTag(SORT_ORDER_DOWN);
				((ImageView) dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(R.drawable.segment_select_left);
			}
		});
		
		((ImageButton)dialog.findViewById(R.id.order_up_imagebutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.findViewById(R.id.sort_order_segment_image).setTag(SORT_ORDER_UP);
				((ImageView) dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(R.drawable.segment_select_right);
			}
		});
		
		((Button)dialog.findViewById(R.id.dialog_ok_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioGroup rgType = (RadioGroup) dialog.findViewById(R.id.radioTypeGroup);
				int nNewOrder = (Integer)dialog.findViewById(R.id.sort_order_segment_image).getTag();
				int nNewType = (rgType.getCheckedRadioButtonId() == R.id.radioTypeFolder) ? SORT_TYPE_FOLDER :
								(rgType.getCheckedRadioButtonId() == R.id.radioTypeRating) ? SORT_TYPE_RATING : SORT_TYPE_DATE;
				// The list is rebuilt only when the order or the type really changed.
				if ((mnSortOrder != nNewOrder) || (mnSortType != nNewType)) {
					mnSortOrder = nNewOrder;
					mnSortType = nNewType;
					updateListView();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	int getListIetmCount() {
		// Total items in all groups; the jump button uses it to ignore an empty list.
		int nItemCount = 0;
		
		if(mListEx!=null && mListEx.size()>0) {
            for(Map<String, Object> map: mListEx) {
            	List<EOSItem> itemList = (List<EOSItem>)map.get("ItemList");
                if(itemList!=null) {
                	nItemCount += itemList.size();
                }
            }
		}
		
		return nItemCount;
	}
	
	/**
	 * Deletes the selected items on a background thread while a wait dialog is shown. It is built
	 * and executed on the UI thread from the delete confirmation.
	 */
	public class AsyncDeleteOperation extends AsyncTask<Void, Void, String> {
		/**
		 * Guards executePostProcessing so it runs once per task.
		 */
		private volatile boolean isDoneFinishProc = false;
    	volatile Boolean mfCancel;
    	private List<EOSItem> maEosItem = new ArrayList<EOSItem>();
		private Dialog waitDialog;
		private String mstrError = "";
		private String myDebugString;

		public AsyncDeleteOperation() {
			// The constructor runs on the UI thread: it marks a task as running, collects every
			// selected item and shows the wait dialog only when there is something to delete.
			mfAsyncLinkOperation = true;
	    	mfCancel = false;
	    	myDebugString = "";
	    	if(EOSCore.getInstance().getConnectedCamera()!=null && EOSCore.getInstance().getConnectedCamera().isConnected() && mListEx!=null) {
	            for(Map<String, Object> map: mListEx) {
	            	List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
	                if(listEntry!=null) {
		                for(EOSItem eosItem: listEntry) {
		                    AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
		                    if(param!=null) {
			                    if(param.getSelect()==AdditionalItemParameter.SW_PARAM_ON) {
			                    	maEosItem.add(eosItem);
			                    }
		                    }
		                }
	                }
	            }
	        }
	    	
		    if(maEosItem.size()>0) {
	            waitDialog = new Dialog(ThumbViewActivity2.this, R.style.NoTitleNoBackDialog);
	            waitDialog.setContentView(R.layout.dialog_wait);
	            waitDialog.setCancelable(false);
	            waitDialog.show();
		    }
		}

		@Override
		protected String doInBackground(Void... dumy) {
	    	EOSError eosError;
	    	int err = 0;

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			if(maEosItem.size()>0) {
				// Lock the camera.
				if(((TheApp)getApplication()).isCameraConnected()) {
			    	// The camera is locked for the whole batch. It is unlocked at the end if still
			    	// connected, even after an error.
			    	eosError = EOSCore.getInstance().getConnectedCamera().lock();
				    if(eosError.getErrorID()!=0) {
				    	err = TheApp.ERR_SDK_ERROR;
				    }
				}
				for(int i=0; err==0 && i<maEosItem.size(); i++) {
					// Cancel is checked between items only; an item already started is finished.
					if(mfCancel || isCancelled()) {
						mfCancel = true;
						break;
					}
					EOSItem eosItem = maEosItem.get(i);
					// Each item and then every item reached through getGroupItem is deleted. An
					// error stops further items, but the current chain is still walked to its end.
					for(;eosItem!=null;) {
		                eosError = EOSCore.getInstance().getConnectedCamera().deleteItem(eosItem, true, null);
		                if(eosError.getErrorID()!=0) {
		                	myDebugString = String.format("Camera delete error(0x%x).", eosError.getErrorID());
		                	err = TheApp.ERR_SDK_ERROR;
		                }
		                eosItem = eosItem.getGroupItem();
					}
				}
				if(err == 0 && !mfCancel) {
					try {
						Thread.sleep(500);
					} catch(InterruptedException e) {
					}
				}

				if(((TheApp)getApplication()).isCameraConnected()) {
					EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
				}
			}
			
			// mstrError is never changed from the empty string in this class.
			return mstrError;
		}
		
		@Override
		protected void onCancelled() {
			// Cleared so a new delete can start.
			mDeleteTask = null;
		}

		@Override
		protected void onPostExecute(String istrError) {
			executePostProcessing();
			mDeleteTask = null;
		}
		
		/**
		 * Runs once per task, from onPostExecute or from onPause. It closes the dialog, allows
		 * list rebuilds again, clears the selection and the button looks, and rebuilds the list
		 * without the deleted items.
		 */
		public void executePostProcessing() {
			if (!isDoneFinishProc) {
				if(waitDialog!=null) {
					waitDialog.dismiss();
					waitDialog = null;    		
				}
				
				mfAsyncLinkOperation = false;
				((TheApp)getApplication()).ClearParamSelectAll();
				mnShareCount = 0;
	            ((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
                ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91, 91, 91));
                ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
                ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91, 91, 91));
				updateListView();
				isDoneFinishProc = true;
			}
		}
	}

	/**
	 * A pending bind: the row view, its group, the first item index and how many items the row
	 * shows (always 1 in list mode).
	 */
	class ThumbListEntry {
		ThumbItemView mItemView;
		int mnGroup;
		int mnItemIndex;
		int mnItemCount;
		ThumbListEntry(ThumbItemView iItemView, int inGroup, int inItemIndex, int inItemCount) {
			mItemView = iItemView;
			mnGroup = inGroup;
			mnItemIndex = inItemIndex;
			mnItemCount = inItemCount;
		}
	}
	
	/**
	 * Draws a group title with a line under it; colours and offsets follow the activity's current
	 * display type.
	 */
	class ThumbSectionView extends View {
		String mstrLabel;
		int mnViewType = DISP_THUMB_LIST;

		public ThumbSectionView(Context context) {
			super(context);
			setText("");
		}
		
		public void setText(String str) {
			mstrLabel = new String(str == null? "" :str);
			invalidate();
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			int nWidth = getWidth();
        	int nHeight = getHeight();
        
        	Paint paintText = new Paint();
            paintText.setAntiAlias(true);
            paintText.setTextSize(MyUtilLib.scrDPI(15));
            paintText.setTypeface(Typeface.DEFAULT_BOLD);
            paintText.setTextAlign(Paint.Align.LEFT);
            Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
            
        	Paint paintLine = new Paint();
        	paintLine.setStyle(Paint.Style.STROKE);
        	paintLine.setStrokeWidth(2.0f);
        
        	// List mode uses black text on white. Grid mode uses white text, and both text and
        	// line are raised by 5 dp.
        	if(mnDispListType == DISP_THUMB_LIST) {
        		paintText.setColor(Color.rgb(0, 0, 0));
        		paintLine.setColor(Color.rgb(90, 90, 90));
        		canvas.drawText(mstrLabel, MyUtilLib.scrDPI(17), nHeight - MyUtilLib.scrDPI(22) - fontMetrics.ascent, paintText);
        		// The 2-pixel line is centred one pixel above the bottom edge.
        		canvas.drawLine(0, nHeight-2+1, nWidth, nHeight-2+1, paintLine);
        	} else {
        		paintText.setColor(Color.rgb(255, 255, 255));
        		paintLine.setColor(Color.rgb(90, 90, 90));
        		canvas.drawText(mstrLabel, MyUtilLib.scrDPI(17), nHeight - MyUtilLib.scrDPI(5) - MyUtilLib.scrDPI(22) - fontMetrics.ascent, paintText);
        		canvas.drawLine(0, nHeight-2+1-MyUtilLib.scrDPI(5), nWidth, nHeight-2+1-MyUtilLib.scrDPI(5), paintLine);
        	}
		}
	
	}

	/**
	 * One adapter child. In list mode, cell 0 holds a single item with its text fields; in grid
	 * mode, up to mnRowItemCount cells hold consecutive items of one group. setItem runs on the
	 * bind worker and onDraw on the UI thread, both under drawLock.
	 */
	class ThumbItemView extends View {
		final int ITEM_TYPE_STILL = 1;
		final int ITEM_TYPE_MOVIE = 2;
		final int ITEM_TYPE_OTHER = 0;
		int mnViewType;
		int mnGroup;
		int mnItemType;
		String mstrItemName;
		String mstrItemFormat;
		String mstrItemDate;
		String mstrItemTv;
		String mstrItemAv;
		String mstrItemISO;
		String mstrItemExp;
		String mstrItemRaring;
		ThumbItemEntry[] mThumbItemEntry;
		/**
		 * Lock shared by setItem and onDraw so a draw never sees half-updated fields.
		 */
		Object drawLock = new Object();

		/**
		 * Touch state: the cell where a press began, the press point, and the item to open once
		 * the press ends as a tap.
		 */
		int m_start_item = -1;
		float m_start_px = -1;
		float m_start_py = -1;
		int m_click_item = -1;
		
		public ThumbItemView(Context context) {
            super(context);
			mnViewType = DISP_THUMB_LIST;
			mnGroup = -1;
			// The cell array is sized from mnRowItemCount when the view is created.
			mThumbItemEntry = new ThumbItemEntry[mnRowItemCount];
			for(int i=0; i<mnRowItemCount; i++) {
				mThumbItemEntry[i] = new ThumbItemEntry();
			}
            clearItem();
        }

		/**
		 * Empty state: no group, every cell -1, no thumbnail and no hit area.
		 */
		public void clearItem() {
            mnViewType = DISP_THUMB_LIST;
			mnGroup = -1;
			mnItemType = -1;
			mstrItemName = "";
			mstrItemFormat = "";
			mstrItemDate = "";
			mstrItemTv = "";
			mstrItemAv = "";
			mstrItemISO = "";
			mstrItemExp = "";
			mstrItemRaring = "";
			for(int i=0; i<mnRowItemCount; i++) {
				mThumbItemEntry[i].mnItem = -1;
				mThumbItemEntry[i].mfSupported = true;
				mThumbItemEntry[i].mbmpThumb = null;
				mThumbItemEntry[i].mrcThumb = null;
			}
        }

		/**
		 * List-mode bind: fills the text fields of one item and then its cell.
		 */
		public void setItem(int inGroup, int inItem) {
			EOSItem eosItem = getEOSItem(inGroup, inItem);
	    	if(eosItem!=null) {
	    		synchronized(drawLock) {
				int nItemType = ITEM_TYPE_OTHER;
				if(eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
					nItemType = ITEM_TYPE_STILL;
				} else if(eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
					nItemType = ITEM_TYPE_MOVIE;
				}
		    	mnItemType = nItemType;
				mstrItemName = eosItem.getItemName();
				// Drops the extension: IMG_0001.JPG becomes IMG_0001.
				mstrItemName = mstrItemName.substring(0, mstrItemName.lastIndexOf('.'));
				StringBuffer dispFileType = new StringBuffer();
				((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);
				mstrItemFormat = new String(dispFileType);
				if(eosItem.getShootingTime()!=null) {
					// The shooting time is formatted in UTC with the format string from resources,
					// so the device's time zone does not shift the shown time.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					calendar.setTimeInMillis(eosItem.getShootingTime().getTime());
					SimpleDateFormat dateFormat = new SimpleDateFormat(mShootDateFormat);
					dateFormat.setTimeZone(calendar.getTimeZone());
					mstrItemDate = dateFormat.format(calendar.getTime());
				} else {
					mstrItemDate = "";
				}
				mstrItemTv = eosItem.getTv();
				mstrItemAv = eosItem.getAv();
				mstrItemISO = eosItem.getISO();
				mstrItemExp = eosItem.getExpComp();
				String strRating = null;
				switch(eosItem.getRating()) {
				case EOS_RATING_VALUE_NONE:	
					strRating = "";
					break;
				case EOS_RATING_VALUE_1:
					strRating = getResources().getString(R.string.rarting_1);
					break;
				case EOS_RATING_VALUE_2:
					strRating = getResources().getString(R.string.rarting_2);
					break;
				case EOS_RATING_VALUE_3:
					strRating = getResources().getString(R.string.rarting_3);
					break;
				case EOS_RATING_VALUE_4:
					strRating = getResources().getString(R.string.rarting_4);
					break;
				case EOS_RATING_VALUE_5:
					strRating = getResources().getString(R.string.rarting_5);
					break;
				default:					
					strRating = "";
					break;
				}
				mstrItemRaring = strRating;

				// Exposure values are shown only for stills; for other items they end up as empty
				// strings below.
				if(eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
					mstrItemTv = null;
					mstrItemAv = null;
					mstrItemISO = null;
					mstrItemExp = null;
				}

				mstrItemName = mstrItemName==null ? "" : mstrItemName;
				mstrItemFormat = mstrItemFormat==null ? "" : mstrItemFormat;
	            mstrItemDate = mstrItemDate == null ? "" : mstrItemDate;
	            mstrItemTv = mstrItemTv==null ? "" : mstrItemTv;
	            // Av gets the unit string from resources put in front of the value.
	            mstrItemAv = mstrItemAv==null ? "" : mAVUnitString+mstrItemAv;
	            mstrItemISO = mstrItemISO==null ? "" : mstrItemISO;
	            mstrItemExp = mstrItemExp==null ? "" : mstrItemExp;
	            mstrItemRaring = mstrItemRaring==null ? "" : mstrItemRaring;
	    		}
				// After the text fields, the single cell is filled by the three-argument form,
				// which takes drawLock again.
				setItem(inGroup, inItem, 1);
			}
		}
		
		/**
		 * Fills the cells of one row. Cell i gets item inItemIndex + i when i < inItemCount,
		 * otherwise -1; start 6 with count 1 and 3 per row gives 6, -1, -1.
		 */
		public void setItem(int inGroup, int inItemIndex, int inItemCount) {
			synchronized(drawLock) {
			mnGroup = inGroup;
			
			for(int i=0; i<mnRowItemCount; i++) {
				mThumbItemEntry[i].mnItem = i<inItemCount ? inItemIndex+i : -1;
			}
			// キャッシュのチェック.
			for(int i=0; i<mnRowItemCount; i++) {
				Bitmap bmpThumb = null;
				boolean isSupportedItem = true;
				int iIndex = mThumbItemEntry[i].mnItem;
				if(iIndex!=-1) {
					EOSItem eosItem = getEOSItem(inGroup, iIndex);
			    	if(eosItem!=null) {
			    		// Support value 2 marks the cell unsupported and skips thumbnail loading.
			    		if(eosItem.getItemSupport() != 2) {
			    			isSupportedItem = true;
			    		} else {
			    			isSupportedItem = false;
						}
			    		if(eosItem.getItemSupport() != 2) {
		            		// A thumbnail never requested is asked from the camera. Its arrival is
		            		// handled in handleEvent; a failed request only triggers a redraw.
		            		if(eosItem.getDownloadStateThumbnail()==EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE) {
	                			if(((TheApp)getApplication()).isCameraConnected()) {
	                    			EOSCore.getInstance().getConnectedCamera().
	                    					downloadThumbnail(eosItem, false, new EOSCamera.EOSCompleteOperation() {
		            					public void handleComplete(EOSError eosError) {
		            						if(eosError.getErrorID()!=0) {
		            	                        if(mThumbListViewAdapter!=null)
		            	                        	mThumbListViewAdapter.notifyDataSetChanged();
		            						}
		            					}
		            				});
	                			}
	            			}
				            // A thumbnail cached on the item's parameter is used; otherwise an
				            // existing thumbnail file is decoded, rotated and cached.
				            AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
				            if(param!=null) {
					        	bmpThumb = param.getThumb();
					        	if(bmpThumb==null) {
					        		if(eosItem.getThumbnailPath()!=null) {
					    	            bmpThumb = getItemThumbnail(eosItem, null);
					        			param.setThumb(bmpThumb);
					            	}
				            	}
				            }
			    		}
						// Stills have no time text; movies show their duration, or an empty string
						// when none is given.
						if(eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
							mThumbItemEntry[i].mstrItemMovieTime = "";
						} else {
							String MovieTime = eosItem.getMovieDuration();
						    mThumbItemEntry[i].mstrItemMovieTime = MovieTime==null ? "" : MovieTime;
						}
			    	}
				}
				mThumbItemEntry[i].mfSupported = isSupportedItem;	
				mThumbItemEntry[i].mbmpThumb = bmpThumb;
			}
			}
		}

		/**
		 * Draws one cell into rectIO. When a thumbnail is drawn, rectIO is changed to the
		 * rectangle the bitmap really covers; the icons below are placed against it, and callers
		 * keep it as the cell's hit area.
		 */
		private void drawListViewThumb(Canvas canvas, RectF rectIO, EOSItem	eosItem, Bitmap bmpThumb, boolean isSupportedItem, String strItemMovieTime) {
        	AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
            
			if(param!=null) {
				boolean fMovieIsMp4 = false;
				
            	if(!isSupportedItem) {
            		// Drawing background of unsupported items.
            		Paint paintFill = new Paint();
                    paintFill.setStyle(Paint.Style.FILL);
                    paintFill.setColor(Color.rgb(200, 200, 200));
                    canvas.drawRect(rectIO, paintFill);
            		// Drawing "?" of unsupported items.
            		Matrix matrix = new Matrix();
            		RectF rectP = new RectF(0, 0, mbmpQuestion.getWidth(), mbmpQuestion.getHeight());
            		RectF rectF = new RectF(rectIO);
            		// The question mark is fitted into the cell shrunk by a sixth of its height on
            		// each side; a 96-pixel high cell leaves 64 pixels.
            		rectF.inset(rectIO.height()/6.0f, rectIO.height()/6.0f);
    	            matrix.setRectToRect(rectP, rectF, Matrix.ScaleToFit.CENTER);
    	            canvas.drawBitmap(mbmpQuestion, matrix, null);
            	}
            	else if(bmpThumb!=null) {
                    Matrix matrix = new Matrix();
                    RectF rectP = new RectF(0, 0, bmpThumb.getWidth(), bmpThumb.getHeight());
                    RectF rectF = new RectF(rectIO);
                    Matrix.ScaleToFit stf = Matrix.ScaleToFit.CENTER;
                	if(mnDispListType==DISP_THUMB_LIST) {
                        // In list mode with horizontal layout, a bitmap close to 3:2 fills the
                        // box. aspect is the ratio to 3:2: 160x106 gives 320 / 318, about 1.006,
                        // inside 0.98 to 1.02, so FILL is used; other shapes are centred whole.
                        float aspect = (float)(2.0f*bmpThumb.getWidth()/(3.0f*bmpThumb.getHeight()));
                        if(mnDispListLayout==DISP_LAYOUT_HORZ && 0.98 < aspect && aspect < 1.02 ) {
                            stf = Matrix.ScaleToFit.FILL;
                        } else {
                            stf = Matrix.ScaleToFit.CENTER;
                        }
                	}
                    matrix.setRectToRect(rectP, rectF, stf);
                    matrix.mapRect(rectP);
                    rectIO.set(rectP);
                    
                    if(mnDispListType==DISP_THUMB_GRID) {
                    	// In grid mode the shadow is drawn 8 pixels beyond the image on each side,
                    	// before the image, so it sits under it.
                    	Rect npdBounds = new Rect((int)rectP.left - 8, (int)rectP.top - 8, (int)rectP.right + 8, (int)rectP.bottom + 8);
	                    mdrawableShadow.setBounds(npdBounds);
	                    mdrawableShadow.draw(canvas);
                    }
                    canvas.drawBitmap(bmpThumb, matrix, null);
                }
            	
            	// Draw icons and image informations            
                if((mnDispListType!=DISP_THUMB_LIST && bmpThumb==null) && isSupportedItem); // GridViewで未取得のアイテムは描画しない.
                else {
                	
                	RectF fillFrameRect = new RectF(rectIO);
                	// In grid mode the selection and reject overlays reach 3 dp past the image.
                	if(mnDispListType==DISP_THUMB_GRID)
                		fillFrameRect.inset(-MyUtilLib.scrDPI(3), -MyUtilLib.scrDPI(3)); 
                	
                	// Draw GPS information icon.
                	if(eosItem.getGps() != null) {
                		canvas.drawBitmap(mBmpGPS, rectIO.left, rectIO.top + MyUtilLib.scrDPI(4), null);
                	}
                	
            		// Movie.
                    if(eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
                    	fMovieIsMp4 = isMp4(eosItem);
                    	boolean fMovieIsAvi = isAvi(eosItem);
                    	Bitmap mbmpMp4;
                    	if(fMovieIsMp4) {
                    		mbmpMp4 = ThumbViewActivity2.this.mbmpMp4;
                    	}
                    	else if(fMovieIsAvi) {
                    		mbmpMp4 = ThumbViewActivity2.this.mbmpAvi;
                    	}
                    	else {
                    		mbmpMp4 = ThumbViewActivity2.this.mbmpMov;
                    	}

                    	// Draw avi/mov/mp4 icon.
                        canvas.drawBitmap(mbmpMp4, rectIO.left + MyUtilLib.scrDPI(4), 
                        				  rectIO.bottom - mbmpMp4.getHeight() - MyUtilLib.scrDPI(4), null);

                        // Draw (movie icon + time) background.
                        canvas.drawBitmap(mbmpMovie, rectIO.left + MyUtilLib.scrDPI(4),
                                rectIO.bottom - mbmpMp4.getHeight() - mbmpMovie.getHeight() - MyUtilLib.scrDPI(6), null);

                        Paint paintText = new Paint();
                        paintText.setAntiAlias(true);
                        paintText.setTextSize(MyUtilLib.scrDPI(12));
                        paintText.setColor(Color.WHITE);
                        paintText.setTextAlign(Paint.Align.LEFT);
                        paintText.setTypeface(Typeface.DEFAULT_BOLD);
                        paintText.setShadowLayer(4, 0, 0, Color.BLACK);
						// The time text sits to the right of the movie icon, centred on it
						// vertically. Ascent is negative, so subtracting it moves the baseline
						// down by the text height above the baseline.
						float px = rectIO.left + mbmpMovie.getWidth() + MyUtilLib.scrDPI(6);
						float py = rectIO.bottom - mbmpMovie.getHeight() - MyUtilLib.scrDPI(4);
						py += (mbmpMovie.getHeight() - paintText.getTextSize()) / 2.0f;
						py += paintText.getFontMetrics().ascent * -1;

						// Draw movie time text.
						if (strItemMovieTime != null) {
							canvas.drawText(strItemMovieTime, px, py, paintText);
						}
                    }
                    
             	    // Draw download/check icon
                    if(param.getDownloadStatus()==AdditionalItemParameter.SW_PARAM_ON) {
                    	canvas.drawBitmap(mbmpDownload, rectIO.right - mbmpDownload.getWidth() - MyUtilLib.scrDPI(4), 
             					rectIO.top + MyUtilLib.scrDPI(4), null);
                    }
	                if(param.getSelect()==AdditionalItemParameter.SW_PARAM_ON) {
	                	// Draw white frame. (Selection)
            		    Paint paintBox = new Paint();
            		    paintBox.setStyle(Paint.Style.FILL);
            		    paintBox.setColor(Color.argb(128, 255, 255, 255));
            		    canvas.drawRect(fillFrameRect, paintBox);
	                	// Draw check mark. (Selection)
	                	canvas.drawBitmap(mbmpCheck, rectIO.right - mbmpCheck.getWidth() - MyUtilLib.scrDPI(4), 
	                						rectIO.bottom - mbmpCheck.getHeight() - MyUtilLib.scrDPI(4), null);
	                }                

        		    // Items that cannot be selected in the current mode are covered with a white frame:
        		    // write-protected items in delete mode, and unsupported items,
        		    // non-MP4 movies and CRW files in download mode.
        		    
	                boolean fIsMusicNote = false;
	                boolean fIsImageReject = false;
	                
	                StringBuffer dispFileType = new StringBuffer();
	        		((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);
                	String fileExtension = new String(dispFileType);
                	
                	if((mnShareMode==SHARE_MODE_DELETE && isSupportedItem && eosItem.getIsWriteProtect())) {
                		fIsMusicNote = true;
                	} else if(mnShareMode==SHARE_MODE_DOWNLOAD && !isSupportedItem) {
                		fIsMusicNote = true;
                	} else if(mnShareMode==SHARE_MODE_DOWNLOAD && eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE && !fMovieIsMp4) {
    	        		fIsImageReject = true;
                	} else if(mnShareMode==SHARE_MODE_DOWNLOAD && fileExtension.equalsIgnoreCase("CRW")) {
    	        		fIsImageReject = true;
                	}
	                
		            // Rejected cells get the same translucent white as selected ones, plus a black
		            // diagonal from top-left to bottom-right.
		            if(fIsMusicNote || fIsImageReject) {
		            	// Draw white frame. (unsupport/reject)
        		    	Paint paintBox = new Paint();
                		paintBox.setStyle(Paint.Style.FILL);
                		paintBox.setColor(Color.argb(128, 255, 255, 255));
                		canvas.drawRect(fillFrameRect, paintBox);
                		// Draw diagonal line. (unsupport/reject)
                		Paint paintLine = new Paint();
		            	paintLine.setAntiAlias(true);
		            	paintLine.setStyle(Paint.Style.STROKE);
		            	paintLine.setStrokeWidth(2.0f);
		            	paintLine.setColor(Color.BLACK);
		            	canvas.drawLine(fillFrameRect.left, fillFrameRect.top, fillFrameRect.right, fillFrameRect.bottom, paintLine);
		            }
                }
            }
	    }
		
		/**
		 * Draws under drawLock so a bind on the worker thread can't change the fields halfway
		 * through a draw.
		 */
		@Override
	    public void onDraw(Canvas canvas) {
			synchronized(drawLock) {
		    	int   i, nIndex;
		    	int   nVOffset = 0;
		        Rect  rc;
		        int   nWidth  = getWidth();
		        int   nHeight = getHeight();
		        
		        if(mnDispListType == DISP_THUMB_LIST) {
		        	int nWi = MyUtilLib.scrDPI(141);
		        	int nHi = nHeight;
		        	// A dp offset subtracted from every y value. In horizontal layout the name
		        	// line sits at scrDPI(118 - 114) = scrDPI(4); in vertical layout, at
		        	// scrDPI(29).
		        	nVOffset = (mnDispListLayout == DISP_LAYOUT_HORZ) ? 114 : 89;
		        	
		        	Paint paintText = new Paint();
		            paintText.setAntiAlias(true);
		            paintText.setTextSize(MyUtilLib.scrDPI(15));
		            paintText.setColor(Color.rgb(0, 0, 0));
		            paintText.setTextAlign(Paint.Align.LEFT);
		            Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
		            
		            // Draw texts other than ISO / AV / TV.
		            paintText.setTypeface(Typeface.DEFAULT_BOLD);
		            canvas.drawText(mstrItemName, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(118-nVOffset) - fontMetrics.ascent, paintText);
		            canvas.drawText(mstrItemFormat, MyUtilLib.scrDPI(226), MyUtilLib.scrDPI(118-nVOffset) - fontMetrics.ascent, paintText);
		            paintText.setTypeface(Typeface.DEFAULT);
		            canvas.drawText(mstrItemDate, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(135-nVOffset) - fontMetrics.ascent, paintText);
		            if(mnItemType == ITEM_TYPE_STILL) {
			            // Exposure lines are drawn only for supported stills.
			            if(mThumbItemEntry[0].mfSupported) {
				            // ISO/AV/TV are printed only when it is supported.
				            canvas.drawText(mstrItemTv, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(152-nVOffset) - fontMetrics.ascent, paintText);
				            canvas.drawText(mstrItemAv, MyUtilLib.scrDPI(210), MyUtilLib.scrDPI(152-nVOffset) - fontMetrics.ascent, paintText);
				            canvas.drawBitmap(mbmpPictInfoISO, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(170-nVOffset), null);
				            canvas.drawText(mstrItemISO, MyUtilLib.scrDPI(170), MyUtilLib.scrDPI(172-nVOffset) - fontMetrics.ascent, paintText);
				            canvas.drawBitmap(mbmpPictInfoExposure, MyUtilLib.scrDPI(234), MyUtilLib.scrDPI(170-nVOffset), null);
				            canvas.drawText(mstrItemExp, MyUtilLib.scrDPI(258), MyUtilLib.scrDPI(172-nVOffset) - fontMetrics.ascent, paintText);
			            }
		            }
		            else if(mnItemType == ITEM_TYPE_MOVIE) {
		            	canvas.drawText(mThumbItemEntry[0].mstrItemMovieTime, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(152-nVOffset) - fontMetrics.ascent, paintText);
		            }
		            paintText.setTextSize(MyUtilLib.scrDPI(13));
		            fontMetrics = paintText.getFontMetrics();
		            canvas.drawText(mstrItemRaring, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(190-nVOffset) - fontMetrics.ascent, paintText);
		            
		            Paint paintThumb = new Paint();
		            // Thumbnail box: 141 dp wide and full height at the left; the texts start at
		            // 146 dp.
		            rc = new Rect(0, 0, nWi, nHi);
		            paintThumb.setColor(getResources().getColor(R.color.image_back));
		            canvas.drawColor(Color.argb(0, 0, 0, 0));
		            canvas.drawRect(rc, paintThumb);
		            
		    		boolean isSupportedItem = mThumbItemEntry[0].mfSupported;
		    		Bitmap bmpThumb = mThumbItemEntry[0].mbmpThumb;
		    		EOSItem eosItem = getEOSItem(mnGroup, mThumbItemEntry[0].mnItem);
		    		if(eosItem!=null) {
		    	        // The box is handed over and narrowed to the drawn image, which becomes
		    	        // the cell's hit area.
		    	        mThumbItemEntry[0].mrcThumb = new RectF(rc);
		    			drawListViewThumb(canvas, mThumbItemEntry[0].mrcThumb, eosItem, bmpThumb, isSupportedItem, mThumbItemEntry[0].mstrItemMovieTime);
		            }
		            
		            Paint paintLine = new Paint();
		            paintLine.setStyle(Paint.Style.STROKE);
		            paintLine.setStrokeWidth(2.0f);
		            paintLine.setColor(Color.rgb(225, 225, 225));
		            canvas.drawLine(0, nHeight-2+1, nWidth, nHeight-2+1, paintLine);
		        }
		        else if(mnDispListType == DISP_THUMB_GRID) {
		        	// Equal gaps around the cells. If scrDPI returned its argument, width 320 with
		        	// 3 per row gives (320 - 288) / 4 = 8, so cells start at 8, 112 and 216. A
		        	// negative gap is clamped to 0.
		        	int nSpace = Math.max(0, (nWidth - MyUtilLib.scrDPI(96) * mnRowItemCount) / (mnRowItemCount + 1));
		        	for(i=0; i<mnRowItemCount; i++) {
		    			nIndex = mThumbItemEntry[i].mnItem;
		    			if(nIndex!=-1) {
			                rc = new Rect(0, 0, MyUtilLib.scrDPI(96), nHeight - MyUtilLib.scrDPI(8) - 4);    // 底辺分カット位置を調整する.
			                rc.offset( (MyUtilLib.scrDPI(96) + nSpace) * i + nSpace, MyUtilLib.scrDPI(3));  // 上側3dpのスペースを確保する.
			                
			                boolean isSupportedItem = mThumbItemEntry[i].mfSupported;
			        		Bitmap bmpThumb = mThumbItemEntry[i].mbmpThumb;
			        		EOSItem eosItem = getEOSItem(mnGroup, nIndex);
			        		if(eosItem!=null) {
			    	            RectF rectIO = new RectF(rc);
							    drawListViewThumb(canvas, rectIO, eosItem, bmpThumb, isSupportedItem, mThumbItemEntry[i].mstrItemMovieTime);
							    // onTouchEvent tests presses against this drawn image rectangle.
							    mThumbItemEntry[i].mrcThumb = rectIO;
			                }
		    			}
		            }
		        }
	    	}
	    }
	 
		/**
		 * Turns a short press and release into a posted clickedItem call. Presses that move too
		 * far count as scrolls.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float px = event.getX();
			float py = event.getY();
			
			switch(event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				m_start_item = -1;
				m_start_px = -1;
				m_start_py = -1;
				// List mode: a press anywhere starts a tap on cell 0. Grid mode: the press must
				// fall inside a drawn image rectangle widened by 12 pixels left and right and 4 up
				// and down; cells not yet drawn have no rectangle and can't be hit.
				if(mnDispListType==DISP_THUMB_LIST) {
					if(mThumbItemEntry[0].mnItem!=-1) {
						m_start_item = 0;
						m_start_px = px;
						m_start_py = py;
					}
				} else {
					for(int i=0; i<mnRowItemCount; i++) {
						int iIndex = mThumbItemEntry[i].mnItem;
						if(iIndex!=-1) {
		        			RectF rcThumb = mThumbItemEntry[i].mrcThumb;
			        		if(rcThumb!=null && rcThumb.left - 12.0f <= px && px < rcThumb.right + 12.0f && rcThumb.top - 4.0f <= py && py < rcThumb.bottom + 4.0f) {
			        			m_start_item = i;
			        			m_start_px = px;
			        			m_start_py = py;
			        		}
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if(m_start_item!=-1) {
					// A release within 16 dp horizontally and 8 dp vertically of the press counts
					// as a tap. The item is read now and the click is posted, so it runs after
					// this touch event.
					if(Math.abs(px - m_start_px)<MyUtilLib.scrDPI(16) && Math.abs(py-m_start_py)<MyUtilLib.scrDPI(8)) {
						m_click_item = mThumbItemEntry[m_start_item].mnItem;
						mHandler.post(new Runnable() {
							public void run() {
								clickedItem(ThumbItemView.this, mnGroup, m_click_item);
							}
						});
					}
					m_start_item = -1;
					m_start_px = -1;
					m_start_py = -1;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(m_start_item!=-1) {
					// Moving past the same limits cancels the tap, so a scroll never opens an
					// item.
					if(Math.abs(px - m_start_px)>=MyUtilLib.scrDPI(16) || Math.abs(py-m_start_py)>=MyUtilLib.scrDPI(8)) {
						m_start_item = -1;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				m_start_item = -1;
				break;
			default:
				break;
			}
			// Always consumes the touch, so this view handles its own taps; the adapter also
			// reports children as not selectable.
			return true;
		}
		
		/**
		 * State of one cell: whether it is supported, its item index or -1, its bitmap, the last
		 * drawn image rectangle used for hit tests, and the movie time text.
		 */
		class ThumbItemEntry {
			Boolean		mfSupported;
			int			mnItem;
			Bitmap		mbmpThumb;
			RectF		mrcThumb;
			String		mstrItemMovieTime;
		}
	}
	
	/**
	 * Serves mListEx to the ExpandableListView; in grid mode each child row is a whole grid row.
	 * Rows are created empty and filled later by the bind worker.
	 */
	public class ThumbListViewAdapter extends BaseExpandableListAdapter implements EOSEventListener, Runnable {
		public ThumbListViewAdapter(Activity activity) {
		}

		@Override
		public boolean hasStableIds() {
	        return false;
	    }
		 
	    @Override
		public int getGroupCount() {
	    	return mListEx==null ? 0 : mListEx.size();
	    }
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public Object getGroup(int groupPosition) {
	        return null;
	    }
		 
		@Override
		public int getChildrenCount(int groupPosition) {
			List<EOSItem> listEntry = getEOSItemList(groupPosition);
			int nReturn = listEntry==null ? 0 : listEntry.size();
			if(mnDispListType==DISP_THUMB_GRID) {
				// Rows round up: 7 items with 3 per row need (3 - 1 + 7) / 3 = 3 rows.
				nReturn = (mnRowItemCount - 1 + nReturn) / mnRowItemCount;
			}
			return nReturn;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {  
			return childPosition;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
        	return null;
        }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			int color = mnDispListType == DISP_THUMB_LIST ? Color.rgb(255, 255, 255) : getResources().getColor(R.color.image_back);
			// Headers are 45 dp in both modes; the first grid header gets 5 dp more.
			int nHeight = mnDispListType == DISP_THUMB_LIST ? MyUtilLib.scrDPI(45) : MyUtilLib.scrDPI(45);
			if(mnDispListType == DISP_THUMB_GRID && groupPosition==0)
				nHeight += MyUtilLib.scrDPI(5);
			
			if (convertView != null) {
				ThumbViewHolder holder = (ThumbViewHolder)convertView.getTag();
                // A recycled header is reused only if it was built for the same type and height;
                // otherwise a new one is made.
                if(holder.mnViewType != mnDispListType || holder.mnViewHeight != nHeight) {
                	convertView = null;
                }
            }
			
			if(convertView == null) {
				LinearLayout layout = new LinearLayout(mContext);
				layout.setBackgroundColor(color);
            	ThumbSectionView view = new ThumbSectionView(mContext);
            	// Both header and item views take the id textTitle so findViewById can reach them
            	// inside their wrapper layout.
            	view.setId(R.id.textTitle);
				layout.addView(view, LinearLayout.LayoutParams.FILL_PARENT, nHeight);
				convertView = layout;
				
				// Holder pattern
            	ThumbViewHolder holder = new ThumbViewHolder();
            	holder.mnViewType = mnDispListType;
            	holder.mnViewLayout = mnDispListLayout;
            	holder.mnViewHeight = nHeight;
            	convertView.setTag(holder);
			}
			
			ThumbSectionView view = (ThumbSectionView)convertView.findViewById(R.id.textTitle);
			view.setText((String)mListEx.get(groupPosition).get("Title"));
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView != null) {
            	// Holder pattern
            	ThumbViewHolder holder = (ThumbViewHolder)convertView.getTag();
                    
                // A recycled row is reused only if it was built for the same display type and
                // layout, because its height depends on both.
                if(holder.mnViewType != mnDispListType || holder.mnViewLayout != mnDispListLayout) {
                    convertView = null;
                }
            }
            
            if(convertView == null) {
            	int color = mnDispListType == DISP_THUMB_LIST ? Color.rgb(255, 255, 255) : getResources().getColor(R.color.image_back);
            	// Child heights: list rows are 94 dp in horizontal and 141 dp in vertical layout;
            	// grid rows are 72 dp and 104 dp.
            	int nHeight = mnDispListType == DISP_THUMB_LIST ? (mnDispListLayout == DISP_LAYOUT_HORZ ? MyUtilLib.scrDPI(94) : MyUtilLib.scrDPI(141))
            														: (mnDispListLayout == DISP_LAYOUT_HORZ ? MyUtilLib.scrDPI(72) : MyUtilLib.scrDPI(104));
            	LinearLayout layout = new LinearLayout(mContext);
            	layout.setBackgroundColor(color);
            	ThumbItemView view = new ThumbItemView(mContext);
            	view.setId(R.id.textTitle);
				layout.addView(view, LinearLayout.LayoutParams.FILL_PARENT, nHeight);
				convertView = layout;
				
				// Holder pattern
            	ThumbViewHolder holder = new ThumbViewHolder();
            	holder.mnViewType = mnDispListType;
            	holder.mnViewLayout = mnDispListLayout;
            	convertView.setTag(holder);
            }
            
            ThumbItemView view = (ThumbItemView)convertView.findViewById(R.id.textTitle);
            if(mnDispListType==DISP_THUMB_LIST) {
        		// Binding is queued, not done here, so the returned view may still show old
        		// content until the worker fills it and calls postInvalidate.
        		ThumbListEntry entry = new ThumbListEntry(view, groupPosition, childPosition, 1);
        		registEntry(entry);
            } else {
            	List<EOSItem> listEntry = getEOSItemList(groupPosition);
    			int i = listEntry==null ? 0 : listEntry.size();
            	int nItemIndex = childPosition * mnRowItemCount;
            	// The last grid row may be short: with 7 items and 3 per row, row 2 starts at
            	// index 6 and holds min(3, 1) = 1 item.
            	int nItemCount = Math.min(mnRowItemCount, i - nItemIndex);
            	ThumbListEntry entry = new ThumbListEntry(view, groupPosition, nItemIndex, nItemCount);
            	registEntry(entry);
            }
            
            return convertView;
        }
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
        }

		@Override
        public void handleEvent(EOSEvent.EventType inEventType, Object inObject,
                EOSEvent inEvent) {
        }
		
        @Override
        public void run() {
        }
	}
	
	/**
	 * Remembers the type, layout and height a recycled row was built for.
	 */
	private static class ThumbViewHolder{
		int mnViewType;
		int mnViewLayout;
		int mnViewHeight;
	}
	
    /**
     * Copies through TheApp, which stops early when the running download's cancel flag is set.
     */
    public int copyFile(File srcPath, File destPath) {
	    int err = ((TheApp)getApplication()).copyFile(srcPath, destPath, 
	    new TheApp.copyFileIF() {
		    public boolean isCancel() {
		    	return (mSaveToTask != null)? mSaveToTask.mfCancel.booleanValue() : false;
		    }
	    }
	    );
	    return err;
    }
	
	/**
	 * Matches when ".mp4" in any letter case appears anywhere in the string, not only at its end.
	 * isAvi, isJpeg (.jpg) and isRaw (.cr2) work the same way.
	 */
	boolean isMp4(String strFilePath) {
		return strFilePath.matches(".*\\.[mM][pP]4.*");
	}

	/**
	 * Only movies count as MP4; a still with .mp4 in its name gives false.
	 */
	boolean isMp4(EOSItem eosItem) {
		boolean	fMovieIsMp4		= false;
		if(eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
			fMovieIsMp4 = isMp4(eosItem.getItemName());
		}
		return fMovieIsMp4;
	}

	boolean isAvi(String strFilePath) {
		return strFilePath.matches(".*\\.[aA][vV][iI].*");
	}

	boolean isAvi(EOSItem eosItem) {
		boolean	fMovieIsAvi		= false;
		if(eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
			fMovieIsAvi = isAvi(eosItem.getItemName());
		}
		return fMovieIsAvi;
	}

	boolean isJpeg(String strFilePath) {
		return strFilePath.matches(".*\\.[jJ][pP][gG].*");
	}

	boolean isRaw(String strFilePath) {
		return strFilePath.matches(".*\\.[cC][rR]2.*");
	}
	
	/**
	 * Downloads the selected stills and MP4 movies one by one on a background thread into a folder
	 * for the camera on external storage. A progress dialog shows the item count and the transfer
	 * rate.
	 */
	public class AsyncDownloadOperation extends AsyncTask<Void, Void, Integer> {
    	/**
    	 * Set by the Cancel button, Back or onPause; checked between items and in every wait loop.
    	 */
    	volatile Boolean mfCancel;
    	/**
    	 * Completion flag set by camera callbacks; downloadItem polls it to wait for each
    	 * asynchronous transfer.
    	 */
    	volatile Boolean mfEndOfThread;
    	/**
    	 * Error stored by a failing camera callback, read after each wait loop.
    	 */
    	volatile int  errThread = 0;
    	private String myDebugString;
    	private List<EOSItem> maEosItem = new ArrayList<EOSItem>();
    	private volatile AlertDialog progressDialog;
    	ProgressBar mProgressXferCount;
    	ProgressBar mProgressXferRate;
    	/**
    	 * Set when doInBackground ends. onPause polls it, and setXferProgress stops posting
    	 * updates after it.
    	 */
    	private volatile boolean mIsFinishDoInBackgroundProc = false;
		private volatile boolean isDoneFinishProc = false;
		/**
		 * Created in the constructor on the UI thread, so progress updates posted from the
		 * background run there.
		 */
		private Handler mHandler;

		public AsyncDownloadOperation() {
			mHandler = new Handler();
			mfAsyncLinkOperation = true;
	    	mfCancel = false;
	    	myDebugString = "";
	    	// The screen stays on until executePostProcessing clears the flag.
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	boolean	fResizeSelectMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("keySaveResizeImage", "resizeOn").equals("resizeSelect");
	    	
	    	if(EOSCore.getInstance().getConnectedCamera()!=null && EOSCore.getInstance().getConnectedCamera().isConnected() && mListEx!=null) {
	            for(Map<String, Object> map: mListEx) {
	            	List<EOSItem> listEntry = (List<EOSItem>)map.get("ItemList");
	                if(listEntry!=null) {
		                for(EOSItem eosItem: listEntry) {
		                	// Only stills and MP4 movies are collected; other selected movies are
		                	// skipped.
		                	if(eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_STILL ||
		                	   isMp4(eosItem)) {
			                    AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
			                    if(param!=null) {
				                    if(param.getSelect()==AdditionalItemParameter.SW_PARAM_ON) {
				                    	// When original size was chosen in select mode, the cached
				                    	// image is discarded before downloading.
				                    	if(fResizeSelectMode && mfNoResizeSave) {    
				                	    	// 保持キャッシュの破棄.
				                	        EOSCore.getInstance().getConnectedCamera().deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
				                    	}                    	
				                    	maEosItem.add(eosItem);
				                    }
			                    }
		                	}
		                }
	                }
	            }
	        }
		    // No dialog is shown when nothing was collected; doInBackground then does nothing.
		    if(maEosItem.size()>0) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(ThumbViewActivity2.this);
	    		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
	    		builder.setView(((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_download, null));
	    		builder.setCancelable(false);
	    		progressDialog = builder.create();
		        progressDialog.show();
		        // The listener is replaced after show(), so pressing Cancel doesn't close the
		        // dialog; it only asks for a cancel and shows the wait spinner.
		        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		        		downloadCancelClickedProcedure();
		            }
			    });
		        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            	if(event.getAction()==KeyEvent.ACTION_DOWN) {
		    				switch(event.getKeyCode()) {
		    				case KeyEvent.KEYCODE_BACK:
		    					downloadCancelClickedProcedure();
		    					return true;
		    				}
		    			}
		                return false;
		            }
				});
		        ((TextView)progressDialog.findViewById(R.id.text_progress)).setText("");
		        progressDialog.findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.INVISIBLE);
		        mProgressXferCount = (ProgressBar)progressDialog.findViewById(R.id.progress_xfer_count);
		        // The count bar runs from 0 to the number of collected items.
		        mProgressXferCount.setMax(maEosItem.size());
		        mProgressXferCount.setProgress(0);
		        mProgressXferCount.setSecondaryProgress(0);
		        mProgressXferRate = (ProgressBar)progressDialog.findViewById(R.id.progress_xfer_rate);
		        mProgressXferRate.setMax(100);
		        mProgressXferRate.setProgress(0);
		    }
		}
		
		@Override
		protected Integer doInBackground(Void... dumy) {
	    	EOSError eosError;
	    	int err = 0;
	    	// Paths and MIME types of the saved files, in item order.
	    	String[] filePaths = new String[maEosItem.size()];
	    	String[] mimeTypes = new String[maEosItem.size()];
	    	StringBuffer path = new StringBuffer();
	    	int nDone = 0;

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			if(maEosItem.size()>0) {
				// Lock the camera.
				if(((TheApp)getApplication()).isCameraConnected()) {
					eosError = EOSCore.getInstance().getConnectedCamera().lock();
					if (eosError.getErrorID() != 0) {
						err = TheApp.ERR_SDK_ERROR;
					}
				}
				if(err == 0 && ((TheApp)getApplication()).isCameraConnected()) {
					// Camera image transfers still pending are cancelled before the batch starts.
					EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
				}
				if(err == 0) {
	                // The loop stops at the first error, at a cancel, or at the end of the list.
	                for(int i=0; err==0 && i<maEosItem.size() && !mfCancel; i++) {
	                	if(isCancelled()) {
							mfCancel = true;
							err = TheApp.ERR_UI_CANCELD;
							downloadCancelClickedProcedure();
							break;
	                	}
						try {
							Thread.sleep(10);
						} catch(InterruptedException e) {
						}
	                	// The path buffer is reused and emptied for each item.
	                	path.delete(0, path.length());
	                    err = downloadItem(i, maEosItem.get(i), path);
	                    if (err == 0) {
		                    filePaths[i] = new String(path);
		                    nDone++;
		                    if(isMp4(filePaths[i]))
		                    	mimeTypes[i] = new String("movie/mp4");
		                    else
		                    	mimeTypes[i] = new String("image/jpeg");
	                    } 
	                    else {
	                    	// On failure, whatever is at the path the item left in the buffer is
	                    	// deleted.
	                    	String strPath = new String(path);
	                    	File file = new File(strPath);
	                    	file.delete();
	                    }
	                }
	                // The loop ends at the first failure, so saved files fill indexes 0 to
	                // nDone-1; copying the first nDone entries hands exactly those files to the
	                // media scanner.
	                MediaScannerConnection.scanFile(ThumbViewActivity2.this, Arrays.copyOf(filePaths, nDone), Arrays.copyOf(mimeTypes, nDone), null);
				}
				if(err == 0) {
					try {
						Thread.sleep(500);
					} catch(InterruptedException e) {
					}
				}
				// The camera is unlocked if still connected, even after an error.
				if (((TheApp)getApplication()).isCameraConnected()) {
					EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
				}
			}

	    	mIsFinishDoInBackgroundProc = true;
			return err;
		}
		
		@Override
		protected void onCancelled() {
			// Cleared so a new download can start.
			mSaveToTask = null;
		}

		@Override
		protected void onPostExecute(Integer inError) {
			executePostProcessing(inError);
			mSaveToTask = null;
		}

		/**
		 * Runs once per task. It closes the progress dialog, allows list rebuilds again, clears
		 * the selection and the button looks, redraws, shows an alert for results 20 and 22, and
		 * clears keep-screen-on.
		 */
		public void executePostProcessing(Integer inError) {
			if(!isDoneFinishProc) {
				if(progressDialog!=null) { 
					progressDialog.dismiss();
					progressDialog = null;    		
				}
				mfAsyncLinkOperation = false;
				((TheApp)getApplication()).ClearParamSelectAll();
				mnShareCount = 0;
	            ((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
                ((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91, 91, 91));
                ((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
                ((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91, 91, 91));
		        // Listviewの更新.
		        mThumbListViewAdapter.notifyDataSetChanged();
                switch(inError) {
                case 20:
                	TheApp.displayAlertDialog(ThumbViewActivity2.this, 10);
                	break;
                // 22 is what downloadItem returns when the free-space check fails; it shows the
                // same alert type as that check in the download button.
                case 22:
                	TheApp.displayAlertDialog(ThumbViewActivity2.this, 8);
                	break;
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			isDoneFinishProc = true;
			}
		}

		/**
		 * Posts the rate to the UI thread. It is ignored once the dialog is gone or the bar is
		 * hidden.
		 */
		void setProgressXferRate(final int inProgress) {
			if(progressDialog!=null && mProgressXferRate!=null) {
				mHandler.post(new Runnable() {
					public void run() {
						if(mProgressXferRate.getVisibility()==View.VISIBLE)
							mProgressXferRate.setProgress(inProgress);
					}
				});
			}
		}
		
		/**
		 * Modes follow downloadItem: 0 at the start of an item, 1 once it is ready (its thumbnail
		 * is shown), 2 after the transfer, 3 when saved. For index 2 of 5, mode 0 shows 2/5 with
		 * both bars at 2, mode 2 raises the second bar to 3, and mode 3 shows 3/5 with the main
		 * bar at 3.
		 */
		void setXferProgress(final int mode, final int itemIndex, final EOSItem eosItem) {
			Runnable runnable = new Runnable() {
				public void run() {
					if (!mIsFinishDoInBackgroundProc) {
						if( mode == 1 ) {
							Bitmap bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
							if(bmpThumb!=null) {
								// プレビュー更新イメージの取り出し/表示.
								((ImageView)progressDialog.findViewById(R.id.imageView)).setImageBitmap(bmpThumb);
							}
						}
						((TextView)progressDialog.findViewById(R.id.text_progress)).setText(String.format("%d/%d", mode==3 ? itemIndex+1 : itemIndex, mProgressXferCount.getMax()));
						mProgressXferCount.setProgress(mode==3 ? itemIndex+1 : itemIndex);
						mProgressXferCount.setSecondaryProgress(mode>=2 ? itemIndex+1 : itemIndex);
					}
				}
			};
			if ( !mIsFinishDoInBackgroundProc ) mHandler.post(runnable);
		}
		
		public boolean isFinishDoInBackgroundProc() {
			return mIsFinishDoInBackgroundProc; 
		}
		
		/**
		 * Saves one item and returns 0 or an app error code; outFilePath receives the saved path
		 * on success. Each camera call is asynchronous: mfEndOfThread is cleared, the callback
		 * sets it and stores errors in errThread, and a 10 ms polling loop waits for it or for a
		 * cancel.
		 */
		int downloadItem(int inIndex, EOSItem eosItem, StringBuffer outFilePath) {
	    	EOSError eosError;
	    	int err = 0;
            // Free space is checked first; a failure gives 22 and stops this item before any
            // transfer.
            err = ((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0) ? 0 : 22;
			setXferProgress(0, inIndex, eosItem);
			setProgressXferRate(0);
			
			if(err == 0 && (eosItem.getItemType()==EOSItem.ItemType.EOS_ITEM_TYPE_STILL ||
					   					   isMp4(eosItem))) {

				// A missing thumbnail file is fetched first for items without support value 2.
				if(eosItem.getThumbnailPath()==null && eosItem.getItemSupport() != 2) {
	            	// サムネイルのダウンロード
	            	mfEndOfThread = false;
		    		eosError = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(eosItem, false, new EOSCamera.EOSCompleteOperation() {
						public void handleComplete(EOSError eosError) {
							if(eosError.getErrorID()!=0) {
								errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
								if(errThread == TheApp.ERR_SDK_ERROR) {
				                	myDebugString = String.format("Camera downloadThumbnail error(0x%x).", eosError.getErrorID());
								}
							}
							mfEndOfThread = true;
						}
		    		});
		    		// When the call itself fails, the flag is set here so the wait loop ends at
		    		// once.
		    		if(eosError.getErrorID()!=0) {
		    			mfEndOfThread = true;
						err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
						if(err == TheApp.ERR_SDK_ERROR) {
		                	myDebugString = String.format("Camera downloadThumbnail error(0x%x).", eosError.getErrorID());
						}
		    		}
					while(true) {
						if(mfCancel || mfEndOfThread)
							break;
						try {
							Thread.sleep(10);
						} catch(InterruptedException e) {
						}
					}
					if(err == 0)
						err = errThread;
					if(err == 0 && mfCancel)
						err = TheApp.ERR_UI_CANCELD;
	        	}
				
            	// 処理状態チェック.
    			if(err == 0) {
        			// Only support value 1 goes on; any other value gives ERR_UNSUPPORTED_IMAGE.
        			if(eosItem.getItemSupport() != 1) {
        				err = TheApp.ERR_UNSUPPORTED_IMAGE;
        			} else {
        				err = 0;
        			}
    			}
    			if(err == 0) {
    				setXferProgress(1, inIndex, eosItem);
    			}

    			File saveToDir = null;
        		String dstFilePath = null;
    			// 保存パスの作成
    			if(err == 0) {
                	// Creates the save folder if it is missing, or checks that an existing one can
                	// be written.
                	String folderPath = TheApp.createFolderPath(Environment.getExternalStorageDirectory().toString(), ((TheApp)getApplication()).mStrCameraName);
                	if(folderPath!=null) {
		                saveToDir = new File(folderPath);
		                if(!saveToDir.exists()) {
		                	saveToDir.mkdirs();
		                	if(!saveToDir.exists()) {
		                		err = TheApp.ERR_FILE_WRITE;
		                	}
		                }
		                else {
		                    // 書き込み可否の確認.
		                    if(saveToDir.canWrite())
		                		err = 0;
		                	else
		                		err = TheApp.ERR_FILE_WRITE;
		                }
                	}
                	else {
                		err = TheApp.ERR_FILE_WRITE;
                	}
                	// MP4 movies are written straight to their final path, so it is made now;
                	// stills get theirs after the transfer.
                	if(err == 0 && isMp4(eosItem))
                		dstFilePath = new String(TheApp.createDownloadFilePath(saveToDir.getAbsolutePath(), eosItem, 1));
    			}
    			
    			if(err == 0) {
					mfEndOfThread = false;
					boolean doNormalDL = false;
					// CR2 items go through downloadPreview; on success the rate bar jumps to 100.
					if (isRaw(eosItem.getItemName())) {
						// JPEGファイルのダウンロード.
						eosError = EOSCore.getInstance().getConnectedCamera().downloadPreview(eosItem, false, new EOSCamera.EOSCompleteOperation(){
							public void handleComplete(EOSError eosError) {
								if (eosError.getErrorID() == 0) {
									setProgressXferRate(100);
								} 
								else { 
									errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
									if (errThread == TheApp.ERR_SDK_ERROR) {
										myDebugString = String.format("Camera downloadPreview error(0x%x).", eosError.getErrorID());
									}
								}
								mfEndOfThread = true;
							}
						});
						if (eosError.getErrorID() != 0) {
							mfEndOfThread = true;
							err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
							if (err == TheApp.ERR_SDK_ERROR) {
								myDebugString = String.format("Camera downloadPreview error(0x%x).", eosError.getErrorID());
							}
						}
					}
					// Standard download
					else {
						// A resized transfer is tried only if the camera supports it, the item is
						// not from another camera and not trimmed, and the link is not USB. MP4
						// movies and original-size JPEGs take the normal transfer; any other still
						// is fetched resized.
						if (EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload() && 
							!eosItem.getIsOtherCamera() &&
							!eosItem.getIsTrimming() &&
							!EOSCore.getInstance().getConnectedCamera().isUsbConnected()) {
							if(isMp4(eosItem)) {
								// The flag is set so the wait below would not block; it is cleared
								// again before the normal transfer starts.
								mfEndOfThread = true;
								doNormalDL = true;
							} else if (isJpeg(eosItem.getItemName()) && mfNoResizeSave) {
								mfEndOfThread = true;
								doNormalDL = true;
							} else {
								eosError = EOSCore.getInstance().getConnectedCamera().downloadResizeImage(eosItem, new EOSCamera.EOSCompleteOperation(){
									public void handleComplete(EOSError eosError) {
										if (eosError.getErrorID() != 0) { 
											errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
											if (errThread == TheApp.ERR_SDK_ERROR) {
												myDebugString = String.format("Camera downloadResizeImage error(0x%x).", eosError.getErrorID());
											}
										}
										else {
											setProgressXferRate(100);
										}
										mfEndOfThread = true;
									}
								});
								if (eosError.getErrorID() != 0) {
									mfEndOfThread = true;
									// An item too small to resize falls back to the normal
									// transfer.
									if (eosError.getErrorID() == EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM) { 
										err = 0;
										doNormalDL = true;
									}
									else {
										err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
									}
								}
							}
						}
						else {
							doNormalDL = true;
						}
						
						if(err == 0 && doNormalDL) {
							mfEndOfThread = false;
							// Non-MP4 items pass a null path.
							String downloadPath = dstFilePath==null ? null : new String(dstFilePath);
							eosError = EOSCore.getInstance().getConnectedCamera().downloadImage(eosItem, false, downloadPath, new EOSCamera.EOSCompleteOperation(){
								public void handleComplete(EOSError eosError) {
									if(eosError.getErrorID()!=0) { 
										errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
										if(errThread == TheApp.ERR_SDK_ERROR) {
											myDebugString = String.format("Camera downloadImage error(0x%x).", eosError.getErrorID());
										}
									}
									mfEndOfThread = true;
								}
							}, new EOSCamera.EOSProgressOperation(){
								public void handleProgress(int inProgress) {
									setProgressXferRate(inProgress);
								}
							});
							if(eosError.getErrorID()!=0) { 
								mfEndOfThread = true;
								err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
								if(err == TheApp.ERR_SDK_ERROR) {
									myDebugString = String.format("Camera downloadImage error(0x%x).", eosError.getErrorID());
								}
							}
						}
					}
					while(true) {
						if(mfCancel || mfEndOfThread)
							break;
						try {
							Thread.sleep(10);
						} catch(InterruptedException e) {
						}
					}
					if(err == 0)
						err = errThread;
					if(err == 0 && mfCancel)
						err = TheApp.ERR_UI_CANCELD;
				}
    			
    			// After the transfer, stills found at getImagePath are written out; MP4 files are
    			// already in place.
    			if(err == 0 && 
    					(eosItem.getImagePath()!=null
    					|| isMp4(eosItem))) {
    				setXferProgress(2, inIndex, eosItem);
    				if (err == 0) {
    					if (!isMp4(eosItem)) {
        					// An original-size JPEG is copied unchanged.
        					if(isJpeg(eosItem.getItemName()) && mfNoResizeSave) {
            					dstFilePath = new String(TheApp.createDownloadFilePath(saveToDir.getAbsolutePath(), eosItem, 1));
            					File srcFile = new File(eosItem.getImagePath());
            					File dstFile = new File(dstFilePath);
            					err = copyFile(srcFile, dstFile);
        					}
        					else {
            					// 保存先にExifデータを付加して流す.
                				dstFilePath = new String(TheApp.createDownloadFilePath(saveToDir.getAbsolutePath(), eosItem, 0));
                				// replaceAll reads its first argument as a pattern, so any
                				// character before JPG is replaced as well; IMG_0001.JPG becomes
                				// IMG_0001_tmp.
                				String tmpPath = dstFilePath.replaceAll(".JPG", "_tmp");
                				err = ((TheApp)getApplication()).saveDecodeResizeImage(eosItem, tmpPath, false);
                				if (err != 0) {
                					err = TheApp.ERR_FILE_WRITE;
                				}
	        					if(err == 0) {
	            					String inFilePath = eosItem.getImagePath();
	            					File tmpFile = new File(tmpPath);
	            					if (tmpFile.exists()) inFilePath = tmpPath;
                					((TheApp)getApplication()).writeExifTagWithExifInfo(eosItem, inFilePath, dstFilePath);
                					tmpFile.delete();
	        					}
        					}
    					}

    					// ダウンロード済フラグを設定.
        				if(err == 0) {
	                	    // Marks the item so the views draw the downloaded icon.
	                	    AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
                            if(param!=null)
	                	    	param.setDownloadStatus(AdditionalItemParameter.SW_PARAM_ON);
    			    	}
        				
        				outFilePath.append(dstFilePath);
    				}
    			}
    			
    			// A failed MP4 leaves a partial file at its final path, which is deleted here.
    			if(err != 0 && isMp4(eosItem) ) {
                	if(dstFilePath!=null) {
	    		    	// ファイル削除.
	            		String strPath = new String(dstFilePath);
	                    File file = new File(strPath);
	                    file.delete();
                	}
    			}
    			
                // The camera-side cached image is dropped after each item.
                if(((TheApp)getApplication()).isCameraConnected())
                    EOSCore.getInstance().getConnectedCamera().deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
			}
			
	    	// The item is unselected whether or not it was saved.
	    	AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem); 
            if(param!=null)
	    		param.setSelect(0);
	    	
	    	if(err == 0)
				setXferProgress(3, inIndex, eosItem);
			
	    	return err;
		}
		
		/**
		 * Sets the cancel flag for the loops, asks the camera to stop image transfers, and
		 * disables Cancel while showing the wait spinner until the task ends.
		 */
		void downloadCancelClickedProcedure() {
			mfCancel = true;
	    	// キャンセル要求をカメラへ通知.
	    	if(((TheApp)getApplication()).isCameraConnected()) {
				EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
	    	}
	    	if(progressDialog!=null) {
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                progressDialog.findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.VISIBLE);
	    	}
		}
	}
	
}
