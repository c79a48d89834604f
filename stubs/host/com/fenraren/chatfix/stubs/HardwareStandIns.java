/*
 * Hardware stand-ins (Robolectric shadows named in robolectric.properties): a bonded Bluetooth ELM327 and a
 * USB serial cable, each reaching an Elm327StandIn; a USB permission request is granted as by a user.
 */
package com.fenraren.chatfix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class HardwareStandIns {

    public static final List<PendingIntent> usbPermissionRequests = new CopyOnWriteArrayList<>();
    private static volatile Elm327StandIn bluetoothElm;
    private static volatile Elm327StandIn usbElm;

    private HardwareStandIns() {}

    /** Bonds the Bluetooth adapter and plugs in the USB cable, each answered by its own ELM327 stand-in. */
    public static UsbDevice attach(Context context, Elm327StandIn bluetooth, Elm327StandIn usb) {
        bluetoothElm = bluetooth;
        usbElm = usb;
        usbPermissionRequests.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:00:12:34");
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Set.of(device));

        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
        config.setInterfaces(new Parcelable[]{serial});
        UsbDevice cable = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "Stand-in",
                "OBD-II USB cable", "1.0", new UsbConfiguration[]{config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cable, false);
        return cable;
    }

    /** The device end of a link: what the app writes is fed to a stand-in, whose replies wait to be read. */
    static final class Link extends InputStream {
        private final Elm327StandIn elm;
        private final StringBuilder replies = new StringBuilder();
        final OutputStream out = new OutputStream() {
            @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) { feed(b, off, len); }
        };

        Link(Elm327StandIn elm) { this.elm = elm; }

        synchronized void feed(byte[] b, int off, int len) { replies.append(elm.feed(b, off, len)); }

        @Override public synchronized int read(byte[] b, int off, int len) {
            // Returns 0 at once when no reply is waiting, whereas a socket's input stream blocks
            // until a byte arrives.
            int n = Math.min(len, replies.length());
            for (int i = 0; i < n; i++) b[off + i] = (byte) replies.charAt(i);
            replies.delete(0, n);
            return n;
        }

        @Override public int read() {
            byte[] one = new byte[1];
            // Gives -1, which marks the end of a stream, whenever nothing is waiting.
            return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }

        @Override public synchronized int available() { return replies.length(); }
    }

    @Implements(BluetoothSocket.class)
    public static class RfcommSocket extends ShadowBluetoothSocket {
        private final Link link = new Link(bluetoothElm);

        @Implementation protected InputStream getInputStream() { return link; }

        @Implementation protected OutputStream getOutputStream() { return link.out; }

        /** Drops the closed socket, so that the next connection gets a new one. */
        @Implementation protected void close() throws IOException {
            super.close();
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class UsbConnection extends ShadowUsbDeviceConnection {
        private final Link link = new Link(usbElm);

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // The timeout is ignored. IN reads return at once with whatever is waiting, possibly
            // 0, and OUT writes always report the full length. Android instead waits up to the
            // timeout and returns a negative value on failure.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return link.read(buffer, offset, length);
            link.feed(buffer, offset, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // The PendingIntent is only recorded and never sent, and permission is granted at
            // once. Android instead asks the user and then sends the intent with the answer.
            usbPermissionRequests.add(pi);
            grantPermission(device);
        }
    }
}
