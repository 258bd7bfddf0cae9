/*
 * Push registration needs this activity only so that the listener can be tied to it. startRegister
 * asks FirebaseMessaging for this device's token. The outcome, the token or the failure, goes to
 * MPLOG and nowhere else.
 */
package com.zallevel.tv;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The push module that ModuleManager makes: it asks Firebase Cloud Messaging for this device's
 * registration token and logs it.
 */
class FCMPushNotificator implements IGCMPushNotificator
{
    private final TvCoreActivity mMain;

    FCMPushNotificator( TvCoreActivity main )
    {
        mMain = main;
    }

    @Override
    public void startRegister()
    {
        // Passing the activity ties the completion listener to it, so the result is handled on
        // that activity's UI thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener( mMain, new OnCompleteListener<String>() {
            @Override
            public void onComplete( Task<String> task ) {
                // isSuccessful is false when the task failed or was cancelled, and in the
                // cancelled case getException can be null.
                if( task.isSuccessful() )
                {
                    TvCoreActivity.MPLOG( "FCMPushNotificator: token: " + task.getResult() );
                }
                else
                {
                    TvCoreActivity.MPLOG( "FCMPushNotificator: Error: " + task.getException() );
                }
            }
        } );
    }
}
