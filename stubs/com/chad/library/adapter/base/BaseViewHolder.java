// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder: holds one row view of a
// BaseQuickAdapter and the position it was last bound to.
package com.chad.library.adapter.base;

import android.view.View;

/**
 * Extends Object here, not RecyclerView.ViewHolder.
 */
public class BaseViewHolder {
    public final View itemView;
    int layoutPosition = -1;

    public BaseViewHolder(View view) {
        this.itemView = view;
    }

    public int getLayoutPosition() {
        return layoutPosition;
    }
}
