// Stand-in for the STM32 system bootloader on USB (DFU 1.1 with ST's DfuSe extensions), which
// can't be had here: a Robolectric shadow of UsbDeviceConnection answering the control requests
// as the bootloader does. The board's flash (0x08000000..) outlives the connections; data blocks
// are written into it. Tests declare it with @Config(shadows = ShadowDfuConnection.class).
package ru.dalbedor.dalbedor_c12.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowDfuConnection {
    public static final int FLASH_START = 0x08000000;
    public static final int FLASH_SIZE = 512 * 1024;
    private static final int TRANSFER_SIZE = 2048;
    private static final int PAGE_SIZE = 2048;
    private static final byte[] flash = new byte[FLASH_SIZE];

    static {
        Arrays.fill(flash, (byte) 0xFF);
    }

    // requests
    private static final int DNLOAD = 1, UPLOAD = 2, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;
    // states
    private static final int DFU_IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5,
            MANIFEST_SYNC = 6, MANIFEST = 7, UPLOAD_IDLE = 9, DFU_ERROR = 10;
    // status codes
    private static final int OK = 0, ERR_TARGET = 1, ERR_CHECK_ERASED = 5, ERR_ADDRESS = 8, ERR_STALLEDPKT = 15;

    /**
     * This DFU state belongs to each connection object, so a new connection starts in dfuIDLE,
     * while the real bootloader keeps its state on the device between connections.
     */
    private int state = DFU_IDLE;
    private int status = OK;
    private int pollTimeout;
    private int addressPointer = FLASH_START;
    private int pendingBlock;
    private byte[] pending;

    /** The board's flash from address on, as the bootloader keeps it. */
    public static byte[] read(int address, int length) {
        synchronized (flash) {
            return Arrays.copyOfRange(flash, address - FLASH_START, address - FLASH_START + length);
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * This does nothing, so requests made after close are still answered, where the platform
     * releases the connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    /**
     * The request type, index and timeout are ignored: any direction or recipient is taken as a
     * DFU request to the interface, and no request ever times out.
     */
    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index,
                                               byte[] buffer, int offset, int length, int timeout) {
        switch (request) {
            case DNLOAD:
                if (length > 0 && (state == DFU_IDLE || state == DNLOAD_IDLE)) {
                    pendingBlock = value;
                    pending = Arrays.copyOfRange(buffer, offset, offset + length);
                    state = DNLOAD_SYNC;
                    return length;
                }
                if (length == 0 && state == DNLOAD_IDLE) {
                    state = MANIFEST_SYNC;
                    return 0;
                }
                return stall();
            case UPLOAD:
                return upload(value, buffer, offset, length);
            case GETSTATUS:
                if (length < 6) return stall();
                getStatus();
                buffer[offset] = (byte) status;
                buffer[offset + 1] = (byte) pollTimeout;
                buffer[offset + 2] = (byte) (pollTimeout >> 8);
                buffer[offset + 3] = (byte) (pollTimeout >> 16);
                buffer[offset + 4] = (byte) state;
                buffer[offset + 5] = 0;
                if (state == DNBUSY) state = status == OK ? DNLOAD_IDLE : DFU_ERROR;
                return 6;
            case CLRSTATUS:
                if (state != DFU_ERROR) return stall();
                state = DFU_IDLE;
                status = OK;
                return 0;
            case GETSTATE:
                buffer[offset] = (byte) state;
                return 1;
            case ABORT:
                if (state != DFU_IDLE && state != DNLOAD_SYNC && state != DNLOAD_IDLE
                        && state != MANIFEST_SYNC && state != UPLOAD_IDLE) return stall();
                state = DFU_IDLE;
                return 0;
            default:
                return stall();
        }
    }

    // A request out of turn: the device stalls and goes to dfuERROR
    private int stall() {
        state = DFU_ERROR;
        status = ERR_STALLEDPKT;
        return -1;
    }

    // The first GETSTATUS after a DNLOAD runs it (dfuDNBUSY); after a zero-length one the
    // bootloader manifests and starts the program at the address pointer: it leaves the bus.
    private void getStatus() {
        pollTimeout = 0;
        if (state == DNLOAD_SYNC) {
            state = DNBUSY;
            status = execute();
        } else if (state == MANIFEST_SYNC) {
            state = MANIFEST;
            DfuBootloader.leave();
        }
    }

    private int execute() {
        byte[] data = pending;
        if (pendingBlock == 0) {
            int command = data[0] & 0xFF;
            int address = data.length == 5 ? (data[1] & 0xFF) | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 24 : 0;
            if (command == 0x21 && data.length == 5) {
                if (!inFlash(address, 1)) return ERR_TARGET;
                addressPointer = address;
                return OK;
            }
            if (command == 0x41 && data.length == 1) {
                pollTimeout = 20;
                synchronized (flash) {
                    Arrays.fill(flash, (byte) 0xFF);
                }
                return OK;
            }
            if (command == 0x41 && data.length == 5) {
                if (!inFlash(address, 1)) return ERR_TARGET;
                pollTimeout = 5;
                int page = (address - FLASH_START) / PAGE_SIZE * PAGE_SIZE;
                synchronized (flash) {
                    Arrays.fill(flash, page, page + PAGE_SIZE, (byte) 0xFF);
                }
                return OK;
            }
            return ERR_STALLEDPKT;
        }
        if (pendingBlock == 1) return ERR_STALLEDPKT;
        long address = addressPointer + (long) (pendingBlock - 2) * TRANSFER_SIZE;
        if (!inFlash(address, data.length)) return ERR_ADDRESS;
        int at = (int) (address - FLASH_START);
        pollTimeout = 2;
        synchronized (flash) {
            for (int i = 0; i < data.length; i++) {
                if (flash[at + i] != (byte) 0xFF) return ERR_CHECK_ERASED;
            }
            System.arraycopy(data, 0, flash, at, data.length);
        }
        return OK;
    }

    // Block 0: the supported commands; blocks from 2: the memory from the address pointer
    private int upload(int block, byte[] buffer, int offset, int length) {
        if (state != DFU_IDLE && state != UPLOAD_IDLE) return stall();
        byte[] data;
        if (block == 0) {
            data = new byte[]{0x00, 0x21, 0x41};
        } else if (block >= 2) {
            long address = addressPointer + (long) (block - 2) * TRANSFER_SIZE;
            if (length > TRANSFER_SIZE || !inFlash(address, length)) return stall();
            data = read((int) address, length);
        } else {
            return stall();
        }
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        // a short frame ends the upload
        state = n < TRANSFER_SIZE ? DFU_IDLE : UPLOAD_IDLE;
        return n;
    }

    private static boolean inFlash(long address, int length) {
        return address >= FLASH_START && address + length <= FLASH_START + FLASH_SIZE;
    }
}
