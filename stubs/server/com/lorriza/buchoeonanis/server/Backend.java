// Stand-in for the app's backend (DESIGN.md): a small HTTP server over an in-memory H2 database.
// It answers as the http proxy that every *.example host is pointed at: a POST names a DBHandler
// method in its last path segment and carries its arguments as the form fields a0, a1, …; a GET
// serves a stored file, a PUT stores one.
package com.lorriza.buchoeonanis.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    // The classes whose public static String NAME(Req) methods answer the DBHandler method NAME.
    private static final Class<?>[] APIS = {CoreApi.class, CalendarApi.class, ManagerApi.class, SurveyApi.class,
            QnaApi.class, ContentApi.class, ParentApi.class, StaffApi.class, StartApi.class};

    private static Backend running;

    public final int port;
    public final File files;
    // Every request's host and path, so that a test can see what the app asked for.
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    private Backend() throws IOException {
        for (Class<?> api : APIS)
            for (Method m : api.getMethods())
                if (m.getReturnType() == String.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Req.class)
                    if (methods.put(m.getName(), m) != null)
                        throw new IllegalStateException("two handlers for " + m.getName());
        files = Files.createTempDirectory("backend-files").toFile();
        Db.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    // Starts the stand-in once and points the JVM's http proxy at it.
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            running = new Backend();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(running.port));
        }
        return running;
    }

    // Empties the tables and files and lays the seed anew.
    public void reset() {
        Db.reset();
        Store.clear(files);
        requests.clear();
        Push.sent.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestURI().getHost();
            requests.add((host == null ? "" : host) + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            String method = ex.getRequestMethod();
            if (method.equals("GET")) {
                byte[] body = Store.read(files, path);
                reply(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
            } else if (method.equals("PUT")) {
                Store.write(files, path, readAll(ex.getRequestBody()));
                reply(ex, 200, new byte[0]);
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Method m = methods.get(name);
                if (m == null) {
                    reply(ex, 404, ("no such method " + name).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Req req = new Req(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                String out = (String) m.invoke(null, req);
                reply(ex, 200, out.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> parseForm(String body) {
        Map<Integer, String> fields = new HashMap<Integer, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 2 || pair.charAt(0) != 'a')
                continue;
            fields.put(Integer.parseInt(pair.substring(1, eq)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        List<String> args = new ArrayList<String>();
        for (int i = 0; fields.containsKey(i); i++)
            args.add(fields.get(i));
        return args;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
