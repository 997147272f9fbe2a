// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter, as a framework BaseAdapter so the
// stand-in dialogs can list its rows in a ListView. Rows come from layoutResId; convert fills them.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the framework BaseAdapter, while the library's adapter is a RecyclerView.Adapter; rows
 * are bound in getView, which reuses a convertView whose tag holds its holder.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends BaseAdapter {
    private final int layoutResId;
    private final List<T> data;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
    }

    /** Null removes the listener. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Fills one row; helper.getLayoutPosition() is the row's position. */
    protected abstract void convert(K helper, T item);

    /** The number of rows shown; subclasses may show fewer than the data holds. */
    public int getItemCount() {
        return data.size();
    }

    /** Hands a row click (from the list showing the rows) to the listener. */
    public void dispatchItemClick(View view, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position);
        }
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        K holder;
        if (convertView != null && convertView.getTag() instanceof BaseViewHolder) {
            holder = (K) convertView.getTag();
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            holder = (K) createViewHolder(view);
            view.setTag(holder);
        }
        // getLayoutPosition returns only the position set here on each bind, not one kept by a
        // RecyclerView.
        holder.layoutPosition = position;
        convert(holder, getItem(position));
        return holder.itemView;
    }

    /**
     * The library makes the holder type the subclass names. Callers use the raw type, so the
     * holder is the subclass's nested BaseViewHolder class with a (View) constructor, if any.
     */
    private BaseViewHolder createViewHolder(View view) {
        for (Class<?> type = getClass(); type != BaseQuickAdapter.class; type = type.getSuperclass()) {
            for (Class<?> nested : type.getDeclaredClasses()) {
                if (!BaseViewHolder.class.isAssignableFrom(nested)) {
                    continue;
                }
                try {
                    Constructor<?> constructor = nested.getDeclaredConstructor(View.class);
                    constructor.setAccessible(true);
                    return (BaseViewHolder) constructor.newInstance(view);
                } catch (NoSuchMethodException e) {
                    // Not a (View) holder; keep looking.
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + nested.getName(), e);
                }
            }
        }
        return new BaseViewHolder(view);
    }
}
