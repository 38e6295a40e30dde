/*
 * Stand-in for a job that waits until it is launched: DispatchRunnable's last kind hands it to
 * PendingJob.launch on the runnable's thread. The job runs its work once; a second launch does
 * nothing.
 */
package jobs

import java.util.concurrent.atomic.AtomicBoolean

class PendingJob(private val work: Runnable) {
    private val launched = AtomicBoolean(false)

    companion object {
        fun launch(job: PendingJob) {
            if (job.launched.compareAndSet(false, true)) job.work.run()
        }
    }
}
