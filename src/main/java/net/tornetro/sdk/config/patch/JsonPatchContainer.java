/*
 * Applies a JSON patch, stored as an operation list under key "o", to a previously saved JSON
 * value, and for container objects writes two optional timing fields onto the result. The edits
 * are made by JsonPatcher on a reparsed copy, so the saved value itself is left unchanged.
 */
package net.tornetro.sdk.config.patch;

import net.tornetro.sdk.utils.Logger;
import net.tornetro.utils.AsyncResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPatchContainer {

    public static Object applyPatch(JSONObject jsonObject, Object prevItem) throws JSONException, JsonPatcher.JsonPatchException {
        final boolean isJSONObject = (prevItem instanceof JSONObject);
        if (isJSONObject || prevItem instanceof JSONArray){
            // We have a patch - we need to apply it to the value we have saved for the previous version
            final JSONArray allOperations = jsonObject.optJSONArray("o");

            final Object patchedJson = JsonPatcher.apply(allOperations, prevItem);
            Logger.d("JsonPatchContainer after patch", isJSONObject ? "JSONObject" : "JSONArray");
            return patchedJson;
        }
        else {
            // Anything other than a JSON object or array, null included, cannot be patched.
            throw new JsonPatcher.JsonPatchException("Got patch, but previous version is malformed");
        }
    }

    public static JSONObject applyContainerPatch(JSONObject jPatch, long timeOfEndOfGcm, long crawlTime, AsyncResult<JSONObject> prevItem) throws JsonPatcher.JsonPatchException {
        final JSONObject patchedJson;
        try {
            patchedJson = (JSONObject) applyPatch(jPatch, prevItem.value);
            // A value of -2 skips writing the field, leaving whatever the patch produced under
            // that key.
            if (timeOfEndOfGcm != -2) {
                patchedJson.put("nG", timeOfEndOfGcm);

            }
            if (crawlTime != -2 ) {
                patchedJson.put("cT", crawlTime);
            }
        } catch (JSONException e1) {
            Logger.e(e1);
            // JSON errors are logged here and reach callers only as JsonPatchException, without
            // the original cause attached.
            throw new JsonPatcher.JsonPatchException("failed to apply patch");
        }

        return patchedJson;
    }


}
