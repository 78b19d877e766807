package stub.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welnelio.yimresearch.activities.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.backend.BackendServer;

/**
 * The start command (README): starts the stand-in server on loopback, points the app at it,
 * launches the launcher activity under Robolectric, lets the app settle, then prints the activity,
 * its fragments and the texts on screen and writes a PNG screenshot of the window
 * (target/screenshot.png, or the file named by -Dscreenshot=...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("yimresearch.server", server.baseUrl());
        try {
            AppDriver driver = new AppDriver();
            Activity activity = driver.launch(new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class));
            System.out.println("Server: " + server.baseUrl());
            System.out.println("Activity: " + (activity == null ? "none" : activity.getClass().getSimpleName()));
            System.out.println("Fragments: " + driver.fragments());
            System.out.println("Texts on screen:");
            for (String text : driver.texts()) {
                System.out.println("  " + text);
            }
            Dialog dialog = driver.dialog();
            if (dialog != null) {
                System.out.println("Dialog over it:");
                for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
            for (Intent intent : driver.outside) {
                System.out.println("Opened outside the app: " + intent);
            }
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            window.draw(canvas);
            if (dialog != null) {
                // The dialog's window is drawn dimmed over the activity, centred as the system does.
                View over = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((window.getWidth() - over.getWidth()) / 2f, (window.getHeight() - over.getHeight()) / 2f);
                over.draw(canvas);
            }
            File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }
}
