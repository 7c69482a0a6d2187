/*
 * Runs the app's entry activity headlessly and dumps what it shows. The activity class is not
 * fixed in the code: it is resolved at run time from the launch intent, so this follows whatever
 * activity the manifest marks for launch. Output is printed text plus one image file.
 */
package com.renvanor.tuzlataxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the launcher in Robolectric, the app's host here. Opens the activity that the
 * manifest names for the launcher intent, prints the title and the rows, and saves the screen to
 * target/screen.png. Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no activity handles the launcher intent, and
		// the next line would then throw a NullPointerException.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Runs any work posted to the main thread during setup, so the title and list are complete
		// before they are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle() + " ==");
		ListView list = activity.findViewById(R.id.listNumbers);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built straight from the adapter with no recycled view, so rows below the
			// visible area are printed too.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.taxi_service_name) + " | " + text(row, R.id.taxi_service_cost)
					+ " | " + text(row, R.id.taxi_service_number) + " | " + text(row, R.id.taxi_call_count)
					+ " " + text(row, R.id.new_service));
		}

		View screen = activity.getWindow().getDecorView();
		// The class qualifiers give a 360 by 640 dp screen at xhdpi, twice mdpi density, so the
		// bitmap comes out at 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the process working directory, and each run
		// overwrites the file.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/screen.png");
	}

	private static String text(View row, int id) {
		// The cast throws if the id is missing or is not a TextView; newlines are flattened so
		// that each row prints on one line.
		return ((TextView) row.findViewById(id)).getText().toString().replace('\n', ' ');
	}
}
