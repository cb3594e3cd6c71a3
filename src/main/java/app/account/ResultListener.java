package app.account;

import android.os.Bundle;

/**
 * canHandle reports whether onResult should receive this request/result code pair.
 */
public interface ResultListener
{
    boolean canHandle(int requestCode, int resultCode);

    void onResult(int requestCode, int resultCode, Bundle data);
}
