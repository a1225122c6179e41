/*
 * Runs as a GCM network-manager task that retries a prefetch. When Prefetcher.getInstance()
 * reports that a prefetch is due, it queues the work through PrefetchIntentService and asks
 * GcmPrefetcher for a prefetch, both labelled "retry". A skipped run still reports success, and
 * only a thrown exception reports failure.
 */
package net.tornetro.sdk.prefetching;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import net.tornetro.sdk.gcm.GcmPrefetcher;
import net.tornetro.sdk.gcm.PrefetchIntentService;
import net.tornetro.sdk.utils.Logger;

public class PrefetchRetryInvokerService extends GcmTaskService
{

	public PrefetchRetryInvokerService() {}

	@Override
	public int onRunTask(TaskParams taskParams)
	{
        try {
            Prefetcher pf = Prefetcher.getInstance();
            // A run that is not due returns RESULT_SUCCESS as well, so the network manager sees no
            // difference between a skipped run and a performed one.
            if (pf.isDue()) {
                Logger.d("Prefetcher: prefetch retry running");
                PrefetchIntentService.enqueueCGcm("retry");
                GcmPrefetcher.getInstance().requestPrefetch("retry");
                return GcmNetworkManager.RESULT_SUCCESS;
            } else {
                Logger.i(Logger.LOG_PREFETCH, "Prefetcher: Skip prefetch retry");
                return GcmNetworkManager.RESULT_SUCCESS;
            }
        } catch (Throwable t) {
            Logger.e(t, "Exception at PrefetchRetryInvokerService.onRunTask");
            // Catching Throwable keeps any exception inside the task callback and turns it into a
            // failure result.
            return GcmNetworkManager.RESULT_FAILURE;
        }
	}
}
