/*
 * These Robolectric tests drive NativeMedia, the activity that hosts the video surface, by calling
 * its observer methods directly, as the native core would. A proxy holder is fed to the
 * SurfaceView's callbacks, so each test decides when a surface exists. dropSurface destroys that
 * surface after every test, so the static surface seen through getStatSurface is cleared again.
 * The decode tests open a codec with tiny SPS and PPS buffers, then step through update, send and
 * render, and through the error and close states, where the calls are expected to return -1 or
 * false.
 */
package tv.parent.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zallevel.tv.TvCoreActivity;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh controller and activity.
     */
    private final ActivityController<NativeMedia> controller = Robolectric.buildActivity(NativeMedia.class);
    /**
     * This is the Surface the holder hands out; decode compares it with getStatSurface.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /** Plays the window system's part: a holder that gives a valid surface. */
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);

    /**
     * The first child of the content root is expected to be the frame NativeMedia installs, with
     * the SurfaceView as that frame's first child.
     */
    private FrameLayout frame() {
        return (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private SurfaceView surfaceView() {
        return (SurfaceView) frame().getChildAt(0);
    }

    private void createSurface() {
        // The shadow's fake holder keeps the callbacks NativeMedia registered, and calling
        // surfaceCreated on each one simulates the surface appearing.
        shadowOf(surfaceView()).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(holder));
    }

    private NativeMedia withCodec() {
        NativeMedia activity = controller.setup().get();
        createSurface();
        // 0 is the expected result of opening a codec once a surface exists.
        assertEquals(0, openCodec(activity));
        return activity;
    }

    private static int openCodec(NativeMedia activity) {
        return activity.onSetMediaType("video/avc", 320, 240, ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 103}),
                ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 104}));
    }

    private static boolean send(NativeMedia activity, int length) {
        // length is passed apart from the 8-byte buffer; errorStateUntilClose passes 64 to force a
        // failure.
        return activity.onSendSample(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 101, 1, 2, 3}), length, 0);
    }

    @After
    public void dropSurface() {
        // frame() is null when no content view was set, as in the restore test, where the activity
        // finishes during onCreate.
        if (frame() != null) {
            shadowOf(surfaceView()).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        }
    }

    @Test
    public void start() {
        NativeMedia activity = controller.setup().get();
        assertEquals(Color.BLACK, ((ColorDrawable) frame().getBackground()).getColor());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        // NativeMedia is expected to start TvCoreActivity for a result with request code 1. The
        // intent is resolved through the package manager to check which class it targets.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(TvCoreActivity.class.getName(),
                activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // Started with that same intent, the core activity is expected to stay open.
        TvCoreActivity core = Robolectric.buildActivity(TvCoreActivity.class, started.intent).setup().get();
        assertFalse(core.isFinishing());
    }

    @Test
    public void restoreFinishesAndStartsNothing() {
        // A non-null saved state is expected to make the activity finish at once without starting
        // the core activity.
        NativeMedia activity = controller.create(new Bundle()).get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void brightnessIsAPercentage() {
        NativeMedia activity = controller.setup().get();
        activity.onSetBrightness(30);
        // The value is taken as a percentage: 30 gives a brightness of 0.3.
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
    }

    @Test
    public void surfaceSizeKeepsAspectWhenRotatedAndIgnoresNonPositive() {
        NativeMedia activity = controller.setup().get();
        // For 1920x1080 at 90 degrees the expected size is 1080 wide and 1080*1080/1920 = 607.5,
        // truncated to 607, high, which keeps the 16:9 ratio.
        activity.onSetSurfaceSize(1920, 1080, 90);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(1080, params.width);
        assertEquals(607, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        // A zero width must leave the very same LayoutParams object in place.
        activity.onSetSurfaceSize(0, 1080, 0);
        assertSame(params, surfaceView().getLayoutParams());

        // At rotation 0, 640x480 is expected to be kept exactly as given.
        activity.onSetSurfaceSize(640, 480, 0);
        params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(480, params.height);
    }

    @Test
    public void decode() {
        NativeMedia activity = controller.setup().get();
        // -4 is expected while no surface exists yet.
        assertEquals(-4, openCodec(activity));
        createSurface();
        assertEquals(0, openCodec(activity));
        // The static surface is the one the holder delivered.
        assertSame(surface, NativeMedia.getStatSurface());
        assertTrue(activity.onGetInputQueueCapacity() > 0);
        assertTrue(activity.onGetOutputQueueCapacity() > 0);

        // The first update returns 0 and gathers free input buffers.
        assertEquals(0, activity.onUpdate(0));
        assertTrue(activity.onGetInputSpaceSize() > 0);
        assertTrue(send(activity, 8));
        // The update after one sample is expected to yield one decoded frame and one format
        // change.
        assertEquals(0, activity.onUpdate(0));
        assertEquals(1, activity.onGetOutputQueueSize());
        assertEquals(1, activity.onGetOutputFormatChanged());
        // The format change is logged under the "NativeMedia" tag.
        assertTrue(ShadowLog.getLogsForTag("NativeMedia").stream().anyMatch(l -> l.msg.contains("detected new format")));
        // Rendering releases the single queued frame.
        activity.onRender();
        assertEquals(0, activity.onGetOutputQueueSize());

        assertTrue(send(activity, 8));
        // With skip set to 1, frames are released unrendered, so none are queued.
        assertEquals(0, activity.onUpdate(1));
        assertEquals(0, activity.onGetOutputQueueSize());

        // The surface is dropped here to check that the static surface is cleared; the @After
        // method runs the same drop again.
        dropSurface();
        assertNull(NativeMedia.getStatSurface());
    }

    @Test
    public void errorStateUntilClose() {
        NativeMedia activity = withCodec();
        activity.onUpdate(0);
        // A length of 64, larger than the 8-byte buffer, is expected to fail and put the activity
        // into the error state. After that even a valid 8-byte sample fails.
        assertFalse(send(activity, 64));
        assertFalse(send(activity, 8));
        assertEquals(-1, activity.onUpdate(0));
        assertEquals(-1, activity.onGetInputSpaceSize());
        assertEquals(-1, activity.onGetOutputBuffersChanged());
        // Even reopening the codec fails while in the error state.
        assertEquals(-1, activity.onSetMediaType("video/avc", 320, 240, ByteBuffer.allocate(1), ByteBuffer.allocate(1)));

        // Closing with 0 keeps the current surface and clears the error. Until the codec is
        // reopened the calls return -1, and the new codec's counters start at 0 again.
        activity.onCloseMediaCodec(0);
        assertEquals(-1, activity.onUpdate(0));
        assertEquals(-1, activity.onGetOutputQueueSize());
        assertEquals(0, openCodec(activity));
        assertEquals(0, activity.onGetOutputBuffersChanged());

        // Calling error() directly is expected to enter the same failing state.
        activity.error();
        assertEquals(-1, activity.onGetInputQueueCapacity());
        assertFalse(send(activity, 8));
    }

    @Test
    public void closeWithNewSurface() {
        NativeMedia activity = withCodec();
        SurfaceView old = surfaceView();
        // 1 asks for a new surface, so a different SurfaceView replaces the old one.
        activity.onCloseMediaCodec(1);
        assertNotSame(old, surfaceView());
        assertEquals(-1, activity.onUpdate(0));
    }

    @Test
    public void destroyReleasesCodec() {
        NativeMedia activity = withCodec();
        // Destroying the activity is expected to release the codec, so later calls return -1.
        controller.destroy();
        assertEquals(-1, activity.onGetInputSpaceSize());
    }
}
