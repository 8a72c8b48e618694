package us.talravio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of a run, as Android would give it and Robolectric lacks it: the native library
 * folder holding the stand-in executables, an install time, and real symbolic links.
 */
public final class Host {
    public static final File NATIVE_LIBRARIES = new File("stubs/native").getAbsoluteFile();

    public static void install(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.lastUpdateTime = System.currentTimeMillis();
        info.applicationInfo.nativeLibraryDir = NATIVE_LIBRARIES.getPath();
        app.getApplicationInfo().nativeLibraryDir = NATIVE_LIBRARIES.getPath();
    }

    /** Os.symlink as the device does it; registered in robolectric.properties. */
    @Implements(Os.class)
    public static class SymlinkShadow {
        @Implementation
        protected static void symlink(String target, String link) throws ErrnoException {
            try {
                Files.createSymbolicLink(Paths.get(link), Paths.get(target));
            } catch (IOException error) {
                throw new ErrnoException("symlink", OsConstants.EEXIST);
            }
        }
    }
}
