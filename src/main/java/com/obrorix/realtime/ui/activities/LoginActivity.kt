/*
 * Runs the login screen: it collects an email and password and enables the login button only while
 * both look long enough. It sends them through StartupHelper.login and reads the JSON reply's
 * header status and first payload entry into a RealtimeUser. On success the user is saved and
 * MainActivity replaces this screen; on any other outcome the session is cleared and an error
 * dialog chosen by LoginError appears. The progress HUD is shown before the request and hidden on
 * either path. UI work started from the network callback is posted through
 * MainThreadDispatcher.poster, since that callback may run off the main thread.
 */
package com.obrorix.realtime.ui.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import com.obrorix.e4realtime.R
import com.obrorix.realtime.StartupHelper
import com.obrorix.realtime.core.RealtimeUser
import com.obrorix.realtime.ui.custom.ObrorixHUD
import com.obrorix.realtime.ui.custom.ObrorixTextView
import com.obrorix.realtime.ui.custom.MainThreadDispatcher
import org.json.JSONObject
import java.io.IOException

class LoginActivity : FullscreenActivity() {

    private var emailField: EditText? = null
    private var passwordField: EditText? = null
    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The lambdas read emailField and passwordField when clicked, after the assignments below,
        // so tapping a title label focuses its field.
        findViewById<ObrorixTextView>(R.id.login_email_title).setOnClickListener { emailField?.requestFocus() }
        findViewById<ObrorixTextView>(R.id.login_password_title).setOnClickListener { passwordField?.requestFocus() }

        emailField = findViewById(R.id.login_email)
        passwordField = findViewById(R.id.login_password)
        loginButton = findViewById(R.id.login_button)

        loginButton?.setOnClickListener {
            attemptLogin()
        }

        findViewById<ObrorixTextView>(R.id.version_label).text = "2.1.1 (8202)"

