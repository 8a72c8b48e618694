package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import logging.Logger;

/** Profile-install chain: initializer, next frame, 5-6 s on the main looper, one-thread executor, result logged. */
@RunWith(RobolectricTestRunner.class)
public class ProfileChainTest {
    private static String log() throws Exception {
        return Logger.logFile.exists() ? Files.readString(Logger.logFile.toPath()) : "";
    }

    @Test
    public void initializerRunsChainAndLogsNoProfileResult() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        new ProfileInstallerInitializer().create(RuntimeEnvironment.getApplication());
        looper.runToNextTask(); // the frame: step 0 posts step 1
        looper.idleFor(Duration.ofMillis(4999));
        Thread.sleep(100);
        assertFalse(log().contains("Profile installer result"));

        looper.idleFor(Duration.ofMillis(1001));
        long deadline = System.currentTimeMillis() + 5000;
        while (!log().contains("Profile installer result") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(log(), log().contains("Profile installer result 2: No baseline profile"));
    }
}
