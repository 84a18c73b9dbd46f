/*
 * Tracks whether the app may be used: it loads a stored account and application data, asks a
 * client service to install the device or check its status, and reports each outcome as a Status
 * through Callback.onStatus. resume must come before pause, because it registers the service
 * helper and a connectivity receiver that pause unregisters. A connected network triggers a URL
 * refresh, then onUrlsRefreshed sends an installation or a status check, and the reply arrives
 * through onReturnStatus or onReturnError. The urlsRefreshedStarted and installationStarted flags
 * stop a second request from starting while one is pending. Failures fall back on an offline
 * period, timed from a timestamp kept in shared preferences.
 */
package com.elronix.bms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Bms implements
        ClientService.Helper.UrlsRefreshListener,
        ClientService.Helper.StatusListener {
    private final Context context;
    private final Locator locator;
    private final ApplicationDataManager applicationDataManager;
    private final AccountManager accountManager;
    private final ClientService.Helper clientServiceHelper;
    private final Synchronizer synchronizer;
    private final SharedPreferences preferences;

    private final Callback callback;

    private Status status;

    private ApplicationData applicationData;
    private Account account;
    private ClientService.UserInformation userInformation;

    private boolean urlsRefreshedStarted = false;
    private boolean installationStarted = false;

    /**
     * The user ID is always stored as 0, and user information is dropped once a reply arrives. The
     * offline timer is cleared so the next failure starts a fresh period.
     */
    @Override
    public void onReturnStatus(ClientService.Status status) {
        try {
            applicationData = new ApplicationData(
                    status.getToken(),
                    status.getApplicationExpiryDate(),
                    status.isApplicationLocked(),
                    status.getOfflinePeriod());
            synchronizer.setApplicationData(applicationData);
            applicationDataManager.updateApplicationData(applicationData);

            account = new Account(
                    status.getDeviceID(),
                    0,
                    status.isDeviceLocked(),
                    status.isUserLocked());
            accountManager.updateAccount(account);

            userInformation = null;
            checkAuthorization();

            preferences.edit().putLong("offlineTime", 0).commit();
        } finally {
            installationStarted = false;
        }
    }

    /**
     * The first failure only records its time and returns false. Later failures return true once
     * the elapsed milliseconds exceed the offline period: with a period of 3600000 and a second
     * failure 3700000 ms after the first, 3700000 > 3600000 gives true. Without application data
     * this never returns true.
     */
    private boolean handleOfflinePeriod() {
        long offlineTimeStart = preferences.getLong("offlineTime", 0);
        Date now = new Date();
        if (offlineTimeStart == 0) {
            preferences.edit().putLong("offlineTime", now.getTime()).commit();
        } else {
            if (applicationData !=null && (now.getTime() - offlineTimeStart) >  applicationData.getOfflinePeriod()) {
                return true;
            }
        }
        return false;
    }

    private void handleActionFailure() {
        // Both flags are cleared so that the next connectivity event or resume can retry.
        urlsRefreshedStarted = false;
        installationStarted = false;

        // If we were not able to connect anymore within the offline period
        if (handleOfflinePeriod()) {
            setStatus(Status.CONNECTION_REQUIRED);
            return;
        }
        // AUTHORIZED and IN_GRACE_PERIOD stay unchanged, so access continues until the offline
        // period runs out. No status yet (no stored token) counts as CONNECTION_REQUIRED.
        switch (status == null ? Status.CONNECTION_REQUIRED : status) {
            case CONNECTION_REQUIRED:
            case USER_INFO_REQUIRED:
                setStatus(Status.CONNECTION_REQUIRED);
                break;
            case UNAUTHORIZED:
                setStatus(Status.UNAUTHORIZED);
        }
    }

    @Override
    public void onReturnError(Exception exception) {
        handleActionFailure();
    }

    /**
     * The flag is reset in finally, so an exception from the status request or the flush does not
     * block later calls to startSynchronization.
     */
    @Override
    public void onUrlsRefreshed() {
        try {
            requestStatusCheck();
            synchronizer.flushEvents();
        } finally {
            urlsRefreshedStarted = false;
        }
    }

    public Bms(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;

        this.locator = new Locator(context);
        this.applicationDataManager = new ApplicationDataManager(context);
        this.accountManager = new AccountManager(context);
        this.clientServiceHelper = new ClientService.Helper(context, new ClientService.ApplicationInformation(context));
        this.clientServiceHelper.addUrlsRefreshListener(this);
        this.clientServiceHelper.addStatusListener(this);
        this.synchronizer = new Synchronizer(context, this.clientServiceHelper);

        // Same preferences file as ApplicationDataManager, so offlineTime sits beside the
        // application data keys.
        preferences = context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    /**
     * Without a token the device is installed, and with a token its status is checked; with no
     * stored account, user information must be present first. An installation is never started
     * twice. Any call that starts nothing, including one made while an installation is pending,
     * goes through handleActionFailure, which clears installationStarted.
     */
    private void requestStatusCheck() {
        boolean isStarted = false;
        if (account != null) {
            if (applicationData == null || "".equals(applicationData.getToken())) {
                if (!installationStarted) {
                    installationStarted = true;
                    isStarted = clientServiceHelper.startActionInstallation(Build.MODEL, Build.MANUFACTURER, userInformation);
                }
            } else {
                isStarted = clientServiceHelper.startActionCheckStatus(applicationData.getToken());
            }
        } else {
            if (userInformation != null) {
                if (applicationData == null || "".equals(applicationData.getToken())) {
                    if (!installationStarted) {
                        installationStarted = true;
                        isStarted = clientServiceHelper.startActionInstallation(Build.MODEL, Build.MANUFACTURER, userInformation);
                    }
                } else {
                    isStarted = clientServiceHelper.startActionCheckStatus(applicationData.getToken());
                }
            }
        }
        if (!isStarted) {
            handleActionFailure();
        }
    }

    /**
     * Status is cleared before credentials are checked, so a stored authorization counts as a
     * launch and is logged by checkApplicationLaunch.
     */
    public void resume() {
        locator.requestLocation();
        clientServiceHelper.register();
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        resetStatus();

        checkCredentials();
    }

    public void pause() {
        clientServiceHelper.unregister();
        // Throws IllegalArgumentException if resume has not registered the receiver first.
        context.unregisterReceiver(networkStateReceiver);
    }

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without extras is ignored; otherwise connectivity is read from the
            // networkInfo extra.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                NetworkInfo networkInfo = extras.getParcelable("networkInfo");
                if (networkInfo != null && networkInfo.isConnected()) {
                    startSynchronization();
                } else {
                    // Enter offline mode
                    // Without a connection, a connection is required once the offline period has expired
                    // or when no application token is stored yet
                    if (!handleOfflinePeriod() && applicationData != null && !"".equals(applicationData.getToken()))
                        return;
                    setStatus(Status.CONNECTION_REQUIRED);
                }
            }
        }
    };

    /**
     * Only one URL refresh runs at a time; onUrlsRefreshed or handleActionFailure clears the flag.
     */
    public void startSynchronization() {
        if (!urlsRefreshedStarted) {
            urlsRefreshedStarted = true;
            clientServiceHelper.refreshUrls();
        }
    }

    /**
     * Logs a launch only on a move from no status or a no-access state into AUTHORIZED or
     * IN_GRACE_PERIOD, so repeated authorizations log once. checkAuthorization, the only path to
     * those states, sets eventLogger before it calls setStatus.
     */
    private void checkApplicationLaunch(Status newStatus) {
        if ((status == null || status == Status.CONNECTION_REQUIRED || status == Status.UNAUTHORIZED || status == Status.USER_INFO_REQUIRED) && (newStatus == Status.AUTHORIZED || newStatus == Status.IN_GRACE_PERIOD)) {
            eventLogger.logApplicationLaunch();
            synchronizer.flushEvents();
        }
    }

    /**
     * The launch check must run before status is overwritten, because it compares the old and new
     * values. The callback receives every status, repeats included.
     */
    private void setStatus(Status status) {
        checkApplicationLaunch(status);
        this.status = status;
        callback.onStatus(status);
    }

    private void resetStatus() {
        status = null;
    }

    private EventLogger eventLogger;

    /**
     * Requires both account and applicationData to be non-null. The logger is rebuilt on each call
     * so that events carry the current device and user IDs. Any lock flag or an EXPIRED result
     * gives UNAUTHORIZED.
     */
    private void checkAuthorization() {
        eventLogger = new EventLogger(context,
                locator,
                account.getDeviceID(),
                clientServiceHelper.applicationInformation.getVersion(),
                account.getUserID());

        ExpiryStatus expiryStatus = getExpiryStatus();
        if (account.isDeviceLocked() || account.isUserLocked() || applicationData.isLocked() || expiryStatus == ExpiryStatus.EXPIRED)
            setStatus(Status.UNAUTHORIZED);
        else {
            if (expiryStatus == ExpiryStatus.IN_GRACE_PERIOD)
                setStatus(Status.IN_GRACE_PERIOD);
            else if (expiryStatus == ExpiryStatus.VALID)
                setStatus(Status.AUTHORIZED);
        }
    }

    /**
     * If account or application data is missing but user information has been supplied, no status
     * is set here, and requestStatusCheck decides later.
     */
    private void checkCredentials() {
        applicationData = applicationDataManager.getApplicationData();
        account = accountManager.getAccount();
        synchronizer.setApplicationData(applicationData);
        if (account != null && applicationData != null) {
            checkAuthorization();
        } else {
            if (account == null && userInformation == null)
                setStatus(Status.USER_INFO_REQUIRED);
        }
    }

    /**
     * Example: with expiry on day D and a grace_period_days of 7, the result is VALID before D,
     * IN_GRACE_PERIOD from D until D plus 7 days, and EXPIRED after that.
     */
    private ExpiryStatus getExpiryStatus() {
        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(applicationData.getExpiryDate());
        if (now.before(calendar.getTime()))
            return ExpiryStatus.VALID;

        calendar.add(Calendar.DAY_OF_MONTH, context.getResources().getInteger(R.integer.grace_period_days));
        if (now.before(calendar.getTime()))
            return ExpiryStatus.IN_GRACE_PERIOD;

        return ExpiryStatus.EXPIRED;
    }

    /**
     * Counts to the end of the grace period, not to the expiry date, and truncates toward zero:
     * 2.6 days left gives 2. The value turns negative once the grace period ends. Requires
     * applicationData to be loaded.
     */
    public int getNumberOfDaysBeforeExpiry() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(applicationData.getExpiryDate());
        calendar.add(Calendar.DAY_OF_MONTH, context.getResources().getInteger(R.integer.grace_period_days));
        long difference = calendar.getTimeInMillis() - new Date().getTime();
        return (int) TimeUnit.MILLISECONDS.toDays(difference);
    }

    /**
     * Does nothing until checkAuthorization has created the logger.
     */
    public void logAuthentication(String productId, boolean approved, String result, Bitmap snapshot, String casUrl) {
        if (eventLogger == null)
            return;
        eventLogger.logAuthentication(productId, approved, result, snapshot, casUrl);
        synchronizer.flushEvents();
    }

    enum ExpiryStatus {
        VALID,
        IN_GRACE_PERIOD,
        EXPIRED
    }

    public interface Callback {
        void onStatus(Status status);
    }

    /**
     * Until the URLs have been refreshed, the information is only kept, and the next
     * onUrlsRefreshed sends the request.
     */
    public void updateUserInformation(String phoneNumber, String zipCode, String employeeID) {
        userInformation = new ClientService.UserInformation(zipCode, employeeID, phoneNumber);
        if (clientServiceHelper.urls != null)
            requestStatusCheck();
    }

    public enum Status {
        AUTHORIZED,
        IN_GRACE_PERIOD,
        UNAUTHORIZED,
        USER_INFO_REQUIRED,

        CONNECTION_REQUIRED,
    }
}
