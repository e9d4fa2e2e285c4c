/*
 * Checks that a MainService which was created but never bound stops itself on startCounting and
 * broadcasts nothing.
 */
package jp.eldeza.apli.pocketalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void startCountingWithoutBindStopsServiceAndSendsNothing() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // No bindService call precedes this, so there is no bound activity.
        service.startCounting();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
