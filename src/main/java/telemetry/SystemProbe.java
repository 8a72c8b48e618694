/*
 * Runs one of two lookups from collect, chosen by kind: kind 0 reads one Android system property
 * by running getprop, and any other kind builds a TelemetryCollector from its source. As a
 * Callback it turns a byte index into one netmask octet of an InterfaceAddress source. What source
 * holds depends on which role the caller uses. collect rethrows failures unchecked.
 */
package telemetry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InterfaceAddress;
import java.util.concurrent.TimeUnit;

import app.base.CharsetConstants;
import app.base.StringUtilsKt;
import functions.Callback;
import functions.Mapper;
import us.talravio.controller.ControllerService;
import util.FileUtils;

public final class SystemProbe implements Mapper, Callback {
    public final int kind;
    public final Object source;

    public SystemProbe(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object collect() {
        try {
            switch (this.kind) {
                case 0: {
                    String property = (String) this.source;

                    Process process =
                            (new ProcessBuilder("/system/bin/getprop", property))
                                    .redirectErrorStream(true)
                                    .start();
                    try {
                        // The property process gets half a second; a timeout, a non-zero exit or
                        // empty output each throws IllegalStateException naming the property.
                        if (!process.waitFor(500L, TimeUnit.MILLISECONDS)) {
                            throw new IllegalStateException("Property query timed out: " + property);
                        }

                        if (process.exitValue() != 0) {
                            throw new IllegalStateException("Property query failed: " + property);
                        }

                        // Output is read only after the process has exited, with stderr merged
                        // into the same stream.
                        BufferedReader reader =
                                new BufferedReader(
                                        new InputStreamReader(
                                                process.getInputStream(),
                                                CharsetConstants.UTF_8),
                                        8192
                                );

                        String value;
                        try {
                            // The text is trimmed and passed to truncate with 2048; the reader is
                            // closed on both the error and the normal path.
                            value = StringUtilsKt.truncate(2048, StringUtilsKt.trim(FileUtils.readText(reader))
                                    .toString());
                        } catch (Throwable error) {
                            FileUtils.closeFinally(reader, error);
                            throw error;
                        }

                        reader.close();
                        if (value.length() <= 0) {
                            throw new IllegalStateException("Property not reported: " + property);
                        }
                        return value;
                    } finally {
                        // Destroying the process in finally covers the timeout and failure paths
                        // as well as success.
                        process.destroy();
                    }
                }
                default: {
                    ControllerService service = (ControllerService) this.source;
                    String status = ControllerService.status;
                    return new TelemetryCollector(service);
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Netmask octet for the given byte index of the prefix length.
    @Override
    public Object accept(Object value) {
        InterfaceAddress address = (InterfaceAddress) this.source;
        int index = (Integer) value;
        String status = ControllerService.status;
        // Example with a /20 prefix: index 0 gives 20 bits, clamped to 8, so 255; index 2 gives 4
        // bits, 255 shifted left 4 and masked to 240; index 3 gives -4, clamped to 0, so 0.
        int bits = address.getNetworkPrefixLength() - index * 8;
        if (bits < 0) {
            bits = 0;
        } else if (bits > 8) {
            bits = 8;
        }
        return String.valueOf(0xff & 255 << 8 - bits);
    }

    /**
     * Property constructor: sets kind 0 with the property name as source; the collector argument
     * is not stored.
     */
    public SystemProbe(TelemetryCollector collector, String property) {
        this.kind = 0;
        this.source = property;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
