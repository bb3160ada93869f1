/*
 * Renders the app's main screen to a PNG file: starts MainActivity through Host, waits via
 * Host.until until the stored OAuth token is non-empty, then draws the decor view into a
 * same-sized ARGB_8888 bitmap.
 */
package com.download.music4share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.download.music4share.activity.MainActivity;
import com.download.music4share.utils.SmartPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, against the stand-in server, and saves the
 * main screen as target/main-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final MainActivity activity = Host.start();
        Host.until(() -> !new SmartPreferences(activity).get_oauth_token().isEmpty());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the view has zero width or height, so the window must already be
        // laid out here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved as target/main-screen.png");
    }
}
