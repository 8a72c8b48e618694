/*
 * Carries one background status result onto the main thread, copies it into the activity's fields
 * and then redraws the status views. It keeps the generation number it was created with. A result
 * is applied only if the activity is still resumed and its resume count still equals that
 * generation, so a late result never overwrites a newer one.
 */
package telemetry;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

import us.talravio.controller.MainActivity;

public final class ApplyStatusTask implements Runnable {
  public final MainActivity activity;
  public final int generation;
  public final DeviceSnapshot snapshot;
  public final List<String> addresses;
  public final Ref.ObjectRef<String> addressState;
  public final JSONObject settings;
  public final String dateOrder;
  public final String hourFormat;

  public ApplyStatusTask(
      MainActivity activity,
      int generation,
      DeviceSnapshot snapshot,
      List<String> addresses,
      Ref.ObjectRef<String> addressState,
      JSONObject settings,
      String dateOrder,
      String hourFormat) {
    this.activity = activity;
    this.generation = generation;
    this.snapshot = snapshot;
    this.addresses = addresses;
    this.addressState = addressState;
    this.settings = settings;
    this.dateOrder = dateOrder;
    this.hourFormat = hourFormat;
  }

  @Override
  public void run() {
    MainActivity activity = this.activity;
    // If the activity has paused, or has resumed again since the refresh started, the whole result
    // is dropped, including addresses and clock settings.
    if (!activity.resumed || activity.resumeCount != generation) return;
    activity.status = snapshot;
    activity.addresses = addresses;
    // This holds the address lookup's error message when that lookup threw, and null when it
    // succeeded.
    activity.lanAddress = addressState.element;
    // A null settings object means the settings fetch failed or had no settings. In that case the
    // defaulted formats are ignored and the last applied clock formats stay.
    if (settings != null) {
      activity.dateOrder = dateOrder;
      activity.hourFormat = hourFormat;
    }
    activity.refreshStatusViews();
  }
}
