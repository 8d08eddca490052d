// Stands in for the Google identity host (Google Play services' Credential Manager provider), which can't run here.
package com.seldevan.peakhour.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Answers "Sign in with Google" with a Google ID token credential for the account on this device:
 * the system property peakhour.googleAccount, "email" or "email|Display Name", which the start
 * command or a test picks. Without one the user cancels. The token is "test-google-token:<email>",
 * the form the backend stand-in accepts. The manifest names this class as the credential provider.
 */
public final class GoogleIdentityProvider implements CredentialProvider {
    public GoogleIdentityProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String[] account = System.getProperty("peakhour.googleAccount", "").split("\\|", 2);
        executor.execute(() -> {
            if (account[0].isEmpty()) {
                callback.onError(new GetCredentialCancellationException("No Google account chosen"));
                return;
            }
            callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder().setId(account[0])
                    .setIdToken("test-google-token:" + account[0]).setDisplayName(account.length > 1 ? account[1] : null).build()));
        });
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
