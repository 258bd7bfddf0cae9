/*
 * Stand-in for the Firebase Cloud Messaging client, whose servers can't be reached here, with
 * only the members that FCMPushNotificator calls. getToken() completes at once with a token made
 * at random, the same for the whole run.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>(TOKEN, null);
    }
}
