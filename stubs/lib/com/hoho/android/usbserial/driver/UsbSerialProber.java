/*
 * Replacement for usb-serial-for-android, which no reachable registry serves: only what UsbElm calls.
 * Each attached device with a bulk IN and a bulk OUT endpoint gets a driver with one port over them.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }

    /**
     * Any device with bulk IN and OUT endpoints is taken, with no check of vendor or product ID,
     * unlike the library's default prober, which only returns drivers for devices it recognizes.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                BulkPort port = new BulkPort(device, device.getInterface(i));
                if (port.in != null && port.out != null) {
                    drivers.add(port);
                    break;
                }
            }
        }
        return drivers;
    }

    static final class BulkPort implements UsbSerialDriver, UsbSerialPort {
        private final UsbDevice device;
        private final UsbInterface iface;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private UsbDeviceConnection connection;

        BulkPort(UsbDevice device, UsbInterface iface) {
            this.device = device;
            this.iface = iface;
            for (int i = 0; i < iface.getEndpointCount(); i++) {
                UsbEndpoint e = iface.getEndpoint(i);
                if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
            }
        }

        @Override public UsbDevice getDevice() { return device; }
        @Override public List<UsbSerialPort> getPorts() { return List.of(this); }

        @Override public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null || !connection.claimInterface(iface, true)) throw new IOException("USB device busy");
            this.connection = connection;
        }

        /** CDC SET_LINE_CODING: baud rate, stop bits, parity, data bits. */
        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            // Always sends the CDC request, whatever the chip, while the library's drivers for
            // other chips each use their own setup requests.
            connection.controlTransfer(0x21, 0x20, 0, iface.getId(), coding, coding.length, 1000);
        }

        @Override public int read(byte[] dest, int timeout) {
            return Math.max(connection.bulkTransfer(in, dest, dest.length, timeout), 0);
        }

        @Override public void write(byte[] src, int timeout) throws IOException {
            for (int done = 0, n; done < src.length; done += n) {
                n = connection.bulkTransfer(out, src, done, src.length - done, timeout);
                if (n <= 0) throw new IOException("USB write failed");
            }
        }

        @Override public void close() {
            connection.releaseInterface(iface);
            connection.close();
        }
    }
}
