package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dalnolio.truedx.android.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.TrueDXHost;

/** Steps the firmware tests share: reaching a screen as a user does, and waiting on the app. */
final class FirmwareSteps {
    private FirmwareSteps() {}

    /** Runs the main looper in 50 ms steps (Volley and AsyncTask work on their own threads) until done. */
    static void until(BooleanSupplier done, long limitMs) throws InterruptedException {
        for (long t = 0; t < limitMs && !done.getAsBoolean(); t += 50) {
            TrueDXHost.idle(50);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts a server on 127.0.0.1 that answers each request with the text for its query, and points the app at it. */
    static HttpServer answering(Function<String, String> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty("truedx.firmware.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Launches the app, taps the listed receiver and returns the screen the app opens. */
    static Activity tapReceiver() throws Exception {
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        return tapListed(launcher);
    }

    /** Taps the first receiver the launcher lists and returns the screen the app opens. */
    static Activity tapListed(Activity launcher) throws Exception {
        until(() -> ((ListView) launcher.findViewById(R.id.devicesListView)).getChildCount() > 0, 5000);
        click(launcher.findViewById(R.id.devicesListView), 0);
        until(() -> shadowOf(launcher).peekNextStartedActivity() != null, 10000);
        return TrueDXHost.startedActivity(launcher);
    }

    /** From Home: menu Settings, then the given row; returns the screen it opens. */
    static Activity settingsRow(Activity home, int row) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menumain_setting);
        Activity settings = TrueDXHost.startedActivity(home);
        click(settings.findViewById(R.id.settingListView), row);
        return TrueDXHost.startedActivity(settings);
    }

    /** Taps the button and answers the file picker it opens with the file. */
    static void pick(Activity screen, int button, File file) {
        screen.findViewById(button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The connected receiver's chip key as the app names it to the server (its heartbeat's key in hex). */
    static String appKey(byte[] key) {
        StringBuilder s = new StringBuilder();
        for (byte b : key) s.append(String.format("%02X", b));
        return s.toString();
    }

    static byte[] image(int size, int seed) {
        byte[] b = new byte[size];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    /** AES-128 ECB over whole 16-byte blocks, as chip images are kept. */
    static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
