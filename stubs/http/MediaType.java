// Stand-in for the app's http library: a content type, parsed by OkHttp.
package http;

public class MediaType {
    final okhttp3.MediaType type;

    MediaType(okhttp3.MediaType type) {
        this.type = type;
    }

    public static MediaType parse(String text) {
        return new MediaType(okhttp3.MediaType.parse(text));
    }
}
