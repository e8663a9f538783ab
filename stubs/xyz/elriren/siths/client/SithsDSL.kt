// Stand-in for the maker's Redis client: hands every command to Jedis.
package xyz.elriren.siths.client

import java.util.UUID
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import redis.clients.jedis.params.SetParams
import xyz.elriren.siths.protocol.SithsConnectionPool

/** Redis commands on the server of a pool. */
class SithsDSL(private val pool: SithsConnectionPool) {
    private val client = pool.client

    fun getPool() = pool

    fun getOrNull(key: String): String? = client.get(key)

    fun set(key: String, value: String, expiration: Duration) {
        client.set(key, value, SetParams().px(expiration.inWholeMilliseconds))
    }

    fun exists(key: String): Boolean = client.exists(key)

    fun del(key: String) {
        client.del(key)
    }

    /** Runs the Lua script with EVAL. */
    fun runScript(script: String, keys: List<String> = emptyList(), args: List<String> = emptyList()): Any? =
        client.eval(script, keys, args)
}

/** A lock on the server: the key lock:name, set only while absent. */
class SithsLock(name: String, pool: SithsConnectionPool) {
    private val key = "lock:$name"
    private val token = UUID.randomUUID().toString()
    private val client = pool.client

    /** Waits until this lock is held, and throws once timeout has passed without it. */
    suspend fun acquire(timeout: Duration) {
        val deadline = TimeSource.Monotonic.markNow() + timeout
        while (client.set(key, token, SetParams().nx().px(timeout.inWholeMilliseconds)) == null) {
            check(deadline.hasNotPassedNow()) { "$key not acquired within $timeout" }
            delay(10)
        }
    }

    fun release() {
        client.eval("if redis.call('get', KEYS[1]) == ARGV[1] then redis.call('del', KEYS[1]) end", listOf(key), listOf(token))
    }
}
