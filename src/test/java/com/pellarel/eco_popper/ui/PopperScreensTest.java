/*
 * Covers the popper screens and the static information screens, each built directly with
 * Robolectric rather than through AppRun. setUp resets the database helper and sets the Wi-Fi DHCP
 * data so that the lure connection reaches the device stub. The video-parameter test drives a real
 * connection to the stub. It checks that saved values and reset values each reach the stub on the
 * reconnection they trigger. The remaining tests only read views and the intents they start.
 */
package com.pellarel.eco_popper.ui;

import static com.pellarel.eco_popper.ui.SessionScreensTest.await;
import static com.pellarel.eco_popper.ui.SessionScreensTest.idle;
import static com.pellarel.eco_popper.ui.SessionScreensTest.launched;
import static com.pellarel.eco_popper.ui.SessionScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.ui.activities.AboutUsActivity;
import com.pellarel.eco_popper.ui.activities.MyPoppersActivity;
import com.pellarel.eco_popper.ui.activities.PopperInfoActivity;
import com.pellarel.eco_popper.ui.activities.PrivacyActivity;
import com.pellarel.eco_popper.ui.activities.VideoParamsActivity;
import com.pellarel.eco_popper.ui.activities.VideoViewActivity;
import com.pellarel.stubs.device.PopperDeviceStub;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** My poppers, popper details, video parameters, about us, privacy and the product video. */
@RunWith(RobolectricTestRunner.class)
public class PopperScreensTest {

    @Before
    public void setUp() {
        // The database helper is static; clearing it gives each test its own database, starting
        // with no poppers.
        DbOpenHelper.instance = null;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5: the popper is at 127.0.0.1
        shadowOf((WifiManager) EcoApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void myPoppersMarkTheConnectedOneAndOpenItsDetails() {
        // With no poppers stored, the screen shows its empty-state view.
        MyPoppersActivity none = Robolectric.buildActivity(MyPoppersActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.my_popper_no_poppers).getVisibility());

        addPopper("AA:BB:CC:DD:EE:01", "RED_HEAD");
        addPopper("AA:BB:CC:DD:EE:02", "perch");
        // The second popper is marked as the connected one, so only its row should show the
        // connected mark.
        UserManager.getInstance().setCurrentPopperMac("AA:BB:CC:DD:EE:02");
        ListView list = Robolectric.buildActivity(MyPoppersActivity.class).setup().get().findViewById(R.id.my_poppers_list_view);
        // Lets the list lay out its rows before they are read by position.
        idle();
        View redHead = list.getChildAt(0);
        assertEquals("Red Head", text(redHead, R.id.popperItemName));
        assertEquals("EE01", text(redHead, R.id.popperItemMac));
        assertEquals(View.GONE, redHead.findViewById(R.id.popperItemConnected).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.popperItemConnected).getVisibility());

        // Tapping a row's background opens the details screen for that popper, which shows the
        // same name and short MAC plus text for its colour.
        redHead.findViewById(R.id.popperItemBkg).performClick();
        View info = launched(PopperInfoActivity.class).get().getWindow().getDecorView();
        assertEquals("Red Head", text(info, R.id.popper_info_name));
        assertEquals("EE01", text(info, R.id.popper_info_mac));
        assertEquals("Fresh and Salt Water", text(info, R.id.popper_info_works_best));
        assertTrue(text(info, R.id.popper_info_details).startsWith("A red head"));
    }

    @Test
    public void videoParamsSaveAndResetReachTheNextConnection() throws Exception {
        // The stub must be up before connecting; in finally the manager is stopped before the stub
        // closes.
        PopperDeviceStub device = new PopperDeviceStub();
        try {
            UserManager.getInstance().connectToPopper();
            // 600 is the bitrate the stub receives on a connection made before any parameters are
            // saved.
            await(() -> UserManager.getInstance().isPopperConnected() && device.bitrate == 600);

            VideoParamsActivity activity = Robolectric.buildActivity(VideoParamsActivity.class).setup().get();
            // The form opens with the current values, GOP size 1 and bitrate 600.
            assertEquals("1", text(activity.getWindow().getDecorView(), R.id.gop_size_edit_text));
            assertEquals("600", text(activity.getWindow().getDecorView(), R.id.bitrate_edit_text));
            ((EditText) activity.findViewById(R.id.gop_size_edit_text)).setText("5");
            ((EditText) activity.findViewById(R.id.bitrate_edit_text)).setText("1500");
            ((EditText) activity.findViewById(R.id.quant_edit_text)).setText("30");
            ((EditText) activity.findViewById(R.id.interval_edit_text)).setText(""); // the default, 1
            // Each new connection stamps a new connection time; a manager stopped before it is
            // connected would start its receivers afterwards.
            final Calendar first = UserManager.getInstance().getPopperConnectionTime();
            // Saving closes the screen and reconnects; the await passes only when the stub has the
            // new values and a new connection time has been stamped.
            activity.findViewById(R.id.save_btn).performClick();
            assertTrue(activity.isFinishing());
            // The connection time is compared by identity, so any new Calendar object counts as a
            // new connection.
            await(() -> device.gopSize == 5 && device.bitrate == 1500 && device.quantParam == 30 && device.idrInterval == 1
                    && UserManager.getInstance().isPopperConnected() && UserManager.getInstance().getPopperConnectionTime() != first);

            final Calendar second = UserManager.getInstance().getPopperConnectionTime();
            // Reset brings back GOP size 1, bitrate 600 and quant 0, and reconnects once more.
            Robolectric.buildActivity(VideoParamsActivity.class).setup().get().findViewById(R.id.reset_btn).performClick();
            await(() -> device.gopSize == 1 && device.bitrate == 600 && device.quantParam == 0
                    && UserManager.getInstance().isPopperConnected() && UserManager.getInstance().getPopperConnectionTime() != second);
            // The manager's own bitrate is back at 600 as well.
            assertEquals(600, UserManager.getInstance().getBitrate());
        } finally {
            UserManager.getInstance().getPopperManager().stop();
            device.close();
        }
    }

    @Test
    public void aboutUsPrivacyAndProductVideo() {
        // The about screen shows the app version, and its terms button starts a VIEW intent for
        // the activity's URL.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 2.4.1", text(about.getWindow().getDecorView(), R.id.aboutUsActVersion));
        about.findViewById(R.id.aboutUsAcrTermsBtn).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(about.URL, terms.getDataString());

        // The privacy screen only needs to build and show without throwing.
        Robolectric.buildActivity(PrivacyActivity.class).setup();

        // The video screen loads the product video with JavaScript enabled, and its back button
        // finishes the activity.
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        WebView webView = video.findViewById(R.id.web_view);
        assertEquals("https://www.youtube.com/watch?v=VjtMl7kNH34", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        video.findViewById(R.id.back_btn).performClick();
        assertTrue(video.isFinishing());
    }

    /**
     * Stores a popper by MAC and colour alone, leaving the firmware version unset.
     */
    private static void addPopper(String mac, String color) {
        Popper popper = new Popper();
        popper.setMacAddress(mac);
        popper.setColor(color);
        popper.addPopperIfNewToDbElseUpdate();
    }
}
