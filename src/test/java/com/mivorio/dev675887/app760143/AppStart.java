/*
 * A Robolectric test run as a headless launch of the app. It starts the media server and resolves
 * the package's launch intent to an activity class. It brings that activity up and waits for its
 * list to fill, then lays the list out and prints the action bar title, the visible text of each
 * row and the ids of the visible playback controls. It ends by pausing and stopping the activity
 * and destroying the cache service. It then keeps pumping for half a second before the server
 * stops.
 */
package com.mivorio.dev675887.app760143;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: under Robolectric, the Android host here, it launches the launcher activity named in
 * the manifest with the host helper running its services and the stand-in media server, then
 * prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.startServer();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The activity class is looked up by name from the launch intent, so the manifest's
        // launcher is what starts. setup takes it through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows appear only after background loading posts back to the main looper, hence the
        // polling. The result is ignored, so after 20 seconds the run goes on and prints whatever
        // is there.
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        // Robolectric does no layout on its own, so the list gets an explicit 1080 by 1920 measure
        // and layout; without it getChildCount reports no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        StringBuilder controls = new StringBuilder("Controls shown:");
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.seekbar}) {
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);
        // The activity is stopped before the cache service is destroyed, which is the order the
        // system follows when the service's last client leaves.
        controller.pause().stop();
        host.destroy(AudioCacheService.class);
        // A condition that is never true turns pumpUntil into a plain 500 ms wait that keeps
        // pumping, so work posted by onDestroy can finish before the server goes.
        host.pumpUntil(() -> false, 500);
        host.stopServer();
    }

    /**
     * Joins the text of every visible TextView depth first, each followed by a space. Hidden
     * children are skipped, and a view that is neither text nor group adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
