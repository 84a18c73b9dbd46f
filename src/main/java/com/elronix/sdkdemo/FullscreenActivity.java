/*
 * Runs the scanning screen: a detector fragment first reads QR codes, and a recognised code starts
 * a second detection for that print shop while the negative popup runs its timer and result popups
 * report the outcome. The Bms object gates scanning through its status callback, which sets the
 * authorized flag and shows or hides blocking dialogs. Every popup uses this activity as its show
 * and dismiss listener. Showing any popup stops detection, and dismissing one restarts QR scanning
 * only while authorized. The prepare methods in onCreate must run in their order, since later ones
 * use the counter bar, Bms object and notifiers that earlier ones create.
 */
package com.elronix.sdkdemo;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.elronix.bms.Bms;
import com.elronix.sdk.detector.AvDetectionResult;
import com.elronix.sdk.detector.AvDetector;
import com.elronix.sdk.detector.AvDetectorStatus;
import com.elronix.sdk.detector.TemplateList;
import com.elronix.sdkdemo.notification.AboutNotifier;
import com.elronix.sdkdemo.notification.DataProtectionNotifier;
import com.elronix.sdkdemo.notification.HelpNotifier;
import com.elronix.sdkdemo.notification.NegativeNotifier;
import com.elronix.sdkdemo.notification.PositiveNotifier;
import com.elronix.sdkdemo.notification.ResultNotifier;
import com.elronix.sdkdemo.notification.SimplePositiveNotifier;
import com.elronix.sdkdemo.notification.SoundManager;
import com.elronix.sdkdemo.notification.TCSNotifier;
import com.elronix.sdkdemo.notification.WrongQRNotifier;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FullscreenActivity extends AppCompatActivity implements ResultNotifier.OnShowListener, ResultNotifier.OnDismissListener {

    /**
     * Raw text of the last QR code seen, sent with each authentic result log.
     */
    private String _qrcode;
    /**
     * Set once the grace-period warning has been shown, and cleared on each resume, so the warning
     * appears at most once per resume.
     */
    private boolean gracePeriodNotified = false;
    /**
     * Mirrors the last Bms status: true for AUTHORIZED and IN_GRACE_PERIOD, false for the other
     * three; onDismiss restarts QR scanning only when true.
     */
    private boolean authorized = false;
    private ImageView rotateImage;
    /**
     * True while the second detection runs. startDetection and stopDetection check it so each
     * start or stop reaches the detector once, and the rotate hint is computed only while it is
     * true.
     */
    private boolean detect = false;
    private boolean _rotateImageVisible = false;
    private int timerCountRotateImage = 0;
    private AvDetector detector;

    /**
     * Tells showPopup which animation to run next; it starts false, so the first call slides the
     * menu to translation 0.
     */
    private boolean menuVisible = false;
    /**
     * Set only after onResume has called bms.resume, so onPause pauses bms only in that case.
     */
    private boolean bmsResumed = false;
    /**
     * Set in onStart on the first launch; read and cleared in onResume once camera permission is
     * granted.
     */
    private boolean isFirstRun = false;
    private SharedPreferences prefs = null;
    private Bms bms;
    private PositiveNotifier positiveNotifier;
    private NegativeNotifier negativeNotifier;
    private WrongQRNotifier wrongQRNotifier;
    private HelpNotifier helpNotifier;
    private DataProtectionNotifier dataProtectionNotifier;
    private TCSNotifier tcsNotifier;
    private AboutNotifier aboutNotifier;

    private ProgressBar counterBar;

    /**
     * Two-character code that decodeQrPayload takes from the last QR payload, or null when the
     * payload did not match; startDetection passes it to the detector.
     */
    private String currentPrintShop;

    private ObjectAnimator animationMenuIn;
    private ObjectAnimator animationMenuOut;
    private Timer myTimer;

    // Timer hiding the rotate hint after it has been shown for a while
    private void prepareRotate() {
        // Ticks every 100 ms, so a count above 10 means about one second since a detection last
        // reset it. Each tick runs on the UI thread, where detections reset the count.
        // rotateImage is assigned below, after scheduling; early ticks never touch it because
        // _rotateImageVisible starts false and the && stops first.
        myTimer = new Timer();

        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    timerCountRotateImage++;
                    if (_rotateImageVisible && timerCountRotateImage > 10 /* 1 second */) {
                        rotateImage.setVisibility(View.INVISIBLE);
                        _rotateImageVisible = false;
                    }
                });
            }
        }, 0, 100);

        rotateImage = findViewById(R.id.rotate_image);

        rotateImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run after prepareNegativeNotifier and prepareWrongQRNotifier, since both receive the
     * help popup here.
     */
    private void prepareMenu() {

        LinearLayout menu = findViewById(R.id.floatmenu);

        // This is the translation the layout gives the menu before any animation. animationMenuOut
        // returns the menu to it and animationMenuIn moves it to 0, each over 400 ms.
        float posOn = menu.getTranslationX();

        animationMenuIn = ObjectAnimator.ofFloat(menu, "translationX", 0);
        animationMenuIn.setDuration(400);

        animationMenuOut = ObjectAnimator.ofFloat(menu, "translationX", posOn);
        animationMenuOut.setDuration(400);

        ViewGroup parent = findViewById(android.R.id.content);

        aboutNotifier = new AboutNotifier(this);
        aboutNotifier.setOnShowListener(this);
        aboutNotifier.setOnDismissListener(this);
        parent.addView(aboutNotifier);

        LinearLayout bAbout = findViewById(R.id.bAbout);
        bAbout.setOnClickListener(view -> {
            aboutNotifier.Show();
        });

        helpNotifier = findViewById(R.id.help_notifier);
        helpNotifier.setOnShowListener(this);
        helpNotifier.setOnDismissListener(this);

        negativeNotifier.setHelpNotifier(helpNotifier);
        wrongQRNotifier.setHelpNotifier(helpNotifier);

        LinearLayout bHelp = findViewById(R.id.bHelp);
        bHelp.setOnClickListener(view -> {
            helpNotifier.Show();
        });

        dataProtectionNotifier = findViewById(R.id.data_protection_notifier);
        dataProtectionNotifier.setOnShowListener(this);
        dataProtectionNotifier.setOnDismissListener(this);

        LinearLayout bDataProtection = findViewById(R.id.bDataProtection);
        bDataProtection.setOnClickListener(view -> {
            dataProtectionNotifier.setHelpNotifier(null);
            dataProtectionNotifier.Show();
        });

        tcsNotifier = findViewById(R.id.tcs_notifier);
        tcsNotifier.setOnShowListener(this);
        tcsNotifier.setOnDismissListener(this);

        LinearLayout bTCS = findViewById(R.id.bTCS);
        bTCS.setOnClickListener(view -> {
            tcsNotifier.Show();
        });

        // Quit opens the home screen without finishing this activity, which moves to the
        // background.
        LinearLayout bQuit = findViewById(R.id.bQuit);
        bQuit.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        });
    }

    /**
     * The bar starts hidden and is handed to the negative popup in prepareNegativeNotifier.
     */
    private void prepareCounter() {
        counterBar = findViewById(R.id.counter);
        counterBar.setVisibility(View.INVISIBLE);
    }

    /**
     * None of these dialogs can be cancelled, so each closes only through its button or a later
     * status change.
     */
    private AlertDialog bmsInGracePeriodDialog;
    private AlertDialog bmsUnauthorizedDialog;
    private AlertDialog bmsConnectionRequiredDialog;
    private LinearLayout registerUserLoading;

    // Prepare Bms
    private void prepareBms() {
        // The dialogs are built up front so status callbacks only show or dismiss them. The retry
        // lambdas read the bms field when pressed, not when they are built.
        bmsInGracePeriodDialog = new AlertDialog.Builder(this).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
            // just close
        }).create();
        bmsUnauthorizedDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.unauthorized)).setCancelable(false).setPositiveButton(R.string.retry, (dialog, which) -> {
            // retry synchronization
            bms.startSynchronization();
        }).create();
        registerUserLoading = findViewById(R.id.registerUserLoading);

        bmsConnectionRequiredDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.verify_connectivity)).setCancelable(false).setPositiveButton(R.string.retry, (dialog, which) -> {
            // retry synchronization
            bms.startSynchronization();
        }).create();

        // Each status change runs two switches: the first sets authorized, and the second adjusts
        // the dialogs and the loading view. UNAUTHORIZED, USER_INFO_REQUIRED and
        // CONNECTION_REQUIRED each stop detection.
        bms = new Bms(this, status -> {
            switch (status) {
                case AUTHORIZED:
                case IN_GRACE_PERIOD:
                    authorized = true;
                    break;
                case UNAUTHORIZED:
                case USER_INFO_REQUIRED:
                case CONNECTION_REQUIRED:
                    authorized = false;
                    break;
            }

            switch (status) {
                case AUTHORIZED:
                    bmsInGracePeriodDialog.dismiss();
                    bmsUnauthorizedDialog.dismiss();
                    bmsConnectionRequiredDialog.dismiss();
                    registerUserLoading.setVisibility(View.INVISIBLE);
                    break;
                case IN_GRACE_PERIOD:
                    registerUserLoading.setVisibility(View.INVISIBLE);
                    // The warning fills the plural text with the days left, for example 3 days
                    // gives the plural form for 3. Later grace-period reports leave a showing
                    // warning alone and otherwise just close the other two dialogs.
                    if (!gracePeriodNotified) {
                        bmsUnauthorizedDialog.dismiss();
                        bmsConnectionRequiredDialog.dismiss();
                        bmsInGracePeriodDialog.setMessage(getResources().getQuantityString(R.plurals.grace_period_warning, bms.getNumberOfDaysBeforeExpiry(), bms.getNumberOfDaysBeforeExpiry()));
                        bmsInGracePeriodDialog.show();
                        gracePeriodNotified = true;
                    } else {
                        if (!bmsInGracePeriodDialog.isShowing()) {
                            bmsUnauthorizedDialog.dismiss();
                            bmsConnectionRequiredDialog.dismiss();
                        }
                    }
                    break;
                case UNAUTHORIZED:
                    registerUserLoading.setVisibility(View.INVISIBLE);
                    stopDetection();
                    bmsInGracePeriodDialog.dismiss();
                    bmsConnectionRequiredDialog.dismiss();
                    if (!bmsUnauthorizedDialog.isShowing()) {
                        bmsUnauthorizedDialog.show();
                    }
                    break;
                case USER_INFO_REQUIRED:
                    stopDetection();
                    bmsInGracePeriodDialog.dismiss();
                    bmsUnauthorizedDialog.dismiss();
                    bmsConnectionRequiredDialog.dismiss();
                    // No real user data is gathered: an 8-character random identifier, a random
                    // UUID and a fixed example address are sent.
                    String userIdentifier = getRandomString(8);
                    String visitorIdentifier = UUID.randomUUID().toString();
                    bms.updateUserInformation(userIdentifier, "user@example.com", visitorIdentifier);
                    break;
                case CONNECTION_REQUIRED:
                    stopDetection();
                    bmsInGracePeriodDialog.dismiss();
                    bmsUnauthorizedDialog.dismiss();
                    bmsConnectionRequiredDialog.dismiss();
                    if (!bmsConnectionRequiredDialog.isShowing()) {
                        bmsConnectionRequiredDialog.show();
                    }
                    break;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        prefs = getSharedPreferences("com.total.acf", MODE_PRIVATE);

        // The detector is a fragment in the layout, so it exists only once setContentView has run.
        detector = (AvDetector) getSupportFragmentManager().findFragmentById(R.id.detectorView);

        detector.setOnEventListener(new AvDetector.OnEventListener() {
            @Override
            public void statusChanged(AvDetectorStatus avDetectorStatus) {
            }

            @Override
            public void qrCodeDetected(String qrCode, Bitmap bitmap, Point[] qrLocation) {

                // A null bitmap keeps the previous one, so wrong-code logs use the last captured
                // image.
                if (bitmap != null) {
                    qrBitmap = bitmap;
                }

                // Every code replaces currentPrintShop and _qrcode, even while detection already
                // runs, but startDetection passes the shop only when it actually starts.
                currentPrintShop = decodeQrPayload(qrCode);

                _qrcode = qrCode;

                String printShopName = currentPrintShop == null ? null : TemplateList.getPrintShopName(currentPrintShop);

                // For a known shop, unless a result popup is showing, the negative timer starts or
                // resumes and detection starts once. For an unknown or malformed code, the timer
                // is reset, the wrong-QR popup is shown (its show stops detection) and a failed
                // authentication is logged with the last bitmap.
                if (printShopName != null) {
                    // Do nothing while a popup is displayed
                    if (negativeNotifier.isVisible() || positiveNotifier.isVisible()) {
                        // do nothing
                    } else {
                        negativeNotifier.setPrintShopName(printShopName);
                        negativeNotifier.startOrResumeTimer();
                        startDetection();
                    }
                } else {
                    negativeNotifier.stopAndResetTimer();
                    wrongQRNotifier.Show();
                    bms.logAuthentication("Unknown", false, getString(R.string.invalid_qr), qrBitmap, qrCode);
                }

                // The rotation hint is computed only while detection runs, from the edge between
                // the first two corner points.
                if (qrLocation != null) {
                    if (detect) {
                        double deltaX = qrLocation[0].x - qrLocation[1].x;
                        double deltaY = qrLocation[0].y - qrLocation[1].y;

                        // Example: corner 0 at (0,2) and corner 1 at (10,0) give deltaX -10,
                        // deltaY 2 and atan(-0.2) of about -11.3 degrees, past -10, so the left
                        // hint shows. With corner 0 on the right (deltaX > 0) the angle is shifted
                        // by -180, so a level but reversed code gives -180 and also asks for left
                        // rotation. A deltaX of 0 gives ±90 degrees. If both deltas are 0 the
                        // result is NaN, which fails both tests and hides the hint.
                        double angle = Math.toDegrees(Math.atan(deltaY / deltaX));

                        if (deltaX > 0) {
                            angle = angle - 180;
                        }

                        if (angle < -minAngleDeg) {
                            rotateImage.setImageResource(R.drawable.rotate_left_256);
                            rotateImage.setVisibility(View.VISIBLE);
                            // Resetting the count keeps the hint up for another second of timer
                            // ticks.
                            timerCountRotateImage = 0;
                            _rotateImageVisible = true;
                        } else if (angle > minAngleDeg) {
                            rotateImage.setImageResource(R.drawable.rotate_right_256);
                            rotateImage.setVisibility(View.VISIBLE);
                            timerCountRotateImage = 0;
                            _rotateImageVisible = true;
                        } else {
                            rotateImage.setVisibility(View.INVISIBLE);
                            _rotateImageVisible = false;
                        }
                    }
                }
            }

            @Override
            public void cgDetected(AvDetectionResult result) {
                // Only an Authentic outcome is logged: its SNR with two decimals in English format
                // and the shop name, joined by ';' (SNR 7.5 gives "7.50;name"). Every outcome then
                // returns to QR scanning.
                if (result.outcome.equals("Authentic")) {
                    positiveNotifier.detectionOccured();

                    String printShopName = TemplateList.getPrintShopName(currentPrintShop);

                    String logDetails = String.format("%s;%s", String.format(new Locale("EN"), "%.2f", result.snr), printShopName);

                    bms.logAuthentication("ExampleBrand", true, logDetails, result.image, _qrcode);
                }
                detector.startQrDetection();
            }

            @Override
            public void onError(Error error) {
                // Errors also fall back to QR scanning, so the scan loop continues.
                detector.startQrDetection();
            }
        });

        // Order matters: prepareNegativeNotifier needs counterBar and bms, and prepareMenu needs
        // the negative and wrong-QR notifiers.
        prepareCounter();
        prepareBms();
        prepareNegativeNotifier();
        preparePositiveNotifier();
        prepareWrongQRNotifier();
        prepareRotate();
        prepareMenu();
        detector.startQrDetection();
    }

    /**
     * The wrong-QR, negative and positive popups are created in code and added over the content
     * view; the help, data protection and TCS popups are looked up from the layout.
     */
    private void prepareWrongQRNotifier() {
        wrongQRNotifier = new WrongQRNotifier(this);
        wrongQRNotifier.setOnShowListener(this);
        wrongQRNotifier.setOnDismissListener(this);
        ViewGroup parent = findViewById(android.R.id.content);
        parent.addView(wrongQRNotifier);
    }

    private void preparePositiveNotifier() {
        positiveNotifier = new SimplePositiveNotifier(this);
        SoundManager soundManager = new SoundManager(this, R.raw.video_game_gain_coin);
        positiveNotifier.setSoundManager(soundManager);
        positiveNotifier.setOnDismissListener(this);
        positiveNotifier.setOnShowListener(this);
        ViewGroup parent = findViewById(android.R.id.content);
        parent.addView(positiveNotifier);
    }

    /**
     * Character pool for getRandomString, which picks each of its length characters by a uniform
     * random index into this string.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTZUIOPASDFGHJJKLYXCVBNM";

    private static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * The negative popup receives bms, the detector and the counter bar, so it must be built after
     * prepareCounter and prepareBms.
     */
    private void prepareNegativeNotifier() {
        negativeNotifier = new NegativeNotifier(this);
        negativeNotifier.setOnShowListener(this);
        negativeNotifier.setOnDismissListener(this);
        negativeNotifier.setBms(bms);
        negativeNotifier.setAvDetector(detector);
        negativeNotifier.setCounter(counterBar);
        ViewGroup parent = findViewById(android.R.id.content);
        parent.addView(negativeNotifier);
    }

    /**
     * The synchronized check on detect turns repeated starts and stops into no-ops; stopping also
     * resets the negative popup's timer.
     */
    private synchronized void startDetection() {
        if (!detect) {
            detector.startCgDetection(currentPrintShop);
            detect = true;
        }
    }

    private synchronized void stopDetection() {
        if (detect) {
            detect = false;
            detector.stopCgDetection();
            negativeNotifier.stopAndResetTimer();
        }
    }

    /**
     * Returns the last two characters only when the payload, compared case-insensitively, begins
     * with the expected prefix and the segment after the first '=' (up to any next '=') is exactly
     * 10 characters. Any other input gives null, which qrCodeDetected treats as an unknown code.
     */
    private String decodeQrPayload(String qrContent) {
        if (qrContent.toLowerCase().startsWith("https://qr.example/?id=00") && qrContent.split("=")[1].length() == 10) {
            return qrContent.substring(qrContent.length() - 2);
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // bms is paused only if this activity resumed it, so pause and resume stay paired. The
        // grace warning is closed so the next resume can show it again.
        if (bmsResumed) {
            bms.pause();
            bmsResumed = false;
        }
        if (bms != null) {
            bmsInGracePeriodDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        gracePeriodNotified = false;
        // Without camera permission, neither the first-run popups appear nor does bms resume;
        // isFirstRun then stays set for a later resume.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (isFirstRun) {
                tcsNotifier.Show();
                dataProtectionNotifier.Show();
                isFirstRun = false;
            }
            if (bms != null) {
                bms.resume();
                bmsResumed = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 100 ms timer thread, which would otherwise keep posting work to this activity.
        myTimer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored flag is cleared right away, so isFirstRun is set only on the first start with
        // fresh preferences.
        if (prefs.getBoolean("firstrun", true)) {
            isFirstRun = true;
            prefs.edit().putBoolean("firstrun", false).apply();
        }
    }

    @Override
    public void onShow(ResultNotifier notifier) {
        // Any popup that is shown stops the second detection, including the about, help and TCS
        // popups from the menu.
        stopDetection();
    }

    @Override
    public void onDismiss(ResultNotifier notifier) {
        // QR scanning restarts only while Bms allows it; otherwise the status dialogs handle
        // retries.
        if (authorized) {
            detector.startQrDetection();
        }
    }

    /**
     * Dead zone in degrees for the rotate hint: angles within ±10 hide it.
     */
    private final double minAngleDeg = 10;

    /**
     * Last non-null bitmap from QR detection, used when logging a wrong code.
     */
    private Bitmap qrBitmap = null;

    /**
     * A tap during a running animation starts the other one from the menu's current position.
     */
    public void showPopup(View view) {
        if (menuVisible) {
            animationMenuOut.start();
            menuVisible = false;
        } else {
            animationMenuIn.start();
            menuVisible = true;
        }
    }
}
