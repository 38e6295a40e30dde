/*
 * Runs shell commands under su or sh, polls until they exit or a deadline passes, then reads their
 * combined stdout and stderr. The force-stop, root, process-list and clock helpers all build on
 * execute and treat exit code 0 as success. isRoot caches only a positive answer in a volatile
 * flag, so a failed check runs su again next time.
 */
package app.boost

/** Runs shell commands through su or sh with a timeout. */
object ShellExecutor {

    data class ShellResult(val exitCode: Int, val output: String)

    @Volatile private var rootCached: Boolean = false

    /** Closes the three streams of [process], ignoring failures, and destroys it. */
    fun release(process: Process) {
        runCatching { process.inputStream.close() }
        runCatching { process.outputStream.close() }
        runCatching { process.errorStream.close() }
        process.destroy()
    }

    /** Runs [command] as root. */
    fun runAsRoot(timeoutMs: Long, command: String): ShellResult =
        execute(timeoutMs, command, asRoot = true)

    /**
     * Runs [command] via su or sh. Exit code -1 means the process could not be
     * started or did not finish in time; output is capped at 128 KiB.
     */
    fun execute(timeoutMs: Long, command: String, asRoot: Boolean): ShellResult {
        val process = try {
            val pb = if (asRoot) ProcessBuilder("su", "-c", command)
            else                ProcessBuilder("sh", "-c", command)
            pb.redirectErrorStream(true).start()
        } catch (e: Throwable) { return ShellResult(-1, "") }

        val deadline = System.currentTimeMillis() + timeoutMs
        var readOut = ""
        val reader = Thread {
            readOut = try {
                process.inputStream.bufferedReader().use { it.readText().take(128 * 1024) }
            } catch (e: Throwable) { "" }
        }.apply { isDaemon = true; start() }
        var exit: Int? = null
        // exitValue throws IllegalThreadStateException while the process still runs, so this loop
        // polls every 30 ms; a 1500 ms timeout allows about 50 polls.
        while (System.currentTimeMillis() < deadline) {
            try { exit = process.exitValue(); break } catch (e: IllegalThreadStateException) { }
            try { Thread.sleep(30) } catch (e: InterruptedException) {
                // Restores the interrupt flag and stops waiting; if the process had not yet
                // exited, exit stays null and it is destroyed.
                Thread.currentThread().interrupt(); break
            }
        }
        if (exit == null) {
            try { process.destroy() } catch (e: Throwable) {}
            return ShellResult(-1, "")
        }
        // Output is read while the process runs and collected after exit; redirectErrorStream makes stderr part of it.
        try { reader.join() } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        val out = readOut
        return ShellResult(exit, out)
    }

    /**
     * Force-stops an app by package name. Names not matching [A-Za-z0-9._]+
     * are rejected without running a command.
     */
    fun forceStopApp(packageName: String): Boolean {
        if (!packageName.matches(Regex("[A-Za-z0-9._]+"))) return false
        return execute(2_500L, "am force-stop $packageName", asRoot = true).exitCode == 0
    }

    fun isRoot(): Boolean {
        if (rootCached) return true
        val r = execute(1_500L, "id", asRoot = true)
        // Root counts only when su succeeds and id reports uid=0.
        val granted = r.exitCode == 0 && r.output.contains("uid=0")
        if (granted) rootCached = true
        return granted
    }

    /** Names of running processes that contain a dot, read from `ps`. */
    fun listProcessNames(): Set<String> {
        val targeted = execute(2_500L, "ps -A -o NAME", asRoot = true)
        // Falls back to plain ps when the -o NAME form fails.
        val r = if (targeted.exitCode != 0) execute(2_500L, "ps", asRoot = true) else targeted
        return r.output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("NAME", ignoreCase = true) }
            .map { line -> line.substringAfterLast(' ', line) }
            .filter { name -> name.contains('.') }
            .toSet()
    }

    /**
     * Sets the system clock as root, first with `date -s yyyyMMdd.HHmmss`, then
     * with `date -s @seconds`. Times before 1700000000000 ms are rejected.
     */
    fun setSystemTime(timeMillis: Long): Boolean {
        if (timeMillis < 1_700_000_000_000L) return false
        if (!isRoot()) return false
        // SimpleDateFormat uses the device's default time zone here.
        val fmt = java.text.SimpleDateFormat("yyyyMMdd.HHmmss", java.util.Locale.US)
        val r1 = execute(2_500L, "date -s ${fmt.format(java.util.Date(timeMillis))}", asRoot = true)
        if (r1.exitCode == 0) return true
        // Drops the milliseconds, so 1700000000999 becomes @1700000000.
        val r2 = execute(2_500L, "date -s @${timeMillis / 1000L}", asRoot = true)
        return r2.exitCode == 0
    }
}
