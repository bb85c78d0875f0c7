// Stand-in for the Fast Android Networking library, written for this app: a request and its builders.
// Requests run asynchronously on one shared OkHttpClient; every callback is posted to the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.*;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.*;
import okio.*;

public class ANRequest {
    private static OkHttpClient client;

    private final String method;
    private final HttpUrl.Builder url;
    private final Headers.Builder headers = new Headers.Builder();
    private final boolean multipart;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private JSONObject json;
    private boolean form;
    private UploadProgressListener progress;

    ANRequest(String method, String url, boolean multipart) {
        this.method = method;
        this.url = HttpUrl.get(url).newBuilder();
        this.multipart = multipart;
    }

    private static synchronized OkHttpClient client() {
        return client != null ? client : (client = new OkHttpClient());
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        progress = listener;
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        send(listener, null);
    }

    public void getAsOkHttpResponseAndJSONObject(OkHttpResponseAndJSONObjectRequestListener listener) {
        send(null, listener);
    }

    private void send(final JSONObjectRequestListener a, final OkHttpResponseAndJSONObjectRequestListener b) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url.build()).headers(headers.build())
                .method(method, body(main)).build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, null, new ANError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String text = r.body().string();
                    // Any status outside 200 to 299 goes to onError here, while the library
                    // reports only codes of 400 and above as errors. A 1xx answer, or a 3xx that
                    // OkHttp did not follow, is therefore an error in this stub, but the library
                    // would try to parse it.
                    if (!r.isSuccessful()) deliver(null, null, new ANError(r.code(), text, null));
                    else try {
                        deliver(r, new JSONObject(text), null);
                    } catch (Exception e) {
                        deliver(null, null, new ANError(r.code(), text, e));
                    }
                } catch (IOException e) {
                    deliver(null, null, new ANError(e));
                }
            }

            private void deliver(Response r, JSONObject json, ANError error) {
                main.post(() -> {
                    if (a != null && error != null) a.onError(error);
                    else if (a != null) a.onResponse(json);
                    else if (error != null) b.onError(error);
                    else b.onResponse(r, json);
                });
            }
        });
    }

    private RequestBody body(Handler main) {
        RequestBody body = null;
        if (multipart && !(fields.isEmpty() && files.isEmpty())) {
            MultipartBody.Builder m = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : fields.entrySet()) m.addFormDataPart(e.getKey(), e.getValue());
            for (Map.Entry<String, File> e : files.entrySet()) {
                File f = e.getValue();
                String type = URLConnection.guessContentTypeFromName(f.getName());
                m.addFormDataPart(e.getKey(), f.getName(),
                        RequestBody.create(f, MediaType.get(type == null ? "application/octet-stream" : type)));
            }
            body = m.build();
        } else if (json != null) {
            body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
        } else if (form) {
            FormBody.Builder f = new FormBody.Builder();
            for (Map.Entry<String, String> e : fields.entrySet()) f.add(e.getKey(), e.getValue());
            body = f.build();
        } else if (method.equals("POST") || method.equals("PUT")) {
            body = RequestBody.create(new byte[0], null);
        }
        return body == null || progress == null ? body : counted(body, progress, main);
    }

    /** Reports the bytes that actually reach the connection, at most once per percent. */
    private static RequestBody counted(final RequestBody body, final UploadProgressListener listener, final Handler main) {
        return new RequestBody() {
            @Override public MediaType contentType() { return body.contentType(); }

            @Override public long contentLength() throws IOException { return body.contentLength(); }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long done;
                    long step = -1;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        done += byteCount;
                        long now = total > 0 ? done * 100 / total : done;
                        if (now != step) {
                            step = now;
                            final long sent = done;
                            main.post(() -> listener.onProgress(sent, total));
                        }
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        final ANRequest request;

        Builder(String method, String url, boolean multipart) {
            request = new ANRequest(method, url, multipart);
        }

        /** Accepted and ignored. */
        public T setPriority(Priority priority) {
            return (T) this;
        }

        public T addHeaders(String name, String value) {
            if (name != null && value != null) request.headers.add(name, value);
            return (T) this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super("GET", url, false);
        }

        public GetRequestBuilder addQueryParameter(String name, String value) {
            request.url.addQueryParameter(name, value);
            return this;
        }
    }

    /** POST, PUT or DELETE with a JSON or a form body (or none). */
    public static class BodyRequestBuilder extends Builder<BodyRequestBuilder> {
        public BodyRequestBuilder(String url, String method) {
            super(method, url, false);
        }

        public BodyRequestBuilder addJSONObjectBody(JSONObject body) {
            request.json = body;
            return this;
        }

        /** A form-urlencoded body; null values are sent as "". */
        public BodyRequestBuilder addBodyParameter(Map<String, String> params) {
            request.form = true;
            putAll(request.fields, params);
            return this;
        }
    }

    /** Multipart POST; null values are sent as "". */
    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        public MultiPartBuilder(String url) {
            super("POST", url, true);
        }

        public MultiPartBuilder addMultipartParameter(String name, String value) {
            request.fields.put(name, value == null ? "" : value);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> params) {
            putAll(request.fields, params);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String name, File file) {
            if (file != null) request.files.put(name, file);
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> files) {
            for (Map.Entry<String, File> e : files.entrySet()) addMultipartFile(e.getKey(), e.getValue());
            return this;
        }
    }

    static void putAll(Map<String, String> into, Map<String, String> from) {
        from.forEach((k, v) -> into.put(k, v == null ? "" : v));
    }
}
