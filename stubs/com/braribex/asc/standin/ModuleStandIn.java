/*
 * Serves a text protocol on a loopback TCP port: start binds with address reuse and runs a daemon
 * acceptor thread, which gives each accepted link its own daemon session thread. A session takes
 * each read of up to 200 bytes as one request, records it for requests(), writes the reply from
 * answer and closes the link after "at+disc". answer is synchronized, so links that share the
 * public state fields change it one request at a time, and any parse or index failure inside it
 * comes back as "ERROR-1". stop closes the listener, which ends the acceptor, and closes every
 * open link with a zero linger so it is reset rather than shut down gracefully.
 */
package com.braribex.asc.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ASC suspension module (a device, not rebuilt here): listens on loopback and
 * answers the module's "at+" requests from its own state. One read is one request, and each reply
 * is "OK" plus a parameter or "ERROR-n" without a line terminator.
 *
 * Run: java ModuleStandIn [port] [pin], 25000 and 1234 by default.
 */
public class ModuleStandIn {

    /** Ride-height and level values are kept as the unsigned bytes the module sends. */
    public String pin;
    public String carName = "ASC DEMO";
    public String firmware = "FW:3.6,HW:2";
    public int frontMax = 80, frontMin = 256 - 80, rearMax = 80, rearMin = 256 - 80;
    public final int[][] slots = new int[4][2];
    public final String[] carProfileNames = {"COMFORT", "AUTO", "DYNAMIC", "EFFICIENCY", "INDIVIDUAL"};
    public final int[] carProfileStatus = {1, 1, 1, 0, 2};
    public final int[][] carProfileValues = new int[5][2];
    /** Drive Select mode (at+carprofile1) and the car profile the car has selected in it. */
    public boolean carProfileMode = false;
    public int selectedCarProfile = 1;
    /** 0 off, 1 on, 2 and up a bypass mode that the car holds. */
    public int bypass = 1;
    public int speed = 0, speedStatus = 0;
    public final int[] current = new int[2];
    public int showModeStatus = 0;
    public final int[] showModeValues = new int[2];
    public final int[] level = new int[2];
    public final String[] optionNames = {"Launch", "Lift", "Service"};
    public final int[] optionStatus = {0, 1, 2};
    /** An option that is not writable keeps its status and answers with it. */
    public final boolean[] optionWritable = {true, false, true};

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;

