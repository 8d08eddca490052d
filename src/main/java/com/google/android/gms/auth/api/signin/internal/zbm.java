/*
 * Static sign-out helper that calls zbd on the object from Toolbar$3.zbc(context), then looks at
 * the shared GoogleApiClient set and reports sign-out to GoogleApiManager.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import androidx.appcompat.widget.Toolbar$3;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.uploader.client.HttpResponse;

import java.util.Iterator;
import java.util.Set;

public abstract class zbm {
    public static final HttpResponse zba = new HttpResponse("GoogleSignInCommon", new String[0]);

    public static void zbh(Context context) {
        Toolbar$3.zbc(context).zbd();
        Set<GoogleApiClient> set = GoogleApiClient.zaa;
        synchronized (set) {
        }
        // A non-empty client set throws before the sign-out is reported, so only an empty set
        // reaches reportSignOut.
        Iterator<GoogleApiClient> it = set.iterator();
        if (it.hasNext()) {
            it.next().getClass();
            throw new UnsupportedOperationException();
        }
        GoogleApiManager.reportSignOut();
    }
}
