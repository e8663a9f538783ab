// Stand-in for the maker's Redis client: hands every command to Jedis.
package xyz.elriren.siths.protocol

import redis.clients.jedis.RedisClient

/** The connection to one Redis server. */
class SithsConnectionPool(host: String = "localhost", port: Int = 6379) {
    val client: RedisClient = RedisClient.create(host, port)
}
