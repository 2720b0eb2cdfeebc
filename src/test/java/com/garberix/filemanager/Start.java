/*
 * Launches MainActivity once for a manual look at the app and prints what it shows. The order of
 * steps matters. First come the working folders under target/start. Next, the service roots and
 * the user are set as system properties, before the Drive server is started and the activity is
 * created, so anything that reads them sees the values. Binding the billing intent returns the
 * given service object. Finally, the settings, the account and the folder to open all reach
 * MainActivity, which is drawn once its list has filled.
 */
package com.garberix.filemanager;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.stubs.DriveServer;
import com.garberix.filemanager.stubs.UnpaidBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: `mvn -q test -Dtest=Start [-Dfolder=/some/folder]`. It does the
 * host's part only (the stand-ins' folders, the Drive server, the Google account, the billing
 * service), opens MainActivity on the folder, prints the title and the rows shown, and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Resolved against the working directory, so the run's files end up under the project's
        // target folder.
        File work = new File("target/start").getAbsoluteFile();
        String folder = System.getProperty("folder");
        // With no -Dfolder, a small sample home is built: two folders and two files.
        if (folder == null) {
            File home = new File(work, "home");
            new File(home, "Documents").mkdirs();
            new File(home, "Music").mkdirs();
            Files.write(new File(home, "notes.txt").toPath(), "Shopping: milk, bread".getBytes());
            Files.write(new File(home, "report.pdf").toPath(), new byte[2048]);
            folder = home.getPath();
        }
        // Each service root gets one folder, so those places never open empty.
        new File(work, "dropbox/Photos").mkdirs();
        new File(work, "facebook/Holidays").mkdirs();
        new File(work, "drive/Projects").mkdirs();
        System.setProperty("filemanager.dropbox.root", new File(work, "dropbox").getPath());
        System.setProperty("filemanager.facebook.root", new File(work, "facebook").getPath());
        System.setProperty("filemanager.facebook.userId", "1000");
        System.setProperty("filemanager.facebook.userName", "Local User");
        System.setProperty("filemanager.drive.root", new File(work, "drive").getPath());
        // Started only after the drive root property above is set.
        DriveServer drive = DriveServer.startFromSettings();
        Host.addGoogleAccount();
        // Robolectric's bindService with this intent connects to the UnpaidBillingService object
        // given here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new UnpaidBillingService());

        // The extra names the folder MainActivity opens first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.garberix.filemanager.activities.EXTRA_PATH", folder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The folder is listed off the main thread; its result lands on the main looper.
        for (int i = 0; i < 100 && list.getAdapter().getCount() <= 1; i++) {
            // At most 100 rounds of 50 ms, about five seconds. The loop stops as soon as the
            // adapter holds two or more items.
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle, so whatever the last round posted is laid out before the rows are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read from the children, so only rows laid out on screen are printed.
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            TextView details = (TextView) list.getChildAt(i).findViewById(R.id.row_details);
            // Children without a title view are skipped.
            if (title != null) {
                System.out.println("row: " + title.getText() + "  |  " + details.getText());
            }
        }

        // The decor view is already measured, because visible() attached it, so its width and
        // height give the full window.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under native graphics mode the draw writes real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        // Stops the Drive server started above once the screen is saved.
        drive.stop();
    }
}
