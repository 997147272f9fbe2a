/*
 * Builds one email intent with the feedback address, subject and device details, and shows it
 * through a chooser titled with the feedback preference's title.
 */
package com.developer.utsav.magnetdownloader3.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.developer.utsav.magnetdownloader3.R;

/**
 * Opens an email app with the feedback address, a subject and the device's details filled in.
 */
public final class FeedbackHelper {

    public static void sendFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. The two leading
        // newlines leave room for the user's text above the Android release and model.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject))
                .putExtra(Intent.EXTRA_TEXT, "\n\nAndroid " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")");
        // The chooser tells the user when no email app is installed.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.pref_send_feedback_title)));
    }
}
