package callback;

import android.os.Bundle;

import java.io.IOException;

import http.HttpClient;
import http.HttpResponse;

/**
 * The http callback of one request: hands the reply or the failure on, with the request's bundle.
 */
public class ResponseCallback implements HttpClient.Callback {
    private final Bundle callbackData;
    private final ApiCallback callback;

    public ResponseCallback(Bundle callbackData, ApiCallback callback) {
        this.callbackData = callbackData;
        this.callback = callback;
    }

    @Override
    public void onFailure(IOException e) {
        callback.onFailure(callbackData, e);
    }

    @Override
    public void onResponse(HttpResponse response) {
        callback.onResponse(callbackData, response);
    }
}
