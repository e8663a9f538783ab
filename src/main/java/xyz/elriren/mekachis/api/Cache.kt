package xyz.elriren.mekachis.api

/** A cache of values by key. */
interface Cache<Key, Value> {
    suspend fun containsKey(key: Key): Boolean

    suspend fun get(key: Key): Value?

    suspend fun put(key: Key, value: Value)

    suspend fun remove(key: Key)

    suspend fun clear()

    suspend fun getOrLoad(key: Key, loadingFunction: suspend (key: Key) -> Value): CacheResult<Value>
}

/** What getOrLoad returns: the value, whether it came from the cache, and the key's hash. */
data class CacheResult<Value>(val value: Value, val cached: Boolean, val hash: String)
