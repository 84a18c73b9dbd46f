/*
 * Meets the account authenticator contract with no behavior: every operation returns null and
 * never calls the response, so the class only supplies the binder that AuthenticatorService hands
 * to the system.
 */
package com.elronix.bms;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

class CustomAuthenticator extends AbstractAccountAuthenticator {

    /**
     * AbstractAccountAuthenticator builds, from this context, the binder that getIBinder returns.
     */
    CustomAuthenticator(Context context) {
        super(context);
    }

    /**
     * A system request to add an account gets no Bundle and no later response, as with every
     * method here.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, android.accounts.Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, android.accounts.Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, android.accounts.Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, android.accounts.Account account, String authTokenType, Bundle options) {
        return null;
    }
}
