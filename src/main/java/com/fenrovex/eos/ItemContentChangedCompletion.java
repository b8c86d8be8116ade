/*
 * Handles a content change of the item whose reference is inRef through a chain of posted
 * commands. Each command is posted from the previous one's completion, so the steps run in order.
 * The item is taken from the camera's private item database. If it is not there, a directory tree
 * command fetches it. A thumbnail download follows, then an EOSDownloadCtgInfoCommand for that
 * item. Finally the cache is cleared and the content-changed event is fired, plus a database-info
 * event when filter bit 0x02 is set.
 */
package com.fenrovex.eos;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class ItemContentChangedCompletion implements EOSCommandCompletion {
    /**
     * inRef is the value passed to findItem and to the directory tree command. inContext is passed
     * unchanged as the context of every fired event.
     */
    private final int inRef;
    private final Object inContext;

    ItemContentChangedCompletion(int inRef, Object inContext) {
        this.inRef = inRef;
        this.inContext = inContext;
    }

    @Override
    public void commandCompletion(final EOSCommand inCommand) {
        EOSItem item = null;
        // The finished command must be an EOSCameraCommand, otherwise the cast throws. Its camera
        // is reused by every command in the chain.
        final EOSCamera camera = ((EOSCameraCommand) inCommand).getCamera();
        if (camera.getCameraItemDatabasePrivate() != null) {
            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
        }
        // The callback is built before the lookup so that the cached-item path and the
        // directory-tree path start the same download chain.
        final EOSCamera.DirItemContentChangedCallbackInterface contentChangedCallback = new EOSCamera.DirItemContentChangedCallbackInterface() {
            @Override
            public void dirItemContentChanged(EOSItem inItem) {
                // Thumbnail data is updated
                EOSCameraCommand cmd = new EOSDownloadThumbCommand(camera, inItem);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        ((EOSDownloadThumbCommand) inCommand).getItem()
                                .setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);

                        List<EOSItem> items = new LinkedList<EOSItem>();
                        // The item is final so the innermost completion can attach it to the
                        // content-changed event.
                        final EOSItem item = ((EOSDownloadThumbCommand) inCommand).getItem();
                        items.add(item);
                        EOSCameraCommand cmd = new EOSDownloadCtgInfoCommand(
                                camera, items);
                        cmd.setCompletion(new EOSCommandCompletion() {
                            @Override
                            public void commandCompletion(EOSCommand inCommand) {
                                // Clear Item pool after Record information updated
                                if (camera.getCameraItemDatabasePrivate() != null) {
                                    // The cache is cleared before either event is fired, so
                                    // listeners handling them run after the clear.
                                    camera.getCameraItemDatabasePrivate().clearCache();

                                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED, item);
                                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);

                                    // Only bit 0x02 of the filter matters here. A filter of 0x0A
                                    // gives 0x02 and fires the event, while 0x08 gives 0 and skips
                                    // it.
                                    if (camera.getCameraItemDatabase() != null &&
                                            (camera.getCameraItemDatabase().getFilterNotifyChangeInfo() & 0x02) != 0) {
                                        HashMap<String, Object> info = new HashMap<String, Object>();
                                        info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                                        info.put("EOS_CHANGE_INFO", 0x02);
                                        EOSEvent event1 = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event1);
                                    }
                                }
                                else {
                                    // Without a private database there is no cache to clear and no
                                    // database-info event, only the item event.
                                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED, item);
                                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                                }
                            }
                        });
                        if (cmd != null) {
                            EOSCommandProcessor.getInstance().postCommand(cmd);
                        }
                    }
                });
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
            }
        };

        // The item is not cached, so it is fetched with a directory tree command using arguments 0
        // and inRef before the chain starts.
        if (item == null) {
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(camera,
                    0, inRef);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // The chain starts only on error ID 0 with a non-null first item in a
                    // non-empty list. Otherwise it ends quietly and no event is fired.
                    if (inCommand.getError().getErrorID() == 0) {
                        List<EOSItem> itemList = ((EOSDirectoryTreeCommand) inCommand)
                                .getItemList();
                        if (itemList.size() != 0) {
                            EOSItem item = itemList.get(0);
                            if (item != null) {
                                contentChangedCallback.dirItemContentChanged(item);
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
            contentChangedCallback.dirItemContentChanged(item);
        }

    }
}
