/*
 * Helper for the starts under Robolectric: reads the texts a screen shows and writes a PNG of it.
 * Written for this project.
 */
package com.peltenor.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ScreenDump {

	private ScreenDump() {
	}

	/**
	 * The texts of the window's shown text views, top to bottom as the views nest; an empty field
	 * gives its hint in brackets.
	 */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (!TextUtils.isEmpty(textView.getText())) {
				texts.add(textView.getText().toString());
			} else if (!TextUtils.isEmpty(textView.getHint())) {
				texts.add("[" + textView.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	public static void print(Activity activity) {
		System.out.println("--- " + activity.getClass().getSimpleName() + " ---");
		for (String text : texts(activity)) {
			System.out.println(text);
		}
	}

	/**
	 * Draws the window as it is laid out now (needs @GraphicsMode(NATIVE) for real pixels).
	 */
	public static void png(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
