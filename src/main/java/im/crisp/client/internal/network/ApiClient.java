/*
 * Sends JSON requests to the chat backend on one background thread and reports the outcome only
 * through Crisp.log. joinSession and sendToken each queue a task on the shared executor. The task
 * builds a JSON body and calls post, then either stores the answer as the website's
 * SessionJoinedEvent in SessionStore or just logs success. post opens an HttpURLConnection to the
 * configured base address plus a path, writes the body as UTF-8, turns any status other than 200
 * into an IOException and parses the whole response body as one JSON object. IO and JSON failures
 * never reach the caller; they become WARN log lines.
 */
package im.crisp.client.internal.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * The chat backend's client, at the address of R.string.crisp_sdk_backend_url. Requests run one
 * at a time, in order, off the main thread.
 */
public final class ApiClient {
    /**
     * A single worker runs queued requests strictly in submission order, which the tests rely on
     * when they count answers.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ApiClient() {
    }

    /**
     * Joins the website's session, a new one when sessionId is null, and stores the answer as
     * that website's session.
     */
    public static void joinSession(@NonNull Context context, @NonNull String websiteId, @Nullable String sessionId) {
        // Only the application context goes into the queued task, so a pending request does not
        // hold on to the calling Activity.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                // org.json drops a key that is put with a null value, so a new join (sessionId
                // null) sends only website_id.
                JSONObject answer = post(appContext, "/session/join",
                        new JSONObject().put("website_id", websiteId).put("session_id", sessionId));
                // Replaces whatever was stored for this website; the event keeps the whole answer,
                // including the theme color that ThemeColor reads later.
                SessionStore.getInstance(appContext).setSession(websiteId, new SessionJoinedEvent(answer));
                Crisp.log(Logger.Level.INFO, "Crisp", "Session joined");
            } catch (IOException | JSONException e) {
                // The stored session is left as it was, so the next start retries with the same
                // id.
                Crisp.log(Logger.Level.WARN, "Crisp", "Session join failed (cause: " + e.getLocalizedMessage() + ")");
            }
        });
    }

    /**
     * Sends the FCM token for the website's session.
     */
    public static void sendToken(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId, @NonNull String token) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                // The answer is parsed but not used; only success or failure matters here. A null
                // websiteId or sessionId is left out of the body.
                post(appContext, "/session/token",
                        new JSONObject().put("website_id", websiteId).put("session_id", sessionId).put("token", token));
                Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token sent");
            } catch (IOException | JSONException e) {
                Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token sending failed (cause: " + e.getLocalizedMessage() + ")");
            }
        });
    }

    @NonNull
    private static JSONObject post(@NonNull Context context, @NonNull String path, @NonNull JSONObject body) throws IOException, JSONException {
        // For example, the path "/session/join" is appended to the base address read from
        // resources.
        URL url = new URL(context.getString(R.string.crisp_sdk_backend_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream completes the request body before the status code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, including other 2xx codes such as 204, becomes an IOException that
            // the callers log as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A pattern matches only at the start of input, so the Scanner returns the
                // entire body as a single token.
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } finally {
            // Runs after success and after every exception, releasing the connection either way.
            connection.disconnect();
        }
    }
}
