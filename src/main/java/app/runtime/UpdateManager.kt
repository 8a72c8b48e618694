/*
 * Checks for, downloads and validates app updates outside store-managed builds, and keeps the
 * shared update status in a singleton. Callers must set appContext, role and the version fields
 * before use, because the fetch and status paths read them. fetchUpdateManifest reads a
 * size-capped JSON manifest, checks its package, version, checksum format and download URL, and
 * then records the latest version. startDownload claims the single-download flag and hands an
 * UpdateTask to a one-thread executor. getUpdateStatus merges the volatile state with any cached
 * APK still waiting for approval, and verifyApk compares a downloaded archive with the installed
 * app.
 */
package app.runtime

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

object UpdateManager {
	lateinit var appContext: Context
	lateinit var role: String
	lateinit var appName: String
	var currentVersionName = ""
	var currentVersionCode = 0
	var playStoreBuild = false
	/**
	 * These are volatile because callers and the executor thread may read and write them from
	 * different threads.
	 */
	@Volatile var latestVersionName = ""
	@Volatile var latestVersionCode = 0
	/**
	 * getUpdateStatus reports success false exactly when this equals "error".
	 */
	@Volatile var updateState = "idle"
	@Volatile var updateError = ""
	/**
	 * With a single thread, queued update tasks run one after another.
	 */
	val executor = Executors.newSingleThreadExecutor()
	/**
	 * startDownload proceeds only when it can flip this from false to true.
	 */
	val downloadRunning = AtomicBoolean(false)

	/**
	 * Strips a trailing ".test" (5 characters) and keeps the last dot segment; for example,
	 * "a.b.encoder.test" becomes "a.b.encoder" and then "encoder". Any other final segment throws
	 * IllegalArgumentException.
	 */
	fun normalizeRole(packageName: String): String {
		val normalized = if (packageName.endsWith(".test")) {
			packageName.substring(0, packageName.length - 5)
		} else {
			packageName
		}
		val application = normalized.substringAfterLast('.')
		require(application in setOf("encoder", "controller")) {
			"Unsupported PanelCast application: $packageName"
		}
		return application
	}

	fun fetchUpdateManifest(): JSONObject {
		// Play builds skip the network and return a fixed status.
		if (isPlayBuild()) return playStatus()
		val endpoint = if (isEncoderTest()) {
			"https://panelcast.example/android/encoder/latest.php"
		} else {
			"https://panelcast.example/android-$role/latest.json"
		}
		val connection = openHttpConnection(endpoint)
		try {
			// contentLengthLong is -1 when the length is unknown, so this rejects only a declared
			// length; the read loop enforces the cap otherwise.
			if (connection.contentLengthLong > 32768) {
				throw IllegalArgumentException("Update manifest is too large")
			}
			val payload = connection.inputStream.use { input ->
				// One byte more than the limit, so an oversized manifest can be detected
				val bytes = ByteArray(32769)
				var size = 0
				// A single read may return fewer bytes than requested, so the loop runs until the
				// stream ends or the buffer is full. A 32768-byte body passes, while any 32769th
				// byte pushes size over the limit.
				while (size < bytes.size) {
					val read = input.read(bytes, size, bytes.size - size)
					if (read < 0) {
						break
					}
					size += read
				}
				if (size > 32768) {
					throw IllegalArgumentException("Update manifest is too large")
				}
				String(bytes, 0, size, Charsets.UTF_8)
			}
			val manifest = JSONObject(payload)
			val installedPackage = appContext.packageName
			val manifestPackage = manifest.getString("applicationId")
			require(manifestPackage == installedPackage) { "Wrong update application ID" }
			val latestVersion = manifest.getInt("versionCode")
			require(latestVersion > 0) { "Invalid update version" }
			val checksum = manifest.getString("sha256")
			// The checksum must be exactly 64 lowercase hex characters; uppercase digits are
			// rejected.
			val checksumPattern = Pattern.compile("[a-f0-9]{64}")
			require(checksumPattern.matcher(checksum).matches()) { "Invalid update checksum" }
			val updateUrl = URI(manifest.getString("apk"))
			val packageRole = normalizeRole(installedPackage)
			// The test encoder accepts one fixed path. Other packages need a file in the role's
			// directory whose name carries the role and 64 hex digits.
			val validUpdatePath = if (installedPackage == "example.panelcast.encoder.test") {
				updateUrl.path == "/android/encoder/update.php"
			} else {
				Pattern.compile("/android-$packageRole/panelcast-$packageRole-[a-f0-9]{64}\\.apk").matcher(updateUrl.path).matches()
			}
			// Port -1 means no explicit port, so only the default or 443 passes; user info, a
			// query or a fragment all fail.
			require(
				updateUrl.scheme == "https" &&
				updateUrl.host == "panelcast.example" &&
				updateUrl.port in setOf(-1, 443) &&
				updateUrl.userInfo == null &&
				updateUrl.query == null &&
				updateUrl.fragment == null &&
				validUpdatePath
			) { "Invalid update URL" }
			// The latest fields change only after every check passes, so a rejected manifest
			// leaves the earlier values in place.
			latestVersionName = manifest.getString("versionName")
			latestVersionCode = manifest.getInt("versionCode")
			// The manifest is returned with status fields added, and both spellings of the
			// approval key carry the same value.
			val approvalRequired = hasPendingApproval(appContext)
			return manifest
				.put("success", true)
				.put("current", currentVersionName)
				.put("currentVersion", currentVersionName)
				.put("latest", latestVersionName)
				.put("updateAvailable", latestVersionCode > currentVersionCode)
				.put("approval_required", approvalRequired)
				.put("approvalRequired", approvalRequired)
				.put("distribution", if (isEncoderTest()) "encoder_test" else "development")
		} finally {
			// Runs on success and on every thrown validation error alike.
			connection.disconnect()
		}
	}

