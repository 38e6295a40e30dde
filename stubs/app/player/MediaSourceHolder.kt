/*
 * Stand-in for the player library's media period queue (ExoPlayer's MediaPeriodQueue) as DispatchTask
 * kind 1 reads it: eventCollector = the analytics collector that its queue updates go to.
 */
package app.player

import app.player.events.PlaybackEventCollector

class MediaSourceHolder(@JvmField val eventCollector: PlaybackEventCollector)
