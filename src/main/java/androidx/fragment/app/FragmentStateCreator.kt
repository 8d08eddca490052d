/*
 * Rebuilds many unrelated parcelable types from a Parcel through one Parcelable.Creator whose
 * constructor argument picks the type. createFromParcel and newArray both branch on that same
 * classId, so an id has to be handled in both methods to keep the array element type in step with
 * the object that gets created. The fragment and activity-result cases either delegate to an
 * existing constructor or CREATOR, or read untagged values in a fixed order. The sign-in cases
 * decode the safe-parcel layout: read an object header that gives the end position, loop over
 * tagged fields until that position, skip unknown tags, confirm the end, then hand the collected
 * values to a builder or constructor.
 */
package androidx.fragment.app

import android.accounts.Account
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.versionedparcelable.ParcelImpl
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SavePasswordResult
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.auth.api.identity.SignInPassword
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader

/**
 * Parcelable.Creator shared by several parcelable classes. [classId] selects the class
 * that createFromParcel and newArray produce:
 *   0 FragmentState, 1 ActivityResult, 2 IntentSenderRequest,
 *   (3, 4, 5 and 12, the appcompat, core and recyclerview states this package cannot see, fall to else),
 *   6 BackStackRecordState, 7 BackStackState, 8 FragmentManager.LaunchedFragmentInfo,
 *   9 FragmentManagerState, 10 FragmentTabHost.SavedState, 11 LinearLayoutManager.SavedState,
 *   13 StaggeredGridLayoutManager.SavedState,
 *   14 ParcelImpl, 15 BeginSignInRequest, 16 BeginSignInResult,
 *   17 GetSignInIntentRequest, 18 BeginSignInRequest.GoogleIdTokenRequestOptions,
 *   19 BeginSignInRequest.PasskeyJsonRequestOptions, 20 BeginSignInRequest.PasskeysRequestOptions,
 *   21 BeginSignInRequest.PasswordRequestOptions, 22 SavePasswordRequest,
 *   23 SavePasswordResult, 24 SignInCredential, 25 SignInPassword,
 *   26 GoogleSignInOptionsExtensionParcelable, 27 SignInConfiguration,
 *   28 GoogleSignInAccount, else GoogleSignInOptions. Field order preserved.
 */
