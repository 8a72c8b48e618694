package us.talravio.controller;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import app.support.UpdateManager;
import updateserver.UpdateServer;

/**
 * An update run's part of the host: the release the build made (versionCode 52) on the update
 * server stand-in, the installed package signed by the release's signer as Android records it, and
 * what Robolectric lacks for PackageManager.getPackageArchiveInfo to read a signed APK.
 */
public final class UpdateRun {
    public static final File APK = new File(UpdateServer.DIR, "talravio-controller-52.apk");

    /** Starts the update server stand-in with the release the build made as the latest; returns the served APK. */
    public static File serve() throws Exception {
        UpdateServer.start();
        return UpdateServer.publish(APK, 52, "1.0.51");
    }

    /** Serves the release, signs the installed package like it, resets UpdateManager; returns the served APK. */
    public static File prepare(Application app) throws Exception {
        File served = serve();
        byte[] signer = Files.readAllBytes(new File(UpdateServer.DIR, "signer.der").toPath());
        // 3: APK signature scheme v3, as apksigner signed the release.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            new SigningInfo(3, List.of(new Signature(signer)), null, null);
        app.getSharedPreferences("controller", 0).edit().putBoolean("setup_complete", true).commit();
        reset();
        return served;
    }

    /** Waits for a running download, then clears what UpdateManager keeps between tests. */
    public static void reset() throws InterruptedException {
        awaitDownload();
        UpdateManager.state = "idle";
        UpdateManager.statusMessage = "";
        UpdateManager.INSTANCE.setLatestVersionName("");
        UpdateManager.INSTANCE.setLatestVersionCode(0);
        UpdateManager.playStoreBuild = false;
    }

    public static void awaitDownload() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (UpdateManager.downloading.get() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertFalse("download still running", UpdateManager.downloading.get());
    }

    /**
     * The framework reads a signed APK's blocks by mmap, which Robolectric cannot do; this reads the
     * same bytes with a positional read and feeds them to the framework's verifier.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ArchiveReader {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            FileChannel file = new FileInputStream(fd).getChannel();
            while (bytes.hasRemaining()) if (file.read(bytes, start + bytes.position()) < 0) throw new EOFException();
            bytes.flip();
            Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader())
                .getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        }
    }

    /** Robolectric's SigningInfo shadow hides the signers a parsed archive carries; the real class answers. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}
}
