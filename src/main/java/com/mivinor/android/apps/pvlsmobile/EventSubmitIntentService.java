/*
 * Uploads events stored in the local database to the backend, one HTTPS form post per event, then
 * reports the outcome. Unless the caller says it already checked, onHandleIntent first confirms
 * connectivity; when the network is down it reschedules itself through
 * GeneralFunctions.scheduleAlarm and returns early. Each row from
 * DataSQLiteHelper.getEventsToSubmit is flattened into form fields, with reformatted dates and a
 * joined address added, and the server's reply sets that event's upload status. Afterwards the
 * service cleans jobs, schedules the next run in 15 minutes, optionally starts
 * ImageSubmitIntentService, and broadcasts the request text and the last message to
 * EventSubmitReceiver.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EventSubmitIntentService extends IntentService {
	private String URL = "http://mobile-backend.example/ts/test.php";
	private static final int REGISTRATION_TIMEOUT = 3 * 1000;
	private static final int WAIT_TIMEOUT = 30 * 1000;

	/**
	 * Extra keys: REQUEST_STRING is read from the incoming intent, and the other two name the
	 * extras of the result broadcast.
	 */
	public static final String REQUEST_STRING = "myRequest";
	public static final String RESPONSE_STRING = "myResponse";
	public static final String RESPONSE_MESSAGE = "myResponseMessage";
	
	
	public EventSubmitIntentService() {
		super("EventSubmitIntentService");

	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String responseMessage = "";
		String responseString = "";
		// run_image_service chains the image upload after this run; internet_checked lets a caller
		// skip the connectivity probe below.
		Boolean run_image_service = intent.getBooleanExtra("run_image_service", false);
		final Boolean internet_checked = intent.getBooleanExtra("internet_checked", false);
		
		// Both failure branches schedule a retry in 15 minutes with request code 1 and return
		// before any upload, cleanup or broadcast, so receivers get nothing for that attempt.
		if(!internet_checked) {
			GeneralFunctions gf = new GeneralFunctions(getApplicationContext());
			if(gf.isNetworkAvailable()==false) {
				GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 1);
				return;
			} else {
				// Check to see if the Internet is really up.
				Boolean rc = false;
				try {
					checkInternetConnected internetCheck = new checkInternetConnected(getApplicationContext());
					// get() blocks this worker thread until the check yields its Boolean; an
					// exception from the check leaves rc false, which is treated as offline.
					rc = internetCheck.execute().get();
				} catch (Exception e) {
					GeneralFunctions.appendLog(getApplicationContext(), "Internet connection exception: "+e.getMessage());
				}
				  
				if (!rc) {
					GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 1);
					return;
				}				
			}
		}
		
		DataSQLiteHelper db = new DataSQLiteHelper(getApplicationContext());
		
		String requestString = intent.getStringExtra(REQUEST_STRING);
		// The request text is stamped with the current time in MM/dd/yy h:mmaa form, so a time of
		// 15:07 renders as 3:07PM.
		responseString = requestString + " " + DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis());
        List<NameValuePair> values = new ArrayList<NameValuePair>(2);
        
		HttpClient httpClient = new DefaultHttpClient();

		try {
			// Failed requests are retried up to 3 times, and false means a request whose body was
			// already sent is not retried; connection and socket timeouts are 15 seconds each.
			DefaultHttpRequestRetryHandler retryHand = new DefaultHttpRequestRetryHandler(3,false);
			((AbstractHttpClient) httpClient).setHttpRequestRetryHandler(retryHand);
			
			//set timeouts
			HttpParams httpParams = httpClient.getParams();
			//set the timeout in milliseconds until a connection is established
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			
			// One HttpPost object is reused for every event, and only its entity is replaced on
			// each iteration.
			HttpPost httpPost = new HttpPost("https://mobile-backend.example:4443/ts/droid_backend_save_event.php");

	        ArrayList<HashMap<String, String>> data = db.getEventsToSubmit(1);
			Log.v("scount",String.valueOf(data.size()));
			Iterator<HashMap<String, String>> dit = data.iterator();
			while (dit.hasNext()) {
				HashMap<String, String> row = dit.next();
				// Each event is posted on its own
				values.clear();
				// The columns read with toString here must be present, since a missing key throws,
				// the generic handler catches it, and the rest of the batch is abandoned.
				String currentEventID = row.get("id").toString();
		
			   	// srv and loc both carry the jid column.
			   	values.add(new BasicNameValuePair("srv",  row.get("jid").toString()));
			   	values.add(new BasicNameValuePair("loc",  row.get("jid").toString()));
						
				// The stored timestamp is read as yyyy-MM-dd HH:mm:ss and rewritten as MM/dd/yyyy
				// HH:mm:ss; a value that fails to parse throws ParseException, which the generic
				// handler catches, stopping the remaining events.
				String event_dt = row.get("event_dt").toString();
				SimpleDateFormat sdfx = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = sdfx.parse(event_dt);
				SimpleDateFormat newDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String new_event_dt = newDateFormat.format(d);
				event_dt = new_event_dt;

				
				String sServeeAddress1 = row.get("servee_address1").toString();
				String sServeeApt = row.get("servee_apt").toString();
				String sServeeCity = row.get("servee_city").toString();
				String sServeeState = row.get("servee_state").toString();
				String sServeeZip = row.get("servee_zip").toString();
				
			   	values.add(new BasicNameValuePair("lon",  row.get("lng").toString()));

				// These three columns are dropped so the loop below does not send them under their
				// own names: lng already went out as lon, event_dt is re-sent as split date and
				// time fields, and imgname is replaced by a fixed placeholder.
				row.remove("lng");
				row.remove("event_dt");
				row.remove("imgname");
				Iterator<Map.Entry<String, String>> it = row.entrySet().iterator();
				while (it.hasNext()) {
				 	Map.Entry<String, String> pairs = it.next();
				 	// Every remaining column, including id, jid and the servee fields, is posted
				 	// under its column name, with null values sent as empty strings.
				 	if(pairs.getValue()!=null) {
						values.add(new BasicNameValuePair(pairs.getKey().toString(),  pairs.getValue().toString()));
				 	} else {
						values.add(new BasicNameValuePair(pairs.getKey().toString(),  ""));
				 	}
				    
				    // Removing through the iterator empties the row, so the map holds nothing once
				    // its fields are copied.
				    it.remove(); // avoids a ConcurrentModificationException
				}
				
				// Lets get some extra fields that are needed.
				values.add(new BasicNameValuePair("cmd",  "save"));
				values.add(new BasicNameValuePair("imgname",  "pending_upload.jpg"));
				// udid is the UUID that GeneralFunctions.getId builds from device identifiers.
				values.add(new BasicNameValuePair("udid",  GeneralFunctions.getId(getApplicationContext())));

				// SetUp Date/Time Fields
				SimpleDateFormat sdtf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			    sdtf.setLenient(false);  //   this will make it in a no-nonsense mode rather than trying to guess what was intended
				// Non-lenient parsing rejects out-of-range parts such as month 13 instead of
				// rolling them over; a stored time of 13:05:00 yields at_time11 and time_served of
				// 01:05 PM, while at_date11 and date_served get the MM/dd/yyyy date.
				Date dt = sdtf.parse(event_dt);
				SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
				stf.setLenient(false);  //   this will make it in a no-nonsense mode rather than trying to guess what was intended
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				sdf.setLenient(false);  //   this will make it in a no-nonsense mode rather than trying to guess what was intended
				
				String st; 
				String sd; 
				st = stf.format(dt);
				sd = sdf.format(dt);
				values.add(new BasicNameValuePair("at_date11",  sd));
				values.add(new BasicNameValuePair("at_time11",  st));
				values.add(new BasicNameValuePair("date_served",  sd));
				values.add(new BasicNameValuePair("time_served",  st));
								
				// full_addr joins address1, then " Apt. " plus apt only when apt is non-empty,
				// then ", city, state zip".
				String sFullAddr = sServeeAddress1+
						(!sServeeApt.isEmpty() ?" Apt. "+sServeeApt:"") +
						", "+sServeeCity+", "+sServeeState+" "+sServeeZip;
				values.add(new BasicNameValuePair("full_addr",  sFullAddr));
				values.add(new BasicNameValuePair("o_flag",  "-1"));
				
				// Take care of uploading this one and looping until we get them all
				dit.remove(); // avoids a ConcurrentModificationException
				
				httpPost.setEntity(new UrlEncodedFormEntity(values));

		        // A failure here propagates out of the loop, so events after the failing one wait
		        // for a later run.
		        HttpResponse response = httpClient.execute(httpPost);

		        StatusLine statusLine = response.getStatusLine();
	            // Only a 200 reply whose body is exactly "good" marks the event uploaded with
	            // status 1, and any other 200 body records status 0; the body also becomes
	            // responseMessage, so the last reply is logged and broadcast.
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                response.getEntity().writeTo(out);
	                out.close();
	                responseMessage = out.toString();
	                Log.w("xxx:", responseMessage+responseMessage.length());
	                if(responseMessage.contentEquals("good")) {
	                	db.setUploadStatus(1,"event",currentEventID);	
	                } else { 
	                	db.setUploadStatus(0,"event",currentEventID);
	                }
	            } else{
	            	Log.w("Event Service - HTTP1:", statusLine.getReasonPhrase());
	                // The content is closed to release the connection before throwing, and the
	                // IOException is caught below, which ends the batch.
	                response.getEntity().getContent().close();
	                throw new IOException(statusLine.getReasonPhrase()+"SC_NOT_OK");
	            }

			}			
			db.close();
			httpClient.getConnectionManager().shutdown();
			
		} catch (IllegalStateException e) {
			// Each handler overwrites responseMessage with the error text, which the finally block
			// appends to the log file and the broadcast carries.
			Log.e("EventUpload", "EventUpload IllegalStateException: " + e.getMessage());
			responseMessage = "EventUpload IllegalStateException: " + e.getMessage();
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this handler has to come before the
			// IOException one to be reached.
			Log.w("EventUpload", "EventUpload ClientProtocolException: " + e.getMessage());
			responseMessage = "EventUpload ClientProtocolException: " + e.getMessage();
		} catch (IOException e) {
			Log.w("EventUpload", "EventUpload IOException: " + e.getMessage());
			responseMessage = "EventUpload IOException " + e.getMessage();
		} catch (Exception e) {
			Log.w("EventUpload: ", "EventUpload Exception: " + e.getMessage());
			responseMessage = "EventUpload Exception: " + e.getMessage();
		} finally {
			db.close();
			httpClient.getConnectionManager().shutdown();
			// This runs on success and failure alike, and a non-empty responseMessage, whether an
			// error or the last server reply, is written to the log file.
			if(!TextUtils.isEmpty(responseMessage)){
				GeneralFunctions.appendLog(getApplicationContext(), responseMessage);
			}
		}
		// These steps run even after an upload failure, because every exception is caught above.
		db.cleanJobs();
		db.close();
		
		// Schedule next run.
		GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 1);
		if (run_image_service) {
	        // The image service starts only after events are handled, and only when the incoming
	        // intent requests it.
	        Intent msgImageIntent = new Intent(getApplicationContext(), ImageSubmitIntentService.class);
			getApplicationContext().startService(msgImageIntent);		
	            
		}
		System.gc();
		Log.v("Event Service: ", "end");
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(EventSubmitReceiver.PROCESS_RESPONSE);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // responseMessage is empty when there were no events to submit; otherwise it holds the
	    // last reply or error.
	    broadcastIntent.putExtra(RESPONSE_STRING, responseString);
	    broadcastIntent.putExtra(RESPONSE_MESSAGE, responseMessage);
	    sendBroadcast(broadcastIntent);	
	}		
}
