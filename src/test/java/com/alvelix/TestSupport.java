package com.alvelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: waiting on the app's threads, menus and media players. */
public class TestSupport {

    /** Every MediaPlayer made since fakeMedia(), in order. */
    public static final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** External storage lasts through all tests, as on a device, where the app keeps its paths. */
    private static final Path EXTERNAL = createExternal();

    private static Path createExternal() {
        try {
            return Files.createTempDirectory("external");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fixed external storage; every media source plays for one second; players are recorded in
     * {@link #players}.
     */
    public static void setUpDevice() {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL);
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Runs the main looper until the condition holds, while other threads work; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Clicks the view with this id, then runs what the click posted. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the options menu item with this title, as the fragments of the activity add it. */
    public static void clickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((RoboMenuItem) item).click();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + title);
    }
}
