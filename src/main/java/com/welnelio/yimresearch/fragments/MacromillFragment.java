/*
 * Shows a consent screen for ad tracking: a text with a tappable cookie-policy link and two
 * buttons whose choice is stored in shared preferences. onCreateView binds the views, wires the
 * buttons and builds the link. Tapping the link pushes a WebViewFragment onto the back stack.
 * Accepting records consent, removes the fragment, starts the advertising-ID upload and opens the
 * opt-in page in a browser with the stored token as a request header. Cancelling counts the
 * refusal, records it and removes the fragment. updateAdsId is static and needs no fragment
 * instance.
 */
package com.welnelio.yimresearch.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MacromillFragment extends Fragment {

  TextView txtCookiePolicy;
  TextView btnAccept;
  TextView btnCancel;

  public static MacromillFragment newInstance() {
    return new MacromillFragment();
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_macromill, container, false);

    // The three views must be bound before the two calls below, because those calls set listeners
    // and text on these fields.
    btnAccept = view.findViewById(R.id.macromill_accept);
    btnCancel = view.findViewById(R.id.macromill_cancel);
    txtCookiePolicy = view.findViewById(R.id.macromill_text);

    setEventForButtons();

    showMacroMillSnackbar();

    return view;
  }

  /**
   * Hiện link đến cookie policy lên cái macromill
   */
  private void showMacroMillSnackbar() {
    String cookiePolicy = getString(R.string.cookie_policy);

    Spannable spannable = new SpannableString(cookiePolicy);
    ClickableSpan span = new ClickableSpan() {

      @Override
      public void onClick(@NonNull View widget) {
        String url = "https://panel.example/public/news/index/secure-policy";
        // The page opens inside the app, and the keyword string doubles as the page title.
        WebViewFragment fragment = WebViewFragment.newInstance(url,
            getString(R.string.keyword_cookie_policy));
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // addToBackStack lets Back return to this consent screen from the policy page.
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
            .replace(R.id.fragment_outer, fragment)
            .addToBackStack(null)
            .commit();
      }

      // Colors the link with the light primary color and keeps it underlined, instead of the
      // default link styling.
      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Utils.getColor(getContext(), R.color.colorPrimaryLight));
        ds.setUnderlineText(true);
      }
    };

    // Only the part of the policy text equal to the keyword string becomes clickable. For example,
    // with a text "See our cookie policy" and a keyword "cookie policy", indexOf gives 8, so the
    // span covers characters 8 to 21.
    String keyword = getString(R.string.keyword_cookie_policy);
    int start = cookiePolicy.indexOf(keyword);
    spannable.setSpan(span, start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    txtCookiePolicy.setText(spannable);
    // LinkMovementMethod routes taps on the text to the span's onClick; without it the span would
    // be drawn but would not respond.
    txtCookiePolicy.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Xử lý event cho các button
   */
  private void setEventForButtons() {
    // Thoát fragment, ghi nhận người dùng từ chối ad tracking
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancel();
      }
    });

    // Dẫn user đến trình duyệt để xác nhận opt in
    btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // agree runs first, so the choice is saved and the fragment removal is committed before
        // the browser is launched.
        agree();
        String token = MyApplication
            .readFromPreferences(MyApplication.getAppContext(), "Token", "");
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://panel.example/public/cookie-tracking/opt-in"));

        // Browser.EXTRA_HEADERS asks the browser to send the token as an HTTP header with the page
        // request. The value is an empty string when no token is stored.
        Bundle headers = new Bundle();
        headers.putString("Token", token);
        intent.putExtra(Browser.EXTRA_HEADERS, headers);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries the one browser package set below first. If starting it throws, for example
        // because that package is absent, the exception is reported and the same intent is sent
        // with no package, so the system picks any handler.
        try {
          intent.setPackage("com.android.chrome");
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
          intent.setPackage(null);
          startActivity(intent);
        }
      }
    });
  }

  /**
   * Ghi nhận việc user đồng ý opt in
   */
  private void agree() {

    // The time of the choice is stored as epoch milliseconds in string form, the same key that
    // cancel writes.
    Date date = new Date();
    MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_updated_at",
        String.valueOf(date.getTime()));

    // Cookie status true, là đã bật tracking
    MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_status",
        true);

    // Đóng fragment này
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(this)
        .commit();
    // Runs after the removal is committed. It uses only the application context, so it does not
    // depend on this fragment still being attached.
    updateAdsId();
  }

  /**
   * Ghi nhận việc user từ chối opt in
   */
  private void cancel() {

    // Tổng số lần cancel
    int times = MyApplication.readFromPreferences(MyApplication.getAppContext(),
        "cookie_times", 0);

    // Tăng một lần times
    Date date = new Date();
    MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_times",
        ++times);

    MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_updated_at",
        String.valueOf(date.getTime()));

    // Cookie status false, là người dùng đã cancel
    MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_status",
        false);

    // Đóng fragment này
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(this)
        .commit();
  }

  /**
   * Fetches the advertising ID on a background thread, then posts it with from=android to the
   * server. onPostExecute runs on the main thread and sends the request only when an ID was
   * obtained.
   */
  public static void updateAdsId() {
    new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... voids) {
        String adsId;
        try {
          // getAdvertisingIdInfo blocks, so it runs in doInBackground. Any of the three listed
          // failures is reported and turned into a null result.
          adsId = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getAppContext()).getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
          adsId = null;
        }
        return adsId;
      }

      @Override
      protected void onPostExecute(String adsId) {
        super.onPostExecute(adsId);
        // Null means the ID could not be read, and nothing is sent.
        if (adsId == null) {
          return;
        }

        String url = "https://panel.example/public/cookie-tracking/update-ads-id";

        HashMap<String, String> params = new HashMap<>();
        params.put("ads_id", adsId);
        params.put("from", "android");

        Requestor.post(url, params, MyApplication.getAppContext(), new JsonRequestCallback() {
          @Override
          public void onSuccess(JSONObject jsonObject) {
            // adidUpdatedDate changes only when "success" is present and true. A missing key,
            // false, or a network error leaves the previous value in place.
            if (Utils.contains(jsonObject, "success")) {
              try {
                if (jsonObject.getBoolean("success")) {

                  // Stores the day of the last successful upload in yyyy-MM-dd form, in the
                  // device's default time zone.
                  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                  String format = dateFormat.format(new Date());

                  MyApplication.saveToPreferences(MyApplication.getAppContext(),
                      "adidUpdatedDate", format);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
          }

          @Override
          public void onError(VolleyError volleyError) {

          }
        });
      }
    }.execute();
  }
}
