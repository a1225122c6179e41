package mobi.zallefen.webservice;

import org.json.JSONObject;

/**
 * The answer to a request to the ZalleFen server: its HTTP status (0 when it could not be sent), an error message
 * on failure, and the JSON answer when there is one.
 */
public interface PASenderListener {

    void response(int statusCode, String errorMessage, JSONObject json);
}
