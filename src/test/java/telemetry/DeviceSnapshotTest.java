package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

/** DeviceSnapshot.summarize/isStale give the tile its rules say. */
public class DeviceSnapshotTest {
    private static final Set<String> ENCODERS = Set.of("encoder");
    private static final String ROWS = "["
        + "{id:'encoder-uid-a', type:'Encoder', status:'online', ip:'10.0.0.5', lastSeen:100, meta:{encoder_id:'a', api_port:8080}},"
        // same identity, not the managed row: dropped although newer
        + "{id:'x1', type:'encoder', status:'offline', ip:'10.0.0.6', lastSeen:200, meta:{encoder_id:'a'}},"
        // same endpoint as the first row through ethernetIp and api_port
        + "{id:'b1', type:'encoder', status:'online', ip:'10.0.0.7', meta:{ethernetIp:'10.0.0.5', api_port:8080}},"
        + "{id:'bj', type:'encoder', status:'online', ip:'10.0.0.9', meta:{discoveredVia:'bonjour'}},"
        + "{id:'lo', type:'encoder', status:'online', ip:'127.0.0.1'},"
        + "{id:'c', type:'encoder', status:'offline', ip:'10.0.0.10', lastSeen:'2024-01-01T00:00:00Z'},"
        + "{id:'d', type:'encoder', status:'rebooting', ip:'10.0.0.11'},"
        // same endpoint as row c (no port means 80), seen earlier: dropped
        + "{id:'c2', type:'encoder', status:'online', ip:'10.0.0.10', lastSeen:5, meta:{api_port:80}},"
        + "{id:'z', type:'display', status:'online', ip:'10.0.0.12'}]";

    @Test
    public void countedTileDropsDuplicatesBonjourAndLoopback() throws Exception {
        DeviceSnapshot snapshot = new DeviceSnapshot(0, null, new JSONArray(ROWS), null, null);
        assertEquals(new ControllerTile("Encoders", "1 / 3 online", "1 offline / 1 unknown", true),
            snapshot.summarize("Encoders", ENCODERS, true));
        assertEquals(new ControllerTile("Encoders", "5 / 8 online", "2 offline / 1 unknown", false),
            snapshot.summarize("Encoders", ENCODERS, false));
        assertEquals(new ControllerTile("Encoders", "None registered", "0 offline", false),
            new DeviceSnapshot(0, null, new JSONArray(), null, null).summarize("Encoders", ENCODERS, true));
    }

    @Test
    public void missingRegistryWarnsAndStalenessBoundaries() {
        assertEquals(new ControllerTile("Encoders", "Unavailable", "Device registry is unavailable.", true),
            new DeviceSnapshot(0, null, null, null, null).summarize("Encoders", ENCODERS, false));
        assertEquals("timed out", new DeviceSnapshot(0, null, null, null, "timed out").summarize("Encoders", ENCODERS, true).detail);
        DeviceSnapshot snapshot = new DeviceSnapshot(1000, null, null, null, null);
        assertFalse(snapshot.isStale(31000));
        assertTrue(snapshot.isStale(31001));
        assertTrue(snapshot.isStale(999));
    }
}
