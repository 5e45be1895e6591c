/*
 * Stand-in for the Kiip rewards SDK (me.kiip.sdk), which Maven Central does not serve. Written for
 * this project from its call sites; it is not the SDK's code.
 *
 * What it does: lets the app's calls run. Sessions and moments always finish, on the main thread a
 * moment later (as the SDK's server replies would), and finish without a poptart: no reward is ever
 * granted. What it doesn't do: talk to Kiip, keep or send the player's details, or ever call the
 * content or swarm listeners.
 */
package me.kiip.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class Kiip {

	/**
	 * Told how a session or moment call ended.
	 */
	public interface Callback {
		void onFinished(Kiip kiip, Poptart poptart);

		void onFailed(Kiip kiip, Exception exception);
	}

	/**
	 * Told of virtual content a player redeemed. This stand-in never calls it.
	 */
	public interface OnContentListener {
		void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature);
	}

	/**
	 * Told of a swarm event. This stand-in never calls it.
	 */
	public interface OnSwarmListener {
		void onSwarm(Kiip kiip, String id);
	}

	private static Kiip instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Kiip() {
	}

	/**
	 * The app key and secret would identify the app to Kiip; this stand-in asks no server.
	 */
	public static Kiip init(final Context context, final String appKey, final String appSecret) {
		return new Kiip();
	}

	public static synchronized void setInstance(final Kiip kiip) {
		instance = kiip;
	}

	/**
	 * The instance set by setInstance, or null before that.
	 */
	public static synchronized Kiip getInstance() {
		return instance;
	}

	public void setOnSwarmListener(final OnSwarmListener listener) {
	}

	public void setOnContentListener(final OnContentListener listener) {
	}

	public void setAlias(final String alias) {
	}

	public void setEmail(final String email) {
	}

	public void setGender(final String gender) {
	}

	public void setBirthday(final Date birthday) {
	}

	public void startSession(final Callback callback) {
		finishWithoutReward(callback);
	}

	public void endSession(final Callback callback) {
		finishWithoutReward(callback);
	}

	public void saveMoment(final String momentId, final Callback callback) {
		finishWithoutReward(callback);
	}

	private void finishWithoutReward(final Callback callback) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(Kiip.this, null);
			}
		});
	}
}
