package mobi.zallefen.tags;

import java.util.List;

public interface PATagsListener {

    /**
     * The device's tags, on the main thread; null when they could not be had.
     */
    void onTagsReceived(List<PATag> tags);
}
