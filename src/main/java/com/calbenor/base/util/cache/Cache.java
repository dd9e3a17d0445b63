package com.calbenor.base.util.cache;

import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {
    /**
     * Retrieves an entry from the cache.
     *
     * @param key Cache key
     * @return An entry or null if it's not cached
     */
    Entry get(final String key);

    /**
     * Retrieves an entry from the cache.
     *
     * @param key Cache key
     * @return An entry or null if it's not cached.
     */
    Entry fetch(final String key);

    /**
     * Adds or replaces an entry to the cache
     *
     * @param key   Cache key
     * @param entry Data to store and metadata for the cache
     */
    void put(final String key, final Entry entry);

    /**
     * Performs any potential initialization necessary for the cache.
     */
    void initialize();

    /**
     * Invalidates an entry in the cache.
     *
     * @param key        Cache key
     * @param fullExpire True to fully expire the entry, false to soft expire
     */
    void invalidate(final String key, final boolean fullExpire);

    /**
     * Removes an entry from the cache.
     *
     * @param key Cache key
     */
    void remove(final String key);

    /**
     * Removes the entire cache.
     */
    void clear();

    void shrink();

    void transfer(String key, Entry entry);

    /**
     * Data and metadata for an entry returned by the cache.
     */
    class Entry {
        /**
         * The data returned from cache.
         */
        public byte[] data;

        /**
         * ETag for cache coherence.
         */
        public String etag;

        /**
         * Date of this response as reported by the server.
         */
        public long serverDate;

        /**
         * TTL for this record.
         */
        public long ttl;

        /**
         * Soft TTL for this record.
         */
        public long softTtl;

        /**
         * Response headers as received from server.
         */
        public Map<String, String> responseHeaders;

        @Override
        public String toString() {
            // String concatenation prints null fields as "null", so a partly filled entry can
            // still be logged without throwing.
            return "Entry{" +
                    "data length=" + data +
                    ", etag='" + etag + '\'' +
                    ", serverDate=" + serverDate +
                    ", ttl=" + ttl +
                    ", softTtl=" + softTtl +
                    ", responseHeaders=" + responseHeaders +
                    '}';
        }
    }

}
