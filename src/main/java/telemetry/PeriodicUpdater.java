/*
 * A single Runnable drives three self-rescheduling loops, chosen by mode. Mode 0 redraws the main
 * screen's clock every second. Mode 1 refreshes the update and support buttons and the status
 * views every two seconds. Any other mode refreshes the support screen's session details every
 * second. Each pass posts itself again on the owning activity's handler, and nothing in run stops
 * the loop. Modes 0 and 1 require a MainActivity and the others a SupportActivity; a wrong type
 * throws ClassCastException.
 */
package telemetry;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.runtime.DirectUpdateButton;
import app.runtime.SupportFieldView;
import app.runtime.SupportManager;
import app.runtime.SupportStatusView;
import app.runtime.UpdateManager;

import us.talravio.android.SupportActivity;
import us.talravio.controller.MainActivity;

public final class PeriodicUpdater implements Runnable {
  public final int mode;
  public final Activity activity;

  public PeriodicUpdater(Activity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        {
          // Clock tick.
          MainActivity main = (MainActivity) activity;
          Date now = new Date();
          Locale locale = Locale.getDefault();
          String date;
          // The string switch needs a non-null dateOrder. Unrecognised names fall through to the
          // mdy default.
          switch (main.dateOrder) {
            case "dmy":
              date = new SimpleDateFormat("EEEE, dd/MM/yyyy", locale).format(now);
              break;
            case "ymd":
              date = new SimpleDateFormat("EEEE, yyyy-MM-dd", locale).format(now);
              break;
            case "month-day-year":
              date = new SimpleDateFormat("MMMM d, yyyy", locale).format(now);
              break;
            case "weekday-month-day-year":
              date = new SimpleDateFormat("EEEE, MMMM d, yyyy", locale).format(now);
              break;
            case "weekday-month-ordinal-year":
            case "month-day-ordinal-year":
              // The day of the month is read through the same locale formatter that builds the
              // date, so the number matches the text around it.
              int day = Integer.parseInt(new SimpleDateFormat("d", locale).format(now));
              String suffix = "th";
              int mod100 = day % 100;
              // The 11th, 12th and 13th keep th. Otherwise the last digit decides, so 22 gives
              // 22nd, 31 gives 31st and 13 gives 13th.
              if (!(mod100 >= 11 && mod100 <= 13)) {
                switch (day % 10) {
                  case 1:
                    suffix = "st";
                    break;
                  case 2:
                    suffix = "nd";
                    break;
                  case 3:
                    suffix = "rd";
                    break;
                }
              }
              // The pattern letters have no ordinal form, so a quoted literal placeholder passes
              // through the formatter unchanged and is replaced afterwards. On the 3rd, "MMMM
              // 'ORDINAL_DAY', yyyy" formats as "<month> ORDINAL_DAY, <year>" and becomes "<month>
              // 3rd, <year>".
              String pattern =
                  "weekday-month-ordinal-year".equals(main.dateOrder)
                      ? "EEEE MMMM 'ORDINAL_DAY' yyyy"
                      : "MMMM 'ORDINAL_DAY', yyyy";
              date = new SimpleDateFormat(pattern, locale).format(now);
              date = date.replace("ORDINAL_DAY", day + suffix);
              break;
            case "weekday-day-month-year":
              date = new SimpleDateFormat("EEEE, d MMMM yyyy", locale).format(now);
              break;
            case "short-weekday-month-day-year":
              date = new SimpleDateFormat("EEE, MMM d, yyyy", locale).format(now);
              break;
            case "day-month-year":
              date = new SimpleDateFormat("d MMMM yyyy", locale).format(now);
              break;
            case "mdy":
            default:
              date = new SimpleDateFormat("EEEE, MM/dd/yyyy", locale).format(now);
              break;
          }
          // Only the exact string "24" selects 24-hour time. Any other value gives 12-hour time
          // with an AM/PM marker.
          String format = "24".equals(main.hourFormat) ? "HH:mm:ss" : "h:mm:ss a";
          main.clock.setText(date + "\n" + new SimpleDateFormat(format, locale).format(now));
          main.mainHandler.postDelayed(this, 1000L);
          return;
        }
      case 1:
        {
          // Update and support button refresh.
          MainActivity main = (MainActivity) activity;
          DirectUpdateButton updateButton = main.updateButton;
          JSONObject state = UpdateManager.readState(updateButton.getContext());
          String error = state.optString("error");
          // An error is shown as a toast only when it is non-empty and differs from the last one
          // seen. lastError is updated on every pass, even to an empty string, so an error that
          // clears and then returns is shown again.
          if (error.length() > 0 && !error.equals(updateButton.lastError)) {
            Toast.makeText(updateButton.getContext(), error, Toast.LENGTH_LONG).show();
          }
          updateButton.lastError = error;
          boolean approvalRequired = state.optBoolean("approval_required");
          boolean updateAvailable = state.optBoolean("updateAvailable");
          boolean updating = state.optBoolean("updating");
          // The button is hidden only for a non-Play-Store install with no approval, update or
          // download pending. Play Store installs always show it.
          updateButton.setVisibility(
              !UpdateManager.isPlayStoreInstall() && !approvalRequired && !updateAvailable && !updating
                  ? View.GONE
                  : View.VISIBLE);
          updateButton.setEnabled(!updating);
          // The label is chosen in this order: Play Store first, then downloading, then approval
          // needed, and otherwise the latest version offered for download.
          updateButton.setText(
              UpdateManager.isPlayStoreInstall()
                  ? "Updates in Google Play"
                  : updating
                      ? "Downloading update..."
                      : approvalRequired ? "Install update" : "Download update " + state.optString("latest"));
          SupportFieldView supportButton = main.supportButton;
          JSONObject session = SupportManager.INSTANCE.sessionState(supportButton.getContext());
          // The button stays visible unless the session state is exactly disconnected, so a
          // missing state, which optString returns as an empty string, shows it.
          supportButton.setVisibility(
              "disconnected".equals(session.optString("state")) ? View.GONE : View.VISIBLE);
          ((SupportStatusView) supportButton.statusView).update(session);
          main.refreshStatusViews();
          main.mainHandler.postDelayed(this, 2000L);
          return;
        }
      default:
        {
          // Support session details refresh.
          SupportActivity support = (SupportActivity) activity;
          // The session state is read again on each one-second pass, so the details screen follows
          // changes without any other trigger.
          JSONObject session = SupportManager.INSTANCE.sessionState(support);
          support.details.update(session);
          support.handler.postDelayed(this, 1000L);
          return;
        }
    }
  }
}
