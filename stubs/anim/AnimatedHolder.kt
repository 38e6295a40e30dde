/*
 * Stand-in for the shrunk holder whose fadingView ProgressAnimListener (kind 1) fades with the
 * animated alpha.
 */
package anim

import android.view.View

class AnimatedHolder(var fadingView: View?)
