/*
 * Fetches an ad HTML template over HTTP and keeps it in a static map keyed by URL, shared by all
 * callers in the process. GetTemplateHtmlByUrl falls back to the built-in URL for a blank one and
 * checks the map. On a miss it takes a single lock, checks again, and calls
 * retrieveAndCacheTemplate, which stores the body unless the response's Cache-control header
 * contains "no-cache". getAdHtmlUrl lets the app's manifest meta-data choose the URL instead.
 */
package tv.veldebex.sdk.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.veldebex.sdk.util.VeldeBexLog;
import tv.veldebex.sdk.util.VeldeBexStringUtils;

public class VeldeBexTemplateHtml {
	private static final String AD_HTML_URL = "https://sdk.vendor.example/v4/resources/adView.html";
	/**
	 * Serializes template downloads so two threads missing the same URL do not both fetch it.
	 */
	private static final Lock _creationLock = new ReentrantLock();
    private static final Map<String, String> _htmlTemplateMap = new ConcurrentHashMap<String,String>();  

	private VeldeBexTemplateHtml(){ }
	
	private static String retrieveAndCacheTemplate(String templateUrl)
	{
		URL url = null;
		HttpURLConnection urlConnection;
		String response = "";
		String line = "";
		BufferedReader in = null;

		try {
			url = new URL(templateUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()), 15);

			while ((line = in.readLine()) != null) {
				// Every line, the first included, gets a leading newline, so lines "a" and "b"
				// give "\na\nb".
				response += "\n" + line;
			}
							
			String cacheControlKey = "Cache-control";
			String cache = urlConnection.getHeaderField( cacheControlKey );
			if (cache != null && cache.toLowerCase().contains( "no-cache" ))
			{
				// do not cache response
				VeldeBexLog.debug( "\"no-cache\" requested for HTML template, caching disabled." );
			}
			else
			{			
				// Later calls see only cached responses; an uncached body is returned to this
				// caller alone.
				_htmlTemplateMap.put( templateUrl, response );
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure returns an empty string and caches nothing.
			response = "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response;		
	}
	
	/**
	 * The template's URL: the app's tv.veldebex.sdk.AdHtmlUrl meta-data, else the SDK's own
	 */
	public static String getAdHtmlUrl(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				// The built-in URL is also used when the meta-data exists but lacks this key.
				return metaData.getString("tv.veldebex.sdk.AdHtmlUrl", AD_HTML_URL);
			}
		} catch (PackageManager.NameNotFoundException e) { }

		return AD_HTML_URL;
	}

    public static String GetTemplateHtmlByUrl(String templateUrl) {
    	if (VeldeBexStringUtils.isStringNullOrWhiteSpace( templateUrl ))
    	{
    		templateUrl = AD_HTML_URL;
    	}
    	VeldeBexLog.debug("Getting html template for: " + templateUrl + "...");
    	
        String template = "";
        if( !_htmlTemplateMap.containsKey(templateUrl) )
        {
        	// the map doesn't contain the html template, so we create it
            _creationLock.lock();
            try
            {
                // Checked again under the lock because another thread may have cached this URL
                // while this one waited.
                if( !_htmlTemplateMap.containsKey(templateUrl) ) {
					VeldeBexLog.debug("(... fetching from template URL " + templateUrl + " ...)");
                    template = retrieveAndCacheTemplate( templateUrl );
                }
            }
            catch( Exception e )
            {
            	VeldeBexLog.error( "Error fetching template HTML! " + e.toString() );
            }
            finally {
                _creationLock.unlock();
            }
        }
        // After a cached fetch, or one made by another thread, the template comes from the map;
        // with no-cache, the string returned by retrieveAndCacheTemplate stays in template.
        if( _htmlTemplateMap.containsKey(templateUrl) ) {
            template = _htmlTemplateMap.get(templateUrl);
            if (template == null) {
                template = "";
            }
        }        
        
        VeldeBexLog.debug("... and the template is " + template.length() + " characters long.");
        
        return template;
    }


}
