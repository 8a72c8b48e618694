/*
 * Collects one status refresh: controller metrics, the device registry, the clock settings and the
 * local addresses. It then posts an ApplyStatusTask carrying these, along with the generation it
 * was built with, to the activity's main handler. Each source fails on its own. Controller and
 * device failures become error strings inside the DeviceSnapshot, a settings failure leaves config
 * null, and an address SecurityException becomes a message in addressState. run never writes
 * activity fields itself; ApplyStatusTask does that.
 */
package telemetry;

import android.util.Log;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

import us.talravio.controller.MainActivity;

public final class StatusRefresher implements Runnable {
  public final MainActivity activity;
  public final int generation;

  public StatusRefresher(MainActivity activity, int generation) {
    this.activity = activity;
    this.generation = generation;
  }

  @Override
  public void run() {
    MainActivity activity = this.activity;
    JSONObject controller;
    JSONArray devices;
    String controllerError;
    String deviceError;
    try {
      controller = MainActivity.fetchLocalJson("/api/support/controller");
      // getString throws when generatedAt is missing and Instant.parse throws on a bad timestamp;
      // both land in the catch below. An age of -4000 ms passes, while -6000 or 31000 fails.
      long ageMillis =
          System.currentTimeMillis() - Instant.parse(controller.getString("generatedAt")).toEpochMilli();
      // Allow up to five seconds of clock skew into the future; anything older than 30 seconds is stale.
      if (ageMillis < -5_000 || ageMillis > 30_000) {
        throw new IllegalStateException("Controller metrics are out of date.");
      }
      if (controller.optJSONObject("runtime") == null) {
        throw new IllegalStateException("Runtime details are missing.");
      }
      controllerError = null;
    } catch (Exception error) {
      controller = null;
      String detail = error.getMessage();
      // Exceptions without a message fall back to their class name, for example "Controller
      // metrics unavailable: JSONException".
      controllerError = "Controller metrics unavailable: " + (detail == null ? error.getClass().getSimpleName() : detail);
    }
    try {
      JSONObject response = MainActivity.fetchLocalJson("/api/devices");
      devices = response.getJSONArray("devices");
      // One non-object element discards the whole list, so the snapshot holds either an array made
      // only of objects or null.
      for (int index = 0; index < devices.length(); index++) {
        if (devices.optJSONObject(index) == null) {
          throw new IllegalStateException("Invalid device registry entry.");
        }
      }
      deviceError = null;
    } catch (Exception error) {
      devices = null;
      String detail = error.getMessage();
      deviceError = "Device counts unavailable: " + (detail == null ? error.getClass().getSimpleName() : detail);
    }
    // Timestamp the snapshot before the settings fetch.
    DeviceSnapshot snapshot =
        new DeviceSnapshot(System.currentTimeMillis(), controller, devices, controllerError, deviceError);
    JSONObject config = null;
    try {
      // The settings are read from config.settings in this response. A missing config or settings
      // object also leaves config null.
      JSONObject screenConfig = MainActivity.fetchLocalJson("/api/d").optJSONObject("config");
      config = screenConfig == null ? null : screenConfig.optJSONObject("settings");
    } catch (Exception ignored) {
      // Keep the last applied clock settings.
    }
    Object dateValue = config != null ? config.opt("clockDateFormat") : null;
    String fetchedDateOrder = dateValue instanceof String ? (String) dateValue : null;
    // Non-string, missing or unrecognised names become mdy. The accepted names are the ones
    // PeriodicUpdater formats. When config is null this default is computed but ApplyStatusTask
    // ignores it.
    if (fetchedDateOrder == null
        || !Arrays.asList(
                "mdy",
                "dmy",
                "ymd",
                "month-day-year",
                "weekday-month-day-year",
                "weekday-month-ordinal-year",
                "month-day-ordinal-year",
                "day-month-year",
                "weekday-day-month-year",
                "short-weekday-month-day-year")
            .contains(fetchedDateOrder)) {
      fetchedDateOrder = "mdy";
    }
    Object hourValue = config != null ? config.opt("clockTimeFormat") : null;
    String fetchedHourFormat = hourValue instanceof String ? (String) hourValue : null;
    // Only the strings "12" and "24" are accepted; anything else becomes "12".
    if (fetchedHourFormat == null || !Arrays.asList("12", "24").contains(fetchedHourFormat)) {
      fetchedHourFormat = "12";
    }
    Ref.ObjectRef<String> addressState = new Ref.ObjectRef<>();
    List<String> fetchedAddresses;
    try {
      // Only a SecurityException is caught here. The message goes to addressState and the address
      // list becomes empty, while element stays null on success.
      fetchedAddresses = activity.localAddresses();
    } catch (SecurityException error) {
      addressState.element = "LAN addresses unavailable: " + error.getMessage();
      Logger.instance.log(Log.WARN, addressState.element);
      fetchedAddresses = Collections.emptyList();
    }
    // Passing the generation lets ApplyStatusTask drop this result if the activity has paused or
    // resumed again before the post runs.
    activity.mainHandler.post(
        new ApplyStatusTask(
            activity,
            generation,
            snapshot,
            fetchedAddresses,
            addressState,
            config,
            fetchedDateOrder,
            fetchedHourFormat));
  }
}
