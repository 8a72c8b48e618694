/*
 * Checks a remote update server for a newer build of this app, validates its JSON manifest and
 * reports update status as JSON objects, or returns a fixed Google Play status when playStoreBuild
 * is set. appContext and role must be assigned before any check, since both are lateinit and role
 * is used in the server path, the APK path pattern and the preferences file name. checkForUpdates
 * fetches the manifest through openConnection and then stores the latest version in volatile
 * fields that getUpdateStatus reads. queueDownload hands the work to an UpdateWorker on a single
 * background thread. verifyApkPackage and getSigningFingerprints check a downloaded archive
 * against the installed package.
 */
package app.support

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import app.update.UpdateWorker
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

object UpdateManager {
    /**
     * Caps the manifest at 32 KiB; the cap is checked against both the declared Content-Length and
     * the bytes actually read.
     */
    private const val MAX_MANIFEST_BYTES = 32 * 1024
    private const val DISTRIBUTION = "development"
    lateinit var appContext: Context
    lateinit var role: String
    @JvmField var channel: String? = null
    @JvmField var installedVersionCode = 0
    @JvmField var currentVersion = ""
    @JvmField var playStoreBuild = false
    /**
     * A single thread, so queued workers run one after another rather than in parallel.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * queueDownload sets this with compareAndSet, so only one download can be queued while it is
     * true.
     */
    @JvmField val downloading = AtomicBoolean(false)

    /**
     * "idle" and "checking" are set here; getUpdateStatus reports success false only when this is
     * "error".
     */
    @Volatile
    @JvmField var state = "idle"

    @Volatile
    @JvmField var statusMessage = ""

    @Volatile
    var latestVersionName = ""

    @Volatile
    var latestVersionCode = 0

