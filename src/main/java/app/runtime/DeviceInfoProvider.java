/*
 * Reads device values or builds small values depending on the mode given at construction. Method
 * a() switches on mode: mode 1 parses /proc/cpuinfo into a JSON array of per-core objects, mode 2
 * reads the maximum CPU frequency, and any other mode reads the minimum frequency from cpu0's
 * cpufreq files. b() turns a host string into a base URL on port 8081, and c() copies four inset
 * values onto a view's padding.
 */
package app.runtime;

import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import telemetry.LineParser;

public final class DeviceInfoProvider implements g.c_2, s.a_2, s.l_2 {
  /**
   * Fixed at construction and read on every a() call, so one instance always returns the same kind
   * of value.
   */
  public final int mode;

  public DeviceInfoProvider(int mode) {
    this.mode = mode;
  }

  @Override
  public Object a() {
    try {
      switch (mode) {
        case 1: {
          Set<String> allowed = c.a_2.u(new String[] {"processor", "Processor", "model name",
          "Hardware", "Revision", "CPU implementer", "CPU architecture", "CPU variant",
          "CPU part", "CPU revision", "Features", "BogoMIPS"});
          JSONArray cores = new JSONArray();
          // A mutable holder shared with the parser; whatever object it still holds after the last
          // line is flushed below.
          var core = new t.g_2();
          core.a = new JSONObject();
          File file = new File("/proc/cpuinfo");
          LineParser parser = new LineParser(core, cores, allowed);
          try (BufferedReader reader =
              new BufferedReader(new InputStreamReader(new FileInputStream(file), x.a_2.a))) {
            for (Iterator iterator = c.a_2.l(reader).iterator(); iterator.hasNext(); ) {
              parser.b(iterator.next());
            }
          }
          // The trailing object is appended only if it gained at least one key, so a file ending
          // in blank or filtered lines adds no empty entry.
          if (((JSONObject) core.a).length() > 0) {
            cores.put(core.a);
          }
          if (cores.length() > 0) return cores;
          // An empty array means no allowed key was found, which is treated as a failure rather
          // than returned.
          throw new IllegalStateException("CPU details not exposed by Android");
        }
        case 2: {
          return Long.parseLong(
              x.b_2.F(
                      c.a_2.r(
                          new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")))
                  .toString());
        }
        default: {
          return Long.parseLong(
              x.b_2.F(
                      c.a_2.r(
                          new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq")))
                  .toString());
        }
      }
    } catch (Throwable thrown) {
      // Every failure, including IOException and NumberFormatException from the parses, leaves a()
      // unchecked through sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public Object b(Object t) {
    return "http://" + (String) t + ":8081/";
  }

  public g.a0 c(View v, g.a0 i) {
    e.c_2 b = i.a.f(135);
    // setPadding takes left, top, right, bottom, so the four fields map in that order; the input
    // value is returned unchanged.
    v.setPadding(b.a, b.b, b.c, b.d);
    return i;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
