/*
 * Turns an interface name into a new object built around the given activity; only one name is
 * recognised.
 */
package com.zallevel.tv;

import android.util.Log;

public class ModuleManager {
    public static String TAG = "ModuleManager";

    static Object CreateObject(String interfaceName, TvCoreActivity main, long nativePointer)
    {
        // The match is exact and case-sensitive, and a null interfaceName throws
        // NullPointerException here.
        if(interfaceName.equals("IGCMPushNotificator"))
        {
            Log.i(TAG, "Creating IGCMPushNotificator FCMPushNotificator");
            return new FCMPushNotificator(main);
        }

        // Any other name yields null, so callers must check the result.
        return null;
    }
}
