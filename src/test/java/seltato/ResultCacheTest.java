/*
 * Checks per-entry expiry, lookups, prefix removal and compute-on-miss of the result cache. The 40
 * ms sleep is twice the 20 ms TTL of the short entry, so it has expired by the checks, while
 * entries put without a TTL remain.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ResultCacheTest {

	@Test
	void entriesExpireAfterTheirTimeToLive() throws Exception {
		ResultCache<String, Object> cache = new ResultCache<>();
		cache.putWithTtl("short", "gone", 20);
		cache.put("long", "kept");
		cache.put("DirectoryServices::a", 1);
		Thread.sleep(40);
		assertFalse(cache.isCached("short"));
		assertEquals(Optional.empty(), cache.get("short"));
		// The cast selects the get overload that returns the stored value itself; the call above
		// returns an Optional.
		assertEquals("kept", cache.get((Object) "long"));
		cache.removeByPrefix("DirectoryServices::");
		assertFalse(cache.containsKey("DirectoryServices::a"));
		assertEquals("computed", new ResultCache<Long, String>().getOrCompute(1L, () -> "computed"));
		assertTrue(cache.isCached("long"));
	}
}
