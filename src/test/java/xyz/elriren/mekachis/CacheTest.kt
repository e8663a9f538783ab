/*
 * Exercises RedisCache and FallbackCache against one Redis server through a shared
 * SithsConnectionPool. Each test builds caches under its own name, and the first test shows that
 * the name prefixes stored keys and that clearing one name leaves another's entries. The tests
 * cover storage, single loading under concurrent getOrLoad calls, expiry, and FallbackCache acting
 * only on its first option.
 */
package xyz.elriren.mekachis

import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import xyz.elriren.mekachis.api.CacheResult
import xyz.elriren.mekachis.fallback.FallbackCache
import xyz.elriren.mekachis.redis.RedisCache
import xyz.elriren.siths.client.SithsDSL
import xyz.elriren.siths.protocol.SithsConnectionPool

class CacheTest {
    private val pool = SithsConnectionPool()

    /**
     * Clearing first keeps entries left under the same name by earlier runs from skewing the
     * assertions.
     */
    private suspend fun cache(name: String) =
        RedisCache<Int, String>(pool, 5.seconds, 500.milliseconds, name, { it }, { it }).apply { clear() }

    @Test
    fun redisCacheKeepsAndClearsValues() = runBlocking<Unit> {
        val cache = cache("keep")
        val other = cache("other")
        assertNull(cache.get(123456789))
        cache.put(123456789, "value")
        assertEquals("value", SithsDSL(pool).getOrNull("keep:3421780262"))
        assertEquals("value", cache.get(123456789))
        cache.remove(123456789)
        assertFalse(cache.containsKey(123456789))
        cache.put(1, "a")
        other.put(1, "b")
        cache.clear()
        assertFalse(cache.containsKey(1))
        assertTrue(other.containsKey(1))
    }

    @Test
    fun getOrLoadLoadsOnceAndExpires() = runBlocking<Unit> {
        val cache = cache("load")
        // A failing loader's exception reaches the caller and nothing gets stored.
        assertFailsWith<IllegalStateException> { cache.getOrLoad(1) { error("no value") } }
        assertFalse(cache.containsKey(1))
        var loads = 0
        val results = withTimeout(1.seconds) {
            // The 100 ms delay keeps the first load running while the second call arrives, so
            // loads staying at 1 shows the second call was served from the cache.
            List(2) { async { cache.getOrLoad(1) { loads++; delay(100); "one" } } }.awaitAll()
        }
        assertEquals(1, loads)
        val hash = "2212294583"
        // Sorting by cached puts the loaded result first, because false sorts before true.
        assertEquals(listOf(CacheResult("one", false, hash), CacheResult("one", true, hash)), results.sortedBy { it.cached })
        cache.put(2, "")
        // Waiting 600 ms is longer than the 500 ms duration given to each cache, so both entries
        // should be gone, including the empty string.
        delay(600)
        assertNull(cache.get(1) ?: cache.get(2))
    }

    @Test
    fun fallbackCacheUsesOnlyItsFirstOption() = runBlocking<Unit> {
        val first = cache("first")
        val second = cache("second")
        second.put(3, "kept")
        val fallback = FallbackCache(listOf(first, second))
        fallback.put(1, "one")
        fallback.getOrLoad(2) { "two" }
        assertFalse(second.containsKey(1) || second.containsKey(2))
        assertEquals("one", fallback.get(1))
        assertTrue(fallback.containsKey(2))
        fallback.remove(1)
        assertFalse(first.containsKey(1))
        fallback.clear()
        assertFalse(first.containsKey(2))
        assertEquals("kept", second.get(3))
        assertFailsWith<NoSuchElementException> { FallbackCache<Int, String>(emptyList()).get(1) }
    }
}
