/*
 * Robolectric tests that call the WebView's JavaScript bridge directly, as page scripts would, and
 * check its effects through alerts, toasts, the stored job and event lists, the log file and
 * started intents. Each test launches the app fresh and drains the activities started during
 * launch, so alert lookups only see what the test itself caused. The After hook waits for
 * background tasks, so their callbacks cannot land in the next test.
 */
package com.mivinor.android.apps.pvlsmobile;

import static com.mivinor.android.apps.pvlsmobile.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BridgeTest {
	@After
	public void finishBackgroundWork() throws Exception {
		Support.finishBackgroundWork();
	}

	URLActivity activity;
	URLActivity.JavaScriptInterface bridge;

	@Before
	public void launchApp() {
		activity = launch();
		bridge = bridge(activity);
		// getNextStartedActivity removes what it returns, so this empty loop discards every
		// launch-time activity, including any alert raised during start-up.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void serverIdentityIsStoredReadBackAndShown() {
		// Each setSS overload gives a different alert. Two arguments show both IDs. Three show the
		// server ID and name. Four show all four fields.
		bridge.setSS("S1", "B1");
		assertEquals("Server ID: S1\nSub Server ID: B1", alert(activity));
		bridge.setSS("S2", "B2", "Smith");
		assertEquals("Server ID: S2\nServer Name: Smith", alert(activity));
		bridge.setSS("S3", "B3", "", "Jones");
		assertEquals("Server ID: S3\nServer Name: \nSub Server ID: B3\nSubServer Name: Jones", alert(activity));
		// The four-argument call showed an empty server name, yet the stored name read back is
		// still Smith from the three-argument call.
		assertEquals("Smith", bridge.getServerName());
		bridge.setServerId("S4");
		bridge.setSubServerId("B4");
		bridge.setServerName("Brown");
		bridge.setSubServerName("Green");
		assertEquals("S4 B4 Brown Green", bridge.getServerID() + " " + bridge.getSubServerID() + " "
				+ bridge.getServerName() + " " + bridge.getSubServerName());
		bridge.showServerSubServerInfo();
		assertEquals("Server ID: S4\nServer Name: Brown\nSub Server ID: B4\nSubServer Name: Green", alert(activity));
	}

	@Test
	public void registrationAndRoutingModeSettings() throws Exception {
		// After setRegistration(1), the next launch takes the registered path and ends on the
		// local job list, not the registration page.
		bridge.setRegistration(1);
		URLActivity registered = launch();
		assertJobListLoads(registered);
		// Routing mode is stored as 1 or 0 and read back as on or off.
		bridge.setRoutingMode(1);
		assertEquals("on", bridge.getRoutingMode());
		bridge.setRoutingMode(0);
		assertEquals("off", bridge.getRoutingMode());
	}

	@Test
	public void createJobSqlStoresJobsAndRecallsMissingOnes() throws Exception {
		// Returns 1 when the array is stored. The distance field is not among the stored columns,
		// so it is absent when the list is read back.
		assertEquals(1, bridge.CreateJobSQL("[{\"jid\":\"5\",\"servee_name\":\"Ann\",\"distance\":\"2\"},"
				+ "{\"jid\":\"9\",\"servee_name\":\"Bob\"}]"));
		assertEquals("Job Data Saved Locally", ShadowToast.getTextOfLatestToast());
		JSONArray jobs = new JSONArray(bridge.getJobList());
		assertEquals(2, jobs.length());
		assertFalse(jobs.getJSONObject(0).has("distance"));
		// Job 5 is missing from the second array, so it no longer appears in getJobList; only job
		// 9 remains.
		bridge.CreateJobSQL("[{\"jid\":\"9\",\"servee_name\":\"Bob\"}]");
		jobs = new JSONArray(bridge.getJobList());
		assertEquals(1, jobs.length());
		assertEquals("9", jobs.getJSONObject(0).getString("jid"));
	}

	@Test
	public void createJobSqlRejectsTextThatIsNotAJsonArray() {
		// A parse failure returns 0. The parser's message is alerted after a fixed prefix and also
		// appended to the log.
		assertEquals(0, bridge.CreateJobSQL("not json"));
		String message = alert(activity);
		assertTrue(message, message.matches("Error Saving Job Locally:\n.* cannot be converted to JSONArray"));
		// substring(26) cuts the 26 characters of "Error Saving Job Locally:" plus its newline.
		// This leaves just the parser message, which the log line must contain.
		assertTrue(bridge.getLogData().contains("Error Saving Job Locally: " + message.substring(26)));
	}

	@Test
	public void sendJobCopiesPhotosStoresAnEventPerJobAndAsksForUpload() throws Exception {
		// Two jobs, a temp photo and one extra photo. The multijob value 5:9 below makes SendJob
		// store one event for each job ID.
		bridge.CreateJobSQL("[{\"jid\":\"5\"},{\"jid\":\"9\"}]");
		Files.write(pvlsdata("IMG_TEMP.jpg").toPath(), "photo".getBytes());
		Files.write(pvlsdata("IMG_TEMP_1.jpg").toPath(), "extra".getBytes());
		// Drains the launch-time services, so the later wait sees only the upload service started
		// by SendJob.
		while (shadowOf(activity).getNextStartedService() != null) {
		}
		// Trace: the date 12/16/2026 14:05:00 is stored as 2026-12-16 14:05:00. The two temp
		// photos give image_count 2. Each job gets its own copy named IMG_<jid>_<8 digits>_<6
		// digits>.jpg, and the extra photo adds _1 to that name.
		assertEquals(1, bridge.SendJob("{\"multijob\":\"5:9\",\"stat\":\"1\",\"event_dt\":\"12/16/2026 14:05:00\","
				+ "\"manner\":\"personal\",\"photo1\":\"1\"}", "1"));
		JSONArray events = new JSONArray(bridge.getEventList());
		assertEquals(2, events.length());
		for (int i = 0; i < 2; i++) {
			JSONObject event = events.getJSONObject(i);
			String[] names = event.getString("imgname").split(",");
			assertTrue(names[0], names[0].matches("IMG_" + event.getString("jid") + "_\\d{8}_\\d{6}\\.jpg"));
			assertEquals(names[0].replace(".jpg", "_1.jpg"), names[1]);
			assertEquals("extra", new String(Files.readAllBytes(pvlsdata(names[1]).toPath())));
			assertEquals("2", event.getString("image_count"));
			assertEquals("2026-12-16 14:05:00", event.getString("event_dt"));
			assertTrue(event.getString("imguid").startsWith(event.getString("jid")));
		}
		// Both jobs received an event, so neither remains on the job list.
		assertEquals("[]", bridge.getJobList());
		// The upload service is started asynchronously, hence the wait before reading it.
		await(() -> shadowOf(activity).peekNextStartedService() != null);
		assertEquals(EventSubmitIntentService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sendJobWithoutPhotoStoresNothing() {
		// No IMG_TEMP.jpg exists, so the image size is 0. SendJob returns 0, alerts, keeps the
		// error for getSendError and stores no event.
		assertEquals(0, bridge.SendJob("{\"multijob\":\"5\",\"stat\":\"1\",\"event_dt\":\"12/16/2026 14:05:00\"}", "1"));
		assertEquals("Error: Image Size 0", alert(activity));
		assertTrue(bridge.getSendError().startsWith("Error: Image Size 0"));
		assertEquals("[]", bridge.getEventList());
	}

	@Test
	public void sendJobThatCannotBeStoredKeepsTheJobOpen() throws Exception {
		bridge.CreateJobSQL("[{\"jid\":\"5\"}]");
		Files.write(pvlsdata("IMG_TEMP.jpg").toPath(), "photo".getBytes());
		// The unknown field makes storing the event fail. SendJob returns 0, names job 5 in the
		// alert and leaves it on the job list.
		assertEquals(0, bridge.SendJob("{\"multijob\":\"5\",\"stat\":\"1\",\"event_dt\":\"12/16/2026 14:05:00\","
				+ "\"no_such_field\":\"x\"}", "1"));
		assertTrue(alert(activity).startsWith("The following job did not submit: 5"));
		assertEquals(1, new JSONArray(bridge.getJobList()).length());
	}

	@Test
	public void historyListsEventsAndAJobsOpenAttempts() throws Exception {
		Files.write(pvlsdata("IMG_TEMP.jpg").toPath(), "photo".getBytes());
		// One temp photo serves both calls. Job 7's stat 0 event is listed as an attempt in the
		// stored date format, while job 8's stat 1 event lists none.
		bridge.SendJob("{\"multijob\":\"7\",\"stat\":\"0\",\"event_dt\":\"12/15/2026 09:30:00\"}", "1");
		bridge.SendJob("{\"multijob\":\"8\",\"stat\":\"1\",\"event_dt\":\"12/16/2026 10:00:00\"}", "1");
		assertEquals(2, new JSONArray(bridge.getEventList()).length());
		assertEquals("[\"2026-12-15 09:30:00\"]", bridge.getJobAttemptsList("7"));
		assertEquals("[]", bridge.getJobAttemptsList("8"));
	}

	@Test
	public void logIsAppendedReadClearedAndSent() throws Exception {
		// Before any append, the log reads as a not-found message. Each appendLog adds its text
		// plus a newline.
		assertEquals("Log File Not Found.", bridge.getLogData());
		bridge.appendLog("first");
		bridge.appendLog("second");
		assertEquals("first\nsecond\n", bridge.getLogData());
		bridge.sendLog();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("GENERAL LOG" + bridge.getUDID(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// sendLog shares a copy named pvls_mobile_log.txt from the base image directory through a
		// file URI. The device ID is appended to the mail subject.
		File sent = new File(bridge.getBaseImageDir(), "pvls_mobile_log.txt");
		assertEquals("the mail app can read the log", Uri.fromFile(sent), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(sent.toPath())));
		// clearLog empties the log rather than removing it: getLogData now gives an empty string,
		// not the not-found text.
		bridge.clearLog();
		assertEquals("", bridge.getLogData());
	}

	@Test
	public void deviceAndPageHelpers() {
		assertEquals(GeneralFunctions.getId(activity), bridge.getUDID());
		assertEquals("1.0", bridge.getAppVersion());
		// Registers 10 available blocks for the data directory. getSpace multiplies them by
		// Robolectric's 4096-byte block size, giving 40960.
		ShadowStatFs.registerStats(pvlsdata(""), 100, 20, 10);
		assertEquals(10L * 4096, (long) bridge.getSpace());
		assertEquals(42, bridge.makeItDoubleByJava(21));
		// Java evaluates the left call first, so this holds only if each sleep() call returns one
		// more than the previous call.
		assertEquals(bridge.sleep() + 1, bridge.sleep());
		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Every message under every key comes back, each followed by a newline; here that gives a,
		// b, c.
		assertEquals("a\nb\nc\n", bridge.saveAlerts("{\"1\":[\"a\",\"b\"],\"2\":[\"c\"]}"));
	}
}
