package com.zallevel.tv;

/**
 * Package-private, so only classes in com.zallevel.tv can implement it.
 */
interface ITVCoreCallBackObserver {
    void setFullscreen(int portrait);
    void postExit();
    void obtainScreenParams(long ptr);
}
