package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the UVC library's USBMonitor, written over Android's UsbManager: it reports USB
 * devices plugged in and out, asks for permission to use one, and once permission is granted
 * hands out a control block holding the opened device. As in the library, the device is opened
 * and onConnect called on the monitor's own Looper thread, which destroy() ends.
 */
public final class USBMonitor {
    /** Action of the broadcast UsbManager sends with the answer to requestPermission. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /** createNew is false when the device already had a control block from an earlier connect. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mOnDeviceConnectListener;
    private final HashMap<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<UsbDevice, UsbControlBlock>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mWorker = new HandlerThread("USBMonitor");
    private final Handler mAsyncHandler;
    private PendingIntent mPermissionIntent;

    public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mOnDeviceConnectListener = listener;
        mWorker.start();
        mAsyncHandler = new Handler(mWorker.getLooper());
    }

    public void register() {
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The system still delivers its own broadcasts (attach, detach) to a receiver not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
        // Devices plugged in before now are reported as if they were plugged in now.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final UsbDevice device : getDeviceList()) {
                    mOnDeviceConnectListener.onAttach(device);
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mWorker.quit();
        mContext.unregisterReceiver(mUsbReceiver);
        synchronized (mCtrlBlocks) {
            for (final UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
                ctrlBlock.close();
            }
            mCtrlBlocks.clear();
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    /**
     * Connects, on the monitor's thread, when permission is already granted; otherwise the answer
     * arrives later as the permission broadcast (onConnect or onCancel).
     */
    public void requestPermission(final UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void processConnect(final UsbDevice device) {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                UsbControlBlock ctrlBlock;
                final boolean createNew;
                synchronized (mCtrlBlocks) {
                    ctrlBlock = mCtrlBlocks.get(device);
                    createNew = ctrlBlock == null;
                    if (createNew) {
                        ctrlBlock = new UsbControlBlock(mUsbManager, device);
                        mCtrlBlocks.put(device, ctrlBlock);
                    }
                }
                mOnDeviceConnectListener.onConnect(device, ctrlBlock, createNew);
            }
        });
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mOnDeviceConnectListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mOnDeviceConnectListener.onAttach(device);
            } else {
                mOnDeviceConnectListener.onDettach(device);
                final UsbControlBlock ctrlBlock;
                synchronized (mCtrlBlocks) {
                    ctrlBlock = mCtrlBlocks.remove(device);
                }
                if (ctrlBlock != null) {
                    mOnDeviceConnectListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
            }
        }
    };

    /**
     * A device this app may use, opened.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(final UsbManager usbManager, final UsbDevice device) {
            mDevice = device;
            // null when the device could not be opened
            mConnection = usbManager.openDevice(device);
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}
