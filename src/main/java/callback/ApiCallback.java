package callback;

import android.os.Bundle;

import java.io.IOException;

import http.HttpResponse;

/**
 * Hears how a request ended. The bundle is the one the request was sent with.
 */
public interface ApiCallback {
    void onResponse(Bundle callbackData, HttpResponse response);

    void onFailure(Bundle callbackData, IOException e);
}
