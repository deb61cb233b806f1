package com.renratro.android.mobilerecovery.metro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.service.BaseLocationService;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.LocationDao;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSyncTest {
    private static final String ACCOUNT = "5551234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackupServer server;

    @Before
    public void setUp() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new BackupServer(port);
        ApplicationPreferences prefs = new ApplicationPreferences(app);
        prefs.setServerUrl("http://localhost:" + port + "/");
        prefs.setAccountIdentifier(ACCOUNT);
        prefs.setEndpointIdentifier("endpoint-1");
        prefs.setPassword("1234");
        prefs.setLocationEnable(true);
        ((BaseApplication) app).getJabberService().doLogin(true, new HashMap<String, String>());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFixIsStoredAndThenUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationDao dao = new LocationDao(app);

        // as the alarm receiver starts it for backup_location
        BaseLocationService.getLock(app).acquire();
        app.startService(new Intent(app, LocationService.class));
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dao.haveLocationData());
        assertFalse(BaseLocationService.getLock(app).isHeld());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("backup_location",
                shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        // as the alarm receiver starts it for sync_location
        app.startService(new Intent(app, LocationSyncService.class));
        LocationSyncService service = Robolectric.buildService(LocationSyncService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        List<String> locations = server.getAccount(ACCOUNT).locations;
        assertEquals(1, locations.size());
        assertTrue(locations.get(0), locations.get(0).contains("latitude=\"40.7128\""));
        assertFalse(dao.haveLocationData());
    }
}
