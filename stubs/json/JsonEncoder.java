// Stand-in for the app's JSON library: hands on to Gson.
package json;

import com.google.gson.Gson;

import java.util.Map;

public class JsonEncoder {
    private final Gson gson = new Gson();

    public String toJson(Map<String, Object> map) {
        return gson.toJson(map);
    }
}
