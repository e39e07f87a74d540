package com.valmerix.sqlite;

import android.net.Uri;

/**
 * Cached server answers by key (cache_key, cache_string).
 */
public final class CacheContract {

    public static final class CacheEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "cache");
    }
}
