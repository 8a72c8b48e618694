package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.support.CrashLogger;
import app.support.UpdateManager;
import logging.Logger;
import us.talravio.android.DeviceApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartSetsUpLoggingUpdatesAndCrashHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DeviceApplication);
        assertEquals(new File(app.getFilesDir(), "diagnostics.log"), Logger.logFile);
        assertTrue(Files.readString(Logger.logFile.toPath()).contains("us.talravio.controller started on Android"));
        assertSame(app, UpdateManager.appContext);
        assertEquals("controller", UpdateManager.role);
        assertEquals("controller", UpdateManager.channel);
        assertEquals(51, UpdateManager.installedVersionCode);
        assertEquals("1.0.50", UpdateManager.currentVersion);
        assertFalse(UpdateManager.playStoreBuild);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashLogger);
        Thread.UncaughtExceptionHandler[] passedOn = new Thread.UncaughtExceptionHandler[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> passedOn[0] = handler);
        app.onCreate();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertSame(handler, passedOn[0]);
        assertTrue(Files.readString(Logger.logFile.toPath()).contains("Uncaught failure in " + Thread.currentThread().getName()));
    }

    @Test
    public void storeBuildComesFromMetadataOrInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.onCreate();
        assertTrue(UpdateManager.playStoreBuild);

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "org.example.installer");
        Bundle metaData = new Bundle();
        metaData.putString("us.talravio.distribution", "play");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        app.onCreate();
        assertTrue(UpdateManager.playStoreBuild);
        metaData.putString("us.talravio.distribution", "direct");
        app.onCreate();
        assertFalse(UpdateManager.playStoreBuild);
    }

    @Test
    public void packageOfAnotherRoleFailsToStart() throws Exception {
        Context renamed = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "us.talravio.display"; }
        };
        DeviceApplication app = new DeviceApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, renamed);
        assertEquals("Failed requirement.", assertThrows(IllegalArgumentException.class, app::onCreate).getMessage());
    }

    @Test
    public void mainScreenShowsStatusStartsServiceAndOpensSetupUntilDone() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LinearLayout root = (LinearLayout) activity.statusView.getParent();
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        assertEquals("TalraVio Controller", ((TextView) root.getChildAt(1)).getText().toString());
        String status = activity.statusView.getText().toString();
        assertTrue(status, status.startsWith(ControllerService.status + "\n\nhttp://vistacast.example:8081\n\n"));
        assertEquals(View.GONE, activity.updateButton.getVisibility());
        assertEquals(View.GONE, activity.supportButton.getVisibility());
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());

        app.getSharedPreferences("controller", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
