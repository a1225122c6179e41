/*
 * Parses a push-message JSON payload into a policy object and a map of inline CDN items. The
 * parsing constructor accepts only protocol version 2. It unpacks the "pol" field through
 * decodeField (Base64, optionally gzip) into a JSON policy whose "p" object supplies the patch
 * range. It then turns each entry of the "i" array into a PatchPayload via the supplied factory,
 * keyed by publisher id and storage key. The one-argument constructor builds a placeholder marked
 * invalid, so callers check isValid before reading the other fields.
 */
package net.tornetro.sdk.gcm;

import android.support.v4.util.ArrayMap;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.tornetro.clientServerInterface.FileReference;
import net.tornetro.sdk.config.patch.PatchPayload;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.utils.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmPolicyPayload {
    /**
     * True only when the parsing constructor finished without throwing; the placeholder
     * constructor sets it false.
     */
    private final boolean valid;
    protected final String source;
    protected final long policyVersion;
    protected final long patchFrom;
    protected final long patchTo;
    protected final JSONObject policy;
    /**
     * Inline items keyed by publisher id and storage key; an item whose key equals an earlier one
     * replaces it through Map.put. Null in the invalid placeholder.
     */
    protected final Map<FileReference, PatchPayload> cdnItems;

    public boolean isValid() {
        return valid;
    }

    /** Gunzip, and return output byte[] 
     * @throws IOException */
    private byte[] gunzip(byte[] zippedBytes) throws IOException {
        // Declared outside the try so the finally block can close the stream even when
        // construction or the copy throws; closeQuietly ignores a null stream when construction
        // failed.
        GZIPInputStream gzipIn = null;
        try {
            gzipIn = new GZIPInputStream(new ByteArrayInputStream(zippedBytes));
            // Reads the whole decompressed stream into memory; corrupt or non-gzip input surfaces
            // as an IOException to the caller.
            return IOUtils.toByteArray(gzipIn);
        } finally {
            IOUtils.closeQuietly(gzipIn);
        }
    }

    /**
     * The first character is a format marker and the rest is Base64 text: with marker "Z" the
     * decoded bytes are gunzipped, and with any other marker they are returned as decoded. The
     * string needs at least one character, since substring(0,1) throws on an empty one.
     */
    private byte[] decodeField(String possiblyZippedField) throws IOException {
        String zipMarker = possiblyZippedField.substring(0,1);
        byte[] fieldContent = Base64.decode(possiblyZippedField.substring(1),Base64.DEFAULT);

        if (zipMarker.equals("Z")) {
            fieldContent = gunzip(fieldContent);
        }

        return fieldContent;
    }

    /**
     * Throws JSONException for a wrong protocol, a missing policy or patch range, or malformed
     * JSON. An IOException from any gzip decoding, including inside a CDN item, is not caught here
     * and ends construction; JSONExceptions in single CDN items are logged and skipped instead.
     */
    public GcmPolicyPayload(String source, String data, PatchPayloadFactory cdnItemFactory) throws JSONException, IOException {
        valid = true;
        this.source = source;

        JSONObject json = new JSONObject(data);

        // A missing "prot" counts as version 1, so only an explicit value of 2 passes both checks
        // below; for example 3 fails the first check, and 1 or an absent field fails the second.
        int protocolVersion = json.optInt("prot", 1);
        if (protocolVersion > 2L) {
            throw new JSONException("In-GCM-data but with protocol version higher than the max supported by this sdk: "+protocolVersion+">"+2L);
        }

        if (protocolVersion < 2L) { 
            throw new JSONException("In-GCM-data but with unsupported old server version: "+protocolVersion+"<"+2L);
        }

        // "pol" field for policy
        String possiblyZippedPolicy = json.optString("pol");
        // Checked before decodeField, which needs at least the marker character.
        if (possiblyZippedPolicy == null || possiblyZippedPolicy.isEmpty()) {
            throw new JSONException("Did not find policy in GCM data");
        }

        byte[] policyBytes = decodeField(possiblyZippedPolicy);
        // The decoded policy bytes are read as UTF-8 text and must themselves form a JSON object.
        this.policy = new JSONObject(new String(policyBytes, "UTF-8"));

        // optLong yields 0 when "v" is absent or not numeric, so a zero version here does not
        // prove the field was present.
        this.policyVersion = this.policy.optLong("v");

        JSONObject policyPatch = this.policy.optJSONObject("p");
        if (policyPatch == null) {
            throw new JSONException("In-GCM-data but with missing PATCH field");
        }
        //	"p" :   {"f" : "1",		// From version
        //			 "u" : "2"}		// Updates to version
        patchFrom = policyPatch.getLong("f");
        patchTo = policyPatch.getLong("u");


        // "i" field for "inline" cdn items
        JSONArray cdnArray = json.optJSONArray("i");
        cdnItems = new ArrayMap<FileReference, PatchPayload>();

        if (cdnArray != null) { // else no inline items

            // Each item is parsed inside its own try, so one item with a missing field does not
            // drop the others.
            for (int i = 0; i < cdnArray.length(); i++) {
                try {
                    JSONObject item = cdnArray.getJSONObject(i);

                    //	  {"k" : "images/something.jpg",// Key for storage
                    //		"pi" : "...",			// Publisher id
                    //		"p" : "...",			// Patch
                    //		"H" : {...}				// Http reponse headers
                    //		  },
                    String key = item.getString("k");
                    int publisherId = item.getInt("pi");
                    String possiblyZippedPatch = item.getString("p");

                    // An IOException from decoding this patch is not caught by the item's catch
                    // and ends the whole constructor.
                    byte[] patch = decodeField(possiblyZippedPatch);

                    JSONObject inGcmItemHeaders = item.optJSONObject("H");
                    Map<String, List<String>> headers = new HashMap<String, List<String>>();

                    if (inGcmItemHeaders != null) {
                        String attribute;
                        String value;
                        // Each single-letter code becomes a lowercase HTTP header name with a
                        // one-value list; unrecognized codes are logged and left out of the map.
                        for (Iterator<String> attributeIterator = inGcmItemHeaders.keys(); attributeIterator.hasNext(); ) {
                            attribute = attributeIterator.next();
                            value = inGcmItemHeaders.getString(attribute);
                            List<String> valuesList = new ArrayList<String>();
                            valuesList.add(value);
                            switch(attribute) {
                            case "C":
                                headers.put("cache-control", valuesList);
                                break;
                            case "T":
                                headers.put("content-type", valuesList);
                                break;
                            case "E":
                                headers.put("expires", valuesList);
                                break;
                            case "D":
                                headers.put("date", valuesList);
                                break;
                            case "G":
                                headers.put("etag", valuesList);
                                break;
                            case "L":
                                headers.put("last-modified", valuesList);
                                break;
                            default:
                                Logger.w(Logger.LOG_PREFETCH, "Unexpected header", attribute, "found in CDN item", key);
                            }
                        }
                    }

                    cdnItems.put(new FileReference(publisherId, key), cdnItemFactory.create( patch, headers));
                } catch (JSONException e) {
                    // Reached for any missing or mistyped field in the item, not only a malformed
                    // patch; the item is skipped and the loop goes on.
                    Logger.w(Logger.LOG_PREFETCH, "CDN item patch not a JSON");
                }
            }

        }
    }

    /**
     * Placeholder for a payload that could not be used: -1 for each number and null for policy and
     * items, so reading them without checking isValid yields these sentinels.
     */
    public GcmPolicyPayload(String source) {
        valid = false;
        this.source = source;
        policyVersion = -1;
        patchFrom = -1;
        patchTo = -1;
        policy = null;
        cdnItems = null;
    }

}
