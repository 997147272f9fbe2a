// Stand-in for material-dialogs' shrunk name "f": the same dialog as MaterialDialog (one dialog
// under two names), whose builder f.a adds the list and progress options.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Collection;

public class f extends MaterialDialog {

    f(a builder) {
        super(builder);
    }

    /** Called when a row of an items list (a(Collection)) is clicked. */
    public interface d {
        void a(f dialog, View itemView, int position, CharSequence text);
    }

    public static class a extends MaterialDialog.Builder {
        public a(Context context) {
            super(context);
        }

        /** Rows do not dismiss the dialog on click: the row handlers decide (they dismiss). */
        public a c() {
            dismissOnItemClick = false;
            return this;
        }

        @Override
        public a a(CharSequence title) {
            super.a(title);
            return this;
        }

        /** The adapter's rows, listed vertically; a click goes to the adapter's listener. */
        public a a(BaseQuickAdapter<?, ?> adapter, LinearLayoutManager layoutManager) {
            this.adapter = adapter;
            return this;
        }

        /** A list of items shown as text. */
        public a a(Collection<?> collection) {
            setItems(collection);
            return this;
        }

        public a a(d callback) {
            this.itemsCallback = callback;
            return this;
        }

        /** A ProgressBar beside the content; true spins, false is an empty horizontal bar. */
        public a progress(boolean indeterminate) {
            this.progress = indeterminate;
            return this;
        }

        /** A message line, e.g. next to the progress bar. */
        public a content(CharSequence content) {
            this.content = content;
            return this;
        }

        @Override
        public f d() {
            return new f(this);
        }
    }
}
