package com.valmerix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmerix.activity.HomeActivity;

/**
 * Reminds the user to complete the profile: a notification that opens the Profile page of the
 * home screen.
 */
public class EditProfileReminder extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(context, MyNotificationPublisher.class)
                .putExtra("intent", new Intent(context, HomeActivity.class).putExtra("tab_index", 2))
                .putExtra("title", "Complete your profile")
                .putExtra("text", "Add your city, institution and photo so friends can find you."));
    }
}
