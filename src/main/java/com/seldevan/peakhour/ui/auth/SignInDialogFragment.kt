/*
 * Runs a three-step sign-in (a Google credential from Credential Manager, then a phone number,
 * then an SMS code) inside a full-screen dialog that cannot be cancelled. The Google step stores
 * an account, and sendCode sends that account's ID token together with the phone to verifyPhone. A
 * successful verifyPhone or verifyPhoneCode both lead to finishSession, which writes the session
 * to shared preferences, may push the Google name to the server, and then calls done() to dismiss
 * and notify MainActivity. The shared counter requestToken guards asynchronous callbacks:
 * callbacks holding an older value return without touching the views.
 */
package com.seldevan.peakhour.ui.auth

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.seldevan.peakhour.data.remote.RemoteRepository
import com.seldevan.peakhour.MainActivity
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.JsonParsers
import com.seldevan.peakhour.data.LiveEvents
import com.seldevan.peakhour.data.ResultCallback
import com.seldevan.peakhour.data.UserPrefs
import com.seldevan.peakhour.data.model.Session
import com.seldevan.peakhour.data.push.PeakHourMessagingService.register

/**
 * Sign-in as a centered dialog.
 *
 * Google → phone → code, all inside the dialog.
 *
 * It is not cancelable — cancel, outside-touch and back are all locked out.
 * It dismisses itself once a session has been stored.
 */
class SignInDialogFragment : DialogFragment() {

    /**
     * Assigned in onViewCreated; being lateinit, any use before that throws.
     */
    lateinit var repo: RemoteRepository
    /**
     * Its sp is read and written directly with plain string keys throughout this class.
     */
    lateinit var prefs: UserPrefs

    // steps
    lateinit var card: View
    /**
     * Step containers; show() makes exactly one of the three visible.
     */
    lateinit var stepGoogle: View
    lateinit var stepPhone: View
    lateinit var stepCode: View
    /**
     * Visible with waiting only while a resend is pending; both resend callbacks hide them again.
     */
    lateinit var progress: View
    lateinit var waiting: View

    // views
    lateinit var btnGoogle: MaterialButton
    lateinit var btnSend: MaterialButton
    lateinit var btnVerify: MaterialButton
    lateinit var tilPhone: TextInputLayout
    lateinit var tilCode: TextInputLayout
    lateinit var etPhone: TextInputEditText
    lateinit var etCode: TextInputEditText
    lateinit var tvWelcome: TextView
    lateinit var tvCodeTo: TextView

    /**
     * Set by a successful Google step and cleared by "other account". sendCode needs its idToken,
     * and finishSession falls back to its name and email.
     */
    var account: GoogleAuth.Account? = null
    /**
     * Trimmed field text from the latest sendCode, stored even when validation then fails; resend,
     * the code label and verify all reuse it.
     */
    var phone = ""

    // Bumped to invalidate the callbacks of requests that are still in flight.
    var requestToken = 0

