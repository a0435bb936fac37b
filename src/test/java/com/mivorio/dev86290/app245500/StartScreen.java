/*
 * Launches the Activity subclass of this package named by the screen property, lets the Host run
 * with 3000, then measures and lays out the window's decor view at a fixed 480x800. printTexts
 * then prints the texts it shows, and the view is drawn into a bitmap of the same size that is
 * saved as a PNG. Nothing is asserted.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=StartScreen -Dscreen=Podcast4013` (or Flickr3151) starts that
 * launcher screen as Android does, through the host part, prints the texts it shows and saves a
 * picture of it as target/NAME.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Podcast4013");
        Host host = new Host();
        // The property must be a simple class name in this package: an unknown name throws
        // ClassNotFoundException, and a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.run(3000);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480x800 whatever the content asks for, and the bitmap below must
        // keep the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen + ": " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist, as it does
        // after Maven compiles.
        File file = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * Walks depth-first, a parent before its children. Only each view's own visibility is checked,
     * so a visible TextView inside a GONE parent still prints.
     */
    private static void printTexts(View view) {
        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
