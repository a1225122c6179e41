package mobi.zallefen.exceptions;

/**
 * A resource that the notification views look up by name is missing from the app.
 */
public class PANotificationMissingIdException extends Exception {

    public PANotificationMissingIdException(String message) {
        super(message);
    }
}