    /**
     * In this class the handler is only cleared (on abandoning a step or destroying the view),
     * dropping anything queued on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locked against every dismiss path — cancel, tap outside, and back.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog window must also not cancel on outside-touch or back.
        return Dialog(requireContext(), R.style.SignInDialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Inflated with attachToRoot false because the DialogFragment attaches the view to its dialog
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View =
        inflater.inflate(R.layout.dialog_sign_in, container, false)

    override fun onDestroyView() {
        requestToken++                       // make any in-flight callback a no-op
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Fill the screen and resize with the keyboard so Verify stays reachable.
        dialog?.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Binds every lateinit view before any listener is installed, so no handler can see an unbound
     * field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repo = JsonParsers.get(requireContext())
        prefs = UserPrefs(requireContext())

        card = view.findViewById(R.id.card)
        stepGoogle = view.findViewById(R.id.step_google)
        stepPhone = view.findViewById(R.id.step_phone)
        stepCode = view.findViewById(R.id.step_code)
        progress = view.findViewById(R.id.progress_sms)
        waiting = view.findViewById(R.id.tv_waiting)
        btnGoogle = view.findViewById(R.id.btn_google)
        btnSend = view.findViewById(R.id.btn_send_code)
        btnVerify = view.findViewById(R.id.btn_verify)
        tilPhone = view.findViewById(R.id.til_phone)
        tilCode = view.findViewById(R.id.til_code)
        etPhone = view.findViewById(R.id.et_phone)
        etCode = view.findViewById(R.id.et_code)
        tvWelcome = view.findViewById(R.id.tv_welcome)
        tvCodeTo = view.findViewById(R.id.tv_code_to)

        // The button is disabled and relabelled while the credential request is out; both callback
        // paths restore it.
        btnGoogle.setOnClickListener {
            btnGoogle.isEnabled = false
            btnGoogle.setText(R.string.signing_in_google)
            val activity = requireActivity()
            val callback = object : ResultCallback<GoogleAuth.Account> {
                override fun onSuccess(result: GoogleAuth.Account) {
                    // The result arrives on the main executor, possibly after removal; without
                    // this guard getString and requireContext would throw.
                    if (!isAdded) return
                    btnGoogle.isEnabled = true
                    btnGoogle.setText(R.string.continue_google)
                    account = result
                    // Greets by first word: "  First   Last " trims to "First   Last", splits on
                    // whitespace runs and yields "First"; an empty name yields "".
                    tvWelcome.text = getString(R.string.welcome_name,
                        result.name.trim().split(Regex("\\s+")).first())
                    show(stepPhone)
                    etPhone.requestFocus()
                }
                override fun onError(message: String) {
                    if (!isAdded) return
                    btnGoogle.isEnabled = true
                    btnGoogle.setText(R.string.continue_google)
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
            // Ask Credential Manager for a "Sign in with Google" credential.
            val option = GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id)).build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            // The CancellationSignal is never cancelled here; the main executor makes both
            // callbacks run on the UI thread.
            CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        // Builds the account from the ID token, the display name (null becomes "")
                        // and credential.id, which the library reports as the Google account's
                        // email.
                        val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
                        callback.onSuccess(GoogleAuth.Account(credential.idToken,
                            credential.displayName.orEmpty(), credential.id))
                    }
                    override fun onError(e: GetCredentialException) {
                        // The message can be null, so the exception type keeps the toast
                        // non-empty.
                        callback.onError(e.message ?: e.type)
                    }
                })
        }

        btnSend.setOnClickListener { sendCode() }
        btnVerify.setOnClickListener { verify() }

        // Resend invalidates pending callbacks, clears the code field and shows the code step with
        // its spinner before asking again for the stored phone.
        view.findViewById<View>(R.id.btn_resend).setOnClickListener {
            requestToken++                                // drop any in-flight callback
            handler.removeCallbacksAndMessages(null)
            // Captured after the bump, so a later resend, change, account switch or view teardown
            // makes this request's callbacks no-ops.
            val myToken = requestToken
            etCode.setText("")
            tvCodeTo.text = getString(R.string.code_sent_to, phone)
            progress.visibility = View.VISIBLE
            waiting.visibility = View.VISIBLE
            show(stepCode)

            // The result value is ignored; only success or failure matters.
            repo.sendCode(phone, object : ResultCallback<Any?> {
                override fun onSuccess(result: Any?) {
                    if (!isAdded || myToken != requestToken) return
                    progress.visibility = View.GONE
                    waiting.visibility = View.GONE
                    // Verify is re-enabled only once a resend succeeds. On error, the wait is
                    // hidden and the toast is shown.
                    btnVerify.isEnabled = true
                }
                override fun onError(message: String) {
                    if (!isAdded || myToken != requestToken) return
                    progress.visibility = View.GONE
                    waiting.visibility = View.GONE
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                }
            })
        }

        // Bumping the token keeps a pending sendCode or resend from later pulling the view back to
        // the code step.
        view.findViewById<View>(R.id.btn_change).setOnClickListener {
            requestToken++
            handler.removeCallbacksAndMessages(null)
            show(stepPhone)
            etPhone.requestFocus()
        }

        // Forgets the account and returns to the Google step; sendCode then refuses to proceed
        // until a new account is chosen.
        view.findViewById<View>(R.id.btn_other_account).setOnClickListener {
            requestToken++
            handler.removeCallbacksAndMessages(null)
            account = null
            // A send left waiting is dropped, so Continue works again for the next account.
            btnSend.isEnabled = true
            btnSend.setText(R.string.continue_label)
            show(stepGoogle)
        }

        // IME Done runs the same handler as the button and returns true to consume the action;
        // other actions fall through.
        etPhone.setOnEditorActionListener { _, a, _ -> if (a == EditorInfo.IME_ACTION_DONE) { sendCode(); true } else false }
        etCode.setOnEditorActionListener { _, a, _ -> if (a == EditorInfo.IME_ACTION_DONE) { verify(); true } else false }

        btnSend.setText(R.string.continue_label)

        // Prefill from the last number we saw, so returning buyers skip typing it.
        etPhone.setText(prefs.sp.getString("buyer_phone", ""))

        // Plays only on first creation, not after a restore: fades in from 0 and scales from 94%
        // to 100% over 220 ms.
        if (savedInstanceState == null) {
            card.alpha = 0f; card.scaleX = 0.94f; card.scaleY = 0.94f
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start()
        }
    }

    /**
     * Compares by identity, so passing any view other than the three steps hides all of them.
     */
    fun show(target: View) {
        stepGoogle.visibility = if (target === stepGoogle) View.VISIBLE else View.GONE
        stepPhone.visibility = if (target === stepPhone) View.VISIBLE else View.GONE
        stepCode.visibility = if (target === stepCode) View.VISIBLE else View.GONE
    }

