package com.valmerix.callback;

import android.view.View;

/**
 * Tap on a row of a list: the view tapped and its position in the list.
 */
public interface ItemClickCallback {
    void onItemClick(View view, int position);
}
