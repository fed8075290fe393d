/*
 * Connects to a USB accessory with a fixed manufacturer and model and exchanges length-prefixed
 * UTF-8 messages with it for JavaScript. Each frame is a four-byte little-endian payload length
 * followed by the payload; write builds and chunks frames, and run, on its own thread, reassembles
 * them into UsbMessageReceived events. onHostResume and the permission broadcast drive connect
 * from DISCONNECTED through REQUESTING_PERMISSION to CONNECTED, while detach broadcasts, read
 * failures and dead descriptors drive disconnect. State, streams and thread change under the
 * module lock, and reaching CONNECTED or a real disconnect is reported as a UsbDeviceChange event.
 */
package com.garvarex.troy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class UsbAccessoryModule extends ReactContextBaseJavaModule implements LifecycleEventListener, Runnable {

    private static final String TAG = "UsbAccessoryModule";
    /**
     * The same action names the permission PendingIntent and is in the receiver's filter, so the
     * user's answer comes back to usbReceiver.
     */
    private static final String USB_PERMISSION = "com.garvarex.Driver.action.USB_PERMISSION";
    private static final String GARVAREX_MANUFACTURER = "Garvarex";
    /**
     * Accessory models accepted, together with the manufacturer check, in connect.
     */
    private static final List<String> GARVAREX_MODELS =
            Arrays.asList("VG34", "Thor");
    /**
     * Largest chunk written per call in write, and the size of the read buffer in run.
     */
    private static final int MAX_USB_BUFFER_SIZE = 16384;
    private static final String MESSAGE_RECEIVED_JS_EVENT_NAME = "UsbMessageReceived";
    private static final String CONNECTION_STATE_JS_EVENT_NAME = "UsbDeviceChange";
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private Thread mUsbReadThread;
    /**
     * Changed only under the module lock in connect and disconnect; send and isConnected read it
     * without the lock.
     */
    private ConnectionState mConnectionState;
    private UsbManager mUsbManager;
    private ParcelFileDescriptor mParcelFileDescriptor;

    public UsbAccessoryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering for lifecycle events makes onHostResume scan for accessories each time the
        // host resumes.
        reactContext.addLifecycleEventListener(this);
        this.mUsbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
        this.mConnectionState = ConnectionState.DISCONNECTED;
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Permission answers and detach events reach usbReceiver from construction on,
        // independently of the lifecycle callbacks.
        reactContext.registerReceiver(usbReceiver, filter);

    }

    @Override
    public String getName() {
        return "UsbAccessory";
    }

    @ReactMethod
    public void send(String message, Callback successCallback, Callback errorCallback) {
        // Early check so an unconnected send fails without building a frame; write checks again
        // under the lock.
        if (this.mConnectionState != ConnectionState.CONNECTED) {
            errorCallback.invoke("USB accessory not connected");
            return;
        }
        try {
            byte[] buffer = message.getBytes("UTF-8");
            write(buffer);
            // Reports the payload byte count without the four-byte prefix, e.g. "héllo" gives 6
            // because é takes two UTF-8 bytes.
            successCallback.invoke(buffer.length);
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "write error: " + e.toString());
            errorCallback.invoke(e.toString());
            return;
        } catch (IOException e) {
            Log.i(TAG, "write error: " + e.toString());
            errorCallback.invoke(e.toString());
            return;
        }

    }

    @ReactMethod
    public void isConnected(Callback callback) {
        // REQUESTING_PERMISSION counts as not connected.
        callback.invoke(this.mConnectionState == ConnectionState.CONNECTED);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "usbReceiver intent recvd: " + action);
            if (USB_PERMISSION.equals(action)) {
                // This locks the receiver object, not the module; connect takes the module lock
                // itself.
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // After a grant, connect now passes the hasPermission check and opens the
                        // accessory.
                        connect(accessory);
                    } else {
                        Log.i(TAG, "usb permision denied");
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                disconnect();
            }
        }
    };

    public enum ConnectionState {
        DISCONNECTED,
        REQUESTING_PERMISSION,
        CONNECTED,
    }

    /**
     * If there is an available accessory, request permission and attempt to connect to it.
     */
    public void connect(UsbAccessory accessory) {
        // Called from onHostResume with the first listed accessory and from usbReceiver after a
        // permission grant; the whole decision runs under the module lock.
        Log.i(TAG, "attempting to connect to usb accessory");
        synchronized (this) {
            if (mConnectionState == ConnectionState.CONNECTED) {
                Log.i(TAG, "already connected");
                return;
            }
            // A non-matching accessory is ignored without changing the state.
            if (!GARVAREX_MANUFACTURER.equals(accessory.getManufacturer()) ||
                    !GARVAREX_MODELS.contains(accessory.getModel())) {
                Log.i(TAG, "attempted to connect to usb accessory with wrong manufacturer/model");
                Log.i(TAG, "accessory manufacturer " + accessory.getManufacturer());
                Log.i(TAG, "accessory model " + accessory.getModel());
                return;
            }

            if (!mUsbManager.hasPermission(accessory)) {
                // A second call while still waiting and still without permission is taken as a
                // denial: the state resets to DISCONNECTED instead of asking again, so a later
                // call asks afresh.
                if (mConnectionState == ConnectionState.REQUESTING_PERMISSION) {
                    Log.i(TAG, "Requested permission and got denied");
                    mConnectionState = ConnectionState.DISCONNECTED;
                    return;
                }

                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        this.getReactApplicationContext(),
                        0,
                        new Intent(USB_PERMISSION),
                        0
                );
                // The answer arrives as a USB_PERMISSION broadcast handled by usbReceiver.
                mUsbManager.requestPermission(accessory, permissionIntent);
                mConnectionState = ConnectionState.REQUESTING_PERMISSION;
                return;
            }

            mParcelFileDescriptor = mUsbManager.openAccessory(accessory);
            // On failure the state is left as it was, and a later connect call tries to open the
            // accessory again.
            if (mParcelFileDescriptor == null) {
                Log.i(TAG, "failed to open accessory");
                return;
            }
            FileDescriptor fd = mParcelFileDescriptor.getFileDescriptor();
            // Both streams share one descriptor, so reads and writes use the same accessory
            // connection and are closed together in disconnect.
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);
            mUsbReadThread = new Thread(this);
            // The thread starts before CONNECTED is set, but the lock is still held, so write
            // cannot proceed until the state is set.
            mUsbReadThread.start();

            this.mConnectionState = ConnectionState.CONNECTED;

            this.emitConnectionState();
        }
    }

    /**
     * Disconnect from USB.
     */
    public void disconnect() {
        synchronized (this) {
            // Repeated calls do nothing, so detach, resume and read failures can all call it
            // without sending duplicate events.
            if (this.mConnectionState == ConnectionState.DISCONNECTED) {
                return;
            }
            // Set first so send and write refuse new data while the resources are being closed.
            this.mConnectionState = ConnectionState.DISCONNECTED;
            // Nothing is open yet while permission is still being requested
            if (mUsbReadThread != null) {
                // Interrupt only sets the flag that run checks between reads; it does not end a
                // read already blocked on the stream.
                mUsbReadThread.interrupt();
            }
            mUsbReadThread = null;
            // An IOException from one close skips the closes after it, yet the state stays
            // DISCONNECTED and the event below is still sent.
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
                mInputStream = null;
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                mOutputStream = null;
                if (mParcelFileDescriptor != null) {
                    mParcelFileDescriptor.close();
                }
                mParcelFileDescriptor = null;
            } catch (IOException e) {
                Log.i(TAG, "error closing usb streams: " + e.toString());
            }
            this.emitConnectionState();
        }
    }

    /**
     * Prepend four bytes to the message to indicate its size. Then write
     * to the output stream.
     * @param message
     * @throws IOException
     */
    public void write(byte[] message) throws IOException {
        Log.i(TAG, String.format("Writing message of length %d", message.length));

        int messageSize = message.length;
        // Frame layout example: a three-byte message gives a seven-byte buffer, with bytes 0 to 3
        // holding 03 00 00 00 and bytes 4 to 6 holding the payload.
        byte[] buffer = new byte[4 + messageSize];
        // Put the messageSize in little endian
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putInt(0, messageSize);
        // Copy the remainder of the message into the remainder of the buffer
        System.arraycopy(message, 0, buffer, 4, message.length);

        // Holding the lock for the whole frame keeps the chunks of two concurrent writes from
        // interleaving.
        synchronized (this) {
            if (this.mConnectionState != ConnectionState.CONNECTED) {
                throw new IOException("USB not connected");
            }

            // split the message into chunks of size at most MAX_USB_BUFFER_SIZE
            int offset = 0;
            while (offset < buffer.length) {
                // Example: a 40000-byte frame goes out as 16384, 16384 and 7232 bytes; offset then
                // reaches 49152 and the loop ends.
                mOutputStream.write(buffer, offset, Math.min(MAX_USB_BUFFER_SIZE, buffer.length - offset));
                // The actual length of the chunk only matters for the last one
                offset += MAX_USB_BUFFER_SIZE;
            }
        }
    }

    @Override
    public void onHostResume() {
        // A dead link is torn down first because connect returns early while CONNECTED and would
        // otherwise never reopen it.
        Log.i(TAG, "onHostResume, scanning for usb accessories");
        // If the read thread is terminated, disconnect.
        if (mUsbReadThread != null && mUsbReadThread.getState() == Thread.State.TERMINATED) {
            // A thread that ended after a first-read error it only logged leaves the state
            // CONNECTED, so the state is cleared here.
            Log.i(TAG, "onHostResume, receiver thread is terminated. disconnecting.");
            this.disconnect();
        }

        try {
            // Any invalid descriptor, or getFD failing with IOException, also counts as a lost
            // connection.
            if ((mInputStream != null && !mInputStream.getFD().valid()) ||
                    (mOutputStream != null && !mOutputStream.getFD().valid()) ||
                    (mParcelFileDescriptor != null && !mParcelFileDescriptor.getFileDescriptor().valid())) {
                Log.i(TAG, "onHostResume, file descriptors invalid. disconnecting.");
                disconnect();
            }
        } catch (IOException e) {
            disconnect();
        }

        // Attempt to connect to the device
        UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();
        // No accessory attached means any remaining connection or pending permission request is
        // dropped.
        if (accessoryList == null || accessoryList.length <= 0) {
            Log.i(TAG, "onHostResume, no accessory present. disconnecting.");
            this.disconnect();
        } else {
            Log.i(TAG, "onHostResume, connecting to accessory");
            // Only the first listed accessory is tried; if it fails the model check, nothing else
            // is attempted.
            UsbAccessory accessory = accessoryList[0];
            this.connect(accessory);
        }
    }

    @Override
    public void onHostPause() { }

    @Override
    public void onHostDestroy() { }

    /**
     * Handle all USB read events.
     */
    @Override
    public void run() {
        // Runs only on the thread started by connect, reading through mInputStream without taking
        // the module lock.
        Log.i(TAG, "usbReceiver thread started");


        // Holds one read of up to MAX_USB_BUFFER_SIZE bytes, which is treated as starting with a
        // frame header.
        byte[] buffer = new byte[MAX_USB_BUFFER_SIZE];

        // Check for interruption between reads so the thread can exit.
        while (!Thread.currentThread().isInterrupted()) {
            int bytesRead;
            try {
                // A failure here ends the thread without disconnecting; onHostResume later sees
                // the terminated thread and disconnects.
                bytesRead = mInputStream.read(buffer);
            } catch (IOException e) {
                Log.i(TAG, "usb read error: " + e.toString());
                return;
            }
            try {
                // Counts of 1 to 3, and -1 at end of stream, are logged and those bytes dropped,
                // so the next read is again taken as a frame start.
                if (bytesRead == 0) {
                    continue;
                } else if (bytesRead < 4) {
                    Log.i(TAG, "usbReceiver expected to read at least 4 bytes, but only read " + Integer.toString(bytesRead));
                    continue;
                }

                // First four bytes of the packet indicate the size of the message.
                int expectedPacketSize = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // Example: header bytes 0x14 0x00 0x00 0x00 read as 20.
                Log.i(TAG, "Received messageSize " + Integer.toString(expectedPacketSize));
                // A negative length cannot describe a frame, so the whole read is discarded.
                if (expectedPacketSize < 0) {
                    continue;
                }
                // Only bytes belonging to this frame are kept; anything past the declared length
                // in the same read is discarded. Example: a 10-byte read declaring 20 copies 6
                // bytes and leaves 14 to read.
                int actualBytesRead = Math.min(bytesRead - 4, expectedPacketSize);
                // A declared length of 0 gives an empty message and skips the loop below.
                byte[] wholeMessage = new byte[expectedPacketSize];
                System.arraycopy(buffer, 4, wholeMessage, 0, actualBytesRead);

                while(actualBytesRead < expectedPacketSize) {
                    int bytesRemaining = expectedPacketSize - actualBytesRead;
                    int maxReadSize = Math.min(MAX_USB_BUFFER_SIZE, bytesRemaining);

                    // Reads straight into the message array at the next free offset, never past
                    // the declared length.
                    bytesRead = mInputStream.read(wholeMessage, actualBytesRead, maxReadSize);

                    // A short read abandons the frame: the loop breaks, the check below logs the
                    // mismatch instead of emitting, and the next read is parsed as a new frame
                    // start.
                    if (bytesRead != maxReadSize) {
                        Log.i(TAG, "read wrong number of bytes " + Integer.toString(bytesRead));
                        break;
                    } else {
                        actualBytesRead += bytesRead;
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "usbReceiver thread interrupted, exiting");
                        return;
                    }
                }
                if (actualBytesRead != expectedPacketSize) {
                    Log.i(TAG, "usbReceiver expected to read " + Integer.toString(expectedPacketSize) +
                            " but actually read " + Integer.toString(actualBytesRead));
                } else {
                    // Only complete frames reach JavaScript, as a map whose data key holds the
                    // UTF-8 decoded text.
                    WritableMap params = Arguments.createMap();
                    try {
                        String s = new String(wholeMessage, "UTF-8");
                        Log.i(TAG, "Received message: " + s);
                        params.putString("data", s);
                    } catch (UnsupportedEncodingException e) {
                        Log.i(TAG, "usb read error: " + e.toString());
                    }

                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(MESSAGE_RECEIVED_JS_EVENT_NAME, params);
                }
            } catch (IOException e) {
                // Unlike a failure of the first read, an IOException from the follow-up reads
                // disconnects before the thread ends.
                Log.i(TAG, "usb read error: " + e.toString());
                this.disconnect();
                return;
            }
        }
        Log.i(TAG, "usbReceiver thread interrupted, exiting");
    }

    /**
     * Called under the module lock from connect and disconnect. JavaScript gets only a boolean, so
     * DISCONNECTED and REQUESTING_PERMISSION both arrive as false.
     */
    private void emitConnectionState() {
        Log.i(TAG, "Emitting connection state to JS " + mConnectionState.name());
        WritableMap params = Arguments.createMap();
        params.putBoolean("state", this.mConnectionState == ConnectionState.CONNECTED);
        this.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(CONNECTION_STATE_JS_EVENT_NAME, params);
    }
}
