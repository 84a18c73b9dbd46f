/*
 * Runs the app's calls to a remote HTTP backend on a background IntentService and reports each
 * outcome back as a broadcast that only holders of a package-specific permission can receive. The
 * nested Helper is the caller's side. It builds the start intents for each action, and as a
 * BroadcastReceiver it turns the reply broadcasts into listener callbacks. Callers first run
 * refreshUrls, because the dispatcher's reply supplies the base address for the installation,
 * event and account endpoints. Every other start method returns false until those Urls have
 * arrived. Requests and replies travel inside intents as Parcelable value classes whose write and
 * read orders must match field for field.
 */
package com.elronix.bms;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elronix.bms.persistence.Contract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, in arrival order,
 * so the handlers below block on the network without touching the main thread.
 */
public class ClientService extends IntentService {
    public ClientService() {
        // The name given to the superclass labels the worker thread that IntentService creates.
        super("ClientService");
    }

    // Intent actions to receive by this Service
    private static final String ACTION_GET_URLS = "com.elronix.bms.action.GET_URLS";
    private static final String ACTION_INSTALLATION = "com.elronix.bms.action.INSTALLATION";
    private static final String ACTION_CHECK_STATUS = "com.elronix.bms.action.CHECK_STATUS";
    private static final String ACTION_SEND_AUTHENTICATION = "com.elronix.bms.action.SEND_AUTHENTICATION";
    private static final String ACTION_SEND_APPLICATION_LAUNCH = "com.elronix.bms.action.SEND_APPLICATION_LAUNCH";

    // Intent actions to send in reply by this Service
    private static final String ACTION_RETURN_NONE = "com.elronix.bms.action.RETURN_NONE";
    private static final String ACTION_RETURN_URLS = "com.elronix.bms.action.RETURN_URLS";
    private static final String ACTION_RETURN_TOKEN = "com.elronix.bms.action.RETURN_TOKEN";
    private static final String ACTION_RETURN_URLS_ERROR = "com.elronix.bms.action.RETURN_URLS_ERROR";
    /**
     * Each error action carries the IOException itself as a Serializable extra under EXTRA_ERROR.
     */
    private static final String ACTION_RETURN_STATUS = "com.elronix.bms.action.RETURN_STATUS";
    private static final String ACTION_RETURN_STATUS_ERROR = "com.elronix.bms.action.RETURN_STATUS_ERROR";
    private static final String ACTION_RETURN_SEND_EVENT_RESULT = "com.elronix.bms.action.RETURN_SEND_EVENT_RESULT";
    private static final String ACTION_RETURN_SEND_EVENT_ERROR = "com.elronix.bms.action.RETURN_SEND_EVENT_ERROR";

    // Replies carry the installation token and status, so only holders of this signature
    // permission (this app) may receive or send them.
    static String getReturnPermission(Context context) {
        // The name is derived from the running package, so for a package a.b it is
        // a.b.bms.permission.RETURN. sendBroadcast and Helper.register both call this method, so
        // sender and receiver always agree on the string.
        return context.getPackageName() + ".bms.permission.RETURN";
    }

    /**
     * Extra keys shared by the intents Helper builds and the handlers that read them. A key that
     * is never put simply reads back as null, or as the default for int extras.
     */
    private static final String EXTRA_BMS_VERSION = "com.elronix.bms.extra.BMS_VERSION";
    private static final String EXTRA_APPLICATION_INFORMATION = "com.elronix.bms.extra.APPLICATION_INFORMATION";
    private static final String EXTRA_URLS = "com.elronix.bms.extra.URLS";
    private static final String EXTRA_TOKEN = "com.elronix.bms.extra.TOKEN";
    private static final String EXTRA_URL = "com.elronix.bms.extra.URL";
    private static final String EXTRA_URLQR = "com.elronix.bms.extra.URLQR";
    private static final String EXTRA_URLACCOUNT = "com.elronix.bms.extra.URLACCOUNT";
    private static final String EXTRA_DEVICE_MODEL = "com.elronix.bms.extra.DEVICE_MODEL";
    private static final String EXTRA_DEVICE_BRAND = "com.elronix.bms.extra.DEVICE_BRAND";
    private static final String EXTRA_USER_INFORMATION = "com.elronix.bms.extra.USER_INFORMATION";
    private static final String EXTRA_STATUS = "com.elronix.bms.extra.STATUS";
    private static final String EXTRA_USER_ID = "com.elronix.bms.extra.USER_ID";
    private static final String EXTRA_ERROR = "com.elronix.bms.extra.ERROR";
    private static final String EXTRA_APPLICATION_VERSION = "com.elronix.bms.extra.APPLICATION_VERSION";
    private static final String EXTRA_LOCATION = "com.elronix.bms.extra.LOCATION";
    private static final String EXTRA_TIMESTAMP = "com.elronix.bms.extra.TIMESTAMP";
    private static final String EXTRA_CATEGORY = "com.elronix.bms.extra.CATEGORY";
    private static final String EXTRA_EVENT = "com.elronix.bms.extra.EVENT";
    private static final String EXTRA_ID = "com.elronix.bms.extra.ID";
    private static final String EXTRA_SEND_EVENT_RESULT = "com.elronix.bms.extra.SEND_EVENT_RESULT";
    private static final String EXTRA_PRODUCT = "com.elronix.bms.extra.PRODUCT";
    /**
     * The trailing space is part of the key. Writer and reader both use this constant, so they
     * still match.
     */
    private static final String EXTRA_AUTHENTICATION_RESULT = "com.elronix.bms.extra.AUTHENTICATION_RESULT ";
    private static final String EXTRA_DATA = "com.elronix.bms.extra.DATA";
    private static final String EXTRA_UUID = "com.elronix.bms.extra.UUID";

