package com.valvofen.paint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.utils.DiskCache;
import com.valvofen.paint.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part: starts the app as a phone does, from the manifest's launcher, follows the
 * screens it starts and lets its background work finish. Run alone it prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static {
        // bindService creates, binds and unbinds the manifest's real service, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<>();
    private static final Map<Activity, Activity> sCallers = new HashMap<>();
    /** The screens that the last launch passed through, by simple name. */
    public static final List<String> LAUNCHED = new ArrayList<>();

    /** Drops the app's singletons, which outlive one test, so that a test starts afresh. */
    public static void reset() {
        Database database = ReflectionHelpers.getStaticField(Database.class, "sDatabaseInstance");
        if (database != null) {
            database.get().close();
        }
        ReflectionHelpers.setStaticField(Database.class, "sDatabaseInstance", null);
        ReflectionHelpers.setStaticField(Preferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DiskCache.class, "sInstance", null);
        sControllers.clear();
        sCallers.clear();
    }

    /** Resolves the launch intent, starts that activity and brings it to resumed. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LAUNCHED.clear();
        return follow(start(intent));
    }

    /** Starts the activity that the intent names and brings it to resumed. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            LAUNCHED.add(type.getSimpleName());
            // A screen that finishes in onCreate goes no further, as on a phone.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            sControllers.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** While the activity finishes and starts another one, as on a phone, goes on to that one. */
    public static Activity follow(Activity activity) {
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            ActivityController<? extends Activity> controller = sControllers.remove(activity);
            if (activity.getWindow().getDecorView().getParent() != null) {
                controller.pause().stop();
            }
            controller.destroy();
            activity = start(next);
        }
        return activity;
    }

    /** Brings the screen that the caller has just started to the front, above the caller. */
    public static Activity open(Activity caller) {
        Intent next = shadowOf(caller).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no screen started");
        }
        sControllers.get(caller).pause();
        Activity screen = start(next);
        sCallers.put(screen, caller);
        sControllers.get(caller).stop();
        settle();
        return screen;
    }

    /** After the app finished the screen: it goes away and its caller returns with its result. */
    public static Activity close(Activity screen) {
        if (!screen.isFinishing()) {
            throw new AssertionError("the screen did not finish");
        }
        Activity caller = sCallers.remove(screen);
        ActivityController<? extends Activity> controller = sControllers.remove(screen);
        controller.pause();
        sControllers.get(caller).restart();
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        sControllers.get(caller).resume();
        controller.stop().destroy();
        settle();
        return caller;
    }

    /** Recreates the screen, as a configuration change does, and returns the new instance. */
    public static Activity recreate(Activity screen) {
        ActivityController<? extends Activity> controller = sControllers.remove(screen);
        controller.recreate();
        sControllers.put(controller.get(), controller);
        Activity caller = sCallers.remove(screen);
        if (caller != null) {
            sCallers.put(controller.get(), caller);
        }
        settle();
        return controller.get();
    }

    /** Draws the view once, as the display does after an invalidate, then settles. */
    public static void drawFrame(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        settle();
    }

    /** Draws the whole screen once. */
    public static void drawFrame(Activity screen) {
        drawFrame(screen.getWindow().getDecorView());
    }

    /**
     * Runs the main looper until every AsyncTask started has finished and nothing is left to do.
     * A task held back for more than ten seconds is left running.
     */
    public static void settle() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + 10000;
        do {
            looper.idle();
            if (TrackedAsyncTask.allFinished() && looper.isIdle()) {
                return;
            }
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts that a view and its children show, separated by " | ". */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(builder.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    @Test
    public void printHomeScreen() {
        Activity home = launch();
        System.out.println("Screen: " + home.getClass().getName());
        System.out.println("Title: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        AdapterView<?> folders = (AdapterView<?>) home.findViewById(R.id.listview);
        for (int i = 0; i < folders.getChildCount(); i++) {
            System.out.println("Folder: " + texts(folders.getChildAt(i)));
        }
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Picture: " + texts(grid.getChildAt(i)));
        }
        View empty = home.findViewById(R.id.empty_view);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("Empty view: " + texts(empty));
        }
    }
}
