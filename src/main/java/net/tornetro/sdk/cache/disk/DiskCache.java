package net.tornetro.sdk.cache.disk;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import net.tornetro.sdk.cache.CacheEntry;
import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.cache.CacheModifier;
import net.tornetro.sdk.cache.MemoryCache;
import net.tornetro.sdk.cache.stream.ArrayStreamSource;
import net.tornetro.sdk.cache.stream.CachedResponse;
import net.tornetro.sdk.cache.stream.SnapshotStreamSource;
import net.tornetro.sdk.utils.HttpResponse;
import net.tornetro.sdk.utils.Logger;

import org.apache.commons.io.IOUtils;

/**
 * The disk cache: an LRU cache (DiskLruCache) of entries made of two range streams and the metadata (its memory and
 * disk maps), keyed by a hash of the canonical URL. The memory maps are also kept in a MemoryCache for MEMORY_ONLY
 * reads. Content served to consumers goes through the MemoryCache's modifiers.
 */
public class DiskCache {

    public enum CacheReadMode {FULL, MEMORY_ONLY}

    /** The entry is being written by someone else. */
    public static class CacheWriteException extends Exception {
        public CacheWriteException(String message) {
            super(message);
        }
    }

    /** An entry's slots, open for reading. */
    public static class CacheSnapshot {
        private final DiskLruCache.Snapshot snapshot;

        CacheSnapshot(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int slot) {
            return snapshot.getInputStream(slot);
        }

        public long getLength(int slot) {
            return snapshot.getLength(slot);
        }

        public void close() {
            snapshot.close();
        }
    }

    /** A stream being written; close commits it with the metadata, unless aborted. */
    public abstract static class CacheOutputStream extends FilterOutputStream {
        protected CacheOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
        }

