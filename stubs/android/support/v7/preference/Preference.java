// Stand-in for the support library's Preference: the framework android.preference.Preference
// under the support name, so preference XML can name it and the framework screen can hold it.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the support library's Preference, which does not extend the framework Preference, this
 * one does, so framework preference screens accept it.
 */
public class Preference extends android.preference.Preference {
    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callers implement the support signature. It extends the framework listener, so the inherited
     * setOnPreferenceChangeListener takes it (and null) with no overload to choose between, and
     * the framework's callChangeListener reaches it through the default method.
     */
    public interface OnPreferenceChangeListener extends android.preference.Preference.OnPreferenceChangeListener {
        boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object newValue);

        @Override
        default boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
            return onPreferenceChange((android.support.v7.preference.Preference) preference, newValue);
        }
    }
}
