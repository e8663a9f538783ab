/*
 * Caches values in Redis under keys built from a name prefix and a CRC32 checksum of each key's
 * string form, with values stored as serialized strings that expire after keyTtl. getOrLoad holds
 * a per-key SithsLock while it reads, and on a miss it calls the loader and stores the result. The
 * other operations go to Redis directly, without the lock.
 */
package xyz.elriren.mekachis.redis

import java.util.zip.CRC32
import kotlin.time.Duration
import xyz.elriren.mekachis.api.Cache
import xyz.elriren.mekachis.api.CacheResult
import xyz.elriren.siths.client.SithsDSL
import xyz.elriren.siths.client.SithsLock
import xyz.elriren.siths.protocol.SithsConnectionPool
import xyz.elriren.siths.scripts.RedisScripts

public class RedisCache<Key, Value>(
    connectionPool: SithsConnectionPool,
    private val lockTimeout: Duration,
    private val keyTtl: Duration,
    private val name: String = "cache",
    private val serialize: (Value) -> String,
    private val deserialize: (String) -> Value,
) : Cache<Key, Value> {
    private val redis = SithsDSL(connectionPool)

    /**
     * Returns the checksum of toString() in the default charset as a decimal number from 0 to
     * 4294967295, so any keys that produce equal checksums share one entry.
     */
    private fun hash(key: Key): String {
        val crc = CRC32()
        crc.update(key.toString().toByteArray())
        return "${crc.value}"
    }

    private fun keyName(key: Key): String {
        // For example, name "cache" gives "cache:" followed by that decimal checksum.
        return "$name:${this.hash(key)}"
    }

    override suspend fun getOrLoad(
        key: Key,
        loadingFunction: suspend (Key) -> Value,
    ): CacheResult<Value> {
        val keyName = this.keyName(key)
        // Serialize loading of the same key across clients
        val lock = SithsLock(keyName, redis.getPool())
        lock.acquire(lockTimeout)
        try {
            val storedValue = redis.getOrNull(keyName)
            if (storedValue == null) {
                val value = loadingFunction(key)
                redis.set(keyName, serialize(value), expiration = keyTtl)
                // The flag is false on a load and true on a hit, and both cases also carry the
                // checksum.
                return CacheResult(value, false, this.hash(key))
            } else {
                return CacheResult(deserialize(storedValue), true, this.hash(key))
            }
        } finally {
            // Runs in finally, so an exception from the loader or from Redis still releases the
            // lock.
            lock.release()
        }
    }

    override suspend fun containsKey(key: Key): Boolean {
        return redis.exists(this.keyName(key))
    }

    override suspend fun get(key: Key): Value? {
        return redis.getOrNull(this.keyName(key))?.let { deserialize(it) }
    }

    override suspend fun put(key: Key, value: Value) {
        // Overwrites any stored value and restarts its TTL, without taking the lock.
        redis.set(this.keyName(key), serialize(value), expiration = keyTtl)
    }

    override suspend fun remove(key: Key) {
        redis.del(this.keyName(key))
    }

    override suspend fun clear() {
        redis.runScript(RedisScripts.PDEL, args = listOf("$name:*"))
    }
}
