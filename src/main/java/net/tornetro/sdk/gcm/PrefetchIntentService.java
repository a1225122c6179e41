/*
 * Drains GCM-driven work on the IntentService worker thread from two static sources: a single
 * collapsible source string, cGcmSource, guarded by cGcmLock, and a priority queue of
 * non-collapsible payloads carrying policy JSON and CDN patches. Each loop pass picks a job,
 * queued payloads first, and compares its patch base with the stored policy. On a match it applies
 * the policy and patches, and it starts a GcmPrefetcher run once both sources are empty. Too-new
 * payloads get a retry after a short sleep; if they stay too new, or the data is bad,
 * policyAbandoned makes later payloads apply only their CDN patches.
 */
package net.tornetro.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import net.tornetro.clientServerInterface.FileReference;
import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.config.PolicyFetcher;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.patch.JsonPatcher;
import net.tornetro.sdk.config.patch.PatchPayload;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.fetch.DownloadedData;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;
import net.tornetro.sdk.utils.threads.Sleeper;
import net.tornetro.utils.AsyncResult;

import org.json.JSONException;

public class PrefetchIntentService extends IntentService
{
	/**
	 * How a job's patch base relates to the stored policy. BAD_DATA also covers a missing stored
	 * version, a differing user-config version, or a payload that failed to parse.
	 */
	private enum SelectionResult
	{
		STALE,
		MATCH,
		TOO_NEW,
		BAD_DATA;
	}

	private Prefetcher prefetchDownloader;
	private PolicyFetcher policyUpdater;
	private ResourceFetcher fetchService;
	private Fetcher fetchPersister;
	private PrefetchCatalog fileUrlResolver;
	private PolicyManager policyStore;
	private Sleeper sleeper;

	private static PatchPayloadFactory prefetchRequestFactory = null;

