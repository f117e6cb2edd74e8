/*
 * Launches the backend and the main activity, then prints the action bar title, subtitle and every
 * tab title. It then draws the whole window into an ARGB bitmap and writes it as a PNG.
 */
package ru.zenvaro.megashare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the service replacement and the app as Android would,
 * prints the main screen and saves a picture of it to target/main-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends HostedApp {

    @Test
    public void start() throws Exception {
        // The host starts before the activity is built, so the activity finds the backend from its
        // first step.
        AndroidHost.start();
        main activity = Robolectric.buildActivity(main.class).setup().visible().get();
        AndroidHost.run(3000);

        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) System.out.println("Tab " + (i + 1) + ":    " + tabs.getPageTitle(i));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which follows the 360×640 dp xhdpi qualifiers.
        // Drawing gives real pixels because graphics mode is NATIVE.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working folder; if target does not exist, FileOutputStream
        // throws FileNotFoundException.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:  " + file.getAbsolutePath());
    }
}
