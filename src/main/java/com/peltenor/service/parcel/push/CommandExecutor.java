package com.peltenor.service.parcel.push;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

/**
 * Executes particular case of response for push messages
 */
public abstract class CommandExecutor {

  /**
   * Name of the handled command; PushCommandsManager registers each executor under this same
   * string.
   */
  private final String command;

  public String getCommand() {
    return command;
  }

  /**
   * The command is fixed at construction. Executors are shared single instances, so they must keep
   * no per-call state.
   */
  public CommandExecutor(final String command) {
    this.command = command;
  }

  /**
   * Executes command. 
   *
   * @param context - context
   * @param packageName - qualified activity name of the caller application; its hash is used as notification id
   * @param applicationName - application name
   * @param showNotification - {@code true} to show notification
   * @param receivedTime - date and time when new push message has been received. It is used for showing standard notification
   * @param parameters - command's parameters
   * @throws JSONException  - if {@code parameters} is not valid JSON string
   */
  public abstract void execute(final Context context, final String packageName, final String applicationName, final boolean showNotification, final Date receivedTime, final String parameters) throws JSONException;

}
