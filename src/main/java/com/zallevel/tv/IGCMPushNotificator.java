/*
 * Declares a single call that begins registration; ModuleManager builds an FCMPushNotificator when
 * asked for this name.
 */
package com.zallevel.tv;

interface IGCMPushNotificator {
    void startRegister();
}
