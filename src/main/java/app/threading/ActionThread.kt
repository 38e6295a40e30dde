/*
 * Starting this thread invokes the stored action once on the new thread.
 */
package app.threading

import H2.g_2
import T2.a_2
import kotlin.jvm.internal.Lambda

class ActionThread(action: a_2<g_2>) : Thread() {

    val action: Lambda<*> = action as Lambda<*>

    override fun run() {
        (this.action as a_2<*>).invoke()
    }

}
