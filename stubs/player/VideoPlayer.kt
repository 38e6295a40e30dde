/*
 * Stand-in for the shrunk player that SphericalGLSurfaceView draws into (DispatchRunnable kind 12
 * hands it a new surface): the same player as D0.N_2, over the served ExoPlayer 2.19.1.
 */
package player

typealias VideoPlayer = D0.N_2
