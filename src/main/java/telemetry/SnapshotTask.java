/*
 * Gathers one of three JSON reports, chosen by kind: Wi-Fi link details (0), CPU and SoC hardware
 * facts (1), or the state of the default network (any other value). TelemetryCollector creates
 * these tasks, and the network report builds a kind 0 task for its Wi-Fi part. Per-item lookups go
 * through TelemetryCollector.wrapResult, so one failing probe becomes an error entry instead of
 * aborting the report. Checked exceptions from JSON building are rethrown unchecked, because
 * collect declares none.
 */
package telemetry;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.runtime.DeviceInfoProvider;
import collections.ListUtilsKt;
import functions.Mapper;

/**
 * Holds the collector only to reach its context and to build further tasks; no state is written
 * back to it.
 */
public final class SnapshotTask implements Mapper {
    /**
     * Selects the report in collect; every value other than 0 and 1 produces the network report.
     */
    public final int kind;
    public final TelemetryCollector owner;

    public SnapshotTask(TelemetryCollector c, int kind) {
        this.kind = kind;
        this.owner = c;
    }

    @Override
    public final Object collect() {
        try {
            switch (kind) {
                case 0: {
                    // A missing WifiManager or connection info throws here; callers that go
                    // through wrapResult turn that into an available false entry.
                    WifiInfo info = owner.context.getApplicationContext()
                            .getSystemService(WifiManager.class)
                            .getConnectionInfo();
                    int rssi = info.getRssi();
                    // Readings outside their plausible range become JSON null rather than numbers:
                    // an RSSI of -60 is kept, -127 or 1 is not, and a link speed or frequency of 0
                    // or less is dropped.
                    JSONObject wifi =
                            (new JSONObject())
                                    .put("signalDbm", -126 <= rssi && rssi < 1
                                            ? Integer.valueOf(info.getRssi()) : JSONObject.NULL)
                                    .put("linkSpeedMbps", info.getLinkSpeed() > 0
                                            ? Integer.valueOf(info.getLinkSpeed()) : JSONObject.NULL)
                                    .put("frequencyMhz", info.getFrequency() > 0
                                            ? Integer.valueOf(info.getFrequency()) : JSONObject.NULL);
                    return wifi;
                }
                case 1: {
                    JSONObject props = new JSONObject();
                    // Only these fixed property names are queried, each with its own SystemProbe,
                    // so one missing or slow property only marks that entry unavailable.
                    String[] names = new String[]{
                            "ro.soc.manufacturer", "ro.soc.model", "ro.board.platform",
                            "ro.hardware.chipname"
                    };

                    // Each entry has the wrapResult shape, for example "ro.board.platform" mapped
                    // to an object with available true and the value.
                    for (Object name : ListUtilsKt.listOf(names)) {
                        props.put(
                                (String) name,
                                TelemetryCollector.wrapResult(new SystemProbe(owner, (String) name))
                        );
                    }

                    // The CPU detail lookup is wrapped the same way, so its failure is recorded
                    // rather than thrown.
                    JSONObject cpuDetails = TelemetryCollector.wrapResult(new DeviceInfoProvider(1));
                    JSONObject cpu = new JSONObject();
                    // Build.SOC_MANUFACTURER and SOC_MODEL exist from API 31; older releases
                    // report JSON null for both.
                    int sdk = Build.VERSION.SDK_INT;
                    JSONObject withHardware =
                            cpu.put("socManufacturer", sdk >= 31
                                            ? Build.SOC_MANUFACTURER : JSONObject.NULL)
                                    .put("socModel", sdk >= 31
                                            ? Build.SOC_MODEL : JSONObject.NULL)
                                    .put("board", Build.BOARD)
                                    .put("hardware", Build.HARDWARE);
                    // System.getProperty returns null for an unset key; it is mapped to JSON null
                    // because putting a Java null would remove the key.
                    Object architecture = System.getProperty("os.arch");
                    JSONObject withArchitecture = withHardware.put("architecture", architecture == null
                            ? JSONObject.NULL : architecture);
                    Object kernelVersion = System.getProperty("os.version");
                    JSONObject result =
                            withArchitecture
                                    .put("kernelVersion", kernelVersion == null
                                            ? JSONObject.NULL : kernelVersion)
                                    .put("logicalCpuCount",
                                            Runtime.getRuntime().availableProcessors())
                                    .put("cpuDetails", cpuDetails)
                                    .put("properties", props)
                                    .put(
                                            "cpu0MaxFrequencyKHz",
                                            TelemetryCollector.wrapResult(
                                                    new DeviceInfoProvider(2))
                                    )
                                    .put(
                                            "cpu0MinFrequencyKHz",
                                            TelemetryCollector.wrapResult(
                                                    new DeviceInfoProvider(3))
                                    )
                                    .put("note", "Public Android build data and allowlisted CPU/SoC fields only. Missing vendor fields or restricted files are reported explicitly. No serial, IMEI, Android ID or unrestricted property dump is collected.");
                    return result;
                }
                // The default-network report reads everything from ConnectivityManager at one
                // moment and opens no connection of its own.
                default: {
                    TelemetryCollector collector = owner;
                    ConnectivityManager manager = collector.context
                            .getSystemService(ConnectivityManager.class);
                    // With no active network, capabilities and link properties stay null, and the
                    // report shows connected false, empty lists and null flags instead of failing.
                    Network activeNetwork = manager.getActiveNetwork();
                    NetworkCapabilities capabilities;
                    if (activeNetwork != null) {
                        capabilities = manager.getNetworkCapabilities(activeNetwork);
                    } else {
                        capabilities = null;
                    }

                    LinkProperties properties;
                    if (activeNetwork != null) {
                        properties = manager.getLinkProperties(activeNetwork);
                    } else {
                        properties = null;
                    }

                    // Each transport is tested independently, so a VPN over Wi-Fi lists both, in
                    // the fixed order Wi-Fi, Ethernet, Cellular, VPN.
                    JSONArray transports = new JSONArray();
                    if (capabilities != null && capabilities.hasTransport(1)) {
                        transports.put("Wi-Fi");
                    }

                    if (capabilities != null && capabilities.hasTransport(3)) {
                        transports.put("Ethernet");
                    }

                    if (capabilities != null && capabilities.hasTransport(0)) {
                        transports.put("Cellular");
                    }

                    if (capabilities != null && capabilities.hasTransport(4)) {
                        transports.put("VPN");
                    }

                    JSONArray gateways = new JSONArray();
                    List<RouteInfo> routes;
                    if (properties != null) {
                        routes = properties.getRoutes();
                    } else {
                        routes = null;
                    }

                    if (routes != null) {
                        for (RouteInfo route : routes) {
                            // Only default routes contribute, and a route without a gateway or a
                            // gateway without a host address is skipped.
                            if (route.isDefaultRoute()) {
                                InetAddress gateway = route.getGateway();
                                if (gateway != null) {
                                    String gatewayAddress = gateway.getHostAddress();
                                    if (gatewayAddress != null) {
                                        gateways.put(gatewayAddress);
                                    }
                                }
                            }
                        }
                    }

                    JSONArray dnsServers = new JSONArray();
                    List<InetAddress> servers;
                    if (properties != null) {
                        servers = properties.getDnsServers();
                    } else {
                        servers = null;
                    }

                    if (servers != null) {
                        // DNS servers keep the order LinkProperties returns; any without a host
                        // address are left out.
                        for (InetAddress server : servers) {
                            String serverAddress = server.getHostAddress();
                            if (serverAddress != null) {
                                dnsServers.put(serverAddress);
                            }
                        }
                    }

                    JSONObject wifi;
                    // Wi-Fi details are only read when the default network uses Wi-Fi; otherwise a
                    // placeholder with the same available and error shape as a wrapResult failure
                    // is stored.
                    if (capabilities != null && capabilities.hasTransport(1)) {
                        wifi = TelemetryCollector.wrapResult(new SnapshotTask(collector, 0));
                    } else {
                        wifi =
                                (new JSONObject())
                                        .put("available", false)
                                        .put("error", "Default network is not Wi-Fi");
                    }

                    // Mapped to JSON null because a Java null value would drop the interface key
                    // from the object.
                    Object interfaceName = properties != null ? properties.getInterfaceName() : null;
                    if (interfaceName == null) {
                        interfaceName = JSONObject.NULL;
                    }

                    // The three capability flags are null when capabilities are unknown; metered
                    // is true when capability 11 is absent.
                    JSONObject result =
                            (new JSONObject())
                                    .put("connected", activeNetwork != null)
                                    .put("transports", transports)
                                    .put("interface", interfaceName)
                                    .put("validated", capabilities != null
                                            ? capabilities.hasCapability(16) : JSONObject.NULL)
                                    .put("internetCapability", capabilities != null
                                            ? capabilities.hasCapability(12) : JSONObject.NULL)
                                    .put("metered", capabilities != null
                                            ? !capabilities.hasCapability(11) : JSONObject.NULL)
                                    .put("gateways", gateways)
                                    .put("dnsServers", dnsServers)
                                    .put("wifi", wifi)
                                    .put("note", "Android default-network state, not an active connectivity test. Validation does not prove a specific device or service is reachable.");
                    return result;
                }
            }
        } catch (Throwable error) {
            // Rethrows everything unchanged; a Throwable that is not an Exception passes even
            // through wrapResult.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
