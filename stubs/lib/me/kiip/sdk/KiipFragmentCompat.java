/*
 * Stand-in for KiipFragmentCompat of the Kiip rewards SDK (me.kiip.sdk), which Maven Central does not
 * serve. Written for this project from its call sites; it is not the SDK's code.
 *
 * What it does: a headless support-v4 Fragment that takes the poptarts the app is handed and keeps
 * them in the default queue; a null poptart (all this stand-in's Kiip hands out) is skipped.
 * What it doesn't do: show anything, since no reward is ever granted.
 */
package me.kiip.sdk;

import android.support.v4.app.Fragment;

import java.util.Queue;

public class KiipFragmentCompat extends Fragment {

	private static Queue<Poptart> defaultQueue;

	/**
	 * The queue every KiipFragmentCompat keeps its poptarts in.
	 */
	public static synchronized void setDefaultQueue(final Queue<Poptart> queue) {
		defaultQueue = queue;
	}

	public void showPoptart(final Poptart poptart) {
		synchronized (KiipFragmentCompat.class) {
			if (poptart != null && defaultQueue != null) {
				defaultQueue.add(poptart);
			}
		}
	}
}
