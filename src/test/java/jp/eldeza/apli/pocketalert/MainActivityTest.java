/*
 * Robolectric tests run MainActivity against a real MainService instance, and each test calls
 * launch() before touching either one. The tests check window flags, stream volume, colour
 * broadcasts, menu handling and teardown. The service's private fields are read by reflection.
 * After every test, endThread clears the service's loop flag, joins its worker thread and drains
 * the main looper. This delivers every broadcast the thread posted before the next test begins.
 */
package jp.eldeza.apli.pocketalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app with Robolectric as its Android host. The test does Android's part of binding:
 * MainService is built by Robolectric and its own onBind's binder is registered for the component.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The service is created and its binder registered before setup() runs create, start and
     * resume. That way, the bind the activity makes during setup receives this service's binder.
     */
    private void launch() {
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Throws NoSuchFieldException when MainService declares no field with that name; inherited
     * fields are not found.
     */
    private Object serviceField(String name) throws Exception {
        Field field = MainService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    /** Ends the service thread, waits for it, and delivers what it sent. */
    @After
    public void endThread() throws Exception {
        // Also called directly inside a test, in which case this second join is on a finished
        // thread and returns at once.
        service.setThreadLoopFlg(false);
        ((Thread) serviceField("trd")).join();
        // Broadcasts are queued on the main looper, so without idling they would stay undelivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the first child of the content view has a ColorDrawable background; any other
     * background throws ClassCastException.
     */
    private int background() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    private void sendColour(int colour) {
        app.sendBroadcast(new Intent(MainService.ACTION).putExtra(MainService.DATA, colour));
        // Idling runs the activity's receiver now, so the caller can assert the new background
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchFillsScreenAtFullBrightnessAndShowsMagenta() {
        launch();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A delta of 0 demands an exact match with the full-brightness override.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, attributes.screenBrightness, 0f);
        assertEquals(new ComponentName(app, MainService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(Color.rgb(255, 0, 255), background());
    }

    @Test
    public void serviceBroadcastsColoursInTurnAndPlaysAlert() throws Exception {
        List<Integer> colours = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service reuses one Intent, so its extra is read as it is delivered.
                colours.add(intent.getIntExtra(MainService.DATA, -1));
            }
        }, new IntentFilter(MainService.ACTION));
        launch();
        // Polls at most 400 times at 10 ms, about 4 seconds, and stops early once five colours
        // have arrived. Each pass idles the looper so queued broadcasts reach the receiver.
        for (int i = 0; i < 400 && colours.size() < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first five values the worker thread sent, in order.
        assertEquals(Arrays.asList(0, 0, 1, 2, 0), colours);
        assertTrue(shadowOf((SoundPool) serviceField("mSePlayer")).wasResourcePlayed(R.raw.alert));
    }

    @Test
    public void receiverPaintsMagentaYellowRedAndIgnoresOtherValues() throws Exception {
        launch();
        // Stops the worker thread first so its broadcasts cannot overwrite the colours sent below.
        endThread();
        sendColour(1);
        assertEquals(Color.rgb(255, 255, 0), background());
        sendColour(2);
        assertEquals(Color.rgb(255, 0, 0), background());
        sendColour(0);
        assertEquals(Color.rgb(255, 0, 255), background());
        sendColour(7);
        // The value 7 maps to no colour, so the magenta from the previous step stays.
        assertEquals(Color.rgb(255, 0, 255), background());
    }

    @Test
    public void resumeRaisesVolumeAndKeepsScreenOnAndPauseRestores() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 3 before launch, so the restore on pause is observable as a value below
        // the maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        launch();
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void menuOffersSixItemsAndReleaseThenStopEndsTheAlert() throws Exception {
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(6, menu.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 1, menu.getItem(i).getItemId());
        }
        // Item 4 directly followed by item 2 is the sequence that finishes the activity and ends
        // the thread.
        shadowOf(activity).clickMenuItem(4);
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        Thread thread = (Thread) serviceField("trd");
        // The 2-second timeout keeps the test from hanging if the thread never ends.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void stopDoesNothingUnlessReleaseDirectlyPrecedesIt() {
        launch();
        shadowOf(activity).clickMenuItem(2);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(4);
        // Item 5 between 4 and 2 breaks the direct sequence, so stop is ignored.
        shadowOf(activity).clickMenuItem(5);
        shadowOf(activity).clickMenuItem(2);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyUnbindsServiceAndUnregistersReceiver() {
        launch();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MainService.ACTION)));
    }
}
