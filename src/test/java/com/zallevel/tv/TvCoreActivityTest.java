/*
 * These Robolectric tests cover the native core's activity. They check fullscreen orientation and
 * exit, that the screen metrics land in memory given by address, and that push registration logs
 * its token. Each test builds the activity with setup(), which runs onCreate and so registers the
 * native observer.
 */
package com.zallevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TvCoreActivityTest {

    @Test
    public void fullscreenInTheGivenOrientationAndExit() {
        TvCoreActivity activity = Robolectric.buildActivity(TvCoreActivity.class).setup().get();
        activity.setFullscreen(1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Switching to 0 changes only the orientation, to landscape.
        activity.setFullscreen(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        activity.postExit();
        // The test runs on the main thread, so runOnUiThread executes at once and finishing is
        // already visible.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenParamsReachTheNativeCore() throws Exception {
        // xhdpi is 320 dpi, twice the base density, so 360x640 dp becomes the expected 720x1280
        // pixels.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        TvCoreActivity activity = Robolectric.buildActivity(TvCoreActivity.class).setup().get();
        // 12 bytes hold three ints. A direct buffer in native byte order lets getInt read what
        // native code wrote.
        ByteBuffer params = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
        // The address field holds the direct buffer's native memory address and is only reachable
        // through reflection.
        Field address = Buffer.class.getDeclaredField("address");
        address.setAccessible(true);

        activity.obtainScreenParams(address.getLong(params));
        assertEquals(720, params.getInt(0));
        assertEquals(1280, params.getInt(4));
        assertEquals(320, params.getInt(8));
    }

    @Test
    public void pushRegistrationLogsTheToken() {
        TvCoreActivity activity = Robolectric.buildActivity(TvCoreActivity.class).setup().get();
        // An unknown module name is expected to give null.
        assertNull(ModuleManager.CreateObject("IGCMPushNotificatorX", activity, 0));

        IGCMPushNotificator notificator = (IGCMPushNotificator) ModuleManager.CreateObject("IGCMPushNotificator", activity, 0);
        assertTrue(notificator instanceof FCMPushNotificator);
        notificator.startRegister();
        // This relies on getToken yielding the same token on every call during the run.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // MPLOG logs under the "TvCore" tag.
        assertTrue(ShadowLog.getLogsForTag("TvCore").stream().anyMatch(l -> l.msg.contains(token)));
    }
}
