package task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;
import app.account.ResultListener;
import app.account.SeenSet;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ui.MainActivity;
import util.NotificationHelper;

/**
 * Work MainActivity starts once in the background: fetches the backend's notices (event 27) and
 * shows each one the app has not shown yet as a notification. SeenSet holds the shown ids.
 */
public class BackgroundTask implements ResultListener {
    protected Handler handler = new Handler(Looper.getMainLooper());

    public void start() {
        AccountManager.currentInstance().addListener(this);
        AccountManager.currentInstance().requestNotice();
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        return requestCode == 27 && callerTag == 0;
    }

    /**
     * The bundle's "notice" is the whole reply: {"notices": [{"id", "title", "text"}, ...]}.
     */
    @Override
    public void onResult(int requestCode, final int resultCode, final Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed here, not in onResult: the listener set is being walked there.
                AccountManager.currentInstance().removeListener(BackgroundTask.this);
                if (resultCode == 0) {
                    showNotices(data.getString("notice"));
                }
            }
        });
    }

    protected void showNotices(String reply) {
        Context context = CallIndiaApplication.getAppContext();
        try {
            JSONArray notices = new JSONObject(reply).getJSONArray("notices");
            for (int i = 0; i < notices.length(); ++i) {
                JSONObject notice = notices.getJSONObject(i);
                String id = notice.getString("id");
                if (!SeenSet.getInstance().contains(id)) {
                    SeenSet.getInstance().add(id);
                    PendingIntent intent = PendingIntent.getActivity(context, 0,
                            new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    NotificationHelper.show(context, "notice" + id, notice.getString("title"), intent,
                            true, notice.getString("text"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
