package br.com.ixdato.devtrack.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for the device tabs; callers turn on nested scrolling (built in from API 21) so it
 * scrolls inside the pull-to-refresh layout.
 */
public class NestedScrollingList extends ListView {

    public NestedScrollingList(Context context) {
        super(context);
    }

    public NestedScrollingList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollingList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
