/*
 * Checks the main screen against the machine's own network: the Open Controller URL, the status
 * text and its two-second refresh while resumed, the loopback fallback when there are no
 * interfaces, and the carrier-NAT address test. Expected addresses come from lanAddresses, which
 * reads the interfaces apart from the app, so the assertions hold on any host. The static
 * ControllerService.status is set back before and after every test because the screen reads it and
 * tests share it.
 */
package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.support.SupportManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    @After
    public void resetStatus() {
        ControllerService.status = "Starting...";
    }

    @Test
    public void openControllerOpensFirstLanAddress() throws Exception {
        List<String> lan = lanAddresses();
        assertEquals("http://" + (lan.isEmpty() ? "127.0.0.1" : lan.get(0)) + ":8081/", openController());
    }

    @Test
    public void statusTextRefreshesEveryTwoSecondsWhileResumed() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = screen.get().statusView;
        StringBuilder lines = new StringBuilder();
        // One URL per LAN address, joined by newlines with none before the first; the builder
        // stays empty when there are none, and the expected text then uses the waiting line
        // instead.
        for (String address : lanAddresses()) lines.append(lines.length() == 0 ? "" : "\n").append("http://").append(address).append(":8081/");
        assertEquals("Starting...\n\nhttp://vistacast.example:8081\n\n" + (lines.length() == 0 ? "Waiting for network" : lines)
            + "\n\nUse the IP address if your network does not support .local names.", status.getText().toString());
        ControllerService.status = "Controller ready";
        // Setup showed the old status; 1900 ms later the text is unchanged, and the next 100 ms
        // reach the two-second tick that picks up the new one.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(status.getText().toString().startsWith("Starting...\n"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(status.getText().toString().startsWith("Controller ready\n"));
        // Once paused, two full periods pass without a refresh, so the text keeps the last status
        // shown.
        screen.pause();
        ControllerService.status = "Controller not ready: HTTP 500";
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(status.getText().toString().startsWith("Controller ready\n"));
    }

    @Test
    public void withoutInterfacesScreenWaitsAndOpensLoopback() throws Exception {
        // The static mock lives only inside this try block, so other tests see the real
        // interfaces.
        try (MockedStatic<NetworkInterface> none = Mockito.mockStatic(NetworkInterface.class)) {
            none.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.emptyEnumeration());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(activity.statusView.getText().toString().contains("\n\nWaiting for network\n\n"));
            assertEquals("http://127.0.0.1:8081/", openController());
        }
    }

    @Test
    public void carrierNatRangeIsRecognised() {
        for (String address : new String[] {"100.64.0.0", "100.100.1.2", "100.127.255.255"}) assertTrue(address, SupportManager.isCarrierNatAddress(address));
        for (String address : new String[] {"100.63.255.255", "100.128.0.0", "10.64.0.1", "100.64.0", "100.64.0.256", "100.64.x.1", ""}) assertFalse(address, SupportManager.isCarrierNatAddress(address));
    }

    private static String openController() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Walks the content frame, its first child, then that child's first child, and clicks each
        // direct child TextView labelled Open Controller; the URL is the data of the next activity
        // started.
        ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView && "Open Controller".contentEquals(((TextView) root.getChildAt(i)).getText())) root.getChildAt(i).performClick();
        }
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** IPv4 addresses of up, non-loopback interfaces outside 100.64.0.0/10, read here independently. */
    private static List<String> lanAddresses() throws Exception {
        List<String> found = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                // The range test checks the top two bits of the second octet: 01 means 64 to 127,
                // so 100.100.x.x (0x64 & 0xc0 = 64) is left out while 100.128.x.x (0x80) is kept.
                byte[] bytes = address.getAddress();
                if (address instanceof Inet4Address && !(bytes[0] == 100 && (bytes[1] & 0xc0) == 64)) found.add(address.getHostAddress());
            }
        }
        return found;
    }
}
