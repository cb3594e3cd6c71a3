package ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The install offers of the install config (event 22): apps that earn credits once installed.
 */
public class AdInfoManager {
    protected static AdInfoManager instance;
    protected List<JSONObject> infos = new ArrayList<JSONObject>();

    public static synchronized AdInfoManager getInstance() {
        if (instance == null) {
            instance = new AdInfoManager();
        }
        return instance;
    }

    /** Replaces the offers; entries that are not objects are skipped. */
    public synchronized void updateInfos(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject info = array.optJSONObject(i);
            if (info != null) {
                list.add(info);
            }
        }
        infos = list;
    }

    public synchronized List<JSONObject> getInfos() {
        return infos;
    }

    public synchronized boolean isEnabled() {
        return !infos.isEmpty();
    }
}