        emailField?.imeOptions = EditorInfo.IME_ACTION_NEXT
        passwordField?.imeOptions = EditorInfo.IME_ACTION_DONE
        // Next on the email keyboard refreshes the button and moves focus to the password field;
        // returning false keeps the default editor-action handling.
        emailField?.setOnEditorActionListener { v, actionId, event ->
            updateLoginButton()
            passwordField?.requestFocus()
            false
        }
        // The keyboard is hidden only when a real Enter KeyEvent comes with the action; an action
        // delivered with a null event leaves it open.
        passwordField?.setOnEditorActionListener { v1, actionId, event ->
            updateLoginButton()
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(passwordField?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            false
        }
        // One watcher is shared by both fields, so every edit, including paste or delete,
        // re-evaluates the button.
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                updateLoginButton()
            }
        }
        emailField?.addTextChangedListener(textWatcher)
        passwordField?.addTextChangedListener(textWatcher)

        // Sets the starting button state before the user types anything.
        updateLoginButton()
    }

    /**
     * Characters up to and including space are stripped from both ends. Here only emptiness is
     * checked, independently of canLogIn.
     */
    private fun attemptLogin() {
        val email = emailField!!.text.toString().trim { it <= ' ' }
        val password = passwordField!!.text.toString().trim { it <= ' ' }

        // If either value is empty, InvalidCredentials is shown without a request and without the
        // HUD.
        if (email.trim().isNotEmpty() && password.trim().isNotEmpty()) {
            ObrorixHUD.launcher.show(applicationContext)

            // The call is asynchronous: attemptLogin returns at once, and the outcome arrives in
            // onFailure or onResponse.
            StartupHelper.login(email, password, "8202", object : Callback {
                override fun onFailure(request: Request, e: IOException) {
                    MainThreadDispatcher.poster.post({ verificationFailed(LoginError.Generic) })
                }

                override fun onResponse(response: Response) {
                    try {
                        // Any problem reading or parsing the body, such as non-JSON text or a
                        // missing header, throws into the catch below and becomes Generic.
                        val loginTokenJSONString = response.body().string()
                        val loginTokenJSONObject = JSONObject(loginTokenJSONString)
                        val responseStatus = (loginTokenJSONObject.get("header") as JSONObject).getString("status")
                        var error : LoginError = LoginError.Generic
                        var success = false
                        // "denied" maps to WrongCredential, "ok" still needs a usable user, and
                        // any other status maps to Generic; for example, status "ok" with payload
                        // [] ends as Critical.
                        when (responseStatus) {
                            "denied" -> { error = LoginError.WrongCredential}
                            "ok" -> {
                                // org.json throws when "payload" is missing or not an array, so
                                // that case reaches the catch as Generic rather than Critical.
                                val payload = loginTokenJSONObject.getJSONArray("payload")
                                if (payload != null && payload.length() > 0) {
                                    val jsonObject = payload.get(0)
                                    if (jsonObject is JSONObject) {
                                        val user = RealtimeUser(jsonObject)
                                        // Only a user that passes RealtimeUser's isInvalid check
                                        // is saved and logged in.
                                        if (!user.isInvalid()) {
                                            onUserLoggedIn(user)
                                            success = true
                                        } else {
                                            error = LoginError.Critical
                                        }
                                    } else {
                                        error = LoginError.Critical
                                    }
                                } else {
                                    error = LoginError.Critical
                                }
                            }
                            else -> {
                                error = LoginError.Generic
                            }
                        }
                        // The success flag stops an error dialog from following a login that has
                        // already started navigation.
                        if (!success) {
                            verificationFailed(error)
                        }
                    } catch (ex: Exception) {
                        verificationFailed(LoginError.Generic)
                    }
                }
            })
        } else {
            verificationFailed(LoginError.InvalidCredentials)
        }
    }

    /**
     * Saves the user before leaving the screen. The HUD is hidden straight from the caller's
     * thread, but the Intent and finish are posted so they run on the main thread; finish drops
     * this screen from the back stack.
     */
    private fun onUserLoggedIn(user: RealtimeUser) {
        RealtimeUser.saveUser(user)
        ObrorixHUD.launcher.hide(applicationContext, false)
        MainThreadDispatcher.poster.post {
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()
        }
    }

    /**
     * Each value picks one dialog message in showErrorDialog; Generic uses the general message.
     */
    enum class LoginError {
        WrongCredential,
        Critical,
        Generic,
        InvalidCredentials
    }

    /**
     * Clearing the session, hiding the HUD and building the dialog run in this order inside one
     * posted block.
     */
    private fun verificationFailed(loginError: LoginError) {
        MainThreadDispatcher.poster.post {
            StartupHelper.clearSession()
            ObrorixHUD.launcher.hide(applicationContext, false)
            showErrorDialog(loginError)
        }
    }

    // True when both fields hold more than three characters after trimming.
    private fun canLogIn(): Boolean {
        return emailField!!.text!!.trim().length > 3 && passwordField!!.text!!.trim().length > 3
    }

    /**
     * A disabled button is also dimmed to 20% opacity.
     */
    private fun updateLoginButton() {
        if (canLogIn()) {
            loginButton?.isEnabled = true
            loginButton?.alpha = 1.0f
        } else {
            loginButton?.isEnabled = false;
            loginButton?.alpha = 0.2f
        }
    }

    private fun showErrorDialog(loginError: LoginError) {
        val message = getString(when(loginError) {
            LoginError.WrongCredential -> R.string.login_error_dialog_message_wrong_credentials
            LoginError.Critical -> R.string.login_error_dialog_message_critical
            LoginError.InvalidCredentials -> R.string.login_error_dialog_message_invalid_credentials
            else -> R.string.login_error_dialog_message
        })
        try {
            var alertDialog: AlertDialog

            // From Lollipop onward the platform Material alert theme is used; older versions use
            // the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                alertDialog = builder.create()
            } else {
                val builder = AlertDialog.Builder(this)
                alertDialog = builder.create()
            }
            alertDialog.setTitle(getString(R.string.login_error_dialog_title))
            alertDialog.setMessage(message)
            alertDialog.setCancelable(true)
            // Showing is posted once more, so the dialog appears on a later turn of the poster's
            // queue rather than inside this call.
            MainThreadDispatcher.poster.post(ShowDialogAction(alertDialog))
        } catch (ex: Exception) {
            // errors while building or showing the dialog are ignored
        }
    }
}
