package telemetry;

/**
 * Immutable value for one status tile: a title, a main value, a detail line and a warning flag, as
 * built by DeviceSnapshot.summarize.
 */
public final class ControllerTile {
  public final String title;
  public final String value;
  public final String detail;
  public final boolean warning;

  public ControllerTile(String title, String value, String detail, boolean warning) {
    this.title = title;
    this.value = value;
    this.detail = detail;
    this.warning = warning;
  }

  /**
   * All four fields take part in equality. Title, value and detail must be non-null, because
   * equals calls equals on them directly.
   */
  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ControllerTile)) {
      return false;
    }
    ControllerTile tile = (ControllerTile) other;
    if (!title.equals(tile.title)) {
      return false;
    }
    if (!value.equals(tile.value)) {
      return false;
    }
    if (!detail.equals(tile.detail)) {
      return false;
    }
    return warning == tile.warning;
  }

  /**
   * Combines the fields in declaration order with the multiplier 31, so tiles that are equal
   * always get the same hash.
   */
  @Override
  public final int hashCode() {
    int result = title.hashCode() * 31;
    result = (value.hashCode() + result) * 31;
    result = (detail.hashCode() + result) * 31;
    return Boolean.hashCode(warning) + result;
  }

  @Override
  public final String toString() {
    return "ControllerTile(title=" + title + ", value=" + value + ", detail=" + detail + ", warning=" + warning + ")";
  }
}
