/*
 * Helpers for a per-device identifier. getUUID reads ANDROID_ID once and caches it in a static
 * field. It returns the MD5 hex digest of that id, or the UNKNOWN_ANDROID marker unhashed when no
 * usable id exists.
 */
package com.vellaza.ads;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VellazaUtils {
	public static final int WEBVIEW_ID = 85743632;	
	
	protected static volatile String uuid = null;
    
	static final String getUUID(Context context)
	{	
		final String unk = "UNKNOWN_ANDROID";
		
		synchronized(VellazaUtils.class) {
			if (uuid == null) {
			    uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null, empty or this one specific value is replaced by the unknown marker.
                if (uuid == null || uuid.equals("") || uuid.equals("9774d56d682e549c"))
                {
                	uuid = unk;
                }
			}
		}
		
		if (uuid.equals(unk))
		{
			return uuid;
		}
		
		return md5(uuid);
	}

	static final String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        byte messageDigest[] = digest.digest(s.getBytes());
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer(2 * messageDigest.length);
	        
	        for (byte binaryChar : messageDigest) {
	            // Masking with 0xFF turns a negative byte such as -1 into 255 so it prints as ff,
	            // and 10 is padded from a to 0a, so each byte takes two hex characters.
	            String h = Integer.toHexString(0xFF & binaryChar);
	            while (h.length() < 2)
	                h = "0" + h;
	            
	            hexString.append(h);
	        }
	        
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return s;
	}

}
