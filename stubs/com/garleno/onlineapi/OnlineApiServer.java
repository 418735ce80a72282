/*
 * Stand-in for the Online API ad server, which can't be had here: a small HTTP server on
 * 127.0.0.1. It answers a POST to /online with, for each requested ad unit, the ads of an inventory
 * file whose image dimensions match the unit's, and counts the GETs of their click URLs.
 */
package com.garleno.onlineapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server listens on a loopback port that the system picks, so callers take the address from
 * url() after construction and call stop() when done. Each ad in an answer is a fresh copy of its
 * inventory entry with impression and click URLs added under the same base, so the loaded
 * inventory stays unchanged. A request that fails to parse or lacks a field gets a 400 carrying
 * the exception text.
 */
public class OnlineApiServer {
    public static final File INVENTORY = new File("stubs/com/garleno/onlineapi/inventory.json");

    private final HttpServer server;
    private final JSONArray inventory;
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    public OnlineApiServer(File inventoryFile) throws Exception {
        inventory = new JSONArray(new String(Files.readAllBytes(inventoryFile.toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/online", exchange -> {
            try {
                reply(exchange, 200, answer(new JSONObject(read(exchange.getRequestBody()))));
            } catch (Exception e) {
                reply(exchange, 400, e.toString());
            }
        });
        server.createContext("/click/", exchange -> {
            clicks.merge(exchange.getRequestURI().getPath().substring("/click/".length()), 1, Integer::sum);
            reply(exchange, 200, "ok");
        });
        server.start();
    }

    /** The URL to post ad requests to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/online";
    }

    /** How often the click URL of the inventory's ad with this id was fetched. */
    public int clicks(String adId) {
        return clicks.getOrDefault(adId, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(JSONObject request) throws Exception {
        String base = url().replace("/online", "");
        JSONArray units = new JSONArray();
        JSONArray requested = request.getJSONArray("ad_units");
        for (int i = 0; i < requested.length(); i++) {
            JSONObject unit = requested.getJSONObject(i);
            String dimensions = unit.getJSONObject("ad_properties").getString("image_dimensions");
            JSONArray ads = new JSONArray();
            for (int j = 0; j < inventory.length(); j++) {
                JSONObject ad = new JSONObject(inventory.getJSONObject(j).toString());
                if (ad.getJSONObject("creatives").getString("image_dimensions").equals(dimensions)) {
                    String id = ad.getString("id");
                    ad.put("tracking_urls", new JSONObject()
                            .put("impression_url", base + "/impression/" + id)
                            .put("click_url", base + "/click/" + id));
                    ads.put(ad);
                }
            }
            units.put(new JSONObject().put("ad_unit_id", unit.getString("ad_unit_id")).put("ads", ads));
        }
        return new JSONObject().put("ad_units", units).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
