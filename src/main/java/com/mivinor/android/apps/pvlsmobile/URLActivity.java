/*
 * Hosts the app's HTML pages in a WebView and gives them a JavaScript bridge to read and store
 * settings in the PVLS_SETTINGS preferences, query the local database, take photos and queue jobs
 * for submission. onCreate chooses between the remote registration page and locally cached pages
 * under the files directory. RetrieveOfflineFiles keeps those eight cached files in step with a
 * server hash list and swaps a download in only after its MD5 matches. Location fixes from the
 * Play Services client are kept in gps as a string of fields separated by three spaces, and the
 * bridge can switch the request between balanced and high accuracy. Photos pass through
 * captureImage, onActivityResult and processImage into IMG_TEMP files, which SendJob later copies
 * to per-job names before it creates events and starts the submit service.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Play Services connection callback, failure listener and location
 * listener, so the LocationClient built in onCreate reports back to onConnected,
 * onConnectionFailed and onLocationChanged in this class.
 */
public class URLActivity extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	// Handle communications between android and javascript
	public class JavaScriptInterface {
		/**
		 * Context passed at construction; only the alert intents use it, and the other bridge
		 * methods call the outer activity directly. Bridge methods are called on a background
		 * thread, not the UI thread.
		 */
		Context mContext;
		/**
		 * Details of the latest SendJob call, covering both its failure paths and its success
		 * path, kept so the page can fetch them through getSendError after SendJob returns.
		 */
		String sendError = "";

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public String getRoutingMode() {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			// A value that was never set counts as off.
			boolean routingmode = settings.getBoolean("routingmode", false);
			return routingmode ? "on" : "off";
		}

		@JavascriptInterface
		public void getDirections(String jid, String address) {
			// Needs a fix string of latitude, longitude, accuracy and time separated by three
			// spaces. An empty string means no fix yet and leads to the alert branch.
			String gps = getLastKnownLocation(); 
			if (!TextUtils.isEmpty(gps)) {
				String[] t = gps.split("   ");
				// Only the first two fields are used: a fix starting 12.5   -3.25 becomes the
				// start point 12.5,-3.25, and the URL-encoded address is added after it as the
				// destination.
				String tgps = t[0] + "," + t[1];
				// Create a Uri from an intent string. Use the result to create
				// an Intent.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr=" + tgps
								+ "&daddr=" + Uri.encode(address)));
				// Make the Intent explicit by setting the Google Maps package
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				// Attempt to start an activity that can handle the Intent
				startActivity(intent);
			} else {
				// Errors appear through the ShowAlertDialog activity, with the text in the message
				// extra; the whole class uses this pattern.
				Intent aIntent = new Intent(getApplicationContext(),
						ShowAlertDialog.class);
				aIntent.putExtra("message", getString(R.string.error_gps_location));
				startActivity(aIntent);
			}
		}

		@JavascriptInterface
		public int setRoutingMode(int value) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Any positive value turns routing on and zero or a negative value turns it off.
			// commit writes synchronously, so the new value is stored before 1 is returned.
			editor.putBoolean("routingmode", value > 0);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public void clearCache() {
			// WebView methods must run on the UI thread, and this bridge call arrives on a
			// background thread, so the clear is posted.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.clearCache(true);
				}
			});

		}

		@JavascriptInterface
		public Long getSpace() {
			// Free bytes on the volume holding pvlsdata, from getBytesAvailable.
			return getBytesAvailable();
		}

		@JavascriptInterface
		public String getAppVersion() {
			// Stays as the text error if the package lookup throws.
			String s = "error";
			try {
				PackageInfo pInfo = getApplicationContext()
						.getPackageManager()
						.getPackageInfo(getApplicationContext().getPackageName(), 0);
				s = pInfo.versionName;
			} catch (Exception e) {
			}
			return s;
		}

		/**
		 * overideTouchEvent: alows us to control if the user can touch the page
		 * or not
		 */
		@JavascriptInterface
		public void overideTouchEvent(int v) {
			// 1 blocks touches and 0 restores them; any other value leaves the current setting in
			// place. The WebView's touch listener returns this flag, and returning true consumes
			// the event.
			if (v == 1) {
				overrideTouch = true;
			} else {
				if (v == 0) {
					overrideTouch = false;
				}
			}
		}

		@JavascriptInterface
		public int sleep() {
			// Counts calls since the last modifyGPS, which zeroes gTimeout, and blocks the calling
			// bridge thread for one second. A page that polls this after modifyGPS therefore gets
			// 1, 2, 3 and so on, roughly the seconds it has waited.
			gTimeout += 1;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return gTimeout;
		}

		@JavascriptInterface
		public String getLastKnownLocation() {
			// Builds the same three-space format as onLocationChanged, ending with the fix time in
			// milliseconds. Returns an empty string when the client has no last fix.
			Location location = mLocationClient.getLastLocation();
			String lastGPS = "";
			if (location != null) {
				lastGPS = String.valueOf(mLocationClient.getLastLocation()
						.getLatitude())
						+ "   "
						+ String.valueOf(mLocationClient.getLastLocation()
								.getLongitude())
						+ "   "
						+ String.valueOf(mLocationClient.getLastLocation()
								.getAccuracy())
						+ "   "
						+ String.valueOf(mLocationClient.getLastLocation()
								.getTime());
			}
			return lastGPS;
		}

		@JavascriptInterface
		public String modifyGPS() {
			// gTimeout is zeroed before the request changes so that sleep counts from the switch
			// to high accuracy.
			gTimeout = 0;
			ModifyGPS();
			return "";
		}

		@JavascriptInterface
		public String resetGPS() {
			ResetGPS();
			return "";
		}

		@JavascriptInterface
		public void resetJGPSVar() {
			// Sets the no-fix sentinel. setGpsFirstTime treats it like an empty value and fills
			// gps again from the last known location on the next connect.
			gps = "0.00   0.00   0   0";
		}

		@JavascriptInterface
		public String getJobAttemptsList(String jobID) {
			// A new helper is opened for each call and closed before the JSON array text is
			// returned.
			DataSQLiteHelper db = new DataSQLiteHelper(
					getApplicationContext());
			JSONArray rj = db.getAttemptsDatesByJob(jobID);
			db.close();
			return rj.toString();
		}

		@JavascriptInterface
		public String saveAlerts(String data) {
			DataSQLiteHelper db;
			db = new DataSQLiteHelper(
					getApplicationContext());
			String ret = "";
			// Malformed JSON is logged and gives an empty string; the helper is closed in both
			// cases.
			try {
				JSONObject jdata = new JSONObject(data);
				ret = db.saveAlerts(jdata);
			} catch (JSONException e) {
				appendLog("Error Saving Alerts: " + e.getMessage());
			}
			db.close();
			return ret;
		}

		@JavascriptInterface
		public int sendPendingData() {
			// The extras tell the service that the connection has already been checked and that it
			// should run the image service as well.
			Intent msgEventIntent = new Intent(getApplicationContext(),
					EventSubmitIntentService.class);
			msgEventIntent.putExtra("internet_checked", true);
			msgEventIntent.putExtra("run_image_service", true);
			getApplicationContext().startService(msgEventIntent);
			Toast.makeText(getApplicationContext(), "Services Started",
					Toast.LENGTH_LONG).show();
			return 1;
		}

		@JavascriptInterface
		public String getGPS() {
			// Returns the latest fix string, the sentinel after a reset, or null if no fix has
			// been stored yet.
			return gps;
		}

		@JavascriptInterface
		public String getUDID() {
			return GeneralFunctions.getId(getApplicationContext());
		}

		@JavascriptInterface
		public String getEventList() {
			DataSQLiteHelper db;
			ArrayList<HashMap<String, String>> list;
			db = new DataSQLiteHelper(getApplicationContext());
			// Each row becomes one JSON object. Removing each row as it is read leaves the list
			// empty when the loop ends.
			list = db.getEventsToSubmit(3);
			JSONArray jsArray = new JSONArray();
			Iterator<HashMap<String, String>> it = list.iterator();
			while (it.hasNext()) {
				HashMap<String, String> row = it.next();
				JSONObject json = new JSONObject(row);
				jsArray.put(json);
				it.remove();
			}
			db.close();
			return jsArray.toString();
		}

		@JavascriptInterface
		public void appendLog(String text) {
			GeneralFunctions.appendLog(getApplicationContext(), text);
		}

		@JavascriptInterface
		public String getLogData() {
			File logFile = new File(getBaseContext().getFilesDir(),
					"pvls_mobile_log.txt");
			if (logFile.exists()) {
				try {
					// convertStreamToString adds a newline after every line, including the last.
					FileInputStream fin = new FileInputStream(logFile);
					String ret = convertStreamToString(fin);
					// Make sure you close all streams.
					fin.close();
					return ret;
				} catch (Exception e) {
					return "Error Loading Log File: " + e.getMessage();
				}
			} else {
				return "Log File Not Found.";
			}
		}

		@JavascriptInterface
		public void clearLog() {
			File logFile = new File(getBaseContext().getFilesDir(),
					"pvls_mobile_log.txt");
			// clear the previous content of file
			try {
				// A FileWriter opened without append truncates the file, so writing an empty
				// string leaves it at zero bytes.
				FileWriter fw = new FileWriter(logFile);
				fw.write("");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void sendLog() {
			String UDID = GeneralFunctions.getId(getApplicationContext());
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("application/text");
			// The UDID is joined to the subject text with no separator.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GENERAL LOG" + UDID);
			File logFile = new File(getBaseContext().getFilesDir(),
					"pvls_mobile_log.txt");
			// The mail app cannot read the app's own files: send a copy from the shared folder
			File sharedLog = new File(mediaStorageDir, logFile.getName());
			try {
				// If the copy fails, the error is logged and the intent still points at the shared
				// path, which then holds whatever was there before, or nothing.
				copy(logFile, sharedLog);
			} catch (IOException e) {
				appendLog("Error copying log: " + e.getMessage());
			}
			Uri uri = Uri.fromFile(sharedLog);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(emailIntent, "Send Log..."));
		}

		@JavascriptInterface
		public void redirect() { // WORKING WITH PHONE DATA
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// contentLocation must be set before any load, because
					// shouldOverrideUrlLoading uses it to decide which file URLs stay in the
					// WebView.
					contentLocation = getFilesDir()
							.toString() + "/pvlsdata/";
					File file1 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/job_list_v2.html");
					File file2 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/enter_data_v2.html");
					File file3 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/status_v2.html");
					File file4 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/settings_v2.html");
					File file5 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/jquery-1.9.1.min.js");
					File file6 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/jquery.validate.min.js");
					File file7 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/additional-methods.min.js");
					File file8 = new File(getFilesDir()
							.toString()
							+ "/pvlsdata/moment.min.js");

					// All eight files must exist locally. If any is missing, the page loads only
					// after RetrieveOfflineFiles finishes, from its onPostExecute. Otherwise the
					// cached page loads at once and the task refreshes the files in the background
					// with no page to load, so updates appear on a later load.
					if (!file1.exists() || !file2.exists() || !file3.exists()
							|| !file4.exists() || !file5.exists()
							|| !file6.exists() || !file7.exists()
							|| !file8.exists()) {
						try {
							// DOWNLOAD ALL REQUIRED FILES, THEN LET ANDROID KNOW FILE LOCATION
							new RetrieveOfflineFiles().execute("file://" + contentLocation
									+ "job_list_v2.html");
						} catch (Exception e) {
							appendLog("Server connection error: " + e.getMessage());
						}
					} else {
						try {
							webView.loadUrl("file://" + contentLocation
									+ "job_list_v2.html");
							new RetrieveOfflineFiles().execute();
						} catch (Exception e) {
							appendLog("Cache error: " + e.getMessage());
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void redirectURL(final String url_t) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// LOAD_DEFAULT replaces the cache-first mode set by the timeout retry or the
					// no-cache mode set at startup.
					webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					webView.loadUrl(url_t);
					Log.d("UI thread",
							"I am the UI thread "+url_t);
				}
			});
		}

		// Server IDs
		@JavascriptInterface
		public int setSS(String sServerID, String sSubServerID) {
			// Stores both ids together and confirms them to the user in an alert.
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("server_id", sServerID);
			editor.putString("sub_server_id", sSubServerID);
			editor.commit();
			Intent aIntent = new Intent(mContext,
					ShowAlertDialog.class);
			aIntent.putExtra(
					"message",
					"Server ID: " + sServerID + "\nSub Server ID: "
							+ sSubServerID);
			startActivity(aIntent);
			return 1;
		}

		/**
		 * Works like the two-argument form, but an empty or null name leaves the stored server
		 * name unchanged instead of clearing it. The alert still shows the name as passed.
		 */
		@JavascriptInterface
		public int setSS(String sServerID, String sSubServerID, String sServerName) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("server_id", sServerID);
			editor.putString("sub_server_id", sSubServerID);
			if (!TextUtils.isEmpty(sServerName)) {
				editor.putString("server_name", sServerName);
			}
			editor.commit();
			Intent aIntent = new Intent(mContext,
					ShowAlertDialog.class);
			aIntent.putExtra(
					"message",
					"Server ID: " + sServerID + "\nServer Name: "
							+ sServerName);
			startActivity(aIntent);
			return 1;
		}
		
		/**
		 * Both names follow the same keep-if-empty rule, while both ids are always overwritten.
		 */
		@JavascriptInterface
		public int setSS(String sServerID, String sSubServerID, String sServerName, String sSubServerName) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("server_id", sServerID);
			editor.putString("sub_server_id", sSubServerID);
			if (!TextUtils.isEmpty(sServerName)) {
				editor.putString("server_name", sServerName);
			}
			if (!TextUtils.isEmpty(sSubServerName)) {
				editor.putString("sub_server_name", sSubServerName);
			}
			editor.commit();
			Intent aIntent = new Intent(mContext, ShowAlertDialog.class);
			String message = "Server ID: " + sServerID + "\nServer Name: "
					+ sServerName + "\nSub Server ID: " + sSubServerID
					+ "\nSubServer Name: " + sSubServerName;
			aIntent.putExtra("message", message);
			startActivity(aIntent);
			return 1;
		}

		@JavascriptInterface
		public int setServerId(String sServerID) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The single-key setters here and below overwrite their key unconditionally, even with
			// an empty string.
			editor.putString("server_id", sServerID);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public int setSubServerId(String sSubServerID) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("sub_server_id", sSubServerID);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public int setSubServerName(String sSubServerName) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("sub_server_name", sSubServerName);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public int setServerName(String sServerName) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("server_name", sServerName);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public String getServerID() {
			// Reads server_id, which is an empty string when never stored.
			return getStoredServerID();
		}

		@JavascriptInterface
		public String getSubServerID() {
			return getStoredSubServerID();
		}

		@JavascriptInterface
		public int showServerSubServerInfo() {
			Intent aIntent = new Intent(mContext,
					ShowAlertDialog.class);
			// Each value comes from its getter, so any key that was never set appears as empty
			// text.
			String message = "Server ID: " + getServerID() + "\nServer Name: "
					+ getServerName() + "\nSub Server ID: " + getSubServerID()
					+ "\nSubServer Name: " + getSubServerName();
			aIntent.putExtra("message", message);
			startActivity(aIntent);
			return 1;
		}

		@JavascriptInterface
		public String getServerName() {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			return settings.getString("server_name", "");
		}

		@JavascriptInterface
		public String getSubServerName() {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			return settings.getString("sub_server_name", "");
		}

		// Handle registration data
		@JavascriptInterface
		public int setRegistration(int value) {
			SharedPreferences settings = getSharedPreferences(
					"PVLS_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A positive value marks the phone as registered. onCreate reads this flag through
			// getRegistration to choose between the registration page and the local pages.
			editor.putBoolean("registered", value > 0);
			editor.commit();
			return 1;
		}

		@JavascriptInterface
		public String getJobList() {
			DataSQLiteHelper db;
			String ret;
			db = new DataSQLiteHelper(
					getApplicationContext());
			// The helper builds the JSON text itself; this method only opens and closes it.
			ret = db.getJobList();
			db.close();
			return ret;
		}

		@JavascriptInterface
		public int makeItDoubleByJava(int val) {
			return val * 2;
		}

		@JavascriptInterface
		public int CreateJobSQL(String data) {
			DataSQLiteHelper db = new DataSQLiteHelper(
					getApplicationContext());
			try {
				JSONArray jsonarr = new JSONArray(data);

				// setRecalled receives the whole array before any row is created.
				db.setRecalled(jsonarr);

				for (int i = 0; i < jsonarr.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject entities = jsonarr.getJSONObject(i);
					// distance is dropped from every row. Every other value is read with
					// getString, so numbers and booleans are stored as their text form.
					entities.remove("distance");
					Iterator<String> keysIterator = entities.keys();
					while (keysIterator.hasNext()) {
						String key = keysIterator.next();
						String value = entities.getString(key);
						map.put(key, value);
					}
					// Rows are created one at a time, so when a later row fails, the earlier rows
					// have already been passed to createJob.
					db.createJob(map,
							URLActivity.this.getApplicationContext());

				}
				Toast.makeText(getApplicationContext(),
						"Job Data Saved Locally", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				// Both catch branches close the helper, log the error, show an alert and return 0;
				// success returns 1.
				db.close();
				Intent aIntent = new Intent(mContext,
						ShowAlertDialog.class);
				aIntent.putExtra("message", "Error Saving Job Locally:\n"
						+ e.getMessage());
				appendLog("Error Saving Job Locally: " + e.getMessage());
				startActivity(aIntent);
				return 0;
			} catch (Exception e) {
				db.close();
				Intent aIntent = new Intent(mContext,
						ShowAlertDialog.class);
				aIntent.putExtra("message", "Error Saving Job Locally:\n"
						+ e.getMessage());
				appendLog("Error Saving Job Locally: " + e.getMessage());
				startActivity(aIntent);
				return 0;
			}
			db.close();
			return 1;
		}

		@JavascriptInterface
		public int ServeJob(int data) {
			// Always captures the main photo into IMG_TEMP.jpg, whatever the argument.
			captureImage(0);
			return 1;
		}

		@JavascriptInterface
		public int captureAddPhoto(int iNumber) {
			// iNumber must be at least 1 to target IMG_TEMP_iNumber.jpg; 0 or a negative value
			// captures the main photo instead.
			captureImage(iNumber);
			return 1;
		}

		@JavascriptInterface
		public String getBaseImageDir() {
			return mediaStorageDir.getAbsolutePath();
		}

		@JavascriptInterface
		public Boolean removeImage(int iNumber) {
			// Returns false when the file does not exist or cannot be deleted.
			File tmpAddFileR = new File(mediaStorageDir.getPath()
					+ File.separator + "IMG_TEMP_" + iNumber + ".jpg"); // TEMP
																		// LOCATION
			return tmpAddFileR.delete();
		}

		@JavascriptInterface
		public void clearTempImages() {
			File dir = new File(mediaStorageDir.getPath() + File.separator);
			if (dir.isDirectory()) {
				String[] files = dir.list();
				for (String string : files) {
					// The prefix matches both the main temp photo and every numbered extra.
					if (string.startsWith("IMG_TEMP")) {
						File file = new File(dir, string);
						file.delete();
					}
				}
			}
		}

		@JavascriptInterface
		public int SendJob(String data, String type) {
			// Reset at the start of each call so that getSendError reflects only this call.
			sendError = "";
			DataSQLiteHelper db = new DataSQLiteHelper(
					getApplicationContext());
			int totalAddImages = 0;
			HashMap<String, String> map;
			ArrayList<String> imap;
			ArrayList<HashMap> eHolder = new ArrayList<HashMap>();
			String multiJob = "";
			// One timestamp, to the second, is shared by every job in the call; file names still
			// differ because each one includes its job id.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());

			Log.v("idata", data);
			try {
				// data must be a JSON object with a multijob entry holding job ids joined by
				// colons. That entry is removed so it is not copied into each job's fields.
				JSONObject entries = new JSONObject(data);
				multiJob = entries.get("multijob").toString();
				entries.remove("multijob");
				Toast.makeText(getApplicationContext(),
						"Multi-Job:" + multiJob, Toast.LENGTH_LONG).show();

				// String.split drops trailing empty strings, so a multijob of only colons gives no
				// tokens. An empty multijob gives one empty token, which the loop rejects.
				String[] tokens = multiJob.split(":");

				if (tokens.length < 1) {
					sendError = "Error getting data from form. (multijob)";
					sendError += " extra data: " + data + " || "
							+ eHolder.toString();
					Intent aIntent = new Intent(getApplicationContext(),
							ShowAlertDialog.class);
					aIntent.putExtra("message", "Error getting data from form.");
					startActivity(aIntent);
					db.close();
					return 1;
				}

				for (int i = 0; i < tokens.length; i++) {
					totalAddImages = 0;
					map = new HashMap<String, String>();
					imap = new ArrayList<String>();
					// The keys are read again for each job, so every job gets the same form fields
					// and photo list.
					Iterator<String> keysIterator = entries.keys();
					String jobID = tokens[i];
					if (jobID.isEmpty()) {
						throw new Exception("Error Parsing Job.");
					}

					while (keysIterator.hasNext()) {
						String key = keysIterator.next();
						// Any key containing photo holds the number of an extra image, such as 2
						// for IMG_TEMP_2.jpg. All other keys become string fields of the job.
						if (key.contains("photo")) {
							imap.add(entries.get(key).toString());
							totalAddImages++;
						} else {
							String value = entries.getString(key);
							map.put(key, value);
						}
					}
					map.remove("jid");
					// The form's own jid is replaced by the job id taken from multijob.
					map.put("jid", jobID);
					// Three-digit random suffix for the image uid
					Random rand = new Random();
					// nextInt(999) gives 0 to 998, which is zero-padded to three digits: 7 becomes
					// 007 and 42 becomes 042.
					Integer num = rand.nextInt((999 - 1) + 1);
					String rnum;
					if (num < 10) {
						rnum = "00" + num.toString();
					} else {
						if (num < 100) {
							rnum = "0" + num.toString();
						} else {
							rnum = num.toString();
						}
					}

					File newFile = new File(mediaStorageDir.getPath()
							+ File.separator + "IMG_" + tokens[i] + "_"
							+ timeStamp + ".jpg"); // NEW LOCATION
					File tmpImageFile = new File(mediaStorageDir.getPath()
							+ File.separator + "IMG_TEMP.jpg"); // TEMP LOCATION
					// length is 0 both when IMG_TEMP.jpg is missing and when it is empty, and
					// either case stops the whole call before any event is created.
					if (tmpImageFile.length() < 1) {
						sendError = "Error: Image Size 0";
						sendError += " extra data: " + data + " || "
								+ eHolder.toString();
						Intent aIntent = new Intent(getApplicationContext(),
								ShowAlertDialog.class);
						aIntent.putExtra("message", "Error: Image Size 0");
						startActivity(aIntent);
						db.close();
						return 0;
					}

					try {
						// The main photo is copied rather than moved, so the same temp file can be
						// copied again for the next job in multijob.
						if (!copy(tmpImageFile, newFile)) {
							throw new Exception("Error Copying Image File.");
						}
					} catch (Exception e) {
						sendError = e.getMessage();
						sendError += "extra data: " + data + " || "
								+ eHolder.toString();
						Intent aIntent = new Intent(getApplicationContext(),
								ShowAlertDialog.class);
						aIntent.putExtra("message",
								"The following job did not submit (image error): \n"
										+ e.getMessage());
						appendLog("The following job did not submit (image error): "
								+ e.getMessage());
						startActivity(aIntent);
						db.close();
						return 0;
					}
					// For job A1, timestamp T and suffix 042, the uid is A1T042.
					String imguid = jobID + timeStamp + rnum;
					map.put("imguid", imguid);

					Iterator<String> iit;
					iit = imap.iterator();
					StringBuilder sb = new StringBuilder();
					while (iit.hasNext()) {
						// Each extra number must parse as an int; a non-numeric value throws, and
						// the outer catch reports it.
						int nx = Integer.parseInt(iit.next());
						String tempAddFilePath = mediaStorageDir.getPath()
								+ File.separator + "IMG_TEMP_" + String.valueOf(nx) + ".jpg";
						String newAddFilePath = mediaStorageDir.getPath()
								+ File.separator + "IMG_" + tokens[i] + "_"
								+ timeStamp + "_" + String.valueOf(nx) + ".jpg";
						File tmpAddFile = new File(tempAddFilePath); // TEMP
																		// LOCATION
						File newAddFile = new File(newAddFilePath); // NEW
																	// LOCATION
						Log.v("filex: ",
								String.format("%s ---> %s", tempAddFilePath,
										newAddFilePath));
						try {
							if (!copy(tmpAddFile, newAddFile)) {
								throw new Exception(String.format(
										"Error Copying Image File %s to %s:",
										tempAddFilePath, newAddFilePath));
							}
						} catch (Exception e) {
							Intent aIntent = new Intent(
									getApplicationContext(),
									ShowAlertDialog.class);
							aIntent.putExtra("message",
									"The following job did not submit: \n"
											+ e.getMessage());
							appendLog("The following job did not submit: "
									+ e.getMessage());
							startActivity(aIntent);
							db.close();
							return 0;
						}
						// Builds the comma-separated list of extra file names.
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(newAddFile.getName());
					}

					// For job A1 with one extra numbered 2, imgname becomes
					// IMG_A1_T.jpg,IMG_A1_T_2.jpg and image_count is 2: the main photo plus each
					// extra.
					if (totalAddImages > 0) {
						map.put("imgname", newFile.getName() + ","
								+ sb.toString());
					} else {
						map.put("imgname", newFile.getName());
					}

					map.put("image_count", String.valueOf(totalAddImages + 1));
					// add new submitted map to events holder
					eHolder.add(map);
				}// tmp files loop
			} catch (JSONException e) {
				// Every job's images are copied before any event is created, so a failure in this
				// loop can leave copied files but never leaves events.
				db.close();
				sendError = e.getMessage();
				sendError += " extra data: " + data + " || "
						+ eHolder.toString();
				Intent aIntent = new Intent(getApplicationContext(),
						ShowAlertDialog.class);
				aIntent.putExtra("message", "Error JSON Exception: "
						+ e.getMessage());
				appendLog("Error JSON Exception: " + e.getMessage());
				startActivity(aIntent);
				Log.e("error: ", e.getMessage());
				return 0;
			} catch (Exception e) {
				db.close();
				sendError = e.getMessage();
				sendError += " extra data: " + data + " || "
						+ eHolder.toString();
				Intent aIntent = new Intent(getApplicationContext(),
						ShowAlertDialog.class);
				aIntent.putExtra("message", "Error Normal Exception: "
						+ e.getMessage());
				appendLog("Error Normal Exception : " + e.getMessage());
				startActivity(aIntent);
				return 0;
			}

			// Events are created only once all jobs' images are in place. If one fails, the events
			// created before it remain.
			Iterator<HashMap> it = eHolder.iterator();
			while (it.hasNext()) {
				HashMap e = it.next();

				try {
					// createEvent empties the map it gets; e keeps the job for the message below
					if (!db.createEvent(0, type, new HashMap(e))) {
						throw new Exception("Some Error we did't catch.");
					}
				} catch (Exception ex) {
					Intent aIntent = new Intent(getApplicationContext(),
							ShowAlertDialog.class);
					String message = "The following job did not submit: "
							+ e.get("jid").toString() + "\n" + ex.getMessage();
					aIntent.putExtra("message", message);
					sendError = ex.getMessage();
					sendError += " extra data: " + data + " || "
							+ eHolder.toString();
					appendLog("Can't create event : " + message);
					startActivity(aIntent);
					db.close();
					return 0;
				}

			}

			// The network check and service start run off the UI thread, in StartEventService.
			new StartEventService().execute();

			db.close();
			// On success, sendError holds the posted data and the built maps for diagnosis.
			sendError += "no error? data: " + data + " || "
					+ eHolder.toString();
			// Data that produced no jobs still returns 1, after an alert.
			if (data.isEmpty() || eHolder.size() < 1) {
				Intent aIntent = new Intent(getApplicationContext(),
						ShowAlertDialog.class);
				aIntent.putExtra("message", "Empty Data. eHolder = "
						+ String.valueOf(eHolder.size()));
				startActivity(aIntent);
			}
			return 1;
		}

		@JavascriptInterface
		public String getSendError() {
			return sendError;
		}

		@JavascriptInterface
		public int checkGPSEnabled() {
			// Returns 1 when the GPS provider is on. Otherwise it shows the prompt that offers the
			// location settings and returns 0.
			LocationManager locationManager = (LocationManager) URLActivity.this
					.getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				buildAlertMessageNoGps();
				return 0;
			}
			return 1;
		}

	}

	/**
	 * Keeps the app's pages inside the WebView and retries page loads that do not finish in time.
	 */
	private class Callback extends WebViewClient {

		/**
		 * Guards timeout between the page callbacks and the delayed retry.
		 */
		private final Object lock = new Object();
		/**
		 * True while a page is loading. onPageFinished clears it, and the delayed check acts only
		 * while it is still true.
		 */
		private boolean timeout = true;
		/**
		 * Created while Callback is built in onCreate, so its delayed runnables run on the main
		 * thread.
		 */
		private Handler timeoutHandler = new Handler();
		final String appServerPage = "https://app-server.example:4443/ts/job_list_v2.html";
		 
		int webViewRetry = 0;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the app's own pages get the page bridge; outside sites open in the browser
			if (url.startsWith("file://" + contentLocation)
					|| Uri.parse(appServerPage).getHost().equals(Uri.parse(url).getHost())) {
				// A URL counts as the app's own when it is a file under contentLocation or has the
				// same host as appServerPage. While contentLocation is still empty, every file URL
				// matches. A URL with no host compares unequal and goes to the external intent.
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true tells the WebView that the URL has been handled here, either by the
			// explicit load or by the intent.
			return (true);
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				Bitmap favicon) {
			// Each page start marks the load as pending and cancels any earlier timer, so only the
			// newest page can be retried.
			synchronized (lock) {
				timeout = true;
			}
			// Only the newest page's timer may retry it
			timeoutHandler.removeCallbacksAndMessages(null);
			// If the page has not finished loading within the timeout, retry it from the cache
			Runnable run = new Runnable() {
				public void run() {
					// Runs 10 seconds after the page started. If onPageFinished has not cleared
					// the flag by then, the load is stopped and repeated.
					if (timeout) {
						synchronized (lock) {
							timeout = false;
						}
						if (URLActivity.this.webView != null) {
							URLActivity.this.webView.stopLoading();
							try {
								// The retry reads from the cache when a copy exists and from the
								// network otherwise. This mode stays on for later loads until
								// redirectURL resets it. The repeated load fires onPageStarted
								// again, so a page that keeps failing is retried every 10 seconds.
								URLActivity.this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
								URLActivity.this.webView.loadUrl(url);
							} catch(Exception e) {
								String ceData = "";
								ceData += "<html><meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0\">";
								ceData += "Could not load from cache. Please restart your app. Error: "+e.getMessage()+"</html>";                              
								// If the retry throws, a small HTML page with the error text is
								// shown in place of the page.
								URLActivity.this.webView.loadData(ceData, "text/html", "UTF-8");
							}

						} else {
							Intent aIntent = new Intent(getApplicationContext(),
									ShowAlertDialog.class);
							aIntent.putExtra("message",
									"Timeout & WebView is null, error.");
							startActivity(aIntent);
						}
					}
				}
			};

			timeoutHandler.postDelayed(run, 10000);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			synchronized (lock) {
				// Clearing the flag makes the pending timer do nothing when it fires.
				timeout = false;
			}
			webViewRetry = 0;
		}
	}

	private final static int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
	/**
	 * 10 × 1000 = 10000 ms between balanced updates.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 2;
	/**
	 * Updates come no faster than one every 2000 ms.
	 */
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	/**
	 * The main photo uses 100. Extra photo n uses 200 plus n, so onActivityResult can recover n
	 * from any code above 200: 203 gives 3.
	 */
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int CAMERA_CAPTURE_ADDITIONAL_IMAGE_REQUEST_CODE = 200;
	LocationClient mLocationClient;
	WebView webView;
	/**
	 * Seconds counted by sleep since the last modifyGPS.
	 */
	int gTimeout = 0;

	private Handler gHandler = new Handler();

	private Uri fileUri; // file url to store image/video

	/**
	 * Latest fix as latitude, longitude, accuracy and time in milliseconds, joined by three
	 * spaces, or the sentinel 0.00   0.00   0   0 after a reset.
	 */
	public String gps; // Current GPS Data

	public int isConnected = 3;

	/**
	 * Set to 1 after a capture is processed and to 0 after any failure or cancel.
	 */
	private int imageReturnedSuccess;

	/**
	 * setStoragePath points it at IMG_TEMP.jpg; captureImage and processImage repoint it at the
	 * file they handle.
	 */
	private File tmpFile;
	/**
	 * Static, so the touch blocking set by a page applies to every instance of this activity.
	 */
	private static Boolean overrideTouch = false;
	private Uri tmpFileUri;

	/**
	 * onActivityResult recomputes it from the request code and then sets it back to 0.
	 */
	private static int additionalPhotoNumber = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// A missing WebView raises a NullPointerException, which is caught, so nothing is
			// saved in that case.
			webView.saveState(outState);
		}catch (NullPointerException npe) {
			
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is detached from its parent and its children are removed before destroy, so
		// the view tree no longer refers to it.
		if (webView != null) {
			((ViewGroup)webView.getParent()).removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
		System.gc();
	    super.onDestroy(); // then parent 
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device UDID is attached to crash reports before reporting starts.
		Crashlytics.setUserIdentifier("udid: "
				+ GeneralFunctions.getId(getApplicationContext()));
		Crashlytics.start(this);

			setContentView(R.layout.activity_webview);

			// Sets mediaStorageDir and the main temp photo file. On failure the user is alerted
			// and the activity is asked to finish.
			if (!setStoragePath()) {
				Intent aIntent = new Intent(URLActivity.this,
						ShowAlertDialog.class);
				aIntent.putExtra("message",
						"Cannot create/find storage directory.");
				startActivity(aIntent);
				finish();
			}
			
			String test = "No";
			// test is fixed to No, so this block always runs.
			if (!test.contentEquals("yes")) {
				AndroidBug5497Workaround.assistActivity(this);
				int resp = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(this);
				// Without Play Services the error dialog is shown, but setup continues.
				if (resp != ConnectionResult.SUCCESS) {
					// Google Play Services is NOT available. Show appropriate
					// error dialog
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
							resp, this, 69);
					errorDialog.show();
				}

				// The activity serves as both the connection callbacks and the failure listener;
				// onStart and onResume call connect.
				mLocationClient = new LocationClient(this, this, this);
				webView = (WebView) findViewById(R.id.webView);
				
				// A restored state brings back the page history. A fresh start sets the initial
				// scale to 1 percent, which together with overview mode and the wide viewport set
				// below zooms the page out to the screen width.
				if (savedInstanceState != null) {
					webView.restoreState(savedInstanceState);
				} else {
					webView.setInitialScale(1);
				}
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// These settings let pages loaded from file URLs read other file URLs and
					// reach any origin.
					webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
					webView.getSettings().setAllowFileAccessFromFileURLs(true);
					webView.getSettings().setAllowFileAccess(true);
					webView.getSettings().setAllowFileAccessFromFileURLs(true);
				}
	
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true); // for screen scale
				webView.getSettings().setUseWideViewPort(true); // for screen scale
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setScrollbarFadingEnabled(false);
				webView.setVerticalScrollBarEnabled(false);
				webView.setWebViewClient(new Callback());
				
				webView.getSettings().setAppCacheMaxSize( 5 * 1024 * 1024 ); // 5MB
				webView.getSettings().setAllowFileAccess( true );
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webView.getSettings().setAllowFileAccessFromFileURLs(true);
				}
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setGeolocationEnabled(true);
				
				webView.getSettings().setDatabaseEnabled(true);
				
				
				webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
				webView.getSettings().setAppCacheEnabled(true);
				// While overrideTouch is set, every touch is consumed here, so the page cannot be
				// touched.
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return overrideTouch;
					}
				});
	
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onGeolocationPermissionsShowPrompt(String origin,
							GeolocationPermissions.Callback callback) {
						// Grants geolocation to every origin that asks, without remembering the
						// choice.
						callback.invoke(origin, true, false);
					}

					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					  Log.d("TrueServe Webview: ", message + " -- From line "+ lineNumber + " of " + sourceID);
					}
					
					@Override
					public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
					    // Each time the app cache fills up, the quota is raised to twice the space
					    // needed.
					    quotaUpdater.updateQuota(spaceNeeded * 2);
					}
					
					@Override
					public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				        // A JavaScript alert becomes a native dialog titled PVLS Mobile. The
				        // script waits until OK confirms the result, and the dialog cannot be
				        // closed any other way.
				        new AlertDialog.Builder(view.getContext())     
				                .setTitle("PVLS Mobile")
				                .setMessage(message)
				                .setPositiveButton(android.R.string.ok,
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {
				                            result.confirm();
				                        }
				                    })
				                .setCancelable(false)
				                .create()
				                .show();
	
				        return true;
					};
				});
				
	
				JavaScriptInterface jsInterfaceObj = new JavaScriptInterface(this);
				// Pages reach the bridge as the global jsInterface object.
				webView.addJavascriptInterface(jsInterfaceObj, "jsInterface");
		
				try {
					// The status shows once the check ends, so that start does not wait on the network
					new checkInternetConnected(getApplicationContext()) {
						@Override
						protected void onPostExecute(Boolean connected) {
							// A null result is reported as Disconnected.
							String status = (connected != null && connected)?"Connected":"Disconnected";
							Toast.makeText(getApplicationContext(),"Internet Status: "+status, Toast.LENGTH_LONG).show();
						}
					}.execute();
				} catch (Exception e) {
					GeneralFunctions.appendLog(getApplicationContext(), "Error checking connection "+e.getMessage());
				} 
	
				// Both submit services are started on every create, whatever the connection or
				// registration state.
				Intent msgEventIntent = new Intent(this,
						EventSubmitIntentService.class);
				Intent msgImageIntent = new Intent(this,
						ImageSubmitIntentService.class);
	
				// Run service regardless
				startService(msgEventIntent);
				startService(msgImageIntent);
	
				GeneralFunctions gf = new GeneralFunctions(getApplicationContext());
	
				 String UDID = GeneralFunctions.getId(getApplicationContext());
	
				try {
					// When offline and unregistered, this only shows an alert. The second test is
					// then false, so control goes on to the else branch below, which tries the
					// local pages.
					if (!gf.isNetworkAvailable() && !getRegistration()) {
						Intent aIntent = new Intent(URLActivity.this,
								ShowAlertDialog.class);
						aIntent.putExtra("message",
								"Phone not registered and Internet disconnected.");
						startActivity(aIntent);
					}
	
					// When online and unregistered, the registration page loads from the network
					// with the UDID as a query parameter. Meanwhile the local files are fetched in
					// the background, with no page to load afterwards.
					if (gf.isNetworkAvailable() && !getRegistration()) {
						webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						webView.loadUrl("https://app-server.example:4443/ts/droid_backend_reg.php"
								+ ("?udid=" + UDID));
						new RetrieveOfflineFiles().execute(); // GET THE FILES
					} else {
						// When registered, or offline, the local pages under the files directory
						// are used, with the same missing-file rule as redirect.
						webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						contentLocation = getFilesDir().toString() + "/pvlsdata/";
						File file1 = new File(getFilesDir().toString() + "/pvlsdata/job_list_v2.html");
						File file2 = new File(getFilesDir().toString() + "/pvlsdata/enter_data_v2.html");
						File file3 = new File(getFilesDir().toString() + "/pvlsdata/status_v2.html");
						File file4 = new File(getFilesDir().toString() + "/pvlsdata/settings_v2.html");
						File file5 = new File(getFilesDir().toString() + "/pvlsdata/jquery-1.9.1.min.js");
						File file6 = new File(getFilesDir().toString() + "/pvlsdata/jquery.validate.min.js");
						File file7 = new File(getFilesDir().toString() + "/pvlsdata/additional-methods.min.js");
						File file8 = new File(getFilesDir().toString() + "/pvlsdata/moment.min.js");
						
						if (!file1.exists() || !file2.exists() || !file3.exists() || !file4.exists() || !file5.exists() || !file6.exists() 
								|| !file7.exists() || !file8.exists()) {
							
							Log.v("udid: ", UDID);
							try {
								// DOWNLOAD ALL REQUIRED FILES, THEN LET ANDROID KNOW FILE LOCATION
								new RetrieveOfflineFiles().execute("file://" + contentLocation + "job_list_v2.html");
							} catch (Exception e) {
	
							}
						} else {
							try{
								webView.loadUrl("file://" + contentLocation + "job_list_v2.html");
								new RetrieveOfflineFiles().execute();// Faster in background
							}catch (Exception e) {
								
							}
						}
					}
				} catch (Exception e) {
					Intent aIntent = new Intent(URLActivity.this,
							ShowAlertDialog.class);
					aIntent.putExtra("message", "Error Loading Webview:\n"
							+ e.getMessage());
					startActivity(aIntent);
				}
			}

		
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Registers for balanced-power updates every 10 s, at most one every 2 s, and only after a
		// move of at least 1 m. setGpsFirstTime then fills gps from the last fix if nothing is
		// stored yet.
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setSmallestDisplacement(1);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		setGpsFirstTime();
	}

	@Override
	public void onDisconnected() {

	}

	protected void onResume() {
		super.onResume();
		// Connects on resume; onPause disconnects, and onStart and onStop do the same for the
		// start and stop pair.
		mLocationClient.connect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationClient.isConnected()) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only when there is no
		// history left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		if (mLocationClient != null) {
			mLocationClient.connect();
		}
	}

	@Override
	protected void onStop() {
		// Disconnect the client.
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update replaces gps with the new fix in the shared format, such as 12.5   -3.25
		// 8.0 followed by three spaces and the time in milliseconds.
		String fix = String.valueOf(location.getLatitude()) + "   "
				+ String.valueOf(location.getLongitude()) + "   "
				+ String.valueOf(location.getAccuracy()) + "   "
				+ String.valueOf(location.getTime());
		gps = fix;
	}

	// This is to capture gps information for recieval when user opens
	// enterdata.html
	private void setGpsFirstTime() {
		// if gps is empty or reset, we want to have gps
		// precalculated
		if (TextUtils.isEmpty(gps) || TextUtils.equals(gps, "0.00   0.00   0   0")) {
			// Fills gps only when it is empty or the sentinel, so a fix already delivered is never
			// replaced by an older last location. With no last location, gps stays as it was.
			Location location = mLocationClient.getLastLocation();
			if (location != null) {
				gps = String.valueOf(location.getLatitude()) + "   "
						+ String.valueOf(location.getLongitude()) + "   "
						+ String.valueOf(location.getAccuracy()) + "   "
						+ String.valueOf(location.getTime());
			}
		}
	}

	/**
	 * Directory of the local pages, with a trailing slash; set by onCreate or redirect and empty
	 * until then.
	 */
	private String contentLocation = "";
	/**
	 * Static, so once any RetrieveOfflineFiles run verifies all its downloads, it stays at 1 for
	 * the life of the process.
	 */
	private static int doneasyncload = 0; // set once downloaded files are verified
	
	private boolean setStoragePath() {

		// Find the storage directory
		if(Environment.getExternalStorageDirectory().exists()) {
			// Uses pvlsdata on external storage when its root exists, and otherwise under the data
			// directory.
			mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/pvlsdata/");
		} else {
			mediaStorageDir = new File(Environment.getDataDirectory().getPath()
					+ "/pvlsdata/");
		}

		// A plain file at that path is renamed with a _back suffix so the directory can be created
		// in its place. If either the rename or the mkdirs fails, the method returns false.
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) { // check file
																	// exists or
																	// create it
			if (!mediaStorageDir.isDirectory()) { // also good to check
				// rename existing file
				File backup = new File(mediaStorageDir.getPath() + "_back");
				if (mediaStorageDir.renameTo(backup)) {
					// try making dir again
					if (!mediaStorageDir.mkdirs())
						return false;
				} else
					return false;
			}

			// Points the main temp photo at IMG_TEMP.jpg in the new directory.
			tmpFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_TEMP.jpg");
			tmpFileUri = Uri.fromFile(tmpFile);

		} else
			return false;

		return true;
	}

	private void buildAlertMessageNoGps() {
		// The dialog cannot be cancelled with back. Yes opens the system location settings and No
		// just closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								URLActivity.this
										.startActivity(new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shared folder for photos and the log copy, chosen by setStoragePath; every temp and job
	 * image path in this class is built from it.
	 */
	File mediaStorageDir;

	private void captureImage(int iNumber) {
		// An iNumber above 0 selects IMG_TEMP_iNumber.jpg and anything else selects IMG_TEMP.jpg.
		// tmpFile is left pointing at that file.
		if (iNumber > 0) {
			tmpFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_TEMP_" + iNumber + ".jpg");
		} else {
			tmpFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_TEMP.jpg");
		}
		Log.e("IMAGE FILE: ", tmpFile.getAbsolutePath());

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// Nothing happens when no camera app can handle the intent. With EXTRA_OUTPUT, the camera
		// app writes the full-size photo to the given file.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Add the Uri to the intent
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
			if (iNumber > 0) {
				additionalPhotoNumber = iNumber;
				// For example, photo 3 is started with request code 203.
				startActivityForResult(takePictureIntent, iNumber
						+ CAMERA_CAPTURE_ADDITIONAL_IMAGE_REQUEST_CODE);
			} else {
				startActivityForResult(takePictureIntent,
						CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("rcodeX", String.valueOf(requestCode));
		// Only successful extra captures match here. A cancelled or failed extra capture matches
		// neither branch and is ignored.
		if (requestCode > CAMERA_CAPTURE_ADDITIONAL_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Additional image captured and saved to IMG_TEMP_<n>.jpg
			additionalPhotoNumber = requestCode - CAMERA_CAPTURE_ADDITIONAL_IMAGE_REQUEST_CODE;
			File tmpAddFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_TEMP_" + additionalPhotoNumber + ".jpg");
			
			// A length of zero, which a missing file also gives, means the camera saved nothing.
			if (tmpAddFile.length() == 0) {
				Intent aIntent = new Intent(URLActivity.this, ShowAlertDialog.class);
				aIntent.putExtra("message", "Error Saving Image. *Check Space*");
				startActivity(aIntent);
				imageReturnedSuccess = 0;
				additionalPhotoNumber = 0;
			} else {
				if (processImage(additionalPhotoNumber) == 0) {
					Log.v("herex", "we are here111");
					
					Toast.makeText(getApplicationContext(), "Picture Captured",	
							Toast.LENGTH_SHORT).show();
					imageReturnedSuccess = 1;
					// If the entry page is already showing, addPhoto(n) is called in it; otherwise
					// the entry page is loaded instead.
					if (webView.getUrl().contains("enter_data_v2.html")) {
						webView.loadUrl("javascript:addPhoto(" + String.valueOf(additionalPhotoNumber)+ ")");
					} else {
						webView.loadUrl("file://" + contentLocation + "enter_data_v2.html");
					}
					additionalPhotoNumber = 0;

				} else {
					Toast.makeText(getApplicationContext(),
							"Error processing image", Toast.LENGTH_SHORT).show();
					imageReturnedSuccess = 0;
					additionalPhotoNumber = 0;
				}
			}
		} else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) { // IMAGE CAPTURED
				// Image captured and saved to IMG_TEMP.jpg
				if (tmpFile.length() == 0) {
					Intent aIntent = new Intent(URLActivity.this,
							ShowAlertDialog.class);
					aIntent.putExtra("message",
							"Error Saving Image. *Check Space*");
					startActivity(aIntent);
					imageReturnedSuccess = 0;
				} else {
					if (processImage(0) == 0) {
						Toast.makeText(getApplicationContext(),
								"Picture Captured", Toast.LENGTH_SHORT).show();
						imageReturnedSuccess = 1;
						// postProcess() is called in the current page after the photo has been
						// rewritten.
						webView.loadUrl("javascript:postProcess()");

					} else {
						Toast.makeText(getApplicationContext(),
								"Error processing image", Toast.LENGTH_SHORT)
								.show();
						imageReturnedSuccess = 0;
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User cancelled the image capture
				imageReturnedSuccess = 0;
				Toast.makeText(getApplicationContext(),
						"User cancelled image capture", Toast.LENGTH_SHORT)
						.show();
			} else { // ERROR
				imageReturnedSuccess = 0;
				// Image capture failed, advise user
				Toast.makeText(getApplicationContext(),
						"Sorry! Failed to capture image", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	// Need to process the image so it can fit in screen
	private int processImage(int iNumber) {
		BitmapFactory.Options options;
		Bitmap bm;
		// These targets are passed to calculateInSampleSize, whose result depends on its own pixel
		// limit.
		int reqWidth = 1024;
		int reqHeight = 768;

		if (iNumber > 0) {
			tmpFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_TEMP_" + iNumber + ".jpg");
		} else {
			tmpFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_TEMP.jpg");
		}
		if (tmpFile == null) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {

			}
		}
		getExifOrientation(tmpFile.getPath());
		// First decode with inJustDecodeBounds=true to check dimensions
		options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tmpFile.getPath(), options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
		options.inPreferQualityOverSpeed = true;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		options.inPurgeable = true;
		options.inDither = false;

		// Full decode at the chosen sample size.
		bm = BitmapFactory.decodeFile(tmpFile.getPath(), options);

		// The orientation must be read from the camera's file before the file is overwritten
		// below, because Bitmap.compress writes no EXIF orientation. Rotating the pixels keeps the
		// saved image upright.
		bm = rotateBitmap(tmpFile.getPath(), bm);
		// Save file
		try {
			// Overwrites the temp file in place with a JPEG at quality 95. Errors here are
			// swallowed and show up only through the size check.
			FileOutputStream os = new FileOutputStream(tmpFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
			os.flush();
			os.close();
			bm.recycle();
		} catch (Exception e) {

		}
		// Check filesize
		if (tmpFile.length() == 0) {
			// 1 means failure and 0 means success, as onActivityResult expects.
			return 1;
		}

		return 0;

	}

	private static int getExifOrientation(String src) {
	    // Gives ORIENTATION_UNDEFINED when the tag is absent and stays ORIENTATION_NORMAL when the
	    // file cannot be read.
	    int orientation = ExifInterface.ORIENTATION_NORMAL;
	    try {
	            ExifInterface exif = new ExifInterface(src);
	            orientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
	    } catch (Exception e) {
	    }
	    return orientation;
	}

	private static Bitmap rotateBitmap(String src, Bitmap bitmap) {
	    try{
	        // Normal and undefined orientations return the bitmap unchanged. Each other EXIF value
	        // maps to a rotation, a horizontal mirror, or a rotation followed by a horizontal
	        // mirror.
	        int orientation = getExifOrientation(src);

	        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
	            return bitmap;
	        }

	        Matrix matrix = new Matrix();
	        switch (orientation) {
	            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	                matrix.setScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                matrix.setRotate(180);
	                break;
	            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	                // Rotating by 180 degrees and then mirroring horizontally gives the vertical
	                // flip.
	                matrix.setRotate(180);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_TRANSPOSE:
	                // Transpose is a 90-degree turn plus a mirror; transverse below is a
	                // -90-degree turn plus a mirror.
	                matrix.setRotate(90);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                matrix.setRotate(90);
	                break;
	            case ExifInterface.ORIENTATION_TRANSVERSE:
	                matrix.setRotate(-90);
	                matrix.postScale(-1, 1);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                matrix.setRotate(-90);
	                break;
	            default:
	                return bitmap;
	        }
	        try {
	            // The original is recycled only after the rotated copy exists. If memory runs out,
	            // the unrotated original is returned.
	            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            bitmap.recycle();
	            return bmRotated;
	        }
	        catch (OutOfMemoryError e) {
	            e.printStackTrace();
	        }
	    }catch (Exception e){
	         e.printStackTrace();
	    }
	    return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// The step grows by one until width times height, divided by the step squared, is at most
		// 1200000. A 4000 × 3000 photo gives 12000000 at 1, 3000000 at 2, about 1333333 at 3 and
		// 750000 at 4, so 4 is returned. Images already at or under the limit keep 1.
		int inSampleSize = 1;

		// Grow the sample size until the decoded image is at most about 1.2 megapixels
		while (width * height * (1 / Math.pow(inSampleSize, 2)) > 1200000) {
			inSampleSize++;
		}

		return inSampleSize;
	}

	public Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {

		// Scales by an integer ratio taken from the longer side. For 3000 × 2000 with a 1024 width
		// limit, the ratio is 3000/1024 = 2, giving 1024 × 1000. Squares go straight to the given
		// maximum.
		int width = bm.getWidth();

		int height = bm.getHeight();

		Log.v("Pictures", "Width and height are " + width + "--" + height);

		if (width > height) {

			// landscape

			int ratio = width / maxWidth;

			width = maxWidth;

			height = height / ratio;

		} else if (height > width) {

			// portrait

			int ratio = height / maxHeight;

			height = maxHeight;

			width = width / ratio;

		} else {

			// square

			height = maxHeight;

			width = maxWidth;

		}

		Log.v("Pictures", "after scaling Width and height are " + width + "--"

		+ height);

		bm = Bitmap.createScaledBitmap(bm, width, height, true);

		return bm;

	}

	private Boolean getRegistration() {
		SharedPreferences settings;
		Boolean registered;
		settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
		settings.edit();

		// False when the flag was never set.
		registered = settings.getBoolean("registered", false);

		return registered;
	}

	private String getStoredServerID() {
		SharedPreferences settings;
		String sServerID;
		settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
		settings.edit();

		// Empty string when no id has been stored.
		sServerID = settings.getString("server_id", "");

		return sServerID;
	}

	private String getStoredSubServerID() {
		SharedPreferences settings;
		String sSubServerID;
		settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
		settings.edit();

		sSubServerID = settings.getString("sub_server_id", "");

		return sSubServerID;
	}

	private String getServerNameInterface() {
		SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
		settings.edit();

		return settings.getString("server_name", "");
	}

	private String getSubServerNameInterface() {
		SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
		settings.edit();

		return settings.getString("subserver_name", "");
	}

	/**
	 * Copies src to dst in 1 KB chunks, creating or truncating dst. It returns true or throws, for
	 * example FileNotFoundException when src is missing, and the finally block closes whichever
	 * streams were opened.
	 */
	public Boolean copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}

		return true;
	}

	private void ModifyGPS() {
		// Switches to high-accuracy updates with no minimum interval or distance. The old updates
		// are removed first and gps is then set to the sentinel, so the page can tell a fresh
		// high-accuracy fix from an earlier one.
		LocationRequest mbLocationRequest = LocationRequest.create();
		mbLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // Changing
																				// Priorty
		mbLocationRequest.setSmallestDisplacement(0);
		mbLocationRequest.setInterval(0);
		mbLocationRequest.setFastestInterval(1);
		mLocationClient.removeLocationUpdates(this);
		gps = "0.00   0.00   0   0"; // Reset GPS
		mLocationClient.requestLocationUpdates(mbLocationRequest, this);
	}

	private void ResetGPS() {
		// Restores the balanced request that onConnected registers, and also resets gps to the
		// sentinel.
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setSmallestDisplacement(1);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationClient.removeLocationUpdates(this);
		gps = "0.00   0.00   0   0"; // Reset GPS
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}
	
	@SuppressWarnings("deprecation")
	public long getBytesAvailable(){
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath() + "/pvlsdata/");
		 // The block count is widened to long before multiplying: 2000000 free blocks of 4096
		 // bytes make 8192000000, beyond the int range.
		 long availableSpace = (long)stat.getAvailableBlocks() * stat.getBlockSize();
		 if (Build.VERSION.SDK_INT >= 9) {
		 }
		 return availableSpace;
	 }
	
	class StartEventService extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GeneralFunctions gf = new GeneralFunctions(getApplicationContext());
			try {
				Boolean rc = GeneralFunctions.CheckInternet(getApplicationContext());

				// The service is started only when a network is up and CheckInternet reports true.
				if (gf.isNetworkAvailable() && rc) {
					Intent eventIntent = new Intent(getApplicationContext(), EventSubmitIntentService.class);
					// FLAG_NO_CREATE returns an existing matching PendingIntent, or null without
					// creating one. The service is started directly only when none exists.
					PendingIntent pendingEventIntent = PendingIntent.getService(getApplicationContext(), 0,eventIntent, PendingIntent.FLAG_NO_CREATE);
					// Global check
					if (pendingEventIntent == null) {
						Intent msgEventIntent = new Intent(getApplicationContext(),EventSubmitIntentService.class);
						msgEventIntent.putExtra("internet_checked", true);
						msgEventIntent.putExtra("run_image_service", true);
						getApplicationContext().startService(msgEventIntent);
					}
				}
			} catch (Exception e) {

			}
			// Always returns true, because errors are swallowed.
			return true;
		}

	}

	/** Brings the offline files up to date, then loads the pages given to execute. */
	class RetrieveOfflineFiles extends AsyncTask<String, Void, Boolean> {
		/**
		 * Holds the IOException from the download step when one occurs.
		 */
		private Exception exception;
		/**
		 * Pages to load once the task ends. The array is empty when execute is called with no
		 * arguments, and then nothing is loaded.
		 */
		private String[] pages;

		protected Boolean doInBackground(String... urls) {
			pages = urls;
			try {
				File file1 = new File(getFilesDir()
							.toString() + "/pvlsdata/job_list_v2.html");
				File file2 = new File(getFilesDir()
							.toString() + "/pvlsdata/enter_data_v2.html");
				File file3 = new File(getFilesDir()
							.toString() + "/pvlsdata/status_v2.html");
				File file4 = new File(getFilesDir()
							.toString() + "/pvlsdata/settings_v2.html");		
				File file5 = new File(getFilesDir()
						.toString() + "/pvlsdata/jquery-1.9.1.min.js");			
				File file6 = new File(getFilesDir()
						.toString() + "/pvlsdata/jquery.validate.min.js");
				File file7 = new File(getFilesDir()
						.toString() + "/pvlsdata/additional-methods.min.js");
				File file8 = new File(getFilesDir()
						.toString() + "/pvlsdata/moment.min.js");
				// Use temp files
				File file1_t = new File(getFilesDir()
						.toString() + "/pvlsdata/job_list_v2.html.tmp");
				File file2_t = new File(getFilesDir()
						.toString() + "/pvlsdata/enter_data_v2.html.tmp");
				File file3_t = new File(getFilesDir()
						.toString() + "/pvlsdata/status_v2.html.tmp");
				File file4_t = new File(getFilesDir()
						.toString() + "/pvlsdata/settings_v2.html.tmp");		
				File file5_t = new File(getFilesDir()
						.toString() + "/pvlsdata/jquery-1.9.1.min.js.tmp");			
				File file6_t = new File(getFilesDir()
						.toString() + "/pvlsdata/jquery.validate.min.js.tmp");
				File file7_t = new File(getFilesDir()
						.toString() + "/pvlsdata/additional-methods.min.js.tmp");
				File file8_t = new File(getFilesDir()
						.toString() + "/pvlsdata/moment.min.js.tmp");
						
				// Maps each server file name to its live file. fList_t below maps the same names
				// to a .tmp file beside it, so a download never writes over a live file directly.
				HashMap<String, File> fList = new HashMap<String,File>();
				fList.put("job_list_v2.html",file1);
				fList.put("enter_data_v2.html",file2);
				fList.put("status_v2.html",file3);
				fList.put("settings_v2.html",file4);
				fList.put("jquery-1.9.1.min.js",file5);
				fList.put("jquery.validate.min.js",file6);
				fList.put("additional-methods.min.js",file7);
				fList.put("moment.min.js",file8);
				
				HashMap<String, File> fList_t = new HashMap<String,File>();
				fList_t.put("job_list_v2.html",file1_t);
				fList_t.put("enter_data_v2.html",file2_t);
				fList_t.put("status_v2.html",file3_t);
				fList_t.put("settings_v2.html",file4_t);
				fList_t.put("jquery-1.9.1.min.js",file5_t);
				fList_t.put("jquery.validate.min.js",file6_t);
				fList_t.put("additional-methods.min.js",file7_t);
				fList_t.put("moment.min.js",file8_t);
				
			    try {
			    	// The server replies with a JSON object mapping file names to MD5 values. A
			    	// value must be in the lowercase hex form that getMD5 produces to count as a
			    	// match; otherwise that file is downloaded again on every run.
			    	URL url = new URL("https://app-server.example:4443/ts/file_hash.php");
					URLConnection connection = url.openConnection();
					connection.setRequestProperty("Accept-Charset", "UTF-8");

					InputStream uploadCheckResponse = connection.getInputStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(uploadCheckResponse));
					StringBuilder hashResponse = new StringBuilder();

					String line;
					while ((line = r.readLine()) != null) {
						hashResponse.append(line);
					}
					r.close();
					Log.v("hashcode: ",hashResponse.toString());

					//Parse the json results
					JSONObject jsObj = new JSONObject(hashResponse.toString());
					Iterator<String> keys = jsObj.keys();
					HashMap<String, File> uFiles = new HashMap<String,File>();
					
					while( keys.hasNext() ){
						String key = keys.next();
						Log.v("herexxxy",keys+" here");
						Log.v("hashone", getMD5( fList.get(key) ).toString()+"     "+jsObj.get(key).toString()+"      "+key);
						// Download files whose hash differs from the server's
						if(!getMD5( fList.get(key) ).contentEquals(jsObj.get(key).toString())) {
							Log.v("copying",key);
							if(fList_t.get(key).exists()){     
								fList_t.get(key).delete();
							}
							URL fileUrl = new URL("https://app-server.example:4443/ts/"+key);
							File outfile = fList_t.get(key);
							// copyURLToFile creates the parent directory if needed and writes the
							// whole response to the .tmp file.
							FileUtils.copyURLToFile(fileUrl, outfile);
							uFiles.put(key,fList_t.get(key));
							Log.v("copying","done");
						} // if
					}//while

					//Move verified temp files over the originals
					Log.v("YYY",String.valueOf(uFiles.size()));
					Iterator<Map.Entry<String, File>> it = uFiles.entrySet().iterator();
					HashMap<String, File> movedFiles = new HashMap<String,File>();
					Boolean fileGood = true;
					while (it.hasNext()) {
						Map.Entry<String, File> pairs = it.next();
						Log.v("xyzYYY", pairs.getKey().toString());
						String key = pairs.getKey().toString();
						// Each download is checked against the server hash again before it
						// replaces the live file, so a truncated download is not put in place.
						if(getMD5( fList_t.get(key) ).contentEquals(jsObj.get(key).toString()) ) {
							if(fList.get(key).exists()){
								fList.get(key).delete();
							}
							fList_t.get(key).renameTo(fList.get(key));
						} else {
							fileGood = false;
							Log.v("notgood",key);
							// The first mismatch stops the loop. Files already renamed stay in
							// place, and the rest remain as .tmp files until a later run deletes
							// them and downloads them again.
							break;
						}
					}	
					
					//All moves were good
					if (fileGood) {
						// Set when every changed file was verified, which includes a run with no
						// changes.
						doneasyncload = 1;				
					}					
				} catch (IOException e) {
					this.exception = e;
					Log.e("Exception: ", this.exception.getMessage() );
					// Network and file errors end the task with false; onPostExecute still runs
					// and loads the pages.
					return false;
				}
			} catch (Exception e) {
				Log.e("Exception: ", e.getMessage() );
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread whatever the result, so the pages load from whichever files
			// are present.
			for (String page : pages) {
				webView.loadUrl(page);
			}
		}

	} // RetrieveOfflineFiles class
 	
	class asyncKill extends AsyncTask<String, Void, Boolean> {
		private Exception exception;

		/**
		 * Stores a kill flag in PVLS_SETTINGS from the server's reply. A body equal to the first
		 * literal code sets it true; the second code, any other body and any error set it false.
		 * Always returns true.
		 */
		protected Boolean doInBackground(String... urls) {
			try {
			    String url = "http://203.0.113.10/checkkill.php";
			    URL obj = new URL(url);
			    URLConnection connection = obj.openConnection();
			    connection.setRequestProperty("Accept-Charset", "UTF-8");

			    InputStream uploadCheckResponse = connection.getInputStream();
			    BufferedReader r = new BufferedReader(new InputStreamReader(uploadCheckResponse));
			    StringBuilder sUploadCheckResponse = new StringBuilder();

			    String line;
			    while ((line = r.readLine()) != null) {
			    	sUploadCheckResponse.append(line);
			    }
			    if (sUploadCheckResponse.toString().contentEquals("001")) {
					SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("kill", true);
					editor.commit();
					return true;
			    } else if (sUploadCheckResponse.toString().contentEquals("002")) {
					SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS",MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("kill", false);
					editor.commit();
			    	return true;
			    }
			} catch (Exception e) {
				SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS",MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("kill", false);
				editor.commit();
				return true;
			}
			SharedPreferences settings = getSharedPreferences("PVLS_SETTINGS",MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("kill", false);
			editor.commit();
			return true;
		}
	}
 	
 	/**
 	 * Reads lines in the platform default charset and adds a newline after each, so text without a
 	 * final newline gains one. Closing the reader also closes the stream.
 	 */
 	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Reads a whole file as text through convertStreamToString; a missing file throws.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}
	
 	/**
 	 * Returns the file's MD5 as 32 lowercase hex characters, or error: followed by the message
 	 * when the file cannot be read. The error string never equals a real hash.
 	 */
 	public static String getMD5(File mfile) {
 		String md5String = null;
 		
 		  try {
 		    MessageDigest md = MessageDigest.getInstance("MD5");
 		    FileInputStream fis = new FileInputStream(mfile);
 		    byte[] dataBytes = new byte[1024];
 		 
 		    int nread = 0; 
 		    while ((nread = fis.read(dataBytes)) != -1) {
 		      md.update(dataBytes, 0, nread);
 		    };
 		    fis.close();
 		    byte[] mdbytes = md.digest();
 		 
 		    //convert the byte to hex format
 		    StringBuffer sb = new StringBuffer("");
 		    for (int i = 0; i < mdbytes.length; i++) {
 		     // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so every
 		     // byte gives exactly two: 0x0a becomes 10a and then 0a.
 		     sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
 		    }
 		 
 		    md5String = sb.toString();
 		  } catch (Exception e) {
 		   md5String = "error: "+e.getMessage();
 		  }
 		  
 		  return md5String;
 	}

}
