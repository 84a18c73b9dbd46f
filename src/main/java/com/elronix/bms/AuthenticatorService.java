/*
 * Binds clients to a new CustomAuthenticator, whose every operation returns null.
 */
package com.elronix.bms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new CustomAuthenticator(this).getIBinder();
    }
}
