// Stand-in for Android-Iconics' shrunk text builder "a": it would turn icon tokens in a
// TextView's text into glyphs. There is no icon font in this build, so applying it leaves the
// text as it is (readable).
package com.mikepenz.iconics.a_2;

import android.content.Context;
import android.widget.TextView;

public class a {
    /** The context the builder works in; callers set it before a(TextView). */
    public Context a;

    public TextViewBuilder a(TextView textView) {
        return new TextViewBuilder(textView);
    }

    public static class TextViewBuilder {
        private final TextView textView;

        TextViewBuilder(TextView textView) {
            this.textView = textView;
        }

        /** Applies to the text view: nothing to replace, so the text stays unchanged. */
        public void a() {
            textView.invalidate();
        }
    }
}
