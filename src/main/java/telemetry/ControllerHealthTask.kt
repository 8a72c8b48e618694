/*
 * Runs one of three actions on a ControllerService, chosen by kind: 0 prepares and starts the
 * node, 1 publishes controller health, and any other value performs a periodic check. The periodic
 * check restarts a dead node, probes its local runtime endpoint, and then handles support and
 * update requests passed through files under filesDir. The stopping flag is shared between the
 * paths and marks that prepareController has already succeeded, so later restarts skip
 * preparation. The start and probe paths report into the shared ControllerService.status string.
 */
package telemetry

import android.os.SystemClock
import app.runtime.SupportManager
import app.runtime.UpdateManager
import util.FileUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import logging.Logger
import org.json.JSONObject
import us.talravio.controller.ControllerService

class ControllerHealthTask(
    val service: ControllerService,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    service.prepareController()
                    // stopping is set only after prepareController returns, so if preparation
                    // throws it stays false and the periodic path prepares again before its next
                    // restart.
                    service.stopping = true
                    service.startNode()
                } catch (e: Exception) {
                    ControllerService.status = "Controller failed: ${e.message}"
                    Logger.current.log(ControllerService.status + "\n" + FileUtils.stackTraceString(e))
                }
            }
            1 -> {
                // Health is written only while the service is not destroyed and after a start path
                // has set stopping.
                if (!service.destroyed && service.stopping) {
                    try {
                        service.writeControllerHealth()
                    } catch (e: Exception) {
                        Logger.current.log("Controller health publication failed: $e")
                    }
                }
            }
            else -> {
                if (!service.destroyed) {
                    try {
                        service.writeNetworkInfo()
                        // A null process and an exited one both count as not alive, so a process
                        // that was never created is also started here.
                        if (service.nodeProcess?.isAlive != true) {
                            // exitValue is read only after isAlive is false, when the process has
                            // terminated and an exit code is available.
                            service.nodeProcess?.let { service.nodeLastExitCode = it.exitValue() }
                            Logger.current.log("Controller exited; restarting")
                            if (!service.stopping) {
                                service.prepareController()
                                service.stopping = true
                            }
                            service.startNode()
                        }
                        // This is checked again after a restart, so a node started in this run is
                        // probed at once; if startNode left no live process, the probe is skipped.
                        if (service.nodeProcess?.isAlive == true) {
                            val connection = URL("http://127.0.0.1:8081/api/android/runtime")
                                .openConnection() as HttpURLConnection
                            try {
                                connection.connectTimeout = 3_000
                                connection.readTimeout = 3_000
                                // A status such as 503 throws here, and the outer catch then sets
                                // "Controller not ready: HTTP 503". Because maintenance comes
                                // after the probe in the same try, a failed probe also skips
                                // maintenance for this run.
                                check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                                ControllerService.status = "Controller ready"
                            } finally {
                                connection.disconnect()
                            }
                        }
                        // Support and update maintenance failures are only logged;
                        // they do not mark the controller as not ready.
                        try {
                            val request = File(service.filesDir, "data/support-request")
                            if (request.exists()) {
                                try {
                                    val command = JSONObject(FileUtils.readText(request))
                                    // The request file is deleted before SupportManager.start
                                    // runs, so an action that fails is not repeated from the same
                                    // file. An empty supportCode is passed as null.
                                    check(request.delete()) { "Could not consume support request" }
                                    SupportManager.start(
                                        service,
                                        command.getString("action"),
                                        command.optString("supportCode").takeIf { it.isNotEmpty() }
                                    )
                                } catch (error: Exception) {
                                    SupportManager.saveError(service, error)
                                }
                            }

                            val supportStatus = File(service.filesDir, "data/support-status.json")
                            val supportTemp = File(service.filesDir, "data/support-status.json.tmp")
                            FileUtils.writeText(
                                supportTemp,
                                SupportManager.status(service).toString()
                            )
                            // The status is written to a temp file and then renamed, so readers of
                            // support-status.json never see a half-written file. If the rename
                            // fails, the update steps below are skipped for this run.
                            check(supportTemp.renameTo(supportStatus)) { "Could not publish support status" }

                            val openUpdate = File(service.filesDir, "data/open-update")
                            if (openUpdate.exists()) {
                                // The request file is consumed before the download starts, so each
                                // open-update file triggers one download.
                                check(openUpdate.delete()) { "Could not consume update request" }
                                UpdateManager.startDownload(service, null)
                            }
                            val now = SystemClock.elapsedRealtime()
                            // A value of 0 means no check has run yet. For example, with the last
                            // check at 1,000 ms and now at 21,601,001 ms, the gap of 21,600,001 ms
                            // exceeds 6 hours (21,600,000 ms), so a fetch runs.
                            if (
                                service.lastStartedMillis == 0L ||
                                now - service.lastStartedMillis > TimeUnit.HOURS.toMillis(6)
                            ) {
                                // The timestamp is stored before fetching, so a failed fetch is
                                // not retried until another 6 hours have passed.
                                service.lastStartedMillis = now
                                try {
                                    UpdateManager.fetchUpdateManifest()
                                } catch (error: Exception) {
                                    Logger.current.log("Update check failed: $error")
                                }
                            }

                            val updateStatus = File(service.filesDir, "data/update-status.json")
                            val updateTemp = File(service.filesDir, "data/update-status.json.tmp")
                            FileUtils.writeText(
                                updateTemp,
                                UpdateManager.getUpdateStatus(service).toString()
                            )
                            // Uses the same temp-then-rename publishing as the support status.
                            check(updateTemp.renameTo(updateStatus)) { "Could not publish update status" }
                        } catch (error: Exception) {
                            Logger.current.log("Android maintenance failed: $error")
                        }
                    } catch (e: Exception) {
                        ControllerService.status = "Controller not ready: ${e.message}"
                        Logger.current.log(ControllerService.status + "\n" + FileUtils.stackTraceString(e))
                    }
                }
            }
        }
    }

}
