package xyz.elriren.mekachis.fallback

import xyz.elriren.mekachis.api.Cache
import xyz.elriren.mekachis.api.CacheResult

/**
 * Manages multiple cache options and delegates every operation to the first one.
 *
 * When setting is attempted, data is set in the first option.
 * It is up to the options to propagate new data to inner options.
 */
class FallbackCache<Key, Value>(options: Iterable<Cache<Key, Value>>) : Cache<Key, Value> {

    /**
     * Copied into a list once, so later changes to the passed iterable are not seen here.
     */
    private val availableOptions = options.filterNotNull()

    /**
     * An empty option list is accepted by the constructor, but every operation then throws
     * NoSuchElementException from first().
     */
    private fun getFirstAvailable(): Cache<Key, Value> {
        return availableOptions.first()
    }

    override suspend fun containsKey(key: Key): Boolean {
        return getFirstAvailable().containsKey(key)
    }

    override suspend fun get(key: Key): Value? {
        return getFirstAvailable().get(key)
    }

    override suspend fun put(key: Key, value: Value) {
        getFirstAvailable().put(key, value)
    }

    override suspend fun remove(key: Key) {
        getFirstAvailable().remove(key)
    }

    override suspend fun clear() {
        getFirstAvailable().clear()
    }

    override suspend fun getOrLoad(key: Key, loadingFunction: suspend (key: Key) -> Value): CacheResult<Value> {
        return getFirstAvailable().getOrLoad(key, loadingFunction)
    }
}
