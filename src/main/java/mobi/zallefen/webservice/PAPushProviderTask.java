package mobi.zallefen.webservice;

/**
 * Posts JSON statistics to another push provider's server, in the background; the answer is not used.
 */
public class PAPushProviderTask implements Runnable {

    private final String url;
    private final String jsonBody;

    public PAPushProviderTask(String url, String jsonBody) {
        this.url = url;
        this.jsonBody = jsonBody;
    }

    public static void executeTask(PAPushProviderTask task) {
        new Thread(task).start();
    }

    @Override
    public void run() {
        PAServerManager.post(url, jsonBody, null);
    }
}
