/*
 * Starts the app at SplashActivity, waits past its delay and uses the intent the splash started to
 * build the next activity. It prints that screen's visible texts, renders its window to
 * target/start.png and finally asserts that the screen is LoginActivity. The native graphics mode
 * makes draw produce real pixels.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: does the host's part (the stand-ins, the launcher intent), starts the app at
 * SplashActivity, follows it to the screen it opens, prints that screen's texts and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is looked up from the intent, so this follows whichever screen the splash
        // opens rather than a fixed one.
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asserted last, so the printout and the image exist even when this fails.
        assertEquals(LoginActivity.class, screen.getClass());
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed; buttons print
        // too, since they are TextViews.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
