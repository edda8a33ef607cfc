// Stand-in for OneSignal's 4.x OSDeviceState: the ids of this install. Written from this app's calls.
package com.onesignal;

public class OSDeviceState
{
    private final String userId;
    private final String pushToken;

    OSDeviceState(String userId, String pushToken)
    {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() { return userId; }

    public String getPushToken() { return pushToken; }
}
