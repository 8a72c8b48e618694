/*
 * Builds one JSON snapshot of the device and this app process. It covers build data, hardware
 * facts, display, memory and storage, process CPU use since the previous sample, power and thermal
 * state, and network details. The collector keeps the last sample's elapsed realtime and process
 * CPU time. Both are set at construction and advanced at the end of each successful snapshot, so
 * CPU percent covers the time since that point. Sub-reports that may fail are routed through
 * wrapResult, which turns exceptions into available false entries.
 */
package telemetry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import collections.JoinUtilsKt;
import core.LazyValue;
import functions.Mapper;
import us.talravio.controller.ControllerService;
import util.FileUtils;

public final class TelemetryCollector {
    public final Context context;
    /**
     * Hardware report (SnapshotTask kind 1), read through LazyValue.getValue on each snapshot.
     */
    public final LazyValue hardwareCache;
    /**
     * Elapsed realtime and process CPU time of the previous sample, in milliseconds; the pair is
     * updated together.
     */
    public long lastRealtime;
    public long lastCpuTime;

    public TelemetryCollector(Context context) {
        this.context = context;
        // Seeding the baseline here lets the first snapshot report CPU use since construction.
        this.lastRealtime = SystemClock.elapsedRealtime();
        this.lastCpuTime = android.os.Process.getElapsedCpuTime();
        SnapshotTask hardwareTask = new SnapshotTask(this, 1);
        this.hardwareCache = new LazyValue(hardwareTask);
    }

