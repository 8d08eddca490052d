/*
 * Pending sign-in call whose id picks the transaction it sends: 102 for id 0, 103 otherwise. When
 * executed, it gets the service from the connected client, makes a zbh callback tied to itself
 * with the same id, and writes that binder and the client's GoogleSignInOptions into a parcel
 * before sending it. The answer comes back through zbh, which calls setResult on this object.
 * Failed results are the Status itself.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.zzae;
import com.google.android.gms.internal.base.zaa;

public final class zbi extends BasePendingResult {
    // Selects which merged variant this instance is: 0 sends transaction 102, otherwise 103.
    public final int $r8$classId;

    public zbi(GoogleApiClient googleApiClient, int classId) {
        super(googleApiClient);
        this.$r8$classId = classId;
        // Also checks that the sign-in Api constant is set before the result is used.
        zzae.checkNotNull(googleApiClient, "GoogleApiClient must not be null");
        zzae.checkNotNull(Auth.GOOGLE_SIGN_IN_API, "Api must not be null");
    }

    @Override
    public final Result createFailedResult(Status status) {
        // Every id returns the given Status as the Result, so a failure yields a Status to
        // waiters.
        switch (this.$r8$classId) {
            default:
                return status;
        }
    }

    public final void doExecute(Api$Client api$Client) {
        int i2 = this.$r8$classId;
        switch (i2) {
            case 0:
                // The client must be a zbe, since its service and its zba options are both read
                // from it.
                zbe client = (zbe) api$Client;
                zaa service = (zbs) client.getService();
                zbh callbacks = new zbh(this, 0);
                GoogleSignInOptions googleSignInOptions = client.zba;
                Parcel data = service.zba();
                int i3 = com.google.android.gms.internal.auth_api.zbc.$r8$clinit;
                // Parcel values are read back in the order they were written, so the callback
                // binder comes before the options.
                data.writeStrongBinder(callbacks);
                com.google.android.gms.internal.auth_api.zbc.zbc(data, googleSignInOptions);
                // Example: an id-0 result sends 102, and the service's reply on the id-0 zbh
                // reaches zbc, which calls setResult.
                service.zbb(data, 102);
                return;
            default:
                zbe client2 = (zbe) api$Client;
                zaa service2 = (zbs) client2.getService();
                zbh callbacks2 = new zbh(this, 1);
                GoogleSignInOptions googleSignInOptions2 = client2.zba;
                Parcel data2 = service2.zba();
                int i4 = com.google.android.gms.internal.auth_api.zbc.$r8$clinit;
                data2.writeStrongBinder(callbacks2);
                com.google.android.gms.internal.auth_api.zbc.zbc(data2, googleSignInOptions2);
                service2.zbb(data2, 103);
                return;
        }
    }

    public final void setFailedResult(Status status) {
        // A Status whose isSuccess() is true fails here before any result is set.
        zzae.checkArgument("Failed result must not be success", !status.isSuccess());
        setResult(createFailedResult(status));
    }
}
