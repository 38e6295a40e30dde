/*
 * Starting this thread invokes the stored action once on the new thread.
 */
package app.threading

class ActionThread(action: () -> Unit) : Thread() {

    val action: () -> Any? = action

    override fun run() {
        this.action.invoke()
    }

}
