/*
 * Builds the main preference list: onCreatePreferences loads the general_preferences XML, tints
 * each icon with the application's current colour and guards the universal proxy switch.
 * onPreferenceTreeClick dispatches on the clicked key: four keys open sub-screens through the host
 * SettingsActivity, others open MaterialDialogs that check numeric input and write it to the
 * default SharedPreferences, and the rest start backup, theme change, store, donation, about, tips
 * or feedback. The universal proxy is one "host:port:protocol" string under a single key; the
 * switch guard, the proxy dialog's save and dismiss handlers and its prefill all read or write
 * that string. The host must be a SettingsActivity, and every dialog is registered with it before
 * being shown.
 */
package com.developer.utsav.magnetdownloader3.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.MyApplication;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.backup.MyBackupAgent;
import com.developer.utsav.magnetdownloader3.billing.BillingManager;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.helper.FeedbackHelper;
import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.others.AboutActivity;
import com.developer.utsav.magnetdownloader3.others.SplashActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Taken from the host in onCreatePreferences; used as the context for SharedPreferences, the
     * database and activity launches.
     */
    private MyApplication application;
    private SettingsActivity settingsActivity;
    /**
     * Its change listener is installed in onCreatePreferences and removed in onDestroy.
     */
    private SwitchPreference universalProxyPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.log(Logger.LogLevel.e, "called: Loading preference screen(settingup icons+click listener)");
        // The cast requires the host to be a SettingsActivity; other hosts throw
        // ClassCastException here.
        settingsActivity = (SettingsActivity) getActivity();
        application = settingsActivity.myApplication;
        addPreferencesFromResource(R.xml.general_preferences);
        int currentColor = application.currentColor;
        // A stored colour of 0 is treated as not yet loaded, so the activity loads it and the
        // value is read again.
        if (currentColor == 0) {
            settingsActivity.loadCurrentColor();
            currentColor = application.currentColor;
        }
        // Each icon is a 24dp FontAwesome glyph in the current colour; every key used in these
        // lines must exist in general_preferences, because the findPreference result is used
        // without a check.
        findPreference(getString(R.string.pref_sort)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_sort_alpha_asc).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_torrents_per_card)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_bars).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_search_order)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_random).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_magic_order)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_magic).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_custom_search)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_search).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_website_status)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_toggle_off).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_search_history)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_history).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_search_notification)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_bell).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_use_proxy)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_unlock).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_usage_tips)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_lightbulb_o).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_conn_timeout)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_hourglass_start).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_check_internet)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_exclamation_triangle).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_send_feedback)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_comment).color(currentColor).sizeDp(24));
        // The theme icon is set only on API 21 and up, and any exception from it is printed so the
        // icons after it are still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                findPreference(getString(R.string.pref_change_theme)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_paint_brush).color(currentColor).sizeDp(24));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        findPreference(getString(R.string.pref_update_notification)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_bell).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_backup_user_data)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_cloud_upload).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_rate_app)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_thumbs_up).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_donate)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_usd).color(currentColor).sizeDp(24));
        findPreference(getString(R.string.pref_about)).setIcon(new IconicsDrawable(settingsActivity).icon(FontAwesome.Icon.faw_info).color(currentColor).sizeDp(24));
        // The preference under this key must be a SwitchPreference or the cast throws.
        universalProxyPreference = (SwitchPreference) findPreference(getString(R.string.pref_enable_uni_proxy));
        setUniversalProxyListener(true);
    }

    /**
     * true installs the guard on the proxy switch; false clears it, which onDestroy does so the
     * anonymous listener holding this fragment is dropped.
     */
    private void setUniversalProxyListener(boolean setListener) {
        if (setListener) {
            universalProxyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning the switch on is checked: with no saved proxy string, returning
                    // false vetoes the change so the switch stays off and the proxy dialog opens
                    // instead; turning it off is always allowed.
                    if (((Boolean) newValue)) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                        String key = getString(R.string.sp_universal_proxy_key);
                        String uniProxyDetails = sp.getString(key, null);
                        if (uniProxyDetails == null || uniProxyDetails.length() <= 0) {
                            showUniversalProxyDialog();
                            return false;
                        }
                    }
                    return true;
                }
            });
        } else {
            universalProxyPreference.setOnPreferenceChangeListener(null);
        }
    }

    /**
     * With autoDismiss off, Save and Clear leave the dialog open so errors can be shown; only a
     * valid save calls dismiss.
     */
    private void showUniversalProxyDialog() {
        final MaterialDialog proxyDialog = new MaterialDialog.Builder(settingsActivity)
                .title(R.string.proxy_universal_dialog_title)
                .customView(R.layout.proxy_dialog, true)
                .positiveText(R.string.general_save)
                .autoDismiss(false)
                .neutralText(R.string.general_clear)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Turns the proxy switch on once a proxy has been saved
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
                        // Runs on every dismissal, including a cancel, so any proxy string already
                        // saved turns the switch on.
                        String key = getString(R.string.sp_universal_proxy_key);
                        String uniProxyDetails = sp.getString(key, null);
                        // setChecked does not call the change listener, so the guard above does
                        // not run again.
                        SwitchPreference universalSwitch = (SwitchPreference) findPreference(getString(R.string.pref_enable_uni_proxy));
                        if (uniProxyDetails != null && uniProxyDetails.length() > 0) {
                            universalSwitch.setChecked(true);
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    // Clear only resets the fields to empty with HTTP selected; the saved proxy
                    // string is not removed.
                    @Override
                    public final void onClick(MaterialDialog dialog) {
                        // This is called when dialog get cleared
                        View inflatedView = dialog.getCustomView();
                        ((TextView) inflatedView.findViewById(R.id.ed_ip)).setText("");
                        ((TextView) inflatedView.findViewById(R.id.ed_port)).setText("");
                        ((RadioGroup) inflatedView.findViewById(R.id.protocol_group)).check(R.id.http_radio);
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog) {
                        // This is called when dialog get saved
                        View inflatedView = dialog.getCustomView();
                        TextView ipTextView = inflatedView.findViewById(R.id.ed_ip);
                        TextView portTextView = inflatedView.findViewById(R.id.ed_port);
                        RadioGroup protocolRadioGroup = inflatedView.findViewById(R.id.protocol_group);
                        // errorFlag counts failed checks and the proxy is saved only while it is
                        // 0; ipException records a URI syntax failure.
                        int errorFlag = 0;
                        boolean ipException = false;
                        // Empty fields are marked and parsing is skipped, since the block below
                        // runs only with no errors.
                        if (ipTextView.getText().length() <= 0) {
                            ipTextView.setError(getString(R.string.proxy_dialog_ip_null_error));
                            errorFlag += 1;
                        }
                        if (portTextView.getText().length() <= 0) {
                            portTextView.setError(getString(R.string.proxy_dialog_port_null_error));
                            errorFlag += 1;
                        }
                        if (errorFlag <= 0) {
                            String ip = String.valueOf(ipTextView.getText()).trim();
                            // Parsed after trimming, so surrounding spaces in the port field are
                            // ignored.
                            int port = Integer.parseInt(String.valueOf(portTextView.getText()).trim());
                            try {
                                URI validator = new URI("my://" + ip + ":" + port);
                                if (validator.getHost() == null) {
                                    ipTextView.setError(getString(R.string.proxy_dialog_ip_validity_error));
                                    errorFlag += 1;
                                }
                                // Ports outside 0 to 65535 are rejected.
                                if (port < 0 || port > 65535) {
                                    portTextView.setError(getString(R.string.proxy_dialog_port_validity_error));
                                    errorFlag += 1;
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                                ipException = true;
                            }
                            // A syntax failure cannot be traced to one field, so the same message
                            // goes on both.
                            if (ipException) {
                                String errMsg = getString(R.string.proxy_dialog_combination_validity_error);
                                ipTextView.setError(errMsg);
                                portTextView.setError(errMsg);
                                errorFlag += 1;
                            }
                            if (errorFlag <= 0) {
                                //Now we can save these entry to shared preference
                                //format=host:port:type
                                dialog.dismiss();
                                String proxyHost = ip;
                                String proxyPort = String.valueOf(port);
                                int selectedRadButtonId = protocolRadioGroup.getCheckedRadioButtonId();
                                String proxyProtocol = "HTTP";
                                if (selectedRadButtonId == R.id.socks_radio) {
                                    proxyProtocol = "SOCKS";
                                }
                                final String toSave = proxyHost + ":" + proxyPort + ":" + proxyProtocol;
                                PreferenceManager.getDefaultSharedPreferences(application)
                                        .edit()
                                        .putString(getString(R.string.sp_universal_proxy_key), toSave)
                                        .apply();
                            }
                        }
                    }
                })
                .build();
        // Prefills from the saved string by splitting on ":" into host, port and protocol; a
        // protocol of exactly "HTTP" checks the HTTP button and anything else checks SOCKS, so the
        // string must keep the format written on save.
        View inflatedView = proxyDialog.getCustomView();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
        String key = getString(R.string.sp_universal_proxy_key);
        String uniProxyDetails = sp.getString(key, null);
        if (uniProxyDetails != null && uniProxyDetails.length() > 0) {
            String[] uniProxyDetailsArr = uniProxyDetails.split(":");
            ((TextView) inflatedView.findViewById(R.id.ed_ip)).setText(uniProxyDetailsArr[0]);
            ((TextView) inflatedView.findViewById(R.id.ed_port)).setText(uniProxyDetailsArr[1]);
            RadioGroup protocolRadioGroup = inflatedView.findViewById(R.id.protocol_group);
            if (uniProxyDetailsArr[2].equals("HTTP")) {
                protocolRadioGroup.check(R.id.http_radio);
            } else {
                protocolRadioGroup.check(R.id.socks_radio);
            }
        } else {
            ((RadioGroup) inflatedView.findViewById(R.id.protocol_group)).check(R.id.http_radio);
        }
        // Not shown while the activity is finishing; otherwise it is registered with the activity
        // and then shown, as with every dialog here.
        if (!settingsActivity.isFinishing()) {
            settingsActivity.registerDialog(proxyDialog);
            proxyDialog.show();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.log(Logger.LogLevel.e, "OnViewCreated called(setting up ActionBar subtitle)");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        Logger.log(Logger.LogLevel.e, "called: refwatcher watching");
        // Removes the switch listener and drops the switch reference before the leak watcher is
        // asked to watch this fragment.
        setUniversalProxyListener(false);
        universalProxyPreference = null;
        try {
            // Watch failures are logged and swallowed so super.onDestroy still runs.
            application.leakWatcher.watch(this);
        } catch (Exception e) {
            MyHelper.logException(e, "Probably a refwatcher watch exception: PreferenceFragment");
        }
        super.onDestroy();
    }

    /**
     * Returning true marks a click as handled; keys not matched fall through to super, so switches
     * and other plain preferences keep the library's default handling.
     */
    @Override
    public final boolean onPreferenceTreeClick(final Preference preference) {
        Logger.log(Logger.LogLevel.e, "Preference Clicked: Key-" + preference.getKey());
        // Each clickable preference needs a key, since curKey is compared with equals right away.
        String curKey = preference.getKey();
        if (curKey.equals(getString(R.string.pref_search_order))) {
            // Codes 1 to 4 are passed to SettingsActivity.showSettingFragment, which builds the
            // sub-screen with CustomFragment.newInstance.
            settingsActivity.showSettingFragment(1);
            return true;
        } else if (curKey.equals(getString(R.string.pref_custom_search))) {
            settingsActivity.showSettingFragment(2);
            return true;
        } else if (curKey.equals(getString(R.string.pref_setup_ind_proxy))) {
            settingsActivity.showSettingFragment(3);
            return true;
        } else if (curKey.equals(getString(R.string.pref_website_status))) {
            settingsActivity.showSettingFragment(4);
            return true;
        } else if (curKey.equals(getString(R.string.pref_backup_user_data))) {
            MyBackupAgent.requestBackup(application);
            MyHelper.showToast(settingsActivity, R.string.request_backup_toast_message);
            return true;
        } else if (curKey.equals(getString(R.string.pref_conn_timeout))) {
            // Defaults to 15 seconds when unset; the input takes one or two digits, and values
            // below 5 are refused with an error while the dialog stays open, e.g. "3" is refused
            // and "20" is saved.
            int currentConnTimeOut = PreferenceManager.getDefaultSharedPreferences(application).getInt(getString(R.string.pref_conn_timeout), 15);
            final MaterialDialog dialog = new MaterialDialog.Builder(settingsActivity)
                    .title(R.string.conn_timeout_dialog_title)
                    .autoDismiss(false)
                    .inputRange(1, 2)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(getString(R.string.conn_timeout_dialog_hint), String.valueOf(currentConnTimeOut), new MaterialDialog.InputCallback() {
                        @Override
                        public final void onInput(final MaterialDialog dialog, CharSequence input) {
                            final int connTime = Integer.parseInt(String.valueOf(input));
                            if (connTime < 5) {
                                try {
                                    // If the input field cannot take the error, the message is
                                    // shown as a toast and the failure logged.
                                    dialog.getInputEditText().setError(getString(R.string.conn_timeout_dialog_error));
                                } catch (Exception e) {
                                    MyHelper.showToast(dialog.getContext(), R.string.conn_timeout_dialog_error);
                                    MyHelper.logException(e, "Error setting input validation error to EditText");
                                }
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(application).edit().putInt(getString(R.string.pref_conn_timeout), connTime).apply();
                                dialog.dismiss();
                            }
                        }
                    })
                    .build();
            if (!settingsActivity.isFinishing()) {
                settingsActivity.registerDialog(dialog);
                dialog.show();
            }
            return true;
        } else if (curKey.equals(getString(R.string.pref_torrents_per_card))) {
            // Defaults to 2; a single digit is accepted only from 1 to 5, so "7" or "0" leaves the
            // dialog open with an error.
            int torrentsPerCardValue = PreferenceManager.getDefaultSharedPreferences(application).getInt(getString(R.string.pref_torrents_per_card), 2);
            final MaterialDialog dialog = new MaterialDialog.Builder(settingsActivity)
                    .title(R.string.torrents_per_card_dialog_title)
                    .autoDismiss(false)
                    .inputRange(1, 1)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(getString(R.string.torrents_per_card_dialog_hint), String.valueOf(torrentsPerCardValue), new MaterialDialog.InputCallback() {
                        @Override
                        public final void onInput(final MaterialDialog dialog, CharSequence input) {
                            final int torrentsPerCardValue = Integer.parseInt(String.valueOf(input));
                            if (torrentsPerCardValue > 0 && torrentsPerCardValue <= 5) {
                                PreferenceManager.getDefaultSharedPreferences(application).edit().putInt(getString(R.string.pref_torrents_per_card), torrentsPerCardValue).apply();
                                dialog.dismiss();

                            } else {
                                try {
                                    dialog.getInputEditText().setError(getString(R.string.torrents_per_card_dialog_error));
                                } catch (Exception e) {
                                    MyHelper.showToast(dialog.getContext(), R.string.torrents_per_card_dialog_error);
                                    MyHelper.logException(e, "Error setting input validation error to EditText");
                                }
                            }
                        }
                    })
                    .build();
            if (!settingsActivity.isFinishing()) {
                settingsActivity.registerDialog(dialog);
                dialog.show();
            }
            return true;
        } else if (curKey.equals(getString(R.string.pref_search_history_limit))) {
            // Defaults to 10; exactly two digits are accepted only from 10 to 30.
            int historyMaxRowsValue = PreferenceManager.getDefaultSharedPreferences(application).getInt(getString(R.string.pref_search_history_limit), 10);
            final MaterialDialog dialog = new MaterialDialog.Builder(settingsActivity)
                    .title(R.string.search_history_limit_dialog_title)
                    .autoDismiss(false)
                    .inputRange(2, 2)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(getString(R.string.search_history_limit_dialog_hint), String.valueOf(historyMaxRowsValue), new MaterialDialog.InputCallback() {
                        @Override
                        public final void onInput(final MaterialDialog dialog, CharSequence input) {
                            final int historyMaxRowsValue = Integer.parseInt(String.valueOf(input));
                            if (10 <= historyMaxRowsValue && historyMaxRowsValue <= 30) {
                                PreferenceManager.getDefaultSharedPreferences(application).edit()
                                        .putInt(getString(R.string.pref_search_history_limit), historyMaxRowsValue).apply();
                                dialog.dismiss();
                                // The database work runs on a new thread, off the UI thread, after
                                // the new limit is saved and the dialog closed.
                                Thread trig = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SQLiteDatabase db = AppDatabaseHelper.getInstance(application).getWritableDatabase();
                                        // All three statements share one transaction; if one
                                        // throws, setTransactionSuccessful is skipped and
                                        // endTransaction rolls back all of them.
                                        db.beginTransaction();
                                        try {
                                            db.execSQL("DROP TRIGGER IF EXISTS history_user;");
                                            // Keeps only the newest rows by _id: with a limit of
                                            // 10 and 25 rows, the 15 lowest ids are deleted.
                                            db.execSQL("DELETE FROM history_user WHERE _id in (SELECT _id FROM history_user WHERE _id NOT IN (SELECT _id FROM history_user ORDER BY _id DESC LIMIT " + historyMaxRowsValue + "))");
                                            // Recreates the trigger with the new limit: after each
                                            // insert, once the count exceeds the limit (11 rows
                                            // with a limit of 10), the row with the lowest _id is
                                            // deleted.
                                            db.execSQL("CREATE TRIGGER history_user AFTER INSERT ON history_user BEGIN delete from history_user where _id =(select min(_id) from history_user ) and (select count(*) from history_user )>" + historyMaxRowsValue + "; END;");
                                            db.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            MyHelper.logException(e, "Exception in executing trigger sql statements(for limiting history records)");
                                        } finally {
                                            db.endTransaction();
                                        }
                                    }
                                });
                                trig.start();
                            } else {
                                try {
                                    dialog.getInputEditText().setError(getString(R.string.search_history_limit_dialog_error));
                                } catch (Exception e) {
                                    MyHelper.showToast(dialog.getContext(), R.string.search_history_limit_dialog_error);
                                    MyHelper.logException(e, "Error setting input validation error to EditText");
                                }
                            }
                        }
                    })
                    .build();
            if (!settingsActivity.isFinishing()) {
                settingsActivity.registerDialog(dialog);
                dialog.show();
            }
            return true;
        } else if (curKey.equals(getString(R.string.pref_setup_uni_proxy))) {
            showUniversalProxyDialog();
            return true;
        } else if (curKey.equals(getString(R.string.pref_change_theme))) {
            // Reads the drawable ids listed in theme_icon_ids, using 0 where an entry is not a
            // resource; the TypedArray is recycled once read.
            TypedArray imgs = settingsActivity.getResources().obtainTypedArray(R.array.theme_icon_ids);
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < imgs.length(); i++) {
                int id = imgs.getResourceId(i, 0);
                list.add(id);
            }
            imgs.recycle();
            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.preference_theme_dialog_title)
                    .customView(R.layout.theme_icon_grid, false)
                    .build();
            View view = dialog.getCustomView();
            GridView gridView = view.findViewById(R.id.grid);
            gridView.setAdapter(new ThemeAdapter(settingsActivity, list));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The grid position is stored, not the drawable id, so it is the index of the
                    // chosen theme in theme_icon_ids.
                    PreferenceManager.getDefaultSharedPreferences(application).edit().putInt(getString(R.string.sp_selected_theme_position_key), i).apply();
                    dialog.dismiss();
                    // After the theme loads, the app restarts from SplashActivity; NEW_TASK is
                    // required to start from the application context, and CLEAR_TASK removes the
                    // current activities so every screen is rebuilt with the new theme.
                    application.loadTheme();
                    // Restart from the splash screen so the new theme is applied
                    application.restarting = true;
                    Intent intent = new Intent(application, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    application.startActivity(intent);
                }
            });
            if (!settingsActivity.isFinishing()) {
                settingsActivity.registerDialog(dialog);
                dialog.show();
            }
            return true;
        } else if (curKey.equals(getString(R.string.pref_rate_app))) {
            MyHelper.openPlayStore(getContext(), "com.example.magnetdownloader3");
            return true;
        } else if (curKey.equals(getString(R.string.pref_donate))) {
            BillingManager.donate(settingsActivity, application.billingManager);
            return true;
        } else if (curKey.equals(getString(R.string.pref_about))) {
            startActivity(new Intent(application, AboutActivity.class));
            return true;
        } else if (curKey.equals(getString(R.string.pref_usage_tips))) {
            MyHelper.showUsageTips(settingsActivity);
            return true;
        } else if (curKey.equals(getString(R.string.pref_send_feedback))) {
            FeedbackHelper.sendFeedback(settingsActivity);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Shows theme icons from a list of drawable resource ids; a field id of 0 is passed because
     * getView below supplies its own views.
     */
    private static final class ThemeAdapter extends ArrayAdapter<Integer> {

        public ThemeAdapter(Context context, List<Integer> objects) {
            super(context, R.layout.theme_icon_item_layout, 0, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view, and its holder is kept in
            // the tag so later calls skip the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.theme_icon_item_layout, parent, false);
                convertView.setTag(new ThemeViewHolder(convertView));
            }
            ThemeViewHolder holder = (ThemeViewHolder) convertView.getTag();
            try {
                // A failure to set the image is caught, and only the first cell's failure is
                // logged.
                holder.iconView.setImageResource(getItem(position));
            } catch (Exception e) {
                if (position == 0) {
                    MyHelper.logException(e, "Cannot set image to grid item layout for theme dialog");
                }
            }
            return convertView;
        }

        private static final class ThemeViewHolder {
            final ImageView iconView;

            ThemeViewHolder(View containerView) {
                iconView = containerView.findViewById(R.id.theme_icon);
            }
        }
    }
}
