/*
 * Updates the STM32 through its DfuSe bootloader using USB control transfers. SetFileName parses
 * and checks the file into elements, each a start address and its bytes. verify, massErase and
 * program need that list and a connected device, which checkReady enforces, so the order is
 * setUsb, then SetFileName, then the operations. Every request is followed by getStatus, which
 * sleeps for the device's poll timeout; toIdle brings the bootloader back to dfuIDLE between
 * phases. The calls block for the whole time, and listener callbacks are posted to the main
 * looper.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * DfuSe update of the STM32 through its system bootloader (DFU 1.1 with the ST extensions).
 * Each operation answers "code:message": -1 error, 0 stop, 1 done.
 */
public class Dfu {
	public interface DfuListener {
		void onStatusMsg(String msg);
		/**
		 * During program this receives percentages 0..100, then STATUS_PROGRAMMED.
		 */
		void onStatusVal(int msg);
	}

	// Значение onStatusVal после успешной записи (меньшие значения - проценты)
	public static final int STATUS_PROGRAMMED = 400;

	// Запросы класса DFU
	private static final int DFU_DNLOAD = 1;
	private static final int DFU_UPLOAD = 2;
	private static final int DFU_GETSTATUS = 3;
	private static final int DFU_CLRSTATUS = 4;
	private static final int DFU_ABORT = 6;
	private static final int REQUEST_OUT = 0x21; // host-to-device, class, interface
	private static final int REQUEST_IN = 0xA1;  // device-to-host, class, interface

	// Состояния DFU
	private static final int STATE_DFU_IDLE = 2;
	private static final int STATE_DFU_DNBUSY = 4;
	private static final int STATE_DFU_DNLOAD_IDLE = 5;
	private static final int STATE_DFU_ERROR = 10;
	private static final int STATUS_OK = 0;

	// Команды DfuSe (DNLOAD с wBlockNum = 0)
	private static final byte CMD_SET_ADDRESS = 0x21;
	private static final byte CMD_ERASE = 0x41;

	/**
	 * Element data is sent in blocks of this size; the DfuSe bootloader places block n at the
	 * address pointer + (n − 2) × 2048, so offset 4096 goes as block 4.
	 */
	private static final int TRANSFER_SIZE = 2048;  // wTransferSize загрузчика STM32
	private static final int USB_TIMEOUT = 5000;
	/**
	 * Start address used by leaveDfuMode when no file is loaded.
	 */
	private static final int FLASH_START = 0x08000000;

	// Формат файла DfuSe
	private static final int PREFIX_SIZE = 11;
	/**
	 * "Target" (6) + alternate setting (1) + name flag (4) + name (255) gives 266, where the image
	 * size is read, followed by the element count at 270.
	 */
	private static final int TARGET_PREFIX_SIZE = 274;
	/**
	 * The suffix holds the PID at +2, the VID at +4, "UFD" at +8, its length at +11 and the CRC in
	 * the last 4 bytes.
	 */
	private static final int SUFFIX_SIZE = 16;

	private static class Element {
		final int address;
		final byte[] data;

		Element(int address, byte[] data) {
			this.address = address;
			this.data = data;
		}
	}

	private final int vendorId;
	private final int productId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Usb usb;
	private DfuListener listener;
	/**
	 * Stays null until a file passes every check in SetFileName.
	 */
	private List<Element> elements;

	public Dfu(int vendorId, int productId) {
		this.vendorId = vendorId;
		this.productId = productId;
	}

	public void setUsb(Usb usb) {
		this.usb = usb;
	}

	public void setListener(DfuListener listener) {
		this.listener = listener;
	}

