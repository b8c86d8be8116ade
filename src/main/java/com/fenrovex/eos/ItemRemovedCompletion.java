/*
 * Handles removal of the item whose reference is inRef. The item is looked up in the camera's
 * private item database and removed from it. If it is not found, a directory tree command fetches
 * it. The found item goes to a callback. The callback fires an item-removed event for typed items,
 * and a database-info event when bit 0x08 of the public database's filter is set.
 */
package com.fenrovex.eos;

import java.util.HashMap;
import java.util.List;

class ItemRemovedCompletion implements EOSCommandCompletion {
    private final int inRef;
    private final Object inContext;

    ItemRemovedCompletion(int inRef, Object inContext) {
        this.inRef = inRef;
        this.inContext = inContext;
    }

    @Override
    public void commandCompletion(final EOSCommand inCommand) {
        EOSItem item = null;
        final EOSCamera camera = ((EOSCameraCommand) inCommand).getCamera();
        if (camera.getCameraItemDatabasePrivate() != null) {
            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
            // Removal happens before any event fires. It is attempted with whatever findItem
            // returned, including null.
            camera.getCameraItemDatabasePrivate().removeItem(item);
        }
        final EOSCamera.DirItemRemovedCallbackInterface removedCallback = new EOSCamera.DirItemRemovedCallbackInterface() {
            @Override
            public void dirItemRemoved(EOSItem inItem) {
                // Items without a type get no item-removed event, but the database-info check
                // below still runs for them.
                if (inItem.getItemType() != null) {
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED, inItem);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                }

                // A filter of 0x0C has bit 0x08 set and fires the event, while 0x02 does not.
                if (camera.getCameraItemDatabase() != null && (camera.getCameraItemDatabase().getFilterNotifyChangeInfo() & 0x08) != 0) {
                    HashMap<String, Object> info = new HashMap<>();
                    info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                    info.put("EOS_CHANGE_INFO", 0x08);
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                }
            }
        };

        // In the fallback the directory tree command gets an extra false argument, unlike the
        // content-changed case. Only the first returned item is used, and only on error ID 0.
        if (item == null) {
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(camera, 0, inRef, false);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (inCommand.getError().getErrorID() == 0) {
                        List<EOSItem> itemList = ((EOSDirectoryTreeCommand) inCommand)
                                .getItemList();
                        if (itemList.size() != 0) {
                            EOSItem item = itemList.get(0);
                            if (item != null) {
                                removedCallback.dirItemRemoved(item);
                            }
                        }
                    }
                }
            });
            if (cmd != null) {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        }
        else {
            removedCallback.dirItemRemoved(item);
        }
    }
}
