package com.mivinor.android.apps.pvlsmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does, against the office server stand-in. */
class Support {
	static OfficeServer server;

	static OfficeServer server() {
		try {
			if (server == null) {
				server = OfficeServer.start();
			}
			return server;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Intent launcher() {
		server();
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mivinor.android.apps.pvlsmobile");
	}

	static URLActivity launch() {
		return Robolectric.buildActivity(URLActivity.class, launcher()).setup().get();
	}

	static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView);
	}

	static URLActivity.JavaScriptInterface bridge(Activity activity) {
		return (URLActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("jsInterface");
	}

	/** The message of the next ShowAlertDialog the activity started. */
	static String alert(Activity activity) {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && !ShowAlertDialog.class.getName().equals(intent.getComponent().getClassName()));
		return intent == null ? null : intent.getStringExtra("message");
	}

	static File pvlsdata(String name) {
		return new File(Environment.getExternalStorageDirectory(), "pvlsdata/" + name);
	}

	/** The app's own copy of the offline pages and scripts. */
	static File pages(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pvlsdata/" + name);
	}

	/** Waits for the WebView to load the job list from the app's own copy of the pages. */
	static void assertJobListLoads(Activity activity) throws InterruptedException {
		String jobList = "file://" + pages("job_list_v2.html").getPath();
		await(() -> jobList.equals(shadowOf(webView(activity)).getLastLoadedUrl()));
		assertEquals(jobList, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	/** Waits for the condition, running what background work hands to the main thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Lets the app's background tasks end within the test that started them, so that no
	 * onPostExecute (a toast, a page load) runs in the next test's reset environment.
	 */
	static void finishBackgroundWork() throws Exception {
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
