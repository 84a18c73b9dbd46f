/*
 * Waits two seconds after creation, then opens FullscreenActivity and finishes itself, so Back
 * does not return here.
 */
package com.elronix.sdkdemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    private Handler myHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler bound to the main thread
        myHandler = new Handler(Looper.getMainLooper());

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Go to main activity
                goToMainActivity();
            }
        }, 2000); // delay in milliseconds
    }

    @Override
    protected void onDestroy() {
        // A splash closed within the delay opens nothing.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void goToMainActivity(){
        // The handler already runs on the main thread, so runOnUiThread runs this block at once,
        // on that same thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this,FullscreenActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
