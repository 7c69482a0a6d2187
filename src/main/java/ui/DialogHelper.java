package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import util.AppRater;

/**
 * Shows the app's dialogs: a message with one closing button, or a choice with two buttons whose
 * positive one runs the named action.
 */
public class DialogHelper {

	private final Context context;

	public DialogHelper(Context context) {
		this.context = context;
	}

	public void showMessage(String title, String htmlMessage, String button) {
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(Html.fromHtml(htmlMessage))
				.setPositiveButton(button, null).show();
	}

	public void showChoice(String title, String message, String positive,
			String negative, final String action) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ("rate".equals(action))
							new AppRater(context).rateApp();
					}
				}).setNegativeButton(negative, null).show();
	}
}
