/*
 * Runs one of three jobs on a background thread, chosen by kind, with target cast to what that job
 * needs. Kind 0 prepares and starts the controller. Kind 1 is a single maintenance pass: restart a
 * dead controller, probe its local HTTP endpoint, then handle support and update request files and
 * publish status JSON. Other kinds copy a process's output into the log. The jobs share state
 * through ControllerService's running, timestamp and process fields and its static status string.
 */
package app.setup

import android.os.SystemClock
import app.io.IoUtils
import logging.Logger
import app.support.SupportManager
import app.support.UpdateManager
import org.json.JSONObject
import us.talravio.controller.ControllerService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Background task for [ControllerService]. Kind 0 starts the controller, kind 1 runs the
 * periodic health check and maintenance, and any other kind forwards a process's output to the log.
 */
class ControllerWorker(
    val kind: Int,
    val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The cast sits outside the try, so a target that is not a ControllerService
                // throws instead of setting status.
                val service = target as ControllerService
                try {
                    service.prepareController()
                    // running becomes true only after prepareController succeeds, so after a
                    // failed prepare the kind 1 pass prepares again before restarting.
                    service.running = true
                    service.startController()
                } catch (e: Exception) {
                    ControllerService.status = "Controller failed: ${e.message}"
                    Logger.instance.info("${ControllerService.status}\n${IoUtils.stackTraceOf(e)}")
                }
            }

            1 -> {
                val service = target as ControllerService
                try {
                    if (service.destroyed) return
                    service.writeNetworkInfo()
                    // A process that was never started is null, which counts as not alive and
                    // takes the restart path.
                    if (service.process?.isAlive != true) {
                        Logger.instance.info("Controller exited; restarting")
                        // Once a prepare has succeeded, a restart repeats only startController.
                        if (!service.running) {
                            service.prepareController()
                            service.running = true
                        }
                        service.startController()
                    }
                    if (service.process?.isAlive == true) {
                        val connection = URL("http://127.0.0.1:8081/api/android/runtime").openConnection() as HttpURLConnection
                        try {
                            connection.connectTimeout = 3000
                            connection.readTimeout = 3000
                            // A non-200 reply or a connection failure throws to the outer catch,
                            // which marks the controller not ready and skips all maintenance below
                            // for this pass.
                            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${connection.responseCode}")
                            ControllerService.status = "Controller ready"
                        } finally {
                            connection.disconnect()
                        }
                    }
                    // Maintenance failures are only logged here and leave ControllerService.status
                    // unchanged.
                    try {
                        // A pending support request is consumed once and then removed.
                        val requestFile = File(service.filesDir, "data/support-request")
                        if (requestFile.exists()) {
                            try {
                                val request = JSONObject(IoUtils.readText(requestFile))
                                // Malformed JSON throws before the delete, so that file stays and
                                // is retried on every pass. Once deleted, a request whose
                                // controlSession fails is not retried.
                                if (!requestFile.delete()) throw IllegalStateException("Could not consume support request")
                                SupportManager.instance.controlSession(
                                    service, request.getString("action"),
                                    request.optString("supportCode").takeIf { it.isNotEmpty() })
                            } catch (e: Exception) {
                                SupportManager.recordFailure(service, e)
                            }
                        }
                        // Status files are written to a temporary file first and then renamed into place.
                        val statusFile = File(service.filesDir, "data/support-status.json")
                        val temporaryFile = File(statusFile.parentFile, "${statusFile.name}.tmp")
                        IoUtils.writeText(temporaryFile, SupportManager.instance.getStatus(service).toString())
                        // A failed rename throws, which skips the update request and the update
                        // check for this pass.
                        if (!temporaryFile.renameTo(statusFile)) throw IllegalStateException("Could not publish support status")
                        val updateRequest = File(service.filesDir, "data/open-update")
                        if (updateRequest.exists()) {
                            // The request file is removed before queueing, so a failing
                            // queueDownload is not retried.
                            if (!updateRequest.delete()) throw IllegalStateException("Could not consume update request")
                            UpdateManager.queueDownload(service)
                        }
                        // Check for updates at most every six hours.
                        val checkedAt = SystemClock.elapsedRealtime()
                        // Zero means never checked. If the last check ran at 1,000 ms, the next
                        // runs once checkedAt exceeds 21,601,000 ms. The timestamp is set before
                        // the call, so a failed check also waits six hours.
                        if (service.timestamp == 0L || checkedAt - service.timestamp > TimeUnit.HOURS.toMillis(6)) {
                            service.timestamp = checkedAt
                            try {
                                UpdateManager.checkForUpdates()
                            } catch (e: Exception) {
                                Logger.instance.info("Update check failed: $e")
                            }
                        }
                        val publishedStatus = File(service.filesDir, "data/update-status.json")
                        val statusTemporary = File(publishedStatus.parentFile, "${publishedStatus.name}.tmp")
                        IoUtils.writeText(
                            statusTemporary,
                            UpdateManager.getUpdateStatus(service).toString(),
                        )
                        if (!statusTemporary.renameTo(publishedStatus)) throw IllegalStateException("Could not publish update status")
                    } catch (e: Exception) {
                        Logger.instance.info("Android maintenance failed: $e")
                    }
                } catch (e: Exception) {
                    ControllerService.status = "Controller not ready: ${e.message}"
                    Logger.instance.info("${ControllerService.status}\n${IoUtils.stackTraceOf(e)}")
                }
            }

            else -> {
                // This blocks the thread until the process closes its output. Each line is logged
                // at INFO, and use closes the reader at the end.
                val controller = target as Process
                controller.inputStream.bufferedReader().use { output ->
                    output.lineSequence().forEach { line ->
                        Logger.instance.log(android.util.Log.INFO, line)
                    }
                }
            }
        }
    }
}