	/**
	 * Reading responseCode sends the request. Redirects are disabled, so a 301 fails as a non-200
	 * status. On failure it disconnects and rethrows; on success the caller owns the connection
	 * and must disconnect it.
	 */
	fun openHttpConnection(endpoint: String): HttpURLConnection {
		val connection = (java.net.URL(endpoint).openConnection() as HttpURLConnection)
		try {
			connection.connectTimeout = 10000
			connection.readTimeout = 15000
			connection.instanceFollowRedirects = false
			connection.useCaches = false
			connection.setRequestProperty("Cache-Control", "no-cache")
			val statusCode = connection.responseCode
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw IllegalStateException("Update server returned HTTP $statusCode")
			}
			return connection
		} catch (error: Exception) {
			connection.disconnect()
			throw error
		}
	}

	fun startDownload(context: Context, downloadPassword: String?): JSONObject {
		if (isPlayBuild()) {
			throw IllegalStateException("This build updates through Google Play; open its store listing.")
		}
		if (isEncoderTest()) {
			// A null password counts as 0 bytes and fails. Length is measured in UTF-8 bytes, so
			// four 3-byte characters (12 bytes) pass.
			val passwordBytes = downloadPassword?.toByteArray(Charsets.UTF_8)?.size ?: 0
			require(passwordBytes in 12..72) {
				"Enter the Direct encoder update password (12 to 72 bytes)."
			}
		} else {
			require(downloadPassword == null) { "Download passwords are only used for Direct encoder updates." }
		}
		// The flag is claimed before queuing, so a second call throws IllegalStateException while
		// it stays true.
		check(downloadRunning.compareAndSet(false, true)) { "An update download is already running" }
		// Set before the task is queued, so a status call made right afterwards sees "checking".
		updateState = "checking"
		executor.execute(UpdateTask(context, downloadPassword, 0))
		return JSONObject()
			.put("success", true)
			.put("approvalRequired", true)
			.put("message", "Update download queued. Open PanelCast on the Android device and tap Install update when ready.")
	}

	/**
	 * Accepts only one fixed endpoint and POSTs the password and checksum as JSON. On HTTP 200 the
	 * caller receives the open connection. Otherwise the error body is capped at 4096 bytes, and
	 * its "error" field becomes the message. A missing stream or a blank field falls back to the
	 * status code.
	 */
	fun openDirectUpdateConnection(endpoint: String, password: String, checksum: String): HttpURLConnection {
		if (endpoint != "https://panelcast.example/android/encoder/update.php") {
			throw IllegalStateException("Invalid Direct update URL")
		}
		val connection = (java.net.URL(endpoint).openConnection() as HttpURLConnection)
		try {
			connection.connectTimeout = 10000
			connection.readTimeout = 30000
			connection.instanceFollowRedirects = false
			connection.useCaches = false
			connection.requestMethod = "POST"
			connection.doOutput = true
			connection.setRequestProperty("Content-Type", "application/json")
			connection.setRequestProperty("Cache-Control", "no-store")
			JSONObject().put("password", password).put("sha256", checksum).toString().toByteArray(Charsets.UTF_8)
				.let { requestBytes -> connection.outputStream.use { output -> output.write(requestBytes) } }
			val statusCode = connection.responseCode
			if (statusCode == HttpURLConnection.HTTP_OK) {
				return connection
			}
			val message = connection.errorStream?.use { input ->
				val bytes = ByteArray(4097)
				var size = 0
				while (size < bytes.size) {
					val read = input.read(bytes, size, bytes.size - size)
					if (read < 0) {
						break
					}
					size += read
				}
				if (size > 4096) throw IllegalStateException("Direct update error response is too large")
				// A body that is not JSON makes JSONObject throw, and the catch below disconnects
				// and rethrows.
				JSONObject(String(bytes, 0, size, Charsets.UTF_8)).optString("error")
			}
			throw IllegalStateException(message?.takeUnless { it.isBlank() } ?: "Direct update server returned HTTP $statusCode.")
		} catch (error: Exception) {
			connection.disconnect()
			throw error
		}
	}

	/**
	 * The version must equal the expected code and also exceed the installed one. The signer hash
	 * sets must match exactly and be non-empty, so an installed package without signer info
	 * rejects every APK.
	 */
	fun verifyApk(context: Context, apkFile: File, latest: Int) {
		val downloadedPackage = context.packageManager.getPackageArchiveInfo(
			apkFile.path,
			PackageManager.GET_SIGNING_CERTIFICATES,
		) ?: throw IllegalArgumentException("Invalid Android package")
		val installedPackage = context.packageManager.getPackageInfo(
			context.packageName,
			PackageManager.GET_SIGNING_CERTIFICATES,
		)
		require(downloadedPackage.packageName == installedPackage.packageName) { "Wrong APK package" }
		require(downloadedPackage.longVersionCode == latest.toLong() && latest > currentVersionCode) {
			"Unexpected APK version"
		}
		val installedHashes = getSignerHashes(installedPackage)
		require(installedHashes.isNotEmpty() && getSignerHashes(downloadedPackage) == installedHashes) {
			"APK signing certificate mismatch"
		}
	}

	fun getSignerHashes(packageInfo: PackageInfo): Set<String> {
		// A null signingInfo yields an empty set. Because the result is a set, signer order and
		// duplicates do not matter.
		val signers = packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
		return signers.map { signer ->
			MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).toHex()
		}.toSet()
	}

	/**
	 * Masking with 0xff keeps negative bytes from being sign-extended, so -1 becomes "ff".
	 */
	fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

	fun playStatus(): JSONObject {
		val storeUrl = getStoreUrl()
		return JSONObject()
			.put("success", true)
			.put("distribution", "play")
			.put("state", "play_managed")
			.put("message", "Updates are managed by Google Play.")
			.put("storeUrl", storeUrl)
			.put("current", currentVersionName)
			.put("currentVersion", currentVersionName)
			.put("updateAvailable", false)
			.put("updating", false)
			.put("approval_required", false)
	}

	fun getUpdateStatus(context: Context): JSONObject {
		if (isPlayBuild()) return playStatus()
		val approvalRequired = hasPendingApproval(context)
		// While an APK waits for approval and no download is running, the approval prompt replaces
		// the state and message. The "success" and "error" fields still follow the raw
		// updateState.
		val effectiveState = if (approvalRequired && !downloadRunning.get()) {
			"approval_required"
		} else {
			updateState
		}
		val effectiveError = if (approvalRequired && !downloadRunning.get()) {
			"Approve installation on the Android device"
		} else {
			updateError
		}
		return JSONObject()
			.put("success", updateState != "error")
			.put("updating", downloadRunning.get())
			.put("state", effectiveState)
			.put("message", effectiveError)
			.put("error", if (updateState == "error") updateError else "")
			.put("latest", latestVersionName)
			.put("approval_required", approvalRequired)
			.put("silent_updates_supported", false)
			.put("updateAvailable", latestVersionCode > currentVersionCode)
			.put("currentVersion", currentVersionName)
			.put("approvalRequired", approvalRequired)
			.put("needs_download_password", isEncoderTest() && latestVersionCode > currentVersionCode && !approvalRequired && !downloadRunning.get() && updateState != "error")
			.put("distribution", if (isEncoderTest()) "encoder_test" else "development")
	}

	/**
	 * Needs both the cached APK file and a stored pending version above the current one; mode 0 is
	 * MODE_PRIVATE.
	 */
	fun hasPendingApproval(context: Context) = File(context.cacheDir, "updates/update.apk").isFile &&
		context.getSharedPreferences(role, 0).getInt("pending_update", 0) > currentVersionCode

	/**
	 * The test encoder is never treated as a Play build, even when the flag is set.
	 */
	fun isPlayBuild() = playStoreBuild && !isEncoderTest()

	fun isEncoderTest() = appContext.packageName == "example.panelcast.encoder.test"

	fun getStoreUrl() = "https://play.google.com/store/apps/details?id=${appContext.packageName}"
}