class FragmentStateCreator(val classId: Int) : Parcelable.Creator<Any> {
    /**
     * Each branch consumes bytes from the parcel's current position and none rewinds it. If
     * classId does not match the type that was written, the values land in the wrong fields and
     * every later read on the same parcel goes out of step.
     */
    override fun createFromParcel(parcel: Parcel): Any = when (classId) {
        // FragmentState, BackStackRecordState, BackStackState and FragmentTabHost.SavedState read
        // their own fields through their parcel constructors, so their byte layout is defined by
        // those classes.
        0 -> FragmentState(parcel)
        1 -> ActivityResult.CREATOR.createFromParcel(parcel)
        2 -> {
            // The read order is sender, fill-in intent, flags mask, flags values. The sender is
            // required, and !! throws NullPointerException if a null was written; the intent may
            // be null.
            val sender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
            val intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
            val flagsMask = parcel.readInt()
            val flagsValues = parcel.readInt()
            // setFlags takes the values first and the mask second, the reverse of the read order
            // above. Swapping the arguments would apply the mask as the values.
            IntentSenderRequest.Builder(sender).setFillInIntent(intent).setFlags(flagsValues, flagsMask).build()
        }
        6 -> BackStackRecordState(parcel)
        7 -> BackStackState(parcel)
        // The placeholder constructor arguments are overwritten at once by the two reads below,
        // which must stay in who-then-request-code order.
        8 -> FragmentManager.LaunchedFragmentInfo("", 0).apply {
            mWho = parcel.readString()
            mRequestCode = parcel.readInt()
        }
        // These eight reads must keep this exact sequence because this plain format carries no
        // field tags. The nested array and lists are decoded by the BackStackRecordState,
        // BackStackState and LaunchedFragmentInfo creators.
        9 -> FragmentManagerState().apply {
            mActive = parcel.createStringArrayList()
            mAdded = parcel.createStringArrayList()
            mBackStack = parcel.createTypedArray(BackStackRecordState.CREATOR)
            mBackStackIndex = parcel.readInt()
            mPrimaryNavActiveWho = parcel.readString()
            mBackStackStateKeys = parcel.createStringArrayList()
            mBackStackStates = parcel.createTypedArrayList(BackStackState.CREATOR)
            mLaunchedFragments = parcel.createTypedArrayList(FragmentManager.LaunchedFragmentInfo.CREATOR)
        }
        10 -> FragmentTabHost.SavedState(parcel)
        // The layout-manager states and ParcelImpl are read by their own creators, so their field
        // layout belongs to those classes.
        11 -> LinearLayoutManager.SavedState.CREATOR.createFromParcel(parcel)
        13 -> StaggeredGridLayoutManager.SavedState.CREATOR.createFromParcel(parcel)
        14 -> ParcelImpl.CREATOR.createFromParcel(parcel)
        15 -> {
            // validateObjectHeader returns the data position where this object's fields end. The
            // loop below stops there, which leaves any data that follows the object in the parcel
            // unread.
            val end = SafeParcelReader.validateObjectHeader(parcel)
            // Each local holds the value for one field id and keeps its default (null, false or 0)
            // when the writer left that id out. field1 and field2 are required: the builder chain
            // applies !! to them, so a parcel without id 1 or id 2 throws NullPointerException.
            var field1: BeginSignInRequest.PasswordRequestOptions? = null
            var field2: BeginSignInRequest.GoogleIdTokenRequestOptions? = null
            var field3: String? = null
            var field4 = false
            var field5 = 0
            var field6: BeginSignInRequest.PasskeysRequestOptions? = null
            var field7: BeginSignInRequest.PasskeyJsonRequestOptions? = null
            var field8 = false
            // Every reader call advances dataPosition past the field it handles, so the loop ends
            // once the last tagged field is consumed. A field id written twice simply overwrites
            // the earlier value.
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                // toChar keeps the low 16 bits of the header, and the cases compare those bits
                // with field ids 1 to 8. The full header is still passed to each reader call.
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createParcelable(parcel, header, BeginSignInRequest.PasswordRequestOptions.CREATOR)
                    2.toChar() -> field2 = SafeParcelReader.createParcelable(parcel, header, BeginSignInRequest.GoogleIdTokenRequestOptions.CREATOR)
                    3.toChar() -> field3 = SafeParcelReader.createString(parcel, header)
                    4.toChar() -> field4 = SafeParcelReader.readBoolean(parcel, header)
                    5.toChar() -> field5 = SafeParcelReader.readInt(parcel, header)
                    6.toChar() -> field6 = SafeParcelReader.createParcelable(parcel, header, BeginSignInRequest.PasskeysRequestOptions.CREATOR)
                    7.toChar() -> field7 = SafeParcelReader.createParcelable(parcel, header, BeginSignInRequest.PasskeyJsonRequestOptions.CREATOR)
                    8.toChar() -> field8 = SafeParcelReader.readBoolean(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            // ensureAtEnd checks that reading stopped exactly at end and throws if a field ran
            // past the object's bounds.
            SafeParcelReader.ensureAtEnd(parcel, end)
            // The builder calls follow id order 1 through 8, so a new id must be added
            // both as a case and as a builder call at the matching position.
            BeginSignInRequest.builder().setPasswordRequestOptions(field1!!).setGoogleIdTokenRequestOptions(field2!!)
                .apply { field3?.let { zba(it) } }.setAutoSelectEnabled(field4).zbb(field5)
                .apply { field6?.let { setPasskeysSignInRequestOptions(it) }; field7?.let { setPasskeyJsonSignInRequestOptions(it) } }
                .setPreferImmediatelyAvailableCredentials(field8).build()
        }
        // Only field id 1, the pending intent, is kept; any other id is skipped. If id 1 is
        // missing, the !! in the constructor call below throws.
        16 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1: PendingIntent? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            BeginSignInResult(field1!!)
        }
        // Four string ids are followed by a boolean and an int. Only id 1 is required, through the
        // !! below; the other values are passed on even when they are null or default.
        17 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1: String? = null; var field2: String? = null; var field3: String? = null; var field4: String? = null
            var field5 = false
            var field6 = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createString(parcel, header)
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    3.toChar() -> field3 = SafeParcelReader.createString(parcel, header)
                    4.toChar() -> field4 = SafeParcelReader.createString(parcel, header)
                    5.toChar() -> field5 = SafeParcelReader.readBoolean(parcel, header)
                    6.toChar() -> field6 = SafeParcelReader.readInt(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            // Values reach the builder in id order 1 to 6. filterByHostedDomain, zba and setNonce
            // receive field2, field3 and field4 unchanged, so they may be null.
            GetSignInIntentRequest.builder().setServerClientId(field1!!).filterByHostedDomain(field2).zba(field3)
                .setNonce(field4).setRequestVerifiedPhoneNumber(field5).zbb(field6).build()
        }
        // The linked-account list read for id 6 only matters when id 5 is present, because it is
        // passed solely together with field5.
        18 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1 = false
            var field2: String? = null
            var field3: String? = null
            var field4 = false
            var field5: String? = null
            var field6: ArrayList<String>? = null
            var field7 = false
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.readBoolean(parcel, header)
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    3.toChar() -> field3 = SafeParcelReader.createString(parcel, header)
                    4.toChar() -> field4 = SafeParcelReader.readBoolean(parcel, header)
                    5.toChar() -> field5 = SafeParcelReader.createString(parcel, header)
                    6.toChar() -> field6 = SafeParcelReader.createStringList(parcel, header)
                    7.toChar() -> field7 = SafeParcelReader.readBoolean(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            // The server client id and the linked-account pair are applied only when present,
            // while the nonce is passed even if null. Example: a parcel with ids 1 and 5 but no id
            // 6 calls associateLinkedAccounts with field5 and a null list.
            BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(field1).apply { field2?.let { setServerClientId(it) } }
                .setNonce(field3).setFilterByAuthorizedAccounts(field4)
                .apply { field5?.let { associateLinkedAccounts(it, field6) } }.setRequestVerifiedPhoneNumber(field7).build()
        }
        // There are two fields. The request JSON is set only when id 2 was written, so a parcel
        // holding just id 1 yields options that carry only the supported flag.
        19 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1 = false
            var field2: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.readBoolean(parcel, header)
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            BeginSignInRequest.PasskeyJsonRequestOptions.builder().setSupported(field1).apply { field2?.let { setRequestJson(it) } }.build()
        }
        // The challenge bytes under id 2 and the string under id 3 are each optional and set only
        // when present. Without them, only the supported flag reaches the builder.
        20 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1 = false
            var field2: ByteArray? = null
            var field3: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.readBoolean(parcel, header)
                    2.toChar() -> field2 = SafeParcelReader.createByteArray(parcel, header)
                    3.toChar() -> field3 = SafeParcelReader.createString(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            BeginSignInRequest.PasskeysRequestOptions.builder().setSupported(field1)
                .apply { field2?.let { setChallenge(it) }; field3?.let { setRpId(it) } }.build()
        }
        // A single boolean is stored under id 1. An object body with no fields leaves supported
        // false.
        21 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1 = false
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.readBoolean(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            BeginSignInRequest.PasswordRequestOptions.builder().setSupported(field1).build()
        }
        // The password under id 1 is required. The id 2 string goes to zbb only when it is
        // non-null, and id 3 always goes to zba, with a default of 0.
        22 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1: SignInPassword? = null
            var field2: String? = null
            var field3 = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createParcelable(parcel, header, SignInPassword.CREATOR)
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    3.toChar() -> field3 = SafeParcelReader.readInt(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            SavePasswordRequest.builder().setSignInPassword(field1!!).apply { field2?.let { zbb(it) } }.zba(field3).build()
        }
        // Same layout as case 16: one required pending intent under id 1, with every other id
        // skipped.
        23 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1: PendingIntent? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            SavePasswordResult(field1!!)
        }
        // The type's own creator reads the whole object, including its header.
        24 -> SignInCredential.CREATOR.createFromParcel(parcel)
        // Both string ids are required. If either one is absent, the !! in the constructor call
        // throws NullPointerException.
        25 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field1: String? = null; var field2: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = SafeParcelReader.createString(parcel, header)
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            SignInPassword(field1!!, field2!!)
        }
        26 -> GoogleSignInOptionsExtensionParcelable.CREATOR.createFromParcel(parcel)
        // Only ids 2 and 5 are kept. Any other id, such as 1, 3 or 4, is skipped, and both kept
        // values are required by the !! in the constructor call.
        27 -> {
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var field2: String? = null
            var field5: GoogleSignInOptions? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    2.toChar() -> field2 = SafeParcelReader.createString(parcel, header)
                    5.toChar() -> field5 = SafeParcelReader.createParcelable(parcel, header, GoogleSignInOptions.CREATOR)
                    else -> SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end)
            SignInConfiguration(field2!!, field5!!)
        }
        28 -> GoogleSignInAccount.CREATOR.createFromParcel(parcel)
        else -> GoogleSignInOptions.CREATOR.createFromParcel(parcel)
    }

    /**
     * Returns a null-filled array whose runtime element class matches the type that
     * createFromParcel builds for the same classId. If the two methods disagreed for one id,
     * storing a created object into the array would throw ArrayStoreException.
     */
    override fun newArray(size: Int): Array<Any?> {
        val arr: Array<*> = when (classId) {
            0 -> arrayOfNulls<FragmentState>(size)
            1 -> arrayOfNulls<ActivityResult>(size)
            2 -> arrayOfNulls<IntentSenderRequest>(size)
            6 -> arrayOfNulls<BackStackRecordState>(size)
            7 -> arrayOfNulls<BackStackState>(size)
            8 -> arrayOfNulls<FragmentManager.LaunchedFragmentInfo>(size)
            9 -> arrayOfNulls<FragmentManagerState>(size)
            10 -> arrayOfNulls<FragmentTabHost.SavedState>(size)
            11 -> arrayOfNulls<LinearLayoutManager.SavedState>(size)
            13 -> arrayOfNulls<StaggeredGridLayoutManager.SavedState>(size)
            14 -> arrayOfNulls<ParcelImpl>(size)
            15 -> arrayOfNulls<BeginSignInRequest>(size)
            16 -> arrayOfNulls<BeginSignInResult>(size)
            17 -> arrayOfNulls<GetSignInIntentRequest>(size)
            18 -> arrayOfNulls<BeginSignInRequest.GoogleIdTokenRequestOptions>(size)
            19 -> arrayOfNulls<BeginSignInRequest.PasskeyJsonRequestOptions>(size)
            20 -> arrayOfNulls<BeginSignInRequest.PasskeysRequestOptions>(size)
            21 -> arrayOfNulls<BeginSignInRequest.PasswordRequestOptions>(size)
            22 -> arrayOfNulls<SavePasswordRequest>(size)
            23 -> arrayOfNulls<SavePasswordResult>(size)
            24 -> arrayOfNulls<SignInCredential>(size)
            25 -> arrayOfNulls<SignInPassword>(size)
            26 -> arrayOfNulls<GoogleSignInOptionsExtensionParcelable>(size)
            27 -> arrayOfNulls<SignInConfiguration>(size)
            28 -> arrayOfNulls<GoogleSignInAccount>(size)
            else -> arrayOfNulls<GoogleSignInOptions>(size)
        }
        // The cast changes only the static type. At run time the array keeps its specific element
        // class, so writing an object of any other type into it fails.
        @Suppress("UNCHECKED_CAST")
        return arr as Array<Any?>
    }
}
