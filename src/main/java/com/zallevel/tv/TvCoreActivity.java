/*
 * The native library "main" calls back into this activity. The library is loaded when the class
 * loads. The activity registers itself as the callback observer in onCreate and removes itself in
 * onDestroy. Through it the native side switches to fullscreen in a chosen orientation, closes the
 * app, and receives the real screen size and density through a pointer it supplies. The first two
 * calls hop onto the UI thread before they touch the window or the activity.
 */
package com.zallevel.tv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * The activity that the native TV core drives. NativeMedia starts it; it registers with the
 * native core in onCreate and unregisters in onDestroy.
 */
public class TvCoreActivity extends Activity implements ITVCoreCallBackObserver
{
    private static final String TAG = "TvCore";

    static
    {
        // This runs once, when the class is first used, so the library is present before any
        // native method below can be called.
        System.loadLibrary( "main" );
    }

    public native static void setCallBackTV( ITVCoreCallBackObserver obj );
    public native static void removeCallBackTV();
    public native static void setScreenParams( long ptr, int width, int height, int dpi );

    /**
     * Info-level log under the "TvCore" tag, which is the tag the tests read back.
     */
    public static void MPLOG( String msg )
    {
        Log.i( TAG, msg );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Registered only after the base onCreate has run.
        setCallBackTV( this );
    }

    @Override
    protected void onDestroy()
    {
        // The observer is removed before the base teardown runs.
        removeCallBackTV();
        super.onDestroy();
    }

    @Override
    public void setFullscreen( final int portrait )
    {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                // Any nonzero value means portrait and 0 means landscape; for example, 1 gives
                // SCREEN_ORIENTATION_PORTRAIT.
                setRequestedOrientation( portrait != 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                                       : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }
        } );
    }

    @Override
    public void postExit()
    {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Finishes this activity and the ones below it in the task that share its
                // affinity.
                finishAffinity();
            }
        } );
    }

    @Override
    public void obtainScreenParams( long ptr )
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the full display, including system bars; for example, 720x1280 at
        // 320 dpi.
        getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
        // ptr is handed back unchanged together with the width, height and dpi.
        setScreenParams( ptr, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi );
    }
}