    public final JSONObject snapshot() throws IOException, JSONException {
        // Elapsed realtime counts from boot, deep sleep included; it also gives uptimeSeconds by
        // integer division, so 125999 ms reports 125.
        long now = SystemClock.elapsedRealtime();
        long cpuTime = android.os.Process.getElapsedCpuTime();
        // CPU percent below is CPU milliseconds over this interval: 500 ms of CPU in 2000 ms gives
        // 25.0; a zero interval gives null instead of dividing by zero.
        long sampleTime = now - this.lastRealtime;
        Context context = this.context;
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the caller's MemoryInfo, which supplies the system-wide totals and
        // low-memory flag below.
        manager.getMemoryInfo(memory);
        // Only this process's pid is requested, so exactly one entry is expected; zero or several
        // entries throw and abort the snapshot.
        Debug.MemoryInfo[] processMemoryInfo =
                manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int count = processMemoryInfo.length;
        if (count == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (count != 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }

        // Total PSS is in kilobytes; widening to long before multiplying avoids int overflow, e.g.
        // 51200 kB becomes 52428800 bytes.
        long processMemoryBytes = (long) processMemoryInfo[0].getTotalPss() * 1024L;
        // StatFs on the app's files directory, so storage totals describe the volume holding that
        // directory.
        StatFs storage = new StatFs(context.getFilesDir().getPath());
        // A null receiver only fetches the last sticky battery broadcast without registering
        // anything; the result can be null, which leaves level and scale at -1.
        Intent battery =
                context.registerReceiver(
                        null,
                        new IntentFilter("android.intent.action.BATTERY_CHANGED")
                );
        int level;
        if (battery != null) {
            level = battery.getIntExtra("level", -1);
        } else {
            level = -1;
        }

        int scale = battery != null ? battery.getIntExtra("scale", -1) : -1;
        PowerManager power = context.getSystemService(PowerManager.class);
        // Top-level available true marks a completed snapshot, matching the shape wrapResult gives
        // sub-reports.
        JSONObject result =
                (new JSONObject())
                        .put("available", true)
                        .put("sampledAt", Instant.now().toString());
        JSONObject device =
                new JSONObject()
                        .put("manufacturer", Build.MANUFACTURER)
                        .put("model", Build.MODEL)
                        .put("brand", Build.BRAND)
                        .put("device", Build.DEVICE)
                        .put("product", Build.PRODUCT)
                        .put("androidVersion", Build.VERSION.RELEASE)
                        .put("apiLevel", Build.VERSION.SDK_INT)
                        .put("securityPatch", Build.VERSION.SECURITY_PATCH);
        // Joins ABIs with ", " and nothing around them, e.g. arm64-v8a and armeabi-v7a give
        // "arm64-v8a, armeabi-v7a".
        String[] abis = Build.SUPPORTED_ABIS;
        StringBuilder abiList = new StringBuilder();
        abiList.append("");
        int abiCount = 0;
        for (String abi : abis) {
            abiCount++;
            if (abiCount > 1) {
                abiList.append(", ");
            }
            FileUtils.appendElement(abiList, abi, null);
        }
        abiList.append("");

        // JSONObject.put returns the same object, so result, withDevice, withPower and snapshot
        // are one object; appVersion and versionCode are fixed literals, and hardware is read from
        // hardwareCache.
        JSONObject withDevice =
                result.put(
                                "device",
                                device.put("supportedAbis", abiList.toString())
                                        .put("appVersion", "1.0.108")
                                        .put("versionCode", 109)
                                        .put("buildId", Build.ID)
                                        .put("buildDisplay", Build.DISPLAY)
                                        .put("buildFingerprint", Build.FINGERPRINT)
                                        .put("buildType", Build.TYPE)
                                        .put("buildTags", Build.TAGS)
                                        .put("bootloader", Build.BOOTLOADER)
                                        .put("baseOs", Build.VERSION.BASE_OS)
                                        .put("incremental", Build.VERSION.INCREMENTAL)
                                        .put("codename", Build.VERSION.CODENAME)
                                        .put("previewSdk", Build.VERSION.PREVIEW_SDK_INT)
                                        .put("appTargetSdk", context.getApplicationInfo().targetSdkVersion)
                        )
                        .put("hardware", (JSONObject) this.hardwareCache.getValue())
                        .put(
                                "display",
                                (new JSONObject())
                                        .put("widthPixels", context.getResources().getDisplayMetrics().widthPixels)
                                        .put("heightPixels", context.getResources().getDisplayMetrics().heightPixels)
                                        .put("densityDpi", context.getResources().getDisplayMetrics().densityDpi)
                                        .put("density", context.getResources().getDisplayMetrics().density)
                                        .put(
                                                "openGlEsVersion",
                                                manager.getDeviceConfigurationInfo().getGlEsVersion()
                                        )
                        )
                        .put(
                                "system",
                                (new JSONObject())
                                        .put("timeZone", TimeZone.getDefault().getID())
                                        .put("uptimeSeconds", now / 1000L)
                                        .put("logicalCpuCount", Runtime.getRuntime().availableProcessors())
                                        .put("totalMemoryBytes", memory.totalMem)
                                        .put("availableMemoryBytes", memory.availMem)
                                        .put("lowMemory", memory.lowMemory)
                                        .put("lowMemoryThresholdBytes", memory.threshold)
                                        .put("storageTotalBytes", storage.getTotalBytes())
                                        .put("storageAvailableBytes", storage.getAvailableBytes())
                        )
                        .put(
                                "androidHost",
                                (new JSONObject())
                                        .put(
                                                "cpuPercentOneCore",
                                                sampleTime > 0L
                                                        ? Double.valueOf((cpuTime - this.lastCpuTime) * 100.0 / sampleTime)
                                                        : JSONObject.NULL
                                        )
                                        .put("cpuSampleSeconds", sampleTime / 1000.0)
                                        .put("memoryPssBytes", processMemoryBytes)
                                        .put("note", "Android service process only; Node CPU and memory are reported separately.")
                        );
        // Level 45 on scale 100 gives 45.0; a missing level (-1) or a scale of 0 or -1 gives null.
        JSONObject powerInfo =
                new JSONObject()
                        .put(
                                "batteryPercent",
                                level >= 0 && scale > 0
                                        ? Double.valueOf(level * 100.0 / scale) : JSONObject.NULL
                        );
        Object temperature;
        if (battery != null) {
            Intent withTemperature;
            if (battery.hasExtra("temperature")) {
                withTemperature = battery;
            } else {
                withTemperature = null;
            }
            if (withTemperature != null) {
                // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; without the
                // extra or the broadcast the value is null.
                temperature = withTemperature.getIntExtra("temperature", 0) / 10.0;
            } else {
                temperature = JSONObject.NULL;
            }
        } else {
            temperature = JSONObject.NULL;
        }

        // Any non-zero plugged value counts as connected; thermal status needs API 29 and is null
        // below it.
        JSONObject withPower =
                withDevice.put(
                        "power",
                        powerInfo.put("batteryTemperatureC", temperature)
                                .put(
                                        "connected",
                                        battery != null
                                                ? Boolean.valueOf(battery.getIntExtra("plugged", 0) != 0)
                                                : JSONObject.NULL
                                )
                                .put("powerSaveMode", power.isPowerSaveMode())
                                .put(
                                        "batteryOptimizationExempt",
                                        power.isIgnoringBatteryOptimizations(context.getPackageName())
                                )
                                .put(
                                        "thermalStatus",
                                        Build.VERSION.SDK_INT >= 29
                                                ? Integer.valueOf(power.getCurrentThermalStatus())
                                                : JSONObject.NULL
                                )
                                .put(
                                        "thermalNote",
                                        "Android thermal severity: 0 normal, 1 light, 2 moderate, 3 severe, 4 critical, 5 emergency, 6 shutdown; unavailable below Android 10."
                                )
                );
        JSONObject network = new JSONObject();
        String status = ControllerService.status;
        // The default-network report is wrapped so a connectivity failure becomes an error entry
        // rather than aborting the snapshot.
        JSONObject snapshot =
                withPower.put(
                        "network",
                        network.put(
                                        "managementAddresses",
                                        JoinUtilsKt.joinToString(FileUtils.managementAddresses(), ", ", null, 62)
                                )
                                .put("defaultNetwork", wrapResult(new SnapshotTask(this, 2)))
                );
        // The baseline moves only after everything above succeeded; if snapshot throws, the next
        // call measures CPU from the older sample.
        this.lastRealtime = now;
        this.lastCpuTime = cpuTime;
        return snapshot;
    }

    /**
     * Returns available true with the value on success. For any Exception it returns available
     * false with the message, or the simple class name when the message is null, e.g. a bare
     * NullPointerException gives "NullPointerException". Throwables that are not Exceptions
     * propagate.
     */
    public static final JSONObject wrapResult(Mapper provider) throws JSONException {
        try {
            // provider.collect runs inside the try, so exceptions that the tasks rethrow unchecked
            // are caught here too.
            return (new JSONObject()).put("available", true).put("value", provider.collect());
        } catch (Exception error) {
            String message = error.getMessage();
            return (new JSONObject())
                    .put("available", false)
                    .put(
                            "error",
                            message == null
                                    ? error.getClass().getSimpleName() : message
                    );
        }
    }
}
