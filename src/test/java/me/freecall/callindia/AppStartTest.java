/*
 * Starts the app as Android would through startMain and waits until the credits line shows the
 * account's balance. It then renders the window's root view into a bitmap and writes it as a PNG
 * under target.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import app.account.AccountManager;
import me.freecall.callindia.ui.MainActivity;
import net.whatscall.goodcall.R;
import support.TestApp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the backend stand-in, then the app as Android starts it, and a picture of
 * its main screen in target/main_screen.png.
 */
public class AppStartTest extends TestApp {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsAndShowsMainScreen() throws Exception {
        MainActivity activity = startMain();
        final TextView credits = activity.findViewById(R.id.text_my_credit);
        final int balance = AccountManager.currentInstance().getBalance();
        waitFor(() -> credits.getText().toString().equals("My credits: " + balance));
        View root = activity.getWindow().getDecorView();
        // Native graphics mode makes draw fill the bitmap with real pixels; the bitmap takes the
        // decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/main_screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // A file over 1000 bytes is taken as a sign that something was drawn.
        assertTrue(out.length() > 1000);
        System.out.println("Main screen: " + out.getAbsolutePath());
    }
}
