// Stand-in for the app's http library: a reply, handed on from OkHttp.
package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpResponse {
    private final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public String header(String name) {
        return response.header(name);
    }

    public ResponseBody body() {
        return response.body();
    }
}
