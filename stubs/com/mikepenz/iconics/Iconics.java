// Stand-in for Android-Iconics' Iconics.IconicsBuilder: it would turn icon tokens in a TextView's
// text into glyphs. There is no icon font in this build, so applying it leaves the text as it is
// (readable).
package com.mikepenz.iconics;

import android.content.Context;
import android.widget.TextView;

public final class Iconics {

    public static class IconicsBuilder {
        /** The context the library would load its fonts with; without fonts there is nothing to keep. */
        public IconicsBuilder ctx(Context context) {
            return this;
        }

        public IconicsBuilderView on(TextView textView) {
            return new IconicsBuilderView(textView);
        }
    }

    public static class IconicsBuilderView {
        private final TextView textView;

        IconicsBuilderView(TextView textView) {
            this.textView = textView;
        }

        /** Applies to the text view: nothing to replace, so the text stays unchanged. */
        public void build() {
            textView.invalidate();
        }
    }
}
