/*
 * Stand-in for androidx.core.content.FileProvider: androidx.core is published only outside the
 * registries this build reaches. It maps files under the roots of the provider's
 * android.support.FILE_PROVIDER_PATHS xml (cache-path, files-path) to content URIs and serves them
 * read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String prefix = root.getValue().getCanonicalPath() + File.separator;
                if (path.startsWith(prefix)) return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(prefix.length()), "/")).build();
            }
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        } catch (IOException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /** The provider's roots by name, read from its paths xml. */
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider == null) throw new IllegalArgumentException("No provider for authority " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser paths = provider.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            if (paths == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                if (paths.getEventType() != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path roots are read; androidx FileProvider also maps
                // root-path and external-path variants.
                File base = "cache-path".equals(paths.getName()) ? context.getCacheDir() : "files-path".equals(paths.getName()) ? context.getFilesDir() : null;
                if (base != null) roots.put(paths.getAttributeValue(null, "name"), new File(base, paths.getAttributeValue(null, "path")));
            }
        } catch (XmlPullParserException error) {
            throw new IOException(error);
        }
        return roots;
    }

    @Override public boolean onCreate() { return true; }

    /** Opens the file that getUriForFile named, read-only. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
            File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
            if (root != null && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile()) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (IOException error) {
            throw new FileNotFoundException(uri + ": " + error);
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * Always octet-stream, while androidx derives the type from the file extension.
     */
    @Override public String getType(Uri uri) { return "application/octet-stream"; }

    /**
     * Null here; androidx returns a display-name and size cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    /**
     * Throws, whereas androidx deletes the file.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external deletes"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }
}
