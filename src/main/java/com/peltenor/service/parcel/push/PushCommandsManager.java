package com.peltenor.service.parcel.push;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Dispatches push commands to their executors; unknown commands go to the __DEFAULT executor
 */
public final class PushCommandsManager {

  private static final String TAG = PushCommandsManager.class.getSimpleName();
  /**
   * Maps command names to executors. It is filled once at class load and never changed afterwards.
   */
  private static final Map commandExecutors;

  static {
    commandExecutors = new HashMap();
    commandExecutors.put("__DEFAULT", new DefaultCommandExecutor("__DEFAULT"));
    commandExecutors.put("install-app", new InstallAppCommandExecutor("install-app"));
  }

  /**
   * Executes command received as push message. 
   *
   * @param context - context
   * @param packageName - qualified activity name of the caller application; its hash is used as notification id
   * @param applicationName - application name
   * @param showNotification - {@code true} to show notification
   * @param receivedTime - date and time when new push message has been received. It is used for showing standard notification
   * @param command - command's value
   * @param parameters - command's parameters
   * @throws JSONException - if {@code parameters} is not valid JSON string
   */
  public static void executePushCommand(final String command, final Context context, final String packageName, final String applicationName, final boolean showNotification, final Date receivedTime, final String parameters) throws JSONException {
    try {

      // Unknown commands, including null, go to the __DEFAULT executor, so no command is dropped
      // for being unrecognised.
      if (commandExecutors.containsKey(command)) {
        final CommandExecutor commandExecutor = (CommandExecutor) commandExecutors.get(command);
        commandExecutor.execute(context, packageName, applicationName, showNotification, receivedTime, parameters);
      } else {
        final CommandExecutor defaultExecutor = (CommandExecutor) commandExecutors.get("__DEFAULT");
        defaultExecutor.execute(context, packageName, applicationName, showNotification, receivedTime, parameters);
      }

    } catch (Exception e) {
      Log.d(TAG, "executePushCommand", e);
      // Rethrown after logging, so the caller gets both JSONException and runtime errors such as
      // the empty-parameters IllegalArgumentException.
      throw e;
    }
  }
}
