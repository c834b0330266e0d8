/*
 * Walks both halves of a restart. The game activity asks for it and must start RestartActivity
 * with its own pid. Then RestartActivity, built from that very intent, must start a fresh
 * MainActivity in a new, cleared task and finish.
 */
package ru.minotra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /** The restart job: the game asks for a restart, RestartActivity waits for the old process and starts a fresh MainActivity. */
    @Test
    public void restartFromGameReachesAFreshMainActivity() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.restartFromGame();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toRestart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), toRestart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), toRestart.getIntExtra("pid", -1));

        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, toRestart).setup().get();
        Intent fresh = null;
        // RestartActivity waits on a background thread and posts the start to the main thread. So
        // the test idles the looper every 50 ms, for at most 100 rounds, about five seconds.
        for (int i = 0; i < 100 && fresh == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            fresh = shadowOf(restart).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, fresh.getFlags());
        assertTrue(restart.isFinishing());
    }
}
