/*
 * Type of the launcher activity's boot monitor slot; the boot work itself runs in
 * BootCompletedReceiver, BootWindow and PreemptController.
 */
package app.boot

class BootMonitor
