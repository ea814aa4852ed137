/*
 * Robolectric tests of the upload side: the event and image submit services, the alarm receiver,
 * the bridge's sendPendingData and the database upgrade from version 14. Jobs and events are
 * written straight through DataSQLiteHelper, and services run synchronously through run. Results
 * are read back from the database, the server's events file and images directory, scheduled alarms
 * and started services. The server is started once and shared across tests, so image IDs that must
 * not collide add System.nanoTime().
 */
package com.mivinor.android.apps.pvlsmobile;

import static com.mivinor.android.apps.pvlsmobile.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UploadTest {
	@After
	public void finishBackgroundWork() throws Exception {
		Support.finishBackgroundWork();
	}

	/**
	 * JUnit builds a new instance for each test, so every test gets its own application reference
	 * and database helper.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final DataSQLiteHelper db = new DataSQLiteHelper(app);

	/**
	 * A minimal job: its jid and one address field.
	 */
	void job(String jid) {
		HashMap<String, String> job = new HashMap<String, String>();
		job.put("jid", jid);
		job.put("servee_address1", "1 Main St");
		db.createJob(job, app);
	}

	/**
	 * Stores a stat 1 event with the given photo list and count, and asserts that createEvent
	 * succeeded. A null imguid omits that key entirely.
	 */
	void event(String jid, String imguid, String imgname, int imageCount) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("jid", jid);
		event.put("stat", "1");
		event.put("event_dt", "12/16/2026 14:05:00");
		if (imguid != null) {
			event.put("imguid", imguid);
		}
		event.put("imgname", imgname);
		event.put("image_count", String.valueOf(imageCount));
		assertTrue(db.createEvent(0, "1", event));
	}

	/**
	 * Searches the events that getEventsToSubmit(3) returns and gives null when no event has this
	 * jid, as after cleanup deletes it.
	 */
	HashMap<String, String> stored(String jid) {
		for (HashMap<String, String> event : db.getEventsToSubmit(3)) {
			if (jid.equals(event.get("jid"))) {
				return event;
			}
		}
		return null;
	}

	List<String> jobIds() {
		List<String> ids = new ArrayList<String>();
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT jid FROM TS_JOBS", null)) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return ids;
	}

	/**
	 * Picks the service by the intent's component and runs its work synchronously through
	 * handleIntent. Then it idles the main looper, so toasts and posted work land before the
	 * asserts.
	 */
	static void run(Intent intent) {
		if (intent.getComponent().getClassName().equals(EventSubmitIntentService.class.getName())) {
			Robolectric.buildIntentService(EventSubmitIntentService.class, intent).create().handleIntent();
		} else {
			Robolectric.buildIntentService(ImageSubmitIntentService.class, intent).create().handleIntent();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * internet_checked skips the service's own connectivity check. run_image_service asks it to
	 * start the image service once the events are done.
	 */
	Intent eventService(boolean runImageService) {
		return new Intent(app, EventSubmitIntentService.class).putExtra("internet_checked", true)
				.putExtra("run_image_service", runImageService);
	}

	/**
	 * Takes the next scheduled alarm and checks its action. It also checks that the alarm fires
	 * about 15 minutes from now, within one minute.
	 */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, alarm.triggerAtTime, 60000);
		return alarm;
	}

	String serverEvents() throws Exception {
		return new String(Files.readAllBytes(server().events.toPath()));
	}

	@Test
	public void eventServicePostsPendingEventsAndChainsImageService() throws Exception {
		server();
		job("901");
		job("902");
		event("901", "901u", "IMG_901.jpg", 1);
		event("902", "902u", "IMG_902.jpg", 1);
		// Both events post, so each upload status is 1 and the server records loc=jid. The service
		// books its alarm, starts the image service and toasts.
		run(eventService(true));
		assertEquals("1", stored("901").get("event_upload_status"));
		assertEquals("1", stored("902").get("event_upload_status"));
		assertTrue(serverEvents().contains("loc=901"));
		assertTrue(serverEvents().contains("loc=902"));
		alarm(GeneralFunctions.EVENT_ALARM);
		assertEquals(ImageSubmitIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("good - Event Submit Service - ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventServiceOfflineOnlyBooksAlarmAndChainsImagesOnlyWhenAsked() throws Exception {
		server();
		job("903");
		event("903", "903u", "IMG_903.jpg", 1);
		// Offline and without internet_checked, the service only books its alarm: the status stays
		// empty and there is no toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(new Intent(app, EventSubmitIntentService.class));
		alarm(GeneralFunctions.EVENT_ALARM);
		assertEquals("", stored("903").get("event_upload_status"));
		assertNull(ShadowToast.getLatestToast());
		// With internet_checked the post goes through despite the null network. run_image_service
		// false starts no image service.
		run(eventService(false));
		assertEquals("1", stored("903").get("event_upload_status"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cleanJobsRemovesRecalledJobsWhoseUploadsAreDone() throws Exception {
		server();
		job("911");
		job("912");
		job("913");
		// Only 912 is named in the recalled array. Below, 911 gets an event with its image status
		// already set, and 913 gets an event the server refuses.
		db.setRecalled(new JSONArray("[{\"jid\":\"912\"}]"));
		event("911", "911u", "IMG_911.jpg", 1);
		assertTrue("a stored status reports success", db.setUploadStatus(1, "image", stored("911").get("id")));
		event("913", null, "IMG_913.jpg", 1); // the server refuses an event without imguid
		run(eventService(false));
		// Only 911 is removed, along with its event. 913 stays because its event was refused and
		// left at status 0, and 912 stays too.
		assertFalse(jobIds().contains("911"));
		assertNull(stored("911"));
		assertTrue(jobIds().contains("912"));
		assertTrue(jobIds().contains("913"));
		assertEquals("0", stored("913").get("event_upload_status"));
	}

	@Test
	public void imageServiceUploadsPhotosInOrderAndDeletesThem() throws Exception {
		server();
		pvlsdata("").mkdirs();
		Files.write(pvlsdata("a.jpg").toPath(), "first photo".getBytes());
		Files.write(pvlsdata("b.jpg").toPath(), "second photo".getBytes());
		// The server names each stored image imguid-md5.jpg. The hashes are taken now because a
		// successful upload deletes the local files.
		String md5a = URLActivity.getMD5(pvlsdata("a.jpg"));
		String md5b = URLActivity.getMD5(pvlsdata("b.jpg"));
		job("921");
		event("921", "921u" + System.nanoTime(), "a.jpg,b.jpg", 2);
		String imguid = stored("921").get("imguid");
		assertEquals("a.jpg,b.jpg", ((HashMap<?, ?>) db.getAllImageUIDs().get(stored("921").get("id"))).get("imgname"));
		run(new Intent(app, ImageSubmitIntentService.class).putExtra("internet_checked", true));
		// After both photos upload, the image status is 2 and both local files are gone.
		assertEquals("2", stored("921").get("image_upload_status"));
		assertTrue(new File(server().images, imguid + "-" + md5a + ".jpg").exists());
		assertTrue(new File(server().images, imguid + "-" + md5b + ".jpg").exists());
		assertFalse(pvlsdata("a.jpg").exists());
		assertFalse(pvlsdata("b.jpg").exists());
		alarm(GeneralFunctions.IMAGE_ALARM);
		assertEquals("good - Image Submit Service - ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imageServiceSkipsStoredAndMissingPhotos() throws Exception {
		server();
		pvlsdata("").mkdirs();
		Files.write(pvlsdata("c.jpg").toPath(), "third photo".getBytes());
		String imguid = "931u" + System.nanoTime();
		// c.jpg is already on the server under imguid-md5, and d.jpg and missing.jpg do not exist.
		// Both events still end at image status 1, and c.jpg is deleted locally.
		Files.write(new File(server().images, imguid + "-" + URLActivity.getMD5(pvlsdata("c.jpg")) + ".jpg").toPath(),
				"third photo".getBytes());
		job("931");
		event("931", imguid, "c.jpg,d.jpg", 2);
		job("932");
		event("932", "932u", "missing.jpg", 1);
		run(new Intent(app, ImageSubmitIntentService.class).putExtra("internet_checked", true));
		assertEquals("1", stored("931").get("image_upload_status"));
		assertFalse(pvlsdata("c.jpg").exists());
		assertEquals("1", stored("932").get("image_upload_status"));
	}

	@Test
	public void alarmReceiverStartsMatchingServicesOnlyWhenConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi connected, EVENT_ALARM starts only the event service and IMAGE_ALARM only the
		// image service. Any other action starts both, image service first.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String[][] cases = { { "EVENT_ALARM", "EventSubmitIntentService" }, { "IMAGE_ALARM", "ImageSubmitIntentService" },
				{ "OTHER", "ImageSubmitIntentService", "EventSubmitIntentService" } };
		for (String[] c : cases) {
			new AlarmReceiver().onReceive(app, new Intent(c[0]));
			for (int i = 1; i < c.length; i++) {
				assertEquals(app.getPackageName() + "." + c[i],
						shadowOf(app).getNextStartedService().getComponent().getClassName());
			}
			assertNull(shadowOf(app).getNextStartedService());
		}
		// With Wi-Fi and mobile both disconnected, or with no mobile network info at all, the
		// receiver starts nothing.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		new AlarmReceiver().onReceive(app, new Intent("EVENT_ALARM"));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // Wi-Fi-only device
		new AlarmReceiver().onReceive(app, new Intent("EVENT_ALARM"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sendPendingDataStartsEventServiceChainingImages() {
		URLActivity activity = launch();
		// Drains the services started at launch, so the next service read is the one
		// sendPendingData starts.
		while (shadowOf(activity).getNextStartedService() != null) {
		}
		// Returns 1 and starts the event service with both flags set, so events go first and
		// images follow.
		assertEquals(1, bridge(activity).sendPendingData());
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(EventSubmitIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("internet_checked", false));
		assertTrue(started.getBooleanExtra("run_image_service", false));
		assertEquals("Services Started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingVersion14DatabaseUpgradesItAndKeepsEvents() {
		// Builds the version-14 schema by hand, with one job and one event whose image upload is
		// pending. Opening the database through the helper then runs the upgrade to version 15.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("TS_DB"), null);
		old.execSQL("CREATE TABLE TS_JOBS (jid INTEGER UNIQUE, kase_id, job_status, type, servee_name, servee_address1,"
				+ " servee_apt, servee_city, servee_state, servee_zip, plaintiff, defendant, index_number, creditor,"
				+ " date_due, court_date, court_time, court_room, court_state, court_county, court_location, court_name,"
				+ " client_id, datereceived_by_server, recalled, special_instructions)");
		old.execSQL("CREATE TABLE TS_EVENTS (id INTEGER PRIMARY KEY, stat, jid, lat, lng, event_dt, gps_dts,"
				+ " manner, imgname, imguid, full_addr, in_military, is_married, spouse_name, additional_copy, result11,"
				+ " date_affidavit_filed, person_served, title, affidavit_type, service_code, nonserve_comments,"
				+ " ident_method, ident_method_other, doc_post_location, doc_post_location_other, descsex, descskin,"
				+ " deschair, desc_approx_age, desc_approx_height_ft, desc_approx_height_in, desc_approx_weight,"
				+ " descother, descmustache, descbeard, descgoatee, descglasses, descyamaca, service_comments,"
				+ " event_upload_status, image_upload_status)");
		old.execSQL("INSERT INTO TS_JOBS (jid) VALUES (?)", new Object[] { 941 });
		old.execSQL("INSERT INTO TS_EVENTS (jid, stat, imguid, imgname, image_upload_status) VALUES (?, ?, ?, ?, ?)",
				new Object[] { 941, "1", "u941", "a.jpg,b.jpg", 0 });
		old.setVersion(14);
		old.close();

		assertEquals(15, db.getReadableDatabase().getVersion());
		// The upgrade adds stat, server_id, sub_server_id, document_type and system to TS_JOBS,
		// and server_id and sub_server_id to TS_EVENTS. The existing event row survives.
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT stat, server_id, sub_server_id, document_type, system FROM TS_JOBS", null)) {
			assertEquals(5, c.getColumnCount());
		}
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT server_id, sub_server_id FROM TS_EVENTS", null)) {
			assertEquals(1, c.getCount());
		}
		assertEquals("u941", stored("941").get("imguid"));
		assertEquals("pending images are still sent", "u941", db.getEventsToSubmit(2).get(0).get("imguid"));
	}
}
