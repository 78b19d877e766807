/*
 * Drives the start screen. It first tries to update the security provider, then shows a fixed
 * version label, and with no network it only shows a toast and stays put. Otherwise it runs the
 * app update check, and the callback chosen decides where the user goes: the store page,
 * finishing, a ban check for signed-in users, or the login screen.
 */
package com.welnelio.yimresearch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.events.OnUpdateDialogChoose;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import org.json.JSONObject;

public class InitialActivity extends AppCompatActivity {
    LinearLayout greetingMessage;
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        try {
            // Failures here are only printed and reported to Crashlytics; startup goes on either
            // way.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        TextView tvVersionName = findViewById(R.id.tv_version_name_info);
        tvVersionName.setText("2.24.6");

        if (!Connection.isNetworkAvailable()) {
            L.t(this, getString(R.string.error_no_connection));
            // Returning here skips the update check, so the activity stays on the start screen
            // with no navigation.
            return;
        }
        Utils.checkApplicationUpdate(this, new OnUpdateDialogChoose() {
            @Override
            public void onUpdate() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welnelio.yimresearch")));
                finish();
            }

            @Override
            public void onCancel() {
                if(Utils.isAuthenticated()){
                    String url = "https://survey-api.example/public/api/user/check-is-banned";

                    Requestor.get(url, null, getBaseContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // optBoolean yields false when the field is missing, so a response
                            // without it counts as not banned.
                            boolean hasError = response.optBoolean("error");
                            if(hasError){
                                String message = response.optString("message");
                                L.t(InitialActivity.this, message);
                                // A flagged account sees the server's message and is logged out.
                                MainActivity.logout(getBaseContext());
                            }else{
                                // The home page opens after a 2000 ms delay, while the badge count
                                // is reset right away.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.startHomePage(InitialActivity.this);
                                    }
                                }, 2000);
                                Utils.setBadge(getApplicationContext(), 0);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Any failure of the check request also logs the user out.
                            MainActivity.logout(getBaseContext());
                        }
                    });
                } else {
                    intent = new Intent(InitialActivity.this, LoginActivity.class);
                    Utils.setBadge(getApplicationContext(), 0);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancelRequireUpdate() {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        greetingMessage = findViewById(R.id.greeting_message);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_slide_up);
        greetingMessage.startAnimation(animation);
    }
}
