package com.valmerix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.valmerix.service.AutoEnrollReceiver;
import com.valmerix.service.MyNotificationPublisher;
import com.valmerix.util.AppUtils;

/**
 * After an enrolment, cancels the reminders that ask the user to pick courses: the
 * "Don't miss out on learning" notification (687) and the category auto-enrolment (786).
 */
public class AlarmCancelTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public AlarmCancelTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AppUtils.cancelAlarms(context, MyNotificationPublisher.class, 687);
        AppUtils.cancelAlarms(context, AutoEnrollReceiver.class, 786);
        return null;
    }
}
