/*
 * Hosts one modal message for any caller that starts it with an intent; the dialog is built in
 * onCreate, and the activity lives until that dialog's OK handler ends it.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the "message" extra in the app's alert dialog; OK closes the screen.
 */
public class ShowAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancellable, so the back key and outside taps leave the dialog open; OK is the only
		// exit.
		new AlertDialog.Builder(this)
				.setTitle("PVLS Mobile")
				.setMessage(getIntent().getStringExtra("message"))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setCancelable(false)
				.create()
				.show();
	}
}
