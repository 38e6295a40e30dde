/*
 * Type of the launcher activity's storage-mount watcher slot; USB storage events themselves reach
 * ExternalDeviceCheck and UsbInsertNotifier through the activity's receivers.
 */
package app.boot

class StorageMountWatcher
