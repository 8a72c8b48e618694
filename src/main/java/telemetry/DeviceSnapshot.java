/*
 * Holds one refresh's controller metrics and device registry, or an error message for each source
 * that failed, stamped with the time it was built. summarize turns the registry into a tile. It
 * filters devices by role and can merge duplicates, first by encoder identity and then by host and
 * API port, using isPreferredEntry to choose which entry survives. It then counts online, offline
 * and unknown statuses. The static helpers read the meta fields and lastSeen in a lenient way,
 * falling back to empty strings or zero.
 */
package telemetry;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSnapshot {
  public final long fetchedAtMillis;
  public final JSONObject controller;
  public final JSONArray devices;
  public final String controllerError;
  public final String devicesError;

  public DeviceSnapshot(
      long fetchedAtMillis,
      JSONObject controller,
      JSONArray devices,
      String controllerError,
      String devicesError) {
    this.fetchedAtMillis = fetchedAtMillis;
    this.controller = controller;
    this.devices = devices;
    this.controllerError = controllerError;
    this.devicesError = devicesError;
  }

  /**
   * A negative age, meaning a timestamp in the future, counts as stale. For example, fetched at
   * 1000 and checked at 31001 gives an age of 30001, which is stale; an age of exactly 30000 is
   * still fresh.
   */
  public final boolean isStale(long nowMillis) {
    long age = nowMillis - fetchedAtMillis;
    return age < 0 || age > 30_000;
  }

  public final ControllerTile summarize(String title, Set<String> activeRoles, boolean counted) {
    // A missing registry gives a warning tile whatever the value of counted. The detail is the
    // fetch error, or a fixed message if there is none.
    if (devices == null) {
      return new ControllerTile(
          title,
          "Unavailable",
          devicesError == null ? "Device registry is unavailable." : devicesError,
          true);
    }

    List<JSONObject> matches = new ArrayList<>();
    for (int index = 0; index < devices.length(); index++) {
      JSONObject device = devices.optJSONObject(index);
      if (device == null) {
        continue;
      }
      // Device types are lower-cased before lookup, so activeRoles must hold lower-case names to
      // match.
      String type = device.optString("type").toLowerCase(Locale.ROOT);
      if (activeRoles.contains(type)) {
        matches.add(device);
      }
    }

    if (counted) {
      // Drop loopback rows, then keep one entry per encoder identity and one per host/API endpoint.
      List<JSONObject> visible = new ArrayList<>();
      for (JSONObject device : matches) {
        if (!"127.0.0.1".equals(stringOrEmpty(device, "ip").trim())) {
          visible.add(device);
        }
      }
      LinkedHashMap<String, JSONObject> preferred = new LinkedHashMap<>();
      int unidentified = 0;
      for (JSONObject device : visible) {
        JSONObject metadata = device.optJSONObject("meta");
        String encoderId = stringOrEmpty(metadata, "encoder_id");
        // Entries without an encoder id get a key made from their position, so they never merge
        // with each other. Entries that share an encoder id collapse to the single entry that
        // isPreferredEntry favours.
        String key = encoderId.isEmpty() ? "entry:" + unidentified : "identity:" + encoderId;
        JSONObject current = preferred.get(key);
        if (isPreferredEntry(device, current)) {
          preferred.put(key, device);
        }
        // The counter advances for every entry, identified or not, which keeps each entry:N key
        // unique.
        unidentified += 1;
      }
      LinkedHashMap<String, JSONObject> endpoints = new LinkedHashMap<>();
      unidentified = 0;
      for (JSONObject device : preferred.values()) {
        JSONObject metadata = device.optJSONObject("meta");
        // Bonjour-discovered entries with no encoder id are skipped in this pass and never reach
        // the count.
        if (!stringOrEmpty(metadata, "encoder_id").isEmpty()
            || !"bonjour".equals(metadata == null ? null : metadata.optString("discoveredVia"))) {
          String address = stringOrEmpty(metadata, "ethernetIp");
          if (address.isEmpty()) {
            address = stringOrEmpty(device, "ip");
          }
          // A missing meta object, or an api_port that is absent or 0 (optInt then returns 0),
          // falls back to port 80. For example, an entry with an ethernetIp and no api_port gets
          // the key endpoint:<ethernetIp>:80.
          int port = metadata == null ? 80 : metadata.optInt("api_port");
          if (port == 0) {
            port = 80;
          }
          address = address.trim();
          String endpoint;
          if (!address.isEmpty()) {
            endpoint = "endpoint:" + address + ":" + port;
          } else {
            String id = stringOrEmpty(device, "id");
            endpoint = id.isEmpty() ? "entry:" + unidentified : "id:" + id;
          }
          JSONObject current = endpoints.get(endpoint);
          if (isPreferredEntry(device, current)) {
            endpoints.put(endpoint, device);
          }
        }
        // The counter also advances for skipped bonjour entries, so positions match the order of
        // the preferred values.
        unidentified += 1;
      }
      matches = new ArrayList<>(endpoints.values());
    }

    int online = 0;
    if (!matches.isEmpty()) {
      for (JSONObject match : matches) if ("online".equals(match.optString("status"))) online++;
    }

    int offline = 0;
    if (!matches.isEmpty()) {
      for (JSONObject match : matches) if ("offline".equals(match.optString("status"))) offline++;
    }

    String value =
        matches.isEmpty() ? "None registered" : (online + " / " + matches.size() + " online");

    // Anything whose status is neither online nor offline counts as unknown. For example, 5
    // matches with 3 online and 1 offline give "3 / 5 online" and "1 offline / 1 unknown".
    int degraded = matches.size() - online - offline;
    String detail = offline + " offline";
    if (degraded > 0) detail += " / " + degraded + " unknown";

    // Only counted tiles can warn from status counts. A tile that is not counted shows the numbers
    // without a warning.
    return new ControllerTile(title, value, detail, counted && (offline > 0 || degraded > 0));
  }

  /**
   * An entry whose id matches its encoder identity wins over one whose id does not. When both or
   * neither match, the later lastSeen wins. On equal lastSeen (>=) the candidate replaces the
   * current entry, so the entry met later in the loop is kept.
   */
  public static boolean isPreferredEntry(JSONObject candidate, JSONObject current) {
    if (current == null) {
      return true;
    }
    // Prefer entries whose ID matches their encoder ID, then the most recently seen one.
    boolean candidateManaged = isEncoderIdentity(candidate);
    boolean currentManaged = isEncoderIdentity(current);
    return candidateManaged != currentManaged ? candidateManaged : lastSeenMillis(candidate) >= lastSeenMillis(current);
  }

  /**
   * True only when meta.encoder_id is non-empty and the entry's id is exactly encoder-uid-
   * followed by that encoder id.
   */
  public static boolean isEncoderIdentity(JSONObject device) {
    String encoderId = stringOrEmpty(device.optJSONObject("meta"), "encoder_id");
    return !encoderId.isEmpty() && ("encoder-uid-" + encoderId).equals(device.optString("id"));
  }

  /**
   * A numeric lastSeen is taken as epoch milliseconds. A string must be an ISO-8601 instant such
   * as 2024-01-01T00:00:00Z. Unparseable strings, other types and missing values all give 0, which
   * ranks oldest.
   */
  public static long lastSeenMillis(JSONObject device) {
    Object value = device.opt("lastSeen");
    if (value instanceof Number) return ((Number) value).longValue();
    if (value instanceof String) {
      try {
        return Instant.parse((String) value).toEpochMilli();
      } catch (DateTimeParseException ignored) {
        return 0L;
      }
    }
    return 0L;
  }

  /**
   * A null object, a missing field or a non-string value such as a number all give an empty
   * string, so callers never handle null.
   */
  public static String stringOrEmpty(JSONObject body, String field) {
    Object value = body == null ? null : body.opt(field);
    return value instanceof String ? (String) value : "";
  }
}
