package com.zallevel.tv;

import android.util.Log;

public class ModuleManager {
    public static String TAG = "ModuleManager";

    static Object CreateObject(String _nativePushNotificators, TvCoreActivity main, long nativePointer)
    {
        // Case-sensitive exact match; a null name throws NullPointerException.
        if(_nativePushNotificators.equals("IGCMPushNotificator"))
        {
            Log.i(TAG, "Creating IGCMPushNotificator FCMPushNotificator");
            return new FCMPushNotificator(main);
        }

        // Any other name yields null.
        return null;
    }
}
