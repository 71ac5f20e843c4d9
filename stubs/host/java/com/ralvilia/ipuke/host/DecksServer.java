// Stand-in for the game's decks server (which cannot be had): a small HTTP server on 127.0.0.1 that serves
// the decks, products, receipts and icons of CONTRACTS.md from its own data in stubs/decks-server/.
package com.ralvilia.ipuke.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decks server on an ephemeral port of 127.0.0.1. Data is read at start from decks.json (every deck with
 * its cards) and products.json (sku -> deck id; those decks are sold, the others are free), icons are read
 * from icons/ on each request. Receipts verify only with the store's public key given to start().
 */
public class DecksServer {

    /** Data folder: stubs/decks-server under the project folder (Maven's basedir, else the working folder). */
    public static final File DATA = new File(System.getProperty("basedir", "."), "stubs/decks-server");

    private final Gson mGson = new Gson();
    private final Map<Long, JsonObject> mDecks = new LinkedHashMap<>();
    private final Map<String, JsonObject> mProducts = new LinkedHashMap<>();
    private PublicKey mReceiptKey;
    private HttpServer mServer;

    /** Starts a server whose receipts must be signed with the private key of receiptKey. */
    public static DecksServer start(PublicKey receiptKey) throws IOException {
        DecksServer server = new DecksServer();
        server.mReceiptKey = receiptKey;
        for (JsonElement deck : read("decks.json")) {
            server.mDecks.put(deck.getAsJsonObject().get("id").getAsLong(), deck.getAsJsonObject());
        }
        for (JsonElement product : read("products.json")) {
            server.mProducts.put(product.getAsJsonObject().get("sku").getAsString(), product.getAsJsonObject());
        }
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    server.route(exchange);
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                        | NullPointerException | NumberFormatException e) {
                    server.reply(exchange, 400, "{\"error\":\"malformed request\"}");
                } finally {
                    exchange.close();
                }
            }
        });
        server.mServer.start();
        return server;
    }

    private static JsonArray read(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(DATA, name).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** The address the app's https://decks-api.example prefix is rewritten to, e.g. http://127.0.0.1:40123 */
    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.startsWith("/icons/")) {
            File icon = new File(DATA, "icons/" + path.substring("/icons/".length()));
            if (path.indexOf('/', "/icons/".length()) >= 0 || !icon.isFile()) {
                reply(exchange, 404, "{\"error\":\"no such icon\"}");
                return;
            }
            byte[] png = Files.readAllBytes(icon.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        } else if (method.equals("GET") && path.equals("/v1/decks")) {
            JsonArray free = new JsonArray();
            for (JsonObject deck : mDecks.values()) {
                if (!isSold(deck)) {
                    free.add(deck);
                }
            }
            reply(exchange, 200, mGson.toJson(free));
        } else if (method.equals("GET") && path.equals("/v1/products")) {
            JsonArray products = new JsonArray();
            for (String sku : mProducts.keySet()) {
                JsonObject product = product(sku);
                product.getAsJsonObject("object").remove("cards");
                products.add(product);
            }
            reply(exchange, 200, mGson.toJson(products));
        } else if (method.equals("POST") && path.equals("/v1/decks/updates")) {
            JsonArray updates = new JsonArray();
            for (JsonElement owned : body(exchange).getAsJsonObject().getAsJsonArray("decks")) {
                JsonObject deck = mDecks.get(owned.getAsJsonObject().get("id").getAsLong());
                if (deck != null && deck.get("version").getAsInt() > owned.getAsJsonObject().get("version").getAsInt()) {
                    updates.add(deck);
                }
            }
            reply(exchange, 200, mGson.toJson(updates));
        } else if (method.equals("POST") && path.equals("/v1/google_receipts")) {
            JsonObject receipt = body(exchange).getAsJsonObject();
            int status = check(receipt);
            if (status == 200) {
                reply(exchange, 200, mGson.toJson(product(sku(receipt))));
            } else {
                reply(exchange, status, status == 404 ? "{\"error\":\"no such product\"}" : "{\"error\":\"receipt refused\"}");
            }
        } else if (method.equals("POST") && path.equals("/v1/google_receipts/restore")) {
            JsonArray decks = new JsonArray();
            for (JsonElement receipt : body(exchange).getAsJsonArray()) {
                if (check(receipt.getAsJsonObject()) == 200) {
                    decks.add(product(sku(receipt.getAsJsonObject())).get("object"));
                }
            }
            reply(exchange, 200, mGson.toJson(decks));
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private boolean isSold(JsonObject deck) {
        for (JsonObject product : mProducts.values()) {
            if (product.get("deck").getAsLong() == deck.get("id").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    /** ProductPackageDto form of a product, with a copy of its whole deck. */
    private JsonObject product(String sku) {
        JsonObject source = mProducts.get(sku);
        JsonObject product = new JsonObject();
        product.addProperty("store_item_id", sku);
        product.add("type", source.get("type"));
        product.add("object", mDecks.get(source.get("deck").getAsLong()).deepCopy());
        return product;
    }

    /**
     * 200 when the receipt is a paid purchase of a product of this server; 403 when its signature does not
     * verify or its purchaseState is not 0; 404 when it names no product.
     */
    private int check(JsonObject receipt) {
        if (!verifies(receipt)) {
            return 403;
        }
        if (!mProducts.containsKey(sku(receipt))) {
            return 404;
        }
        JsonElement state = signedData(receipt).get("purchaseState");
        return state == null || state.getAsInt() == 0 ? 200 : 403;
    }

    private static JsonObject signedData(JsonObject receipt) {
        return JsonParser.parseString(receipt.get("signedData").getAsString()).getAsJsonObject();
    }

    /** The productId of the purchase the store signed. */
    private static String sku(JsonObject receipt) {
        return signedData(receipt).get("productId").getAsString();
    }

    /** True when the receipt's signature is the store's SHA1withRSA signature over its signedData. */
    private boolean verifies(JsonObject receipt) {
        JsonElement signedData = receipt.get("signedData");
        JsonElement signature = receipt.get("signature");
        if (signedData == null || signature == null || signedData.isJsonNull() || signature.isJsonNull()) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mReceiptKey);
            verifier.update(signedData.getAsString().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature.getAsString()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] bytes = in.readAllBytes();
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
