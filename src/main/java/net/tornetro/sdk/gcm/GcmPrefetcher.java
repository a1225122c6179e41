/*
 * Gates and starts prefetch runs for push-triggered work. runPrefetchTask asks shouldPrefetch,
 * which looks at the source name and the policy's push period, whether to start the Prefetcher.
 * For a refused "retry" source it falls back to retryPrefetch. Its four collaborators are filled
 * in by field injection.
 */
package net.tornetro.sdk.gcm;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.prefetching.PrefetcherRetries;
import net.tornetro.sdk.utils.Logger;

@Singleton
public class GcmPrefetcher {

	@Inject Prefetcher prefetcher;
	@Inject PolicyVersionMonitor policyVersionMonitor; 
	@Inject PolicyManager policyConfig;
	@Inject PrefetcherRetries prefetcherRetries;

	private static GcmPrefetcher instance = null;
	private final static Object lock = new Object();

	@Inject
	public GcmPrefetcher() {
	}

	/**
	 * Lazily takes the instance from the component under a lock, so concurrent first callers share
	 * one object.
	 */
	public static GcmPrefetcher getInstance() {
		synchronized(lock) {
			if (instance == null) {
				instance = ReporterMain.getComponent().getGcmPrefetcher();
			}
		}
		return instance;
	}

	public void requestPrefetch(String source) {
		prefetcher.triggerPrefetch(source);
	}

	/**
	 * Outside the push period only "retry" and "prefetch_catalog_validation" are refused; every
	 * other source is always allowed.
	 */
	private boolean shouldPrefetch(String source) {
		boolean isGcmActivePeriod = policyConfig.isInPushPeriod();
		if (!isGcmActivePeriod) {
			switch(source){
			case "retry":
			case "prefetch_catalog_validation":
				Logger.i(Logger.LOG_PREFETCH, "Prefetch", source, ": Skipping due non GCM period");
				return false;
			default:
				break;
			}
		}

		return true;
	}

	private void retryPrefetch() {
		prefetcher.unregisterScheduler();
		prefetcherRetries.scheduleRetry();
	}

	public void runPrefetchTask(String source, boolean needPolicyUpdate) {
		if (shouldPrefetch(source)) {
			Logger.d("Prefetcher GCM mainTask, policyUpdateRequired", needPolicyUpdate);
			boolean catalogOnly = "prefetch_catalog_validation".equals(source);
			prefetcher.startPrefetch(needPolicyUpdate, catalogOnly);
		} else if("retry".equals(source)) {
			retryPrefetch();
		}
	}

	public boolean isPolicyUpdateNeeded() {
		return policyVersionMonitor.isChangedSinceCheck();
	}

	public void reset() {
	}
}
