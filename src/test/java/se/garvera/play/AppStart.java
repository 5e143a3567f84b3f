package se.garvera.play;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hko.screen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.garvera.play.ui.WelcomeActivity;

/**
 * The start command (tools/start.sh): launches the manifest's launcher activity under Robolectric,
 * follows the activities it starts, and prints the texts of the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Loads the class named in the manifest; if no launcher activity is declared, info is null
        // and the run fails here.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity screen = show(Robolectric.buildActivity(launcher, launch).setup().get());
        if (screen instanceof WelcomeActivity) {
            // The first start shows the intro; its close button leads on, as a person would tap it.
            screen.findViewById(R.id.activity_welcome_button_close).performClick();
            show(screen);
        }
    }

    /** Follows the activities the given one starts and prints the texts of the last. */
    private static Activity show(Activity screen) {
        // Each step takes the intent the current screen started, so the loop stops at the first
        // screen that starts no further activity.
        for (Activity next = Host.next(screen); next != null; next = Host.next(screen)) screen = next;
        // Five seconds of looper time let backend replies fill the screen before its texts are
        // read.
        Host.settle(5000);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        // A hidden or gone view drops its whole subtree, and empty texts print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
