/*
 * Asserts nothing. Launches the app, waits for the first toast, then prints the component, the
 * toast text, the WebView's last URL and each service started.
 */
package com.mivinor.android.apps.pvlsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The README's start: launches URLActivity from its launcher intent against the server stand-in. */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		URLActivity activity = Support.launch();
		Support.await(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("Started " + activity.getComponentName().flattenToShortString());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("WebView loads: " + shadowOf(Support.webView(activity)).getLastLoadedUrl());
		// getNextStartedService removes what it returns, so the loop prints each started service
		// once and stops at null.
		for (Intent s; (s = shadowOf(activity).getNextStartedService()) != null;) {
			System.out.println("Service started: " + s.getComponent().getShortClassName());
		}
	}
}