	// Читаем и проверяем файл DfuSe
	public String SetFileName(String fileName) {
		// Cleared first, so a file that fails any check leaves no file selected.
		elements = null;
		byte[] file;
		try {
			File f = new File(fileName);
			file = new byte[(int) f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try { in.readFully(file); } finally { in.close(); }
		} catch (IOException e) {
			return "-1:Не удалось прочитать файл\n";
		}
		if (file.length < PREFIX_SIZE + SUFFIX_SIZE) return "-1:Это не файл DfuSe\n";
		ByteBuffer buf = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		int suffix = file.length - SUFFIX_SIZE;
		// The signature is stored as "UFD", and byte 11 must be the suffix length, 16.
		if (file[suffix + 8] != 'U' || file[suffix + 9] != 'F' || file[suffix + 10] != 'D' || file[suffix + 11] != SUFFIX_SIZE)
			return "-1:Нет суффикса DFU\n";
		CRC32 crc = new CRC32();
		crc.update(file, 0, file.length - 4);
		// The DFU CRC is the bitwise complement of the standard CRC32 over all but its own 4
		// bytes, stored little-endian.
		if ((int) ~crc.getValue() != buf.getInt(file.length - 4)) return "-1:Неверная контрольная сумма файла\n";
		int filePid = buf.getShort(suffix + 2) & 0xFFFF;
		int fileVid = buf.getShort(suffix + 4) & 0xFFFF;
		if (fileVid != vendorId || filePid != productId)
			return String.format("-1:Файл для другого устройства (VID %04X PID %04X)\n", fileVid, filePid);
		// The prefix holds "DfuSe", version 1, the image size at offset 6 (everything before the
		// suffix) and the target count at offset 10.
		if (!new String(file, 0, 5, StandardCharsets.US_ASCII).equals("DfuSe") || file[5] != 1 || buf.getInt(6) != suffix)
			return "-1:Неверный заголовок DfuSe\n";

		List<Element> list = new ArrayList<>();
		int pos = PREFIX_SIZE;
		for (int t = 0; t < (file[10] & 0xFF); t++) {
			if (pos + TARGET_PREFIX_SIZE > suffix || !new String(file, pos, 6, StandardCharsets.US_ASCII).equals("Target"))
				return "-1:Повреждён образ в файле\n";
			int targetSize = buf.getInt(pos + 266);
			int elementCount = buf.getInt(pos + 270);
			pos += TARGET_PREFIX_SIZE;
			int targetEnd = pos + targetSize;
			if (targetSize < 0 || targetEnd > suffix) return "-1:Повреждён образ в файле\n";
			for (int e = 0; e < elementCount; e++) {
				if (pos + 8 > targetEnd) return "-1:Повреждён образ в файле\n";
				int address = buf.getInt(pos);
				int size = buf.getInt(pos + 4);
				pos += 8;
				// Comparing size with the space left avoids the int overflow that pos + size could
				// hit.
				if (size < 0 || size > targetEnd - pos) return "-1:Повреждён образ в файле\n";
				list.add(new Element(address, Arrays.copyOfRange(file, pos, pos + size)));
				pos += size;
			}
			// The elements must fill the declared target size exactly.
			if (pos != targetEnd) return "-1:Повреждён образ в файле\n";
		}
		// An empty image is rejected, so totalSize is never 0 when program divides by it.
		if (pos != suffix || list.isEmpty()) return "-1:Повреждён образ в файле\n";
		elements = list;
		return "1:Файл прошивки проверен, " + totalSize() + " байт\n";
	}

	// Сравниваем память платформы с файлом: 0 - такая прошивка уже записана
	public String verify() {
		String error = checkReady();
		if (error != null) return error;
		boolean same = true;
		for (Element element : elements) {
			// UPLOAD starts only from dfuIDLE, and Set Address leaves the device in
			// dfuDNLOAD_IDLE, so idle is reached again after it.
			if (!toIdle() || !setAddress(element.address) || !toIdle()) return "-1:Ошибка чтения памяти платформы";
			for (int offset = 0; same && offset < element.data.length; offset += TRANSFER_SIZE) {
				int length = Math.min(TRANSFER_SIZE, element.data.length - offset);
				byte[] block = new byte[length];
				if (usb.controlTransfer(REQUEST_IN, DFU_UPLOAD, offset / TRANSFER_SIZE + 2, block, length, USB_TIMEOUT) != length)
					return "-1:Ошибка чтения памяти платформы";
				// Reassigned for each block, so the first mismatch ends the inner loop and then
				// the outer loop.
				same = Arrays.equals(block, Arrays.copyOfRange(element.data, offset, offset + length));
			}
			if (!same) break;
		}
		// Ends the upload session so that the next operation starts idle.
		if (!toIdle()) return "-1:Ошибка чтения памяти платформы";
		if (same) {
			statusMsg("Эта прошивка уже записана в платформу");
			return "0:Эта прошивка уже записана в платформу";
		}
		statusMsg("Прошивка проверена");
		return "1:Прошивка проверена\n";
	}

	// Полное стирание памяти (команда Erase без адреса)
	public String massErase() {
		String error = checkReady();
		if (error != null) return error;
		// A one-byte Erase command, without an address, erases the whole flash.
		if (!toIdle() || !command(new byte[]{CMD_ERASE})) return "-1:Ошибка стирания памяти";
		statusMsg("Память стёрта");
		return "1:Память стёрта";
	}

	// Запись образа блоками с wBlockNum = 2 от указателя адреса
	public String program() {
		String error = checkReady();
		if (error != null) return error;
		int total = totalSize();
		int written = 0;
		int percent = -1;
		// Reaching idle once is enough: each following DNLOAD is accepted from dfuDNLOAD_IDLE.
		if (!toIdle()) return "-1:Ошибка записи";
		for (Element element : elements) {
			if (!setAddress(element.address)) return String.format("-1:Ошибка адреса 0x%08X", element.address);
			for (int offset = 0; offset < element.data.length; offset += TRANSFER_SIZE) {
				int length = Math.min(TRANSFER_SIZE, element.data.length - offset);
				if (!download(offset / TRANSFER_SIZE + 2, Arrays.copyOfRange(element.data, offset, offset + length)))
					return String.format("-1:Ошибка записи по адресу 0x%08X", element.address + offset);
				written += length;
				// Using a long keeps written * 100 from overflowing; with total 10000, the first
				// 2048 bytes report 20.
				if (written * 100L / total != percent) {
					percent = (int) (written * 100L / total);
					statusVal(percent);
				}
			}
		}
		statusVal(STATUS_PROGRAMMED);
		statusMsg("Прошивка записана");
		return "1:Прошивка записана, " + total + " байт";
	}

	// Выход из DFU: указатель на начало программы и DNLOAD нулевой длины
	public String leaveDfuMode() {
		// Needs no file: it jumps to the first element's address or to FLASH_START.
		if (usb == null || usb.getUsbDevice() == null) return "-1:Устройство DFU не подключено";
		int address = elements != null ? elements.get(0).address : FLASH_START;
		// A zero-length DNLOAD with block 0 starts the jump to the program.
		if (!toIdle() || !setAddress(address)
				|| usb.controlTransfer(REQUEST_OUT, DFU_DNLOAD, 0, null, 0, USB_TIMEOUT) < 0)
			return "-1:Ошибка выхода из режима DFU";
		// загрузчик переходит в dfuMANIFEST и запускает программу; ответа может уже не быть
		getStatus();
		statusMsg("Платформа вышла из режима DFU");
		return "1:Платформа вышла из режима DFU";
	}

	private String checkReady() {
		if (elements == null) return "-1:Файл прошивки не выбран";
		if (usb == null || usb.getUsbDevice() == null) return "-1:Устройство DFU не подключено";
		return null;
	}

	private int totalSize() {
		int total = 0;
		for (Element element : elements) total += element.data.length;
		return total;
	}

	// {bStatus, bState}, null если нет ответа; ждём bwPollTimeout
	private int[] getStatus() {
		byte[] answer = new byte[6];
		if (usb.controlTransfer(REQUEST_IN, DFU_GETSTATUS, 0, answer, 6, USB_TIMEOUT) < 6) return null;
		// bwPollTimeout is 3 bytes, little-endian, at bytes 1..3; bState is at byte 4.
		int pollTimeout = (answer[1] & 0xFF) | (answer[2] & 0xFF) << 8 | (answer[3] & 0xFF) << 16;
		try {
			// Blocks the calling thread for as long as the device asks.
			Thread.sleep(pollTimeout);
		} catch (InterruptedException e) {
			return null;
		}
		return new int[]{answer[0] & 0xFF, answer[4] & 0xFF};
	}

	// Приводим загрузчик в dfuIDLE: после ошибки CLRSTATUS, иначе ABORT
	private boolean toIdle() {
		int[] status = getStatus();
		if (status == null) return false;
		if (status[1] == STATE_DFU_IDLE) return true;
		// dfuERROR is left only with CLRSTATUS; every other state is left with ABORT.
		int request = status[1] == STATE_DFU_ERROR ? DFU_CLRSTATUS : DFU_ABORT;
		if (usb.controlTransfer(REQUEST_OUT, request, 0, null, 0, USB_TIMEOUT) < 0) return false;
		status = getStatus();
		return status != null && status[1] == STATE_DFU_IDLE;
	}

	private boolean setAddress(int address) {
		// Little-endian address: 0x08000000 is sent as 21 00 00 00 08.
		return command(new byte[]{CMD_SET_ADDRESS, (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)});
	}

	private boolean command(byte[] data) {
		return download(0, data);
	}

	// DNLOAD и опрос состояния, пока загрузчик выполняет (dfuDNBUSY)
	private boolean download(int blockNum, byte[] data) {
		if (usb.controlTransfer(REQUEST_OUT, DFU_DNLOAD, blockNum, data, data.length, USB_TIMEOUT) != data.length) return false;
		int[] status;
		do {
			status = getStatus();
			if (status == null) return false;
		} while (status[1] == STATE_DFU_DNBUSY);
		// A block counts as written only with status OK and the device back in dfuDNLOAD_IDLE.
		return status[0] == STATUS_OK && status[1] == STATE_DFU_DNLOAD_IDLE;
	}

	private void statusMsg(final String msg) {
		// The listener is copied when the message is posted, so a later setListener does not
		// change who gets it; with no listener the message is dropped.
		final DfuListener l = listener;
		if (l == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() { l.onStatusMsg(msg); }
		});
	}

	private void statusVal(final int val) {
		final DfuListener l = listener;
		if (l == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() { l.onStatusVal(val); }
		});
	}
}
