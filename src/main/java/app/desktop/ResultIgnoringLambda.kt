/*
 * Callbacks that only cast their argument and then drop it: kinds 0 and 2 expect a Boolean and
 * kind 1 a List, so a null or other type makes invoke throw.
 */
package app.desktop

/**
 * 忽略参数的回调：kind 0、2 接收 Boolean，1 接收 List。
 */
class ResultIgnoringLambda(val kind: Int) : (Any?) -> Unit {
    companion object {
        @JvmField val flagSink: ResultIgnoringLambda = ResultIgnoringLambda(0)
        @JvmField val listSink: ResultIgnoringLambda = ResultIgnoringLambda(1)
        @JvmField val booleanSink: ResultIgnoringLambda = ResultIgnoringLambda(2)
    }
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> p1 as Boolean
            1 -> p1 as List<*>
            else -> p1 as Boolean
        }
    }
}
