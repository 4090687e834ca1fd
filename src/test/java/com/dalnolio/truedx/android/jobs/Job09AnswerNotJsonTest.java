package com.dalnolio.truedx.android.jobs;

import static com.dalnolio.truedx.android.jobs.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.TrueDXHost;

/** Job 9 with a server that answers with a page that is no JSON: the check tells and closes. */
@RunWith(RobolectricTestRunner.class)
public class Job09AnswerNotJsonTest {

    @Test
    public void anAnswerThatIsNoJsonToastsAndCloses() throws Exception {
        TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:09:03", false);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Service unavailable".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty("truedx.firmware.server", "http://127.0.0.1:" + server.getAddress().getPort());

        Activity update = settingsRow(tapReceiver(), 0);
        until(update::isFinishing, 20000);
        assertEquals("Error on checking new Firmware. Please make sure you turn on Network", ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }
}
