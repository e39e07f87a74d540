package com.valmerix.viewmodels;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

/**
 * One provider row read as a value: loaded while observed, and loaded again each time the
 * provider notifies a change of the row. Emits null while the row does not exist.
 */
abstract class RowLiveData<T> extends LiveData<T> {
    private final ContentResolver resolver;
    private final Uri uri;
    private final String column;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };

    RowLiveData(Context context, Uri uri, String column) {
        this.resolver = context.getContentResolver();
        this.uri = uri;
        this.column = column;
    }

    /** Turns the stored JSON of the row into the value. */
    abstract T parse(String json);

    private void load() {
        String json = null;
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                json = cursor.getString(0);
            cursor.close();
        }
        setValue(json == null ? null : parse(json));
    }

    @Override
    protected void onActive() {
        resolver.registerContentObserver(uri, false, observer);
        load();
    }

    @Override
    protected void onInactive() {
        resolver.unregisterContentObserver(observer);
    }
}
