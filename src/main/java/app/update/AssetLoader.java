/*
 * Holds what is needed to load one named asset: a key set chosen from the running API level, a
 * target file, an executor and an error handler. The constructor picks the keys. openAssetStream
 * opens an asset through its file descriptor and returns null when that fails. postMessage hands a
 * code and a value to the executor as a MessageTask.
 */
package app.update;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public byte[] payload;
    public Chunk[] chunks;
    public final ErrorHandler callback;
    public final Executor executor;
    public final File file;
    public final String name;
    public final byte[] keys;
    public boolean loading = false;

    public AssetLoader(final AssetManager assets, final Executor executor, final ErrorHandler callback, final String name, final File file) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = file;
        final int sdk = Build.VERSION.SDK_INT;

        // pick the key set for the running API level; none outside 28..33
        byte[] keys = null;
        // Levels above 33 skip the switch and levels below 28 reach the default case, so SDK 27
        // and SDK 34 both leave keys null.
        if (sdk <= 33) {
            switch (sdk) {
                case 28:
                case 29:
                case 30:
                    keys = Platform.keysLegacy;
                    break;
                case 31:
                case 32:
                case 33:
                    keys = Platform.keysModern;
                    break;
                default:
                    break;
            }
        }
        this.keys = keys;
    }

    /**
     * Only a FileNotFoundException whose message mentions "compressed" reaches the handler. Any
     * other missing asset returns null silently, and other IOExceptions propagate, so callers must
     * check for null.
     */
    public final FileInputStream openAssetStream(AssetManager assets, String name) throws IOException {
        try {
            return assets.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            final var m = e.getMessage();
            if(m != null && m.contains("compressed")) {
                callback.onCompressedAsset();
            }
            return null;
        }
    }

    /**
     * Runs asynchronously, whenever the executor schedules the task, with this loader passed to
     * it.
     */
    public final void postMessage(int code, Serializable object) {
        executor.execute(new MessageTask(this, code,  object));
    }
}
