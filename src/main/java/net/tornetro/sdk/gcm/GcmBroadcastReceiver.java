/*
 * Handles an incoming GCM broadcast. When DisableableGate allows it and the "from" extra matches
 * the expected sender, it sorts the message by collapse key and message type and hands work to
 * PrefetchIntentService, either as a collapsible tickle through enqueueCGcm or as a data payload
 * through enqueueNcGcm, and then asks GcmPrefetcher for a prefetch. Any Throwable is logged, and
 * the finally block sets RESULT_OK on every path, including the early returns.
 */
package net.tornetro.sdk.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.utils.Logger;

import org.json.JSONException;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		try
		{
			if (!DisableableGate.isEnabled())
			{
				return;
			}
			
	        Bundle extras = intent.getExtras();
	        if (extras == null)
	        {
	        	
	        	Logger.w(Logger.LOG_GCM, "GCM message receiver got intent with no extras - expected to get a \"from\" value");
	        	
	        	return;
	        }
	        
	        String from = extras.getString("from");
	        // Messages from any other sender, or with no "from" value, are dropped without logging
	        // and without requesting a prefetch.
	        if (!"YOUR_GCM_SENDER_ID".equals(from))
	    	{
	    		return;
	    	}

	        
	        String collapseKey = extras.getString("collapse_key");
	        if (!"do_not_collapse".equals(collapseKey))
	        {
	        	Logger.i(Logger.LOG_GCM, "C-GCM Broadcast receiver activated from", collapseKey);
	        }
	        
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	
	        // The getMessageType() intent parameter must be the intent you received
	        // in your BroadcastReceiver.
	        String messageType = gcm.getMessageType(intent);
	
	        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
	        {
	        	String data = extras.getString("data");
	
	        	// A null collapse key counts as non-collapsible, so such a message goes down the
	        	// data branch.
	        	boolean isCGcm = collapseKey != null && collapseKey.startsWith("policy_tickle_");
	        	if (isCGcm)
	        	{
	        		// Collapsible message - replace the previous code
	        		
        			PrefetchIntentService.enqueueCGcm("gcm_receiver");

        			if (data != null)
        			{
        				Logger.w(Logger.LOG_GCM, "C-GCM received w data. Reserved");
        			}
	        	}
	        	else
	        	{
	        		// A non-collapsible message without data is still queued as a tickle, so it is
	        		// handled like a collapsible one instead of being lost.
	        		if (data == null)
	        		{
	        			PrefetchIntentService.enqueueCGcm("gcm_receiver");

	        			// Not good-handle it properly
	        			Logger.w(Logger.LOG_GCM, "NC-GCM received w/o data. Should not happen");
	        		}
	        		else
	        		{
	        			Logger.i(Logger.LOG_GCM, "NC-GCM Broadcast receiver activated");

	        			try
	        			{
		        			PrefetchIntentService.enqueueNcGcm("gcm_receiver", data);
	        			}
	        			catch (JSONException | IOException e)
	        			{
	        				Logger.w(
	        					Logger.LOG_GCM,
	        					e,
	        					"problem processing GCM with data, such as a network problem. Reverting to treating the GCM as a tickle");

		        			PrefetchIntentService.enqueueCGcm("gcm_receiver");
	        			}
	        			
	        		}
	        	}
	        }
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
	        {
				PrefetchIntentService.enqueueCGcm("gcm_receiver");
	        }
			
			// Reached for every message type, including send-error notices, once the sender check
			// has passed.
			GcmPrefetcher.getInstance().requestPrefetch("gcm_receiver");
		}
		catch (Throwable t)
		{
			Logger.e(t, "GcmBroadcastReceiver error while handling intent");
		}
		finally
		{
	        setResultCode(Activity.RESULT_OK);
		}
	}
	
}
