/*
 * Shows a download-style notification that, when tapped, opens an install intent for the
 * application named in the push message's JSON. The ticker, title and content come only from
 * string resources, while the JSON supplies the id, marketId and an optional url. The notification
 * is posted whenever a NotificationManager is available, without consulting showNotification, and
 * failures are logged and rethrown.
 */
package com.peltenor.service.parcel.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.StringIds;
import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.prefs.Market;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a notification that opens the install screen of an application for the install-app command
 */
public class InstallAppCommandExecutor extends CommandExecutor {


  private static final String TAG = InstallAppCommandExecutor.class.getSimpleName();

  public InstallAppCommandExecutor(final String command) {
    super(command);
  }

  @Override
  public void execute(final Context context, final String packageName, final String applicationName, final boolean showNotification, final Date receivedTime, final String parameters) throws JSONException {
    if (TextUtils.isEmpty(parameters)) {
      throw new IllegalArgumentException("data is empty");
    }

    try {
      final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {

        final JSONObject dataJSON = new JSONObject(parameters);


        // get notification ticker
          final String ticker = context.getString(StringIds.install_app_notification_ticker);

        // get notification title
          final String title = context.getString(StringIds.install_app_notification_ticker);

        // get message content
          final String messageContent = context.getString(StringIds.default_notification_content);

        // A missing "id", or a missing or non-numeric "marketId", throws JSONException, which
        // passes through the catch below. "url" is optional and is passed as null when absent.
        final String appUid = dataJSON.getString("id");
        final int marketId = dataJSON.getInt("marketId");
        final String appUrl = dataJSON.has("url") ? dataJSON.getString("url") : null;

        final Intent intent  = Market.createInstallIntent(context, appUid, marketId, appUrl);

        // NEW_TASK is added because the notification starts the activity from outside any existing
        // activity task.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);


        // Without an update flag a matching existing PendingIntent is kept, along with its earlier extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, PeltenorServiceDaemon.PELTENOR_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);

        final Notification notification = new NotificationCompat.Builder(context)
          .setTicker(ticker)
          .setContentTitle(title)
          .setContentText(messageContent)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setAutoCancel(true)
          .setWhen(receivedTime.getTime())
          .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
          .setContentIntent(contentIntent)
          .build();

        // Uses the same id as DefaultCommandExecutor, the hash of packageName, so either kind of
        // notification for that name replaces the other.
        manager.notify(packageName.hashCode(), notification);
      }
    } catch (Exception e) {
      Log.d(TAG, "execute", e);
      throw e;
    }
  }
}
