/*
 * States a load can be in: loading, idle, empty, or failed with an optional cause.
 */
package app.desktop

sealed class LoadResult {
    object Loading : LoadResult()
    object Idle : LoadResult()
    object Empty : LoadResult()
    data class Failure(val error: Throwable? = null) : LoadResult()
}
