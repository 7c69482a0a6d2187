package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens this app's page in the store app, or the store's web page where no app takes it. */
public class AppRater {

	private final Context context;

	public AppRater(Context context) {
		this.context = context;
	}

	public void rateApp() {
		String pkg = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}
}
