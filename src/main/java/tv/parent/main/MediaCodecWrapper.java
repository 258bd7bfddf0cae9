/*
 * One MediaCodec video decoder is driven in synchronous mode. Each update call drains, without
 * blocking, every input index and every output event the codec offers at that moment. Free input
 * indices and decoded-frame indices are kept in FIFO order. writeSample fills the oldest free
 * input and renderSample releases the oldest frame, so neither finds anything until update has
 * run. The format and buffer change counters are never reset. stopAndRelease ends all use of the
 * decoder.
 */
package tv.parent.main;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A video decoder over MediaCodec in synchronous mode that renders onto a surface. update polls
 * the decoder without waiting and keeps the free input buffers and the decoded frames in queues.
 */
public class MediaCodecWrapper
{
    public interface OutputFormatChangedListener
    {
        void outputFormatChanged( MediaCodecWrapper sender, MediaFormat newFormat );
    }

    private final MediaCodec mDecoder;
    /**
     * Each index here is owned by this wrapper from its dequeue until it is queued or released,
     * and it must go back to the codec exactly once.
     */
    private final Queue<Integer> mAvailableInputBuffers = new ArrayDeque<>();
    private final Queue<Integer> mAvailableOutputBuffers = new ArrayDeque<>();
    /**
     * Reused for every dequeueOutputBuffer, so after update it only holds the last event's info.
     */
    private final MediaCodec.BufferInfo mOutputBufferInfo = new MediaCodec.BufferInfo();

    private OutputFormatChangedListener mOutputFormatChangedListener = null;
    private Handler mOutputFormatChangedHandler = null;
    /**
     * These grow by one per event and are never reset, so a caller sees a change when the value
     * differs from the one it last read.
     */
    private int mOutputFormatChanged = 0;
    private int mOutputBuffersChanged = 0;

    private MediaCodecWrapper( MediaCodec decoder )
    {
        mDecoder = decoder;
    }

    /**
     * A started decoder for the format's MIME type that renders on surface, or null when no
     * decoder can be made for that type.
     */
    static MediaCodecWrapper fromVideoFormat( MediaFormat format, Surface surface )
    {
        MediaCodec decoder;
        try
        {
            // The MIME type is, for example, "video/avc". IOException means no codec could be made
            // for it, and IllegalArgumentException means the type is malformed.
            decoder = MediaCodec.createDecoderByType( format.getString( MediaFormat.KEY_MIME ) );
        }
        catch ( IOException | IllegalArgumentException e )
        {
            return null;
        }
        // Exceptions from configure or start are not caught here and reach the caller.
        decoder.configure( format, surface, null, 0 );
        decoder.start();
        return new MediaCodecWrapper( decoder );
    }

    /**
     * With a null handler the listener is called directly, else through the handler.
     */
    void setOutputFormatChangedListener( OutputFormatChangedListener listener, Handler handler )
    {
        mOutputFormatChangedListener = listener;
        mOutputFormatChangedHandler = handler;
    }

    void update( boolean skip )
    {
        int index;
        // A timeout of 0 means no waiting, and the loop ends at the first negative result.
        while( ( index = mDecoder.dequeueInputBuffer( 0 ) ) >= 0 )
        {
            mAvailableInputBuffers.add( index );
        }

        // Only INFO_TRY_AGAIN_LATER ends the loop. The other negative codes are handled below and
        // draining goes on.
        while( ( index = mDecoder.dequeueOutputBuffer( mOutputBufferInfo, 0 ) ) != MediaCodec.INFO_TRY_AGAIN_LATER )
        {
            if( index >= 0 )
            {
                if( skip )
                {
                    // When skipping, each frame is released unrendered at once, so the frame queue
                    // stays empty.
                    mDecoder.releaseOutputBuffer( index, false );
                }
                else
                {
                    mAvailableOutputBuffers.add( index );
                }
            }
            else if( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
            {
                mOutputFormatChanged++;
                // The new format is read right away and passed on.
                notifyOutputFormatChanged( mDecoder.getOutputFormat() );
            }
            else if( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
            {
                mOutputBuffersChanged++;
            }
        }
    }

    private void notifyOutputFormatChanged( final MediaFormat format )
    {
        // The listener is copied to a local, so a posted task uses the listener set when the event
        // happened, even if it is replaced later.
        final OutputFormatChangedListener listener = mOutputFormatChangedListener;
        if( listener == null )
        {
            return;
        }
        if( mOutputFormatChangedHandler == null )
        {
            // Without a handler the call happens synchronously, inside update, on the caller's
            // thread.
            listener.outputFormatChanged( this, format );
            return;
        }
        mOutputFormatChangedHandler.post( new Runnable() {
            @Override
            public void run() {
                listener.outputFormatChanged( MediaCodecWrapper.this, format );
            }
        } );
    }

    /**
     * Copies input's remaining bytes into the oldest free input buffer and queues it; false when
     * no input buffer is free.
     */
    boolean writeSample( ByteBuffer input, MediaCodec.CryptoInfo crypto, long presentationTimeUs )
    {
        // poll gives null when update has gathered no free input.
        Integer index = mAvailableInputBuffers.poll();
        if( index == null )
        {
            return false;
        }

        ByteBuffer buffer = mDecoder.getInputBuffer( index );
        // The size is read before put, because put moves input's position up to its limit.
        int size = input.remaining();
        // clear sets the position to 0 so the sample starts at offset 0. put throws
        // BufferOverflowException when the sample is larger than the buffer.
        buffer.clear();
        buffer.put( input );

        if( crypto == null )
        {
            mDecoder.queueInputBuffer( index, 0, size, presentationTimeUs, 0 );
        }
        else
        {
            // In the secure path the byte layout comes from crypto's subsamples, not from size.
            mDecoder.queueSecureInputBuffer( index, 0, crypto, presentationTimeUs, 0 );
        }
        return true;
    }

    /**
     * Releases the oldest decoded frame, onto the surface when render is true.
     */
    void renderSample( boolean render )
    {
        Integer index = mAvailableOutputBuffers.poll();
        if( index != null )
        {
            // With render true the frame goes to the configured surface, and with false it is
            // dropped.
            mDecoder.releaseOutputBuffer( index, render );
        }
    }

    int getInputSpaceSize()
    {
        // This counts only the indices gathered by update and not yet used, not the codec's live
        // state.
        return mAvailableInputBuffers.size();
    }

    int getOutputQueueSize()
    {
        return mAvailableOutputBuffers.size();
    }

    int getInputQueueCapacity()
    {
        // The length of the codec's input buffer array is used as the capacity.
        return mDecoder.getInputBuffers().length;
    }

    int getOutputQueueCapacity()
    {
        return mDecoder.getOutputBuffers().length;
    }

    int getOutputFormatChanged()
    {
        return mOutputFormatChanged;
    }

    int getOutputBuffersChanged()
    {
        return mOutputBuffersChanged;
    }

    void stopAndRelease()
    {
        // stop comes before release; the wrapper cannot be used afterwards.
        mDecoder.stop();
        mDecoder.release();
    }
}
