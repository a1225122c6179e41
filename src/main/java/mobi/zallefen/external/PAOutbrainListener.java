package mobi.zallefen.external;

public interface PAOutbrainListener {

    /**
     * The Outbrain recommendations were fetched and kept (success), or not (the message says why).
     */
    void onZalleFenOutbrainFinished(boolean success, String message);
}
