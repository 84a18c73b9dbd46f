/*
 * Unchecked exception whose message is the localized unhandled-case string resource, formatted by
 * MessageFormat with caseId as argument {0}. buildMessage is static so the constructor can call it
 * inside super().
 */
package com.elronix.detector.app.generic.exceptions;

import android.content.Context;

import com.elronix.detector.app.generic.R;

import java.text.MessageFormat;

public class UnhandledCaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static String buildMessage(Context context, String caseId) {
        return (MessageFormat.format(context.getResources().getString(R.string.unhandled_case_error), caseId));
    }

    public UnhandledCaseException(Context context, String caseId) {
        super(buildMessage(context, caseId));
    }
}
