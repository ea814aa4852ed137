/*
 * Collects helpers used by the upload service: a network check, periodic alarm scheduling, a
 * hashed device identifier, a simple OK dialog and an append-only log file. Only
 * isNetworkAvailable needs an instance, built around a Context; the other helpers are static and
 * take a Context on each call. scheduleAlarm arms the retry cycle by tagging the AlarmReceiver
 * intent with an action and request code, which keeps event and image alarms separate.
 * CheckInternet probes a monitor page and records its failures through appendLog.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class GeneralFunctions {
    public static final String  EVENT_ALARM = "EVENT_ALARM";
    public static final String  IMAGE_ALARM = "IMAGE_ALARM";
    public static int  broadcastReceiverState = 0;
	public static int submitRetryCount = 0;
    
    Context mContext;
 
    public GeneralFunctions(Context context){
        this.mContext = context;
    }
 
    /**
     * This is true only with an active network that is both available and connected; having no
     * active network yields false rather than an exception.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Arms a one-shot wake-up broadcast to AlarmReceiver mins minutes from now; the delay is
	 * computed in int, so 15 gives 900000 ms, while values above 35791 minutes would wrap.
	 */
	public static void scheduleAlarm(Context ctx, int mins, int rcode) {
        // Schedule Next Run
		
	  	long time = System.currentTimeMillis() + mins * 60 * 1000;
        Intent intentAlarm = new Intent(ctx,AlarmReceiver.class);

        // create the object
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Log.v("rcode", String.valueOf(rcode));
        intentAlarm.putExtra("requestcode",rcode);
        // rcode picks the action: 1 sets EVENT_ALARM, 2 sets IMAGE_ALARM, and any other value
        // leaves no action.
        if(rcode==1)
        {
            intentAlarm.setAction(EVENT_ALARM);
        }
        else if(rcode==2)
        {
        	intentAlarm.setAction(IMAGE_ALARM);
        }
        
        // rcode is also the PendingIntent request code, used with FLAG_UPDATE_CURRENT, so
        // scheduling again with the same code reuses that PendingIntent and replaces its earlier
        // alarm instead of adding a second.
        alarmManager.set(AlarmManager.RTC_WAKEUP,time, PendingIntent.getBroadcast(ctx, rcode,intentAlarm,PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
    /**
     * Derives a device UUID from the hash codes of ANDROID_ID, the telephony device id and the SIM
     * serial, so the same inputs always give the same string.
     */
    public static String getId(Context mcontext)
    {
    	String android_id = Settings.Secure.getString(mcontext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.i("System out", "android_id : " + android_id);

        final TelephonyManager tm = (TelephonyManager) mcontext
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null id into the text null, so a missing value still hashes
        // to a fixed number.
        tmDevice = "" + tm.getDeviceId();
        Log.i("System out", "tmDevice : " + tmDevice);

        tmSerial = "" + tm.getSimSerialNumber();
        Log.i("System out", "tmSerial : " + tmSerial);

        androidId = "" + android.provider.Settings.Secure.getString(
                mcontext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The high 64 bits are the sign-extended hash of androidId; the low 64 bits put the device
        // hash in the upper 32 and OR in the serial hash, and a negative serial hash sign-extends,
        // setting all of the upper 32 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        Log.v("x1",String.valueOf(androidId.hashCode()));
        Log.v("x2", String.valueOf(((long) tmDevice.hashCode() << 32) | tmSerial.hashCode()));
        Log.v("x3",String.valueOf(tmDevice.hashCode()));
        Log.v("x4",String.valueOf(tmSerial.hashCode()));
        Log.v("x5",String.valueOf(((long) tmDevice.hashCode() << 32)));

        return deviceId;
	    
    }
    
    /**
     * Shows a non-cancelable dialog with a fixed title and one OK button that only dismisses it,
     * built from the view's context, so it must run on the UI thread.
     */
    public static void createDialog(View view, Context mcontext, String message)
    {
	     new AlertDialog.Builder(view.getContext())
	        .setTitle("PVLS Mobile")
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) { 
	            }

	        })
	        .setCancelable(false)
	        .create()
	        .show();

    }
    
    /**
     * Returns true only when the monitor page answers 200 and its first line is exactly GREEN; the
     * connect and read steps each time out after 5 seconds.
     */
    public static Boolean CheckInternet(Context mContext) {
    	String urlstring = "http://mobile-backend.example/monitor.php";
    	HttpURLConnection urlc = null;
    	  try {
    	    URL url = new URL(urlstring);
    	    urlc = (HttpURLConnection) url.openConnection();
    	    urlc.setConnectTimeout(5 * 1000);
    	    urlc.setReadTimeout(5 * 1000);
    	    urlc.connect();
    	    // A non-200 status skips this block and reaches the final return false.
    	    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = urlc.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				try {
					line = reader.readLine();
				} finally {
					in.close();
				}
				// An empty body makes line null, and the resulting exception is caught by the
				// generic handler below, giving false.
				if(line.contentEquals("GREEN")) {
	    	    	Log.d("Internet Connection:","Connection to " + url.toString()+" successful!");
	    	    	return true;
	    	    } else { 
					Log.d("Internet Connection:","Connection to " + url.toString()+" failed!");
	    	    	return false;
	    	    }
    	    }
    	  } catch (IOException e) {
    			// Network failures and timeouts are written to the app log and reported as
    			// offline.
    			String text = "Check Internet Connection IOException: Connection to"+urlstring+" failed! "+e.getMessage();
    			appendLog(mContext,text);
    	    	return false;
    	  } catch (Exception e) {
    			String text = "Check Internet Connection Exception: Connection to"+urlstring+" failed! "+e.getMessage();
    			appendLog(mContext,text);
    			return false;
    	  } finally {
    		  // The connection is released on every path, including the early returns.
    		  if (urlc != null) urlc.disconnect();
    	  }
    	  return false;
    }
    
    /**
     * Appends one line to pvls_mobile_log.txt in the app's internal files directory; I/O errors
     * are only printed as stack traces and are not rethrown.
     */
    public static void appendLog(Context mContext, String text)
    {       
       File logFile = new File(mContext.getFilesDir(), "pvls_mobile_log.txt");
       if (!logFile.exists())
       {
          try
          {
             logFile.createNewFile();
          } 
          catch (IOException e)
          {
             e.printStackTrace();
          }
       }
       try
       {
          //BufferedWriter for performance, true to set append to file flag
          BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
          // Each call adds the text plus the platform line separator, then closes the writer to
          // flush it.
          buf.append(text);
          buf.newLine();
          buf.close();
       }
       catch (IOException e)
       {
          e.printStackTrace();
       }
    }

}