    private SimpleDateFormat expiryDateFormat;
    /**
     * Created in onCreate. It formats event timestamps in UTC and is only used on the worker
     * thread.
     */
    private SimpleDateFormat timestampFormat;
    /**
     * Parsed once in onCreate from a string resource. Only the get-URLs request posts to it.
     */
    private URL dispatcherUrl;
    /**
     * Guards ACTION_INSTALLATION. While it is true, that action is answered with
     * ACTION_RETURN_NONE instead of contacting the server. It is reset after a result or an
     * IOException.
     */
    public boolean installationStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Locale.US keeps digits and field names ASCII whatever the device locale is, and UTC
        // makes formatted times independent of the device's time zone.
        expiryDateFormat = new SimpleDateFormat(getString(R.string.expiry_date_format), Locale.US);
        expiryDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestampFormat = new SimpleDateFormat(getString(R.string.service_timestamp_format), Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A malformed address in resources makes service creation itself throw, so no action
            // can run until the resource is corrected.
            dispatcherUrl = new URL(getString(R.string.dispatcher_url));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        Intent returnIntent;

        // Only IOException is turned into an error reply. JSON, date and token-length failures
        // leave the handlers as RuntimeException, so no broadcast is sent for them.
        switch (intent.getAction()) {
            case ACTION_GET_URLS:
                try {
                    // On success the reply carries a Urls whose three endpoints are built from the
                    // dispatcher's base address.
                    Urls urls = handleActionGetUrls(intent);
                    returnIntent = new Intent(ACTION_RETURN_URLS);
                    returnIntent.putExtra(EXTRA_URLS, urls);
                } catch (IOException e) {
                    returnIntent = new Intent(ACTION_RETURN_URLS_ERROR);
                    returnIntent.putExtra(EXTRA_ERROR, e);
                }
                break;

            case ACTION_INSTALLATION:
                try {
                    // When an installation is already marked as running, the caller gets the empty
                    // RETURN_NONE reply rather than a second set of requests.
                    if(installationStarted){
                        returnIntent = new Intent(ACTION_RETURN_NONE);
                    }else{
                        installationStarted = true;
                        Status status = handleActionInstallation(intent);
                        returnIntent = new Intent(ACTION_RETURN_STATUS);
                        returnIntent.putExtra(EXTRA_STATUS, status);
                        // The flag is cleared only after the Status is built, so the whole
                        // install-then-check sequence counts as running.
                        installationStarted = false;
                    }
                } catch (IOException e) {
                    // Cleared here as well, so that a network failure does not leave later
                    // installation requests answered with RETURN_NONE.
                    installationStarted = false;
                    returnIntent = new Intent(ACTION_RETURN_STATUS_ERROR);
                    returnIntent.putExtra(EXTRA_ERROR, e);
                }
                break;

            case ACTION_CHECK_STATUS:
                try {
                    Status status = handleActionCheckStatus(intent);
                    returnIntent = new Intent(ACTION_RETURN_STATUS);
                    returnIntent.putExtra(EXTRA_STATUS, status);
                } catch (IOException e) {
                    returnIntent = new Intent(ACTION_RETURN_STATUS_ERROR);
                    returnIntent.putExtra(EXTRA_ERROR, e);
                }
                break;

            case ACTION_SEND_AUTHENTICATION:
                try {
                    SendEventResult result = handleActionSendAuthentication(intent);
                    returnIntent = new Intent(ACTION_RETURN_SEND_EVENT_RESULT);
                    returnIntent.putExtra(EXTRA_SEND_EVENT_RESULT, result);
                } catch (IOException e) {
                    returnIntent = new Intent(ACTION_RETURN_SEND_EVENT_ERROR);
                    returnIntent.putExtra(EXTRA_ERROR, e);
                }
                break;

            case ACTION_SEND_APPLICATION_LAUNCH:
                try {
                    SendEventResult result = handleActionSendApplicationLaunch(intent);
                    returnIntent = new Intent(ACTION_RETURN_SEND_EVENT_RESULT);
                    returnIntent.putExtra(EXTRA_SEND_EVENT_RESULT, result);
                } catch (IOException e) {
                    returnIntent = new Intent(ACTION_RETURN_SEND_EVENT_ERROR);
                    returnIntent.putExtra(EXTRA_ERROR, e);
                }
                break;

            default:
                // An unknown action throws on the worker thread instead of being dropped.
                throw new RuntimeException(String.format("Intent action %s is not handled", intent.getAction()));
        }

        // Sent with the permission from getReturnPermission, so only receivers that hold it, such
        // as a registered Helper, get the reply.
        sendBroadcast(returnIntent, getReturnPermission(this));
    }

