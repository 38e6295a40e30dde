package clock

/** The time the home clock shows. */
fun interface ClockSource {
    fun currentMillis(): Long

    companion object {
        val SYSTEM = ClockSource { System.currentTimeMillis() }
    }
}
