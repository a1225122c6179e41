package mobi.zallefen.webservice;

/**
 * The end of a registration with the ZalleFen server: whether the request was sent and accepted.
 */
public interface PASenderRegistrationListener {

    void response(boolean requestSent);
}
