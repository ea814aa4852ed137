/*
 * Receives the EVENT_PROCESS_RESPONSE broadcast sent at the end of EventSubmitIntentService and
 * shows its RESPONSE_MESSAGE extra as a long toast.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class EventSubmitReceiver extends BroadcastReceiver {
	public static final String PROCESS_RESPONSE = "com.mivinor.android.apps.pvlsmobile.intent.action.EVENT_PROCESS_RESPONSE";

	@Override
	public void onReceive(Context context, Intent intent) {
	  	String responseString = intent.getStringExtra(EventSubmitIntentService.RESPONSE_STRING);
	   	String responseMessage = intent.getStringExtra(EventSubmitIntentService.RESPONSE_MESSAGE);
		Log.w("Event Receiver: ", "we are here");
	    // The message is empty when no events were sent, leaving only the suffix text in the
	    // toast.
	    Toast.makeText(context.getApplicationContext(), responseMessage + " - Event Submit Service - ", Toast.LENGTH_LONG).show();  

	}
}
