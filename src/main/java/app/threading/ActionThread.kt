/*
 * Starting this thread invokes the stored action once on the new thread.
 */
package app.threading

import T2.a_2

class ActionThread(action: a_2<Unit>) : Thread() {

    val action: a_2<*> = action

    override fun run() {
        (this.action as a_2<*>).invoke()
    }

}
