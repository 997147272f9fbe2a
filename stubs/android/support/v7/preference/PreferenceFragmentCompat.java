// Stand-in for the support library's PreferenceFragmentCompat, over the framework's
// android.preference.PreferenceFragment (list, inflation from XML and persistence are the
// framework's).
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework creates the PreferenceManager here, which addPreferencesFromResource needs.
        super.onCreate(savedInstanceState);
        // rootKey is always null here, while the support fragment passes the root key from its
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Rows looked up here must be declared in the XML with the support class names. */
    @Override
    public Preference findPreference(CharSequence key) {
        return (Preference) super.findPreference(key);
    }

    /** The framework's click entry point, handed on to the support signature first. */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, android.preference.Preference preference) {
        if (preference instanceof Preference && onPreferenceTreeClick((Preference) preference)) {
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /** True consumes the click. */
    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }
}
