/*
 * Robolectric tests of the activity's device-facing side: the alert screen, camera capture and its
 * result handling, location updates and the GPS settings prompt, map directions, the WebView
 * clients and back key, and the keyboard resize. Hardware and other apps are simulated through
 * shadows. A camera activity and a media provider are registered, locations are injected into the
 * LocationManager shadow, and the display height is changed to mimic the keyboard. The main looper
 * is idled explicitly, so posted callbacks run before the asserts.
 */
package com.mivinor.android.apps.pvlsmobile;

import static com.mivinor.android.apps.pvlsmobile.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeviceTest {
	@After
	public void finishBackgroundWork() throws Exception {
		Support.finishBackgroundWork();
	}


	/**
	 * After the click the main looper is idled, so anything the click posts to the main thread
	 * runs before the caller asserts.
	 */
	static void clickPositive() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertScreenShowsMessageAndOkClosesIt() {
		// setup() takes the activity through onCreate to resumed, which builds and shows the
		// dialog.
		Activity alert = Robolectric.buildActivity(ShowAlertDialog.class,
				new Intent().putExtra("message", "Server ID: 7")).setup().get();
		assertEquals("Server ID: 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickPositive();
		assertTrue(alert.isFinishing());
	}

	/** The media provider's scan, which the platform asks before it hands a file to the camera. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A camera app, as the device has one. */
	static void installCamera() {
		// The provider is registered under the media store authority. The camera component gets a
		// default-category IMAGE_CAPTURE filter, so the app's capture intent resolves to it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	@Test
	public void photoIsCapturedShrunkTurnedUprightAndPageTold() throws Exception {
		installCamera();
		URLActivity activity = launch();
		URLActivity.JavaScriptInterface bridge = bridge(activity);
		// ServeJob(3) starts capture for a result, with EXTRA_OUTPUT pointing at IMG_TEMP.jpg in
		// the base image directory.
		bridge.ServeJob(3);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		File photo = new File(bridge.getBaseImageDir(), "IMG_TEMP.jpg");
		assertEquals(Uri.fromFile(photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes a 1600x1000 landscape JPEG and tags it with EXIF orientation 6, which tells
		// readers to turn the image a quarter turn.
		ImageIO.write(new BufferedImage(1600, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		// On RESULT_OK the activity toasts, calls postProcess() in the page and rewrites the file.
		// The result is portrait once the rotation is applied and has at most 1,200,000 pixels.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("Picture Captured", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:postProcess()", shadowOf(webView(activity)).getLastLoadedUrl());
		BufferedImage saved = ImageIO.read(photo);
		assertTrue(saved.getWidth() < saved.getHeight());
		assertTrue(saved.getWidth() * saved.getHeight() <= 1200000);
	}

	@Test
	public void additionalPhotoGoesToEnterDataPageAndTempImagesAreManaged() throws Exception {
		installCamera();
		URLActivity activity = launch();
		URLActivity.JavaScriptInterface bridge = bridge(activity);
		// redirect loads the job list. The loop then captures twice: the first result opens the
		// enter-data page, and the second calls addPhoto(2) on the page now loaded.
		bridge.redirect();
		assertJobListLoads(activity);
		for (String expected : new String[] { "file://" + pages("enter_data_v2.html"), "javascript:addPhoto(2)" }) {
			bridge.captureAddPhoto(2);
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(202, started.requestCode);
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(bridge.getBaseImageDir(), "IMG_TEMP_2.jpg"));
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
			assertEquals(expected, shadowOf(webView(activity)).getLastLoadedUrl());
		}
		// removeImage deletes IMG_TEMP_2.jpg and reports true. clearTempImages then deletes the
		// remaining IMG_TEMP_ files but keeps IMG_5_keep.jpg.
		assertTrue(bridge.removeImage(2));
		assertFalse(new File(bridge.getBaseImageDir(), "IMG_TEMP_2.jpg").exists());
		Files.write(new File(bridge.getBaseImageDir(), "IMG_TEMP_3.jpg").toPath(), "x".getBytes());
		Files.write(new File(bridge.getBaseImageDir(), "IMG_5_keep.jpg").toPath(), "x".getBytes());
		bridge.clearTempImages();
		assertFalse(new File(bridge.getBaseImageDir(), "IMG_TEMP_3.jpg").exists());
		assertTrue(new File(bridge.getBaseImageDir(), "IMG_5_keep.jpg").exists());
	}

	@Test
	public void cancelledOrEmptyCaptureIsReported() throws Exception {
		installCamera();
		URLActivity activity = launch();
		bridge(activity).ServeJob(1);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled capture only toasts. A later OK result with a zero-byte IMG_TEMP.jpg counts
		// as a failed save and alerts to check space.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertEquals("User cancelled image capture", ShadowToast.getTextOfLatestToast());
		bridge(activity).ServeJob(1);
		capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Files.write(new File(bridge(activity).getBaseImageDir(), "IMG_TEMP.jpg").toPath(), new byte[0]);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("Error Saving Image. *Check Space*", alert(activity));
	}

	/**
	 * Accuracy 5 and time 1000 are set so the bridge's formatted position strings are predictable.
	 */
	static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(1000);
		return location;
	}

	@Test
	public void locationFixesReachTheBridgeAndResetsAskAgain() {
		URLActivity activity = launch();
		URLActivity.JavaScriptInterface bridge = bridge(activity);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The shadow delivers the location on the main looper, hence the idle before reading.
		// getGPS joins latitude, longitude, accuracy and time with three spaces.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.5, -74.25));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("40.5   -74.25   5.0   1000", bridge.getGPS());
		assertEquals("40.5   -74.25   5.0   1000", bridge.getLastKnownLocation());
		// modifyGPS, resetGPS and resetJGPSVar each set the current position back to the zero
		// string. After each one, a new location from either provider fills it again.
		bridge.modifyGPS();
		assertEquals("0.00   0.00   0   0", bridge.getGPS());
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.5, -73.25));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("41.5   -73.25   5.0   1000", bridge.getGPS());
		bridge.resetGPS();
		assertEquals("0.00   0.00   0   0", bridge.getGPS());
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42.5, -72.25));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("42.5   -72.25   5.0   1000", bridge.getGPS());
		bridge.resetJGPSVar();
		assertEquals("0.00   0.00   0   0", bridge.getGPS());
	}

	@Test
	public void gpsCheckOffersLocationSettingsWhenOff() {
		URLActivity activity = launch();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider enabled, checkGPSEnabled returns 1. Disabled, it returns 0 and
		// shows a dialog whose OK opens the location source settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(1, bridge(activity).checkGPSEnabled());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(0, bridge(activity).checkGPSEnabled());
		clickPositive();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void directionsOpenMapsFromTheLastFixOrAlert() {
		URLActivity activity = launch();
		// Without any location the bridge alerts the GPS error string. After a network location it
		// opens maps from 40.5,-74.25 to the URL-encoded address, with space as %20 and comma as
		// %2C.
		bridge(activity).getDirections("5", "1 Main St, Town");
		assertEquals(activity.getString(R.string.error_gps_location), alert(activity));
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.5, -74.25));
		bridge(activity).getDirections("5", "1 Main St, Town");
		Intent maps = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
		assertEquals("http://maps.google.com/maps?saddr=40.5,-74.25&daddr=1%20Main%20St%2C%20Town",
				maps.getDataString());
	}

	@Test
	public void webViewHelpersBackKeyAlertsAndStuckPageReload() {
		URLActivity activity = launch();
		URLActivity.JavaScriptInterface bridge = bridge(activity);
		WebView webView = webView(activity);
		// redirectURL loads its argument unchanged, and clearCache reaches the WebView.
		bridge.redirectURL("file:///sdcard/pvlsdata/status_v2.html");
		assertEquals("file:///sdcard/pvlsdata/status_v2.html", shadowOf(webView).getLastLoadedUrl());
		bridge.clearCache();
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// overideTouchEvent(1) makes the touch listener consume events, and 0 makes it pass them
		// through.
		bridge.overideTouchEvent(1);
		assertTrue(shadowOf(webView).getOnTouchListener().onTouch(webView, touch));
		bridge.overideTouchEvent(0);
		assertFalse(shadowOf(webView).getOnTouchListener().onTouch(webView, touch));

		// While the WebView can go back, the back key steps back in its history and the activity
		// stays open.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		boolean[] confirmed = { false };
		// Page alerts appear in the app-titled dialog, and the JsResult is confirmed only when OK
		// is clicked.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Saved", new JsResult(r -> confirmed[0] = true));
		assertEquals("PVLS Mobile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickPositive();
		assertTrue(confirmed[0]);

		// A page that starts and finishes loading is not reloaded: after 10 seconds the last URL
		// is still the status page loaded earlier.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///sdcard/pvlsdata/settings_v2.html", null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///sdcard/pvlsdata/settings_v2.html");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("file:///sdcard/pvlsdata/status_v2.html", shadowOf(webView).getLastLoadedUrl());
		// A page that starts but never finishes is reloaded after 10 seconds, and the cache mode
		// is switched to cache-else-network.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///sdcard/pvlsdata/job_list_v2.html", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("file:///sdcard/pvlsdata/job_list_v2.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
		// Links off the app server open in a browser through ACTION_VIEW and the WebView does not
		// load them; app-server URLs load in the WebView.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/news");
		assertEquals("file:///sdcard/pvlsdata/job_list_v2.html", shadowOf(webView).getLastLoadedUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://elsewhere.example/news", browser.getAction() + " " + browser.getDataString());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app-server.example:4443/ts/status_v2.html");
		assertEquals("https://app-server.example:4443/ts/status_v2.html", shadowOf(webView).getLastLoadedUrl());

		// With no history left, the back key finishes the activity.
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keyboardShrinksContentToTheVisibleFrameAndBack() {
		// Changing the display height and dispatching global layout runs the activity's listeners
		// without a real layout pass. The content child's height follows: 200 less, then full
		// again.
		URLActivity activity = launch();
		View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Rect frame = new Rect();
		child.getWindowVisibleDisplayFrame(frame);
		int full = frame.height();
		// Robolectric's visible frame is the display: the keyboard opening shrinks it
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(full - 200);
		child.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(full - 200, child.getLayoutParams().height);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(full);
		child.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(full, child.getLayoutParams().height);
	}
}
