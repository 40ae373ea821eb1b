// A stand-in for the Android host (the app's host here is Robolectric): starts the backend and
// renderer stand-ins on 127.0.0.1, points the app's settings at them, launches MainActivity, lets
// the home grid load, writes a PNG of the window to target/home.png and prints the names shown.
// Run it with the README's start command; it is not part of the test suite.
package com.cydanix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cydanix.app.ApiClient;
import com.cydanix.app.MainActivity;
import com.cydanix.app.TestSupport;
import com.cydanix.app.VideoCardAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.DlnaScanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Backend backend = TestSupport.backend();
        Renderer renderer = Renderer.start("Living Room TV");
        DlnaScanner.searchAddress = "127.0.0.1";
        System.out.println("Backend stand-in at " + ApiClient.baseUrl);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        VideoCardAdapter adapter = MainActivity.getAdapter(activity);
        TestSupport.await(() -> adapter.getItemCount() > 0);
        // Posters load on the pool; give them a moment before drawing.
        long until = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > until);

        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home grid shows " + adapter.getItemCount() + " videos:");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + adapter.getItem(i).name);
        }
        System.out.println("Window drawn to target/home.png");
        renderer.stop();
        backend.stop();
    }
}
