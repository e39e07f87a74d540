package com.valmerix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView for a bottom sheet: while the list can still scroll up, the sheet does not take the
 * drag, so the list scrolls instead of the sheet closing.
 */
public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(canScrollVertically(-1));
        return super.onTouchEvent(event);
    }
}
