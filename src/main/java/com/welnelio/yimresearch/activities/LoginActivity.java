/*
 * Runs the login screen: email and password login, plus Facebook, Google, LINE and Apple sign-in.
 * Each completed provider sign-in posts a token to the portal's login API through LoginRequest,
 * and the JSON reply decides what happens next: the user is logged in, must confirm a phone
 * number, must finish sign-up in a web dialog, or sees an error. A logged-in reply saves the
 * token, calls MyApplication.finishRegisterStatic, and then opens either the home page or a deep
 * link taken from the launching intent in onCreate. A "phoneblock" reply starts Firebase phone
 * verification: a number dialog, then an SMS code dialog, then a confirm-new-phone request. One
 * modal progress dialog, held in a field, is opened by showDialog and closed by hideDialog when
 * the request it covers answers.
 */
package com.welnelio.yimresearch.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.rilixtech.CountryCodePicker;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoginRequest;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is shared by callbacks that arrive later and out of order. The deep-link fields are
 * set in onCreate and read only when a login finishes. verificationIdString and countryCode are
 * set by the phone dialogs and read by later dialog and SMS callbacks. The progress dialog field
 * is replaced by each showDialog call and dismissed by whichever callback finishes the request.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag used by the Google sign-in result handler and by the Apple sign-in callbacks.
     */
    private static final String TAG = "GoogleActivity";
    /**
     * Request code that onActivityResult matches for the Google sign-in intent. It must stay
     * different from LINE_REQUEST_CODE, because any code not matched there is forwarded to the
     * Facebook callback manager.
     */
    private static final int GOOGLE_REQUEST_CODE = 1;
    /**
     * Request code for the LINE login intent, handled in onActivityResult next to the Google code.
     */
    private static final int LINE_REQUEST_CODE = 2;
    Context context;
    /**
     * The password field is replaced in onCreate by the EditText that Utils.setEventForPassword
     * returns. Later code reads that returned instance.
     */
    private EditText username, password;
    /**
     * error shows server messages and local failures through setError. clearErrors hides it, and
     * so does focus leaving either input field.
     */
    private TextView error, fotgotPassword;
    private TextView googleSignInButton;
    /**
     * Built in loginWithGG. loginGGSuccess signs it out after each account it receives.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Signed out in onCreate, then reassigned from FirebaseAuth.getInstance() when the Apple
     * button is clicked.
     */
    private FirebaseAuth mAuth;
    private TextInputLayout til_email, til_password;
    /**
     * Holds the last Google sign-in intent started from the Google button.
     */
    private Intent signInIntent;
    /**
     * Assigned only when openConfirmPhone inflates its dialog. sendDigitConfirmCode and the
     * "report SMS" link both read its selected country code, so they depend on that dialog having
     * been opened first in this activity instance.
     */
    private CountryCodePicker countryCode;
    /**
     * Refreshed from the country picker each time the report link in the code dialog is clicked,
     * then sent with that report request.
     */
    public String countryCodeStr = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate before loginWithFB registers the Facebook callback on it.
     * onActivityResult passes it every result whose request code is neither Google's nor LINE's.
     */
    private CallbackManager mCallbackManager;
    /**
     * The Facebook token, set by the access token tracker and again by each successful Facebook
     * login, then passed to loginFBSuccess.
     */
    AccessToken accessToken;
    /**
     * The Facebook profile read right after a Facebook login. It can be null if the SDK has not
     * loaded the profile yet.
     */
    Profile profileFb;
    /**
     * Started in onCreate. It stops itself on its first token change and is also stopped in
     * onStop.
     */
    private AccessTokenTracker tracker_access_facebook;
    /**
     * Created only when the Facebook profile was not available at login time, so onStop checks it
     * for null.
     */
    private ProfileTracker profileTracker;
    /**
     * The single progress dialog for the whole screen. showDialog dismisses any previous one
     * before replacing it, and hideDialog dismisses the current one.
     */
    private MaterialDialog dialog;
    /**
     * Set by the first back press and cleared 2 seconds later. A second press while it is still
     * true exits the app.
     */
    private boolean firstBack = false;
    /**
     * True when a deep link should open after login instead of the home page. handlerDeepLinks
     * sets it for every handler type except account activation.
     */
    private boolean isOpenDeepLinks = false;
    /**
     * The deep link payload from the launching intent, passed unchanged to doDeepLinksAction and
     * on to the Utils start methods.
     */
    private String deepLinksData;
    /**
     * Taken from the launching intent's "isHandlerDeepLinks" extra. When it is false, no deep-link
     * extras are read and every login ends on the home page.
     */
    private boolean isHandlerDeepLinks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any login flow has stored anything. Values written
        // later by this screen (the token, isValidatedEmail and userid) therefore survive it.
        MyApplication.clearFromPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Resizes the window when the soft keyboard opens, so the login fields and buttons stay
        // reachable instead of sitting under the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The Facebook SDK is initialised before CallbackManager.Factory.create and before
        // loginWithFB sets up the LoginButton, both of which rely on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        mAuth = FirebaseAuth.getInstance();
        // Signing out of Firebase at start means phone verification and Apple sign-in always begin
        // with no Firebase user from a previous visit.
        mAuth.signOut();
        // setContentView must come before the findViewById calls below and before the login*
        // methods, which all look up their buttons in this layout.
        setContentView(R.layout.activity_login);
        mCallbackManager = CallbackManager.Factory.create();
        error = findViewById(R.id.error);
        fotgotPassword = findViewById(R.id.forgotPassword);
        username = findViewById(R.id.txt_email);
        password = findViewById(R.id.txt_password);
        // The returned EditText replaces the one just found. Every later listener and read uses
        // this returned instance.
        password = Utils.setEventForPassword(password);
        til_email = findViewById(R.id.til_email);
        til_password = findViewById(R.id.til_password);
        // Deep-link handling depends on this boolean extra. Without it, handlerType and
        // deepLinksData are never read and isOpenDeepLinks stays false.
        isHandlerDeepLinks = getIntent().getBooleanExtra("isHandlerDeepLinks", false);
        if (isHandlerDeepLinks) {
            handlerDeepLinks(getIntent());
        }
        // The tracker starts before any Facebook login can run, so the first token change after
        // that is captured into accessToken.
        startFBTracker();
        // Each call below only wires a button or a listener; nothing starts a login until the user
        // taps something.
        loginWithFB(this);
        loginWithGG(this);
        loginWithLine(this);
        loginWithApple(this);
        setEventsForNormalLogin();
        openForgotPassword();
        openSignUp();
        // Hands the activity to Utils.checkShowingPolicy once all login controls are wired.
        Utils.checkShowingPolicy(this);
    }

    /**
     * Holds the verification id from onCodeSent. openConfirmDigitCodeDialog's input callback reads
     * it to build the SMS credential. It stays null until the first code is sent.
     */
    private String verificationIdString = null;

    /**
     * Stores the deep link payload and decides whether it opens after login. The switch compares
     * handlerType for exact string equality with these regex source texts, escaped slashes
     * included, so the extra must carry one of these literal strings and not a concrete path. Only
     * the activation type acts at once; every other type, known or not, just sets isOpenDeepLinks.
     * doDeepLinksAction later reads the same extra to pick the screen.
     */
    private void handlerDeepLinks(Intent intent) {
        String handlerType = intent.getStringExtra("handlerType");
        // A switch on a null String throws NullPointerException, so a missing extra becomes "" and
        // falls to the default branch.
        if (handlerType == null) {
            handlerType = "";
        }
        switch (handlerType) {
            // These six types are handled alike here. The difference between them is applied later
            // in doDeepLinksAction.
            case "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+":
            case "\\/public\\/cookie-tracking\\/opt-in":
            case "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+":
            case "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+":
            case "\\/public\\/user\\/historybonus":
            case "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+":
                deepLinksData = intent.getStringExtra("deepLinksData");
                isOpenDeepLinks = true;
                break;
            // Activation links are handled immediately and never set isOpenDeepLinks, so a later
            // login from this screen goes to the home page.
            case "\\/public\\/register\\/active\\/UserID\\/\\d+\\/ActiveCode\\/\\w+":
                deepLinksData = intent.getStringExtra("deepLinksData");
                // Example: with data ".../UserID/42/ActiveCode/ab12", find() matches
                // "UserID/42/ActiveCode/ab12". If nothing matches, no request is sent.
                Pattern p = Pattern.compile("UserID\\/\\d+\\/ActiveCode\\/\\w+");
                Matcher m = p.matcher(deepLinksData);
                if (m.find()) {
                    // Splitting the match on "/" gives exactly four parts, for example ["UserID",
                    // "42", "ActiveCode", "ab12"], so index 1 is the user id and index 3 is the
                    // activation code.
                    String[] submatch = m.group().split("/");
                    String userID = submatch[1];
                    String activeCode = submatch[3];
                    // Sent during onCreate, independent of any login. The reply only produces a
                    // toast.
                    activeAccount(userID, activeCode);
                }
                break;
            // Unrecognised types still store the payload and set isOpenDeepLinks.
            // doDeepLinksAction opens nothing for a type it has no case for.
            default:
                deepLinksData = intent.getStringExtra("deepLinksData");
                isOpenDeepLinks = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GOOGLE_REQUEST_CODE:
                // Only RESULT_OK is handled; a cancelled Google chooser returns without any
                // message.
                if (resultCode == RESULT_OK) {
                    try {
                        // getResult(ApiException.class) rethrows the task's failure as
                        // ApiException, which the catch below records to Crashlytics along with
                        // its status code.
                        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                        // A non-null account goes to loginGGSuccess, which also checks its ID
                        // token and email before calling the server.
                        if (account != null) {
                            loginGGSuccess(this, account);
                        }
                    } catch (ApiException e) {
                        // The ApiException status code indicates the detailed failure reason.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        System.out.println("signInResult:failed code=" + e.getStatusCode());
                    }
                }
                break;
            case LINE_REQUEST_CODE:
                // As with Google, any result code other than RESULT_OK ends LINE handling without
                // feedback.
                if (resultCode == RESULT_OK) {
                    LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                    // Only SUCCESS carries a credential and an ID token. CANCEL and every other
                    // code just log.
                    switch (result.getResponseCode()) {
                        case SUCCESS:
                            // The access token and the raw ID token are what the server later
                            // verifies. The email and subject are read from the ID token's claims.
                            String accessToken = result.getLineCredential().getAccessToken().getTokenString();
                            LineIdToken lineIdToken = result.getLineIdToken();
                            String idToken = lineIdToken.getRawString();
                            String refEmail = lineIdToken.getEmail();
                            String refLineUIDStr = lineIdToken.getSubject();
                            HashMap<String, String> params = new HashMap<>();
                            params.put("accessToken", accessToken);
                            params.put("idToken", idToken);
                            params.put("refLineUID", refLineUIDStr);
                            // The ID token's email can be null, so an empty string is stored
                            // instead.
                            params.put("refEmail", refEmail == null ? "" : refEmail);
                            // loginLINESuccess reads only accessToken and idToken from this map.
                            loginLINESuccess(this, params);
                            break;
                        case CANCEL:
                            Log.e("ERROR", "LINE Login Canceled by user.");
                            break;
                        default:
                            Log.e("ERROR", "Login FAILED!");
                            Log.e("ERROR", result.getErrorData().toString());
                    }
                }
                break;
            default:
                // Facebook login results arrive here. The CallbackManager passes them to the
                // FacebookCallback registered in loginWithFB.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the account from a completed Google sign-in task. On ApiException it records the
     * exception to Crashlytics and logs the status code under TAG.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an app activation event to the Facebook app-events SDK on every resume, not only on
        // first launch.
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The access token tracker always exists after onCreate, so it is stopped without a null
        // check. The profile tracker is created only on one Facebook path, so it is checked first.
        tracker_access_facebook.stopTracking();
        if (profileTracker != null && profileTracker.isTracking()) {
            profileTracker.stopTracking();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the activity is torn down, so a pending request
        // cannot leave it attached to a dead window.
        hideDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        if (!firstBack) {
            L.t(this, getString(R.string.message_back_again_exit));
            firstBack = true;
            // The reset runs on the main thread after 2000 ms, so firstBack needs no
            // synchronisation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBack = false;
                }
            }, 2000);
        } else {
            // Opens the home screen, finishes this activity, then System.exit(0) ends the whole
            // process instead of leaving it in the background.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
            System.exit(0);
        }
    }

    /**
     * The tracker stores the first token change into accessToken, then stops itself. Later token
     * changes are not observed until a new tracker is created.
     */
    private void startFBTracker() {
        tracker_access_facebook = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
                tracker_access_facebook.stopTracking();
            }
        };
        tracker_access_facebook.startTracking();
    }

    /**
     * Shows the blocked-phone dialog, where the user enters a phone number with a country picker.
     * With a null message it shows the default blocked-phone text; a non-null message, such as an
     * error from onVerificationFailed, replaces it. confirmToken comes from the "phoneblock"
     * server reply and is carried through every later phone step, ending in the confirm-new-phone
     * request.
     */
    public void openConfirmPhone(String message, String confirmToken) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .iconRes(R.mipmap.ic_launcher)
                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                .customView(R.layout.custom_confirm_phone, true)
                .positiveText(R.string.title_choose)
                .positiveColor(Utils.getColor(this, R.color.colorPrimary))
                .build();

        final TextView txt_mainContent = dialog.getCustomView().findViewById(R.id.confirm_phone_content);
        final EditText txt_tel = dialog.getCustomView().findViewById(R.id.txt_tel);
        // Stores the picker in the field, because sendDigitConfirmCode and the report link in the
        // code dialog read the country code from it later.
        countryCode = dialog.getCustomView().findViewById(R.id.countryCode);
        // Links the number field to the country picker through Utils.showCCP before the dialog is
        // shown.
        Utils.showCCP(txt_tel, countryCode);
        txt_mainContent.setText(getResources().
                getString(R.string.message_blocked_phone));
        if (message != null) txt_mainContent.setText(message);
        // The positive button's click is handled here, and the number dialog is hidden explicitly
        // at the end of the handler.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String tel = txt_tel.getText().toString();
                // Prefixes the typed number with the selected dial code before handing it to
                // sendDigitConfirmCode.
                String phoneNumber = Utils.addDialCodePhoneNumber(tel, countryCode.getSelectedCountryCode());
                // The progress dialog opens only when sending actually started. An empty number
                // returns false and shows a snackbar instead.
                boolean isSent = sendDigitConfirmCode(phoneNumber, confirmToken);
                if (isSent) {
                    showDialog();
                }
                // Here `dialog` is the local number dialog, not the progress-dialog field, so this
                // hides the number entry dialog itself.
                if (dialog != null) {
                    dialog.hide();
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts Firebase SMS verification for the number. A null or blank number shows a snackbar,
     * hides the progress dialog and returns false. Otherwise it returns true at once, before
     * Firebase answers; the outcome arrives later through otpCallBack. The code dialog's resend
     * button also calls it, so it must work again with the same tel and confirmToken.
     */
    private boolean sendDigitConfirmCode(String tel, String confirmToken) {
        if (tel == null || tel.trim().isEmpty()) {
            String message = getString(R.string.message_enter_tel);
            View root = getWindow().getDecorView().getRootView();
            Utils.createSnackBar(root, message).show();
            if (dialog != null) {
                dialog.hide();
            }
            return false;
        }
        // Uses the country picker field, so this method depends on openConfirmPhone having
        // assigned countryCode.
        String phoneNumber = Utils.addDialCodePhoneNumber(tel, countryCode.getSelectedCountryCode());
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // useAppLanguage sets the SMS language from the app locale. When that leaves an empty
        // language code, "th" is used instead.
        mAuth.useAppLanguage();
        if (mAuth.getLanguageCode().isEmpty()) {
            mAuth.setLanguageCode("th");
        }
        // The 60-second timeout bounds automatic code retrieval. The callbacks receive tel and
        // confirmToken so that any outcome can continue the same confirmation.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this)
                        .setCallbacks(otpCallBack(tel, confirmToken))
                        .build();
        // Asynchronous: exactly one of the callbacks in otpCallBack reports the result later, on
        // this activity.
        PhoneAuthProvider.verifyPhoneNumber(options);
        return true;
    }

    /**
     * Builds the three verification callbacks. Each first hides the progress dialog field, because
     * sendDigitConfirmCode's caller showed it. The callbacks then either sign in directly, reopen
     * the number dialog with an error, or store the verification id and open the code dialog.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks otpCallBack(final String telNumber, final String confirmToken) {
        return new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                if (dialog != null) {
                    dialog.hide();
                }
                Log.d("PhonrCheck", "onVerificationCompleted:" + phoneAuthCredential);
                signInWithPhoneAuthCredential(phoneAuthCredential, telNumber, confirmToken);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                if (dialog != null) {
                    dialog.hide();
                }
                openConfirmPhone(e.getMessage(), confirmToken);
                Log.w("PhonrCheck", "onVerificationFailed :" + e.getMessage());
            }

            @Override
            public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                Log.d("PhonrCheck", "onCodeSent:" + s);
                if (dialog != null) {
                    dialog.hide();
                }
                verificationIdString = s;
                openConfirmDigitCodeDialog(null, telNumber, confirmToken);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.getCurrentUser();
    }

    /**
     * Signs in to Firebase with the SMS credential, then posts the verified number and
     * confirmToken to the portal's confirm-new-phone endpoint. That reply is handled like a normal
     * login reply: an error shows a snackbar, and a logged-in reply saves the token and leads to
     * the home page or a deep link. A wrong code reopens the code dialog; other failures show a
     * generic snackbar.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential, final String telNumber, final String confirmToken) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhonrCheck", "signInWithCredential:success");
                            // The number comes from the signed-in Firebase user, not from the
                            // typed text. Utils.removeDialCodePhoneNumber strips its dial code
                            // before it is posted.
                            String phoneNumber = task.getResult().getUser().getPhoneNumber();
                            final String tel = Utils.removeDialCodePhoneNumber(phoneNumber);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("phoneNumber", tel);
                            params.put("confirmToken", confirmToken);
                            Requestor.post("https://survey-portal.example/public/api/user/confirm-new-phone", params, getBaseContext(), new JsonRequestCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        // An "error": true reply shows the server message as a
                                        // snackbar and ends this path with the progress dialog
                                        // hidden.
                                        if (Utils.contains(result, "error") && result.getBoolean("error") == true) {
                                            hideDialog();
                                            String message = result.getString("message");
                                            View root = getWindow().getDecorView().getRootView();
                                            Utils.createSnackBar(root, message).show();
                                        } else {
                                            // getBoolean and getString throw JSONException when a
                                            // key is missing. The catch below then hides the
                                            // progress dialog and shows a generic snackbar.
                                            boolean logined = result.getBoolean("logined");
                                            String userName = result.getString("UserName");
                                            String dateReqUpdateInfo = result.getString("DateReqUpdateInfo");
                                            boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                            // isValidatedEmail is saved before logined is checked,
                                            // so it is stored even when the reply is not a login.
                                            MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                            if (logined) {
                                                // When Utils.saveToken returns false, the user sees
                                                // the "our fault" error and is not navigated
                                                // anywhere.
                                                if (Utils.saveToken(result)) {
                                                    Utils.setUserName(userName);
                                                    Utils.setDateUpdateInfo(dateReqUpdateInfo);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("method", "Normal");
                                                    bundle.putString("success", String.valueOf(true));
                                                    mFirebaseAnalytics.logEvent("login", bundle);
                                                    Utils.GATracker(mFirebaseAnalytics, "Login", "Normal");
                                                    // The progress dialog stays up until
                                                    // finishRegisterStatic answers, and its reply
                                                    // decides where to navigate.
                                                    MyApplication.finishRegisterStatic(getBaseContext(), new JsonRequestCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject result) {
                                                            hideDialog();
                                                            try {
                                                                // requestInfo true sends the user to the home page
                                                                // even when a deep link is pending. With requestInfo
                                                                // false or absent, a pending deep link wins.
                                                                if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                                    Utils.startHomePage(LoginActivity.this);
                                                                } else {
                                                                    if (isOpenDeepLinks) {
                                                                        doDeepLinksAction(LoginActivity.this, deepLinksData);
                                                                    } else {
                                                                        Utils.startHomePage(LoginActivity.this);
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }

                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {
                                                            hideDialog();
                                                            final View root = getWindow().getDecorView().getRootView();
                                                            Utils.createSnackBar(root, "Something wrong, please try later").show();
                                                        }

                                                    });
                                                    // Runs right after finishRegisterStatic is started,
                                                    // without waiting for its reply.
                                                    setFirebaseAnalyticsUserID(result);
                                                } else {
                                                    hideDialog();
                                                    setError(getString(R.string.message_our_fault));
                                                }
                                            } else {
                                                // logined false with no error flag is treated as a
                                                // failure and shows a generic snackbar.
                                                hideDialog();
                                                final View root = getWindow().getDecorView().getRootView();
                                                Utils.createSnackBar(root, "Something wrong, please try later").show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        hideDialog();
                                        final View root = getWindow().getDecorView().getRootView();
                                        Utils.createSnackBar(root, "Something wrong, please try later").show();
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    hideDialog();
                                    final View root = getWindow().getDecorView().getRootView();
                                    Utils.createSnackBar(root, "Something wrong, please try later").show();
                                }
                            });
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("PhonrCheck", "signInWithCredential:failure", task.getException());
                            // Invalid-credentials failures come from a wrong or expired SMS code,
                            // so the code dialog is reopened showing Firebase's message. The
                            // verification id is kept, so the user can retry without resending.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Log.d("PhonrCheck", task.getException().toString());
                                if (dialog != null) {
                                    dialog.hide();
                                }
                                openConfirmDigitCodeDialog(task.getException().getMessage(), telNumber, confirmToken);
                            } else {
                                // Any other sign-in failure ends the phone flow with a generic
                                // snackbar.
                                hideDialog();
                                final View root = getWindow().getDecorView().getRootView();
                                Utils.createSnackBar(root, "Something wrong, please try later").show();
                            }
                        }
                    }
                });
    }

    /**
     * Shows the six-digit code dialog. Done builds a credential from verificationIdString and
     * signs in; Resend starts a new verification for the same number. With errorMessage set, the
     * content is that message in the error colour. Otherwise it is the instruction text with the
     * number filled in, a smaller "not received" phrase and a clickable report link. Each call
     * builds a new dialog.
     */
    public void openConfirmDigitCodeDialog(final String errorMessage, final String telNumber, final String confirmToken) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .iconRes(R.mipmap.ic_launcher)
                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                .positiveText(R.string.title_done)
                .negativeText(R.string.title_resend)
                .inputRangeRes(6, 6, R.color.blueDark)
                .negativeColor(Utils.getColor(this, R.color.colorPrimary))
                .positiveColor(Utils.getColor(this, R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(getResources().getString(R.string.message_digits_example), null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The progress dialog opened here is hidden by
                        // signInWithPhoneAuthCredential's callbacks, or by the otpCallBack
                        // handlers after a resend.
                        showDialog();
                        // verificationIdString must already be set by onCodeSent. This dialog is
                        // opened only from there or from a failed attempt.
                        signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationIdString, String.valueOf(input)), telNumber, confirmToken);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showDialog();
                        sendDigitConfirmCode(telNumber, confirmToken);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
        // An error message replaces the instruction text entirely, so the report link is offered
        // only on the first dialog after a code is sent.
        if (errorMessage != null) {
            dialog.content(errorMessage);
            dialog.contentColorRes(R.color.error_color);
        } else {
            // The number is put in by plain replacement of "%s" in the resource text, so that text
            // must contain the "%s" marker.
            String digitMessage = getString(R.string.title_digit_message).replace("%s", telNumber);
            SpannableString spannableString = new SpannableString(digitMessage);
            String findStr = getString(R.string.title_not_receive_sms);
            // Both phrases must occur inside digitMessage; otherwise indexOf returns -1 and
            // setSpan rejects the negative start. Example: a phrase of length 10 found at index 30
            // gives the span 30 to 40, end exclusive.
            int start_sub = digitMessage.indexOf(findStr);
            int end_sub = start_sub + findStr.length();
            // Draws the "not received" phrase at 80% of the normal text size.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), start_sub, end_sub, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String findStr2 = getString(R.string.title_send_report_sms);
            int start_con = digitMessage.indexOf(findStr2);
            int end_con = start_con + findStr2.length();
            // The report phrase becomes a link. Clicking it posts the country code and number to
            // the portal's not-get-sms endpoint and toasts the message from the reply.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    final HashMap<String, String> params = new HashMap<>();
                    // Reads the picker assigned in openConfirmPhone, and keeps the value in
                    // countryCodeStr as well.
                    countryCodeStr = countryCode.getSelectedCountryCode();
                    params.put("countryCode", countryCodeStr);
                    params.put("phoneNumber", telNumber);
                    Requestor.post("https://survey-portal.example/public/api/register/not-get-sms", params, getBaseContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                String message = result.getString("message");
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    ds.setColor(Utils.getColor(LoginActivity.this, R.color.colorPrimaryLight));
                    ds.setUnderlineText(true);
                }
            }, start_con, end_con, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialog.content(spannableString);
        }
        dialog.show();
    }

    /**
     * Sends the typed username and password through LoginRequest.normalLogin. The caller has
     * already opened the progress dialog, and it is hidden as soon as any reply arrives. A
     * "phoneblock" error starts phone confirmation, and other errors go to setError. A logged-in
     * reply saves the token, runs finishRegisterStatic and navigates. A reply with logined false
     * and no error shows nothing further.
     */
    private void normalLogin(final Context context) {
        LoginRequest.normalLogin(username.getText().toString(),
                password.getText().toString(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        hideDialog();
                        try {
                            // "error": true with message "phoneblock" carries a confirmToken for
                            // the phone confirmation flow. Any other message is shown as the form
                            // error.
                            if (Utils.contains(result, "error") && result.getBoolean("error")) {
                                String message = result.getString("message");
                                if (message.equals("phoneblock")) {
                                    String confirmToken = result.getString("confirmToken");
                                    openConfirmPhone(null, confirmToken);
                                } else {
                                    setError(message);
                                }
                            } else {
                                // These keys are required. A missing one throws into the catch
                                // below, which logs a failed login event.
                                boolean logined = result.getBoolean("logined");
                                String userName = result.getString("UserName");
                                String dateReqUpdateInfo = result.getString("DateReqUpdateInfo");
                                boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                // isValidatedEmail is stored whether or not the reply says the
                                // user is logged in.
                                MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                if (logined == true) {
                                    if (Utils.saveToken(result)) {
                                        Utils.setUserName(userName);
                                        Utils.setDateUpdateInfo(dateReqUpdateInfo);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("method", "Normal");
                                        bundle.putString("success", String.valueOf(true));
                                        mFirebaseAnalytics.logEvent("login", bundle);
                                        Utils.GATracker(mFirebaseAnalytics, "Login", "Normal");
                                        // requestInfo true in the finishRegisterStatic reply
                                        // forces the home page; otherwise a pending deep link is
                                        // opened, or the home page if there is none. Errors from
                                        // this call are ignored.
                                        MyApplication.finishRegisterStatic(context, new JsonRequestCallback() {
                                            @Override
                                            public void onSuccess(JSONObject result) {
                                                hideDialog();
                                                try {
                                                    if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                        Utils.startHomePage(context);
                                                    } else {
                                                        if (isOpenDeepLinks) {
                                                            doDeepLinksAction(context, deepLinksData);
                                                        } else {
                                                            Utils.startHomePage(context);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                            }
                                        });
                                        // Stores the server's userid as the analytics user id. It
                                        // runs before finishRegisterStatic answers.
                                        setFirebaseAnalyticsUserID(result);
                                    } else {
                                        hideDialog();
                                        setError(getString(R.string.message_our_fault));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A reply missing required keys is treated as a failed login: the
                            // Facebook LoginManager is logged out, a failed "login" event is
                            // logged and the progress dialog is hidden.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            LoginManager.getInstance().logOut();
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "Normal");
                            bundle.putString("success", String.valueOf(false));
                            mFirebaseAnalytics.logEvent("login", bundle);
                            hideDialog();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        LoginManager.getInstance().logOut();
                        hideDialog();
                    }
                });
    }

    /**
     * Opens the deep link stored at onCreate once a login has succeeded. It first shows the
     * progress dialog, then hands off to a Utils start method chosen by handler type. The
     * home-page types pass the payload and type through, the survey types use redirect starters
     * with the payload, and the index types open a survey list by name. Example:
     * "\\/public\\/index\\/private-survey" opens the "private" survey list and ignores
     * deepLinksData.
     */
    private void doDeepLinksAction(Context context, String deepLinksData) {
        showDialog();
        // The type is read from the activity's own intent, not passed in, so it is the same extra
        // handlerDeepLinks saw. A type with no case here starts nothing after the progress dialog
        // appears. A missing type took handlerDeepLinks' default branch, so it opens as a plain link.
        String handlerType = getIntent().getStringExtra("handlerType");
        if (handlerType == null) {
            handlerType = "nomal_web_view";
        }
        switch (handlerType) {
            case "\\/public\\/user\\/historybonus":
                // These three types open the home page, which receives both the payload and the
                // type string.
                Utils.startHomePage(LoginActivity.this, deepLinksData, "\\/public\\/user\\/historybonus");
                break;
            case "nomal_web_view":
                Utils.startHomePage(context, deepLinksData, "nomal_web_view");
                break;
            case "\\/public\\/cookie-tracking\\/opt-in":
                Utils.startHomePage(this, deepLinksData, "\\/public\\/cookie-tracking\\/opt-in");
                break;
            case "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+":
                // Survey deep links go to their own redirect starters, each given the raw payload.
                Utils.startDoInfoSurveyRedirect(context, deepLinksData);
                break;
            case "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+":
                Utils.startDoPartnerSurveyRedirect(context, deepLinksData);
                break;
            case "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+":
                Utils.startDoSurveyRedirect(context, deepLinksData);
                break;
            case "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+":
                Utils.startDoRentalSurveyRedirect(context, deepLinksData);
                break;
            // The four index types open a survey list by category name and do not use
            // deepLinksData.
            case "\\/public\\/index\\/resultqquestion":
                Utils.startSurveyListRedirect(this, "quick");
                break;
            case "\\/public\\/index\\/public-survey":
                Utils.startSurveyListRedirect(this, "public");
                break;
            case "\\/public\\/index\\/info-survey":
                Utils.startSurveyListRedirect(this, "info");
                break;
            case "\\/public\\/index\\/private-survey":
                Utils.startSurveyListRedirect(this, "private");
                break;

        }
    }

    /**
     * Configures the Facebook LoginButton and its callback. The visible custom button logs out
     * first and then clicks the LoginButton programmatically. On success a Graph "me" request
     * fetches the user's fields, and loginFBSuccess runs once a Profile is available, either at
     * once or through a ProfileTracker. Cancel and error log out and record a failed "login"
     * event.
     */
    private void loginWithFB(final Context context) {
        final List<String> readPermissions = Keys.FB_PERMISSION();
        final LoginButton FBLoginButton = findViewById(R.id.login_fb);
        TextView btn_fb_submit = findViewById(R.id.btn_fb_submit);
        // Styles the SDK button (text size, background, no drawables); it is triggered
        // programmatically by the custom button.
        FBLoginButton.setTextSize(16);
        FBLoginButton.setBackgroundColor(Utils.getColor(this, R.color.com_facebook_blue));
        // Read permissions come from Keys.FB_PERMISSION and are set before any login can start.
        FBLoginButton.setReadPermissions(readPermissions);
        FBLoginButton.setCompoundDrawables(null, null, null, null);
        btn_fb_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first makes the LoginButton start a new login, instead of acting on
                // a session left from an earlier one.
                LoginManager.getInstance().logOut();
                FBLoginButton.performClick();
            }
        });
        FBLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The Graph request uses the fresh token from this login result. Its callback then
                // continues the login.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object, GraphResponse response) {
                                String email = null;
                                // The email is read only when the Graph reply contains it; a
                                // JSONException leaves it null.
                                if (Utils.contains(object, "email")) {
                                    try {
                                        email = object.getString("email");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                accessToken = loginResult.getAccessToken();
                                profileFb = Profile.getCurrentProfile();
                                final String finalEmail = email;
                                // The Profile can still be null right after login. In that case
                                // loginFBSuccess waits for the first profile change reported by a
                                // ProfileTracker.
                                if (profileFb != null)
                                    loginFBSuccess(context, accessToken, profileFb, finalEmail);
                                else {
                                    profileTracker = new ProfileTracker() {
                                        @Override
                                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                            // Reads the email again from the same Graph reply,
                                            // because this tracker callback runs later, outside
                                            // the enclosing callback.
                                            String email = null;
                                            if (Utils.contains(object, "email")) {
                                                try {
                                                    email = object.getString("email");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            loginFBSuccess(context, accessToken, currentProfile, email);
                                            // The tracker stops after its first change, so
                                            // loginFBSuccess runs only once for this login.
                                            profileTracker.stopTracking();
                                        }
                                    };
                                    profileTracker.startTracking();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Requests id, name, email, gender and birthday in the Graph "me" call.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login is logged out and recorded as a failed "login" event
                // with method "FB".
                LoginManager.getInstance().logOut();
                Bundle bundle = new Bundle();
                bundle.putString("method", "FB");
                bundle.putString("success", String.valueOf(false));
                mFirebaseAnalytics.logEvent("login", bundle);
            }

            @Override
            public void onError(FacebookException error) {
                // Facebook errors get the same handling as a cancel.
                LoginManager.getInstance().logOut();
                Bundle bundle = new Bundle();
                bundle.putString("method", "FB");
                bundle.putString("success", String.valueOf(false));
                mFirebaseAnalytics.logEvent("login", bundle);
            }
        });
    }

    /**
     * Sends the Facebook access token to LoginRequest.loginSocial with provider "facebook".
     * Nothing is sent unless both the token and the profile are non-null, and only the token
     * string goes to the server. The reply is checked in this order: error flag, then
     * emailExisted, then logined, then signup. A reply that is none of these changes nothing on
     * screen.
     */
    private void loginFBSuccess(final Context context, AccessToken accessToken, Profile profileFb, String refEmailStr) {
        if (accessToken != null && profileFb != null) {
            String token = accessToken.getToken();
            final HashMap<String, String> params = new HashMap<>();
            params.put("accessToken", token);
            LoginRequest.loginSocial(params, "facebook", new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // A "phoneblock" error opens phone confirmation with the returned
                        // confirmToken; any other error message goes to setError.
                        if (Utils.contains(result, "error") && result.getBoolean("error")) {
                            String message = result.getString("message");
                            if (message.equals("phoneblock")) {
                                String confirmToken = result.getString("confirmToken");
                                openConfirmPhone(null, confirmToken);
                            } else {
                                setError(message);
                            }
                        } else {
                            // Every key below is optional. When absent, logined, signup and
                            // emailExisted default to false, message to null, and refEmail and
                            // confirmPhoneLink to "".
                            boolean logined = false;
                            if (Utils.contains(result, "logined")) {
                                logined = result.getBoolean("logined");
                            }
                            boolean isSignup = false;
                            if (Utils.contains(result, "signup")) {
                                isSignup = result.getBoolean("signup");
                            }
                            String message = null;
                            if (Utils.contains(result, "message")) {
                                message = result.getString("message");
                            }
                            boolean emailExist = false;
                            if (Utils.contains(result, "emailExisted")) {
                                emailExist = result.getBoolean("emailExisted");
                            }
                            String refEmail = "";
                            if (Utils.contains(result, "refEmail")) {
                                refEmail = result.getString("refEmail");
                            }
                            String confirmPhoneLink = "";
                            if (Utils.contains(result, "confirmPhoneLink")) {
                                // confirmPhoneLink in the reply is a path, prefixed here with the
                                // portal's public base address.
                                confirmPhoneLink = "https://survey-portal.example/public/" + result.getString("confirmPhoneLink");
                            }
                            final String finalConfirmPhoneLink = confirmPhoneLink;
                            // emailExisted is checked before logined. It fills the email field
                            // with refEmail, clears the password and shows the server message.
                            if (emailExist) {
                                username.setText(refEmail);
                                password.setText("");
                                setError(message);
                            } else {
                                if (logined == true) {
                                    if (Utils.saveToken(result)) {
                                        Utils.setUserName(result.getString("UserName"));
                                        // Unlike the optional keys above, UserName and
                                        // isValidatedEmail are read with getString and getBoolean,
                                        // so a missing key throws into the catch at the end.
                                        boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                        Utils.GATracker(mFirebaseAnalytics, "Login", "FB");
                                        // As in normalLogin, requestInfo true forces the home
                                        // page; otherwise a pending deep link is opened. Errors
                                        // are ignored.
                                        MyApplication.finishRegisterStatic(context, new JsonRequestCallback() {
                                            @Override
                                            public void onSuccess(JSONObject result) {
                                                try {
                                                    if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                        Utils.startHomePage(context);
                                                    } else {
                                                        if (isOpenDeepLinks) {
                                                            doDeepLinksAction(context, deepLinksData);
                                                        } else {
                                                            Utils.startHomePage(context);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                            }
                                        });
                                        setFirebaseAnalyticsUserID(result);
                                    } else {
                                        // When the token cannot be saved, the Facebook session is
                                        // logged out and the "our fault" error shown.
                                        LoginManager.getInstance().logOut();
                                        setError(getString(R.string.message_our_fault));
                                    }
                                    // The success event is logged whenever logined is true, even
                                    // when saving the token failed.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("method", "fb");
                                    bundle.putString("success", String.valueOf(true));
                                    mFirebaseAnalytics.logEvent("login", bundle);
                                } else {
                                    // A sign-up reply opens the portal's sign-up page in a
                                    // full-screen web dialog. JavaScript and multiple windows are
                                    // enabled for the page.
                                    if (isSignup) {
                                        Utils.GATracker(mFirebaseAnalytics, "Signup", "fb");
                                        WebView webView = new WebView(LoginActivity.this);
                                        WebSettings settings = webView.getSettings();
                                        settings.setJavaScriptEnabled(true);
                                        settings.setSupportMultipleWindows(true);
                                        final Dialog dialog = new Dialog(LoginActivity.this);
                                        dialog.setCancelable(true);
                                        dialog.setContentView(webView);
                                        dialog.setTitle(R.string.title_signup);
                                        dialog.show();
                                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                        webView.setWebViewClient(new WebViewClient());
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("fromMobileApp", "Android");
                                        params.put("fromSrc", "fb");
                                        params.put("accessToken", token);
                                        // WebView.loadUrl with a map sends the entries as extra
                                        // HTTP request headers. The source and the Facebook token
                                        // therefore reach the page as headers, not as query
                                        // parameters.
                                        webView.loadUrl(finalConfirmPhoneLink, params);
                                        // Replaces the plain client set before loadUrl, so URL
                                        // routing below applies to navigations inside the page.
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                // Policy URLs open the policy screen and are
                                                // consumed. URLs in the register list return false
                                                // and load in the web view. Any other URL is taken
                                                // as the end of sign-up: a toast, the dialog is
                                                // dismissed, and the load is consumed. Example: a
                                                // link to a URL in neither list closes the dialog.
                                                if (Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW).contains(url)) {
                                                    Utils.openShowingPolicy(LoginActivity.this, url);
                                                    return true;
                                                }
                                                if (Arrays.asList(Keys.ARRAY_REGISTER_URLS_WEBVIEW).contains(url)) {

                                                } else {
                                                    String message = getString(R.string.message_register_successfully_please_login);
                                                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                    return true;
                                                }
                                                return false;
                                            }

                                        });
                                    }
                                }

                            }
                        }


                    } catch (JSONException e) {
                        // A JSONException anywhere in the reply is only recorded, and the user
                        // sees no message.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    /**
     * Builds the Google sign-in client, asking for an ID token for the server's web client id and
     * for the email. The Google button starts the sign-in intent with GOOGLE_REQUEST_CODE.
     * onActivityResult passes the account to loginGGSuccess.
     */
    private void loginWithGG(final Context context) {
        googleSignInButton = findViewById(R.id.btn_gg_submit);
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build());
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new intent is taken from the client on every tap. Because loginGGSuccess signs
                // the client out, each tap shows the account chooser again.
                signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, GOOGLE_REQUEST_CODE);
            }
        });
    }

    /**
     * Sends the Google ID token to LoginRequest.loginSocial with provider "Google" and userOS "1",
     * and signs the Google client out first. Nothing is sent when the ID token or the email is
     * null. The reply is handled as in loginFBSuccess: error or phoneblock, then emailExisted,
     * then logined with token save and finishRegisterStatic, then signup with a web dialog.
     */
    private void loginGGSuccess(final Context context, GoogleSignInAccount account) {
        String email = account.getEmail();
        String gidsToken = account.getIdToken();
        final HashMap<String, String> params = new HashMap<>();
        params.put("accessToken", gidsToken);
        params.put("userOS", "1");
        // Signed out before the server answers; the ID token is already held in params.
        mGoogleSignInClient.signOut();
        if (gidsToken != null && email != null) {
            LoginRequest.loginSocial(params, "Google", new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // Same error handling as the other providers: "phoneblock" opens phone
                        // confirmation, any other message is shown by setError.
                        if (Utils.contains(result, "error") && result.getBoolean("error")) {
                            String message = result.getString("message");
                            if (message.equals("phoneblock")) {
                                String confirmToken = result.getString("confirmToken");
                                openConfirmPhone(null, confirmToken);
                            } else {
                                setError(message);
                            }
                        } else {
                            // Optional keys default the same way as in loginFBSuccess, so a
                            // minimal reply without them shows nothing.
                            boolean logined = false;
                            if (Utils.contains(result, "logined")) {
                                logined = result.getBoolean("logined");
                            }
                            boolean isSignup = false;
                            if (Utils.contains(result, "signup")) {
                                isSignup = result.getBoolean("signup");
                            }
                            String message = null;
                            if (Utils.contains(result, "message")) {
                                message = result.getString("message");
                            }
                            boolean emailExist = false;
                            if (Utils.contains(result, "emailExisted")) {
                                emailExist = result.getBoolean("emailExisted");
                            }
                            String refEmail = "";
                            if (Utils.contains(result, "refEmail")) {
                                refEmail = result.getString("refEmail");
                            }
                            String confirmPhoneLink = "";
                            if (Utils.contains(result, "confirmPhoneLink")) {
                                confirmPhoneLink = "https://survey-portal.example/public/" + result.getString("confirmPhoneLink");
                            }
                            final String finalConfirmPhoneLink = confirmPhoneLink;
                            // An existing email fills the email field with refEmail and clears the
                            // password before the message is shown.
                            if (emailExist) {
                                username.setText(refEmail);
                                password.setText("");
                                setError(message);
                            } else {
                                if (logined) {
                                    // On a save failure the Facebook LoginManager is logged out
                                    // here too, even though the login came from Google.
                                    if (Utils.saveToken(result)) {
                                        Utils.setUserName(result.getString("UserName"));
                                        boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                        Utils.GATracker(mFirebaseAnalytics, "Login", "gg");
                                        // Navigation follows the finishRegisterStatic reply:
                                        // requestInfo forces the home page, otherwise the deep
                                        // link or the home page. Errors are ignored.
                                        MyApplication.finishRegisterStatic(context, new JsonRequestCallback() {
                                            @Override
                                            public void onSuccess(JSONObject result) {
                                                try {
                                                    if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                        Utils.startHomePage(context);
                                                    } else {
                                                        if (isOpenDeepLinks) {
                                                            doDeepLinksAction(context, deepLinksData);
                                                        } else {
                                                            Utils.startHomePage(context);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                            }
                                        });
                                        setFirebaseAnalyticsUserID(result);
                                    } else {
                                        LoginManager.getInstance().logOut();
                                        setError(getString(R.string.message_our_fault));
                                    }

                                    // Logged as a Google success whenever logined is true, whether
                                    // or not the token was saved.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("method", "gg");
                                    bundle.putString("success", String.valueOf(true));
                                    mFirebaseAnalytics.logEvent("login", bundle);
                                } else {
                                    // Sign-up loads confirmPhoneLink in a web dialog with the
                                    // Google ID token sent as a header.
                                    if (isSignup) {
                                        Utils.GATracker(mFirebaseAnalytics, "Signup", "gg");
                                        WebView webView = new WebView(LoginActivity.this);
                                        WebSettings settings = webView.getSettings();
                                        settings.setJavaScriptEnabled(true);
                                        settings.setSupportMultipleWindows(true);
                                        final Dialog dialog = new Dialog(LoginActivity.this);
                                        dialog.setCancelable(true);
                                        dialog.setContentView(webView);
                                        dialog.setTitle(R.string.title_signup);
                                        dialog.show();
                                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                        webView.setWebViewClient(new WebViewClient());
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("fromMobileApp", "Android");
                                        params.put("fromSrc", "gg");
                                        params.put("accessToken", gidsToken);
                                        webView.loadUrl(finalConfirmPhoneLink, params);
                                        // Same routing as the Facebook sign-up dialog: policy URLs
                                        // open the policy screen, register URLs stay in the web
                                        // view, and anything else closes the dialog with the
                                        // "please login" toast.
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                if (Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW).contains(url)) {
                                                    Utils.openShowingPolicy(LoginActivity.this, url);
                                                    return true;
                                                }
                                                if (Arrays.asList(Keys.ARRAY_REGISTER_URLS_WEBVIEW).contains(url)) {

                                                } else {
                                                    String message = getString(R.string.message_register_successfully_please_login);
                                                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                    return true;
                                                }
                                                return false;
                                            }

                                        });
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // Malformed replies are only recorded to Crashlytics.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    /**
     * Wires the LINE button to start the LINE login activity, asking for profile, OpenID Connect
     * and email scopes. The result returns through onActivityResult with LINE_REQUEST_CODE. Any
     * exception while building the intent is recorded and logged, and no login starts.
     */
    private void loginWithLine(final Context context) {
        TextView btn_line_submit = findViewById(R.id.btn_line_submit);
        btn_line_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LineAuthenticationParams params =
                            new LineAuthenticationParams.Builder()
                                    .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL))
                                    .build();
                    // Builds the LINE login intent from the channel id string and the scopes
                    // above.
                    Intent lineAuthIntent = LineLoginApi.getLoginIntent(v.getContext(), "YOUR_LINE_CHANNEL_ID", params);
                    startActivityForResult(lineAuthIntent, LINE_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("ERROR", e.toString());
                }
            }
        });
    }

    /**
     * Posts the LINE access token and ID token, with userOS "1", to LoginRequest.loginSocial with
     * provider "Line". Nothing is sent when the access token is null. The reply follows the same
     * order as the other providers, but the success or failure "login" event is logged inside the
     * finishRegisterStatic callback, after navigation is decided.
     */
    private void loginLINESuccess(final Context context, HashMap<String, String> params) {
        String accessToken = params.get("accessToken");
        String idToken = params.get("idToken");
        final HashMap<String, String> _params = new HashMap<>();
        _params.put("accessToken", accessToken);
        _params.put("idToken", idToken);
        _params.put("userOS", "1");
        // The check comes after _params is built, so a null idToken is still sent when an access
        // token exists.
        if (accessToken == null) return;
        LoginRequest.loginSocial(_params, "Line", new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Error and "phoneblock" handling is the same as for the other providers.
                    if (Utils.contains(result, "error") && result.getBoolean("error")) {
                        String message = result.getString("message");
                        if (message.equals("phoneblock")) {
                            String confirmToken = result.getString("confirmToken");
                            openConfirmPhone(null, confirmToken);
                        } else {
                            setError(message);
                        }
                    } else {
                        boolean logined = false;
                        if (Utils.contains(result, "logined")) {
                            logined = result.getBoolean("logined");
                        }
                        boolean isSignup = false;
                        if (Utils.contains(result, "signup")) {
                            isSignup = result.getBoolean("signup");
                        }
                        String message = null;
                        if (Utils.contains(result, "message")) {
                            message = result.getString("message");
                        }
                        boolean emailExist = false;
                        if (Utils.contains(result, "emailExisted")) {
                            emailExist = result.getBoolean("emailExisted");
                        }
                        String refEmail = "";
                        if (Utils.contains(result, "refEmail")) {
                            refEmail = result.getString("refEmail");
                        }
                        String confirmPhoneLink = "";
                        if (Utils.contains(result, "confirmPhoneLink")) {
                            confirmPhoneLink = "https://survey-portal.example/public/" + result.getString("confirmPhoneLink");
                        }
                        final String finalConfirmPhoneLink = confirmPhoneLink;
                        // An existing email is handled before logined: the email field gets
                        // refEmail and the password is cleared.
                        if (emailExist) {
                            username.setText(refEmail);
                            password.setText("");
                            setError(message);
                        } else {
                            if (logined) {
                                if (Utils.saveToken(result)) {
                                    Utils.setUserName(result.getString("UserName"));
                                    boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                    Utils.GATracker(mFirebaseAnalytics, "Login", "line");
                                    // Here finishRegisterStatic's reply also decides the analytics
                                    // event: success after navigation, failure on a JSONException
                                    // or a network error.
                                    MyApplication.finishRegisterStatic(context, new JsonRequestCallback() {
                                        @Override
                                        public void onSuccess(JSONObject result) {
                                            try {
                                                if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                    Utils.startHomePage(context);
                                                } else {
                                                    if (isOpenDeepLinks) {
                                                        doDeepLinksAction(context, deepLinksData);
                                                    } else {
                                                        Utils.startHomePage(context);
                                                    }
                                                }
                                                Bundle bundle = new Bundle();
                                                bundle.putString("method", "Line");
                                                bundle.putString("success", String.valueOf(true));
                                                mFirebaseAnalytics.logEvent("login", bundle);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("method", "line");
                                                bundle.putString("success", String.valueOf(false));
                                                mFirebaseAnalytics.logEvent("login", bundle);
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("method", "Line");
                                            bundle.putString("success", String.valueOf(false));
                                            mFirebaseAnalytics.logEvent("login", bundle);
                                        }
                                    });
                                    setFirebaseAnalyticsUserID(result);
                                } else {
                                    // A save failure logs out the Facebook LoginManager and shows
                                    // the "our fault" error.
                                    LoginManager.getInstance().logOut();
                                    setError(getString(R.string.message_our_fault));
                                }
                            }
                            else {
                                // The LINE sign-up dialog sends both the access token and the ID
                                // token as request headers.
                                if (isSignup) {
                                    Utils.GATracker(mFirebaseAnalytics, "Signup", "line");
                                    final WebView webView = new WebView(LoginActivity.this);
                                    WebSettings settings = webView.getSettings();
                                    settings.setJavaScriptEnabled(true);
                                    settings.setSupportMultipleWindows(true);
                                    final Dialog dialog = new Dialog(LoginActivity.this);
                                    dialog.setCancelable(true);
                                    dialog.setContentView(webView);
                                    dialog.setTitle(R.string.title_signup);
                                    dialog.show();
                                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    webView.setWebViewClient(new WebViewClient());
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("fromMobileApp", "Android");
                                    params.put("fromSrc", "line");
                                    params.put("accessToken", accessToken);
                                    params.put("idToken", idToken);
                                    webView.loadUrl(finalConfirmPhoneLink, params);
                                    // URL routing is the same as in the other sign-up dialogs.
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            if (Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW).contains(url)) {
                                                Utils.openShowingPolicy(LoginActivity.this, url);
                                                return true;
                                            }
                                            if (Arrays.asList(Keys.ARRAY_REGISTER_URLS_WEBVIEW).contains(url)) {

                                            } else {
                                                String message = getString(R.string.message_register_successfully_please_login);
                                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                                return true;
                                            }
                                            return false;
                                        }

                                    });
                                }
                            }
                        }
                    }


                } catch (JSONException e) {
                    // Malformed replies are recorded only; the user gets no message.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }


    /**
     * Wires the Apple button to Firebase's generic OAuth sign-in with the "apple.com" provider,
     * asking for the email and name scopes. If a sign-in started earlier is still pending, its
     * result is only logged and no server login follows. Otherwise Firebase is signed out and a
     * new sign-in starts. Its success fetches a fresh Firebase ID token and passes it to
     * loginAppleSuccess.
     */
    private void loginWithApple(final Context context) {
        TextView btn_apple_submit = findViewById(R.id.btn_apple_submit);
        btn_apple_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
                    ArrayList<String> scopes =
                            new ArrayList<String>() {
                                {
                                    add("email");
                                    add("name");
                                }
                            };

                    provider.setScopes(scopes);
                    // Re-reads the FirebaseAuth instance into the field before checking for a
                    // pending result.
                    mAuth = FirebaseAuth.getInstance();
                    // getPendingAuthResult is non-null while a provider sign-in begun earlier, for
                    // example before the activity was recreated, is still completing.
                    Task<AuthResult> pending = mAuth.getPendingAuthResult();
                    if (pending != null) {
                        pending
                                .addOnSuccessListener(
                                        new OnSuccessListener<AuthResult>() {
                                            @Override
                                            public void onSuccess(AuthResult authResult) {
                                                Log.d(TAG, "checkPending:onSuccess:" + authResult);
                                            }
                                        })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.w(TAG, "checkPending:onFailure", e);
                                            }
                                        });
                    } else {
                        Log.d(TAG, "pending: null");
                        // Signing out first means the user after this sign-in is the Apple one, so
                        // the token fetched below belongs to that user.
                        FirebaseAuth.getInstance().signOut();
                        mAuth
                                .startActivityForSignInWithProvider(/* activity= */ (Activity) context, provider.build())
                                .addOnSuccessListener(
                                        new OnSuccessListener<AuthResult>() {
                                            @Override
                                            public void onSuccess(AuthResult authResult) {
                                                Log.d(
                                                        TAG,
                                                        "activitySignIn:onSuccess:" + authResult.getUser());
                                                authResult.getUser();
                                                // getIdToken(true) forces a refresh, and the server
                                                // receives this Firebase ID token, not a token
                                                // issued by Apple itself. If the token fetch fails,
                                                // nothing further happens.
                                                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                                                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                                                if (task.isSuccessful()) {
                                                                    String idToken = task.getResult().getToken();
                                                                    HashMap<String, String> params = new HashMap<>();
                                                                    params.put("idToken", idToken);
                                                                    loginAppleSuccess(context, params);
                                                                }
                                                            }
                                                        });
                                            }
                                        })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.w(TAG, "activitySignIn:onFailure", e);
                                            }
                                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("ERROR", e.toString());
                }
            }
        });
    }

    /**
     * Posts the Firebase ID token to LoginRequest.loginSocial with provider "apple". params,
     * holding only idToken, is sent as is. The local accessToken holds the same ID token and is
     * used only as the sign-up dialog header. The reply handling matches loginLINESuccess,
     * including the analytics events inside the finishRegisterStatic callback.
     */
    private void loginAppleSuccess(final Context context, HashMap<String, String> params) {
        String accessToken = params.get("idToken");
        if (params == null) return;
        LoginRequest.loginSocial(params, "apple", new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The error branch mirrors the other providers: "phoneblock" leads to phone
                    // confirmation, any other message to setError.
                    if (Utils.contains(result, "error") && result.getBoolean("error")) {
                        String message = result.getString("message");
                        if (message.equals("phoneblock")) {
                            String confirmToken = result.getString("confirmToken");
                            openConfirmPhone(null, confirmToken);
                        } else {
                            setError(message);
                        }
                    } else {
                        boolean logined = false;
                        if (Utils.contains(result, "logined")) {
                            logined = result.getBoolean("logined");
                        }
                        boolean isSignup = false;
                        if (Utils.contains(result, "signup")) {
                            isSignup = result.getBoolean("signup");
                        }
                        String message = null;
                        if (Utils.contains(result, "message")) {
                            message = result.getString("message");
                        }
                        boolean emailExist = false;
                        if (Utils.contains(result, "emailExisted")) {
                            emailExist = result.getBoolean("emailExisted");
                        }
                        String refEmail = "";
                        if (Utils.contains(result, "refEmail")) {
                            refEmail = result.getString("refEmail");
                        }
                        String confirmPhoneLink = "";
                        if (Utils.contains(result, "confirmPhoneLink")) {
                            confirmPhoneLink = "https://survey-portal.example/public/" + result.getString("confirmPhoneLink");
                        }
                        final String finalConfirmPhoneLink = confirmPhoneLink;
                        // When emailExisted is true, the email field gets refEmail and the
                        // password is cleared before the message is shown.
                        if (emailExist) {
                            username.setText(refEmail);
                            password.setText("");
                            setError(message);
                        } else {
                            if (logined) {
                                if (Utils.saveToken(result)) {
                                    Utils.setUserName(result.getString("UserName"));
                                    boolean isValidatedEmail = result.getBoolean("isValidatedEmail");
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", isValidatedEmail);
                                    Utils.GATracker(mFirebaseAnalytics, "Login", "Apple");
                                    // finishRegisterStatic's reply decides navigation and whether
                                    // the "login" event is logged as a success or a failure.
                                    MyApplication.finishRegisterStatic(context, new JsonRequestCallback() {
                                        @Override
                                        public void onSuccess(JSONObject result) {
                                            try {
                                                if (Utils.contains(result, "requestInfo") && result.getBoolean("requestInfo")) {
                                                    Utils.startHomePage(context);
                                                } else {
                                                    if (isOpenDeepLinks) {
                                                        doDeepLinksAction(context, deepLinksData);
                                                    } else {
                                                        Utils.startHomePage(context);
                                                    }
                                                }
                                                Bundle bundle = new Bundle();
                                                bundle.putString("method", "Apple");
                                                bundle.putString("success", String.valueOf(true));
                                                mFirebaseAnalytics.logEvent("login", bundle);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("method", "Apple");
                                                bundle.putString("success", String.valueOf(false));
                                                mFirebaseAnalytics.logEvent("login", bundle);
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("method", "Apple");
                                            bundle.putString("success", String.valueOf(false));
                                            mFirebaseAnalytics.logEvent("login", bundle);
                                        }
                                    });
                                    setFirebaseAnalyticsUserID(result);
                                } else {
                                    LoginManager.getInstance().logOut();
                                    setError(getString(R.string.message_our_fault));
                                }
                            }
                            else {
                                // Sign-up opens the web dialog with the ID token as the
                                // accessToken header and "Apple" as the source.
                                if (isSignup) {
                                    WebView webView = new WebView(LoginActivity.this);
                                    WebSettings settings = webView.getSettings();
                                    settings.setJavaScriptEnabled(true);
                                    settings.setSupportMultipleWindows(true);
                                    final Dialog dialog = new Dialog(LoginActivity.this);
                                    dialog.setCancelable(true);
                                    dialog.setContentView(webView);
                                    dialog.setTitle(R.string.title_signup);
                                    dialog.show();
                                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    webView.setWebViewClient(new WebViewClient());
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("fromMobileApp", "Android");
                                    params.put("fromSrc", "Apple");
                                    params.put("accessToken", accessToken);
                                    webView.loadUrl(finalConfirmPhoneLink, params);
                                    // The same policy, register and completion routing as the
                                    // other sign-up dialogs.
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            if (Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW).contains(url)) {
                                                Utils.openShowingPolicy(LoginActivity.this, url);
                                                return true;
                                            }
                                            if (Arrays.asList(Keys.ARRAY_REGISTER_URLS_WEBVIEW).contains(url)) {

                                            } else {
                                                String message = getString(R.string.message_register_successfully_please_login);
                                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                                return true;
                                            }
                                            return false;
                                        }

                                    });
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Shows the message in the form's error view. The view stays visible until clearErrors runs or
     * an input field loses focus.
     */
    private void setError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the portal's forgot-password page in a cancelable full-screen web dialog. The plain
     * WebViewClient keeps all navigation inside the web view, and no URL routing is applied here.
     */
    private void openForgotPassword() {
        TextView forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = new WebView(LoginActivity.this);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.setCancelable(true);
                dialog.setContentView(webView);
                dialog.setTitle(R.string.title_forgot_pass);
                dialog.show();
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("https://survey-portal.example/public/register/forgetpassword");
            }
        });
    }

    /**
     * Opens the portal's registration page in a full-screen web dialog, sending fromMobileApp as a
     * request header. It uses the same URL routing as the provider sign-up dialogs, so leaving the
     * register pages closes the dialog with a "please login" toast.
     */
    private void openSignUp() {
        TextView btn_signup = findViewById(R.id.btn_signup);
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WebView webView = new WebView(LoginActivity.this);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.setCancelable(true);
                dialog.setContentView(webView);
                dialog.setTitle(R.string.title_signup);
                dialog.show();
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                webView.setWebViewClient(new WebViewClient());
                HashMap<String, String> params = new HashMap<>();
                params.put("fromMobileApp", "Android");
                webView.loadUrl("https://survey-portal.example/public/index/register-popup", params);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW).contains(url)) {
                            Utils.openShowingPolicy(LoginActivity.this, url);
                            return true;
                        }
                        // A URL in the register list returns false, so the web view loads it
                        // itself and the dialog stays open.
                        if (Arrays.asList(Keys.ARRAY_REGISTER_URLS_WEBVIEW).contains(url)) {

                        } else {
                            String message = getString(R.string.message_register_successfully_please_login);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }

                });
            }
        });
    }

    /**
     * Sets the analytics user id from the reply's "userid" and stores it in preferences. A missing
     * key throws JSONException, which is recorded, and then neither value is set.
     */
    private void setFirebaseAnalyticsUserID(JSONObject result) {
        try {
            String userID = result.getString("userid");
            if (userID != null) {
                mFirebaseAnalytics.setUserId(userID);
                MyApplication.saveToPreferences(MyApplication.getAppContext(), "userid", userID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Wires the email and password form. Losing focus clears that field's error and the form
     * error. The password editor action and the submit button both clear errors, show the progress
     * dialog and call normalLogin. The submit button also checks the network first and requires
     * both fields to be filled.
     */
    private void setEventsForNormalLogin() {
        TextView submit = findViewById(R.id.submit);
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears the field's error and hides the shared error view when focus leaves the
                // field, so old messages disappear while the user edits.
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    til_email.setError(null);
                    error.setVisibility(View.GONE);
                }
            }
        });
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    til_password.setError(null);
                    error.setVisibility(View.GONE);
                }
            }
        });

        // Kept final so the anonymous listeners below can pass this activity to normalLogin.
        final Context context = this;

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Errors are cleared first, so the empty-field check below starts from a clean
                // state.
                clearErrors();
                // Submit on the "enter" key or the IME done action
                if ((event != null && (checkInputsNotNull() && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    showDialog();
                    normalLogin(context);
                }
                // Returning false leaves the editor event to the default handling.
                return false;
            }
        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The same clear-then-submit sequence as the previous listener on this field.
                clearErrors();
                // Submit on the "enter" key or the IME done action
                if ((event != null && (checkInputsNotNull() && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    showDialog();
                    normalLogin(context);
                }
                // false lets the default editor handling continue after the submit.
                return false;
            }
        });
        // Submit checks network availability first and shows a toast without touching the form
        // when it is offline. It then clears errors and validates the fields before showing
        // progress and calling normalLogin.
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check network connectivity
                if (!Connection.isNetworkAvailable()) {
                    L.t(context, getResources().getString(
                            R.string.error_no_connection));
                    return;
                }
                clearErrors();
                if (checkInputsNotNull()) {
                    showDialog();
                    normalLogin(context);
                }
            }
        });
    }

    /**
     * Returns true only when both trimmed fields are non-empty. Both are checked, so two empty
     * fields show both errors at once. Example: a password of "   " trims to "" and gets the
     * enter-password error.
     */
    private boolean checkInputsNotNull() {
        String username = this.username.getText().toString().trim();
        String password = this.password.getText().toString().trim();
        boolean flag = true;
        if (username.equals("")) {
            til_email.setError(getString(R.string.message_enter_email));
            flag = false;
        }
        if (password.equals("")) {
            til_password.setError(getString(R.string.message_enter_password));
            flag = false;
        }
        return flag;
    }

    /**
     * Resets both field errors and hides the form error view.
     */
    private void clearErrors() {
        til_email.setError(null);
        til_password.setError(null);
        error.setVisibility(View.GONE);
    }

    /**
     * Dismisses the progress dialog unless the activity is already destroyed. Late network
     * callbacks can arrive after onDestroy, and then the dialog is left alone.
     */
    private void hideDialog() {
        if (dialog != null && !this.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses any existing progress dialog first, so only one is on screen and the field always
     * refers to it. The new dialog is indeterminate and not cancelable, so only hideDialog or
     * another showDialog removes it.
     */
    private void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.title_login)
                .progress(true, 0)
                .cancelable(false)
                .content(R.string.message_please_wait)
                .show();
    }

    /**
     * Sends a GET activation request for the user id and code taken from the deep link. The reply
     * only produces a toast: the server message when "error" is true, otherwise the activated
     * title. Network errors are ignored.
     */
    private void activeAccount(String userID, String activeCode) {
        final Context context = this;
        // Both values are put into the path by %s. Example: userID "42" and activeCode "ab12" end
        // the URL with "/UserID/42/ActiveCode/ab12".
        String url = String.format("https://survey-portal.example/public/api/register/active/UserID/%s/ActiveCode/%s", userID, activeCode);
        Requestor.get(url, null, LoginActivity.this, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // optBoolean returns false when "error" is absent, so a reply without it counts as
                // a successful activation. optString gives "" when "message" is missing.
                if (result.optBoolean("error")) {
                    String message = result.optString("message");
                    L.t(context, message);
                } else {
                    L.t(context, getString(R.string.title_activated));
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
}
