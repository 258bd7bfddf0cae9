/*
 * Shows a full-screen surface and decodes video onto it with a MediaCodecWrapper that the native
 * library drives through the observer callbacks registered in onCreate. Native code first calls
 * onSetMediaType to build a decoder bound to the current surface. It then pushes data with
 * onSendSample, advances and displays output with onUpdate and onRender, polls the queue-size
 * queries, and tears the decoder down with onCloseMediaCodec. mLock guards the decoder wrapper,
 * and mViewLock guards the surface view, its layout params and the static surface that the
 * SurfaceHolder callbacks maintain. Any caught failure sets mIsErrorState, which makes later codec
 * calls return failure codes until onCloseMediaCodec clears it.
 */
package tv.parent.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zallevel.tv.TvCoreActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NativeMedia extends Activity implements IEngineCallBackObserver, MediaCodecWrapper.OutputFormatChangedListener
{

    /**
     * Pairs a sample buffer with its presentation time in microseconds.
     */
    class Frame
    {
        public ByteBuffer mBuffer;
        public long mTimeStampUs;


        Frame( ByteBuffer buffer, long timeUs )
        {
            mBuffer = buffer;
            mTimeStampUs = timeUs;
        }
    }


    private static final String TAG = "NativeMedia";
    private MediaCodecWrapper mCodecWrapper = null;

    private SurfaceView mSurfaceView = null;
    /**
     * Static so getStatSurface can hand it out without an instance; it is null before
     * surfaceCreated and after surfaceDestroyed.
     */
    private static Surface m_statSurface = null;

    private SurfaceHolder mSurfaceHolder = null;

    private FrameLayout mFrameLayout;
    private FrameLayout.LayoutParams mSurfaceParams;

    /**
     * Window brightness in the range 0..1, derived from the percentage given to onSetBrightness.
     */
    private float mBrightness = 0.5f;

    /**
     * Sticky failure flag: once set, decoder calls return -1 or false until onCloseMediaCodec
     * resets it.
     */
    private boolean mIsErrorState = false;
    /**
     * mLock serialises every use and replacement of mCodecWrapper, while mViewLock covers the
     * surface and layout state; code that needs both takes mLock first.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();
    private ReadWriteLock mViewLock = new ReentrantReadWriteLock();

    private Intent mIntent;

    // Loads the 'main' native library on class initialization.
    static
    {
        System.loadLibrary( "main" );
    }


    /**
     * Registers this activity for output-format changes on whatever wrapper exists when the UI
     * thread gets to it; the write lock keeps the wrapper from being swapped during registration.
     */
    private void setMediaTypeObserver()
    {
        mLock.writeLock().lock();

        try
        {
            Log.d( TAG, "Debug: setMediaTypeObserver()" );
            if( null != mCodecWrapper )
            {
                mCodecWrapper.setOutputFormatChangedListener( this, null );
            }
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: setMediaTypeObserver: Error: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }


    /**
     * onCreate registers this activity so native code can invoke the on* callbacks, and onDestroy
     * unregisters it.
     */
    public native static void setCallBackNM( IEngineCallBackObserver obj );
    public native static void removeCallBackNM();
    
    /**
     * Builds a black full-screen FrameLayout holding a centred SurfaceView, makes it the content
     * view and tracks the surface through holder callbacks. Each call creates a new SurfaceView,
     * replacing the previous content view. It runs from onCreate and, on the UI thread, from
     * onCloseMediaCodec when a new surface is requested.
     */
    private void initView()
    {
        mViewLock.writeLock().lock();
        try
        {
            mSurfaceView = new SurfaceView( this );
            mSurfaceParams = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mSurfaceParams.gravity = Gravity.CENTER;

            mSurfaceView.setLayoutParams( mSurfaceParams );


            mFrameLayout = new FrameLayout( this );
            mFrameLayout.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );

            mFrameLayout.setAlpha( 1.0f );
            mFrameLayout.setBackgroundColor( Color.BLACK );

            mFrameLayout.addView( mSurfaceView );

            setContentView( mFrameLayout );

            mSurfaceHolder = mSurfaceView.getHolder();

            mSurfaceHolder.addCallback( new SurfaceHolder.Callback()
            {
                @Override
                public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
                {
                    TvCoreActivity.MPLOG("NativeMedia: surfaceChanged format=" + format + ", width=" + width + ", height=" + height );
                    // Refreshes the surface reference on size or format changes, so onSetMediaType
                    // always binds to the holder's current surface.
                    m_statSurface = holder.getSurface();
                }

                @Override
                public void surfaceCreated( SurfaceHolder holder )
                {
                    TvCoreActivity.MPLOG("NativeMedia: surfaceCreated");
                    Log.i(TAG, "SurfaceCreated");

                    m_statSurface = holder.getSurface();
                }

                @Override
                public void surfaceDestroyed( SurfaceHolder holder )
                {
                    TvCoreActivity.MPLOG("NativeMedia: surfaceDestroyed");
                    Log.i(TAG, "SurfaceDestroyed");
                    // Under mViewLock, so onSetMediaType never sees it cleared between check and use.
                    mViewLock.writeLock().lock();
                    try {
                        m_statSurface = null;
                    }
                    finally {
                        mViewLock.writeLock().unlock();
                    }
                }
            } );
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: initView: Error: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally {
            mViewLock.writeLock().unlock();
        }

    }

    /**
     * value is a percentage, e.g. 75 becomes 0.75f. Window attributes are changed on the UI
     * thread, and the runnable reads mBrightness when it runs, so rapid calls apply the newest
     * value.
     */
    @Override
    public void onSetBrightness( int value)
    {

        try
        {
            mBrightness = value / 100.0f;

            runOnUiThread( new Runnable(){

                @Override
                public void run() {
                    try
                    {
                        // The window's existing attributes are fetched and modified so that only
                        // screenBrightness changes.
                        WindowManager.LayoutParams params = getWindow().getAttributes();

                        Log.i( TAG, "Brightness: " + params.screenBrightness + " -> " + mBrightness );

                        params.screenBrightness = mBrightness;

                        getWindow().setAttributes( params );
                    }catch (Throwable t) {
                        TvCoreActivity.MPLOG("NativeMedia: onSetBrightness2: Error: Exception: " + t.toString());
                        mIsErrorState = true;
                    }
                }
            } );
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onSetBrightness: Error: Exception: " + t.toString());
            mIsErrorState = true;
        }
    }

    /**
     * Resizes the centred SurfaceView to the given pixel size; non-positive sizes are ignored,
     * though the finally block still releases the lock.
     */
    @Override
    public void onSetSurfaceSize(int width, int height, int rotation)
    {
        mViewLock.writeLock().lock();
        try
        {
            if( ( width <= 0 ) || (height <= 0 ) )
            {
                return;
            }

            Log.i( TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation );

            if( rotation > 0 )
            {
                // Rotated: the old height becomes the width, the height keeps the aspect ratio
                int rotatedHeight = (int)( height / ((double)width / height) );
                // With 1920x1080 and rotation 1, rotatedHeight is (int)(1080 / 1.777…) = 607,
                // giving 1080x607.
                width = height;
                height = rotatedHeight;
            }

            Log.i( TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation );


            // New params are built here under the lock, but the UI-thread runnable reads the field
            // when it runs, so a later call may already have replaced it.
            mSurfaceParams = new FrameLayout.LayoutParams( width, height);
            mSurfaceParams.gravity = Gravity.CENTER;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Retakes the view lock on the UI thread so the layout change cannot overlap
                    // initView replacing mSurfaceView.
                    mViewLock.writeLock().lock();
                    try
                    {
                        mSurfaceView.setLayoutParams( mSurfaceParams );
                    }catch (Throwable t) {
                        TvCoreActivity.MPLOG("NativeMedia: onSetSurfaceSize2: Error: Exception: " + t.toString());
                        mIsErrorState = true;
                    }
                    finally {
                        mViewLock.writeLock().unlock();
                    }
                }
            });
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onSetSurfaceSize: Error: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally {
            mViewLock.writeLock().unlock();
        }
    }


    /**
     * Returns the current surface or null when none exists; the value can change at any time on
     * the UI thread.
     */
    public static Surface getStatSurface()
    {
        return m_statSurface;
    }


    /**
     * Replaces any existing decoder with one for the given MIME type, size and SPS/PPS, rendering
     * to the current surface. It returns 0 on success, -1 if already in error state, -4 with no
     * surface, -8 with an invalid surface, -5 if creation throws, -7 if the wrapper is null and -3
     * on any other exception. An existing wrapper is released before the checks, so after any
     * failure no decoder remains.
     */
    @Override
    public int onSetMediaType( String type, int width, int height, ByteBuffer sps, ByteBuffer pps )
    {
        if(mIsErrorState){
            TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: Error: state!!!");
            return -1;
        }

        mLock.writeLock().lock();
        try
        {
            TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: " + type + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + "\r\n pps: " + pps.toString());

            if( null != mCodecWrapper )
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
            }

            MediaFormat format = MediaFormat.createVideoFormat(type, width, height);

            // csd-0 and csd-1 are the MediaFormat keys for codec-specific data, holding the SPS
            // and PPS for H.264.
            format.setByteBuffer( "csd-0", sps );
            format.setByteBuffer( "csd-1", pps );

            // Lock order here is mLock then mViewLock; any new code needing both must follow it to
            // avoid deadlock.
            mViewLock.writeLock().lock();
            try {
                // The early returns still run both finally blocks, releasing mViewLock and then
                // mLock.
                if (m_statSurface == null){
                    TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: Error: surface is null");
                    return -4;
                }

                if(!m_statSurface.isValid()) {
                    TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: Error: surface is invalid");
                    return -8;
                }
                mCodecWrapper = MediaCodecWrapper.fromVideoFormat( format, m_statSurface );
            }catch (Throwable t) {
                TvCoreActivity.MPLOG("NativeMedia: onSetMediaType2: Error: Exception: " + t.toString());
                mIsErrorState = true;
                return -5;
            }
            finally {
                mViewLock.writeLock().unlock();

            }

            if( null == mCodecWrapper ) {
                return -7;
            }else{
                TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: media codec is ready");

            }

            // Listener registration is posted to the UI thread, where setMediaTypeObserver waits
            // for mLock until this method releases it. By then the wrapper may have been replaced
            // or closed, which its null check tolerates.
            runOnUiThread( new Runnable(){

                @Override
                public void run()
                {
                    setMediaTypeObserver();
                }
            } );

            return 0;
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onSetMediaType: Error: Exception: " + t.toString());
            mIsErrorState = true;
            return -3;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Hands the first length bytes of buffer to the decoder with the given timestamp, returning
     * false when no decoder exists, the error state is set, or writing throws. Any exception also
     * sets the error state.
     */
    @Override
    public boolean onSendSample( ByteBuffer buffer, int length, long timeUs )
    {

        mLock.writeLock().lock();
        try
        {
            if( mCodecWrapper == null )
            {
                TvCoreActivity.MPLOG("NativeMedia: onSendSample: Error: mCodecWrapper is empty!!!");
                return false;
            }

            if(mIsErrorState){
                TvCoreActivity.MPLOG("NativeMedia: onSendSample: Error: state!!!");
                return false;
            }

            try
            {
                ((Buffer) buffer).rewind();
                ((Buffer) buffer).limit( length );

            return mCodecWrapper.writeSample( buffer, null, timeUs );
            }
            catch ( MediaCodec.CryptoException e )
            {
                TvCoreActivity.MPLOG("NativeMedia: onSendSample: MediaCodec.CryptoException: " + e.toString() );
                mIsErrorState = true;
                return false;
            }catch (Throwable t) {
                TvCoreActivity.MPLOG("NativeMedia: onSendSample: Exception: " + t.toString() );
                mIsErrorState = true;
                return false;
            }
        }
        finally
        {
            mLock.writeLock().unlock();
        }
    }


    /**
     * Reports the wrapper's output queue size, or -1 without a decoder, in error state, or after
     * an exception (which also sets the error state).
     */
    @Override
    public int onGetOutputQueueSize()
    {
        mLock.writeLock().lock();
        try {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                return mCodecWrapper.getOutputQueueSize();
            }
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onGetOutputQueueSize: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally {
            mLock.writeLock().unlock();
        }

        return -1;
    }

    /**
     * Same pattern as the output queue query: the wrapper's input space, or -1 on any failure.
     */
    @Override
    public int onGetInputSpaceSize()
    {
        mLock.writeLock().lock();

        try {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                return mCodecWrapper.getInputSpaceSize();
            }
        }
        catch (Throwable t)
        {
            TvCoreActivity.MPLOG("NativeMedia: onGetInputSpaceSize: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return -1;
    }

    /**
     * The wrapper's input queue capacity, or -1 when no usable decoder exists.
     */
    @Override
    public int onGetInputQueueCapacity()
    {
        mLock.writeLock().lock();

        try {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                return mCodecWrapper.getInputQueueCapacity();
            }
        }
        catch (Throwable t)
        {
            TvCoreActivity.MPLOG("NativeMedia: onGetInputQueueCapacity: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return -1;
    }

    /**
     * Passes through the wrapper's format-changed value, or -1 without a usable decoder; unlike
     * its neighbours, this method has no exception handling.
     */
    @Override
    public int onGetOutputFormatChanged()
    {

        int ans = -1;

        mLock.writeLock().lock();
        if( mCodecWrapper != null && !mIsErrorState)
        {
            ans = mCodecWrapper.getOutputFormatChanged();
        }
        mLock.writeLock().unlock();
        return ans;
    }

    @Override
    public int onGetOutputBuffersChanged()
    {
        int ans = -1;

        // The only method taking the read lock: it can overlap other readers but still waits for
        // any writer such as onSetMediaType.
        mLock.readLock().lock();
        if( mCodecWrapper != null && !mIsErrorState )
        {
            ans = mCodecWrapper.getOutputBuffersChanged();
        }
        mLock.readLock().unlock();
        return ans;
    }

    @Override
    public int onGetOutputQueueCapacity()
    {
        mLock.writeLock().lock();

        try {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                return mCodecWrapper.getOutputQueueCapacity();
            }
        }
        catch (Throwable t)
        {
            TvCoreActivity.MPLOG("NativeMedia: onGetOutputQueueCapacity: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return -1;
    }

    /**
     * Advances the decoder, passing skip > 0 as a boolean; it returns 0 on success, -1 with no
     * usable decoder and -2 if the wrapper throws.
     */
    @Override
    public int onUpdate( int skip)
    {
        mLock.writeLock().lock();
        try
        {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                mCodecWrapper.update( skip > 0 );
            }
            else
            {
                return -1;
            }
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onUpdate: Exception: " + t.toString());
            mIsErrorState = true;
            return -2;
        }
        finally {
            mLock.writeLock().unlock();
        }

        return 0;
    }

    /**
     * Asks the wrapper to render a sample; it does nothing without a usable decoder.
     */
    @Override
    public void onRender()
    {
        mLock.writeLock().lock();
        try
        {
            if( mCodecWrapper != null && !mIsErrorState)
            {
                mCodecWrapper.renderSample( true );
            }
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onRender: Exception: " + t.toString());
            mIsErrorState = true;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Releases the decoder and, when needReInitSurface is nonzero, rebuilds the view on the UI
     * thread. That new SurfaceView yields a fresh surface through the holder callbacks before the
     * next onSetMediaType. The finally block clears the error flag even when release throws, so
     * decoding can be restarted.
     */
    @Override
    public void onCloseMediaCodec(int needReInitSurface)
    {
        mLock.writeLock().lock();
        try
        {
            Log.i( TAG, "Close MediaCodec" );

            if( mCodecWrapper != null )
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
                mIsErrorState = false;
            }

            if( needReInitSurface != 0 )
            {
                // Action for new start video and new surface
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initView();
                    }
                });
            }
        }catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: onCloseMediaCodec: Exception: " + t.toString());
        }
        finally {
            mIsErrorState = false;
            mLock.writeLock().unlock();
        }
    }


    /**
     * Request code 1 ties this launch to finishActivity(1) in finishMe.
     */
    void startMe()
    {
        startActivityForResult( mIntent, 1 );
    }

    void finishMe()
    {
        TvCoreActivity.MPLOG("NativeMedia: finishMe");
        finishActivity( 1 );
        finish();
    }

    /**
     * On a fresh start it builds the view, registers with native code and launches TvCoreActivity.
     * A non-null saved state means the activity was recreated, so it finishes instead and never
     * re-registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            Log.i( TAG, "onCreate - start" );

            if( savedInstanceState == null)
            {
                initView();

                setCallBackNM( this );

                mIntent = new Intent( getApplicationContext(), TvCoreActivity.class );
                startMe();
            }
            else
            {
                finishMe();
                Log.i( TAG, "onCreate - exit" );
            }
            Log.i( TAG, "onCreate - end" );
        }catch (Throwable t) {
            Log.e( TAG, "Error: Exception!!!" );
            t.printStackTrace();
            mIsErrorState = true;
        }
    }

    @Override
    protected void onPause()
    {
        Log.i( TAG, "onPause" );
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i( TAG, "onResume" );
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        Log.i( TAG, "onStop" );
        super.onStop();
    }

    /**
     * Unregisters from native code before releasing the decoder, both under mLock, so no callback
     * can reach a wrapper mid-release.
     */
    @Override
    protected void onDestroy()
    {
        Log.i( TAG, "onDestroy" );

        mLock.writeLock().lock();
        try
        {
            removeCallBackNM();
            if( mCodecWrapper != null )
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
            }
        }catch (Throwable t) {
            Log.e( TAG, "Error: Exception!!!" );
            t.printStackTrace();
            mIsErrorState = true;
        }
        finally {
            mLock.writeLock().unlock();
        }

        super.onDestroy();
    }


    /**
     * Sets the sticky error state; only onCloseMediaCodec clears it.
     */
    @Override
    public void error() {
        mIsErrorState = true;
    }

    /**
     * Only logs the new output format and its MIME type; decoding state is unaffected unless
     * reading the format throws.
     */
    @Override
    public void outputFormatChanged( MediaCodecWrapper sender, MediaFormat newFormat) {
        try
        {
            String mimeType = newFormat.getString( MediaFormat.KEY_MIME);
            Log.d( TAG, String.format( "Debug: detected new format: MimeType is %s \r\nFormat: %s", mimeType, newFormat.toString()) );
        } catch (Throwable t) {
            TvCoreActivity.MPLOG("NativeMedia: outputFormatChanged: Exception: " + t.toString());
            mIsErrorState = true;
        }
    }

}
