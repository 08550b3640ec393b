/*
 * start copies each of the listed system properties that is set into an extra of a launcher
 * intent, so unset properties leave their extras absent. It then builds MainActivity with full
 * setup and prints its window. If MainActivity started another activity, the intent's class is
 * loaded, built the same way, given about two seconds of looper and real time, and printed as
 * well. The print methods walk the view tree depth first.
 */
package com.brasatec.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (see README): launches MainActivity as the launcher
 * does, with the extras given as -D properties, prints what the screen shows, and where it started
 * another screen, opens that one and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // These are the same extra names that the link-launch test sends to MainActivity.
        for (String name : new String[] {"link", "user_agent", "playready", "key", "referer", "origin", "cookie"}) {
            if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        print(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The component's class name is loaded and narrowed to Activity so Robolectric can
            // build that screen.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(screen, next).setup().get();
            // A hundred rounds of 20 ms on both clocks, about two seconds, give a player time to
            // load before the screen is printed.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            print(started);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A PlayerView is summed up by its player's media URI, playback state number and last
        // error, and its children are not walked.
        if (view instanceof PlayerView) {
            Player player = ((PlayerView) view).getPlayer();
            System.out.println("PlayerView: " + player.getCurrentMediaItem().localConfiguration.uri
                    + ", state " + player.getPlaybackState() + ", error " + player.getPlayerError());
            return;
        }
        if (view instanceof AdView) System.out.println("AdView: banner");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            // Children are printed in layout order, each subtree in full before the next.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
