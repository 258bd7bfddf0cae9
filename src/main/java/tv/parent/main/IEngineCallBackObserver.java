package tv.parent.main;

import java.nio.ByteBuffer;

/**
 * The calls with which the native core drives NativeMedia. error() reports a fault, after which
 * the codec calls fail until onCloseMediaCodec.
 */
public interface IEngineCallBackObserver {
    void onSetBrightness(int value);
    void onSetSurfaceSize(int width, int height, int rotation);
    int onSetMediaType(String type, int width, int height, ByteBuffer sps, ByteBuffer pps);
    boolean onSendSample(ByteBuffer buffer, int length, long timeUs);
    int onGetOutputQueueSize();
    int onGetInputSpaceSize();
    int onGetInputQueueCapacity();
    int onGetOutputFormatChanged();
    int onGetOutputBuffersChanged();
    int onGetOutputQueueCapacity();
    int onUpdate(int skip);
    void onRender();
    void onCloseMediaCodec(int needReInitSurface);
    void error();
}
