/*
 * Binder callback object that a remote sign-in call answers on: it reads a Status from the
 * incoming transaction and passes it to the zbi pending result that created it. zbi.doExecute
 * builds it with id 0 for transaction 102 or id 1 for 103, and only the handler that matches the
 * id completes the result, while the other throws.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;

public final class zbh extends com.google.android.gms.internal.base.zab implements zbr {
    // Selects which merged callback variant this instance is: 0 answers transaction 102, 1 answers 103.
    public final int $r8$classId;
    public final zbi zba;

    /**
     * pendingResult is the zbi that receives setResult once the answer arrives; classId should
     * match the code that zbi sent.
     */
    public zbh(zbi pendingResult, int classId) {
        super(1, "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
        this.$r8$classId = classId;
        this.zba = pendingResult;
    }

    @Override
    public final boolean zba(int code, Parcel parcel, Parcel parcel2) {
        // Codes other than 101, 102 and 103 return false without touching the reply parcel.
        switch (code) {
            case 101:
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) com.google.android.gms.internal.auth_api.zbc.zba(parcel, GoogleSignInAccount.CREATOR);
                Status status = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                throw new UnsupportedOperationException();
            case 102:
                Status status2 = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                // Transaction 102 goes to zbc, which only an id-0 instance accepts.
                zbc(status2);
                break;
            case 103:
                Status status3 = (Status) com.google.android.gms.internal.auth_api.zbc.zba(parcel, Status.CREATOR);
                com.google.android.gms.internal.auth_api.zbc.zbb(parcel);
                zbb(status3);
                break;
            default:
                return false;
        }
        // Reached only after 102 or 103 has been handled, so the reply carries a no-exception
        // header.
        parcel2.writeNoException();
        return true;
    }

    @Override
    public void zbb(Status status) {
        // Example: an id-1 instance receiving 103 sets the result, but an id-0 instance receiving
        // 103 throws here.
        switch (this.$r8$classId) {
            case 1:
                this.zba.setResult(status);
                return;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public void zbc(Status status) {
        switch (this.$r8$classId) {
            case 0:
                this.zba.setResult(status);
                return;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
