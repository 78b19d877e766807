/*
 * Routes an incoming deep-link intent to the right screen once the device is online and the update
 * check has been dismissed. onCreate checks the network and then runs the update check. Its cancel
 * callback decides whether the user is logged in, and for logged-in users it first confirms with
 * the server that the account is not banned. HandlerDeepLinks then tests the link URL against an
 * ordered list of path patterns. Each match goes either straight to a destination screen or, for
 * guests, to LoginActivity through doLogin, which forwards the matched pattern and URL.
 */
package com.welnelio.yimresearch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.events.OnUpdateDialogChoose;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class DeepLinksHandleActivity extends AppCompatActivity {
    /**
     * Set only in onCancel before any routing, so every branch of HandlerDeepLinks reads the value
     * from that moment; it stays false until onCancel runs.
     */
    boolean isLogin;
    /**
     * Holds the regex (or the "nomal_web_view" marker) handed to doLogin so LoginActivity knows
     * which route to resume after sign-in.
     */
    String currentHandlerType;
    boolean isUpdateAvailable;
    /**
     * The deep-link URL as text; the redirect branch rewrites it in place, and doLogin forwards
     * whatever value it holds at that point.
     */
    private String dataUrlString;
    Boolean openNomalWebView = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Without a connection a message is shown and onCreate returns without finishing, so the
        // activity stays on the start layout and no routing happens.
        if (!Connection.isNetworkAvailable()) {
            L.t(DeepLinksHandleActivity.this,getString(R.string.error_no_connection));
            return;
        }
        Utils.checkApplicationUpdate(DeepLinksHandleActivity.this, new OnUpdateDialogChoose() {
            @Override
            public void onUpdate() {
                // Opens the app's store listing through the market scheme and closes this screen,
                // so the deep link is not handled on this path.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welnelio.yimresearch")));
                finish();
            }
            
            @Override
            public void onCancel() {
                // Read here rather than in onCreate so the login state is current when the user
                // dismisses the update prompt.
                isLogin = Utils.isAuthenticated();
                if (isLogin) {
                    String PATH = "https://survey-panel.example/public/api/user/check-is-banned";
                    // Only logged-in users are checked against the ban endpoint; guests skip the
                    // request and go straight to routing.
                    Requestor.get(PATH, null, getBaseContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // An error flag in the response means the account is blocked: the
                            // server's message is shown and the user is logged out instead of
                            // being routed.
                            if (response.optBoolean("error")) {
                                String message = response.optString("message");
                                L.t(DeepLinksHandleActivity.this, message);
                                MainActivity.logout(getBaseContext());
                            } else {
                                // The stored "requestInfo" flag defaults to true when absent; the
                                // deep link is followed only once it has been stored as false,
                                // otherwise the home page opens.
                                boolean isRequestInfo = MyApplication.readFromPreferences(MyApplication.getAppContext(), "requestInfo", true);
                                if (isRequestInfo == false) {
                                    HandlerDeepLinks(getIntent());
                                } else {
                                    Utils.startHomePage(DeepLinksHandleActivity.this);
                                }
                            }
                        }
                        
                        @Override
                        public void onError(VolleyError error) {
                            // A failed ban check shows the no-connection message and leaves the
                            // activity open without routing.
                            L.t(DeepLinksHandleActivity.this, getString(R.string.error_no_connection));
                        }
                    });
                } else {
                    HandlerDeepLinks(getIntent());
                }
            }
            
            @Override
            public void onCancelRequireUpdate() {
                // Closing on this callback ends the flow without touching the deep link.
                finish();
            }
        });
        
        
    }
    
    private void HandlerDeepLinks(Intent intent) {
        // The intent is saved into Utils.deepLinkIntent first, and every later read of action and
        // data comes from that saved copy, not from the parameter.
        Utils.SaveDeepLinks(intent);
        Utils.deepLinkIntent.putExtra("alreadyOpenDeepLink", true);
        // Read action and data from the saved deep link intent
        String action = "";
        Uri uriData = null;
        if (Utils.deepLinkIntent != null) {
            action = Utils.deepLinkIntent.getAction();
            uriData = Utils.deepLinkIntent.getData();
        }
        // Only VIEW intents that carry a URI are routed; any other intent leaves this method
        // without starting a screen or finishing.
        if (Intent.ACTION_VIEW.equals(action) && uriData != null) {
            openNomalWebView = false;
            dataUrlString = uriData.toString();
            String activationPattern = "\\/public\\/register\\/active\\/UserID\\/\\d+\\/ActiveCode\\/\\w+";
            // Activation links always go to LoginActivity whatever the login state, with the same
            // extras doLogin would send.
            if (Utils.isMatch(dataUrlString, activationPattern)) {
                Intent redirectIntent = new Intent(DeepLinksHandleActivity.this, LoginActivity.class);
                redirectIntent.putExtra("isHandlerDeepLinks", true);
                redirectIntent.putExtra("handlerType", activationPattern);
                redirectIntent.putExtra("deepLinksData", dataUrlString);
                startActivity(redirectIntent);
                finish();
                return;
            }
            // The singleSurvey extra comes from the activity's own intent and, further down,
            // forces the do-survey route even when the URL does not match that pattern.
            Boolean singleSurvey = getIntent().getBooleanExtra("singleSurvey", false);
            
            Boolean isPrivateSurvey = Utils.isMatch(dataUrlString, "\\/public\\/index\\/private-survey");
            if (isPrivateSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/index\\/private-survey";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startSurveyListRedirect(DeepLinksHandleActivity.this, "private");
                    finish();
                }
                return;
            }
            Boolean isPublicSurvey = Utils.isMatch(dataUrlString, "\\/public\\/index\\/public-survey");
            if (isPublicSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/index\\/public-survey";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startSurveyListRedirect(DeepLinksHandleActivity.this, "public");
                    finish();
                }
                return;
            }
            
            Boolean isResultQuestionNaireSurvey = Utils.isMatch(dataUrlString, "\\/public\\/index\\/resultqquestion");
            if (isResultQuestionNaireSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/index\\/resultqquestion";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startSurveyListRedirect(DeepLinksHandleActivity.this, "quick");
                    finish();
                }
                return;
            }
            
            Boolean isInfoSurvey = Utils.isMatch(dataUrlString, "\\/public\\/index\\/info-survey");
            if (isInfoSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/index\\/info-survey";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startSurveyListRedirect(DeepLinksHandleActivity.this, "info");
                    finish();
                }
                return;
            }
            
            Boolean isDoSurvey = Utils.isMatch(dataUrlString, "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+");
            // Guests are sent to login with the do-survey pattern; logged-in users open the survey
            // with the full URL.
            if (isDoSurvey || singleSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+";
                    doLogin(currentHandlerType);
                    
                } else {
                    Utils.startDoSurveyRedirect(DeepLinksHandleActivity.this, dataUrlString);
                    finish();
                }
                return;
            }
            
            // Checked before the partner pattern, but the two do not overlap, because here
            // "/code/" must follow "accept-rental-survey" directly, while partner links have a
            // dash and extra letters first.
            Boolean isDoRentalSurvey = Utils.isMatch(dataUrlString, "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+");
            if (isDoRentalSurvey) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startDoRentalSurveyRedirect(DeepLinksHandleActivity.this, dataUrlString);
                    finish();
                }
                return;
            }
            
            Boolean isDoPartner = Utils.isMatch(dataUrlString, "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+");
            if (isDoPartner) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startDoPartnerSurveyRedirect(DeepLinksHandleActivity.this, dataUrlString);
                    finish();
                }
                return;
            }
            
            Boolean isDoInfo = Utils.isMatch(dataUrlString, "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+");
            if (isDoInfo) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startDoInfoSurveyRedirect(DeepLinksHandleActivity.this, dataUrlString);
                    finish();
                }
                return;
            }
            // For example, ".../public/?redirect=%2Fpublic%2Fsurvey%2Fdosurvey%2Fsid%2Fab1"
            // decodes to ".../public/?redirect=/public/survey/dosurvey/sid/ab1". The text after
            // the first '=' is "/public/survey/dosurvey/sid/ab1", and it is prefixed with the
            // panel host to give an absolute URL.
            Boolean isRedirectSurvey = Utils.isMatch(dataUrlString, "\\/public\\/\\?redirect\\=");
            if (isRedirectSurvey) {
                openNomalWebView = false;
                try {
                    // The redirect target is URL-encoded after the first '='
                    dataUrlString = URLDecoder.decode(dataUrlString, "UTF-8");
                    int idx = dataUrlString.indexOf("=");
                    dataUrlString = dataUrlString.substring(idx + 1);
                    // A target that is not a path on the panel host, such as a full URL of another
                    // site, is not followed; the home page opens instead.
                    if (!dataUrlString.startsWith("/")) {
                        Utils.startHomePage(DeepLinksHandleActivity.this);
                        finish();
                        return;
                    }
                    dataUrlString = "https://survey-panel.example" + dataUrlString;
                    
                    if (!isLogin) {
                        // Redirect targets reuse the do-survey pattern, so after login they are
                        // handled as a survey page whatever path they hold.
                        currentHandlerType = "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+";
                        doLogin(currentHandlerType);
                    } else {
                        Utils.startDoSurveyRedirect(DeepLinksHandleActivity.this, dataUrlString);
                        finish();
                    }
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }
            }
            Boolean isHistoryBonus = Utils.isMatch(dataUrlString, "\\/public\\/user\\/historybonus");
            if (isHistoryBonus) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/user\\/historybonus";
                    doLogin(currentHandlerType);
                } else {
                    // History and cookie-opt-in links open the home page with the URL and their
                    // own pattern, so the destination can tell which page to show.
                    Utils.startHomePage(DeepLinksHandleActivity.this, dataUrlString, "\\/public\\/user\\/historybonus");
                    finish();
                }
                return;
            }
            Boolean isCookieTrackingOpt = Utils.isMatch(dataUrlString, "\\/public\\/cookie-tracking\\/opt-in");
            if (isCookieTrackingOpt) {
                openNomalWebView = false;
                if (!isLogin) {
                    currentHandlerType = "\\/public\\/cookie-tracking\\/opt-in";
                    doLogin(currentHandlerType);
                } else {
                    Utils.startHomePage(DeepLinksHandleActivity.this, dataUrlString, "\\/public\\/cookie-tracking\\/opt-in");
                    finish();
                }
                return;
            }
            
            // Fallback for any URL that matched no earlier pattern: it opens in the home page's
            // web view under the "nomal_web_view" marker, after login if needed.
            if (!isLogin) {
                currentHandlerType = "nomal_web_view";
                doLogin(currentHandlerType);
                
            } else {
                Utils.startHomePage(DeepLinksHandleActivity.this, dataUrlString, "nomal_web_view");
                finish();
            }
        }
    }
    
    /**
     * Starts LoginActivity with the pattern and the current dataUrlString so it can continue to
     * the intended route after sign-in, then finishes this activity so Back does not return here.
     */
    private void doLogin(String handlerType) {
        Intent intent = new Intent(DeepLinksHandleActivity.this, LoginActivity.class);
        intent.putExtra("isHandlerDeepLinks", true);
        intent.putExtra("handlerType", handlerType);
        intent.putExtra("deepLinksData", dataUrlString);
        startActivity(intent);
        finish();
    }
    
    
}
