/*
 * Checks Func.sendData against a local HTTP server that echoes each request's path, query and
 * body, with the system property normebex.server pointing Func at that server. The property is
 * cleared in finally, so later tests see no override.
 */
package com.normebex.app;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {

    @Test
    public void sendDataPostsToTheServerSettingAndReturnsTheBodyOrEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The reply is the URI, a space and the decoded body, e.g. "/admin/server
            // action=data".
            byte[] reply = (exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        String server = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("normebex.server", server);
        try {
            FormBody form = new FormBody.Builder().add("action", "data").build();
            assertEquals("/admin/server action=data", Func.sendData(form));
            // Given a full URL, its path and query arrive at the configured local server rather
            // than at the URL's own host.
            assertEquals("/admin/basket_home?a=1 action=data", Func.sendData(form, "https://www.store.example/admin/basket_home?a=1"));
            http.stop(0);
            // With the server stopped, the failed request yields an empty string instead of an
            // exception.
            assertEquals("", Func.sendData(form));
        } finally {
            System.clearProperty("normebex.server");
        }
    }
}
