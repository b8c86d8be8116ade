/*
 * Inflates each layout listed in LAYOUTS and checks that every id the app looks up is present with
 * the expected class. Where an entry names one, it also checks the parent's class. Each entry is
 * one space-separated line: the layout name first, then tokens of the form id:Class or
 * id:Class>ParentClass. The test turns names into resource ids at run time and class names into
 * classes by trying a fixed list of packages. A missing layout, a missing view or a wrong type
 * fails with a message naming the layout and the token.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates each layout that the code sets or inflates as a view, and
 * checks that the ids the code looks up are there with the class it casts them to (and, where the
 * code casts getLayoutParams, the parent class after ">").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutResourcesTest {
    /** Both capture layouts hold the same views. */
    private static final String CAPTURE_IDS = "capture_home_button:ImageButton capture_rotatelock_button:ImageButton"
            + " capture_livepreview_button:ImageButton capture_areasize_button_up:ImageButton"
            + " capture_areasize_button_down:ImageButton capture_property_mfset_button:ImageButton"
            + " capture_property_drivemode_button:ImageButton capture_property_evfafmode_button:ImageButton"
            + " capture_property_prev_button:ImageButton capture_property_next_button:ImageButton"
            + " capture_property_slider_prev_button:ImageButton capture_property_slider_next_button:ImageButton"
            + " capture_thumbnail_button:ImageButton capture_property_button:ImageButton"
            + " capture_information_button:Button capture_pictureview_close_button:Button"
            + " capture_property_tv_button:Button capture_property_av_button:Button capture_property_exp_button:Button"
            + " capture_property_iso_button:Button capture_mf_near1_button:ImageButton capture_mf_near2_button:ImageButton"
            + " capture_mf_near3_button:ImageButton capture_mf_far1_button:ImageButton capture_mf_far2_button:ImageButton"
            + " capture_mf_far3_button:ImageButton capture_livepreview_layout:FrameLayout"
            + " capture_pictureview_frame_layout:FrameLayout capture_release_sw_layout:FrameLayout>FrameLayout"
            + " capture_thumbnail_gallery:Gallery capture_property_slider:CapturePropertySlider"
            + " capture_property_select_layout:LinearLayout capture_property_select_button_layout:LinearLayout"
            + " capture_mf_background_layout:FrameLayout capture_option_layout:FrameLayout>FrameLayout"
            + " capture_thumbnail_layout:FrameLayout>FrameLayout capture_pictureview_layout:FrameLayout>FrameLayout"
            + " capture_mfsetting_layout:LinearLayout>FrameLayout capture_mf_indicator_layout:FrameLayout>FrameLayout"
            + " mf_indicator_mark:LinearLayout>FrameLayout capture_mf_layout:View capture_property_slider_updown_layout:View"
            + " capture_mf_cmd_send:View capture_mf_arrow_up:View capture_mf_arrow_down:View capture_mf_near1_baloon:View"
            + " capture_mf_near2_baloon:View capture_mf_near3_baloon:View capture_mf_far1_baloon:View"
            + " capture_mf_far2_baloon:View capture_mf_far3_baloon:View capture_information_layout:View"
            + " capture_information_layout_top_left:View capture_information_layout_top_right:View"
            + " capture_information_layout_left:View capture_information_layout_right:View"
            + " capture_information_layout_bottom:LinearLayout>FrameLayout"
            + " capture_areasize_up_button_layout:FrameLayout>FrameLayout capture_areasize_down_button_layout:View"
            + " capture_control_layout:FrameLayout>LinearLayout capture_livepreview_separator_image:ImageView>LinearLayout"
            + " capture_release_area_layout:FrameLayout>FrameLayout capture_property_tv_text:TextView"
            + " capture_property_av_text:TextView capture_property_exp_text:TextView capture_property_iso_text:TextView"
            + " capture_property_available_shots_text:TextView capture_property_timer_text:TextView"
            + " capture_property_battery_level_image:ImageView capture_property_ae_mode_image:ImageView"
            + " capture_property_drive_mode_image:ImageView capture_property_af_mode_image:ImageView"
            + " capture_property_wb_image:ImageView capture_property_metering_mode_image:ImageView"
            + " capture_property_temp_status_image:ImageView capture_property_exp_image:View capture_property_iso_image:View"
            + " capture_property_tv_button_framelayout:View capture_property_av_button_framelayout:View"
            + " capture_property_exp_button_framelayout:View capture_property_iso_button_framelayout:View"
            + " capture_property_imageq_quality_layout:View capture_property_imageq_quality_image_t0:ImageView"
            + " capture_property_imageq_quality_image_b0:ImageView capture_property_imageq_quality_image_b1:ImageView"
            + " capture_property_imageq_quality_image_b2:ImageView";

    /**
     * Both capture layouts reuse CAPTURE_IDS, so a change to one list checks both orientations.
     * "dialog_wait" lists no ids, so for that layout only inflation is checked.
     */
    private static final String[] LAYOUTS = {
        "main main_top_layout:FrameLayout main_splash_layout:FrameLayout main_splash_appname_image:ImageView"
            + " main_status_text:TextView main_picture_button:Button main_remote_button:Button main_connect_button:Button"
            + " main_settings_button:ImageButton main_disconnect_button:ImageButton main_appname_text:TextView",
        "dialog_eura eura_textview:TextView eura_ok_button:Button eura_cancel_button:Button",
        "camera_connect btn_return_back:ImageView button_guide:Button detectCameraListView:ListView textView1:TextView"
            + " connect_ssid_text:TextView",
        "camera_connect_list_cell cameralist_productname_text:TextView cameralist_connectstat_text:TextView"
            + " cameralist_cameranickname_text:TextView cameralist_macaddr_text:TextView cameralist_ipaddr_text:TextView"
            + " cameralist_ipaddr_title_text:TextView cameralist_macaddr_title_text:TextView"
            + " cameralist_cameranickname_title_text:TextView camera_connect_nickname_layout:View"
            + " cameralist_connect_button:ImageButton",
        "camera_connect_guide button_exit:ImageButton webView:WebView button_back:ImageButton button_next:ImageButton",
        "app_main_preference_about_third_party about_textview:TextView",
        "app_main_preference_camera_date btn_return_back:ImageButton date_edit_date_button:Button"
            + " date_edit_time_button:Button date_smapho_time_button:Button date_edit_area_button:Button"
            + " date_setto_camera_button:Button date_summer_time_layout:LinearLayout"
            + " date_slide_button_layout:FrameLayout>LinearLayout",
        "app_main_preference_resize_dialog resize:RadioGroup resize_small:RadioButton resize_noresize:RadioButton"
            + " resize_setresize:RadioButton",
        "dialog_download imageView:ImageView text_progress:TextView progress_xfer_count:ProgressBar"
            + " progress_xfer_rate:ProgressBar downloaddlg_wait_progress:View",
        "dialog_wait",
        "download_view btnClose:ImageButton text_progress:TextView touch_download_status:TextView"
            + " touch_download_message:TextView imageView:ImageView progress_xfer_count:ProgressBar"
            + " progress_xfer_rate:ProgressBar",
        "nfc_connect_dialog nfc_connect_root_layout:ViewGroup nfc_connect_ssid_text:TextView nfc_search_progress:View"
            + " nfc_search_finish:View nfc_connect_progress:View nfc_connect_finish:View"
            + " nfc_camera_connect_progress:View nfc_camera_connect_finish:View",
        "nfc_test nfcCountText:EditText",
        "setting_test nfcSetBtn:Button nfcAAREdit:EditText nfcURIEdit:EditText nfcVersionText:TextView"
            + " nfcAARText:TextView nfcURIText:TextView",
        "picture_view layoutScreen:FrameLayout layoutActionbar:LinearLayout>LinearLayout btn_return_back:ImageButton"
            + " btnDisplayInfo:Button picview_information_layout_portrait:View>FrameLayout"
            + " picview_information_layout_landscape:View>FrameLayout textName:TextView picview_imagetype_text:TextView"
            + " textDate:TextView textTv:TextView textAv:TextView textISO:TextView picview_expcomp_text:TextView"
            + " textMovie:TextView picview_information_layout_still:View picview_information_layout_movie:View"
            + " picview_iteminfo_upper_layout:View picview_itemtype_layout:View picview_itemtype_gps:ImageView"
            + " picview_dlstate_image:ImageView picview_movietype_image:ImageView btn_download:ImageButton"
            + " btn_mail:ImageButton btn_rating:ImageButton btn_delete:ImageButton"
            + " picview_rating_exit_button:ImageButton picview_delete_on_rating_button:ImageButton"
            + " ratingBar:RatingBar picview_imagerating_land:RatingBar layoutToolbar:FrameLayout>FrameLayout"
            + " layoutTools:LinearLayout layoutRating:FrameLayout",
        "picture_view_sort_dialog sort_order_segment_image:ImageView radioTypeGroup:RadioGroup"
            + " radioTypeDate:RadioButton radioTypeFolder:RadioButton radioTypeRating:RadioButton"
            + " order_down_imagebutton:ImageButton order_up_imagebutton:ImageButton dialog_ok_button:Button",
        "thumb_view_2 btn_return_back:ImageButton btn_thumb_grid_view:ImageButton btn_thumb_list_view:ImageButton"
            + " btn_thumb_share:ImageButton btn_thumb_sort:ImageButton btn_thumb_jump:ImageButton"
            + " btn_thumb_cancel:Button btn_thumb_delete:Button btn_thumb_download:Button"
            + " list_type_segment_image:ImageView thumbview_listtype_layout:View textTitle:TextView"
            + " thumb_listview:ExpandableListView",
        "capture_layout_portlait " + CAPTURE_IDS,
        "capture_layout_landscape " + CAPTURE_IDS,
    };

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        // Names are resolved through the application's resources, while inflation goes through the
        // themed wrapper below.
        Context app = RuntimeEnvironment.getApplication();
        // Inflation uses a theme, so views and attributes that depend on one can resolve.
        Context context = new ContextThemeWrapper(app, android.R.style.Theme_Black_NoTitleBar);
        // Resource names are looked up in the app's own package; getIdentifier returns 0 for a
        // name it cannot find.
        String pkg = "jp.co.fenrovex.ic.eos.eosremote";
        for (String line : LAYOUTS) {
            // For example, "dialog_eura eura_textview:TextView ..." gives the layout name in
            // parts[0] and one id token in each later part.
            String[] parts = line.split(" ");
            int layoutId = app.getResources().getIdentifier(parts[0], "layout", pkg);
            // Gives each layout its own inflater bound to the themed context.
            LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
            // Inflating with no parent means the root itself is never checked for a parent; only
            // views inside the layout are.
            View root = inflater.inflate(layoutId, null);
            for (int i = 1; i < parts.length; i++) {
                // "capture_control_layout:FrameLayout>LinearLayout" splits into the id, the view
                // class and the parent class; a token without ">" gives two parts.
                String[] idAndClass = parts[i].split("[:>]");
                // The lookup searches the whole tree under the root, so the view can sit at any
                // depth.
                View view = root.findViewById(app.getResources().getIdentifier(idAndClass[0], "id", pkg));
                assertNotNull(parts[0] + ": no " + idAndClass[0], view);
                // isInstance accepts subclasses, so a token naming View only checks that the id is
                // present.
                assertTrue(parts[0] + ": " + parts[i], viewClass(idAndClass[1]).isInstance(view));
                // The parent check runs only when the token names a third class after ">".
                if (idAndClass.length > 2) {
                    // getParent is the view's direct container, which is the parent named in the
                    // token.
                    assertTrue(parts[0] + ": parent of " + parts[i],
                            viewClass(idAndClass[2]).isInstance(view.getParent()));
                }
            }
        }
    }

    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        // Tries the packages in order, and the first match wins. "TextView" is found in
        // android.widget, "View" and "ViewGroup" in android.view, "WebView" in android.webkit, and
        // CapturePropertySlider in the app package.
        for (String p : new String[] {"android.widget.", "android.view.", "android.webkit.",
                "jp.co.fenrovex.ic.eos.eosremote."}) {
            try {
                // A name found in none of the packages ends the test with this exception, not with
                // an assertion failure.
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Names the class that could not be found in any of the packages.
        throw new ClassNotFoundException(name);
    }
}
