/*
 * Performs blocking HTTP GETs through one shared OkHttp client that the static initializer
 * configures once, and returns either raw bytes or text. Both methods return null on any failure,
 * such as a network error or a missing body, so callers check for null rather than catch
 * exceptions. execute() blocks the calling thread until the response arrives.
 */
package com.evtazo.jewishmusicstream.helper;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpHelper {

    private static final OkHttpClient client;

    static {

        List<CipherSuite> cipherSuites = new ArrayList<>();

        // The first spec extends the modern TLS suites with two DHE-RSA CBC suites. COMPATIBLE_TLS
        // is kept as a second spec the client can fall back to for servers that accept neither.
        cipherSuites.addAll(ConnectionSpec.MODERN_TLS.cipherSuites());
        cipherSuites.add(CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA);
        cipherSuites.add(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA);

        ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        specBuilder.cipherSuites(cipherSuites.toArray(new CipherSuite[0]));

        ConnectionSpec[] specs = {
                specBuilder.build(),
                ConnectionSpec.COMPATIBLE_TLS
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionSpecs(Arrays.asList(specs));
        client = builder.build();
    }

    public static byte[] downloadBytes(String url) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // try-with-resources closes the response and releases its connection, even when reading
        // the body throws.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {

            ResponseBody body = response.body();
            if (body != null) {
                return body.bytes();
            }

        } catch (Exception ignored) {
        }

        return null;
    }

    public static String fetchText(String url) {
        Request.Builder requestBuilder = new Request.Builder();
        // The query parameter changes every 15 seconds to bypass caches
        requestBuilder.url(url + "?q=" + System.currentTimeMillis() / 15000L);
        // For example, at 1,000,000,000,000 ms the bucket is 66666666, so every call in the same
        // 15-second window requests the same URL.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {

            ResponseBody body = response.body();
            if (body != null) {
                return body.string();
            }

        } catch (Exception ignored) {
        }

        return null;
    }
}
