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
import androidx.appcompat.widget.ActionMenuPresenter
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
import kotlin.enums.EnumEntriesKt

/**
 * Parcelable.Creator shared by several parcelable classes. [classId] selects the class
 * that createFromParcel and newArray produce:
 *   0 FragmentState, 1 ActivityResult, 2 IntentSenderRequest,
 *   3 ActionMenuPresenter.SavedState, 4 AppCompatSpinner.SavedState, 5 NestedScrollView.SavedState,
 *   6 BackStackRecordState, 7 BackStackState, 8 FragmentManager.LaunchedFragmentInfo,
 *   9 FragmentManagerState, 10 FragmentTabHost.SavedState, 11 LinearLayoutManager.SavedState,
 *   12 StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem, 13 StaggeredGridLayoutManager.SavedState,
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
     * Each branch must read exactly the bytes its writer produced, in the same order, because a
     * short or long read shifts every later value in the parcel. Any classId outside 0 to 28,
     * negative ones included, falls through to the GoogleSignInOptions branch, which matches
     * newArray.
     */
    override fun createFromParcel(parcel: Parcel): Any = when (classId) {
        0 -> FragmentState(parcel)
        1 -> ActivityResult(parcel)
        2 -> {
            // The sender is required, so a null here throws NullPointerException from the non-null
            // assertion, while the intent may stay null. The four reads follow the writer's order,
            // and swapping the two ints would silently exchange mask and values.
            val sender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
            val intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
            val flagsMask = parcel.readInt()
            val flagsValues = parcel.readInt()
            IntentSenderRequest(sender, intent, flagsMask, flagsValues)
        }
        // Only the one int is read. No parcel is handed to the constructor here, unlike the
        // branches for 4, 5 and 10.
        3 -> ActionMenuPresenter.SavedState().apply {
            openSubMenuId = parcel.readInt()
        }
        // The constructor consumes its part of the parcel first, and mShowDropdown is read only
        // after it returns, so the writer must place this byte after that part. Any non-zero byte
        // counts as true, so 2 reads as true here but as false in the readInt() == 1 checks below.
        4 -> AppCompatSpinner.SavedState(parcel).apply {
            mShowDropdown = parcel.readByte().toInt() != 0
        }
        5 -> NestedScrollView.SavedState(parcel).apply {
            scrollPosition = parcel.readInt()
        }
        6 -> BackStackRecordState(parcel)
        7 -> BackStackState(parcel)
        8 -> FragmentManager.LaunchedFragmentInfo().apply {
            mWho = parcel.readString()
            mRequestCode = parcel.readInt()
        }
        // These eight reads are positional and must follow the writer's order exactly. A string
        // read out of place would take the bytes meant for a list.
        9 -> FragmentManagerState().apply {
            mActive = parcel.createStringArrayList()
            mAdded = parcel.createStringArrayList()
            // createTypedArray, createStringArrayList and createTypedArrayList return null when
            // the writer recorded a null, so these fields can be null after restore.
            mBackStack = parcel.createTypedArray(BackStackRecordState.CREATOR)
            mBackStackIndex = parcel.readInt()
            mPrimaryNavActiveWho = parcel.readString()
            mBackStackStateKeys = parcel.createStringArrayList()
            mBackStackStates = parcel.createTypedArrayList(BackStackState.CREATOR)
            mLaunchedFragments = parcel.createTypedArrayList(FragmentManager.LaunchedFragmentInfo.CREATOR)
        }
        10 -> FragmentTabHost.SavedState(parcel).apply {
            curTab = parcel.readString()
        }
        11 -> LinearLayoutManager.SavedState().apply {
            mAnchorPosition = parcel.readInt()
            mAnchorOffset = parcel.readInt()
            // Only the exact value 1 gives true, and 0, 2 or -1 all give false.
            mAnchorLayoutFromEnd = parcel.readInt() == 1
        }
        12 -> StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem().apply {
            mPosition = parcel.readInt()
            mGapDir = parcel.readInt()
            mHasUnwantedGapAfter = parcel.readInt() == 1
            // This count comes before readIntArray's own length prefix. readIntArray throws when
            // that prefix differs from the array size, so the two must agree. A count of 0 or less
            // reads no array at all and leaves mGapPerSpan untouched, so the writer must then
            // write no array either.
            val gapsCount = parcel.readInt()
            if (gapsCount > 0) {
                mGapPerSpan = IntArray(gapsCount)
                parcel.readIntArray(mGapPerSpan)
            }
        }
        13 -> StaggeredGridLayoutManager.SavedState().apply {
            mAnchorPosition = parcel.readInt()
            mVisibleAnchorPosition = parcel.readInt()
            // The size is stored as read, even when it is 0 or negative, and the array is read
            // only for a positive size. The same holds for mSpanLookupSize below, and each array's
            // length prefix must equal its size or readIntArray throws.
            mSpanOffsetsSize = parcel.readInt()
            if (mSpanOffsetsSize > 0) {
                mSpanOffsets = IntArray(mSpanOffsetsSize)
                parcel.readIntArray(mSpanOffsets)
            }
            mSpanLookupSize = parcel.readInt()
            if (mSpanLookupSize > 0) {
                mSpanLookup = IntArray(mSpanLookupSize)
                parcel.readIntArray(mSpanLookup)
            }
            mReverseLayout = parcel.readInt() == 1
            mAnchorLayoutFromEnd = parcel.readInt() == 1
            mLastLayoutRTL = parcel.readInt() == 1
            // readArrayList may return null, and the cast keeps that null. The cast does not check
            // element types, so a wrong element only surfaces when an item is used.
            @Suppress("UNCHECKED_CAST")
            mFullSpanItems = parcel.readArrayList(
                StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem::class.java.classLoader
            ) as List<StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem>?
        }
        14 -> ParcelImpl(parcel)
        15 -> {
            // Every branch from here on follows the same pattern. validateObjectHeader returns an
            // end position, and fields are read by id until dataPosition reaches that end. Ids
            // without a case go to skipUnknownField. Because of this, fields may arrive in any
            // order, an absent field keeps its default (null, false or 0), and a repeated id
            // overwrites the earlier value.
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: BeginSignInRequest.PasswordRequestOptions? = null
            var field2: BeginSignInRequest.GoogleIdTokenRequestOptions? = null
            var field3: String? = null
            var field4 = false
            var field5 = 0
            var field6: BeginSignInRequest.PasskeysRequestOptions? = null
            var field7: BeginSignInRequest.PasskeyJsonRequestOptions? = null
            var field8 = false
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                // toChar() keeps the low 16 bits of the header as the field id, so a header of
                // 0x00040003 selects id 3. The whole header, not just the id, is still passed to
                // each reader.
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createParcelable(parcel, header, BeginSignInRequest.PasswordRequestOptions.CREATOR)
                    2.toChar() -> field2 = EnumEntriesKt.createParcelable(parcel, header, BeginSignInRequest.GoogleIdTokenRequestOptions.CREATOR)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    4.toChar() -> field4 = EnumEntriesKt.readBoolean(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.readInt(parcel, header)
                    6.toChar() -> field6 = EnumEntriesKt.createParcelable(parcel, header, BeginSignInRequest.PasskeysRequestOptions.CREATOR)
                    7.toChar() -> field7 = EnumEntriesKt.createParcelable(parcel, header, BeginSignInRequest.PasskeyJsonRequestOptions.CREATOR)
                    8.toChar() -> field8 = EnumEntriesKt.readBoolean(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            // The constructor arguments follow id order 1 through 8, so a new id must be added
            // both as a case and at the matching argument position.
            BeginSignInRequest(field1, field2, field3, field4, field5, field6, field7, field8)
        }
        16 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: PendingIntent? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createParcelable(parcel, header, PendingIntent.CREATOR)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            BeginSignInResult(field1)
        }
        17 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: String? = null; var field2: String? = null; var field3: String? = null; var field4: String? = null
            var field5 = false
            var field6 = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createString(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    4.toChar() -> field4 = EnumEntriesKt.createString(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.readBoolean(parcel, header)
                    6.toChar() -> field6 = EnumEntriesKt.readInt(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            GetSignInIntentRequest(field1, field2, field3, field4, field5, field6)
        }
        18 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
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
                    1.toChar() -> field1 = EnumEntriesKt.readBoolean(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    4.toChar() -> field4 = EnumEntriesKt.readBoolean(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.createString(parcel, header)
                    6.toChar() -> field6 = EnumEntriesKt.createStringList(parcel, header)
                    7.toChar() -> field7 = EnumEntriesKt.readBoolean(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            BeginSignInRequest.GoogleIdTokenRequestOptions(field1, field2, field3, field4, field5, field6, field7)
        }
        19 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1 = false
            var field2: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.readBoolean(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            // The constructor takes the id 2 string before the id 1 boolean, so the argument order
            // here does not follow id order.
            BeginSignInRequest.PasskeyJsonRequestOptions(field2, field1)
        }
        20 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1 = false
            var field2: ByteArray? = null
            var field3: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.readBoolean(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createByteArray(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            BeginSignInRequest.PasskeysRequestOptions(field1, field2, field3)
        }
        21 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1 = false
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.readBoolean(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            BeginSignInRequest.PasswordRequestOptions(field1)
        }
        22 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: SignInPassword? = null
            var field2: String? = null
            var field3 = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createParcelable(parcel, header, SignInPassword.CREATOR)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.readInt(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            SavePasswordRequest(field1, field2, field3)
        }
        23 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: PendingIntent? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createParcelable(parcel, header, PendingIntent.CREATOR)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            SavePasswordResult(field1)
        }
        24 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: String? = null; var field2: String? = null; var field3: String? = null; var field4: String? = null
            var field5: Uri? = null
            var field6: String? = null; var field7: String? = null; var field8: String? = null
            var field9: PublicKeyCredential? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createString(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    4.toChar() -> field4 = EnumEntriesKt.createString(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.createParcelable(parcel, header, Uri.CREATOR)
                    6.toChar() -> field6 = EnumEntriesKt.createString(parcel, header)
                    7.toChar() -> field7 = EnumEntriesKt.createString(parcel, header)
                    8.toChar() -> field8 = EnumEntriesKt.createString(parcel, header)
                    9.toChar() -> field9 = EnumEntriesKt.createParcelable(parcel, header, PublicKeyCredential.CREATOR)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            SignInCredential(field1, field2, field3, field4, field5, field6, field7, field8, field9)
        }
        25 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1: String? = null; var field2: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.createString(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            SignInPassword(field1, field2)
        }
        26 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1 = 0; var field2 = 0; var field3: Bundle? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.readInt(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.readInt(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createBundle(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            GoogleSignInOptionsExtensionParcelable(field1, field2, field3)
        }
        27 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            // Only ids 2 and 5 are read. Ids 1, 3, 4 and any others are skipped, and the variable
            // names keep the id numbers.
            var field2: String? = null
            var field5: GoogleSignInOptions? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.createParcelable(parcel, header, GoogleSignInOptions.CREATOR)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            SignInConfiguration(field2, field5)
        }
        28 -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            // Id 1 has no case and is skipped. Id 8 is the only long, and the constructor receives
            // field8 between field7 and field9, in id order.
            var field2: String? = null; var field3: String? = null; var field4: String? = null; var field5: String? = null
            var field6: Uri? = null
            var field7: String? = null; var field9: String? = null
            var field8 = 0L
            var field10: ArrayList<Scope>? = null
            var field11: String? = null; var field12: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    2.toChar() -> field2 = EnumEntriesKt.createString(parcel, header)
                    3.toChar() -> field3 = EnumEntriesKt.createString(parcel, header)
                    4.toChar() -> field4 = EnumEntriesKt.createString(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.createString(parcel, header)
                    6.toChar() -> field6 = EnumEntriesKt.createParcelable(parcel, header, Uri.CREATOR)
                    7.toChar() -> field7 = EnumEntriesKt.createString(parcel, header)
                    8.toChar() -> field8 = EnumEntriesKt.readLong(parcel, header)
                    9.toChar() -> field9 = EnumEntriesKt.createString(parcel, header)
                    10.toChar() -> field10 = EnumEntriesKt.createTypedList(parcel, header, Scope.CREATOR)
                    11.toChar() -> field11 = EnumEntriesKt.createString(parcel, header)
                    12.toChar() -> field12 = EnumEntriesKt.createString(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            GoogleSignInAccount(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12)
        }
        else -> {
            val end = EnumEntriesKt.validateObjectHeader(parcel)
            var field1 = 0
            var field2: ArrayList<Scope>? = null
            var field3: Account? = null
            var field4 = false; var field5 = false; var field6 = false
            var field7: String? = null
            var field8: String? = null
            var field9: ArrayList<GoogleSignInOptionsExtensionParcelable>? = null
            var field10: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header.toChar()) {
                    1.toChar() -> field1 = EnumEntriesKt.readInt(parcel, header)
                    2.toChar() -> field2 = EnumEntriesKt.createTypedList(parcel, header, Scope.CREATOR)
                    3.toChar() -> field3 = EnumEntriesKt.createParcelable(parcel, header, Account.CREATOR)
                    4.toChar() -> field4 = EnumEntriesKt.readBoolean(parcel, header)
                    5.toChar() -> field5 = EnumEntriesKt.readBoolean(parcel, header)
                    6.toChar() -> field6 = EnumEntriesKt.readBoolean(parcel, header)
                    7.toChar() -> field7 = EnumEntriesKt.createString(parcel, header)
                    8.toChar() -> field8 = EnumEntriesKt.createString(parcel, header)
                    9.toChar() -> field9 = EnumEntriesKt.createTypedList(parcel, header, GoogleSignInOptionsExtensionParcelable.CREATOR)
                    10.toChar() -> field10 = EnumEntriesKt.createString(parcel, header)
                    else -> EnumEntriesKt.skipUnknownField(parcel, header)
                }
            }
            EnumEntriesKt.ensureAtEnd(parcel, end)
            // field9 goes through GoogleSignInOptions.zam before it reaches the constructor, while
            // every other field is passed as read.
            GoogleSignInOptions(field1, field2, field3, field4, field5, field6, field7, field8, GoogleSignInOptions.zam(field9), field10)
        }
    }

    /**
     * This returns an array whose runtime element type matches what createFromParcel builds for
     * the same classId, so callers can cast it to, for example, Array<FragmentState>. A plain
     * Object array would fail that cast. Both when blocks must gain a case together when an id is
     * added, or the new id falls to GoogleSignInOptions here while being parsed differently above.
     */
    override fun newArray(size: Int): Array<Any?> {
        val arr: Array<*> = when (classId) {
            0 -> arrayOfNulls<FragmentState>(size)
            1 -> arrayOfNulls<ActivityResult>(size)
            2 -> arrayOfNulls<IntentSenderRequest>(size)
            3 -> arrayOfNulls<ActionMenuPresenter.SavedState>(size)
            4 -> arrayOfNulls<AppCompatSpinner.SavedState>(size)
            5 -> arrayOfNulls<NestedScrollView.SavedState>(size)
            6 -> arrayOfNulls<BackStackRecordState>(size)
            7 -> arrayOfNulls<BackStackState>(size)
            8 -> arrayOfNulls<FragmentManager.LaunchedFragmentInfo>(size)
            9 -> arrayOfNulls<FragmentManagerState>(size)
            10 -> arrayOfNulls<FragmentTabHost.SavedState>(size)
            11 -> arrayOfNulls<LinearLayoutManager.SavedState>(size)
            12 -> arrayOfNulls<StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem>(size)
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
        // The cast is unchecked and succeeds for any reference array. Storing an element of
        // another type into the result throws ArrayStoreException at run time.
        @Suppress("UNCHECKED_CAST")
        return arr as Array<Any?>
    }
}