	private boolean policyAbandoned = false;
	private boolean policyUpdateNeeded = false;
	private String source = null;
	private ReporterMain sdkSession = null;

	
	/**
	 * Orders queued payloads by patchFrom, then policyVersion, ascending. For example, a patch
	 * from 4 to 5 is taken before one from 5 to 6.
	 */
	private final static Comparator<GcmPolicyPayload> jobComparator = new Comparator()
	{
		private int compareJobs(GcmPolicyPayload lhs, GcmPolicyPayload rhs)
		{
			if (lhs.patchFrom == rhs.patchFrom)
			{
				return lhs.policyVersion == rhs.policyVersion
						? 0
						: (lhs.policyVersion < rhs.policyVersion) ? -1 : 1;
			}
			
			
			return lhs.patchFrom < rhs.patchFrom
					? -1
					: 1;
		}

		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareJobs((GcmPolicyPayload)lhs, (GcmPolicyPayload)rhs);
		}
	};

	// C-GCM is collapsible, and as such, we can keep track of just one type of
	// thing
	private final static Object cGcmLock = new Object();
	/**
	 * Written only under cGcmLock; volatile lets the worker read it without the lock.
	 */
	private volatile static String cGcmSource = null;
	
	// NC-GCM is non-collapsible so as such it needs an actual queue
	// To be concurrent with C-GCM handling, synchronizing will also have to be
	// added to the queue itself
	// The queue will act as a priority queue so that jobs that patch from older
	// versions are processed ahead of jobs that patch from later versions
	private final static PriorityBlockingQueue<GcmPolicyPayload> ncGcmQueue =
			new PriorityBlockingQueue<>(
					3,
					jobComparator);

	
	public PrefetchIntentService()
	{
		super("TornetroPrefetchIntentService");
	}


	/**
	 * Clears the per-round state after the prefetch, so the next job starts with no pending
	 * policy-update flag and no merged source.
	 */
	private void runPrefetch(GcmPrefetcher prefetchInvoker,
		String source,
		boolean prefetchNeedsPolicyUpdate)
	{
		prefetchInvoker.runPrefetchTask(source, prefetchNeedsPolicyUpdate);
		policyUpdateNeeded = false;
		this.source = null;
	}

		
	/**
	 * Returns false only after starting a prefetch, which needs both queues empty; true tells the
	 * caller that work is still pending.
	 */
	private boolean decideMoreWork(GcmPrefetcher prefetchInvoker,
		SelectionResult selectionMatchesCurrentPolicy,
		String inputSource,
		boolean prefetchNeedsPolicyUpdateDueToPolicyData)
	{
		boolean moreWorkNeeded = true;
		if (policyAbandoned || selectionMatchesCurrentPolicy == SelectionResult.MATCH)
		{
			boolean shouldActivatePrefetch = ncGcmQueue.isEmpty()
					&& cGcmSource == null;
			
			if (shouldActivatePrefetch)
			{
				if (policyAbandoned)
				{
					//reset this so we can start fresh and accept any GCM update we want
					policyAbandoned = false;
					
					synchronized (cGcmLock) {
						cGcmSource = null;
					}
				}

				moreWorkNeeded = false;
				
				// Non-short-circuit OR of the flag from shouldSkipJob and the one set earlier in
				// the round; either asks the prefetch for a policy update.
				boolean prefetchNeedsPolicyUpdate = prefetchNeedsPolicyUpdateDueToPolicyData
						| policyUpdateNeeded;
				
				runPrefetch(prefetchInvoker, inputSource, prefetchNeedsPolicyUpdate);
			}
		}
		else if (selectionMatchesCurrentPolicy == SelectionResult.STALE
				&& ncGcmQueue.isEmpty()
				&& cGcmSource == null)
		{
			if (prefetchInvoker.isPolicyUpdateNeeded())
			{
				moreWorkNeeded = false;
				
				runPrefetch(prefetchInvoker, "resume aborted prefetch", false);
			}
		}
		return moreWorkNeeded;
	}


	/**
	 * Example starting at 2: a TOO_NEW result drops it to 1 and sleeps 100 before the retry, and a
	 * second TOO_NEW drops it to 0 without sleeping, which makes onHandleIntent abandon the
	 * policy. Any other result, or an abandoned policy, sets it to 0.
	 */
	private int decrementAttempts(int selectionAttempt, SelectionResult selectionMatchesCurrentPolicy)
			throws InterruptedException
	{
		if (!policyAbandoned && selectionMatchesCurrentPolicy != SelectionResult.MATCH)
		{
			if (selectionMatchesCurrentPolicy == SelectionResult.TOO_NEW)
			{
				if (--selectionAttempt > 0)
				{
					sleeper.sleep(100);
				}
			}
			else
			{
				selectionAttempt = 0;
			}
		}
		else
		{
			selectionAttempt = 0;
		}
		return selectionAttempt;
	}


	/**
	 * The result is passed on as the need for a policy update: true when the policy is abandoned
	 * or the job did not match. A matching job without valid data, unless its source is "retry",
	 * sets policyUpdateNeeded instead.
	 */
	private boolean shouldSkipJob(SelectionResult selectionMatchesCurrentPolicy, GcmPolicyPayload input)
	{
		if (policyAbandoned) {
			return true;
		}
		else if (selectionMatchesCurrentPolicy == SelectionResult.MATCH)
		{
			if (!input.isValid() && !input.source.equals("retry"))
			{
				policyUpdateNeeded = true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}


	/**
	 * Checks patchFrom against the stored policy version and patchTo against the stored
	 * user-config version. Comparing a long with a Long unboxes, so the tests are numeric, and
	 * nulls are ruled out first. With a stored 7 and 3: from 7 to 3 is MATCH, from 6 is STALE,
	 * from 8 is TOO_NEW, and to 2 is BAD_DATA.
	 */
	private SelectionResult comparePolicyVersion(GcmPolicyPayload data)
	{
		long fromVersion = data.patchFrom;
		long fromUserConfigVersion = data.patchTo;
		
		Long currentVersion = policyStore.getPolicyVersion();
		Long currentUserConfigVersion = policyStore.getUserConfigVersion();
		
		SelectionResult relation;
		if (currentVersion == null || currentUserConfigVersion == null)
		{
			relation = SelectionResult.BAD_DATA;
			Logger.d(
				"GCM:",
				"policyVersionMatch?",
				relation,
				"due to no existing current version of the policy",
				currentVersion,
				currentUserConfigVersion);
		}
		else if (fromUserConfigVersion != currentUserConfigVersion)
		{
			relation = SelectionResult.BAD_DATA;
			Logger.d(
				"GCM:",
				"policyVersionMatch?",
				relation,
				"due to ucv mismatch",
				fromUserConfigVersion,
				currentUserConfigVersion);
		}
		else if (fromVersion == currentVersion)
		{
			relation = SelectionResult.MATCH;
			Logger.d("GCM:", "policyVersionMatch?", relation, "for version", currentVersion);
		}
		else if (fromVersion < currentVersion)
		{
			relation = SelectionResult.STALE;
			Logger.d(
				"GCM:",
				"policyVersionMatch?",
				relation,
				"due to fromVersion",
				fromVersion,
				"smaller than currentVersion",
				currentVersion);
		}
		else
		{
			relation = SelectionResult.TOO_NEW;
			Logger.d(
				"GCM:",
				"policyVersionMatch?",
				relation,
				"due to fromVersion",
				fromVersion,
				"and currentVersion",
				currentVersion);
		}

		return relation;
	}
	
	
	/**
	 * Skips the item with a log when the catalog has no URL for it. fetchService gets a Downloader
	 * that ignores the requested range and delegates to prefetchDownloader.fetchItem with the
	 * payload and its headers. A returned length other than -1 means the cache was updated, and
	 * then the saved downloads are restored and the URL is marked active.
	 */
	private void patchCdnItem(final Map.Entry<FileReference, PatchPayload> item,
		long latestPolicyVersion)
		throws VcdiffException
	{
		final FileReference key = item.getKey();

		final String url = fileUrlResolver.getUrlForKey(key);
		if (url == null) {
			Logger.d("GCM:", "job did not find fileId", key, "from", item.getValue().getFromVersion(), "to", item.getValue().getToVersion());
		} else {

			final PatchPayload cdnItemViaGcm = item.getValue();
			final Map<String, DownloadedData> savedDownloadsForCallbacks = new HashMap<>();

			final Map<String, List<String>> givenHttpHeaders = cdnItemViaGcm.getHeaders();

			ResourceFetcher.Downloader gotInGcm = new ResourceFetcher.Downloader() {
				@Override
				public AsyncResult<CachedStreamResponse> fetch(RangeSection ignored)
						throws IOException, ServiceMapManager.ServiceLookupException,
						VcdiffException {
					return prefetchDownloader
							.fetchItem(url,
									key.fileId, cdnItemViaGcm.getFromVersion(),
									false, key.fileKey, cdnItemViaGcm,
									givenHttpHeaders,
									savedDownloadsForCallbacks);
				}
			};
			try {
				long length;
				try {
					length = fetchService
							.fetchFromNetworkToUpdateCache(url, gotInGcm,
									null, 0,
									cdnItemViaGcm.getFromVersion(),
									latestPolicyVersion,
									null, null, null, null, 0);
					if (length != -1) {

						Logger.i(
								Logger.LOG_PREFETCH,
								"GCM:",
								"job patched",
								url,
								"from",
								cdnItemViaGcm.getFromVersion(),
								"to",
								cdnItemViaGcm.getToVersion(),
								"length", length);

						// re-perform callbacks that had to be aborted by
						// the patch MCR
						fetchPersister.restoreSavedDownloads(savedDownloadsForCallbacks);

						prefetchDownloader.markActive(url);
					}

				} catch (DiskCache.CacheWriteException e) {
					// shouldn't happen since we only perform one operation at
					// a time in this thread
					Logger.e(e, "GCM:", "PrefetchIntentService should not have a cache clash");
				}
			} catch (IllegalStateException e) {
				Logger.d("GCM:", "job did not patch", url, "from", cdnItemViaGcm.getFromVersion(), "existing is null or did not match to from version");
			}
		}
	}


	private void patchAllItems(GcmPolicyPayload data)
	{
		Long latestPolicyVersion = policyStore.getPolicyVersion();
		// Nothing is patched when no policy version is stored; the same version is passed for
		// every item.
		if (latestPolicyVersion != null) {
			for (Map.Entry<FileReference, PatchPayload> item : data.cdnItems.entrySet()) {
				try {
					patchCdnItem(item, latestPolicyVersion);
				} catch (VcdiffException e) {
					// we shouldn't get a bad patch but just in case it
					// is best to catch the exception so anything else
					// gets a chance to patch
				}
			}
		}
	}


	private void applyPolicy(GcmPolicyPayload data, boolean handleDataOnly)
			throws JSONException, JsonPatcher.JsonPatchException
	{
		// Data-only mode skips the policy JSON. In either mode patchAllItems reads the policy
		// version only after handlePolicyJson has run.
		if (!handleDataOnly) {
			policyUpdater.handlePolicyJson(data.policy);
		}
		
		patchAllItems(data);
	}


	/**
	 * A valid payload is applied on a match, or as data only when handleDataOnly is set, and it
	 * leaves the queue unless it is TOO_NEW, so a too-new payload can be retried. A payload
	 * without valid data counts as MATCH and clears cGcmSource if that still holds the same
	 * source.
	 */
	private SelectionResult processJob(GcmPolicyPayload input, boolean handleDataOnly)
			throws JSONException, JsonPatcher.JsonPatchException
	{
		SelectionResult selectionMatchesCurrentPolicy;
		if (input.isValid())
		{
			selectionMatchesCurrentPolicy = comparePolicyVersion(input);
			if (selectionMatchesCurrentPolicy == SelectionResult.MATCH || handleDataOnly)
			{
				applyPolicy(input, handleDataOnly);
			}
			
			// only if the data is older than the current version should it be discarded from the queue
			// if the data is too new, it should be ignored but left on the queue
			if (selectionMatchesCurrentPolicy != SelectionResult.TOO_NEW)
			{
				// since the queue is a blocking priority queue, this ought to be the head of the queue- but just in case it's not,
				// remove it anyway
				ncGcmQueue.remove(input);
			}
		}
		else
		{
			synchronized (cGcmLock) {
				if (input.source.equals(cGcmSource)) { // a request merged in meanwhile stays queued
					cGcmSource = null;
				}
			}
			
			selectionMatchesCurrentPolicy = SelectionResult.MATCH;
		}
		return selectionMatchesCurrentPolicy;
	}


	private GcmPolicyPayload selectNextJob()
	{
		GcmPolicyPayload input = null;

		if (!ncGcmQueue.isEmpty())
		{
			Logger.d("GCM:", "selected NC-GCM job");

			// don't remove the item from the queue to handle retries!
			// we also need the info in process next
			input = ncGcmQueue.peek();
		}
		else if (cGcmSource != null)
		{
			Logger.d("GCM:", "selected C-GCM job");
			
			input = new GcmPolicyPayload(cGcmSource);
		}
		else
		{
			Logger.d("GCM:", "no job found");
		}

		return input;
	}

	
	/**
	 * Fetched lazily from the component, because enqueueNcGcm may need it before any
	 * onHandleIntent call.
	 */
	private static void initRequestFactory() {
		if (prefetchRequestFactory == null) {
			prefetchRequestFactory = ReporterMain.getComponent().getPatchPayloadFactory();
		}
	}

	/**
	 * Folds job sources into the per-round source. "gcm_receiver" and "prefetch_now_button" both
	 * become "gcm_receiver", "retry" and "prefetch_catalog_validation" combine into
	 * "prefetch_retry_and_catalog_validation", and unknown values change nothing. Example: null,
	 * then "retry" gives "retry", and then "prefetch_catalog_validation" gives the combined value.
	 */
	private void mergeSource(String newSource)
	{
		switch (newSource)
		{
			case "gcm_receiver":
			case "prefetch_now_button":
				source = "gcm_receiver";
				break;
			case "prefetch_catalog_validation":
				if (source == null)
				{
					source = "prefetch_catalog_validation";
				}
				else if (source.equals("retry"))
				{
					source = "prefetch_retry_and_catalog_validation";
				}
				break;
			case "retry":
				if (source == null){
					source = "retry";
				} else if (source.equals("prefetch_catalog_validation"))
				{
					source = "prefetch_retry_and_catalog_validation";
				}
				break;
			case "prefetch_retry_and_catalog_validation":
				if (source == null || source.equals("prefetch_catalog_validation") || source.equals("retry"))
				{
					source = "prefetch_retry_and_catalog_validation";
				}
				break;

			default:
				break;
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// Dependencies are looked up once per service instance, on its first intent.
			if (sdkSession == null) {
				sdkSession = ReporterMain.getComponent().getReporterMain();
				policyUpdater = ReporterMain.getComponent().getPolicyFetcher();
				policyStore = ReporterMain.getComponent().getPolicyManager();
				fileUrlResolver = ReporterMain.getComponent().getPrefetchCatalog();
				prefetchDownloader = ReporterMain.getComponent().getPrefetcher();
				fetchService = ReporterMain.getComponent().getResourceFetcher();
				fetchPersister = ReporterMain.getComponent().getFetcher();
				sleeper = ReporterMain.getComponent().getSleeper();
				initRequestFactory();
			}

			sdkSession.ensureInitialized();

			GcmPrefetcher prefetchInvoker = GcmPrefetcher.getInstance();
			try
			{
				// Two attempts allow a TOO_NEW job one retry after a short sleep before the policy
				// is abandoned.
				int selectionAttempt = 2;
				while (selectionAttempt > 0)
				{
					boolean moreWorkNeeded;
					
					GcmPolicyPayload input = selectNextJob();
					if (input == null)
					{
						break;
					}
					
					Logger.i(
						Logger.LOG_PREFETCH,
						"PrefetchIntentService: handling",
						input.source,
						"data",
						input.isValid(),
						"from",
						input.patchFrom,
						"->",
						input.policyVersion);

					mergeSource(input.source);
					
					// beware, this may throw JSONException or JsonPatchException
					SelectionResult selectionMatchesCurrentPolicy;
					try
					{
						// Once the policy is abandoned, later valid payloads only have their CDN
						// items patched.
						selectionMatchesCurrentPolicy = processJob(input, policyAbandoned);
					}
					catch (JSONException | JsonPatcher.JsonPatchException e)
					{
						Logger.i(Logger.LOG_PREFETCH, "PrefetchIntentService exception occurred in policy parsing", e.getMessage());
						//forget about the policy abandoned part for all bad data-this is still notable and needs to be fixed for genuine bad data
						selectionMatchesCurrentPolicy = SelectionResult.BAD_DATA;
						
						// This job is not retried, although the reset at the end of the pass can
						// still move on to other queued work.
						selectionAttempt = 0;
					}

					boolean prefetchNeedsPolicyUpdateDueToInGcm = shouldSkipJob(selectionMatchesCurrentPolicy, input);
		
					selectionAttempt = decrementAttempts(selectionAttempt, selectionMatchesCurrentPolicy);
		
					// Abandonment holds for later jobs until decideMoreWork starts a prefetch and
					// clears it.
					policyAbandoned |= (selectionMatchesCurrentPolicy == SelectionResult.TOO_NEW && selectionAttempt <= 0)
							|| selectionMatchesCurrentPolicy == SelectionResult.BAD_DATA;
		
					// Applies the data of a payload that failed or stayed too new, and drops it so
					// it is not selected again.
					if (policyAbandoned && input.isValid()) {
						applyPolicy(input, true);
						ncGcmQueue.remove(input);
					}

					moreWorkNeeded = decideMoreWork(
						prefetchInvoker,
						selectionMatchesCurrentPolicy,
						source,
						prefetchNeedsPolicyUpdateDueToInGcm);
		
					// With work still pending but attempts spent, one attempt is granted so the
					// loop moves on. A TOO_NEW job reached this way gets no sleep before
					// abandonment.
					if (moreWorkNeeded && selectionAttempt <= 0)
					{
						selectionAttempt = 1;
					}
				}
			}
			finally
			{
				prefetchInvoker.reset();
			}
		}
		catch (Throwable t)
		{
			Logger.e(t, "GCMIntentService error while handling intent");
		}
		finally
		{
			// Releases any wake lock that WakefulBroadcastReceiver holds for this intent, on every
			// path.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	
	/**
	 * Collapses requests into one pending source. "gcm_receiver" and "prefetch_now_button"
	 * overwrite it, while "retry" and "prefetch_catalog_validation" fill an empty slot or combine
	 * with each other. Any other value, including the combined one, is ignored.
	 */
	public static void enqueueCGcm(String source)
	{
		// GCM is collapsible, and as such, we can keep track of just one type
		// of thing
		synchronized (cGcmLock)
		{
			switch (source)
			{
				case "gcm_receiver":
				case "prefetch_now_button":
					cGcmSource = source;
					break;
				case "prefetch_catalog_validation":
					if (cGcmSource == null)
					{
						cGcmSource = source;
					}
					else if ("retry".equals(cGcmSource))
					{
						cGcmSource = "prefetch_retry_and_catalog_validation";
					}
					break;
				case "retry":
					if (cGcmSource == null)
					{
						cGcmSource = source;
					}
					else if ("prefetch_catalog_validation".equals(cGcmSource))
					{
						cGcmSource = "prefetch_retry_and_catalog_validation";
					}
					break;

				default:
					break;
			}

			Logger.d("GCM:", "adding to C-GCM queue, requested:", source, "now:", cGcmSource);
		}
	}


	/**
	 * The payload is built before queueing, so parse or IO errors reach the caller and nothing is
	 * queued; adding to the unbounded queue does not block.
	 */
	public static void enqueueNcGcm(String source, String data)
			throws JSONException, IOException
	{
		Logger.d("GCM:", "adding to NC-GCM w/data queue");

		// the factory is needed to build the payload
		initRequestFactory();

		ncGcmQueue.add(new GcmPolicyPayload(source, data, prefetchRequestFactory));
	}
}
