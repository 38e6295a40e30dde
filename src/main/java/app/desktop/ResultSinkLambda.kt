/*
 * Callbacks that only cast their argument and drop it: kind 0 expects a Boolean, kind 1 a
 * LoadResult and kind 2 a List, so a null or other type throws.
 */
package app.desktop

/**
 * 忽略参数的回调：kind 0 接收 Boolean，1 接收 LoadResult，2 接收 List。
 */
class ResultSinkLambda(val kind: Int) : (Any?) -> Unit {
    companion object {
        @JvmField val booleanSink: ResultSinkLambda = ResultSinkLambda(0)
        @JvmField val listSink: ResultSinkLambda = ResultSinkLambda(2)
        @JvmField val dataSink: ResultSinkLambda = ResultSinkLambda(1)
    }
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> p1 as Boolean
            1 -> p1 as LoadResult
            else -> p1 as List<*>
        }
    }
}
