/*
 * Keeps every account's call records in one in-memory list, newest at index 0, mirrored to
 * call_log.json in the app's files directory. The single instance loads the file once when it is
 * created. add and remove rewrite the whole file after each change, and query filters by account
 * uid. All public methods synchronize on the instance, so no read overlaps a change or a file
 * rewrite. A file that fails to read or parse leaves the log empty, and a failed write leaves
 * memory ahead of the disk.
 */
package calllog;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.freecall.callindia.CallIndiaApplication;

/**
 * The call log of every account on this device, newest first, kept in a JSON file.
 */
public class CallLogStore {
    protected static CallLogStore instance;
    protected final File file;
    protected final List<CallLogRecord> records = new ArrayList<CallLogRecord>();

    protected CallLogStore(Context context) {
        file = new File(context.getFilesDir(), "call_log.json");
        load();
    }

    public static synchronized CallLogStore getInstance() {
        if (instance == null) {
            // Built lazily from the application context, so CallIndiaApplication.onCreate must
            // already have set its instance.
            instance = new CallLogStore(CallIndiaApplication.getAppContext());
        }
        return instance;
    }

    public synchronized void add(CallLogRecord record) {
        // Inserting at 0 keeps the newest first, and save writes in that order, so load restores
        // the same order.
        records.add(0, record);
        save();
    }

    /** The records of an account, newest first; empty when it has none. */
    public synchronized List<CallLogRecord> query(String uid) {
        // The returned list is new, but the records in it are the same objects the store holds, so
        // changing one changes the store's copy.
        List<CallLogRecord> list = new ArrayList<CallLogRecord>();
        for (CallLogRecord record : records) {
            if (record.uid.equals(uid)) {
                list.add(record);
            }
        }
        return list;
    }

    /** Removes an account's calls to a number in a country. */
    public synchronized void remove(String uid, String number, String countryName) {
        // Walking backwards means removing index i never shifts a record that has not been checked
        // yet.
        for (int i = records.size() - 1; i >= 0; --i) {
            CallLogRecord record = records.get(i);
            // String.valueOf turns a null country name into "null", so two null names match each
            // other without a NullPointerException.
            if (record.uid.equals(uid) && record.number.equals(number) && String.valueOf(record.countryName).equals(String.valueOf(countryName))) {
                records.remove(i);
            }
        }
        save();
    }

    protected void load() {
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into one buffer sized by the file's length.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                CallLogRecord record = new CallLogRecord();
                record.uid = item.getString("uid");
                record.number = item.getString("number");
                record.endState = item.getInt("end_state");
                record.endCode = item.getInt("end_code");
                record.duration = item.getInt("duration");
                record.dialTime = item.getLong("dial_time");
                // optString gives "" for a missing key, so entries without country fields still
                // load, holding empty strings.
                record.countryCode = item.optString("ccode");
                record.countryName = item.optString("cname");
                records.add(record);
            }
        } catch (IOException | JSONException e) {
            // One unreadable entry discards every record loaded so far, not only that entry.
            records.clear();
        }
    }

    protected void save() {
        JSONArray array = new JSONArray();
        try {
            for (CallLogRecord record : records) {
                // org.json's put with a null value drops the key, so a null country code is left
                // out and comes back as "" on load.
                array.put(new JSONObject().put("uid", record.uid).put("number", record.number)
                        .put("end_state", record.endState).put("end_code", record.endCode)
                        .put("duration", record.duration).put("dial_time", record.dialTime)
                        .put("ccode", record.countryCode).put("cname", record.countryName));
            }
            // FileOutputStream truncates the file, so each save replaces the entire log.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // the log stays in memory
        }
    }
}
