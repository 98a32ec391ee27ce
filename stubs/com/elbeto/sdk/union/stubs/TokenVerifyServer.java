/*
 * Stand-in for the union server's token check: an HTTP server on verifyUrl of usdk_params.json
 * that gives a uid and token made from account when account and accountSign are both there.
 */
package com.elbeto.sdk.union.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenVerifyServer {

    public static HttpServer start() throws IOException, JSONException {
        try (InputStream in = TokenVerifyServer.class.getResourceAsStream("/usdk_params.json")) {
            URL url = new URL(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("verifyUrl"));
            HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            server.createContext(url.getPath(), TokenVerifyServer::verify);
            server.start();
            return server;
        }
    }

    private static void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String account = form.getOrDefault("account", "");
        String accountSign = form.getOrDefault("accountSign", "");
        JSONObject resp = new JSONObject();
        try {
            if (account.isEmpty() || accountSign.isEmpty()) {
                resp.put("code", 1).put("msg", "account or accountSign is empty");
            } else {
                String token = UUID.nameUUIDFromBytes((account + "|" + accountSign).getBytes(StandardCharsets.UTF_8)).toString();
                resp.put("code", 0).put("msg", "ok").put("data", new JSONObject().put("uid", "jolo_" + account).put("token", token));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
