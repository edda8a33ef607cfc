// Stand-in for OneSignal's 4.x OSNotificationOpenedResult: the notification a user tapped.
// Written from this app's calls.
package com.onesignal;

public class OSNotificationOpenedResult
{
    private final OSNotification notification;

    public OSNotificationOpenedResult(OSNotification notification)
    {
        this.notification = notification;
    }

    public OSNotification getNotification() { return notification; }
}
