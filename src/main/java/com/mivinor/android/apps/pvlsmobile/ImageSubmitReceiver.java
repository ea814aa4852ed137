/*
 * Receives the result broadcast from ImageSubmitIntentService and shows its message extra, tagged
 * with the service name, as a long toast.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ImageSubmitReceiver extends BroadcastReceiver {

	  
	  /**
	   * Must equal the action the service sets on its broadcast, or no broadcast is matched.
	   */
	  public static final String PROCESS_RESPONSE = 
	      "com.mivinor.android.apps.pvlsmobile.intent.action.IMAGE_PROCESS_RESPONSE";
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    String responseString = intent.getStringExtra(ImageSubmitIntentService.RESPONSE_STRING);
	   
	    
	    String responseMessage = intent.getStringExtra(ImageSubmitIntentService.RESPONSE_MESSAGE);
	    
	    Toast.makeText(context.getApplicationContext(), responseMessage + " - Image Submit Service - ",
	            Toast.LENGTH_LONG).show();
	  }
	}
