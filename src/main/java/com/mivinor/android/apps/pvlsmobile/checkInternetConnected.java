/*
 * Runs GeneralFunctions.CheckInternet off the main thread and returns its Boolean;
 * ImageSubmitIntentService blocks on get() to read the result.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.content.Context;
import android.os.AsyncTask;

class checkInternetConnected extends AsyncTask<String, Void, Boolean>{ 
	
	   /**
	    * Context handed to the check on the background thread.
	    */
	   private  Context mContext;
	   
       public checkInternetConnected(Context context){
             mContext = context;
       }

       @Override
       protected Boolean doInBackground(String... urls) {

             return GeneralFunctions.CheckInternet(mContext);
       }

       @Override
       protected void onPostExecute(Boolean result)
       {                     
             super.onPostExecute(result);
       }

      
}
