/*
 * Follows the chain of started activities: each intent is built into its activity, the last
 * activity that did not finish is kept, and the loop stops at an activity that starts nothing. It
 * runs as a test so that the Robolectric runner and NATIVE graphics mode are active; with them the
 * decor view draws real pixels into the bitmap. printTexts then walks the view tree and prints
 * what a user would read.
 */
package com.selrelor.airfilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of starting the app (README's start command): the backend replacement starts on
 * the address the airfilter.baseUrl setting names, Robolectric creates the application from the
 * manifest, this launches the manifest's launcher activity and follows the
 * screens it opens, then saves the screen reached as target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // At least one activity must stay open, because screen is used after the loop.
        while (intent != null) {
            // asSubclass throws ClassCastException if the component named by the intent is not an
            // Activity.
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(next, intent).setup().get();
            if (!opened.isFinishing()) {
                screen = opened;
            }
            intent = shadowOf(opened).getNextStartedActivity();
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out. createBitmap rejects
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName() + " (" + png.getAbsolutePath() + ")");
        printTexts(root);
    }

    /**
     * The walk is depth-first and looks only at TextViews that are shown, buttons and edit fields
     * included. It prints the text if there is any, or else the hint in brackets. With empty text
     * and no hint it prints nothing.
     */
    private static void printTexts(View view) throws IOException {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
