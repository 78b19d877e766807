/*
 * Checks each way into the app against the local server and the saved session: password,
 * SMS-confirmed phone, LINE, Apple, Facebook and Google. It also checks the sign-up and
 * forgot-password web pages and the mailed activation link. ShadowGraphRequest catches Facebook's
 * Graph requests in a static list that a test clears and answers by hand. askCode logs demo in
 * with the phone cleared to reach the code dialog, sentCode reads the code from the last
 * FirebaseAuthStub log message, and enterAndFail types it and checks that the failure is told.
 * Tests that swap a static value (FirebaseAuth's instance, a system property) set it back
 * afterwards.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.welnelio.yimresearch.activities.DeepLinksHandleActivity;
import com.welnelio.yimresearch.activities.LoginActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;
import stub.start.AppDriver;

/** Log in by password, phone confirmation, social sign-in, sign-up pages. */
@Config(shadows = {SignInTest.ShadowGraphRequest.class, StartTest.ShadowMessaging.class})
public class SignInTest extends AppTestBase {
    /** The Graph API cannot be reached here: Facebook's requests are held for the test to answer. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Static, so held requests outlive a test until cleared, as facebookAndGoogleResultsLogIn
         * does before its sign-in.
         */
        static final List<GraphRequest> held = new ArrayList<>();
        /**
         * The GraphRequest this shadow stands behind, which is what gets held.
         */
        @RealObject GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // The request is kept unanswered, and null is returned in place of a task.
            held.add(real);
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View v) {
        // Callers must pass a TextView, or the cast throws.
        return ((TextView) v).getText().toString();
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so it never equals an expected error
        // string.
        return String.valueOf(((TextInputLayout) a.findViewById(id)).getError());
    }

    static WebView page(View v) {
        // Depth first: a group's children are searched before the group itself and the first
        // WebView found wins; a view that is not a group skips the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = page(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        // Returns null when neither this view nor any view below it is a WebView.
        return v instanceof WebView ? (WebView) v : null;
    }

    private static WebView page(Dialog d) {
        // Searches the dialog's whole window.
        return page(d.getWindow().getDecorView());
    }

    @Test
    public void logInWithEmailSavesTheTokenAndOpensHome() {
        // An email works as the login name; the saved UserName is still the account's user name,
        // demo.
        Activity home = logIn("demo@example.com", "demo1234");
        assertTrue(String.valueOf(home), home instanceof MainActivity);
        assertTrue(Utils.isAuthenticated());
        assertEquals("demo", MyApplication.readFromPreferences(app, "UserName", ""));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreToldOnTheForm() {
        // A wrong password leaves the login screen up with the server's message in the error view.
        Activity login = logIn("demo", "demo12345");
        assertTrue(login instanceof LoginActivity);
        assertEquals("ชื่อผู้ใช้ อีเมล หรือรหัสผ่านไม่ถูกต้อง", text(login.findViewById(R.id.error)));
        // An empty name and a blank password put errors on both fields while the general error
        // view stays hidden.
        login = logIn("", " ");
        assertEquals(app.getString(R.string.message_enter_email), error(login, R.id.til_email));
        assertEquals(app.getString(R.string.message_enter_password), error(login, R.id.til_password));
        assertEquals(View.GONE, login.findViewById(R.id.error).getVisibility());
        assertFalse(Utils.isAuthenticated());
    }

    @Test
    public void phoneBlockedLoginConfirmsANewPhoneBySms() throws Exception {
        // Clearing demo's phone on the server makes the login ask for a phone before going on.
        StartTest.liveUser("demo").put("CellPhoneNumber", "");
        logIn("demo", "demo1234");
        MaterialDialog phone = (MaterialDialog) driver.dialog();
        assertEquals(app.getString(R.string.message_blocked_phone), text(phone.getCustomView().findViewById(R.id.confirm_phone_content)));
        ((EditText) phone.getCustomView().findViewById(R.id.txt_tel)).setText("0891234567");
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        MaterialDialog code = (MaterialDialog) driver.dialog();
        // The code is whatever follows the last ": " in the first message logged under the tag.
        String sent = ShadowLog.getLogsForTag("FirebaseAuthStub").get(0).msg.replaceAll(".*: ", "");

        TextView content = code.getContentView();
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        driver.settle();
        assertEquals("+66891234567", server.lastSmsReport().getString("phoneNumber"));
        assertEquals("เราได้รับรายงานของคุณแล้ว เจ้าหน้าที่จะตรวจสอบและติดต่อกลับโดยเร็ว", ShadowToast.getTextOfLatestToast());

        // Whichever of 000000 and 111111 differs from the sent code, so the entry is always wrong.
        code.getInputEditText().setText(sent.equals("000000") ? "111111" : "000000");
        code.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        code = (MaterialDialog) driver.dialog();
        assertEquals("The verification code is wrong; check the code or request a new one.", code.getContentView().getText().toString());
        // A wrong code leaves the phone unsaved on the server.
        assertEquals("", server.user("demo").getString("CellPhoneNumber"));

        code.getInputEditText().setText(sent);
        code.getActionButton(DialogAction.POSITIVE).performClick();
        // The right code saves the phone and opens home.
        assertTrue(driver.settle() instanceof MainActivity);
        assertEquals("0891234567", server.user("demo").getString("CellPhoneNumber"));
    }

    /** Logs demo, who has no phone, in and asks a code for 0891234567; answers the code dialog. */
    private MaterialDialog askCode() throws Exception {
        // As in phoneBlockedLoginConfirmsANewPhoneBySms, clearing the phone makes the login ask
        // for one.
        StartTest.liveUser("demo").put("CellPhoneNumber", "");
        logIn("demo", "demo1234");
        MaterialDialog phone = (MaterialDialog) driver.dialog();
        ((EditText) phone.getCustomView().findViewById(R.id.txt_tel)).setText("0891234567");
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        // The dialog now showing is the code prompt for the new number.
        return (MaterialDialog) driver.dialog();
    }

    private static String sentCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStub");
        // The greedy pattern removes everything up to the last ": ", leaving the code.
        return logs.get(logs.size() - 1).msg.replaceAll(".*: ", "");
    }

    /** Types the code, as the user does; then the progress dialog is gone and the failure told. */
    private void enterAndFail(MaterialDialog code) {
        code.getInputEditText().setText(sentCode());
        code.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        // The code prompt and the progress dialog must both be gone.
        assertFalse(driver.dialog() instanceof MaterialDialog); // the progress (only the login screen's policy may show)
        // Every failure case shows the same general message.
        assertTrue(driver.texts().contains("Something wrong, please try later"));
    }

    @Test
    public void failedPhoneConfirmationHidesTheProgressAndTellsTheUser() throws Exception {
        // Firebase refuses the sign-in for another reason than a wrong code.
        MaterialDialog code = askCode();
        // FirebaseAuth's static instance field is swapped by reflection for one whose
        // signInWithCredential always fails with a too-many-requests error; finally puts the
        // original back so later tests get it.
        Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        Object firebase = auth.get(null);
        auth.set(null, new FirebaseAuth() {
            @Override
            public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
                return Tasks.forException(new FirebaseTooManyRequestsException("We have blocked all requests from this device."));
            }
        });
        try {
            enterAndFail(code);
        } finally {
            auth.set(null, firebase);
        }
        // The confirmation reply lacks a key, or does not log in (a backend answering only that).
        for (String reply : new String[]{"{}", "{\"logined\":false,\"UserName\":\"demo\",\"DateReqUpdateInfo\":\"2099-01-01\",\"isValidatedEmail\":true}"}) {
            code = askCode();
            // Set only after askCode, so that login still uses the real server, and reset before
            // the next loop's askCode.
            System.setProperty("yimresearch.server", answering(reply));
            enterAndFail(code);
            System.setProperty("yimresearch.server", server.baseUrl());
        }
        // The phone is confirmed, then the server fails finish-register (its record of demo broken).
        StartTest.liveUser("demo").remove("isInitialUser");
        // The phone step succeeds, but the login after it fails.
        enterAndFail(askCode());
        // The phone stays saved even though that login failed.
        assertEquals("0891234567", server.user("demo").getString("CellPhoneNumber"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void codeReadByFirebaseItselfConfirmsThePhone() throws Exception {
        askCode();
        LoginActivity login = (LoginActivity) driver.current();
        // Both private fields are read by reflection: the verification id held by the activity and
        // the server's token map.
        Field id = LoginActivity.class.getDeclaredField("verificationIdString"), tokens = BackendServer.class.getDeclaredField("tokens");
        id.setAccessible(true);
        tokens.setAccessible(true);
        // The first key in the server's token map is taken as the confirmation token issued during
        // askCode.
        String confirmToken = ((Map<String, ?>) tokens.get(server)).keySet().iterator().next();
        // Firebase reads the SMS on the device and hands its credential to the app's callbacks.
        login.otpCallBack("0891234567", confirmToken).onVerificationCompleted(PhoneAuthProvider.getCredential((String) id.get(login), sentCode()));
        // A credential delivered straight to the callbacks, with no code typed in, saves the phone
        // and opens home.
        assertTrue(driver.settle() instanceof MainActivity);
        assertEquals("0891234567", server.user("demo").getString("CellPhoneNumber"));
    }

    private Activity answerLine(Activity login, String subject, String email) {
        login.findViewById(R.id.btn_line_submit).performClick();
        driver.settle();
        // The last intent sent outside the app must be LINE's login request.
        Intent asked = driver.outside.get(driver.outside.size() - 1);
        assertEquals(LineLoginApi.ACTION_LOGIN, asked.getAction());
        // The result comes back to the login screen as if LINE had answered, carrying the subject
        // and, when given, the email.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_ID_TOKEN_SUBJECT, subject).putExtra(LineLoginApi.EXTRA_ID_TOKEN_EMAIL, email));
        // settle returns whichever activity the result led to.
        return driver.settle();
    }

    @Test
    public void knownLineAndAppleIdentitiesLogIn() {
        // The known subject line-demo logs straight in.
        assertTrue(answerLine(launch(LoginActivity.class), "line-demo", null) instanceof MainActivity);
        // With no subject property set, the Apple button signs in as the known identity.
        launch(LoginActivity.class).findViewById(R.id.btn_apple_submit).performClick();
        assertTrue(driver.settle() instanceof MainActivity);
        assertEquals("demo", MyApplication.readFromPreferences(app, "UserName", ""));
    }

    @Test
    public void newSocialIdentityGetsSignUpAndAKnownEmailFillsTheLoginField() {
        // An unknown LINE subject opens the sign-up dialog instead of logging in.
        answerLine(launch(LoginActivity.class), "line-new", "new@example.com");
        Dialog signUp = driver.dialog();
        assertEquals(app.getString(R.string.title_signup), shadowOf(signUp).getTitle());
        WebView page = page(signUp);
        // The sign-up dialog loads the confirm-phone page and tells it the identity came from LINE
        // through the fromSrc header.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://survey-portal.example/public/register/confirm-phone/csrf/"));
        assertEquals("line", shadowOf(page).getLastAdditionalHttpHeaders().get("fromSrc"));

        // The property gives Apple sign-in an unknown subject; finally clears it so later tests
        // get the known one again.
        System.setProperty("stub.apple.subject", "apple-new");
        try {
            Activity login = launch(LoginActivity.class);
            login.findViewById(R.id.btn_apple_submit).performClick();
            assertTrue(driver.settle() instanceof LoginActivity);
            // The unknown Apple identity's email belongs to an existing account, so login stays up
            // with that email filled in and a message shown.
            assertEquals("demo@example.com", text(login.findViewById(R.id.txt_email)));
            assertEquals("อีเมลนี้มีบัญชีอยู่แล้ว กรุณาเข้าสู่ระบบด้วยอีเมลและรหัสผ่าน", text(login.findViewById(R.id.error)));
        } finally {
            System.clearProperty("stub.apple.subject");
        }
    }

    @Test
    public void facebookAndGoogleResultsLogIn() throws Exception {
        // Facebook's login screen answers the app's callback manager with its token ...
        LoginActivity login = (LoginActivity) launch(LoginActivity.class);
        // Emptied first because the held list is static.
        ShadowGraphRequest.held.clear();
        String appId = FacebookSdk.getApplicationId();
        // A token for the SDK's app id with user id 10001 and the app's permissions.
        AccessToken token = new AccessToken("fb-demo:demo@example.com", appId, "10001", Keys.FB_PERMISSION(), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        LoginClient.Request asked = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(Keys.FB_PERMISSION()),
                DefaultAudience.FRIENDS, "rerequest", appId, "auth-1");
        // The result arrives on the Facebook login request code, as if from Facebook's login
        // screen.
        login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(asked, token)));
        // ... and the Graph API answers the SDK's profile request and the app's "me" request.
        assertEquals(2, ShadowGraphRequest.held.size());
        // The same profile JSON answers both held requests.
        JSONObject me = new JSONObject().put("id", "10001").put("name", "Somchai Jaidee").put("email", "demo@example.com");
        // Each request's own callback gets a response built from that request.
        for (GraphRequest r : ShadowGraphRequest.held) r.getCallback().onCompleted(new GraphResponse(r, null, me.toString(), me));
        assertTrue(driver.settle() instanceof MainActivity);

        // Google's sign-in screen answers with the account (GOOGLE_REQUEST_CODE is 1).
        login = (LoginActivity) launch(LoginActivity.class);
        GoogleSignInAccount account = GoogleSignInAccount.zab("g-1", "gg-demo:demo@example.com", "demo@example.com",
                "Somchai Jaidee", null, null, null, 0L, "g-1", new HashSet<>());
        // The result arrives on request code 1, carrying the account and a success status.
        login.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertTrue(driver.settle() instanceof MainActivity);
        // Both sign-ins end up as demo.
        assertEquals("demo", MyApplication.readFromPreferences(app, "UserName", ""));
    }

    @Test
    public void signUpAndForgotPasswordPagesFollowTheirUrlRules() {
        Activity login = launch(LoginActivity.class);
        login.findViewById(R.id.btn_signup).performClick();
        // The sign-up button opens a dialog holding a WebView.
        Dialog signUp = driver.dialog();
        WebView page = page(signUp);
        assertEquals("https://survey-portal.example/public/index/register-popup", shadowOf(page).getLastLoadedUrl());
        // The page is told it was opened from the Android app through the fromMobileApp header.
        assertEquals("Android", shadowOf(page).getLastAdditionalHttpHeaders().get("fromMobileApp"));
        WebViewClient rules = shadowOf(page).getWebViewClient();
        // The confirm-account page is left for the WebView to load.
        assertFalse(rules.shouldOverrideUrlLoading(page, "https://survey-portal.example/public/user/confirm-account"));
        // The accept-rule address is taken over by the app, which shows the accept-rule title
        // while the sign-up dialog stays open.
        assertTrue(rules.shouldOverrideUrlLoading(page, "https://survey-portal.example/public/register/acceptrule"));
        assertTrue(AppDriver.texts(driver.dialog().getWindow().getDecorView()).contains(app.getString(R.string.title_accept_rule)));
        assertTrue(signUp.isShowing());
        // Reaching index/index ends the sign-up: a toast asks the user to log in and the dialog is
        // closed.
        assertTrue(rules.shouldOverrideUrlLoading(page, "https://survey-portal.example/public/index/index"));
        assertEquals(app.getString(R.string.message_register_successfully_please_login), ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isShowing());

        login.findViewById(R.id.forgotPassword).performClick();
        // The latest dialog is read from ShadowDialog directly.
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_forgot_pass), shadowOf(forgot).getTitle());
        // The forgot-password dialog loads its own page.
        assertEquals("https://survey-portal.example/public/register/forgetpassword", shadowOf(page(forgot)).getLastLoadedUrl());
    }

    @Test
    public void activationLinkFromTheMailActivatesTheAccountOnce() throws Exception {
        // What the sign-up page sends to the server, which mails the activation link.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/public/api/register").openConnection();
        // Setting output makes this a POST; the body is form-encoded, with the @ in the email
        // written as %40.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("rg_Email=new%40example.com&rg_PhoneNumber=0891112233&rg_Password=secret1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        JSONArray mails = server.outbox();
        // The body of the newest mail is the activation link.
        String link = mails.getJSONObject(mails.length() - 1).getString("body");
        // The new account stays inactive until the link is opened.
        assertFalse(server.user("new@example.com").getBoolean("active"));

        // The link is sent explicitly to the deep-link activity, as a tap in a mail app would open
        // it.
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeepLinksHandleActivity.class);
        // Opening the link activates the account and lands on the login screen with a toast.
        assertTrue(driver.launch(tapped) instanceof LoginActivity);
        assertEquals(app.getString(R.string.title_activated), ShadowToast.getTextOfLatestToast());
        assertTrue(server.user("new@example.com").getBoolean("active"));
        // Clears the deep-link intent that the first launch left in Utils before the second tap.
        Utils.deepLinkIntent = null;
        // A copy of the same link: the server refuses an activation link that has already been
        // used.
        driver.launch(new Intent(tapped));
        assertEquals("ลิงก์ยืนยันไม่ถูกต้องหรือถูกใช้ไปแล้ว", ShadowToast.getTextOfLatestToast());
    }
}
