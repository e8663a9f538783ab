// Stand-in for the maker's Redis client: hands every command to Jedis.
package xyz.elriren.siths.scripts

/** Lua scripts for SithsDSL.runScript. */
object RedisScripts {
    /** Deletes every key matching the pattern in ARGV[1]. */
    const val PDEL = "for _, key in ipairs(redis.call('keys', ARGV[1])) do redis.call('del', key) end"
}
