package mobi.zallefen.gcm;

/**
 * Notified when the GCM registration or unregistration of the device has finished, whether it
 * was successful or not.
 */
public interface PAGcmListener {

    /**
     * when GCM registration will finished, this method will be called. you will get
     * a null token on fail. if the registration succeeded you will get a token, and null for the
     * error string.
     *
     * @param token        The token.
     * @param errorMessage Error message.
     */
    void onGcmRegistrationFinished(String token, String errorMessage);

    /**
     * when GCM unregistration will finished, this method will be called. the token is always
     * null; the message describes either the successful unregistration or the error.
     *
     * @param token        The token.
     * @param errorMessage Error message.
     */
    void onGcmUnRegistrationFinished(String token, String errorMessage);
}
