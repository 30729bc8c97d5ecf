package com.elnovel.invoice.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (its name matches none of Surefire's default patterns): runs the app's launcher
 * activity, as the manifest names it, under Robolectric, follows it to the screen it opens (the
 * start screen on a fresh install) and writes target/launcher.png and target/launcher.txt.
 * Run it with: mvn -q test -Dtest=RunLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RunLauncher {
    /** The same start on a tablet screen: mvn test -Dtest=RunLauncher#runTablet */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void runTablet() throws Exception {
        run();
    }

    @Test
    public void run() throws Exception {
        // The cloud (DynamoDB, S3, mail) is the local stand-in server; this points the app at it.
        local.cloud.CloudStandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher only routes and finishes: follow the screens it starts to the one a user sees.
        for (int step = 0; step < 5 && activity.isFinishing(); step++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        File png = new File("target/launcher.png");
        Screens.capture(activity, png);
        List<String> texts = Screens.visibleTexts(activity);
        Files.write(new File("target/launcher.txt").toPath(), texts, StandardCharsets.UTF_8);
        System.out.println("Launcher -> " + cls.getName() + " -> " + png.getAbsolutePath());
        texts.forEach(t -> System.out.println("  text: " + t));
    }
}
