// Stand-in for the board restarting into its STM32 USB bootloader (VID 0x0483, PID 0xDF11):
// attach() puts the bootloader's device on the USB host of Robolectric's ShadowUsbManager with the
// permission granted and announces it with ACTION_USB_DEVICE_ATTACHED; when the bootloader starts
// the program (ShadowDfuConnection, after a zero-length download) the device leaves the bus again.
package ru.dalbedor.dalbedor_c12.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

public class DfuBootloader {
    private static final String SERIAL = "FFFFFFFEFFFF";
    private static Context attachedTo;
    private static UsbDevice device;

    public static void attach(Context context) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[]{
                new UsbInterface(0, 0, "@Internal Flash  /0x08000000/256*002Kg", 0xFE, 0x01, 0x02)});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0xDF11, 0, 0, 0,
                "STMicroelectronics", "STM32  BOOTLOADER", "2.00", new UsbConfiguration[]{configuration},
                SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        attachedTo = context;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    // The bootloader has jumped to the program: its device is gone from the bus
    static void leave() {
        final Context context = attachedTo;
        final UsbDevice gone = device;
        if (context == null || gone == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(gone);
                context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, gone));
            }
        });
    }
}
