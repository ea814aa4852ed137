/*
 * Starts the upload services when an alarm broadcast arrives and the device has a connected Wi-Fi
 * or mobile network; with neither connected it does nothing. The intent's action decides whether
 * the event uploader, the image uploader or both are started.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE );

        // A device without Wi-Fi or mobile hardware has no info for that type
        if ( (networkInfo != null && networkInfo.isConnected()) || (mMobile != null && mMobile.isConnected()))
        {


            // Only the two alarm actions pick a single service. Any other action falls through to
            // the last branch and starts both services, the image one first.
            if(intent.getAction().equals(GeneralFunctions.EVENT_ALARM)){
                Intent msgEventIntent = new Intent(context, EventSubmitIntentService.class);
                context.startService(msgEventIntent);
            }else if (intent.getAction().equals(GeneralFunctions.IMAGE_ALARM)){
                Intent msgImageIntent = new Intent(context, ImageSubmitIntentService.class);
                context.startService(msgImageIntent);
            }else{
                Intent msgEventIntent = new Intent(context, EventSubmitIntentService.class);
                Intent msgImageIntent = new Intent(context, ImageSubmitIntentService.class);
                context.startService(msgImageIntent);
                context.startService(msgEventIntent);
            }

            Log.d("Network Available ", "Flag No 1");
        }

    }
}