    @JvmStatic fun checkForUpdates(): JSONObject {
        if (playStoreBuild) return getPlayStatus()
        val base = "https://updates.example/android-$role/"
        val connection = openConnection("${base}latest.json")
        val manifest = try {
            // contentLengthLong is -1 when the server sends no length, so this passes, and the
            // read loop below enforces the cap instead.
            if (connection.contentLengthLong > MAX_MANIFEST_BYTES) {
                throw IllegalArgumentException("Update manifest is too large")
            }
            // Read one byte past the limit so an oversized body is detected
            val body = ByteArray(MAX_MANIFEST_BYTES + 1)
            var length = 0
            connection.inputStream.use { input ->
                while (length < body.size) {
                    val read = input.read(body, length, body.size - length)
                    if (read < 0) break
                    length += read
                }
            }
            if (length > MAX_MANIFEST_BYTES) {
                throw IllegalArgumentException("Update manifest is too large")
            }
            JSONObject(String(body, 0, length, Charsets.UTF_8))
        } finally {
            // Runs even when reading or JSON parsing throws, so the connection is always released.
            connection.disconnect()
        }
        // Rejects a manifest meant for another application or carrying a version code of zero or
        // less.
        if (manifest.getString("applicationId") != appContext.packageName) {
            throw IllegalArgumentException("Wrong update application ID")
        }
        if (manifest.getInt("versionCode") <= 0) {
            throw IllegalArgumentException("Invalid update version")
        }
        val sha256 = manifest.getString("sha256")
        // Accepts exactly 64 lowercase hex characters; uppercase digits fail.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
            throw IllegalArgumentException("Invalid update checksum")
        }
        val apkUrl = URI(manifest.getString("apk"))
        val expectedPath =
            Pattern.compile("/android-$role/talravio-$role-[a-f0-9]{64}\\.apk")
        // The APK must be https on the expected host at the default port (-1 means no port given),
        // with no user info, query or fragment, and a path that embeds a 64-hex-character name.
        if (apkUrl.scheme != "https" || apkUrl.host != "updates.example" || apkUrl.port !in setOf(-1, 443) ||
            apkUrl.userInfo != null || apkUrl.query != null || apkUrl.fragment != null ||
            !expectedPath.matcher(apkUrl.path.orEmpty()).matches()
        ) {
            throw IllegalArgumentException("Invalid update URL")
        }
        // Recorded only after every check has passed, so a rejected manifest leaves the previous
        // values in place.
        latestVersionName = manifest.getString("versionName")
        latestVersionCode = manifest.getInt("versionCode")
        val approvalRequired = isApprovalPending(appContext)
        return manifest.put("success", true)
            .put("current", currentVersion)
            .put("currentVersion", currentVersion)
            .put("latest", latestVersionName)
            .put("updateAvailable", latestVersionCode > installedVersionCode)
            .put("approval_required", approvalRequired)
            .put("approvalRequired", approvalRequired)
            .put("distribution", DISTRIBUTION)
    }

    @JvmStatic fun queueDownload(context: Context) {
        if (playStoreBuild) {
            throw IllegalStateException(
                "This build updates through Google Play; open its store listing."
            )
        }
        // Throws instead of queuing a second worker while a download is marked as running.
        if (!downloading.compareAndSet(false, true)) {
            throw IllegalStateException("An update download is already running")
        }
        state = "checking"
        executor.execute(UpdateWorker(context, 3))
        JSONObject().put("success", true)
            .put("approvalRequired", true)
            .put(
                "message",
                "Update download queued. Open TalraVio on the Android device and tap Install update when ready."
            )
    }

    val storeUrl: String
        @JvmStatic get() = "https://play.google.com/store/apps/details?id=" + appContext.packageName

    fun getPlayStatus(): JSONObject {
        return JSONObject().put("success", true)
            .put("distribution", "play")
            .put("state", "play_managed")
            .put("message", "Updates are managed by Google Play.")
            .put("storeUrl", storeUrl)
            .put("current", currentVersion)
            .put("currentVersion", currentVersion)
            .put("updateAvailable", false)
            .put("updating", false)
            .put("approval_required", false)
    }

    /**
     * Pending only when a cached update.apk exists and the stored pending_update code is above the
     * installed one; a missing key reads as 0.
     */
    fun isApprovalPending(context: Context): Boolean {
        val apk = File(context.cacheDir, "updates/update.apk")
        return apk.isFile && context.getSharedPreferences(role, Context.MODE_PRIVATE)
            .getInt("pending_update", 0) > installedVersionCode
    }

    @JvmStatic fun getUpdateStatus(context: Context): JSONObject {
        if (playStoreBuild) return getPlayStatus()
        val approvalRequired = isApprovalPending(context)
        // While an approval is pending and nothing is downloading, the reported state and message
        // switch to the approval prompt instead of the stored state.
        return JSONObject().put("success", state != "error")
            .put("updating", downloading.get())
            .put("state", if (approvalRequired && !downloading.get()) "approval_required" else state)
            .put(
                "message",
                if (approvalRequired && !downloading.get()) "Approve installation on the Android device" else statusMessage
            )
            .put("error", if (state == "error") statusMessage else "")
            .put("latest", latestVersionName)
            .put("approval_required", approvalRequired)
            .put("silent_updates_supported", false)
            .put("updateAvailable", latestVersionCode > installedVersionCode)
            .put("currentVersion", currentVersion)
            .put("approvalRequired", approvalRequired)
            .put("distribution", DISTRIBUTION)
    }

    /**
     * Reading responseCode sends the request. Redirects are not followed, so any 3xx response
     * fails the 200 check. On success the caller must disconnect.
     */
    @JvmStatic fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Update server returned HTTP ${connection.responseCode}")
            }
            return connection
        } catch (error: Exception) {
            // Releases the connection on timeout or a bad status before rethrowing.
            connection.disconnect()
            throw error
        }
    }

    @JvmStatic fun verifyApkPackage(context: Context, apk: File, expectedVersion: Int) {
        val archiveInfo = context.packageManager.getPackageArchiveInfo(
            apk.path,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalArgumentException("Invalid Android package")
        val installedInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        if (archiveInfo.packageName != installedInfo.packageName) {
            throw IllegalArgumentException("Wrong APK package")
        }
        val versionCode = archiveInfo.longVersionCode
        // The version must match the expected code exactly and be newer than the installed code.
        if (versionCode != expectedVersion.toLong() || versionCode <= installedVersionCode.toLong()) {
            throw IllegalArgumentException("Unexpected APK version")
        }
        val installedSigners = getSigningFingerprints(installedInfo)
        // An installed package with no signers is rejected, so two empty sets never count as a
        // match.
        if (installedSigners.isEmpty() || getSigningFingerprints(archiveInfo) != installedSigners) {
            throw IllegalArgumentException("APK signing certificate mismatch")
        }
    }

    @JvmStatic fun toHex(bytes: ByteArray): String {
        // Masking with 255 makes the byte unsigned, so -1 becomes "ff" rather than a negative
        // value.
        return bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 255) }
    }

    fun getSigningFingerprints(packageInfo: PackageInfo): Set<String> {
        // A null signingInfo gives an empty list and so an empty set.
        val signatures = packageInfo.signingInfo?.apkContentsSigners.orEmpty()
        val fingerprints = signatures.map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            toHex(digest)
        }
        // Every branch yields a set of distinct fingerprints, compared as a set by
        // verifyApkPackage.
        return when (fingerprints.size) {
            0 -> emptySet()
            1 -> setOf(fingerprints[0])
            else -> fingerprints.toSet()
        }
    }

}
