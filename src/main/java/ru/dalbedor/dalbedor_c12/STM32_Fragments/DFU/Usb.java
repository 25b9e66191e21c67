/*
 * Turns a permission request into an open, claimed interface and back again. setUsbManager must
 * come first; requestPermission then stores the ids and asks the system, and the grant comes back
 * as a broadcast that the receiver passes to open. Attaching a matching device also reaches open,
 * either directly or through a new permission request, and detaching the open device calls
 * release. The device, connection and interface fields are filled together by a successful open
 * and cleared together by release, so controlTransfer works only between the two.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * USB side of the DFU update: finds the STM32 bootloader by VID/PID, asks for the permission,
 * opens the device and hands control transfers to Dfu.
 */
public class Usb {
	/**
	 * The permission PendingIntent broadcasts this action, and onReceive recognises the system's
	 * answer by it.
	 */
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static String LOG_TAG = "my_log";

	public interface OnUsbChangeListener {
		void onUsbConnected();
	}

	/**
	 * Built once and reused for every permission request, both from requestPermission and from the
	 * attach branch.
	 */
	private final PendingIntent permissionIntent;
	/**
	 * Stays null until setUsbManager is called; requestPermission, open and the receiver's attach
	 * branch all dereference it.
	 */
	private UsbManager usbManager;
	/**
	 * These three fields are set only after the interface is claimed and are nulled together by
	 * release, so a non-null connection means a claimed interface.
	 */
	private UsbDevice usbDevice;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private OnUsbChangeListener listener;
	/**
	 * Both stay 0 until requestPermission sets them, so attach events that arrive earlier match
	 * only a device reporting 0 and 0.
	 */
	private int vendorId;
	private int productId;

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The device extra can be absent, so each branch below either checks it or goes
			// through isOurDevice, which rejects null.
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (ACTION_USB_PERMISSION.equals(action)) {
				// A grant without a device, or a denial, only logs.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) open(device);
				else Log.d(LOG_TAG, "permission denied for device " + device);
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (isOurDevice(device)) {
					// With permission already held the device is opened at once; otherwise the
					// grant comes back later through the permission branch above.
					if (usbManager.hasPermission(device)) open(device);
					else usbManager.requestPermission(device, permissionIntent);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Detaching any other device leaves the open one untouched.
				if (device != null && device.equals(usbDevice)) release();
			}
		}
	};

	public Usb(Context context) {
		// Uses request code 0 and one fixed intent, so all requests share the same broadcast and
		// the device is read from the reply's extras.
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
	}

	public void setUsbManager(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	public void setOnUsbChangeListener(OnUsbChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * The caller must register this receiver for the permission, attach and detach actions; while
	 * it is unregistered, no grant reaches open.
	 */
	public BroadcastReceiver getmUsbReceiver() {
		return mUsbReceiver;
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	// Ищем устройство по VID/PID и запрашиваем разрешение на работу с ним
	public void requestPermission(Context context, int vendorId, int productId) {
		this.vendorId = vendorId;
		this.productId = productId;
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (isOurDevice(device)) {
				usbManager.requestPermission(device, permissionIntent);
				return;
			}
		}
	}

	private boolean isOurDevice(UsbDevice device) {
		return device != null && device.getVendorId() == vendorId && device.getProductId() == productId;
	}

	/**
	 * Releases the current device first, so a failed open leaves nothing open; on failure the new
	 * connection is closed and the fields stay null. claimInterface gets force true, which lets
	 * Android detach a kernel driver from interface 0.
	 */
	private void open(UsbDevice device) {
		release();
		UsbDeviceConnection newConnection = usbManager.openDevice(device);
		if (newConnection == null || device.getInterfaceCount() == 0) {
			Log.d(LOG_TAG, "can't open device " + device.getDeviceName());
			if (newConnection != null) newConnection.close();
			return;
		}
		UsbInterface newInterface = device.getInterface(0);
		if (!newConnection.claimInterface(newInterface, true)) {
			Log.d(LOG_TAG, "can't claim interface of " + device.getDeviceName());
			newConnection.close();
			return;
		}
		usbDevice = device;
		connection = newConnection;
		usbInterface = newInterface;
		// The listener is told only after all three fields are set, so its code can call
		// controlTransfer at once.
		if (listener != null) listener.onUsbConnected();
	}

	/**
	 * With nothing open it only nulls the fields, which is why open can call it before every
	 * attempt.
	 */
	public void release() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		connection = null;
		usbInterface = null;
		usbDevice = null;
	}

	// Управляющая посылка к интерфейсу DFU; -1, если устройство не открыто
	public int controlTransfer(int requestType, int request, int value, byte[] buffer, int length, int timeout) {
		// Each field is read once into a local, so the null check and the transfer see the same
		// objects.
		UsbDeviceConnection conn = connection;
		UsbInterface intf = usbInterface;
		if (conn == null || intf == null) return -1;
		// The interface id goes in the index argument; the platform returns the transferred length
		// or a negative value on failure, the same sign as the -1 above.
		return conn.controlTransfer(requestType, request, value, intf.getId(), buffer, length, timeout);
	}

	/**
	 * Null gives a one-line message. Ids print as four uppercase hex digits, so 255 becomes 00FF.
	 * A null manufacturer or product name is skipped, and each interface gets a line with its id,
	 * alternate setting and optional name.
	 */
	public String getDeviceInfo(UsbDevice device) {
		if (device == null) return "Нет устройства USB\n";
		StringBuilder info = new StringBuilder();
		info.append("Устройство: ").append(device.getDeviceName()).append('\n');
		info.append(String.format("VID %04X PID %04X\n", device.getVendorId(), device.getProductId()));
		if (device.getManufacturerName() != null) info.append(device.getManufacturerName()).append('\n');
		if (device.getProductName() != null) info.append(device.getProductName()).append('\n');
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			info.append("Интерфейс ").append(intf.getId()).append(", альтернатива ").append(intf.getAlternateSetting());
			if (intf.getName() != null) info.append(": ").append(intf.getName());
			info.append('\n');
		}
		return info.toString();
	}
}
