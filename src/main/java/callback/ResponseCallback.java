package callback;

import android.os.Bundle;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The http callback of one request: hands the reply or the failure on, with the request's bundle.
 */
public class ResponseCallback implements Callback {
    private final Bundle callbackData;
    private final ApiCallback callback;

    public ResponseCallback(Bundle callbackData, ApiCallback callback) {
        this.callbackData = callbackData;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(callbackData, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response reply = response) {
            callback.onResponse(callbackData, reply);
        }
    }
}
