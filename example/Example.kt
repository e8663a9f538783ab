import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import xyz.elriren.mekachis.fallback.FallbackCache
import xyz.elriren.mekachis.redis.RedisCache
import xyz.elriren.siths.protocol.SithsConnectionPool

/** Prints getOrLoad's result for each word given, loading a word's length. */
fun main(args: Array<String>) = runBlocking {
    val redis = RedisCache<String, Int>(SithsConnectionPool(), 5.seconds, 60.seconds, "example", { "$it" }, { it.toInt() })
    val cache = FallbackCache(listOf(redis))
    for (word in args) println("$word: ${cache.getOrLoad(word) { it.length }}")
}
