/*
 * Tests Dfu directly: SetFileName checks a DfuSe file, and verify, massErase and program run
 * against the memory of ShadowDfuConnection. Every call returns a "code:message" string, and the
 * tests split it on ':' to read the code. dfuFile builds the files used here and in
 * DfuScreensTest.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import ru.dalbedor.dalbedor_c12.standin.DfuBootloader;
import ru.dalbedor.dalbedor_c12.standin.ShadowDfuConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuConnection.class)
public class DfuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A DfuSe file with one target holding one element. */
    static byte[] dfuFile(int address, byte[] data) {
        // Sizes follow the DfuSe layout: an 11-byte prefix, a 274-byte target prefix, an 8-byte
        // element header, then the data; the size field excludes the 16-byte suffix. With 3000
        // bytes of data that is 3293, and the file is 3309 bytes.
        int imageSize = 11 + 274 + 8 + data.length;
        // DfuSe fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(imageSize + 16).order(ByteOrder.LITTLE_ENDIAN);
        // The prefix holds "DfuSe", version 1, the image size and one target.
        b.put("DfuSe".getBytes()).put((byte) 1).putInt(imageSize).put((byte) 1);
        // The target prefix holds "Target", alternate setting 0, the named flag, a 255-byte name
        // left as zeros, the target size (element header plus data) and one element.
        b.put("Target".getBytes()).put((byte) 0).putInt(1).put(new byte[255]).putInt(8 + data.length).putInt(1);
        b.putInt(address).putInt(data.length).put(data);
        // The suffix gives device 0xFFFF, then product 0xDF11, then vendor 0x0483, then DFU
        // version 0x011A, in the suffix's order.
        b.putShort((short) 0xFFFF).putShort((short) 0xDF11).putShort((short) 0x0483).putShort((short) 0x011A);
        // The suffix length 16 includes the CRC written next.
        b.put("UFD".getBytes()).put((byte) 16);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        // The complement of java.util.zip.CRC32 over every earlier byte is the value the file
        // check below accepts.
        return b.putInt((int) ~crc.getValue()).array();
    }

    /**
     * Writes the content to a fresh temporary file and returns the result string of SetFileName.
     */
    private String load(Dfu dfu, byte[] content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        return dfu.SetFileName(file.getPath());
    }

    @Test
    public void setFileNameChecksTheDfuSeFile() throws Exception {
        Dfu dfu = new Dfu(0x483, 0xDF11);
        // Before any file is loaded, program returns code -1.
        assertEquals("-1", dfu.program().split(":")[0]);

        byte[] file = dfuFile(0x08000000, new byte[3000]);
        // The message reports the 3000 bytes of element data, not the size of the file.
        assertEquals("1:Файл прошивки проверен, 3000 байт\n", load(dfu, file));
        // Offset 400 lies 107 bytes into the zero data, which starts at offset 293, so the CRC no
        // longer matches.
        file[400] = 1;
        assertEquals("-1:Неверная контрольная сумма файла\n", load(dfu, file));
        // After the failed load, massErase also returns code -1.
        assertEquals("-1", dfu.massErase().split(":")[0]);
        // A Dfu built with product 0xDF12 returns -1 for an empty file.
        assertEquals("-1", new Dfu(0x483, 0xDF12).SetFileName(tmp.newFile().getPath()).split(":")[0]);
    }

    @Test
    public void programReportsProgressAndVerifyStopsOnTheWrittenImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Wires Usb as the app does (manager, listener, receiver for attach broadcasts, then a
        // permission request for the VID and PID) before the bootloader device is attached.
        Usb usb = new Usb(context);
        usb.setUsbManager((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.setOnUsbChangeListener(() -> { });
        context.registerReceiver(usb.getmUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        usb.requestPermission(context, 0x483, 0xDF11);
        DfuBootloader.attach(context);
        // Runs what the attach posted to the main looper before Dfu is used.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] image = new byte[5000];
        new Random().nextBytes(image);
        Dfu dfu = new Dfu(0x483, 0xDF11);
        dfu.setUsb(usb);
        List<Integer> values = new ArrayList<>();
        dfu.setListener(new Dfu.DfuListener() {
            @Override public void onStatusMsg(String msg) { }
            // Progress values must arrive on the main thread.
            @Override public void onStatusVal(int msg) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                values.add(msg);
            }
        });
        // The element is placed at 0x08010000, not at the start of flash.
        load(dfu, dfuFile(0x08010000, image));

        // With the file loaded, verify returns code 1 here, before the erase.
        assertEquals("1:Прошивка проверена\n", dfu.verify());
        assertEquals("1:Память стёрта", dfu.massErase());
        assertEquals("1:Прошивка записана, 5000 байт", dfu.program());
        // Progress values are posted, so they are collected only after the looper is idled; the
        // test expects exactly 40, 81, 100 and 400.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(40, 81, 100, 400), values);
        assertArrayEquals(image, ShadowDfuConnection.read(0x08010000, 5000));
        // After programming, verify returns code 0.
        assertEquals("0", dfu.verify().split(":")[0]);
    }
}
