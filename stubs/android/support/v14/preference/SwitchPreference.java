// Stand-in for the support library's SwitchPreference: an on/off row kept under its key in the
// preference file, built on the support Preference stand-in (callers cast findPreference to it).
package android.support.v14.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

/**
 * In the support library, SwitchPreference extends TwoStatePreference; this stub extends
 * Preference directly and has no summaryOn, summaryOff or disableDependentsState handling.
 */
public class SwitchPreference extends Preference {
    private boolean checked;

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Stores the value without asking the change listener, like the support library. */
    public void setChecked(boolean checked) {
        // Unlike the support library's setChecked, this stub persists the value on every call and
        // never calls notifyDependencyChange, so dependent preferences are not enabled or
        // disabled.
        boolean changed = this.checked != checked;
        this.checked = checked;
        persistBoolean(checked);
        if (changed) {
            notifyChanged();
        }
    }

    @Override
    protected void onClick() {
        // The listener may veto: a false answer keeps the old value.
        boolean newValue = !checked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(checked) : (Boolean) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The framework's switch widget layout is internal, so the Switch is added in code to the
        // public widget frame (which the framework hid, having no widget layout to put there).
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            Switch toggle = new Switch(getContext());
            // The row handles the click; the switch only shows the state.
            toggle.setId(android.R.id.checkbox);
            toggle.setClickable(false);
            toggle.setFocusable(false);
            widgetFrame.addView(toggle);
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View toggle = view.findViewById(android.R.id.checkbox);
        if (toggle instanceof Switch) {
            ((Switch) toggle).setChecked(checked);
        }
    }
}
