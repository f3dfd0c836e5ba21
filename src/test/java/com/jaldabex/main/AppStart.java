/*
 * Builds the login activity as a visible window, pumps the main looper until the window has a
 * width, and then does two things with its view tree. It walks the tree depth-first, printing each
 * text view's class and text. It then draws the decor view into an ARGB bitmap and saves it as a
 * PNG.
 */
package com.jaldabex.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a user does: the stand-in server, then the launcher screen. Prints what the
 * first screen shows and writes target/start.png. Not part of the test run (see README).
 */
public class AppStart extends AppTest {

	@Test
	public void Start() throws Exception {
		UserLoginView login = Robolectric.buildActivity(UserLoginView.class).setup().visible().get();
		View root = login.getWindow().getDecorView();
		// Layout runs on the main looper. Until it does the width is 0, and Bitmap.createBitmap
		// throws for a zero width.
		IdleUntil(() -> root.getWidth() > 0);
		PrintTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	private static void PrintTexts(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets instead, and shows "[null]" when it has
			// no hint. EditText and Button are TextView subclasses, so they print here too.
			System.out.println(text.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int vi = 0; vi < ((ViewGroup) view).getChildCount(); vi++)
				PrintTexts(((ViewGroup) view).getChildAt(vi));
		}
	}
}
