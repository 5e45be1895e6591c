/*
 * Turns a push message's JSON parameters into a standard notification when showNotification is
 * set, taking ticker, title and content from the JSON or from string resources. Tapping the
 * notification starts the activity named by packageName, with every top-level JSON key copied into
 * the intent as a string extra. Empty parameters throw IllegalArgumentException, and any exception
 * while building the notification is logged and rethrown.
 */
package com.peltenor.service.parcel.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.DrawableIds;
import com.peltenor.service.StringIds;
import com.peltenor.service.daemon.PeltenorServiceDaemon;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a standard notification for the __DEFAULT command
 */
public class DefaultCommandExecutor extends CommandExecutor {

  private static final String TAG = DefaultCommandExecutor.class.getSimpleName();

  public DefaultCommandExecutor(final String command) {
    super(command);
  }

  @Override
  public void execute(final Context context, final String packageName, final String applicationName, final boolean showNotification, final Date receivedTime, final String parameters) throws JSONException {
    // This check runs before showNotification is looked at, so empty parameters throw even when no
    // notification would be shown.
    if (TextUtils.isEmpty(parameters)) {
      throw new IllegalArgumentException("data is empty");
    }

    try {
      if (showNotification) {
        final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {

          final JSONObject dataJSON = new JSONObject(parameters);


          // get notification ticker
          final String ticker;
          if (dataJSON.has("ticker")) {
            ticker = dataJSON.getString("ticker");
          } else {
            // default a ticker is @string/default_notification_ticker
            ticker = context.getString(StringIds.default_notification_ticker);
          }

          // get notification title
          final CharSequence title;
          if (dataJSON.has("title")) {
            title = dataJSON.getString("title");
          } else {

            // Without a title, the label of the application that owns the activity is used:
            // "com.example.app.MainActivity" is looked up as "com.example.app". A name with no
            // dot, or with only a leading dot, is used whole.
            String applicationPackageName = packageName;
            final int lastDotPos = applicationPackageName.lastIndexOf('.');
            if (lastDotPos > 0) {
              applicationPackageName = applicationPackageName.substring(0, lastDotPos);
            }
            final String applicationLabel = context.getString(StringIds.default_notification_ticker);


            // look up the application label
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
              applicationInfo = packageManager.getApplicationInfo(applicationPackageName, 0);
            } catch (final PackageManager.NameNotFoundException e) { }


            // When the package is not installed, the lookup's exception is swallowed and the title
            // falls back to the default ticker string.
            title = applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : applicationLabel;
          }

          //get message content
          final String messageContent;
          if (dataJSON.has("content")) {
            messageContent = dataJSON.getString("content");
          } else {
            messageContent = context.getString(StringIds.default_notification_content);
          }

          // get redirect application
          final int lastActivityPointPosition = packageName.lastIndexOf('.');
          final String activityName;
          final String activityPackage;
          // The component gets the text before the last dot as its package and the full name as
          // its class, for example package "com.example.app" with class
          // "com.example.app.MainActivity".
          if (lastActivityPointPosition > 0) {
            activityPackage = packageName.substring(0, lastActivityPointPosition);
            activityName = packageName;
          } else {
            activityPackage = packageName;
            activityName = packageName;
          }

          final Intent intent = new Intent();
          intent.setComponent(new ComponentName(activityPackage, activityName));
          intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

          // Every key becomes an extra, including ticker, title and content, with each value read
          // through getString.
          final Iterator<String> keysIterator = dataJSON.keys();
          while (keysIterator.hasNext()) {
            final String key = keysIterator.next();
            intent.putExtra(key, dataJSON.getString(key));
          }


          // FLAG_CANCEL_CURRENT replaces any pending intent that matches this one under the shared
          // request code, so the new extras are the ones delivered.
          final PendingIntent contentIntent = PendingIntent.getActivity(context, PeltenorServiceDaemon.PELTENOR_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

          final Notification notification = new NotificationCompat.Builder(context)
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(messageContent)
            .setSmallIcon(DrawableIds.notification_default)
            .setAutoCancel(true)
            .setWhen(receivedTime.getTime())
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
            .setContentIntent(contentIntent)
            .build();

          // The notification id is the hash of packageName, so a later message for the same name
          // replaces the notification already shown, including one posted by
          // InstallAppCommandExecutor.
          manager.notify(packageName.hashCode(), notification);

        }
      }
    } catch (Exception e) {
      Log.d(TAG, "execute", e);
      throw e;
    }


  }
}
