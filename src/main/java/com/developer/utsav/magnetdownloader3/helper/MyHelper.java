/*
 * Static helpers shared by screens and services: error logging, toasts from any thread,
 * notifications on one channel, reading a cursor's first column, a usage-tips dialog and opening
 * the store. Both notification methods go through notify. On Android 8 and above, notify creates
 * the channel before each build, and it numbers every notification from a shared counter. The
 * usage-tips dialog is registered with the BaseActivity that shows it, so that screen's onDestroy
 * dismisses it.
 */
package com.developer.utsav.magnetdownloader3.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.BaseActivity;
import com.developer.utsav.magnetdownloader3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class MyHelper {

    private static final String CHANNEL_ID = "general";
    // Each notification gets its own id, so a later one does not replace an earlier one.
    private static final AtomicInteger notificationId = new AtomicInteger(1);

    public static void logException(Throwable e, String message) {
        // Uses the same tag as Logger, so errors appear among its messages.
        Log.e("MagnetDownloader", message, e);
    }

    /**
     * Callable from any thread: the toast is shown on the main thread.
     */
    public static void showToast(final Context context, final int messageResId) {
        // The Handler is bound to the main looper rather than the caller's, so background threads
        // without a looper can call this too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showNotification(Context context, String title, String text) {
        notify(context, title, text, null);
    }

    /**
     * Tapping the notification opens the app's store page.
     */
    public static void showUpdateNotification(Service service, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + service.getPackageName()));
        // On Android 12 and above a PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE.
        notify(service, title, text, PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private static void notify(Context context, String title, String text, PendingIntent contentIntent) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel again with the same id only updates its name, so this can
                // run before every notification.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            manager.notify(notificationId.getAndIncrement(), builder.build());
        } catch (Exception e) {
            logException(e, "Error showing notification");
        }
    }

    /**
     * The first column of every row; the cursor is closed. A null cursor gives an empty list.
     */
    public static ArrayList<String> cursorToList(Cursor cursor) {
        ArrayList<String> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            // The cursor is closed in finally even when getString throws, so the caller must not
            // use it afterwards.
            cursor.close();
        }
        return list;
    }

    public static void showUsageTips(BaseActivity activity) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.usage_tips_title))
                .items(Arrays.asList(activity.getResources().getStringArray(R.array.usage_tips)))
                .build();
        // On a finishing screen the built dialog is neither registered nor shown, and is simply
        // dropped.
        if (!activity.isFinishing()) {
            activity.registerDialog(dialog);
            dialog.show();
        }
    }

    /**
     * The store app's page for packageName, or the store's web page where no store app answers.
     */
    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed app handles market links. The same intent
        // then gets the web page URI instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }
}
