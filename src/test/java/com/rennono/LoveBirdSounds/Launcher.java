/*
 * Renders the app's first screen without a device. It starts the activity through AppHost and lays
 * out the window at a fixed 480 x 800. It prints the toolbar title, each row's title and the
 * player's texts, then draws the window into a bitmap saved as a PNG. Native graphics mode is what
 * makes the drawing produce real pixels.
 */
package com.rennono.LoveBirdSounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as a device would, prints what the screen shows and writes a
 * screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // AppHost starts the activity and runs the main thread and service workers until the app
        // is idle, so the rows are loaded before anything is read.
        Audio114977 activity = new AppHost().start();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out here at a fixed size, so the rows exist and the
        // drawing has bounds.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows laid out within the 800-pixel height are children of the list, so this
        // prints those rows, not every item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Row " + (i + 1) + ": " + title.getText());
        }
        System.out.println("Player: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static CharSequence text(Audio114977 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
