/*
 * Stand-in for the publisher's content and sign-in server: a small static HTTP server on
 * localhost that serves a folder of sample content (the OPDS feed, its editions, covers, promos
 * and search results) as it is, and answers the publisher's sign-in and subscription endpoints
 * under /auth/ (sign_in, renew_token, verify_subscription, edition_credentials, sign_out) in the
 * XML the app's PugpigAuthorisation reads.
 *
 * It refuses every sign-in (not a subscriber). Only a test's own call to setAccount makes it
 * accept one account: then sign-in gives a token, verification says "active" and edition
 * credentials are handed out; after a test's call to setSubscriptionExpired the account still
 * signs in, but its subscription is inactive and edition credentials are refused as
 * "SubscriptionExpired". Files under /feed/paid/ are the paid editions: they need those
 * credentials (HTTP Basic), so without them every request gets 401. The store endpoint
 * (store_credentials, where the app exchanges a store receipt for credentials) refuses every
 * receipt, as no store purchase can be verified here.
 *
 * Run by hand: java com.altero.pugpig.stubs.ContentServer [port [folder]]
 * (defaults 8765 and stubs/content, relative to the project folder).
 */
package com.altero.pugpig.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContentServer {

    /** Files below this path belong to paid editions and need the edition credentials. */
    public static final String PAID_PATH = "/feed/paid/";

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("xml", "application/atom+xml");
        MIME_TYPES.put("atom", "application/atom+xml");
        MIME_TYPES.put("opf", "application/opf");
        MIME_TYPES.put("ncx", "application/x-dtbncx+xml");
        MIME_TYPES.put("epub", "application/epub+zip");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("manifest", "text/cache-manifest");
        MIME_TYPES.put("appcache", "text/cache-manifest");
        MIME_TYPES.put("html", "text/html; charset=utf-8");
        MIME_TYPES.put("htm", "text/html; charset=utf-8");
        MIME_TYPES.put("xhtml", "application/xhtml+xml");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("txt", "text/plain; charset=utf-8");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("mp3", "audio/mpeg");
    }

    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    // The one accepted account, set only by a test; null refuses every sign-in
    private String accountUser;
    private String accountPassword;
    private boolean subscriptionExpired;
    // Tokens handed out to the accepted account, and the HTTP Basic pair for the paid editions
    private final Set<String> tokens = new HashSet<String>();
    private String editionUser;
    private String editionPassword;

    /**
     * Serves the files below folder (the content folder, e.g. stubs/content).
     */
    public ContentServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Starts listening on localhost; port 0 picks a free port (see port()).
     */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().startsWith("/auth/")) {
                        handleAuth(exchange);
                    } else {
                        handleFile(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ContentServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : -1;
    }

    /** "http://localhost:PORT/", the root of the content folder. */
    public String baseURL() {
        return "http://localhost:" + port() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Makes the server accept this one account, with an active subscription (a test's own call);
     * null user refuses every sign-in again and drops the tokens handed out.
     */
    public synchronized void setAccount(String user, String password) {
        accountUser = user;
        accountPassword = password;
        subscriptionExpired = false;
        tokens.clear();
        if (user != null) {
            editionUser = "edition";
            editionPassword = UUID.randomUUID().toString();
        } else {
            editionUser = null;
            editionPassword = null;
        }
    }

    /**
     * Makes the accepted account's subscription expired (or active again); a test's own call.
     */
    public synchronized void setSubscriptionExpired(boolean expired) {
        subscriptionExpired = expired;
    }

    /*                       Files                       */

    private void handleFile(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            sendText(exchange, 405, "Method not allowed");
            return;
        }

        // Decided on the canonical path, so "..", "." or "//" neither leave the folder nor skip
        // the paid check
        String root = folder.getCanonicalPath();
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root + File.separator) || !file.isFile()) {
            sendText(exchange, 404, "Not found");
            return;
        }
        String path = file.getPath().substring(root.length()).replace(File.separatorChar, '/');

        if (path.startsWith(PAID_PATH) && !hasEditionCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Subscribers\"");
            sendText(exchange, 401, "Subscribers only");
            return;
        }

        // Whole seconds, as HTTP dates carry no more
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");

        Date since = parseHttpDate(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        if (since != null && modified <= since.getTime()) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }

        byte[] data = Files.readAllBytes(file.toPath());
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private synchronized boolean hasEditionCredentials(String authorization) {
        if (editionUser == null || authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(editionUser + ":" + editionPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot != -1 ? MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "application/octet-stream";
    }

    /*                       Sign-in endpoints                       */

    /**
     * Answers sign_in and renew_token with {@code <token>}, verify_subscription with
     * {@code <subscription state=...>}, edition_credentials with {@code <credentials>}, each or
     * {@code <error status message>}. Parameters come from the query and, for a POST, the form body.
     */
    private void handleAuth(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        if (exchange.getRequestMethod().equals("POST")) {
            parseQuery(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        }

        String endpoint = exchange.getRequestURI().getPath().substring("/auth/".length());
        String answer;
        synchronized (this) {
            String token = params.get("token");
            boolean signedIn = token != null && tokens.contains(token);

            if (endpoint.equals("sign_in")) {
                if (accountUser != null && accountUser.equals(params.get("user")) && accountPassword != null
                        && accountPassword.equals(params.get("password"))) {
                    answer = tokenAnswer();
                } else {
                    answer = "<error status=\"InvalidCredentials\" message=\"No subscription was found for these details.\"/>";
                }
            } else if (endpoint.equals("renew_token")) {
                if (signedIn) {
                    tokens.remove(token);
                    answer = tokenAnswer();
                } else {
                    answer = "<error status=\"InvalidToken\" message=\"Please sign in again.\"/>";
                }
            } else if (endpoint.equals("verify_subscription")) {
                answer = signedIn && !subscriptionExpired
                        ? "<subscription state=\"active\" message=\"Your subscription is active.\"/>"
                        : "<subscription state=\"inactive\" message=\"You have no active subscription.\"/>";
            } else if (endpoint.equals("edition_credentials")) {
                if (signedIn && subscriptionExpired) {
                    answer = "<credentials><error status=\"SubscriptionExpired\" message=\"Your subscription has ended.\"/></credentials>";
                } else if (signedIn && params.get("product_id") != null) {
                    answer = "<credentials><userid>" + editionUser + "</userid><password>" + editionPassword + "</password></credentials>";
                } else {
                    answer = "<credentials><error status=\"NotSignedIn\" message=\"Sign in with a subscription to read this edition.\"/></credentials>";
                }
            } else if (endpoint.equals("store_credentials")) {
                answer = "<credentials><error status=\"InvalidReceipt\" message=\"The store purchase could not be verified.\"/></credentials>";
            } else if (endpoint.equals("sign_out")) {
                if (token != null) {
                    tokens.remove(token);
                }
                answer = "<signedout/>";
            } else {
                sendText(exchange, 404, "Not found");
                return;
            }
        }

        byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private String tokenAnswer() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return "<token>" + token + "</token>";
    }

    private static void parseQuery(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals != -1 ? pair.substring(0, equals) : pair, "UTF-8");
            String value = equals != -1 ? URLDecoder.decode(pair.substring(equals + 1), "UTF-8") : "";
            params.put(name, value);
        }
    }

    /*                       Utilities                       */

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = (text + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long time) {
        return httpDateFormat().format(new Date(time));
    }

    private static Date parseHttpDate(String value) {
        try {
            return value != null ? httpDateFormat().parse(value) : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        ContentServer server = new ContentServer(folder);
        server.start(port);
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.baseURL());
    }
}
