/*
 * Runs the app once for a person to look at rather than to assert anything: it waits for the info
 * list to fill, prints each row through the adapter's own views and renders the whole window into
 * a PNG.
 */
package com.fensator.network;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: mvn -q test -Dtest=StartApp. Grants the phone
 * permission as an installer would, starts NetworkRestart, prints the info rows and saves the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		NetworkRestart activity = Robolectric.buildActivity(NetworkRestart.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.networkinfo_list);
		// Polls up to 500 times at 10 ms each (5 s), idling the main looper each time so the list
		// task's result gets delivered; if the list stays empty, the test goes on and prints
		// nothing.
		for (int i = 0; i < 500 && list.getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a new row, so the printed text is what
			// getView puts there.
			View row = adapter.getView(i, null, list);
			System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + " = "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out and has zero size; NATIVE
		// graphics mode is what makes draw produce real pixels.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, which Maven sets to the module root; the
		// write fails if target/ does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}
}
