package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.support.UpdateManager;
import logging.Logger;
import us.talravio.android.DeviceApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndMainScreenComesUp() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DeviceApplication);
        assertEquals("controller", UpdateManager.role);
        assertEquals("controller", UpdateManager.channel);
        assertEquals(51, UpdateManager.installedVersionCode);
        assertTrue(Logger.logFile.getPath().endsWith("diagnostics.log"));
        Host.install(app);
        java.io.File l = new java.io.File(app.getFilesDir(), "lnk");
        try { android.system.Os.symlink("/tmp", l.getPath()); } catch (Exception e) { throw new RuntimeException(e); }
        assertTrue(java.nio.file.Files.isSymbolicLink(l.toPath()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(activity.statusView.getText());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println(next);
    }
}
