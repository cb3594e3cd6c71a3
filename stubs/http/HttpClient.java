// Stand-in for the app's http library: a thin layer that hands every call on to OkHttp.
package http;

import java.io.IOException;
import java.security.KeyStore;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClient {
    final OkHttpClient client;

    HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }

    public static class Call {
        private final okhttp3.Call call;

        Call(okhttp3.Call call) {
            this.call = call;
        }

        /** Runs the call on OkHttp's threads; the callback hears of it there. */
        public void enqueue(final Callback callback) {
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call c, IOException e) {
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                    try (okhttp3.Response r = response) {
                        callback.onResponse(new HttpResponse(r));
                    }
                }
            });
        }
    }

    public interface Callback {
        void onFailure(IOException e);

        void onResponse(HttpResponse response) throws IOException;
    }

    public static class HttpClientBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** Whether a request is retried once its connection fails. */
        public HttpClientBuilder setEnabled(boolean enabled) {
            builder.retryOnConnectionFailure(enabled);
            return this;
        }

        /** A null factory keeps OkHttp's own. */
        public HttpClientBuilder sslSocketFactory(SSLSocketFactory factory) {
            if (factory != null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    builder.sslSocketFactory(factory, (X509TrustManager) tmf.getTrustManagers()[0]);
                } catch (GeneralSecurityException e) {
                    // keep the default factory
                }
            }
            return this;
        }

        public HttpClientBuilder hostnameVerifier(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
