/*
 * Sends a GET through one shared OkHttpClient and reports either the body text or the error to a
 * ResultCallback. A malformed URL fails at once on the caller's thread; every other outcome is
 * reported from OkHttp's worker thread.
 */
package cn.wellevex.classes;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** GET requests made off the UI thread; the callback runs on OkHttp's thread. */
public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public interface ResultCallback<T> {
        void onSuccess(T response);

        void onFailure(Exception e);
    }

    @SuppressWarnings("unchecked")
    public static <T> void get(String url, final ResultCallback<T> callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is a String cast unchecked to T, so callers need
                    // ResultCallback<String>; any other T throws ClassCastException where the
                    // caller uses the value.
                    callback.onSuccess((T) response.body().string());
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    // Closing in finally frees the connection even when the status check or body
                    // read threw.
                    response.close();
                }
            }
        });
    }
}
