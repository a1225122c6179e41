package net.tornetro.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.main.Host;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import net.tornetro.sdk.network.LocationResultsService;
import net.tornetro.sdk.network.TransmitReportsService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.TornetroServer;

/** The reporter-only SDK, as an app that starts only it calls it. */
@RunWith(RobolectricTestRunner.class)
public class TornetroReporterTest {

    private Host host;
    private TornetroServer server;
    private SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        host = new Host(false);
        server = host.tornetro;
        prefs = host.app.getSharedPreferences("tornetro_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void start() throws InterruptedException {
        TornetroReporterApi.init(host.app);
        Host.runUntil(() -> SdkCore.getReporterComponent().getServiceMapManager().isDone());
    }

    private List<String> types(List<JSONObject> events) {
        return events.stream().map(event -> event.optString("type")).collect(Collectors.toList());
    }

    /** What the system does with the transmit service the SDK started. */
    private void runTransmitService() throws InterruptedException {
        host.runStartedServices(TransmitReportsService.class);
        Host.runUntil(() -> shadowOf(host.app).getAllStartedServices().stream()
                .anyMatch(intent -> "tornetro_transmission_service_transmission_completed".equals(intent.getAction())));
        shadowOf(host.app).clearStartedServices();
    }

    @Test
    public void theStartFetchesTheServiceMapOnceAndLoadsTheStoredPolicy() throws Exception {
        // a policy stored by an earlier run turns the debug log on
        prefs.edit().putString("pref_policy", new JSONObject().put("v", 3)
                .put("logs", new JSONObject().put("filter", 32).put("size", 100000)).toString()).commit();
        start();
        assertEquals(List.of("GET /servicemap?package=app.main&sdk_ver=99"), server.requests);
        assertTrue(prefs.getString("PREF_SERVICE_MAP", "").contains("REPORTS"));

        TornetroReporterApi.report("http://news.publisher.example/a");
        SdkCore.getReporterComponent().getThreadManager().submit(() -> { }).get();
        TornetroReporterApi.transmit();
        runTransmitService();
        Host.runUntil(() -> server.debugLogs.size() == 1);
        assertTrue(server.debugLogs.get(0), server.debugLogs.get(0).contains("Transmit " + server.url("/reports")));

        // a new process uses the service map it keeps
        host.resetTornetro();
        start();
        assertEquals(1, server.requests.stream().filter(request -> request.startsWith("GET /servicemap")).count());
    }

    @Test
    public void usageIsReportedWithTheDeviceAndNetworkAndSentOnTransmit() throws Exception {
        start();
        server.reportsStatus = 500;
        TornetroReporterApi.report("http://news.publisher.example/a");
        TornetroReporterApi.reportArticleClick("http://news.publisher.example/b", 3);
        TornetroReporterApi.reportFeedView();
        // the reports are stored on the SDK's pool, and sent at once while the device is new to the server
        SdkCore.getReporterComponent().getThreadManager().submit(() -> { }).get();
        assertTrue(server.requests.contains("POST /reports"));
        assertEquals(List.of(), server.reports);

        // kept on the 5xx, sent on transmit, then deleted
        server.reportsStatus = 200;
        TornetroReporterApi.transmit();
        runTransmitService();
        host.app.startService(new Intent(host.app, TransmitReportsService.class).setAction("tornetro_transmission_service_start"));
        runTransmitService();
        assertEquals(List.of("DEVICE_STATUS", "USAGE", "DEVICE_STATUS", "USAGE", "DEVICE_STATUS", "USAGE"), types(server.reports));
        JSONObject click = server.reports.get(3);
        assertEquals("http://news.publisher.example/b", click.getString("url"));
        assertEquals(3, click.getInt("pos"));
        assertEquals(80, click.getInt("bat_lvl"));
        assertTrue(click.getBoolean("charging"));
        assertEquals(4, server.reports.get(2).getInt("trigger"));
        assertEquals("F", server.reports.get(5).getString("url"));
        assertEquals("a1b2c3d4e5f60718", server.reportParams.get(0).get("id"));
        assertEquals("99", server.reportParams.get(0).get("sdk_ver"));
        assertEquals("app.main", server.reportParams.get(0).get("package"));
    }

    @Test
    public void theKillSwitchStopsReporting() throws Exception {
        start();
        TornetroReporterApi.initDisabled(host.app);
        assertFalse(TornetroReporterApi.isActive());
        TornetroReporterApi.report("http://news.publisher.example/a");
        TornetroReporterApi.transmit();
        Thread.sleep(300);
        assertEquals(List.of(), server.reports);
        assertEquals(List.of(), shadowOf(host.app).getAllStartedServices());
    }

    @Test
    public void theClockOffsetIsLearntFromTheServerAndFollowsTheDevicesClock() throws Exception {
        start();
        // the clock was set: the change is unknown the first time, so the SDK asks the server's time
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.runUntil(() -> prefs.contains("server_client_diff"));
        assertTrue(server.requests.contains("GET /time"));
        long diff = prefs.getLong("server_client_diff", 0);
        assertTrue(String.valueOf(diff), Math.abs(diff) < 2000);

        // an hour passed while the clock stood still: it was set back an hour
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.runUntil(() -> prefs.getLong("server_client_diff", 0) > diff + 3_000_000);
        assertEquals(diff + 3_600_000, prefs.getLong("server_client_diff", 0), 2000);
    }

    @Test
    public void aLocationAndTheCellGoIntoTheNextDeviceStatusReport() throws Exception {
        start();
        assertNull(TornetroApi.getWebViewTabKeeper()); // the full SDK's viewer is not started
        // a device with no wifi, whose modem lists no cells but knows the GSM cell it is in
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setAllCellInfo(List.of());
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(56, 1234);
        shadowOf(telephony).setCellLocation(cell);
        Location location = new Location("gps");
        location.setLatitude(32.8);
        location.setLongitude(35.0);
        host.app.startService(new Intent(host.app, LocationResultsService.class).putExtra("location", location));
        host.runStartedServices(LocationResultsService.class);
        TornetroReporterApi.report("http://news.publisher.example/a");
        Host.runUntil(() -> server.reports.size() > 0);
        assertEquals(32.8, server.reports.get(0).getDouble("lat"), 1e-4);
        assertEquals(35.0, server.reports.get(0).getDouble("lon"), 1e-4);
        assertTrue(server.reports.get(0).getString("cell"), server.reports.get(0).getString("cell").contains(" 1234 56 "));
    }
}