    /** Strips everything but the digits from a phone number. */
    private fun digitsOnly(raw: String): String = raw.replace(Regex("[^0-9]"), "")

    fun sendCode() {
        phone = etPhone.text.toString().trim()
        // Counts digits only, so "+1 (555) 010-99" (9 digits) passes, while "555-0199" (7 digits)
        // shows err_phone.
        if (digitsOnly(phone).length < 9) { tilPhone.error = getString(R.string.err_phone); show(stepPhone); return }
        tilPhone.error = null
        tilCode.error = null

        // Hide the keyboard immediately so the step swap doesn't land behind it.
        dialog?.currentFocus?.let {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }

        // No account, or a token that is empty, sends the user back to the Google step instead of
        // calling the server.
        val idToken = account?.idToken.orEmpty()
        if (idToken.isEmpty()) { show(stepGoogle); return }

        btnSend.isEnabled = false
        btnSend.setText(R.string.sending)
        // Not bumped here; a later resend, change or account switch invalidates this request.
        val myToken = requestToken

        // Success finishes sign-in immediately and skips the code step; an error moves to the code
        // step with a toast.
        repo.verifyPhone(idToken, phone, object : ResultCallback<Session> {
            override fun onSuccess(result: Session) {
                if (!isAdded || myToken != requestToken) return
                finishSession(result)
            }
            override fun onError(message: String) {
                if (!isAdded || myToken != requestToken) return // user switched Google / dismissed mid-flight
                // Re-enables Continue and prepares the code step with a fresh field and the number
                // it was sent to.
                btnSend.isEnabled = true
                btnSend.setText(R.string.continue_label)
                etCode.setText("")
                tvCodeTo.text = getString(R.string.code_sent_to, phone)
                progress.visibility = View.GONE
                waiting.visibility = View.GONE
                show(stepCode)
                tilCode.error = null
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Only length is checked: four or more trimmed characters of any kind are sent.
     */
    fun verify() {
        val code = etCode.text.toString().trim()
        if (code.length < 4) { tilCode.error = getString(R.string.enter_code); return }
        tilCode.error = null
        btnVerify.isEnabled = false
        btnVerify.setText(R.string.sending)

        // This request captures no token; only the isAdded checks guard it.
        repo.verifyPhoneCode(phone, code, object : ResultCallback<Session> {
            override fun onSuccess(result: Session) {
                // The dialog may be gone by the time the request returns.
                if (!isAdded) return
                finishSession(result)
            }
            override fun onError(message: String) {
                if (!isAdded) return
                // Restores the label that the Verify tap replaced with "sending".
                btnVerify.isEnabled = true; btnVerify.setText(R.string.verify)
                tilCode.error = message
            }
        })
    }

    /**
     * Two separate preference edits: the session keys first, then the buyer keys that
     * onViewCreated reads to prefill the phone.
     */
    fun finishSession(result: Session) {
        prefs.sp.edit()
            .putString("token", result.token)
            .putString("user_id", result.userId)
            .putString("user_name", result.name)
            .putString("user_phone", result.phone)
            .putString("user_photo", result.photoUrl)
            .putBoolean("phone_verified", result.phoneVerified)
            .apply()
        // The server name wins; if it is "" and the Google name is "First Last", "First Last" is
        // stored as buyer_name.
        val authoritativeName = result.name.ifEmpty { account?.name.orEmpty() }
        val phoneNumber = result.phone
        // Remember the buyer's name and verified number.
        prefs.sp.edit()
            .putString("buyer_name", authoritativeName)
            .putString("buyer_phone", phoneNumber)
            .apply()
        // Fall back to the email of the Google account when the session has none.
        val sessionEmail = result.email
        // The session email wins; otherwise the Google account's email is stored, and nothing is
        // stored when there is no account.
        if (sessionEmail.isNotEmpty()) prefs.sp.edit().putString("google_email", sessionEmail).apply()
        else account?.let { prefs.sp.edit().putString("google_email", it.email).apply() }

        // An account without a name on the server takes the Google account's name.
        if (result.name.isEmpty() && authoritativeName.isNotEmpty()) {
            // Dismissal waits for this request; both outcomes call done(), but user_name is
            // overwritten only on success.
            repo.updateName(authoritativeName, object : ResultCallback<Any?> {
                override fun onSuccess(value: Any?) {
                    prefs.sp.edit().putString("user_name", authoritativeName).apply()
                    done()
                }
                override fun onError(message: String) {
                    done()
                }
            })
            // Returning here keeps done() from running twice, once now and once from the callback.
            return
        }

        done()
    }

    fun done() {
        if (!isAdded) return
        // Grab the activity before dismissing.
        val ctx = requireActivity()
        // Allows state loss so dismissal still commits if the activity has already saved its
        // state.
        dismissAllowingStateLoss()
        // The follow-up runs only when hosted by MainActivity, in this order: start LiveEvents,
        // swap the tab, register, then maybe ask for location.
        if (ctx is MainActivity) {
            LiveEvents.INSTANCE.start(ctx)
            // Replace the signed-out placeholder tab with the real one.
            if (ctx.supportFragmentManager.findFragmentById(R.id.container) is SignedOutFragment) {
                // Re-shows the currently selected navigation item so the container rebuilds it for
                // the signed-in user.
                ctx.showTab(ctx.nav.selectedItemId)
            }
            // Register now that there is a session.
            register(ctx)
            ctx.maybeAskLocation()
        }
    }

    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity) {
            // The tag check prevents stacking dialogs; showNow commits synchronously, so an
            // immediate second call already finds this one.
            val existing = activity.supportFragmentManager.findFragmentByTag("sign_in_dialog")
            if (existing != null) return
            SignInDialogFragment().showNow(activity.supportFragmentManager, "sign_in_dialog")
        }
    }
}
