// Stand-in for the serial-manager service and the board behind it (STM32 controller, DSP, DAC),
// which can't be had here. It takes each command line broadcast on kg.serial.manager.send and
// answers on kg.serial.manager.receive with the extras key and value, as the service does.
// The board's registers are kept as "DEV BLOCK POINT" -> value, loaded from a text file (a line
// each: DEV BLOCK POINT VALUE…) and written by SET; RESBUT rows are kept as "RESBUT BLOCK INDEX".
// Every request and answer is logged. On SET DFU MODE the board restarts into its USB bootloader.
package ru.dalbedor.dalbedor_c12.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerialManager extends BroadcastReceiver {
    private static final String ACTION_SEND = "kg.serial.manager.send";
    private static final String ACTION_RECEIVE = "kg.serial.manager.receive";
    private static final String EMPTY_ROW = "4444 0 0";

    private final Context context;
    private final Map<String, String> registers = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private SerialManager(Context context) {
        this.context = context;
    }

    public static SerialManager install(Context context, File registerFile) throws IOException {
        SerialManager board = new SerialManager(context);
        for (String line : Files.readAllLines(registerFile.toPath())) {
            String[] t = line.trim().split("\\s+", 4);
            if (t.length == 4 && !line.startsWith("#")) {
                board.registers.put(t[0] + " " + t[1] + " " + t[2], t[3]);
            }
        }
        context.registerReceiver(board, new IntentFilter(ACTION_SEND));
        return board;
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public String get(String register) {
        return registers.get(register);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String data = intent.getStringExtra("data");
        log.add("> " + data);
        String[] t = data.trim().split("\\s+");
        if (t[0].equals("STATUS")) {
            reply(t[1], "READY");
        } else if (t[0].equals("GET") && t.length == 4) {
            get(t[1], t[2], t[3]);
        } else if (t[0].equals("SET")) {
            set(t);
        }
    }

    private void get(String dev, String block, String point) {
        switch (dev) {
            case "VERSION":
            case "BASEVER":
                for (Map.Entry<String, String> e : registers.entrySet()) {
                    if (e.getKey().startsWith(dev + " " + block + " ")) {
                        reply(block + " " + e.getKey().split(" ")[2], e.getValue());
                    }
                }
                break;
            case "SETTINGS":
                if (registers.containsKey(dev + " " + block + " " + point)) {
                    reply(block, point + " " + registers.get(dev + " " + block + " " + point));
                }
                break;
            case "RESBUT":
                String row = registers.get(dev + " " + block + " " + Integer.parseInt(point));
                reply(block, row == null ? EMPTY_ROW : row);
                break;
            default:
                if (registers.containsKey(dev + " " + block + " " + point)) {
                    reply(block + " " + point, registers.get(dev + " " + block + " " + point));
                }
        }
    }

    private void set(String[] t) {
        if (t[1].equals("DEFAULT") || t[t.length - 1].equals("DEFAULT")) {
            reply("410", "READY");
        } else if (t[1].equals("WRITE")) {
            reply("411", "READY");
        } else if (t[1].equals("DFU")) {
            DfuBootloader.attach(context);
        } else if (t[1].equals("RESBUT")) {
            String row = String.join(" ", Arrays.copyOfRange(t, 3, t.length));
            int i = 0;
            while (registers.containsKey("RESBUT " + t[2] + " " + i)
                    && !registers.get("RESBUT " + t[2] + " " + i).split(" ")[0].equals(t[3])) {
                i++;
            }
            registers.put("RESBUT " + t[2] + " " + i, row);
        } else if (t.length >= 5) {
            registers.put(t[1] + " " + t[2] + " " + t[3], String.join(" ", Arrays.copyOfRange(t, 4, t.length)));
        }
    }

    private void reply(String key, String value) {
        log.add("< " + key + " / " + value);
        context.sendBroadcast(new Intent(ACTION_RECEIVE).putExtra("key", key).putExtra("value", value));
    }
}
