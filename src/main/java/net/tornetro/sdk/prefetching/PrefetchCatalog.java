/*
 * Keeps the current prefetch catalog and answers lookups against it. load() registers
 * catalogListener for the "c" array and restores the additional URLs from preferences; each policy
 * update then runs parseCatalog. parseCatalog layers settings (built-in defaults, then the "base"
 * group, then any per-item "g" group), builds a CatalogItem per array entry, and swaps in the new
 * map through setItems, which also rebuilds the canonical URL set, the key-to-URL map and the feed
 * URL. containsUrl checks the catalog URLs plus two generations of additional URLs, which
 * saveAdditionalUrls rotates.
 */
package net.tornetro.sdk.prefetching;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.clientServerInterface.FileReference;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.cache.CatalogItemUrlModifier;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class PrefetchCatalog
{
    @Inject NetworkMonitor  networkClient;
    @Inject PolicyManager configManager;
    @Inject SystemClock clock;
    @Inject TornetroPreferences prefs;
    @Inject CatalogItemUrlModifier urlCanonicalizer;

    /**
     * Keyed by CatalogItem.url (spaces escaped, not canonicalized). It keeps parse order, and the
     * whole map is replaced on each successful parse rather than merged.
     */
    private LinkedHashMap<String, CatalogItem> itemsByUrl = new LinkedHashMap<>();

    /**
     * Holds the canonicalized form of every catalog URL, so containsUrl expects callers to pass
     * canonical URLs.
     */
    private final Set<String>             catalogUrls       = new HashSet<>();

    /**
     * previousAdditionalUrls holds the set saved by the last saveAdditionalUrls call, and
     * additionalUrls collects URLs since then. Both are null until load() runs, so
     * addAdditionalUrl, saveAdditionalUrls and containsUrl must not be called before it.
     */
    private Set<String>                   previousAdditionalUrls;
    private Set<String>                   additionalUrls;

    /**
     * Maps a (publisherId, downloadKey) reference to an item URL; only items whose downloadKey is
     * non-null appear here.
     */
    public final ArrayMap<FileReference,String> urlsByKey = new ArrayMap<>();

    private String                        feedUrl;


    private void addToCatalog(String url)
    {
        String encoded = urlCanonicalizer.canonicalize(url);

        catalogUrls.add(encoded);
    }

    public void addAdditionalUrl(String url)
    {
        String encoded = urlCanonicalizer.canonicalize(url);

        additionalUrls.add(encoded);
    }

    /**
     * Persists the current set, makes it the previous generation, and reuses the old previous set
     * object as the new, cleared current set. After two saves without a new add, a URL is no
     * longer matched by containsUrl.
     */
    public void saveAdditionalUrls()
    {
        prefs.putStringSet("pref_additional_catalog_urls", additionalUrls);

        Set<String> temp  = previousAdditionalUrls;
        previousAdditionalUrls = additionalUrls;
        additionalUrls         = temp;
        additionalUrls.clear();
    }


    /**
     * Base of the settings chain: likelihood 100, UTF-8 hash-regex encoding and refresh rate -1,
     * with everything else null. The "base" policy group, when present, is layered on top of this.
     */
    private final PrefetchItem defaults = new PrefetchItem( 100, null, null, null, (String) null,
            null, null, null, "UTF-8", -1, null );

    /**
     * Returned as the catalog listener's dependencies. It is public and mutable, so anything added
     * before registration is also reported.
     */
    public final Set<String> excludedGroups = new HashSet<>();

    private int refreshRateSeconds = -1;

    @Inject
    public PrefetchCatalog()
    {
        excludedGroups.add("url_modifiers");
        excludedGroups.add("logs"); // SDK
    }

    /**
     * Registration happens before the saved additional URLs are read, so if the manager calls back
     * during registerListener, containsUrl runs while previousAdditionalUrls is still null.
     */
    public void load()
    {
        configManager.registerListener(catalogListener);

        // A missing preference becomes an empty set, so later lookups never see null here.
        Set<String> wtf = prefs.getStringSet("pref_additional_catalog_urls");
        if ( wtf == null ) {
            wtf = new HashSet<>();
        }
        previousAdditionalUrls = wtf;
        additionalUrls         = new HashSet<>();
    }

    public String getUrlForKey(FileReference key)
    {
        return urlsByKey.get(key);
    }

    /**
     * Everything derived from the previous catalog is cleared first, so URLs, keys and the feed
     * URL from dropped items do not survive a reload.
     */
    private void setItems(LinkedHashMap<String, CatalogItem> aHostCatalog )
    {
        itemsByUrl = aHostCatalog;

        Iterator<CatalogItem> iter = aHostCatalog.values().iterator();

        // clean up old presentations of the catalog
        catalogUrls.clear();
        urlsByKey.clear();
        feedUrl = null;

        while ( iter.hasNext() ){
            CatalogItem hostedItem = iter.next();
            addToCatalog( hostedItem.url );
            if ( hostedItem.downloadKey != null ){
                urlsByKey.put(new FileReference(hostedItem.publisherId, hostedItem.downloadKey), hostedItem.url);
                // If several items use downloadKey "feed", the last one in parse order sets
                // feedUrl; if none does, it stays null.
                if ( "feed".equals(hostedItem.downloadKey) ){
                    feedUrl = hostedItem.url;
                }
            }
        }
    }

    public Collection<CatalogItem> getItems()
    {
        return itemsByUrl.values();
    }


    /**
     * Example: a network score of 100 and a likelihood of 80 give 8000, which is above 7000, so
     * the item counts as large; a likelihood of 70 gives exactly 7000 and does not.
     */
    public boolean isLargeItem(final CatalogItem item)
    {
        if ( (networkClient.getScore() * item.likelihood) > 7000.0 )
        {
            return true;
        }

        return false;
    }

    private final PolicyUpdateListener catalogListener = new PolicyUpdateListener()
    {
        @Override
        public PolicyManager.ValueType getValueType()
        {
            return PolicyManager.ValueType.JSONArray;
        }

        @Override
        public String getConfigKey()
        {
            return "c";
        }

        @Override
        public String getTag()
        {
        	// The tag is the config key itself, "c".
        	return this.getConfigKey();
        }

        @Override
        public Set<String> getDependencies()
        {
            return excludedGroups;
        }

        @Override
        public void onPolicyUpdated(JSONObject policyGroup, boolean initialized)
        {

        }

		// A JSONException that escapes parseCatalog is logged here; the previous catalog then
		// stays in place, because setItems never ran.
		@Override
		public void onPolicyUpdated(JSONArray catalogArray, boolean initialLoad) {
        	try
        	{
        		parseCatalog( catalogArray, initialLoad );
        	}
        	catch(JSONException e)
        	{
        		Logger.e(e, "Problem parsing catalog!");
        	}
		}
    };



    private void setRefreshRate(int newRefreshRate){
        refreshRateSeconds = newRefreshRate;
    }

    public long getRefreshRateMillis(){
        // The 1000L literal makes the multiplication use long arithmetic; when no item set a rate,
        // -1 seconds comes back as -1000.
        return refreshRateSeconds * 1000L;
    }

    /**
     * Returns the smallest non-negative "rf" seen so far, with -1 meaning none yet. Example:
     * starting at -1, an item with rf 300 gives 300, a later rf 120 gives 120, and an item without
     * rf keeps 120.
     */
    private int minRefreshRate(int currentMin, JSONObject itemCatalog){
        int itemRate = itemCatalog.optInt("rf", -1);
        if ( itemRate > -1 ){
            if ( currentMin == -1 ){
                currentMin = itemRate;
            }
            if ( currentMin > itemRate ){
                currentMin = itemRate;
            }
        }
        return currentMin;
    }


    // Expects a JSON array of catalog item objects.
    private void parseCatalog( JSONArray catalogArray, boolean initialized )
            throws JSONException
    {
        // A null array leaves the existing catalog untouched. The error is logged only when a
        // policy has already been loaded and the update is not the initial one.
        if ( catalogArray == null ){
            if ( configManager.getCurrentPolicy() != null && !initialized ){
                Logger.e("Catalog array is NULL in policy");
            }
        } else {
            LinkedHashMap<String, CatalogItem> newCatalog = new LinkedHashMap<>();

            long latestSuccessTime = 0l;
            // Loaded times are in whole seconds, not milliseconds like the clock, so every item
            // from one parse gets the same loadedAt.
            final long timeNow = clock.currentTimeMillis() / 1000;

            PrefetchItem baseItem;
            PrefetchItem defaultItem;
            String group;
            CatalogItem current;

            JSONObject defaultItemJson = configManager.getPolicyGroup("base");
            if (defaultItemJson == null) {
                baseItem = defaults;
            } else {
                baseItem = new PrefetchItem(defaultItemJson, defaults);
            }

            // Caches the resolved settings of each group for this parse only, so getPolicyGroup is
            // called once per distinct group name.
            SimpleArrayMap<String, PrefetchItem> groups = new SimpleArrayMap<>(10);

            int catalogRefreshRate = -1;

            for (int i = 0; i < catalogArray.length(); i++) {
                try {
                    JSONObject catalogItem = catalogArray.getJSONObject(i);

                    group = catalogItem.optString("g", null);
                    if (group != null) {
                        PrefetchItem groupItem = groups.get(group);
                        if (groupItem == null) {
                            JSONObject groupItemJson = configManager.getPolicyGroup(group);
                            // An unknown group falls back to baseItem itself, so items in that
                            // group inherit the base settings.
                            groupItem = groupItemJson == null ? baseItem : new PrefetchItem(groupItemJson, baseItem);
                            groups.put(group, groupItem);
                        }
                        defaultItem = groupItem;
                    } else {
                        defaultItem = baseItem;
                    }

                    current = new CatalogItem(timeNow, catalogItem, defaultItem);
                    // If two entries share a URL, the later item replaces the earlier one and
                    // keeps the earlier position in iteration order.
                    newCatalog.put(current.url, current);
                    Logger.d("Catalog: parsed item in catalog:", current.url);

                    // set refresh rate - looks for the smallest one in version items
                    catalogRefreshRate = minRefreshRate(catalogRefreshRate, catalogItem);

                    // keeps track of the latest version succeeded in order to know
                    // what is the version of the host catalog we just loaded (regardless
                    // of the version property in the host catalog itself)
                    if (current.version > latestSuccessTime) {
                        latestSuccessTime = current.version;
                    }

                } catch (JSONException e) {
                    // Only the faulty entry is dropped; parsing continues with the next index, so
                    // one bad item does not discard the catalog.
                    Logger.w(Logger.LOG_CATALOG, e, "Catalog: problem parsing an item");
                }
            }

            // The refresh rate and the item map are replaced together only after the whole array
            // has been processed.
            setRefreshRate(catalogRefreshRate);
            setItems(newCatalog);
        }
    }


    /**
     * Catalog membership is checked against the canonical set, while getItem uses the escaped-URL
     * keys of itemsByUrl.
     */
    public boolean containsUrl(String aUrl)
    {
        boolean isInCatalog = catalogUrls.contains(aUrl);

        return isInCatalog ||
                previousAdditionalUrls.contains(aUrl) ||
                additionalUrls.contains(aUrl);
    }

    public CatalogItem getItem(String fullUrl )
    {
        CatalogItem result = itemsByUrl.get( fullUrl );
        return result;
    }

    /**
     * Each string is looked up as an exact itemsByUrl key. Strings without a match are skipped,
     * and the LinkedHashSet drops duplicate items while keeping the iteration order of the given
     * set.
     */
    Collection<CatalogItem> getItemsFor(Set<String> prefixes)
    {
        final LinkedHashSet<CatalogItem> results = new LinkedHashSet<CatalogItem>();

        for (String prefix: prefixes)
        {
            CatalogItem item = getItem(prefix);
            if (item != null)
                results.add(item);
        }

        return results;
    }

    public String getFeedUrl()
    {
        return feedUrl;
    }
}
