/*
 * Starts the app through the inherited launch, then prints the activity's title and class, the
 * visible view tree of the main layout without the left drawer list, and each drawer row as the
 * list's adapter builds it. Printing walks views depth first, one line per switch, text view, or
 * clickable or frame view with an id.
 */
package com.dortevia.autoredial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the manifest's MAIN/LAUNCHER activity with the launcher intent, as
 * Android does (RedialHost.launch), and prints its main screen. Run with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends RedialHost {

    @Test
    public void start() {
        // launch must run first, since it sets the activity that every later line reads.
        launch();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer list is skipped here so its rows print once, under the drawer heading,
        // instead of inside the main tree.
        print(activity.findViewById(R.id.drawer_layout), drawer);
        System.out.println("== drawer");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view; a null skip matches no view, so every
            // visible row view prints.
            print(drawer.getAdapter().getView(i, null, drawer), null);
        }
    }

    private static void print(View view, View skip) {
        // Returning here drops the whole subtree, so a hidden container hides its children too.
        if (view == skip || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id gets an empty name, which also keeps unnamed plain containers out
        // of the output below.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // CompoundButton must be checked before TextView because it extends TextView; in the other
        // order a switch would print its label instead of on or off.
        if (view instanceof CompoundButton) {
            System.out.println(view.getClass().getSimpleName() + " " + id + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && (view.isClickable() || view instanceof FrameLayout)) {
            System.out.println(view.getClass().getSimpleName() + " " + id
                    + (view.getContentDescription() == null ? "" : ": " + view.getContentDescription()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), skip);
            }
        }
    }
}
