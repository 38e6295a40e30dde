/*
 * Stand-in for Glide's Key: what a disk cache entry is stored under.
 */
package app.key

interface CacheKey
