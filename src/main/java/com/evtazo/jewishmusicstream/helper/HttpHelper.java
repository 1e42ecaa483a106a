package com.evtazo.jewishmusicstream.helper;

import e.a0;
import e.b0;
import e.h;
import e.k;
import e.v;
import e.y;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpHelper {

    private static final v client;

    static {

        // Starts from the default modern TLS spec's cipher suites and adds two more to reach older
        // servers.
        List<h> cipherSuites = new ArrayList<>();

        cipherSuites.addAll(k.g.a());
        cipherSuites.add(h.i);
        cipherSuites.add(h.j);

        k.a_2 specBuilder = new k.a_2(k.g);
        specBuilder.a(cipherSuites.toArray(new h[0]));

        // Order matters: the widened spec is tried first, then the second spec as a fallback.
        k[] specs = {
                specBuilder.a(),
                k.h_3
        };

        v.b_2 builder = new v.b_2();
        builder.a(Arrays.asList(specs));
        client = builder.a();
    }

    public static byte[] downloadBytes(String url) {
        y.a_2 requestBuilder = new y.a_2();
        requestBuilder.b(url);
        // Blocking call, so keep it off the main thread. Any failure, including network errors,
        // gives null.
        try (a0 response = client.a(requestBuilder.a()).k()) {

            b0 body = response.a();
            if (body != null) {
                return body.a();
            }

        } catch (Exception ignored) {
        }

        return null;
    }

    public static String fetchText(String url) {
        y.a_2 requestBuilder = new y.a_2();
        // The query parameter changes every 15 seconds to bypass caches
        requestBuilder.b(url + "?q=" + System.currentTimeMillis() / 15000L);
        try (a0 response = client.a(requestBuilder.a()).k()) {

            b0 body = response.a();
            if (body != null) {
                return body.o();
            }

        } catch (Exception ignored) {
        }

        return null;
    }
}
