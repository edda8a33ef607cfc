// Stand-in for OneSignal's 4.x OSNotificationReceivedEvent: a notification that arrived, which the
// handler completes with the notification to display (or null for none). Written from this app's calls.
package com.onesignal;

public class OSNotificationReceivedEvent
{
    private final OSNotification notification;
    private boolean completed;
    private OSNotification completedNotification;

    public OSNotificationReceivedEvent(OSNotification notification)
    {
        this.notification = notification;
    }

    public OSNotification getNotification() { return notification; }

    public synchronized void complete(OSNotification toDisplay)
    {
        if (completed)
            return;
        completed = true;
        completedNotification = toDisplay;
    }

    synchronized boolean isCompleted() { return completed; }

    synchronized OSNotification getCompletedNotification() { return completedNotification; }
}
