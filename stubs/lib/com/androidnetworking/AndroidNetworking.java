// Stand-in for the Fast Android Networking library, written for this app: entry points that return
// request builders. The work is done by OkHttp (see ANRequest).
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    private AndroidNetworking() {}

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.BodyRequestBuilder post(String url) {
        return new ANRequest.BodyRequestBuilder(url, "POST");
    }

    public static ANRequest.BodyRequestBuilder put(String url) {
        return new ANRequest.BodyRequestBuilder(url, "PUT");
    }

    public static ANRequest.BodyRequestBuilder delete(String url) {
        return new ANRequest.BodyRequestBuilder(url, "DELETE");
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
