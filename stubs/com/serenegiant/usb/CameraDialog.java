package com.serenegiant.usb;

/**
 * Stand-in for the UVC library's CameraDialog (a dialog listing the USB cameras to choose from).
 * Only the interface its parent activity implements is used.
 */
public class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
