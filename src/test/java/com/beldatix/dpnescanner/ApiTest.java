/*
 * Gives each test a local HTTP server on a free port that records every request's path and JSON
 * body and answers from the replies map. It then saves that server's address, with user U1 and
 * department D1, in the app's settings file. Subclasses add replies by path, start the list
 * through launch, wait with settle, and read back what the app sent through count and last.
 * Requests are handled on pool threads while assertions run on the test thread, so the recorded
 * lists are shared under the test object's lock.
 */
package com.beldatix.dpnescanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs a local HTTP server that answers as the booking API does, from the replies a test sets by
 * path, and points the app's saved settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {

    /**
     * Reply bodies keyed by request path; a path with no entry is answered with status 500. Tests
     * may add entries after startServer, and later requests see them.
     */
    protected final Map<String, String> replies = new HashMap<>();
    /**
     * paths and bodies grow together, one entry each per request in arrival order, so index i of
     * one belongs to index i of the other; last relies on this pairing.
     */
    protected final List<String> paths = new ArrayList<>();
    protected final List<JSONObject> bodies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A default session reply lets every launch succeed unless a test overrides this entry, as
        // refusedSessionOpensSettings does with BADUSER.
        replies.put("/NewSessionID/JSON", "\"S1\"");
        // Port 0 lets the system pick a free port; the real port is read back below when the URL
        // is saved.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            // Both lists are appended under one lock, so a concurrent request cannot slip in
            // between them and break the index pairing.
            synchronized (this) {
                try {
                    // An empty body is recorded as an empty object so that bodies still gets one
                    // entry per path.
                    bodies.add(body.isEmpty() ? new JSONObject() : new JSONObject(body));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                paths.add(path);
                reply = replies.get(path);
            }
            // An unknown path gets 500 with a short text body, which the app sees as a failed
            // request; saveKeepsUserAndDepartmentWhenListsFailToLoad depends on this.
            byte[] bytes = (reply == null ? "no such call" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // commit writes synchronously, so the settings are in place before any activity reads
        // them.
        settings().edit()
                .putString(string(R.string.setting_APIUrl), "http://localhost:" + server.getAddress().getPort())
                .putString(string(R.string.setting_user), "U1")
                .putString(string(R.string.setting_dept), "D1")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static android.content.SharedPreferences settings() {
        // Mode 0 is private mode, and the file name comes from the app's resources, so tests read
        // and write the same file the app does.
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.settingsFile), 0);
    }

    /** Starts the list as a launcher does and waits for its session replies. */
    protected ActivityController<JobList> launch() {
        // setup runs create, start and resume, which sends the session request; settle then waits
        // until its dialog closes.
        ActivityController<JobList> list =
                Robolectric.buildActivity(JobList.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        return list;
    }

    /** Lets Volley's replies through until every progress dialog that a request showed is closed. */
    protected void settle() {
        // Ten seconds in all; each pass runs queued main-looper work, such as Volley delivering a
        // reply, and then checks the dialogs.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean open = false;
            // getShownDialogs also keeps dialogs that were already closed, so each one's isShowing
            // is checked rather than the size of the list.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                open |= dialog.isShowing();
            }
            if (!open) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply in time");
            try {
                // Replies come from Volley's network threads, so the loop sleeps briefly to let
                // them post before idling the looper again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected synchronized int count(String path) {
        int n = 0;
        // For example, with paths [A, B, A], count(A) is 2.
        for (String p : paths) if (p.equals(path)) n++;
        return n;
    }

    protected synchronized JSONObject last(String path) {
        // lastIndexOf picks the most recent request to that path; if there was none it gives -1
        // and get throws, failing the test.
        return bodies.get(paths.lastIndexOf(path));
    }
}