    /**
     * Posts the BMS version, package name, platform and app version to the dispatcher, then builds
     * the installation, event and account endpoints from the base address in the reply.
     */
    private Urls handleActionGetUrls(Intent intent) throws IOException {
        final String bmsVersion = intent.getStringExtra(EXTRA_BMS_VERSION);
        final ApplicationInformation applicationInformation = intent.getParcelableExtra(EXTRA_APPLICATION_INFORMATION);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put(getString(R.string.bms_version_field), bmsVersion);
            requestBody.put(getString(R.string.application_package_field), applicationInformation.getPackageName());
            requestBody.put(getString(R.string.bms_platform), getString(R.string.os_name));
            requestBody.put(getString(R.string.application_version_field), applicationInformation.getVersion());
            // If the reply is not a JSON object, parse wraps the raw text under the key from the
            // value_field resource. The next line reads "Value", so it relies on either that key
            // or a Value field sent by the server.
            JSONObject responseBody = sendRequest(dispatcherUrl, RequestMethod.POST, requestBody);
            String BaseUrl = responseBody.getString("Value");
            // Strips every quote and backslash, so a JSON-encoded value such as "a\/b\/" with its
            // quotes becomes a/b/.
            BaseUrl = BaseUrl.replace("\"","");
            BaseUrl = BaseUrl.replace("\\","");
            // Endpoints are joined without adding a separator. A base of a/b/ gives
            // a/b/Installations, a/b/EventLogs and a/b/Accounts, while a base of a/b would give
            // a/bInstallations.
            return new Urls(
                    BaseUrl + "Installations",
                    BaseUrl + "EventLogs",
                    BaseUrl + "Accounts");
        } catch (JSONException e) {
            // JSON errors become RuntimeException, which escapes onHandleIntent without any reply
            // broadcast.
            throw new RuntimeException(e);
        }
    }

    /**
     * Digits and letters from which getRandomString draws.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnmQWERTZUIOPASDFGHJJKLYXCVBNM";

    /**
     * Picks each character by a random index into ALLOWED_CHARACTERS, using a new java.util.Random
     * per call. A size of 0 gives an empty string, and a negative size throws from the
     * StringBuilder capacity.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Makes sure an account exists, registers this installation to get a token, then checks status
     * with that token at once. It returns a Status built from that second reply, so both requests
     * must succeed for the caller to get a result.
     */
    private Status handleActionInstallation(Intent intent) throws IOException {
        try {
            final UserInformation userInformation = intent.getParcelableExtra(EXTRA_USER_INFORMATION);
            final ApplicationInformation applicationInformation = intent.getParcelableExtra(EXTRA_APPLICATION_INFORMATION);
            final String accountURL = intent.getStringExtra(EXTRA_URLACCOUNT);

            // The username may be replaced below by a random one, and whichever value is left goes
            // into the installation credentials.
            String setUsername = userInformation.getName();
            String setPassword = userInformation.getPassword();
            String setEmail = userInformation.getEmail();

            JSONObject requestBodyAccount = new JSONObject();
            requestBodyAccount.put("Username", setUsername);
            requestBodyAccount.put("Password", setPassword);
            requestBodyAccount.put("Email", setEmail);
            requestBodyAccount.put(getString(R.string.application_identifier), applicationInformation.getPackageName());
            URL xurl = new URL(accountURL);

            // Any HTTP code other than 400 counts as an allowed account. A 400 leads to creating a
            // new account under a random eight-character username, with the same password and
            // email.
            boolean isAllowedAccount = sendRequestCredential(xurl, RequestMethod.POST, requestBodyAccount);
            if(!isAllowedAccount){
                setUsername = getRandomString(8);

                JSONObject requestBodyNewAccount = new JSONObject();
                requestBodyNewAccount.put("Username", setUsername);
                requestBodyNewAccount.put("Password", setPassword);
                requestBodyNewAccount.put("Email", setEmail);
                requestBodyNewAccount.put(getString(R.string.application_identifier), applicationInformation.getPackageName());

                // The installation request that follows uses this new username together with the
                // original password.
                sendRequestCredential(xurl, RequestMethod.POST, requestBodyNewAccount);
                Log.d("Cred", "New user");
            }

            // The installation endpoint taken from Urls. It serves both the POST below and the
            // status GET that follows.
            final String url = intent.getStringExtra(EXTRA_URL);
            URL xxurl = new URL(url);

            final String deviceModel = intent.getStringExtra(EXTRA_DEVICE_MODEL);
            final String deviceBrand = intent.getStringExtra(EXTRA_DEVICE_BRAND);

            // The body takes the shape {"Credentials":{"Username","Password"}, <application id
            // field>: package name, "DeviceInformation":{"Model","Brand"}}.
            JSONObject credentials = new JSONObject();
            JSONObject deviceInformation = new JSONObject();
            JSONObject requestBody = new JSONObject();

            credentials.put("Username", setUsername);
            credentials.put("Password", setPassword);

            requestBody.put("Credentials", credentials);
            requestBody.put(getString(R.string.application_identifier), applicationInformation.getPackageName());

            deviceInformation.put("Model", deviceModel);
            deviceInformation.put("Brand", deviceBrand);
            requestBody.put("DeviceInformation", deviceInformation);

            JSONObject responseBody = sendRequest(xxurl, RequestMethod.POST, requestBody);

            // get(...).toString() accepts a string or a number. A missing Token field throws
            // JSONException, which ends as RuntimeException.
            String token = responseBody.get("Token").toString();
            // A token shorter than five characters throws RuntimeException rather than
            // IOException, so the caller gets no error broadcast.
            if(token.length() < 5){
                 throw new RuntimeException("token too small");
            }

            // Query parameters are appended to the installation endpoint, so the status GET uses
            // the same base path as the POST above.
            responseBody = checkStatus(url, token, applicationInformation.getVersion(), getString(R.string.os_name));

            // Access is granted unless the server says otherwise
            boolean granted = responseBody.has("Granted") ? responseBody.getBoolean("Granted") : true;

            // Parsed with a new SimpleDateFormat in the device's default zone and locale, not in
            // UTC. DateFormat.parse ignores trailing text, so 2030-01-31T12:00:00.5Z reads as
            // 2030-01-31T12:00:00. A missing field or text that does not match throws, which ends
            // as RuntimeException.
            Date applicationExpiryDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(responseBody.getString(getString(R.string.application_expiry_date_field)));

            // Only applicationLocked comes from the reply. The device and user flags and the
            // device id are fixed values.
            boolean deviceLocked = false;
            boolean applicationLocked = !granted;
            boolean userLocked = false;

            int deviceID=0;

            // The default when the server sets no limit is 1e14 ms, which is 1e11 seconds, or
            // roughly 3,170 years.
            long offlinePeriod = 100000000000000L;
            if (responseBody.has("OfflineSeconds")) {
                String s = responseBody.getString("OfflineSeconds");
                // A field that is absent or holds the text "null" keeps the default.
                if(s != null && !"null".equals(s)){
                    // Example: "90.7" is cut to 90 seconds and returned as 90000 ms.
                    offlinePeriod = parseTimeSpan(responseBody.getString("OfflineSeconds"));
                }
            }

            return new Status(applicationExpiryDate, token, deviceID, applicationLocked, deviceLocked, userLocked, offlinePeriod);

        } catch (JSONException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the token, version and platform as query parameters, inserted as given, and GETs the
     * result. For url u, token abcde, version 1.2 and os X the request goes to
     * u?token=abcde&applicationVersion=1.2&platform=X.
     */
    private JSONObject checkStatus(String url, String token, String version, String os) throws IOException, JSONException {
        url += String.format("?token=%s&applicationVersion=%s&platform=%s", token, version, os);
        return sendRequest(new URL(url), RequestMethod.GET, null);
    }

    /**
     * Reads decimal seconds, drops the fraction with the cast, and converts to milliseconds, so
     * "2.9" gives 2000. Text that is not a number throws NumberFormatException, which the
     * handlers' catch clauses do not turn into an error reply.
     */
    private long parseTimeSpan(String timespan) {
        double seconds = Double.parseDouble(timespan);
        return TimeUnit.MILLISECONDS.convert((long) seconds, TimeUnit.SECONDS);
    }

    /**
     * Decodes the reply the same way as the end of handleActionInstallation, but the token comes
     * from the caller instead of being newly issued. The returned Status echoes that token.
     */
    private Status handleActionCheckStatus(Intent intent) throws IOException {
        try {
            final String url = intent.getStringExtra(EXTRA_URL);
            final ApplicationInformation applicationInformation = intent.getParcelableExtra(EXTRA_APPLICATION_INFORMATION);
            final String token = intent.getStringExtra(EXTRA_TOKEN);
            // A missing token extra is null here and makes length() throw NullPointerException.
            if(token.length() < 5){
                throw new RuntimeException("token too small");
            }
            JSONObject responseBody = checkStatus(url,token,applicationInformation.getVersion(), getString(R.string.os_name));

            // Access is granted unless the server says otherwise
            boolean granted = responseBody.has("Granted") ? responseBody.getBoolean("Granted") : true;

            Date applicationExpiryDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(responseBody.getString(getString(R.string.application_expiry_date_field)));

            boolean deviceLocked = false;
            boolean applicationLocked = !granted;
            boolean userLocked = false;
            int deviceID=0;

            long offlinePeriod = 100000000000000L;
            if (responseBody.has("OfflineSeconds")) {
                String s = responseBody.getString("OfflineSeconds");
                if(s != null && !"null".equals(s)){
                    offlinePeriod = parseTimeSpan(responseBody.getString("OfflineSeconds"));
                }
            }

            return new Status(applicationExpiryDate, token, deviceID, applicationLocked, deviceLocked, userLocked, offlinePeriod);
        } catch (JSONException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared tail for both event kinds. It adds the intent's metadata to the body the caller
     * built, then uploads everything as a multipart request, with a PNG part named after the uuid
     * when bytes are given. Success is reported whenever no exception was thrown, and id is 0 when
     * the extra is absent.
     */
    private SendEventResult handleActionSendEvent(@NonNull Intent intent, JSONObject body, byte[] data) throws IOException {
        final String url = intent.getStringExtra(EXTRA_URL);
        final int id = intent.getIntExtra(EXTRA_ID, 0);
        final String token = intent.getStringExtra(EXTRA_TOKEN);
        final String applicationVersion = intent.getStringExtra(EXTRA_APPLICATION_VERSION);
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        final Date timestamp = (Date) intent.getSerializableExtra(EXTRA_TIMESTAMP);
        final String category = intent.getStringExtra(EXTRA_CATEGORY);
        final String event = intent.getStringExtra(EXTRA_EVENT);

        final String uuid = intent.getStringExtra(EXTRA_UUID);

        try {
            // Location is only present when Helper saw coordinates other than (0, 0).
            if (location != null) {
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put(getString(R.string.latitude_field), location.getLatitude());
                jsonLocation.put(getString(R.string.location_accuracy_field), location.getAccuracy());
                jsonLocation.put(getString(R.string.longitude_field), location.getLongitude());
                body.put("Location", jsonLocation);
            }

            body.put("Uuid",uuid);
            body.put("InstallationToken", token);
            body.put("ApplicationVersion", applicationVersion);
            // Written in UTC through timestampFormat, whatever the device's time zone is.
            body.put(getString(R.string.timestamp_field), timestampFormat.format(timestamp));
            body.put(getString(R.string.os_field), getString(R.string.os_name));
            body.put("Category", category);
            body.put("Event", event);
            // This value is the same for launch events as for authentication events.
            body.put("RunningMode", "Authentication");

            // A uuid of abc gives the part name abc.png, and a null uuid gives null.png through
            // string concatenation.
            String img_name = uuid + ".png";

            sendRequestEvent(url, body, data, img_name);
            return new SendEventResult(id, true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns the semicolon-separated result string into TextualData, adds the QR URL when there is
     * one, and passes the image bytes on to handleActionSendEvent.
     */
    private SendEventResult handleActionSendAuthentication(@NonNull Intent intent) throws IOException {
        final String product = intent.getStringExtra(EXTRA_PRODUCT);
        final String result = intent.getStringExtra(EXTRA_AUTHENTICATION_RESULT);
        final byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
        final String uuid = intent.getStringExtra(EXTRA_UUID);

        final String urlQR = intent.getStringExtra(EXTRA_URLQR);

        JSONObject body = new JSONObject();

        try {
            JSONObject textualData = new JSONObject();
            boolean invalidqr = false;
            // Example: "S1;P2;1;0.93" gives SNR S1, Print shop P2 and Aligned Ratio 0.93. The
            // third field is not stored here; Helper used it to choose the event name.
            String[] parts = result.split(";");
            // A single field is either the invalid-QR marker, which stores the QR URL under the
            // marker's own key, or a free-form result stored as Result.
            if(parts.length < 2){
                if(result.equals(getString(R.string.invalid_qr))){
                    textualData.put(getString(R.string.invalid_qr), urlQR);
                    invalidqr = true;
                }else{
                    textualData.put("Result", result);
                }
            }else{
                textualData.put("SNR", parts[0]);
                textualData.put("Print shop",parts[1]);
                // The ratio is added only when a fourth field exists, so "S1;P2" and "S1;P2;1"
                // carry no ratio.
                if(parts.length>3)
                {
                    textualData.put("Aligned Ratio", parts[3]);
                }
            }

            // Skipped after an invalid QR, because the URL was already stored under the marker
            // key.
            if(urlQR!=null && !invalidqr){
                textualData.put("QR code", urlQR);
            }

            body.put("TextualData", textualData);

            // Declares the image part's kind as png. The bytes themselves travel as the file part
            // in sendRequestEvent.
            JSONObject binaryData = new JSONObject();
            binaryData.put("Cropped image", "png");
            body.put("BinaryData", binaryData);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return handleActionSendEvent(intent, body, data);
    }

    private SendEventResult handleActionSendApplicationLaunch(@NonNull Intent intent) throws IOException {
        // An empty body and null data, so the upload has no file part.
        return handleActionSendEvent(intent, new JSONObject(), null);
    }

    /**
     * Reads the whole response, joining the lines without their line breaks. Text that is not a
     * JSON object, including an empty body or a JSON array, is wrapped as {value_field: text}, so
     * a body of abc becomes an object holding "abc".
     */
    private JSONObject parse(InputStream inputStream) throws IOException, JSONException {

        // available() only sets the initial capacity; the loop below reads until the end of the
        // stream whatever its size.
        StringBuilder stringBuilder = new StringBuilder(inputStream.available());
        // No charset is given, so the reader uses the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        try {
            return new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            JSONObject object = new JSONObject();
            object.put(getString(R.string.value_field), stringBuilder.toString());
            return object;
        }
    }

    /**
     * Adds the JSON part first and the file part only when bytes are given, then calls finish. The
     * part order follows these calls.
     */
    private void sendRequestEvent(String url, JSONObject body, byte[] encodedData, String img_name) throws IOException {

        MultipartUtility multipart = new MultipartUtility(url, "utf-8");
        multipart.addJSON(body);
        if (encodedData != null) {
            multipart.addFilePart(img_name, encodedData);
        }
        multipart.finish();
    }

    /**
     * Returns false only for HTTP 400, and any other code, including 500, counts as true. The body
     * is never read. Connection failures propagate as IOException.
     */
    private boolean sendRequestCredential(URL url, RequestMethod requestMethod, JSONObject body) throws IOException, JSONException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod(requestMethod.toString());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if(body != null) {
                // Android's connection sends a body without it; the JDK's needs it, and both behave alike with it.
                urlConnection.setDoOutput(true);
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream())) {
                    outputStreamWriter.write(body.toString());
                }
            }
            int v = urlConnection.getResponseCode();
            Log.d("status", "S: " + String.valueOf(v) + "," + url.toString() + "," + requestMethod.toString());

            // Only the status line is checked, so the account call succeeds or fails by this code
            // alone.
            return (v != 400);
        } finally {
            // Runs in finally, so the connection is released after a thrown IOException as well.
            urlConnection.disconnect();
        }
    }

    /**
     * Sends optional JSON and returns the parsed response body. For HTTP codes of 400 and above,
     * HttpURLConnection.getInputStream throws an IOException, so server errors reach callers as
     * error broadcasts.
     */
    private JSONObject sendRequest(URL url, RequestMethod requestMethod, JSONObject body) throws IOException, JSONException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod(requestMethod.toString());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if(body != null) {
                // Android's connection sends a body without it; the JDK's needs it, and both behave alike with it.
                urlConnection.setDoOutput(true);
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream())) {
                    outputStreamWriter.write(body.toString());
                }
            }
            int v = urlConnection.getResponseCode();
            // The query string is left out of the log since it may carry the installation token
            Log.d("status", "S: " + String.valueOf(v) + "," + url.getHost() + url.getPath() + "," + requestMethod.toString());
            return parse(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * toString returns the verb string that HttpURLConnection.setRequestMethod expects.
     */
    private enum RequestMethod {
        GET("GET"),
        POST("POST");
        private final String method;

        RequestMethod(String method) {
            this.method = method;
        }

        @NonNull
        @Override
        public String toString() {
            return method;
        }
    }

    private enum EventType {
        NEGATIVE(0),
        POSITIVE(1),
        APPLICATION_LAUNCH(2);
        private final int value;

        EventType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Lives in the calling component and must be registered before any start method is used, so
     * that replies are caught. It holds the last Urls received. onReceive runs on the main thread,
     * because register passes no scheduler, and calls listeners in the order they were added.
     */
    static class Helper extends BroadcastReceiver {
        public final ApplicationInformation applicationInformation;
        private final Context context;

        public Helper(Context context, ApplicationInformation applicationInformation) {
            this.context = context;
            this.applicationInformation = applicationInformation;
        }

        public void addUrlsRefreshListener(UrlsRefreshListener listener) {
            // Duplicates are allowed, so a listener added twice is called twice. Each remove drops
            // only the first occurrence.
            urlsRefreshListeners.add(listener);
        }

        public  void removeUrlsRefreshListener(UrlsRefreshListener listener) {
            urlsRefreshListeners.remove(listener);
        }

        public void addStatusListener(StatusListener listener) {
            statusListeners.add(listener);
        }

        public void removeStatusListener(StatusListener listener) {
            statusListeners.remove(listener);
        }

        public void addSendEventResultListener(SendEventResultListener listener) {
            sendEventResultListeners.add(listener);
        }
        public void removeSendEventResultListener(SendEventResultListener listener) {
            sendEventResultListeners.remove(listener);
        }

        /**
         * Null until the first ACTION_RETURN_URLS arrives. Each later refresh replaces it.
         */
        public Urls urls;
        private final ArrayList<UrlsRefreshListener> urlsRefreshListeners = new ArrayList<>();
        private final ArrayList<StatusListener> statusListeners = new ArrayList<>();
        private final ArrayList<SendEventResultListener> sendEventResultListeners = new ArrayList<>();

        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            // Each success reply goes to the matching listener list, and each error reply calls
            // onReturnError on that same list, so one listener receives both outcomes.
            switch(intent.getAction()){
                case ACTION_RETURN_URLS:
                    // Stored before the listeners run, so onUrlsRefreshed can read the new urls
                    // field.
                    urls = intent.getParcelableExtra(EXTRA_URLS);
                    for (UrlsRefreshListener listener : urlsRefreshListeners) {
                        listener.onUrlsRefreshed();
                    }
                    break;

                case ACTION_RETURN_NONE:
                    break;

                case ACTION_RETURN_STATUS:
                    // Every status listener receives the same Status instance.
                    Status status = intent.getParcelableExtra(EXTRA_STATUS);
                    for (StatusListener listener : statusListeners) {
                        listener.onReturnStatus(status);
                    }
                    break;

                case ACTION_RETURN_URLS_ERROR:
                    Exception urlsError = (Exception) intent.getSerializableExtra(EXTRA_ERROR);
                    for (ResponseListener listener : urlsRefreshListeners) {
                        listener.onReturnError(urlsError);
                    }
                    break;

                case ACTION_RETURN_TOKEN:
                    String token = (String) (Object) intent.getParcelableExtra(EXTRA_TOKEN);
                    break;

                case ACTION_RETURN_STATUS_ERROR:
                    Exception statusError = (Exception) intent.getSerializableExtra(EXTRA_ERROR);
                    for (ResponseListener listener : statusListeners) {
                        listener.onReturnError(statusError);
                    }
                    break;

                case ACTION_RETURN_SEND_EVENT_RESULT:
                    SendEventResult result = intent.getParcelableExtra(EXTRA_SEND_EVENT_RESULT);
                    for (SendEventResultListener listener : sendEventResultListeners) {
                        listener.onReturnSendEventResult(result);
                    }
                    break;

                case ACTION_RETURN_SEND_EVENT_ERROR:
                    Exception sendEventError = (Exception) intent.getSerializableExtra(EXTRA_ERROR);
                    for (ResponseListener listener : sendEventResultListeners) {
                        listener.onReturnError(sendEventError);
                    }
                    break;

                default:
                    // An unexpected action throws on the main thread.
                    throw new RuntimeException(String.format("Intent action %s is not handled", intent.getAction()));
            }
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RETURN_URLS);
            filter.addAction(ACTION_RETURN_URLS_ERROR);
            filter.addAction(ACTION_RETURN_STATUS);
            filter.addAction(ACTION_RETURN_STATUS_ERROR);
            filter.addAction(ACTION_RETURN_SEND_EVENT_RESULT);
            filter.addAction(ACTION_RETURN_SEND_EVENT_ERROR);
            // The permission argument makes the system deliver only broadcasts whose sender holds
            // it. The actions listed here are the only ones this receiver gets through this
            // registration.
            context.registerReceiver(this, filter, getReturnPermission(context), null);
        }

        void unregister() {
            // Android throws IllegalArgumentException if this receiver is not currently
            // registered.
            context.unregisterReceiver(this);
        }

        void refreshUrls() {
            // The BMS version comes from a string resource and is sent with the app's own
            // information.
            startActionGetUrls(context.getString(R.string.versionNameBMS), applicationInformation);
        }

        private void startActionGetUrls(String bmsVersion, ApplicationInformation applicationInformation) {
            Intent intent = new Intent(context, ClientService.class);
            intent.setAction(ACTION_GET_URLS);
            intent.putExtra(EXTRA_BMS_VERSION, bmsVersion);
            intent.putExtra(EXTRA_APPLICATION_INFORMATION, applicationInformation);
            context.startService(intent);
        }

        /**
         * Returns false while no Urls have arrived. True only means the request was queued; its
         * result comes later as a broadcast.
         */
        boolean startActionCheckStatus(String token) {
            if (urls == null) {
                return false;
            }
            Intent intent = new Intent(context, ClientService.class);
            intent.setAction(ACTION_CHECK_STATUS);
            intent.putExtra(EXTRA_URL, urls.getInstallation());
            intent.putExtra(EXTRA_APPLICATION_INFORMATION, applicationInformation);
            intent.putExtra(EXTRA_TOKEN, token);
            context.startService(intent);
            return true;
        }

        boolean startActionInstallation(String deviceModel, String deviceBrand, UserInformation userInformation) {
            if (urls == null) {
                return false;
            }
            Intent intent = new Intent(context, ClientService.class);
            intent.setAction(ACTION_INSTALLATION);
            intent.putExtra(EXTRA_URL, urls.getInstallation());
            // The account endpoint is passed as well, because installation may create an account
            // first.
            intent.putExtra(EXTRA_URLACCOUNT, urls.getAccount());

            intent.putExtra(EXTRA_DEVICE_MODEL, deviceModel);
            intent.putExtra(EXTRA_DEVICE_BRAND, deviceBrand);
            intent.putExtra(EXTRA_USER_INFORMATION, userInformation);
            intent.putExtra(EXTRA_APPLICATION_INFORMATION, applicationInformation);
            context.startService(intent);
            return true;
        }

        /**
         * Fills in the extras that both event kinds share and starts the service. It returns
         * false, and drops the partly built intent, while no Urls have arrived.
         */
        private boolean startActionSendEvent(Intent intent, Contract.Event event, String token) {
            if (urls == null) {
                return false;
            }
            intent.putExtra(EXTRA_URL, urls.getSendEvent());
            intent.putExtra(EXTRA_TOKEN, token);
            intent.putExtra(EXTRA_ID, event.getId());
            intent.putExtra(EXTRA_APPLICATION_VERSION, event.getApplicationVersion());
            intent.putExtra(EXTRA_USER_ID, event.getUser());

            intent.putExtra(EXTRA_UUID, event.getUuid());

            // Location is used here only to carry coordinates and accuracy through the intent; the
            // provider name is left empty.
            Location location = new Location("");
            location.setLatitude(event.getLatitude());
            location.setLongitude(event.getLongitude());
            location.setAccuracy((float)event.getLocationAccuracy());
            // Coordinates of exactly (0, 0) count as "no location", so the extra is omitted. A
            // stored accuracy alone does not bring it back.
            if (location.getLatitude() != 0 || location.getLongitude() != 0){
                intent.putExtra(EXTRA_LOCATION, location);
            }
            // The Date travels as a Serializable extra and is read back with getSerializableExtra.
            intent.putExtra(EXTRA_TIMESTAMP, event.getTimestamp());

            context.startService(intent);
            return true;
        }

        /**
         * Chooses the event name. A succeeded authentication gives Passed. A failed one gives
         * Suspect when the result has fewer than three fields or the third field is "0", and
         * Impossible otherwise. For example, a failed "S1;P2;1" gives Impossible.
         */
        boolean startActionSendAuthentication(Contract.Authentication authentication, byte[] data, String token) {
            Intent intent = new Intent(context, ClientService.class);

            String result = authentication.getResult();

            intent.setAction(ACTION_SEND_AUTHENTICATION);
            intent.putExtra(EXTRA_PRODUCT, authentication.getProduct());
            intent.putExtra(EXTRA_AUTHENTICATION_RESULT, result);
            intent.putExtra(EXTRA_DATA, data);

            String url = authentication.getUrl();
            if(url != null){
                intent.putExtra(EXTRA_URLQR, url);
            }


            intent.putExtra(EXTRA_CATEGORY, "Authentication");
            if (authentication.didSucceed()) {
                intent.putExtra(EXTRA_EVENT, "Passed");
            } else {
                String[] parts = result.split(";");
                if(parts.length < 3) {
                    intent.putExtra(EXTRA_EVENT, "Suspect");
                } else {
                    if(parts[2].equals("0")) {
                        intent.putExtra(EXTRA_EVENT, "Suspect");
                    } else {
                        intent.putExtra(EXTRA_EVENT, "Impossible");
                    }
                }
            }
            return startActionSendEvent(intent, authentication, token);
        }

        /**
         * Launch events carry no image data, so only the common event extras are added.
         */
        boolean startActionSendApplicationLaunch(Contract.ApplicationLaunch applicationLaunch, String token) {
            Intent intent = new Intent(context, ClientService.class);
            intent.setAction(ACTION_SEND_APPLICATION_LAUNCH);

            intent.putExtra(EXTRA_CATEGORY, "Application");
            intent.putExtra(EXTRA_EVENT, "Started");

            return startActionSendEvent(intent, applicationLaunch, token);
        }

        /**
         * The error callback shared by the three listener kinds. onReceive calls it on whichever
         * list matches the failed action.
         */
        private interface ResponseListener {
            void onReturnError(Exception exception);
        }

        interface UrlsRefreshListener extends ResponseListener {
            void onUrlsRefreshed();
        }

        interface StatusListener extends ResponseListener {
            void onReturnStatus(Status status);
        }

        interface SendEventResultListener extends ResponseListener {
            void onReturnSendEventResult(SendEventResult result);
        }
    }

    /**
     * The parcel order is installation, sendEvent, account, and the writer and the Parcel
     * constructor must keep it the same.
     */
    static class Urls implements Parcelable {
        private final String installation;

        String getInstallation() {
            return this.installation;
        }

        private final String sendEvent;

        String getSendEvent() {
            return this.sendEvent;
        }

        private final String account;

        String getAccount() {
            return this.account;
        }

        Urls(String installation, String sendEvent, String account) {
            this.installation = installation;
            this.sendEvent = sendEvent;
            this.account = account;
        }

        Urls(Parcel parcel) {
            installation = parcel.readString();
            sendEvent = parcel.readString();
            account = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(installation);
            parcel.writeString(sendEvent);
            parcel.writeString(account);
        }

        public static final Creator<Urls> CREATOR = new Creator<Urls>() {
            @NonNull
            @Override
            public Urls createFromParcel(Parcel parcel) {
                return new Urls(parcel);
            }

            @NonNull
            @Override
            public Urls[] newArray(int i) {
                return new Urls[i];
            }
        };
    }

    /**
     * Identifies the calling app by package name, label and version name. Built from a Context on
     * the calling side and rebuilt from a Parcel in the service.
     */
    static class ApplicationInformation implements Parcelable {
        private final String packageName;

        String getPackageName() {
            return this.packageName;
        }

        private final String label;

        String getLabel() {
            return this.label;
        }

        private final String version;

        String getVersion() {
            return this.version;
        }

        ApplicationInformation(@NonNull Context context) {
            packageName = context.getPackageName();
            label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
            try {
                // versionName can be null when the app declares none, and it is then sent as null
                // in requests.
                version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The lookup is for this app's own package.
                throw new RuntimeException(e);
            }
        }

        ApplicationInformation(Parcel parcel) {
            packageName = parcel.readString();
            label = parcel.readString();
            version = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(packageName);
            parcel.writeString(label);
            parcel.writeString(version);
        }

        public static final Creator<ApplicationInformation> CREATOR = new Creator<ApplicationInformation>() {
            @NonNull
            @Override
            public ApplicationInformation createFromParcel(Parcel parcel) {
                return new ApplicationInformation(parcel);
            }

            @NonNull
            @Override
            public ApplicationInformation[] newArray(int i) {
                return new ApplicationInformation[i];
            }
        };
    }

    /**
     * The constructor and the parcel both use the order email, password, name, which differs from
     * the order of the getters above.
     */
    static class UserInformation implements Parcelable {
        private final String password;

        String getPassword() {
            return this.password;
        }

        private final String email;

        String getEmail() {
            return this.email;
        }

        private final String name;

        String getName() {
            return this.name;
        }

        UserInformation(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }

        UserInformation(Parcel parcel) {
            email = parcel.readString();
            password = parcel.readString();
            name = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(email);
            parcel.writeString(password);
            parcel.writeString(name);
        }

        public static final Creator<UserInformation> CREATOR = new Creator<UserInformation>() {
            @NonNull
            @Override
            public UserInformation createFromParcel(Parcel parcel) {
                return new UserInformation(parcel);
            }

            @NonNull
            @Override
            public UserInformation[] newArray(int i) {
                return new UserInformation[i];
            }
        };
    }

    /**
     * The server-derived state returned by the status and installation handlers. The expiry date
     * is parcelled as epoch milliseconds and the flags as single bytes.
     */
    static class Status implements Parcelable {
        private final Date applicationExpiryDate;

        Date getApplicationExpiryDate() {
            return this.applicationExpiryDate;
        }

        private final String token;

        String getToken() {
            return token;
        }

        private final int deviceID;

        int getDeviceID() {
            return deviceID;
        }

        private final boolean applicationLocked;

        boolean isApplicationLocked() {
            return this.applicationLocked;
        }

        private final boolean deviceLocked;

        boolean isDeviceLocked() {
            return this.deviceLocked;
        }

        private final boolean userLocked;

        boolean isUserLocked() {
            return this.userLocked;
        }

        private final long offlinePeriod;

        long getOfflinePeriod() {
            return this.offlinePeriod;
        }

        Status(Date applicationExpiryDate, String token, int deviceID,  boolean applicationLocked, boolean deviceLocked, boolean userLocked, long offlinePeriod) {

            this.applicationExpiryDate = applicationExpiryDate;
            this.token = token;
            this.deviceID = deviceID;
            this.applicationLocked = applicationLocked;
            this.deviceLocked = deviceLocked;
            this.userLocked = userLocked;
            this.offlinePeriod = offlinePeriod;
        }

        Status(Parcel parcel) {
            // Rebuilds the Date from the epoch milliseconds written first, so the absolute instant
            // survives the trip whatever the time zone.
            this.applicationExpiryDate = new Date(parcel.readLong());
            this.token = parcel.readString();
            this.deviceID = parcel.readInt();
            this.applicationLocked = parcel.readByte() != 0;
            this.deviceLocked = parcel.readByte() != 0;
            this.userLocked = parcel.readByte() != 0;
            this.offlinePeriod = parcel.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Requires a non-null expiry date, because getTime is called on it directly.
            parcel.writeLong(this.applicationExpiryDate.getTime());
            parcel.writeString(this.token);
            parcel.writeInt(this.deviceID);
            parcel.writeByte((byte) (this.applicationLocked ? 1 : 0));
            parcel.writeByte((byte) (this.deviceLocked ? 1 : 0));
            parcel.writeByte((byte) (this.userLocked ? 1 : 0));
            parcel.writeLong(this.offlinePeriod);
        }

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @NonNull
            @Override
            public Status createFromParcel(@NonNull Parcel parcel) {
                return new Status(parcel);
            }

            @NonNull
            @Override
            public Status[] newArray(int i) {
                return new Status[i];
            }
        };
    }

    /**
     * The id echoes the stored event's id, so listeners can match a result to the event it reports
     * on.
     */
    static class SendEventResult implements Parcelable {
        private final int id;

        public int getId() {
            return id;
        }

        private final boolean succeeded;

        public boolean didSucceed() {
            return succeeded;
        }

        SendEventResult(int id, boolean succeeded) {
            this.id = id;
            this.succeeded = succeeded;
        }

        SendEventResult(Parcel parcel) {
            id = parcel.readInt();
            succeeded = parcel.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(id);
            // Booleans are written as one byte, 1 or 0, and the constructor reads any non-zero
            // byte back as true.
            parcel.writeByte((byte) (succeeded ? 1 : 0));
        }

        public static final Creator<SendEventResult> CREATOR = new Creator<SendEventResult>() {
            @NonNull
            @Override
            public SendEventResult createFromParcel(Parcel parcel) {
                return new SendEventResult(parcel);
            }

            @NonNull
            @Override
            public SendEventResult[] newArray(int i) {
                return new SendEventResult[i];
            }
        };
    }
}
