/*
 * Robolectric tests of the licensing and event-log rules. Stored preferences plus connectivity
 * broadcasts decide which statuses a resumed Bms reports to its listener. ClientService.Helper
 * turns authentications into service intents. EventProvider queries and deletes by table and row,
 * and Locator reads a position only once the fine location permission is granted. Each status list
 * is filled by the listener passed to Bms, so every assertion checks the whole sequence reported
 * so far. Host sends the connectivity broadcasts and runs started service intents.
 */
package com.elronix.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.elronix.bms.persistence.Contract;
import com.elronix.bms.persistence.EventProvider;
import com.elronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BmsRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a token, an expiry date, the lock flag, a one-hour offline period and the last
     * offline time, plus a DeviceId in a second preferences file. It then resumes a new Bms and
     * returns the statuses reported. commit is synchronous, so resume reads the values just
     * written.
     */
    private List<Bms.Status> resumeWithStoredData(long expiry, boolean locked, long offlineTime) {
        app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE).edit()
                .putString("ApplicationToken", "token-1234").putLong("ApplicationExpiryDate", expiry)
                .putBoolean("IsApplicationLocked", locked).putLong("OfflinePeriod", TimeUnit.HOURS.toMillis(1))
                .putLong("offlineTime", offlineTime).commit();
        app.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE).edit().putInt("DeviceId", 0).commit();
        List<Bms.Status> statuses = new ArrayList<>();
        new Bms(app, statuses::add).resume();
        return statuses;
    }

    @Test
    public void storedDataPastItsGracePeriodIsUnauthorized() {
        long now = System.currentTimeMillis();
        // An expiry eight days in the past with the lock flag off gives UNAUTHORIZED as the first
        // status.
        assertEquals(Bms.Status.UNAUTHORIZED, resumeWithStoredData(now - TimeUnit.DAYS.toMillis(8), false, 0).get(0));
    }

    @Test
    public void refusedDataStaysUnauthorizedOfflineUntilTheOfflinePeriodEnds() {
        List<Bms.Status> statuses = resumeWithStoredData(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), true, 0);
        // A disconnected broadcast with the stored offlineTime of 0 adds nothing: the list still
        // holds only the UNAUTHORIZED from resume.
        Host.connectivity(false);
        assertEquals(List.of(Bms.Status.UNAUTHORIZED), statuses);

        // Moves the offline time two hours back, past the one-hour OfflinePeriod stored above. The
        // next disconnected broadcast then adds CONNECTION_REQUIRED.
        app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE).edit()
                .putLong("offlineTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)).commit();
        Host.connectivity(false);
        assertEquals(List.of(Bms.Status.UNAUTHORIZED, Bms.Status.CONNECTION_REQUIRED), statuses);
    }

    @Test
    public void aDispatcherErrorReachesTheUrlListenersAndWithAnAccountButNoTokenAsksForAConnection() {
        // Only the DeviceId preference is written, with no token, expiry or lock values.
        app.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE).edit().putInt("DeviceId", 0).commit();
        List<Bms.Status> statuses = new ArrayList<>();
        Bms bms = new Bms(app, statuses::add);
        // Collects the errors passed to a URL refresh listener, registered on the Bms's private
        // helper through reflection.
        List<Exception> urlErrors = new ArrayList<>();
        ((ClientService.Helper) ReflectionHelpers.getField(bms, "clientServiceHelper")).addUrlsRefreshListener(new ClientService.Helper.UrlsRefreshListener() {
            @Override
            public void onUrlsRefreshed() {
            }

            @Override
            public void onReturnError(Exception exception) {
                urlErrors.add(exception);
            }
        });
        bms.resume();
        // Resume alone reports no status in this state.
        assertEquals(List.of(), statuses);

        // Connecting makes the app start a GET_URLS service intent. runService handles it in a
        // ClientService and idles the main looper. The failed answer then reaches the listener
        // exactly once and yields CONNECTION_REQUIRED.
        Host.connectivity(true);
        assertTrue(Host.runService().getAction().endsWith("GET_URLS"));
        assertEquals(1, urlErrors.size());
        assertEquals(List.of(Bms.Status.CONNECTION_REQUIRED), statuses);
    }

    @Test
    public void aFailedAuthenticationIsSentAsSuspectOrImpossibleByItsThirdField() {
        ClientService.Helper helper = new ClientService.Helper(app, new ClientService.ApplicationInformation(app));
        // Gives the helper its URLs directly, before any send.
        helper.urls = new ClientService.Urls("i", "e", "a");
        // Each case holds the Succeeded flag, the Result string and the expected EVENT extra. A
        // success is Passed. A failure is Suspect when its Result has no third field or the third
        // field is 0, as in "3.0;Shop;0;0.4". It is Impossible when the third field is 1, as in
        // "3.0;Shop;1;0.1".
        String[][] cases = {{"true", "12.50;Shop", "Passed"}, {"false", "Invalid QR code", "Suspect"},
                {"false", "3.0;Shop;0;0.4", "Suspect"}, {"false", "3.0;Shop;1;0.1", "Impossible"}};
        for (String[] c : cases) {
            helper.startActionSendAuthentication(new Contract.Authentication(7, 0, "uuid", "1.3.2", 0, "P",
                    Boolean.parseBoolean(c[0]), c[1], 0, 0, 0, new Date(), null), new byte[0], "token-1234");
            // The helper only starts the service. The started intent is read back from the shadow
            // application and is not run.
            Intent sent = shadowOf(app).getNextStartedService();
            // c[1] is the assertion message, so a failing case names its Result string.
            assertEquals(c[1], c[2], sent.getStringExtra("com.elronix.bms.extra.EVENT"));
            // The ID extra carries the authentication's first constructor argument, 7.
            assertEquals(7, sent.getIntExtra("com.elronix.bms.extra.ID", 0));
        }
    }

    @Test
    public void eventsAreMatchedByTableAndRowAndDeletedWithTheirAuthentication() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("Device", 0);
        values.put("ApplicationVersion", "1.3.2");
        values.put("User", 0);
        values.put("UUID", "uuid");
        values.put("Product", "P");
        values.put("Succeeded", true);
        values.put("Result", "12.50;Shop");
        // The returned URI ends in the new row's id, which later addresses the same row through
        // the Event table.
        Uri authentication = resolver.insert(EventProvider.getUri(app, Contract.Authentication.TABLE_NAME), values);
        long id = ContentUris.parseId(authentication);
        values.put("Product", "Q");
        Uri other = resolver.insert(EventProvider.getUri(app, Contract.Authentication.TABLE_NAME), values);
        // An Event URI carrying the id of the second authentication row. Both rows have Device 0,
        // yet the delete counts 1. The row id therefore bounds the delete, and the selection does
        // not widen it to the first row.
        Uri otherEvent = ContentUris.withAppendedId(EventProvider.getUri(app, Contract.Event.TABLE_NAME), ContentUris.parseId(other));
        assertEquals(1, resolver.delete(otherEvent, "Device=? OR User=?", new String[]{"0", "0"}));

        // The first row is still there, with its own _id and Result.
        try (Cursor row = resolver.query(authentication, new String[]{"_id", "Result", "Timestamp"}, null, null, null)) {
            row.moveToFirst();
            assertEquals(id, row.getLong(0));
            assertEquals("12.50;Shop", row.getString(1));
        }
        try (Cursor launches = resolver.query(EventProvider.getUri(app, Contract.ApplicationLaunch.TABLE_NAME), null, null, null, null)) {
            assertEquals(0, launches.getCount());
        }
        // A table name the provider does not know is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(EventProvider.getUri(app, "Other"), null, null, null, null));

        // Deleting the first id through the Event URI, with no selection, removes its
        // authentication and leaves that table empty.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(EventProvider.getUri(app, Contract.Event.TABLE_NAME), id), null, null));
        try (Cursor authentications = resolver.query(EventProvider.getUri(app, Contract.Authentication.TABLE_NAME), null, null, null, null)) {
            assertEquals(0, authentications.getCount());
        }
    }

    @Test
    public void bindingTheAuthenticatorServiceGivesItsBinder() {
        // Resolves the account authenticator action within the app's own package. The manifest
        // must map that action to AuthenticatorService.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        assertEquals(AuthenticatorService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        assertNotNull(Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void theLocationIsTakenOnlyWithThePermission() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at latitude 48.85, longitude 2.35 is registered as the last known location of
        // an enabled provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Locator locator = new Locator(app);

        // Without the permission, requestLocation returns before touching the manager, so nothing
        // is kept.
        locator.requestLocation();
        assertNull(locator.getLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission, the enabled provider's last known fix is taken at once. It is read
        // here without running the looper that would deliver the single update.
        locator.requestLocation();
        assertEquals(48.85, locator.getLocation().getLatitude(), 0);
    }
}
