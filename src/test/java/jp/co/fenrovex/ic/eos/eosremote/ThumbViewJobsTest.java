package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The viewer's thumbnail screen, from the app's start with the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbViewJobsTest {

    @After
    public void tearDown() {
        // The viewer is closed before the SDK is terminated.
        ViewerRun.close();
        EOSCore.getInstance().terminate();
    }

    /** The pictures that the cells on screen show, top to bottom, left to right. */
    private static List<String> shown(ThumbViewActivity2 inViewer) {
        List<String> names = new ArrayList<String>();
        for (ThumbViewActivity2.ThumbItemView cell : ViewerRun.cells(inViewer)) {
            for (int i = 0; i < cell.mThumbItemEntry.length; i++) {
                // Entries for which nameIn gives null are left out, so the list holds only the
                // pictures actually placed in cells.
                if (ViewerRun.nameIn(inViewer, cell, i) != null) names.add(ViewerRun.nameIn(inViewer, cell, i));
            }
        }
        return names;
    }

    /** The groups of the list: "title: names...". */
    private static List<String> groups(ThumbViewActivity2 inViewer) {
        List<String> groups = new ArrayList<String>();
        // Each group is a map holding a "Title" and an "ItemList" of EOSItems. A single-folder
        // sort gives "100STAND: STND0001.JPG STND0002.JPG …".
        for (Map<String, Object> group : inViewer.mListEx) {
            StringBuilder text = new StringBuilder((String) group.get("Title") + ":");
            for (Object item : (List<?>) group.get("ItemList")) {
                text.append(' ').append(((com.fenrovex.eos.EOSItem) item).getItemName());
            }
            groups.add(text.toString());
        }
        return groups;
    }

    private static void sort(ThumbViewActivity2 inViewer, int inType, int inOrder) {
        // Opens the sort dialog, picks a type radio button and an order button, then confirms with
        // OK.
        AppRun.click(inViewer, R.id.btn_thumb_sort);
        AppRun.click(inViewer, inType);
        AppRun.click(inViewer, inOrder);
        AppRun.click(inViewer, R.id.dialog_ok_button);
    }

    private static boolean near(int inColor, int inRgb) {
        int d = 0;
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For 0xFF102030
        // against 0x00182030, red differs by 0x18 − 0x10 = 8, so the colors count as near.
        for (int shift = 0; shift < 24; shift += 8) {
            d = Math.max(d, Math.abs(((inColor >> shift) & 0xff) - ((inRgb >> shift) & 0xff)));
        }
        // The largest single-channel difference must stay below 24.
        return d < 24;
    }

    @Test
    public void thumbnailsShowInGridAndList() throws Exception {
        ThumbViewActivity2 viewer = ViewerRun.open();

        List<ThumbViewActivity2.ThumbItemView> cells = ViewerRun.cells(viewer);
        for (ThumbViewActivity2.ThumbItemView cell : cells) {
            for (int i = 0; i < cell.mThumbItemEntry.length; i++) {
                String name = ViewerRun.nameIn(viewer, cell, i);
                if (name == null) continue;
                // the picture part of the camera's 160x120 thumbnail JPEG, {left, bottom, right, top}
                Object[] fromCamera = StandInCamera.thumbnail(ViewerRun.picture(name));
                BufferedImage camera = StandInCamera.decode((byte[]) fromCamera[0]);
                int[] part = (int[]) fromCamera[1];
                Bitmap thumb = cell.mThumbItemEntry[i].mbmpThumb;
                // Width is right − left and height is bottom − top of the picture part.
                assertEquals(name, part[2] - part[0], thumb.getWidth());
                assertEquals(name, part[1] - part[3], thumb.getHeight());
                // Samples the centre (w/2, h/2) and (w/4, h/6). For a 160 × 90 thumbnail these are
                // (80, 45) and (40, 15), offset by left and top into the camera's JPEG.
                for (int[] at : new int[][] {{2, 2}, {4, 6}}) {
                    int x = thumb.getWidth() / at[0];
                    int y = thumb.getHeight() / at[1];
                    assertTrue(name, near(thumb.getPixel(x, y), camera.getRGB(part[0] + x, part[3] + y)));
                }
            }
        }
        // By default the newest picture comes first.
        assertEquals(Arrays.asList("STND0004.JPG", "STND0003.JPG", "STND0002.JPG", "STND0001.JPG"), shown(viewer));
        // In the grid, the second row's second slot holds a picture.
        assertTrue(cells.get(1).mThumbItemEntry[1].mnItem != -1);

        // In the list layout each row holds a single picture, so the second slot stays −1.
        AppRun.click(viewer, R.id.btn_thumb_list_view);
        AppRun.idle(1000);
        cells = ViewerRun.cells(viewer);
        assertEquals("STND0004", cells.get(0).mstrItemName);
        assertEquals("STND0003", cells.get(1).mstrItemName);
        assertEquals(-1, cells.get(1).mThumbItemEntry[1].mnItem);
        assertTrue(cells.get(1).mThumbItemEntry[0].mbmpThumb != null);
    }

    @Test
    public void sortAndGroupSurviveLeaving() throws Exception {
        // STND0002 is rated before the viewer opens, so the rating sort has a group for it.
        StandInCamera.first().rate(ViewerRun.picture("STND0002.JPG"), 3);
        ThumbViewActivity2 viewer = ViewerRun.open();

        sort(viewer, R.id.radioTypeFolder, R.id.order_up_imagebutton);
        // Ascending by folder puts all four pictures in a single folder group.
        assertEquals(Arrays.asList("100STAND: STND0001.JPG STND0002.JPG STND0003.JPG STND0004.JPG"), groups(viewer));
        sort(viewer, R.id.radioTypeDate, R.id.order_up_imagebutton);
        assertEquals(Arrays.asList("STND0001.JPG", "STND0002.JPG", "STND0003.JPG", "STND0004.JPG"), shown(viewer));
        sort(viewer, R.id.radioTypeRating, R.id.order_down_imagebutton);
        // Descending by rating puts the rated picture's group first.
        assertEquals("Rating 3: STND0002.JPG", groups(viewer).get(0));

        AppRun.click(viewer, R.id.btn_return_back);
        assertTrue(viewer.isFinishing());
        viewer = ViewerRun.openFrom(ViewerRun.back());
        // The rating sort is stored as 2, and the reopened viewer shows the same first group.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(viewer).getInt("keyThumbnailSortType", -1));
        assertEquals("Rating 3: STND0002.JPG", groups(viewer).get(0));
    }

    @Test
    public void jumpToAGroup() throws Exception {
        ThumbViewActivity2 viewer = ViewerRun.open();
        AppRun.click(viewer, R.id.btn_thumb_list_view);
        AppRun.click(viewer, R.id.btn_thumb_jump);
        ViewerRun.choose(1);
        ViewerRun.press(DialogInterface.BUTTON_POSITIVE);
        ViewerRun.draw(viewer);
        ExpandableListView list = (ExpandableListView) viewer.findViewById(R.id.thumb_listview);
        // The first visible row's packed position gives its group, which is the group chosen at
        // row 1 of the jump dialog.
        assertEquals(1, ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getFirstVisiblePosition())));
    }

    @Test
    public void saveSelectedPictures() throws Exception {
        // 1 GiB (2^30 bytes) of phone storage is free here, against 1 MiB in the full-storage
        // test.
        ViewerRun.phoneStorage(1L << 30);
        ThumbViewActivity2 viewer = ViewerRun.open();
        AppRun.click(viewer, R.id.btn_thumb_share);
        ViewerRun.choose(0);
        // Works out the folder a saved picture would go into, with no file created yet.
        File folder = ViewerRun.savedFile(ViewerRun.picture("STND0001.JPG"), "").getParentFile();

        AppRun.click(viewer, R.id.btn_thumb_download);
        AppRun.idle(2000);
        // With nothing selected, saving writes nothing and the folder is never created.
        assertFalse(folder.exists());

        ViewerRun.tap(viewer, "STND0001.JPG");
        ViewerRun.tap(viewer, "STND0003.JPG");
        AppRun.click(viewer, R.id.btn_thumb_download);
        // Saving is done once the viewer's save task field is back to null.
        assertTrue(ViewerRun.waitFor(() -> viewer.mSaveToTask == null));
        assertEquals(2, folder.list().length);
        SimpleDateFormat exifTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        exifTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String name : new String[] {"STND0001.JPG", "STND0003.JPG"}) {
            StandInCamera.Item item = ViewerRun.picture(name);
            File saved = ViewerRun.savedFile(item, "");
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Reads only the saved JPEG's size, without decoding its pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getPath(), size);
            BufferedImage resized = StandInCamera.decode(StandInCamera.resized(item));
            // Each saved picture has the size of the camera's resized copy.
            assertEquals(name, resized.getWidth(), size.outWidth);
            assertEquals(name, resized.getHeight(), size.outHeight);
            // The EXIF original time equals the picture's time, formatted in UTC.
            assertEquals(exifTime.format(new Date(item.time)),
                    new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        }
    }

    @Test
    public void fullPhoneStorageEndsInItsMessage() throws Exception {
        ViewerRun.phoneStorage(1L << 20);
        ThumbViewActivity2 viewer = ViewerRun.open();
        AppRun.click(viewer, R.id.btn_thumb_share);
        ViewerRun.choose(0);
        // With only 1 MiB (2^20 bytes) free, starting a save ends in the insufficient-memory
        // message.
        assertTrue(AppRun.visibleTexts(viewer).contains(viewer.getString(R.string.msg_insufficient_memory)));
    }

    @Test
    public void deleteSelectedPictures() throws Exception {
        ThumbViewActivity2 viewer = ViewerRun.open();
        AppRun.click(viewer, R.id.btn_thumb_share);
        ViewerRun.choose(1);
        ViewerRun.tap(viewer, "STND0001.JPG");
        ViewerRun.tap(viewer, "STND0004.JPG");
        // The directory name is used exactly as the app spells it.
        File thumbnails = new File(AppRun.app().getFilesDir(), "EOSThunbImage");
        FilenameFilter deleted = (dir, name) -> name.endsWith("STND0001.JPG") || name.endsWith("STND0004.JPG");
        // Both selected pictures have cached thumbnails before the delete.
        assertEquals(2, thumbnails.list(deleted).length);
        AppRun.click(viewer, R.id.btn_thumb_delete);
        ViewerRun.press(DialogInterface.BUTTON_POSITIVE);
        // The delete is done once the viewer's delete task field is back to null.
        assertTrue(ViewerRun.waitFor(() -> viewer.mDeleteTask == null));
        AppRun.idle(1000);
        // the deleted pictures' thumbnails leave the phone too
        assertEquals(0, thumbnails.list(deleted).length);

        assertEquals(2, ViewerRun.pictures().size());
        assertEquals(null, ViewerRun.picture("STND0001.JPG"));
        assertEquals(null, ViewerRun.picture("STND0004.JPG"));
        // The two pictures left are still shown newest first.
        assertEquals(Arrays.asList("STND0003.JPG", "STND0002.JPG"), shown(viewer));
    }

    @Test
    public void writeProtectedCardEndsInItsMessage() throws Exception {
        // The card is set write-protected before the viewer opens, so the delete runs against a
        // protected card.
        StandInCamera.first().writeProtected = true;
        ThumbViewActivity2 viewer = ViewerRun.open();
        AppRun.click(viewer, R.id.btn_thumb_share);
        ViewerRun.choose(1);
        assertTrue(AppRun.visibleTexts(viewer).contains(viewer.getString(R.string.msg_card_write_protected)));
    }

    @Test
    public void tappingAThumbnailOpensThatPicture() throws Exception {
        ThumbViewActivity2 viewer = ViewerRun.open();
        ViewerRun.tap(viewer, "STND0002.JPG");
        // The tap starts the picture screen, which opens at the tapped picture's index.
        PictureViewActivity picture = (PictureViewActivity) ViewerRun.next();
        assertEquals("STND0002.JPG", picture.mPictureList.get(picture.mnPictureIndex).getItemName());
    }
}