    public ModuleStandIn(String pin) {
        this.pin = pin;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25000;
        ModuleStandIn module = new ModuleStandIn(args.length > 1 ? args[1] : "1234");
        module.start(port);
        System.out.println("ASC module stand-in listening on 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE);
    }

    public void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread session = new Thread(() -> serve(client), "module-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "module-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops answering: the listening socket closes and every open link is reset. */
    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                if (!client.isClosed()) {
                    client.setSoLinger(true, 0);
                    client.close();
                }
            }
            clients.clear();
        }
    }

    /** Every request received so far, in order, as sent ("at+alive"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(Socket client) {
        byte[] buffer = new byte[200];
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int length;
            while ((length = in.read(buffer)) > 0) {
                String request = new String(buffer, 0, length, StandardCharsets.US_ASCII);
                requests.add(request);
                out.write(answer(request).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (request.equals("at+disc")) {
                    client.close();
                }
            }
        } catch (IOException closed) {
            // the link is gone
        }
    }

    private static final Pattern REQUEST = Pattern.compile("at\\+([a-z]+)(.*)");

    /** Answers one request from the state and applies what it writes. */
    public synchronized String answer(String request) {
        Matcher m = REQUEST.matcher(request);
        if (!m.matches()) {
            return "ERROR-1";
        }
        String command = m.group(1);
        String param = m.group(2);
        try {
            switch (command) {
                case "pw":
                    return param.equals(pin) ? "OK" + carName : "ERROR-4";
                case "chpw":
                    if (!param.matches("[0-9]{4}")) {
                        return "ERROR-4";
                    }
                    pin = param;
                    return "OK";
                case "version":
                    return "OK" + firmware;
                case "max":
                    return "OK" + frontMax + "," + frontMin + "," + rearMax + "," + rearMin;
                case "show": {
                    int[] slot = slots[Integer.parseInt(param)];
                    return "OK" + slot[0] + "," + slot[1];
                }
                case "save":
                    return save(numbers(param, 3));
                case "carprofile":
                    if (param.endsWith("?")) {
                        int i = Integer.parseInt(param.substring(0, param.length() - 1)) - 1;
                        return "OK" + carProfileNames[i] + "," + carProfileStatus[i] + ","
                                + carProfileValues[i][0] + "," + carProfileValues[i][1];
                    }
                    carProfileMode = flag(param);
                    return "OK";
                case "speedbp":
                    if (param.equals("?")) {
                        return "OK" + speed + "," + speedStatus;
                    }
                    int[] speedValues = numbers(param.substring(1), 2);
                    speed = speedValues[0];
                    speedStatus = speedValues[1];
                    return "OK";
                case "alive":
                    return "OK" + bypass + "," + (carProfileMode ? selectedCarProfile : 0) + "," + showModeStatus;
                case "bypass":
                    boolean on = flag(param);
                    if (bypass < 2) {
                        // modes 2 and up are the car's own, which the app can't switch
                        bypass = on ? 1 : 0;
                    }
                    return "OK";
                case "set": {
                    int[] values = numbers(param, 2);
                    current[0] = values[0];
                    current[1] = values[1];
                    return "OK";
                }
                case "sm":
                    return showMode(param);
                case "level":
                    if (param.equals("?")) {
                        return "OK" + level[0] + "," + level[1];
                    }
                    int[] levelValues = numbers(param, 2);
                    level[0] = levelValues[0];
                    level[1] = levelValues[1];
                    return "OK";
                case "opt":
                    return option(param);
                case "disc":
                    return "OK";
                default:
                    return "ERROR-1";
            }
        } catch (RuntimeException malformed) {
            return "ERROR-1";
        }
    }

    /** Slots 0..3 are the app profiles, 4..8 the car profiles 1..5; values stay inside the limits. */
    private String save(int[] values) {
        int slot = values[0];
        if (!withinLimits(values[1], frontMin, frontMax) || !withinLimits(values[2], rearMin, rearMax)) {
            return "ERROR-2";
        }
        int[] target = slot < 4 ? slots[slot] : carProfileValues[slot - 4];
        target[0] = values[1];
        target[1] = values[2];
        return "OK";
    }

    /** Show mode can't be changed in state 2, nor set to values outside the limits. */
    private String showMode(String param) {
        if (param.equals("?")) {
            return "OK" + showModeStatus + "," + showModeValues[0] + "," + showModeValues[1];
        }
        int[] values = numbers(param, 3);
        if (showModeStatus == 2 || (values[0] == 1
                && (!withinLimits(values[1], frontMin, frontMax) || !withinLimits(values[2], rearMin, rearMax)))) {
            return "ERROR-3";
        }
        showModeStatus = values[0];
        showModeValues[0] = values[1];
        showModeValues[1] = values[2];
        return "OK";
    }

    private String option(String param) {
        boolean read = param.endsWith("?");
        int i = Integer.parseInt(param.substring(0, param.indexOf(read ? '?' : '='))) - 1;
        if (!read && optionWritable[i] && optionStatus[i] <= 1) {
            optionStatus[i] = flag(param.substring(param.indexOf('=') + 1)) ? 1 : 0;
        }
        return "OK" + optionNames[i] + "," + optionStatus[i];
    }

    /** Compares signed: the bytes 128..255 stand for -128..-1. */
    private static boolean withinLimits(int value, int min, int max) {
        int signed = value > 127 ? value - 256 : value;
        return signed >= (min > 127 ? min - 256 : min) && signed <= (max > 127 ? max - 256 : max);
    }

    private static boolean flag(String value) {
        if (!value.equals("0") && !value.equals("1")) {
            throw new IllegalArgumentException(value);
        }
        return value.equals("1");
    }

    private static int[] numbers(String param, int count) {
        String[] parts = param.split(",");
        if (parts.length != count) {
            throw new IllegalArgumentException(param);
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
