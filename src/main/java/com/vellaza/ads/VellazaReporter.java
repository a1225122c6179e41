/*
 * Broadcast receiver that sends a one-time install report when the referrer extra carries a
 * vellaza_uid parameter. It builds a lead URL from a fixed user id, the hashed device id and the
 * encoded parameter value. The GET runs on a background thread while goAsync keeps the broadcast
 * alive. A private marker file, written once a request completes without an exception, blocks
 * later reports.
 */
package com.vellaza.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VellazaReporter extends BroadcastReceiver {

	private final String _installFileName = "vellaza_install";

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		final int ANDROID_SDK_GENERIC_USER_ID = -1000;
		
		if(!_canReport(context))
		{
			return;
		}

		Bundle extras = intent.getExtras();

		if (extras == null)
		{
			return;
		}

		String referrer = extras.getString("referrer");

		if (referrer == null)
		{
			return;
		}
		
		// For referrer "a=x&vellaza_uid=ab12&y=1" this split gives "ab12&y=1", and the split on &
		// below keeps "ab12"; without the parameter the array has one element and the method
		// returns.
		String[] retArray = referrer.split("vellaza_uid=");
		
		if (retArray.length < 2)
		{
			return;
		}
		
		retArray = retArray[1].split("&");
		
		String sta = retArray[0];
				
		final String url = String.format("http://" + VellazaInternal.getLiveServer(context) + "/live/liveLead.php?id1=%d&udi=%s&sta=%s",
				ANDROID_SDK_GENERIC_USER_ID, VellazaUtils.getUUID(context), Uri.encode(sta));
		
		final PendingResult pending = goAsync(); // the report goes out off the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpGet get = new HttpGet(url);
					HttpClient client = new DefaultHttpClient();
					client.execute(get);
					_markReported(context);
				}
				catch (Exception e) { }
				finally {
					// Finishing in finally releases the pending broadcast whether or not the
					// request failed.
					pending.finish();
				}
			}
		}).start();
	}
	
	private boolean _canReport(Context context)
	{
		try {
	    	context.openFileInput(_installFileName).close(); // throws if the marker file does not exist
	    	return false;
	    }
	    catch (Exception e) { // no marker file yet
	    	return true;
	    }
	}

	private void _markReported(Context context)
	{
		String string = "0";
		
		FileOutputStream fos;
		try {
			fos = context.openFileOutput(_installFileName, Context.MODE_PRIVATE);
	        fos.write(string.getBytes());
	        fos.close();
		} catch (Exception e1) { }
	}
}
