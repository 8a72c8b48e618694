package us.talravio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.support.InfoRow;
import updateserver.UpdateServer;

/**
 * Starts the app as a user opens it, with the stand-ins (the update server serving the release the
 * build made), runs it for about 20 s and prints what the
 * screen shows and what the service wrote. Not part of the test suite; run it with
 * {@code mvn -q -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        UpdateRun.serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ControllerService> service = Robolectric.buildService(ControllerService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        System.out.println("== Screen");
        print((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), "");
        System.out.println("Next activity: " + shadowOf(activity).getNextStartedActivity());
        System.out.println("== ControllerService.status: " + ControllerService.status);
        File files = app.getFilesDir();
        System.out.println("== files/controller");
        try (var paths = Files.walk(new File(files, "controller").toPath())) {
            paths.sorted().forEach(path -> System.out.println(files.toPath().relativize(path)));
        }
        System.out.println("== files/runtime-libraries");
        for (File link : new File(files, "runtime-libraries").listFiles()) {
            System.out.println(link.getName() + " -> " + Files.readSymbolicLink(link.toPath()));
        }
        for (String name : new String[] {"installation.json", "network.json", "data/support-status.json", "data/update-status.json", "diagnostics.log"}) {
            File file = new File(files, name);
            System.out.println("== files/" + name + "\n" + (file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "(missing)"));
        }

        Process process = service.get().process;
        service.destroy();
        if (process != null) System.out.println("== Controller process ended: " + process.waitFor(5, TimeUnit.SECONDS));
        UpdateServer.stop();
    }

    private static void print(View view, String indent) {
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        if (view instanceof InfoRow) {
            System.out.println(indent + "Support panel: " + shown);
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " (" + shown + "): " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        } else {
            System.out.println(indent + view.getClass().getSimpleName() + " (" + shown + ")");
        }
    }
}
