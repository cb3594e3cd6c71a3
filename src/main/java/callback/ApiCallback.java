package callback;

import android.os.Bundle;

import java.io.IOException;

import okhttp3.Response;

/**
 * Hears how a request ended. The bundle is the one the request was sent with.
 */
public interface ApiCallback {
    void onResponse(Bundle callbackData, Response response);

    void onFailure(Bundle callbackData, IOException e);
}
