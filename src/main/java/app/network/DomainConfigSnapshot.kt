/*
 * Holds one parsed domain configuration: version, candidate hosts and base URLs.
 */
package app.network

internal data class DomainConfigSnapshot(
    val version: Long,
    val candidates: List<String>,
    val castApiBaseUrl: String,
    val castApiFallbackUrl: String,
    val castPairBaseUrl: String,
    val apiBaseUrl: String
)
