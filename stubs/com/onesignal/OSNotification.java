// Stand-in for OneSignal's 4.x OSNotification: one push notification. Written from this app's calls.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotification
{
    private final String notificationId;
    private final String title;
    private final String body;
    private final JSONObject additionalData;

    public OSNotification(String notificationId, String title, String body, JSONObject additionalData)
    {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public String getNotificationId() { return notificationId; }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public JSONObject getAdditionalData() { return additionalData; }

    @Override
    public String toString()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("notificationId", notificationId);
            json.put("title", title);
            json.put("body", body);
            json.put("additionalData", additionalData);
        }
        catch (JSONException ignored)
        {
        }
        return "OSNotification" + json;
    }
}
