// Stand-in for RecyclerView's LinearLayoutManager. The stand-in dialogs list rows in a vertical
// ListView, so this only carries the constructor and constants the callers pass.
package android.support.v7.widget;

import android.content.Context;

/**
 * Not a RecyclerView.LayoutManager, unlike the library's class.
 */
public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Nothing to keep: a ListView is always vertical and in order, which is what callers ask.
    }
}