        public abstract void abort();
    }

    private final DiskLruCache lru;
    private final MemoryCache memoryCache;

    private DiskCache(DiskLruCache lru, MemoryCache memoryCache) {
        this.lru = lru;
        this.memoryCache = memoryCache;
    }

    public static DiskCache open(File directory, int appVersion, long capacity, MemoryCache memoryCache) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, appVersion, CacheEntry.SLOT_COUNT, capacity), memoryCache);
    }

    public static int getStreamCount() {
        return CacheEntry.STREAM_COUNT;
    }

    public static int maxRangeSections() {
        return CacheEntry.STREAM_COUNT;
    }

    private static String keyOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCapacity() {
        return lru.getMaxSize();
    }

    public void setCapacity(long capacity) {
        lru.setMaxSize(capacity);
    }

    public long size() {
        return lru.size();
    }

    public long getSize(String url) {
        MemoryCache.Entry entry = loadMemoryEntry(url);
        if (entry == null) {
            return 0;
        }
        long size = 0;
        for (long length : entry.lengths) {
            size += length;
        }
        return size;
    }

    public boolean contains(String url) {
        return loadMemoryEntry(url) != null;
    }

    /** Forgets what is kept in memory and flushes the journal; the entries stay on disk. */
    public void clear() {
        memoryCache.clear();
        try {
            lru.flush();
        } catch (IOException e) {
            Logger.e(e, "Cache: flush failed");
        }
    }

    public void remove(String url) throws IOException {
        memoryCache.remove(url);
        lru.remove(keyOf(url));
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Serializable>[] readMaps(InputStream in) throws IOException {
        ObjectInputStream objects = new ObjectInputStream(in);
        try {
            return new HashMap[] {(HashMap<String, Serializable>) objects.readObject(), (HashMap<String, Serializable>) objects.readObject()};
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            objects.close();
        }
    }

    private static long[] lengthsOf(DiskLruCache.Snapshot snapshot) {
        long[] lengths = new long[CacheEntry.SLOT_COUNT];
        for (int slot = 0; slot < CacheEntry.SLOT_COUNT; slot++) {
            lengths[slot] = snapshot.getLength(slot);
        }
        return lengths;
    }

    private MemoryCache.Entry loadMemoryEntry(String url) {
        MemoryCache.Entry entry = memoryCache.get(url);
        if (entry == null) {
            try {
                DiskLruCache.Snapshot snapshot = lru.get(keyOf(url));
                if (snapshot != null) {
                    try {
                        entry = new MemoryCache.Entry(readMaps(snapshot.getInputStream(CacheEntry.METADATA_SLOT))[0], lengthsOf(snapshot));
                        memoryCache.put(url, entry);
                    } finally {
                        snapshot.close();
                    }
                }
            } catch (IOException e) {
                Logger.e(e, "Cache: could not read the metadata of", url);
            }
        }
        return entry;
    }

    /**
     * The entry, or null on a miss. MEMORY_ONLY gives its memory metadata and lengths, without streams. A consumer view
     * (hidePolicyVersion) of a FULL read is served through the modifiers.
     */
    public CachedResponse get(String url, boolean hidePolicyVersion, CacheReadMode mode) throws IOException {
        if (mode == CacheReadMode.MEMORY_ONLY) {
            MemoryCache.Entry entry = loadMemoryEntry(url);
            return entry == null ? null : new ArrayStreamSource(new CacheMetadata(entry.metadata, null), new InputStream[CacheEntry.SLOT_COUNT], entry.lengths.clone());
        }
        DiskLruCache.Snapshot snapshot = lru.get(keyOf(url));
        if (snapshot == null) {
            return null;
        }
        HashMap<String, Serializable>[] maps;
        try {
            maps = readMaps(snapshot.getInputStream(CacheEntry.METADATA_SLOT));
        } catch (IOException | RuntimeException e) {
            snapshot.close();
            throw e;
        }
        memoryCache.put(url, new MemoryCache.Entry(maps[0], lengthsOf(snapshot)));
        CacheMetadata metadata = new CacheMetadata(maps[0], maps[1]);
        List<CacheModifier> modifiers = hidePolicyVersion ? memoryCache.getModifiers() : null;
        if (modifiers != null && !modifiers.isEmpty()) {
            HttpResponse response = (HttpResponse) maps[1].get(CacheMetadata.RESPONSE);
            String contentType = response == null ? null : response.getContentType();
            for (CacheModifier modifier : modifiers) {
                if (modifier.appliesTo(url, contentType)) {
                    return modified(url, snapshot, metadata, modifiers, contentType);
                }
            }
        }
        return new SnapshotStreamSource(new CacheSnapshot(snapshot), metadata);
    }

    private static CachedResponse modified(String url, DiskLruCache.Snapshot snapshot, CacheMetadata metadata, List<CacheModifier> modifiers, String contentType) throws IOException {
        InputStream[] streams = new InputStream[CacheEntry.SLOT_COUNT];
        long[] lengths = lengthsOf(snapshot);
        try {
            for (int slot : CacheEntry.STREAM_SLOTS) {
                byte[] content = IOUtils.toByteArray(snapshot.getInputStream(slot));
                for (CacheModifier modifier : modifiers) {
                    if (modifier.appliesTo(url, contentType)) {
                        content = modifier.modify(url, content);
                    }
                }
                streams[slot] = new ByteArrayInputStream(content);
                lengths[slot] = content.length;
            }
        } finally {
            snapshot.close();
        }
        return new ArrayStreamSource(metadata, streams, lengths);
    }

    private DiskLruCache.Editor edit(String url) throws IOException, CacheWriteException {
        DiskLruCache.Editor editor = lru.edit(keyOf(url));
        if (editor == null) {
            throw new CacheWriteException("Cache entry is being written: " + url);
        }
        return editor;
    }

    /** The metadata with its disk map, read from the stored entry when the metadata came from memory only. */
    private HashMap<String, Serializable> diskMapOf(String url, CacheMetadata metadata) throws IOException {
        if (metadata.getDiskMap() != null) {
            return metadata.getDiskMap();
        }
        DiskLruCache.Snapshot snapshot = lru.get(keyOf(url));
        if (snapshot == null) {
            return new HashMap<>();
        }
        try {
            return readMaps(snapshot.getInputStream(CacheEntry.METADATA_SLOT))[1];
        } finally {
            snapshot.close();
        }
    }

    private void writeMaps(DiskLruCache.Editor editor, String url, CacheMetadata metadata) throws IOException {
        HashMap<String, Serializable> diskMap = diskMapOf(url, metadata);
        ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(CacheEntry.METADATA_SLOT));
        try {
            out.writeObject(metadata.getMemoryMap());
            out.writeObject(diskMap);
        } finally {
            out.close();
        }
    }

    /**
     * A stream of the entry to write; a new entry's other stream starts empty. Closing it commits the stream and the
     * metadata.
     */
    public CacheOutputStream openOutputStream(final String url, boolean isNew, int streamIndex, final CacheMetadata metadata) throws IOException, CacheWriteException {
        final DiskLruCache.Editor editor = edit(url);
        if (isNew) {
            for (int slot : CacheEntry.STREAM_SLOTS) {
                if (slot != CacheEntry.STREAM_SLOTS[streamIndex]) {
                    editor.newOutputStream(slot).close();
                }
            }
        }
        return new CacheOutputStream(editor.newOutputStream(CacheEntry.STREAM_SLOTS[streamIndex])) {
            private boolean done = false;

            @Override
            public void close() throws IOException {
                if (done) {
                    return;
                }
                done = true;
                try {
                    out.close();
                    writeMaps(editor, url, metadata);
                    editor.commit();
                    memoryCache.remove(url);
                } finally {
                    editor.abortUnlessCommitted();
                }
            }

            @Override
            public void abort() {
                if (!done) {
                    done = true;
                    IOUtils.closeQuietly(out);
                    editor.abortUnlessCommitted();
                }
            }
        };
    }

    /** Writes the metadata of an entry that is stored; there is nothing to write for one that is not. */
    public void writeMetadata(String url, CacheMetadata metadata) throws IOException, CacheWriteException {
        if (!contains(url)) {
            return;
        }
        DiskLruCache.Editor editor = edit(url);
        try {
            writeMaps(editor, url, metadata);
            editor.commit();
            memoryCache.remove(url);
        } finally {
            editor.abortUnlessCommitted();
        }
    }
}
