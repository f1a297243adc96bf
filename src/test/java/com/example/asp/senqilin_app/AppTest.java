package com.example.asp.senqilin_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.asp.senqilin_app.run.AppUrlOverride;
import com.example.asp.senqilin_app.run.LaunchApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the app's tests: a local server on a random port that answers api/Lss/NAME with the reply a test set
 * (HTTP 500 when none, or with an HTML error page) and GET /pic/... with a PNG, and remembers the last body sent to
 * each NAME.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUrlOverride.class)
public abstract class AppTest {
    static final String TOKEN = "t0k3n";
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAD0lEQVR4nGNgaPgPQhAKACX2Bf2gcp/LAAAAAElFTkSuQmCC");

    private HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> answered = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] out;
            int status = 200;
            if (path.startsWith("/pic/")) {
                out = PNG;
            } else {
                bodies.put(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply = replies.get(name);
                status = reply == null || reply.startsWith("<") ? 500 : 200;
                out = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
            answered.merge(name, 1, Integer::sum);
        });
        server.start();
        AppUrlOverride.set(url());
        ((Data) RuntimeEnvironment.getApplication()).setToken(TOKEN);
    }

    @After
    public void stopServer() {
        AppUrlOverride.set(null);
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The server answers api/Lss/NAME with {result, message, value} (value as JSON text when not a String). */
    void reply(String name, String result, String message, Object value) throws Exception {
        JSONObject json = new JSONObject().put("result", result).put("message", message);
        if (value != null) json.put("value", value.toString());
        replies.put(name, json.toString());
    }

    void replyRaw(String name, JSONObject json) {
        replies.put(name, json.toString());
    }

    /** The server answers api/Lss/NAME with HTTP 500 and an HTML error page, as a failing web server does. */
    void replyErrorPage(String name) {
        replies.put(name, "<html><body><h1>500 Internal Server Error</h1></body></html>");
    }

    /** The last request failed as the user sees it: the network toast shown and the progress dialog closed. */
    static void failedVisibly() {
        assertEquals("请求失败，请检查网络", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits until NAME (a request, or the file name of a picture) has been answered N times in all. */
    void served(String name, int times) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (answered.getOrDefault(name, 0) < times) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no request " + name);
            Thread.sleep(10);
        }
        settle();
    }

    void served(String name) throws Exception {
        served(name, 1);
    }

    /** The last body sent to NAME. */
    JSONObject sent(String name) throws Exception {
        String body = bodies.get(name);
        assertNotNull("nothing sent to " + name, body);
        return new JSONObject(body);
    }

    boolean wasSent(String name) {
        return bodies.containsKey(name);
    }

    /** Runs the main looper until nothing has been posted to it for 300 ms (as the start does). */
    static void settle() {
        LaunchApp.waitQuiet(300);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity that ACTIVITY started, checked to be of class CLS. */
    static Intent next(Activity activity, Class<?> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Lays the screen out so that lists make their rows. */
    static View layout(Activity activity) {
        return LaunchApp.layout(activity);
    }

    /** Every visible text on the screen, one per line. */
    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(layout(activity), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
