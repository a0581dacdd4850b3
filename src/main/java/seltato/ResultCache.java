package seltato;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A cache of results by key. An entry put with a time to live (in milliseconds) expires after
 * it; an entry put without one stays until it is invalidated or the cache is cleared. The methods
 * are synchronized, so one cache may be shared by threads.
 */
public class ResultCache<K, V> {

	private static final class Entry<V> {
		final V value;
		final long expiresAt;

		Entry(V value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<Object, Entry<V>> entries = new HashMap<>();

	/** @return the key that joins the parts with ':' */
	public static String buildCacheKey(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(part);
		}
		return sb.toString();
	}

	/** @return the key of an OTP check of a workflow step, confirmed or not */
	public static String buildOtpCacheKey(String prefix, boolean confirmed, Long portfolioId, Long stepId) {
		return buildCacheKey(new Object[] { prefix, confirmed ? "confirmed" : "unconfirmed", portfolioId, stepId });
	}

	private Entry<V> entry(Object key) {
		Entry<V> e = entries.get(key);
		if (e != null && e.expiresAt <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return e;
	}

	public synchronized boolean isCached(Object key) {
		return entry(key) != null;
	}

	public boolean containsKey(Object key) {
		return isCached(key);
	}

	/** @return the value of the key, or null if it is not cached */
	public synchronized V getCached(Object key) {
		Entry<V> e = entry(key);
		return e == null ? null : e.value;
	}

	public V get(Object key) {
		return getCached(key);
	}

	/** @return the value of the key, empty if it is not cached or null */
	public synchronized Optional<V> getOptional(Object key) {
		return Optional.ofNullable(getCached(key));
	}

	public Optional<V> get(String key) {
		return getOptional(key);
	}

	public Optional<V> lookup(K key) {
		return getOptional(key);
	}

	/** Caches the value without expiry. @return the value */
	public synchronized V put(K key, V value) {
		entries.put(key, new Entry<>(value, Long.MAX_VALUE));
		return value;
	}

	/** Caches the value for the time to live in milliseconds. */
	public synchronized void put(K key, V value, long ttlMillis) {
		entries.put(key, new Entry<>(value, System.currentTimeMillis() + ttlMillis));
	}

	/** @return the value, cached for the time to live in milliseconds */
	public V putWithTtl(K key, V value, long ttlMillis) {
		put(key, value, ttlMillis);
		return value;
	}

	/** @return the cached value of the key, else the value that the supplier computes, then cached */
	public synchronized V getOrCompute(K key, Supplier<V> supplier) {
		Entry<V> e = entry(key);
		if (e != null)
			return e.value;
		V value = supplier.get();
		put(key, value);
		return value;
	}

	public synchronized void invalidate(Object key) {
		entries.remove(key);
	}

	public void remove(Object key) {
		invalidate(key);
	}

	/** Removes the entries whose keys are texts that start with the prefix. */
	public synchronized void removeByPrefix(String prefix) {
		entries.keySet().removeIf(k -> k instanceof String && ((String) k).startsWith(prefix));
	}

	public synchronized void clear() {
		entries.clear();
	}
}
