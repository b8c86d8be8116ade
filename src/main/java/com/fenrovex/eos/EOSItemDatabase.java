/*
 * Keeps the items read from a connected camera and derives two views of one target storage volume
 * from them: a folder list and a filtered item list in which paired items are merged.
 * updateDatabaseItems rebuilds both views whenever setItems replaces the raw list, while addItem,
 * removeItem and updateDirectoryItemRef patch them in place. getDatabaseInfo groups the item list
 * by folder, rating or shooting date into info objects, sorts them with the comparator classes,
 * and caches only the most recent result; changes to the lists clear that cache.
 * changeTargetStorage and updateCatalogInfo post camera commands whose completion callbacks later
 * update this object and fire events.
 */
package com.fenrovex.eos;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class EOSItemDatabase {

	/**
	 * Chooses the grouping built by getDatabaseInfo and the fields compared by
	 * EOSItemDatabaseInfoComparator; the three date values also record in EOSDateInfo which of
	 * month and day take part in the key.
	 */
	public enum DatabaseInfoType {
		EOS_DATABASE_INFO_DIRECTORY,
		EOS_DATABASE_INFO_RATING,
		EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY,
		EOS_DATABASE_INFO_DATE_YEAR_MONTH,
		EOS_DATABASE_INFO_DATE_YEAR
	}
	
	/**
	 * Each comparator here tests only for LOW_TO_HIGH, so any other value sorts in reverse.
	 */
	public enum DatabaseOrder {
		EOS_ORDER_LOW_TO_HIGH,
		EOS_ORDER_HIGH_TO_LOW;
	}
	
	/**
	 * One folder group; the constructor retains the SDK directory reference and finalize releases
	 * it, so the reference stays held for as long as this object is reachable.
	 */
	public static class EOSFolderInfo {

		EOSFolderInfo(String inName, int inItemRef) {
			mItemRef = inItemRef;
			SDK.EdsRetain(mItemRef);
			mName = inName;
			mItems = new LinkedList<EOSItem>();
		}

		int getDirectoryItemRef() { return mItemRef; }
		List<EOSItem> getItems() { return mItems; }

		public String getName() { return mName; }
		public int getCount() { return mItems.size(); }
		

		/**
		 * The field is zeroed after release, so a second call cannot release the reference twice.
		 */
		protected void finalize() throws Throwable {
			try {
				if( mItemRef != 0 ) {
					SDK.EdsRelease(mItemRef);
					mItemRef = 0;
				}
			}
			finally {
				super.finalize();
			}
		}		
		
		private int 		mItemRef;
		private String		mName;
		private LinkedList<EOSItem>	mItems;
	}
	
	/**
	 * One rating group; getDatabaseInfo creates one of these per rating value and adds each
	 * matching item to its list.
	 */
	public static class EOSRatingInfo {

		EOSRatingInfo(EOSItem.RatingValue inRating) {
			mRating = inRating;
			mItems = new LinkedList<EOSItem>();
		}

		List<EOSItem> getItems() { return mItems; }

		public EOSItem.RatingValue getRating() { return mRating; }
		public int getCount() { return mItems.size(); }
		
		private EOSItem.RatingValue 		mRating;
		private LinkedList<EOSItem>	mItems;
	}
	
	/**
	 * Date group whose month and day use -1 to mean "not part of the key", so (y,-1,-1) is a year
	 * group and (y,5,-1) is a year-month group.
	 */
	public static class EOSDateInfo {

		EOSDateInfo(long inDate, int inYear, int inMonth, int inDay) {
			mDate = inDate;
			mYear = inYear;
			mMonth = inMonth;
			mDay = inDay;
			// Only the day is tested in the second branch, so a month of -1 with a real day falls
			// through to YEAR_MONTH_DAY.
			if( mDay == -1 && mMonth == -1 ) {
				mDateInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR;
			}
			else if( mDay == -1 ) {
				mDateInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH;
			}
			else {
				mDateInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY;
			}
			mItems = new LinkedList<EOSItem>();
		}

		public DatabaseInfoType getDateInfoType() { return mDateInfoType; }
		/**
		 * getDatabaseInfo fills this with the milliseconds of the first item that created the
		 * group.
		 */
		long			getDate()		{ return mDate;		}
		List<EOSItem>	getItems()		{ return mItems;	}
		public int		getYear()		{ return mYear;		}
		public int		getMonth()		{ return mMonth;	}
		public int		getDay()		{ return mDay;		}

		public int		getCount()		{ return mItems.size(); }
		
		private long				mDate;
		private int					mYear;
		private int					mMonth;
		private int					mDay;
		private DatabaseInfoType	mDateInfoType;
		private LinkedList<EOSItem>	mItems;
	}	

	/**
	 * Result of getDatabaseInfo and also the cached copy, so callers receive the same list object;
	 * its elements are the info class that matches mInfoType.
	 */
	public static class EOSItemDatabaseInfo {

		EOSItemDatabaseInfo(DatabaseOrder inOrder, DatabaseInfoType inInfoType, List<Object> inInfoList) {
			mOrder = inOrder;
			mInfoType = inInfoType;
			mInfoList = inInfoList;
		}

		public DatabaseOrder getOrder() { return mOrder; }
		
		/**
		 * Package-private because only the cache may change order, and only after its list has
		 * been re-sorted in place.
		 */
		void setOrder(DatabaseOrder inOrder) { mOrder = inOrder; }
		public DatabaseInfoType getInfoType() { return mInfoType; }
		public List<Object> getInfoList() { return mInfoList; }

		
		private DatabaseOrder	mOrder;
		private DatabaseInfoType	mInfoType;
		private List<Object>	mInfoList;
	}	

	/**
	 * Base for item comparators: in LOW_TO_HIGH a null item sorts after any item, and the final
	 * negation puts nulls first in the reverse order.
	 */
	private static class EOSItemComparator implements Comparator<EOSItem> {
		@Override
		public int compare(EOSItem arg0, EOSItem arg1) {
			int result;
			if( arg0==null && arg1==null ) {
				result = 0;
			}
			else if( arg0==null && arg1!=null ) {
				result = 1;
			}
			else if( arg0!=null && arg1==null ) {
				result = -1;
			}
			else {
				result = compareItems( arg0, arg1 );
			}
			if( mOrder != DatabaseOrder.EOS_ORDER_LOW_TO_HIGH ) {
				result = -result;
			}
			return result;
		}

		EOSItemComparator(DatabaseOrder inOrder ){
			mOrder = inOrder;
		}

		/**
		 * Subclasses override this; the base returns 0, so with a stable sort the list keeps its
		 * existing order.
		 */
		protected int compareItems(EOSItem item0, EOSItem item1) {
			return 0;
		}
		
		protected DatabaseOrder	mOrder;
	}
	
	private static class EOSItemDateComparator extends EOSItemComparator {
		EOSItemDateComparator(DatabaseOrder inOrder ){
			super(inOrder);
		}

		/**
		 * An item with no shooting date sorts after a dated one: null against a date gives 1 - 0 =
		 * 1, and two nulls give 0.
		 */
		public int compareItems(EOSItem item0, EOSItem item1) {
			Date date0 = item0.getShootingDate();
			Date date1 = item1.getShootingDate();
			if( date0 == null || date1 == null ) {
				return (date0 == null ? 1 : 0) - (date1 == null ? 1 : 0);
			}
			return date0.compareTo(date1);
		}
	}

	private static class EOSItemObjectIDComparator extends EOSItemComparator {
		EOSItemObjectIDComparator(DatabaseOrder inOrder ){
			super(inOrder);
		}

		/**
		 * Ascending object ID by integer difference; updateDatabaseItems relies on this order
		 * before grouping.
		 */
		public int compareItems(EOSItem item0, EOSItem item1) {
			return item0.getObjectID() - item1.getObjectID();
		}
	}

	private static class EOSItemFileNumberComparator extends EOSItemComparator {
		EOSItemFileNumberComparator(DatabaseOrder inOrder ){
			super(inOrder);
		}

		public int compareItems(EOSItem item0, EOSItem item1) {
			return item0.getFileNumber() - item1.getFileNumber();
		}
	}

	private static class EOSItemRatingComparator extends EOSItemComparator {
		EOSItemRatingComparator(DatabaseOrder inOrder ){
			super(inOrder);
		}

		public int compareItems(EOSItem item0, EOSItem item1) {
			// Orders by the rating's int value, as EOSItemDatabaseInfoComparator does for rating
			// groups.
			return item0.getRating().getIntValue() - item1.getRating().getIntValue();
		}
	}

	/**
	 * Same null placement and negation scheme as EOSItemComparator, but applied to the info
	 * objects in an EOSItemDatabaseInfo list.
	 */
	private static class EOSItemDatabaseInfoComparator implements Comparator<Object> {
		@Override
		public int compare(Object arg0, Object arg1) {
			int result;
			if( arg0==null && arg1==null ) {
				result = 0;
			}
			else if( arg0==null && arg1!=null ) {
				result = 1;
			}
			else if( arg0!=null && arg1==null ) {
				result = -1;
			}
			else {
				result = compareItems( arg0, arg1 );
			}
			if( mOrder != DatabaseOrder.EOS_ORDER_LOW_TO_HIGH ) {
				result = -result;
			}
			return result;
		}

		EOSItemDatabaseInfoComparator(DatabaseOrder inOrder, DatabaseInfoType inInfoType ){
			mOrder = inOrder;
			mInfoType = inInfoType;
		}

		/**
		 * The casts require every element to be the class that matches mInfoType; a mismatch
		 * throws ClassCastException, which getDatabaseInfo catches. Dates compare year, then
		 * month, then day, so (2021,3,9) against (2021,4,1) has year difference 0 and month
		 * difference -1, which puts it first.
		 */
		protected int compareItems(Object item0, Object item1) {
			int result = 0;
			switch( mInfoType ) {
			case EOS_DATABASE_INFO_DIRECTORY :
				result = ((EOSFolderInfo)item0).getName().compareTo(((EOSFolderInfo)item1).getName());
				break;
			case EOS_DATABASE_INFO_RATING :
				result = ((EOSRatingInfo)item0).getRating().getIntValue() - ((EOSRatingInfo)item1).getRating().getIntValue();
				break;
			case EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY :
				result = ((EOSDateInfo)item0).getYear() - ((EOSDateInfo)item1).getYear();
				if( result == 0 ) {
					result = ((EOSDateInfo)item0).getMonth() - ((EOSDateInfo)item1).getMonth();
					if( result == 0 ) {
						result = ((EOSDateInfo)item0).getDay() - ((EOSDateInfo)item1).getDay();
					}
				}
				break;
			case EOS_DATABASE_INFO_DATE_YEAR_MONTH :
				result = ((EOSDateInfo)item0).getYear() - ((EOSDateInfo)item1).getYear();
				if( result == 0 ) {
					result = ((EOSDateInfo)item0).getMonth() - ((EOSDateInfo)item1).getMonth();
				}
				break;
			case EOS_DATABASE_INFO_DATE_YEAR :
				result = ((EOSDateInfo)item0).getYear() - ((EOSDateInfo)item1).getYear();
				break;
			// An unknown type leaves 0, which keeps the order unchanged.
			default :
				break;
			}
			return result;
		}
		
		protected DatabaseOrder		mOrder;
		protected DatabaseInfoType	mInfoType;
	}
	
	/**
	 * Becomes COMPLETE when the storage already has a catalog at construction, or after
	 * updateCatalogInfo succeeds.
	 */
	public enum RatingState {
		EOS_RATING_STATE_NOT_COMPLETE,
		EOS_RATING_STATE_COMPLETE;
	}

	/**
	 * Placeholder database over a (0,0) storage, with no show limit and marked not initialized, so
	 * updateDirectoryItemRef treats every item as a target.
	 */
	static EOSItemDatabase newInstanceWithEmpty() {
		return new EOSItemDatabase(new EOSStorageInfo(0, 0),null, false);
	}
	
	EOSItemDatabase() {
		mItemList = new LinkedList<EOSItem>();
		mTargetStorageItemList = new LinkedList<EOSItem>();
		mTargetStorageFolderList = new LinkedList<EOSItem>();
		mTargetStorage = null;
		mFilterNotifyChangeInfo = 0;
		mCachedItemDatabaseInfo = null;
		mRatingState = RatingState.EOS_RATING_STATE_NOT_COMPLETE;
		mShowLimitedInfo = null;
		mIsInitialized = false;
	}
	
	/**
	 * Databases built through this constructor count as initialized.
	 */
	EOSItemDatabase(EOSStorageInfo inTargetStorage, Object inShowLimitedValue) {
		this(inTargetStorage, inShowLimitedValue, true);
	}
	EOSItemDatabase(EOSStorageInfo inTargetStorage, Object inShowLimitedValue, boolean inIsInitialized) {
		this();
		mTargetStorage = inTargetStorage;
		// inTargetStorage must be non-null because it is dereferenced here.
		mRatingState = mTargetStorage.hasCatalog() ?
				RatingState.EOS_RATING_STATE_COMPLETE : RatingState.EOS_RATING_STATE_NOT_COMPLETE;
		// A non-null value must be an EOSShowLimitedInfo, or the cast throws.
		if (inShowLimitedValue != null) {
			mShowLimitedInfo = (EOSShowLimitedInfo) inShowLimitedValue;
		}
		mIsInitialized = inIsInitialized;
	}

	/**
	 * Only drops the cached grouping; the next getDatabaseInfo call rebuilds it from the current
	 * lists.
	 */
	public void clearCache() {
		mCachedItemDatabaseInfo = null;
	}
	
	public EOSStorageInfo getTargetStorage() {
		return mTargetStorage;
	}
	
	/**
	 * Bit mask read by updateCatalogInfo, which fires its change event only when bit 0x10 is set.
	 */
	public void setFilterNotifyChangeInfo(int inFilterNotifyChangeInfo) {
		mFilterNotifyChangeInfo = inFilterNotifyChangeInfo;
	}

	public int getFilterNotifyChangeInfo() {
		return mFilterNotifyChangeInfo;
	}
	
	public RatingState getRatingState() {
		return mRatingState;
	}
	
	/**
	 * Adds a non-music item to the target item list and merges it with the last entry when the two
	 * share a group ID. The entry whose name has ".jpg" at characters 8 to 11 stays in the list
	 * and takes the other item as its group item. The name must therefore be at least 12
	 * characters long, or substring throws. Music items are never added here.
	 */
	private void appendStorageItemList(EOSItem inItem) {
		boolean append = true;
		if( inItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_MUSIC ) {
			if( !mTargetStorageItemList.isEmpty() ) {
				int index = mTargetStorageItemList.size() -1;
				EOSItem end = mTargetStorageItemList.get(index);
				// The identity check stops an item from being grouped with itself when it is
				// offered a second time.
				if( end != inItem ) {
					if( inItem.getGroupID() == end.getGroupID() ) {
						// A music entry at the end is passed over: the entry before it is used
						// only if it has the same group ID, and otherwise no merge takes place.
						if( end.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MUSIC ) {
							if( (index - 1) >= 0 )	{
								end = mTargetStorageItemList.get(index-1);
								if( inItem.getGroupID() != end.getGroupID() ) {
									end = null;
								}
							}
							else {
								end = null;
							}
						}
						if( end != null ) {
							String suffix = end.getItemName().substring(8, 12);
							if( suffix.equalsIgnoreCase(".jpg") ) {
								end.setGroupItem(inItem);
								append = false;
							}
							else {
								// The new item becomes the group's visible entry and carries the
								// earlier one as its group item.
								inItem.setGroupItem(end);
								mTargetStorageItemList.removeLast();
							}
						}
					}
				}
			}
			// The show-limit filter is consulted only when no merge took place; an item absorbed
			// into a JPEG partner stays reachable through that partner whatever the filter says.
			if (append) {
				append = isShowLimitedInfo(inItem);
			}
			if( append ) {
				mTargetStorageItemList.add( inItem );
			}
		}
	}
	/**
	 * Rebuilds both target views from scratch. mItemList is first sorted by ascending object ID,
	 * so the last-entry check in appendStorageItemList sees items in that order. Only items on the
	 * target volume count, so mTargetStorage must be set. Folders named DCIM, MISC, EOSMISC or
	 * MUSIC and files with MRK or FI2 suffixes are left out.
	 */
	private void updateDatabaseItems() {
		mTargetStorageItemList.clear();
		mTargetStorageFolderList.clear();
		Collections.sort(mItemList, new EOSItemObjectIDComparator(EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH));
		for( EOSItem theItem:mItemList ) {
			if( theItem.getVolumeRef() == mTargetStorage.getVolumeRef() ) {
				// A null item type marks a folder; any other type is treated as a file.
				if( theItem.getItemType() == null ) {
					if( !(theItem.getItemName().equals("DCIM") || theItem.getItemName().equals("MISC") || theItem.getItemName().equals("EOSMISC")|| theItem.getItemName().equals("MUSIC"))) {
						mTargetStorageFolderList.add(theItem);
					}
				}
				else {
					String theSuffix = EOSItem.getSuffix(theItem.getItemName());
					if( !theSuffix.equalsIgnoreCase("MRK") && !theSuffix.equalsIgnoreCase("FI2")  ) {
						appendStorageItemList(theItem);
					}
				}
			}
		}
	}
	
	/**
	 * Returns at once: the switch happens later, in the completion callback, and only when the
	 * directory command ends with error ID 0. Passing the same storage object, compared by
	 * reference, returns NOERR and does nothing.
	 */
	public EOSError changeTargetStorage(final EOSStorageInfo inTargetStorage) {
		EOSError theError = EOSError.NOERR;
		
		if( mTargetStorage != inTargetStorage ) {
			EOSCamera theCamera = EOSCore.getInstance().getConnectedCamera();
			try {
				EOSException.throwIfNull_( theCamera, EOSError.NOTCONNECTEDERROR );
				EOSException.throwIf_( !theCamera.isConnected(), EOSError.NOTCONNECTEDERROR);
				
			    // This runs after the camera checks, so a null target with no camera connected
			    // reports NOTCONNECTEDERROR.
			    EOSException.throwIfNull_(inTargetStorage, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_OPERATED_NOT_EXIST_TARGET ));
			    
			    // The command lists the directory tree of the new volume; its item list becomes
			    // the new raw list.
			    EOSDirectoryTreeCommand theCommand = new EOSDirectoryTreeCommand(theCamera, inTargetStorage.getVolumeRef(), 0);
			    theCommand.setCompletion( new EOSCommandCompletion() {
					@Override
					public void commandCompletion(EOSCommand inCommand) {
						EOSDirectoryTreeCommand theCommand = (EOSDirectoryTreeCommand)inCommand;
						if(theCommand.getError().getErrorID()== 0){
							//set database
							mTargetStorage = inTargetStorage;
							setItems( theCommand.getItemList() );
							//Fire event
							EOSEvent theEvent = new EOSEvent( EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED, EOSItemDatabase.this );
							// The event is fired only on success; a failed command leaves the old
							// target and fires nothing.
							EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand) inCommand).getCamera(), theEvent);
						}
					}
				} );
			    EOSCommandProcessor.getInstance().postCommand( theCommand );
			} catch (EOSException e) {
				theError = e.getError();
			}
			catch (Exception e) {
				// Any other failure while building or posting the command is reported as
				// UNKNOWNERROR.
				theError = EOSError.UNKNOWNERROR;
			}
			
		}
		return theError;
	}
	
	/**
	 * Returns the grouping for one info type, reusing the cache when the type matches and
	 * re-sorting it in place when only the order differs. Any other type rebuilds the grouping and
	 * replaces the cache. Any exception clears the cache and returns null.
	 */
	public EOSItemDatabaseInfo getDatabaseInfo(DatabaseInfoType inInfoType, DatabaseOrder inOrder) {
		EOSItemDatabaseInfo resultInfo = null;
		try {
			if( mCachedItemDatabaseInfo != null ) {
				if( mCachedItemDatabaseInfo.getInfoType() == inInfoType ) {
					if( mCachedItemDatabaseInfo.getOrder() != inOrder ) {
						Collections.sort(mCachedItemDatabaseInfo.getInfoList(), new EOSItemDatabaseInfoComparator(inOrder, inInfoType));
						mCachedItemDatabaseInfo.setOrder(inOrder);
					}
					return mCachedItemDatabaseInfo;
				}
			}
			List<Object> infoList = null;
			
			// One group per target folder, including empty ones; each item joins the folder whose
			// directory ref equals its parent ref, and items whose parent is not a listed folder
			// are left out.
			if( inInfoType == DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY ) {
				int saveItemRef = 0;
				EOSFolderInfo saveInfo = null;
				
				infoList = new LinkedList<Object>();
				for( EOSItem theItem:mTargetStorageFolderList ) {
					EOSFolderInfo theInfo = new EOSFolderInfo( theItem.getItemName(),theItem.getDirectoryItemRef());
					infoList.add(theInfo);
				}
				for( EOSItem theItem:mTargetStorageItemList ) {
					int theItemRef = theItem.getParentDirectoryItemRef();
					// saveItemRef and saveInfo hold the last folder matched, so a run of items
					// from the same folder skips the linear search.
					if( saveItemRef == theItemRef ) {
						saveInfo.getItems().add(theItem);
					}
					else {
						for( Object item:infoList ) {
							EOSFolderInfo theInfo = (EOSFolderInfo)item;
							if( theItemRef == theInfo.getDirectoryItemRef() ) {
								saveItemRef = theItemRef;
								saveInfo = theInfo;
								theInfo.getItems().add(theItem);
								break;
							}
						}
					}
				}
			}
			else if( inInfoType == DatabaseInfoType.EOS_DATABASE_INFO_RATING ) {
				infoList = new LinkedList<Object>();

				// Six groups are created for the int values 0 to 5 in order, so every rating
				// appears even with no items; each item's rating must map to an index in that
				// range.
				EOSRatingInfo[] ratingInfoList = new EOSRatingInfo[6];
				for( int i=0; i<ratingInfoList.length; i++ ) {
					ratingInfoList[i] = new EOSRatingInfo(EOSItem.RatingValue.valueOf(i));
					infoList.add(ratingInfoList[i]);
				}
				for( EOSItem theItem:mTargetStorageItemList ) {
					// Items whose rating is not yet known appear in no group.
					if (theItem.getRating() == EOSItem.RatingValue.EOS_RATING_VALUE_NOT_RADY) {
						continue;
					}
					ratingInfoList[theItem.getRating().getIntValue()].getItems().add(theItem);
				}
			}
			else {
				// Dates are read in UTC; months are shifted to 1 to 12, and targetMonth and
				// targetDay of -1 mark the fields the chosen info type ignores.
				Calendar theCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				
				int targetMonth = 0;
				int targetDay = 0;
				int saveYear = 0;
				int saveMonth = 0;
				int saveDay = 0;
				EOSDateInfo saveInfo = null;

				infoList = new LinkedList<Object>();
				
				if( inInfoType == DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH ) {
					targetDay = -1;
				}
				else if( inInfoType == DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR ) {
					targetMonth = -1;
					targetDay = -1;
				}
								
				for( EOSItem theItem:mTargetStorageItemList ) {
					boolean writeValue = false;
					Date theDate = theItem.getShootingDate();
					// Items with no shooting date appear in no date group.
					if( theDate != null ) {
						theCalendar.setTime(theDate);
						int year = theCalendar.get(Calendar.YEAR);
						int month = theCalendar.get(Calendar.MONTH)+1;
						int day = theCalendar.get(Calendar.DAY_OF_MONTH);
						// The do/while(false) lets break skip the remaining steps: first the
						// last-used group is tried, then a linear search, then a new group is
						// created.
						do {
							if( year == saveYear ) {
								if( ((targetMonth == -1)||(month == saveMonth)) ){
									if( ((targetDay == -1)||(day == saveDay)) ) {
										writeValue = true;
										saveInfo.getItems().add(theItem);
										break;
									}
								}
							}
							for( Object item:infoList ) {
								EOSDateInfo theInfo = (EOSDateInfo)item;
								if( theInfo.getYear() == year ) {
									if( targetMonth == -1 || theInfo.getMonth() == month ) {
										if( targetDay == -1 || theInfo.getDay() == day ) {
											saveYear = theInfo.getYear();
											saveMonth = theInfo.getMonth();
											saveDay = theInfo.getDay();
											writeValue = true;
											saveInfo = theInfo;
											theInfo.getItems().add(theItem);
											break;
										}
									}
								}
							}
							if( !writeValue ) {
								// For YEAR_MONTH, items from the 5th and the 20th of March 2021
								// give one group (2021,3,-1): the first creates it and the second
								// matches through the saved year and month.
								EOSDateInfo theInfo = new EOSDateInfo( theDate.getTime(), year, targetMonth == -1 ? -1 : month, targetDay == -1 ? -1 : day );
								saveYear = theInfo.getYear();
								saveMonth = theInfo.getMonth();
								saveDay = theInfo.getDay();
								writeValue = true;
								saveInfo = theInfo;
								theInfo.getItems().add(theItem);
								infoList.add(theInfo);
							}
						} while( false );
					}
				}
			}
			/*
			 * sort
			 */
			Collections.sort(infoList, new EOSItemDatabaseInfoComparator(inOrder, inInfoType));
			
			// The cache records the order it was sorted with, so the next call can tell whether a
			// re-sort is needed.
			mCachedItemDatabaseInfo = new EOSItemDatabaseInfo(inOrder, inInfoType, infoList);
			resultInfo = mCachedItemDatabaseInfo;
		}
		catch( Exception e ) {
			mCachedItemDatabaseInfo = null;
			resultInfo = null;
		}
		return resultInfo;
	}
	
	/**
	 * Returns a new list of the items in the folder with the given name, or an empty list when no
	 * folder matches. With a directory grouping cached, only the first matching group is copied.
	 * Otherwise the first matching folder is found and items are collected by parent ref. Any
	 * exception gives null.
	 */
	public List<EOSItem> getItemListFolder(String inFolderName) {
		List<EOSItem> resultList;
		try {
			resultList = new LinkedList<EOSItem>();
		}
		catch( Exception e ) {
			return null;
		}
		try {
			if( mCachedItemDatabaseInfo != null ) {
				if( ( mCachedItemDatabaseInfo.getInfoType() == DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY ) ) {
					for( Object item:mCachedItemDatabaseInfo.getInfoList() ) {
						EOSFolderInfo theInfo = (EOSFolderInfo)item;
						if( theInfo.getName().equals( inFolderName )) {
							resultList.addAll(theInfo.getItems());
							break;
						}
					}
					// When a directory grouping is cached, its result is final even if no folder
					// matched, and the lists are not scanned.
					return resultList;
				}
			}
			EOSItem theFolderItem = null;
			for( EOSItem theItem:mTargetStorageFolderList ) {
				if( inFolderName.equals(theItem.getItemName())) {
					theFolderItem = theItem;
					break;
				}
			}
			if( theFolderItem != null	 ) {
				int theItemRef = theFolderItem.getDirectoryItemRef();
				for( EOSItem theItem:mTargetStorageItemList ) {
					if( theItemRef == theItem.getParentDirectoryItemRef() ) {
						resultList.add(theItem);
					}
				}
			}
		} catch( Exception e ) {
			resultList = null;
		}
		return resultList;
	}
	
	/**
	 * Returns a new list of items with the given rating, taken from the cached rating grouping
	 * when one exists and otherwise by comparing each item's rating by identity.
	 */
	public List<EOSItem> getItemListRating(EOSItem.RatingValue inRating) {
		List<EOSItem> resultList;
		try {
			resultList = new LinkedList<EOSItem>();
		}
		catch( Exception e ) {
			return null;
		}
		try {
			if( mCachedItemDatabaseInfo != null ) {
				if( ( mCachedItemDatabaseInfo.getInfoType() == DatabaseInfoType.EOS_DATABASE_INFO_RATING ) ) {
					for( Object item:mCachedItemDatabaseInfo.getInfoList() ) {
						EOSRatingInfo theInfo = (EOSRatingInfo)item;
						if( theInfo.getRating() == inRating ) {
							resultList.addAll(theInfo.getItems());
							break;
						}
					}
					return resultList;
				}
			}
			for( EOSItem theItem:mTargetStorageItemList ) {
				if( theItem.getRating() == inRating ) {
					resultList.add(theItem);
				}
			}
		} catch( Exception e ) {
			resultList = null;
		}
		return resultList;
	}
	
	
	/**
	 * -1 for month or day works as a wildcard; a month of -1 selects the YEAR type even if a day
	 * is given. Only a cached grouping of exactly that type is used, and then only the first
	 * matching group is copied. Otherwise items are filtered by their UTC shooting date.
	 */
	public List<EOSItem> getItemListDate(int inYear, int inMonth, int inDay) {
		List<EOSItem> resultList;
		DatabaseInfoType theInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY;
		try {
			resultList = new LinkedList<EOSItem>();
		}
		catch( Exception e ) {
			return null;
		}
		try {
			if( inDay == -1 ) {
				theInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH;
			}
			if( inMonth == -1 ) {
				theInfoType = DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR;
			}
			if( mCachedItemDatabaseInfo != null ) {
				if( (mCachedItemDatabaseInfo.getInfoType() == theInfoType ) ) {
					for( Object item:mCachedItemDatabaseInfo.getInfoList() ) {
						EOSDateInfo theInfo = (EOSDateInfo)item;
						if( inYear == theInfo.getYear() ) {
							// With a cached YEAR grouping, a call such as (2021,-1,7) finds no
							// group, because year groups store a day of -1.
							if( (inMonth == -1) || (inMonth == theInfo.getMonth()) ){
								if( (inDay == -1) || (inDay == theInfo.getDay()) ){
									resultList.addAll(theInfo.getItems());
									break;
								}
							}
						}
					}
					return resultList;
				}
			}
			Calendar theCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			for( EOSItem theItem:mTargetStorageItemList ) {
				Date theDate = theItem.getShootingDate();
				if( theDate != null ) {
					theCalendar.setTime(theDate);
					int year = theCalendar.get(Calendar.YEAR);
					int month = theCalendar.get(Calendar.MONTH)+1;
					int day = theCalendar.get(Calendar.DAY_OF_MONTH);
					// The do/while(false) only gives break a target after the single item is
					// added.
					do {
						if( inYear == year ) {
							if( (inMonth == -1) || (month == inMonth) ){
								if( (inDay == -1) || (day == inDay) ){
									resultList.add(theItem);
									break;
								}
							}
						}
					} while( false );
				}
			}
		} catch( Exception e ) {
			resultList = null;
		}
		return resultList;
	}
	
	/**
	 * Equivalent to passing -1 as the day.
	 */
	public List<EOSItem> getItemListDate(int inYear, int inMonth) {
		return getItemListDate(inYear, inMonth, -1);
	}
	
	/**
	 * Equivalent to passing -1 as both month and day.
	 */
	public List<EOSItem> getItemListDate(int inYear) {
		return getItemListDate(inYear, -1, -1);
	}
	
	/**
	 * Sorts the caller's list in place and returns the same list object; the rating and date
	 * variants below work the same way.
	 */
	public List<EOSItem> sortItemListFileNumber(DatabaseOrder inOrder, List<EOSItem> inItems) {
		Collections.sort(inItems, new EOSItemFileNumberComparator(inOrder));
		return inItems;
	}

	public List<EOSItem> sortItemListRating(DatabaseOrder inOrder, List<EOSItem> inItems) {
		Collections.sort(inItems, new EOSItemRatingComparator(inOrder));
		return inItems;
	}
	
	public List<EOSItem> sortItemListDate(DatabaseOrder inOrder, List<EOSItem> inItems) {
		Collections.sort(inItems, new EOSItemDateComparator(inOrder));
		return inItems;
	}

	/**
	 * Posts a catalog-info download for every item in the raw list. On success the cache is
	 * dropped because ratings may have changed, ratings are marked complete, and an info-changed
	 * event is fired only if bit 0x10 of the notify mask is set. Every failure, including no
	 * camera being connected, is silently ignored.
	 */
	void updateCatalogInfo() {
		EOSCamera theCamera = EOSCore.getInstance().getConnectedCamera();
		try {
			EOSException.throwIfNull_( theCamera, EOSError.NOTCONNECTEDERROR );
			EOSException.throwIf_(!theCamera.isConnected(), EOSError.NOTCONNECTEDERROR );
			
			EOSDownloadCtgInfoCommand theCommand = new EOSDownloadCtgInfoCommand( theCamera, mItemList );
			theCommand.setPasstheVolume(true);
			theCommand.setCompletion( new EOSCommandCompletion() {
				@Override
				public void commandCompletion(EOSCommand inCommand) {
					EOSDownloadCtgInfoCommand theCommand = (EOSDownloadCtgInfoCommand)inCommand;
					if(theCommand.getError().getErrorID() == 0){
						clearCache();
						mRatingState = RatingState.EOS_RATING_STATE_COMPLETE;
						if( (getFilterNotifyChangeInfo() & 0x10) != 0 ) {
							HashMap<String,Object> theInfo = new HashMap<String,Object>();
						    theInfo.put( "EOS_ITEM_DATABASE", EOSItemDatabase.this );
							// The change value 16 is the same bit, 0x10, that gated this event.
							theInfo.put( "EOS_CHANGE_INFO", 16 );
							EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, theInfo );
							EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand) inCommand).getCamera(), event);
						}
					}
				}
			} );
			EOSCommandProcessor.getInstance().postCommand( theCommand );

		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces the raw list under its lock, with null giving an empty list, and then rebuilds both
	 * views; the cache is cleared first so no grouping of the old items survives.
	 */
	void setItems(List<EOSItem> items) {
		clearCache();
		synchronized( mItemList ) {
			mItemList.clear();
			if( items != null ) {
				mItemList.addAll(items);
			}
		}
		updateDatabaseItems();
	}

	/**
	 * Adds one item unless an equal one is already present. The item is appended to the views
	 * without re-sorting, so grouping compares it only with the current last entry. The cache is
	 * cleared only when the item lies on the target volume.
	 */
	void addItem(EOSItem inItem) {
		synchronized( mItemList ) {
			if( mItemList.contains(inItem) ) {
				return;
			}
			mItemList.add(inItem);
		}
		if( inItem.getVolumeRef() == mTargetStorage.getVolumeRef() ) {
			if( inItem.getItemType() == null ) {
				// This check excludes only DCIM and MISC folders and MRK files, fewer than
				// updateDatabaseItems does, so a later full rebuild may drop an item added here.
				if( !(inItem.getItemName().equals("DCIM") || inItem.getItemName().equals("MISC"))) {
					mTargetStorageFolderList.add(inItem);
				}
			}
			else {
				String theSuffix = EOSItem.getSuffix(inItem.getItemName());
				if( !theSuffix.equalsIgnoreCase("MRK") ) {
					appendStorageItemList(inItem);
				}
			}
			clearCache();
		}
	}

	/**
	 * Returns whether an item passes the show limit. Type 1 keeps items shot within mDays days
	 * before the camera's local date, type 2 keeps items by rating, and type 3 keeps items by
	 * object ID range; any other type, or no limit at all, shows everything.
	 */
	boolean isShowLimitedInfo(EOSItem inItem) {
		boolean isShow = true;
		if (mShowLimitedInfo != null) {
			if (mShowLimitedInfo.mShowImageType == 1) {
				Calendar begin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				begin.setTime(mShowLimitedInfo.mCameraLocalTime);
				Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				end.setTime(inItem.getShootingDate());

				// Clearing AM_PM through MILLISECOND leaves only year, month and day, so both
				// times are compared as whole days.
				for (int filed = Calendar.AM_PM; filed <= Calendar.MILLISECOND; filed++) {
					begin.clear(filed);
					end.clear(filed);
				}
				if (end.after(begin)) {
					return false;
				}
				// The window is inclusive: with mDays 3 and camera day D, items from D-3 through D
				// are shown, and later items were already rejected above.
				begin.add(Calendar.DAY_OF_MONTH, mShowLimitedInfo.mDays * -1);
				int deltime = begin.compareTo(end);
				if (deltime > 0) {
					isShow = false;
				}
			}
			else if (mShowLimitedInfo.mShowImageType == 2) {
				switch (mShowLimitedInfo.mRating) {
				// A rating of 6 means any non-zero rating; any other value must match the item's
				// rating exactly.
				case 6:
					if (inItem.getRating().getIntValue() == 0) {
						isShow = false;
					}
					break;
				default:
					if( mShowLimitedInfo.mRating != inItem.getRating().getIntValue()){
						isShow = false;
					}
					break;
				}
			}
			else if (mShowLimitedInfo.mShowImageType == 3) {
				// The low four bits of the object ID are cleared before the inclusive range check,
				// so 0x1237 is compared as 0x1230.
				int objectID = (inItem.getObjectID() & ~(0x0f));
				if( objectID < mShowLimitedInfo.mStartImage || mShowLimitedInfo.mEndImage < objectID){
					isShow = false;
				}
			}
		}
		
		return isShow;
	}
	
	/**
	 * Linear scan of the raw list for the first item with this directory ref; returns null when
	 * none matches.
	 */
	EOSItem findItem(int inItemRef) {
		EOSItem theResult = null;
		for( EOSItem theItem:mItemList ) {
			if( theItem.getDirectoryItemRef() == inItemRef ) {
				theResult = theItem;
				break;
			}
		}
		return theResult;
	}
	
	/**
	 * Removes an item from the raw list and from the target views. A grouped list entry whose
	 * partner is still in the raw list is replaced in place by that partner rather than removed.
	 * The cache is cleared on every call, even when the item is null.
	 */
	void removeItem(EOSItem inItem) {
		if (inItem != null) {
			synchronized (mItemList) {
				mItemList.remove(inItem);
			}
			if (inItem.getVolumeRef() == mTargetStorage.getVolumeRef()) {
				if (inItem.getItemType() == null) {
					mTargetStorageFolderList.remove(inItem);
				}
				else {
					int index = mTargetStorageItemList.indexOf(inItem);
					if (index != -1) {
						EOSItem groupItem = inItem.getGroupItem();
						if (groupItem != null) {
							if (!mItemList.contains(groupItem)) {
								inItem.setGroupItem(null);
								mTargetStorageItemList.remove(index);
							}
							else {
								// For example, a quality of 0x00120345 becomes 0x0012ff0f.
								int qulity = groupItem.getImageQuality();
								// keep the upper bits, set the lower 16 bits to 0xff0f
								qulity = ~(0xffff) & qulity;
								qulity = qulity | 0xff0f;
								groupItem.setImageQuality(qulity);
								// The partner takes over the removed entry's slot, so the order of
								// the list is kept.
								mTargetStorageItemList.set(index, groupItem);
							}
						}
						else {
							mTargetStorageItemList.remove(index);
						}
					}
				}
			}
		}
		clearCache();
	}

	/**
	 * Recursively appends every file below inItemRef to inItems. Each folder, including the
	 * starting one, is added when the scan for its own ref reaches it, while its contents come
	 * from the recursive call.
	 */
	void collectItems(List<EOSItem> inItems, int inItemRef) {
		for( EOSItem theItem:mItemList ) {
			if( inItemRef == theItem.getParentDirectoryItemRef() ) {
				if( theItem.getItemType() == null ) {
					collectItems(inItems,theItem.getDirectoryItemRef());
				}
				else {
					inItems.add(theItem);
				}
			}
			if( inItemRef == theItem.getDirectoryItemRef() ) {
				inItems.add(theItem);
			}
		}
	}
	
	/**
	 * Reconciles existing items with the refs reported in inItems. Targets are the whole raw list
	 * before initialization, or the subtree of inItemRef afterwards. A target with a matching item
	 * ID keeps its object but takes the new refs and volume. Targets with no match are removed
	 * from all lists and returned. New items are added only after initialization.
	 */
	List<EOSItem> updateDirectoryItemRef(int inItemRef, List<EOSItem> inItems) {
		List<EOSItem> theTargetItems = new LinkedList<EOSItem>();
		List<EOSItem> theSaveItems = new LinkedList<EOSItem>();
		List<EOSItem> theNewItems = new LinkedList<EOSItem>();
		if( !getIsInitialized() ) {
			theTargetItems.addAll(mItemList);
		}
		else {
			collectItems(theTargetItems, inItemRef);
		}

		for( EOSItem theItem:inItems ) {
			boolean isAdd = false;
			for( EOSItem theSubItem:theTargetItems ) {
				if( theItem.getItemID() == theSubItem.getItemID() ) {
					theSubItem.setDirectoryItemRef(theItem.getDirectoryItemRef());
					theSubItem.setParentDirectoryItemRef(theItem.getParentDirectoryItemRef());
					theSubItem.setVolumeRef(theItem.getVolumeRef());
					isAdd = true;
					theSaveItems.add(theSubItem);
					break;
				}
			}
			if( getIsInitialized() ) {
				if( !isAdd ) {
					theNewItems.add(theItem);
				}
			}
		}
		// After this line the target list holds only items the camera no longer reported, which
		// are the ones removed and returned.
		theTargetItems.removeAll(theSaveItems);
		synchronized( mItemList ) {
			for( EOSItem theItem:theTargetItems ) {
				mItemList.remove(theItem);
				if( theItem.getItemType() == null ) {
					mTargetStorageFolderList.remove(theItem);
				}
				else {
					mTargetStorageItemList.remove(theItem);
				}
			}
		}
		// addItem applies the usual filters and grouping and clears the cache for items on the
		// target volume.
		for( EOSItem theItem:theNewItems ) {
			addItem(theItem);
		}
		return theTargetItems;
	}
	
	boolean getIsInitialized() {
		return mIsInitialized;
	}
	
	/**
	 * Show-limit settings taken from a five-value array in the order type, days, rating, start
	 * image, end image, together with the camera's local time used by type 1.
	 */
	static class EOSShowLimitedInfo {
		
		EOSShowLimitedInfo(int[] inValue, Date inCameraLocalTime) {
			this.mShowImageType = inValue[0];
			this.mDays = inValue[1];
			this.mRating = inValue[2];
			this.mStartImage = inValue[3];
			this.mEndImage = inValue[4];
			this.mCameraLocalTime = inCameraLocalTime;
		}

		public final int mShowImageType;
		public final int mDays;
		public final int mRating;
		public final int mStartImage;
		public final int mEndImage;
		public final Date mCameraLocalTime;
	}

	
	/**
	 * Every known item on every volume; it also serves as the lock object for changes to the raw
	 * list.
	 */
	private LinkedList<EOSItem>		mItemList;
	/**
	 * Filtered, grouped items of the target volume that the groupings and the date and rating
	 * lookups read.
	 */
	private LinkedList<EOSItem>		mTargetStorageItemList;
	/**
	 * Folders on the target volume, excluding the system folder names.
	 */
	private LinkedList<EOSItem>		mTargetStorageFolderList;
	
	private EOSStorageInfo	mTargetStorage;
	private int		mFilterNotifyChangeInfo;
	
	/**
	 * Only the most recent grouping is kept; a request of another type replaces it.
	 */
	private EOSItemDatabaseInfo		mCachedItemDatabaseInfo;
	
	private RatingState				mRatingState;
	
	private EOSShowLimitedInfo		mShowLimitedInfo;
	/**
	 * Decides whether updateDirectoryItemRef works on the whole raw list or on one subtree.
	 */
	private boolean                 mIsInitialized;
}
