/*
 * Robolectric tests of the activity's start-up paths: unregistered with network, unregistered
 * without network, and registered with stale local pages. Each path compares the app's copies of
 * the offline pages and scripts with the server's files by MD5, so a download that is missing,
 * partial or stale fails the check.
 */
package com.mivinor.android.apps.pvlsmobile;

import static com.mivinor.android.apps.pvlsmobile.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LaunchTest {
	@After
	public void finishBackgroundWork() throws Exception {
		Support.finishBackgroundWork();
	}

	/**
	 * The pages and scripts the app keeps locally. The helper below compares each one by name.
	 */
	static final String[] OFFLINE_FILES = { "job_list_v2.html", "enter_data_v2.html", "status_v2.html",
			"settings_v2.html", "jquery-1.9.1.min.js", "jquery.validate.min.js", "additional-methods.min.js",
			"moment.min.js" };

	static void assertOfflineFilesMatchServer() {
		for (String name : OFFLINE_FILES) {
			assertEquals(name, URLActivity.getMD5(new File(server().www, name)), URLActivity.getMD5(pages(name)));
		}
	}

	@Test
	public void launchNotRegisteredOpensRegistrationAndFetchesOfflineFiles() throws Exception {
		// create() alone, not setup(), so the test sees the state before the activity resumes: no
		// toast yet, the bridge registered, and the event and image services started in that
		// order.
		URLActivity activity = Robolectric.buildActivity(URLActivity.class, launcher()).create().get();
		assertNull("start waited for the connection check", ShadowToast.getTextOfLatestToast());
		assertNotNull(bridge(activity));
		Intent first = shadowOf(activity).getNextStartedService();
		Intent second = shadowOf(activity).getNextStartedService();
		assertEquals(EventSubmitIntentService.class.getName(), first.getComponent().getClassName());
		assertEquals(ImageSubmitIntentService.class.getName(), second.getComponent().getClassName());
		// The connection check finishes in the background. Once its toast shows, an unregistered
		// device loads the registration page with its UDID.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Internet Status: Connected", ShadowToast.getTextOfLatestToast());
		String udid = GeneralFunctions.getId(activity);
		assertEquals("https://app-server.example:4443/ts/droid_backend_reg.php?udid=" + udid,
				shadowOf(webView(activity)).getLastLoadedUrl());
		await(() -> Arrays.stream(OFFLINE_FILES).allMatch(name -> pages(name).exists()));
		assertOfflineFilesMatchServer();

		// With one file deleted, redirect keeps the registration page until the download restores
		// the file, and only then loads the job list.
		pages("moment.min.js").delete();
		bridge(activity).redirect();
		assertTrue("redirect waited for the download", shadowOf(webView(activity)).getLastLoadedUrl().contains("reg.php"));
		assertJobListLoads(activity);
		assertOfflineFilesMatchServer();
	}

	@Test
	public void launchWithoutNetworkAndNotRegisteredAlerts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device count as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("Phone not registered and Internet disconnected.", alert(launch()));
	}

	@Test
	public void launchRegisteredFetchesMissingAndChangedFilesThenLoadsJobList() throws Exception {
		// A registered device with a changed status page: launch replaces that page, fetches the
		// missing files, leaves no .tmp file and loads the job list.
		pages("").mkdirs();
		Files.write(pages("status_v2.html").toPath(), "stale page".getBytes());
		RuntimeEnvironment.getApplication().getSharedPreferences("PVLS_SETTINGS", 0).edit()
				.putBoolean("registered", true).commit();
		URLActivity activity = launch();
		assertJobListLoads(activity);
		assertOfflineFilesMatchServer();
		assertTrue(!pages("status_v2.html.tmp").exists());
	}
}
