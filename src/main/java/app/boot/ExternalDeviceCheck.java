/*
 * Decides from a broadcast Intent whether it signals attached external media. A USB attachment
 * counts only when the device or one of its interfaces reports the mass storage class. A media
 * mount counts only when its path is outside the primary storage locations. A null intent or
 * action gives false, and any other action gives true.
 */
package app.boot;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;

public final class ExternalDeviceCheck {
    public static final ExternalDeviceCheck INSTANCE = new ExternalDeviceCheck();

    public static boolean isExternalMediaIntent(Intent intent) {
        String action;
        // A missing intent or missing action is treated as not external.
        if (intent == null || (action = intent.getAction()) == null) {
            return false;
        }
        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            Parcelable parcelableExtra = intent.getParcelableExtra("device");
            UsbDevice usbDevice = parcelableExtra instanceof UsbDevice ? (UsbDevice) parcelableExtra : null;
            if (usbDevice == null) {
                return false;
            }
            // 8 is the USB mass storage class
            if (usbDevice.getDeviceClass() == 8) {
                return true;
            }
            // The device class alone can miss storage, so each interface is checked as well; a
            // device with zero interfaces falls through to false.
            int interfaceCount = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                if (usbDevice.getInterface(i).getInterfaceClass() == 8) {
                    return true;
                }
            }
            return false;
        }
        if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            Uri data = intent.getData();
            String path;
            if (data != null && (path = data.getPath()) != null) {
                String primaryPath;
                // The storage directory lookup is wrapped so that any exception gives null.
                try {
                    File externalStorageDirectory = Environment.getExternalStorageDirectory();
                    primaryPath = externalStorageDirectory != null ? externalStorageDirectory.getPath() : null;
                } catch (Throwable e) {
                    primaryPath = null;
                }
                // When the lookup failed or returned null, /storage/emulated/0 is assumed, so a
                // mount at that path still counts as internal.
                if (primaryPath == null) {
                    primaryPath = "/storage/emulated/0";
                }
                // True only when the path differs from the primary path and starts with neither
                // /storage/emulated nor /storage/self; a path exactly equal to the primary path
                // gives false.
                return (path.equals(primaryPath) || path.startsWith("/storage/emulated") || path.startsWith("/storage/self")) ? false : true;
            }
            return false;
        }
        // Any other non-null action is counted as external media.
        return true;
    }
}
