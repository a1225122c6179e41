/*
 * Holds the key-value metadata of one cache entry, split across two maps. A fixed set of known
 * keys goes to the memory map: stream versions, ranges, last policy versions, EOF stream,
 * expiration and validity. Every other key, such as the response and the URL, goes to the disk
 * map. get, containsKey, set and touch all route through mapFor, and only set and touch flag the
 * chosen map as modified.
 */
package net.tornetro.sdk.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CacheMetadata
{
	public static final String RESPONSE = "rh";
	public static final String URL = "u";
	public static final String VERSION_0 = "v0";
	public static final String VERSION_1 = "v1";
	/**
	 * Filled once by the static initializer; a repeated initKnownKeys call changes nothing, since
	 * it is a set.
	 */
	private static final Set<String> knownKeys = new HashSet<>(8);
	public static final String VALID = "ev";
	public static final String EOF_STREAM = "es";
	public static final String STREAM_RANGE_0 = "r0";
	public static final String STREAM_RANGE_1 = "r1";
	public static final String EXPIRATION = "et";
	public static final String LAST_POLICY_VERSION_0 = "lp0";
	public static final String LAST_POLICY_VERSION_1 = "lp1";

	static
	{
		initKnownKeys();
	}

	public static void initKnownKeys()
	{
		knownKeys.add(VERSION_0);
		knownKeys.add(VERSION_1);
		knownKeys.add(EOF_STREAM);
		knownKeys.add(STREAM_RANGE_0);
		knownKeys.add(STREAM_RANGE_1);
		knownKeys.add(EXPIRATION);
		knownKeys.add(LAST_POLICY_VERSION_0);
		knownKeys.add(LAST_POLICY_VERSION_1);
		knownKeys.add(VALID);
	}

	/**
	 * Index 0 maps to the "0" keys and any other index to the "1" keys, so only two streams are
	 * addressable.
	 */
	public static String rangeKey(int streamIndex)
	{
		return streamIndex == 0 ? STREAM_RANGE_0 : STREAM_RANGE_1;
	}

	public static String lastPolicyKey(int streamIndex)
	{
		return streamIndex == 0 ? LAST_POLICY_VERSION_0 : LAST_POLICY_VERSION_1;
	}

	public static String versionKey(int entryIndex)
	{
		return entryIndex == 0 ? VERSION_0 : VERSION_1;
	}

	private final HashMap<String, Serializable> memoryMap;
	private final HashMap<String, Serializable> diskMap;
	private boolean memoryModified;
	private boolean diskModified;

	/**
	 * A fresh instance counts as modified in both maps, so it is written in full.
	 */
	public CacheMetadata()
	{
		memoryMap = new HashMap<>();
		diskMap = new HashMap<>();
		memoryModified = true;
		diskModified = true;
	}

	/**
	 * Built from loaded maps and starts unmodified; diskMetadata may be null, in which case any
	 * disk-map key throws in mapFor.
	 */
	public CacheMetadata(HashMap<String, Serializable> memoryMetadata, HashMap<String, Serializable> diskMetadata)
	{
		this.memoryMap = memoryMetadata;
		this.diskMap = diskMetadata;
		memoryModified = false;
		diskModified = false;
	}

	public boolean isMemoryModified()
	{
		return memoryModified;
	}

	public boolean isDiskModified()
	{
		return diskModified;
	}

	/**
	 * Known keys live in the memory map, all others in the disk map; marks the chosen map as modified when requested.
	 */
	private Map<String, Serializable> mapFor(String key, boolean modified)
	{
		if (knownKeys.contains(key))
		{
			memoryModified = modified || memoryModified;
			return memoryMap;
		}
		else
		{
			diskModified = modified || diskModified;
			// A memory-only read supplies no disk map, so a disk key here is rejected with
			// IllegalArgumentException.
			if (diskMap == null)
				throw new IllegalArgumentException("Metadata - Invalid header request, header from disk metadata while only memory metadata is available(you should probably use MetadataReadMode.FULL when requesting cache entry)");
			return diskMap;
		}
	}

	public Serializable get(String key)
	{
		return mapFor(key, false).get(key);
	}

	public boolean containsKey(String key)
	{
		return mapFor(key, false).containsKey(key);
	}

	public void set(String key, Serializable value)
	{
		mapFor(key, true).put(key, value);
	}

	public void touch(String key)
	{
		mapFor(key, true);
	}

	public HashMap<String, Serializable> getMemoryMap()
	{
		return memoryMap;
	}

	public HashMap<String, Serializable> getDiskMap()
	{
		return diskMap;
	}
}
