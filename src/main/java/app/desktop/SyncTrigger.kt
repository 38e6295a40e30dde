/*
 * Why a desktop home sync pass was requested: the first start of the sync, or the refresh timer.
 */
package app.desktop

enum class SyncTrigger { INITIAL, SCHEDULED }
