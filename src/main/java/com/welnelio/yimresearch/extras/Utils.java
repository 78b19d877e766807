/*
 * Static helpers for session and profile values kept in MyApplication preferences, navigation
 * intents for the home screen and survey deep links, phone-number and date conversions, dialogs
 * for birthdays, app updates, required profile info and policies, and server checks made through
 * Requestor with JsonRequestCallback. Several methods work together through preference keys.
 * checkApplicationUpdate reads the canceledVersion that showUpdateDialog writes,
 * checkRequireUpdateInfo stores DateReqUpdateInfo for isRequireUpdateInfo, and saveToken writes
 * the Token read by isAuthenticated, checkIsValidLogedin and openByBrowser. Static fields carry
 * state between calls: deepLinkIntent, the backCallback given to new BasicInfoFragments, and the
 * flag that allows one required-info dialog at a time. Server checks answer asynchronously through
 * callbacks, and the dialogs they raise use the Context passed in.
 */
package com.welnelio.yimresearch.extras;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rilixtech.CountryCodePicker;
import com.welnelio.samsungbadger.Badge;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.activities.PubPriSurveyActivity;
import com.welnelio.yimresearch.events.OnUpdateDialogChoose;
import com.welnelio.yimresearch.fragments.BasicInfoFragment;
import com.welnelio.yimresearch.fragments.LoginBonusPopupFragment;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Static callback handed to each BasicInfoFragment opened from checkRequireUpdateInfo; the
     * fragment receives whatever is assigned here at the moment its Update button is pressed.
     */
    public static CustomActionBar.BackCallback backCallback;
    /**
     * Launch intent remembered by SaveDeepLinks: the first intent seen is kept, and later only an
     * ACTION_VIEW intent carrying data replaces it.
     */
    public static Intent deepLinkIntent;
    /**
     * Request code passed to the Play services error dialog, so the activity can recognise the
     * result that comes back from it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Shared guard for checkRequireUpdateInfo. It is set true once the blocking dialog is shown
     * and reset only when that dialog's Update button is pressed, so repeated checks do not stack
     * several copies of the dialog.
     */
    public static Boolean isRequirePopupShowing = false;

    /**
     * True only when the object is non-null, has the key, and the value is not JSON null, so
     * {"a":null} gives false for "a". Callers test with it before getInt or getString so that a
     * missing key does not raise JSONException.
     */
    public static boolean contains(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return false;
        }
        if (!jsonObject.has(key)) {
            return false;
        }
        return !jsonObject.isNull(key);
    }
    /**
     * Linear scan that returns on the first equal element and gives false for an empty array; the
     * array itself must not be null.
     */
    public static boolean contains(int[] haystack, int needle) {
        for(int i : haystack) {
            if(i == needle) {
                return true;
            }
        }
        return false;
    }
    /**
     * Resolves the colour against the context's theme, so theme-dependent colour resources give
     * the current theme's value; this two-argument getColor needs API level 23 or later.
     */
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }
    /**
     * Builds a new SimpleDateFormat per call and defaults the pattern to day/month/year; null text
     * returns null instead of throwing. The parser is lenient by default, so an out-of-range day
     * such as 32 rolls over into the next month instead of failing.
     */
    public static Date StringToDate(String value, String format) throws ParseException {
        if (value == null) {
            return null;
        }
        if (format == null) {
            format = "dd/MM/yyyy";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = formatter.parse(value);
        return date;
    }

    public static int DpToPx(float dp) {
        float density = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * density + 0.5f);
    }

    public static float convertDpToPixel(float dp) {
        // Scales by densityDpi / 160 without rounding; at 240 dpi the factor is 1.5, so 3dp
        // becomes 4.5f.
        float px = dp * (MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px) {
        // Inverse of convertDpToPixel: at 240 dpi, 45px gives 30dp.
        float dp = px / (MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f);
        return dp;
    }

    /**
     * Shared counter behind generateViewId; it starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Compare-and-set loop: it reads the counter, computes the successor and retries if another
     * thread changed the counter in between, so no two callers get the same id. It returns the
     * value from before the increment, and when that value is 0x00FFFFFF the next one wraps to 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static boolean isAuthenticated() {
        String token =MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", "");
        // Signed in only when the stored token splits into exactly three dot-separated parts.
        // split drops trailing empty strings, so "a.b." yields two parts and fails, and an empty
        // or absent token yields one part.
        if (token.split("\\.").length == 3) {
            return true;
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        // Empty or null text fails before the platform e-mail pattern is tried.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True whenever the lenient day/month/year parser accepts the text. On a parse failure the
     * exception is printed and reported to Crashlytics before returning false; a null argument is
     * not handled here.
     */
    public static boolean isValidDateLocalDate(String date) {
        DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            simpleDateFormat.parse(date);
            return  true;
        } catch (ParseException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(ex);
            return false;
        }
    }

    /**
     * Expects the token under response.headers.Token. After saving, it reads the preference back
     * and returns true only if the stored value is non-empty, so an empty token from the server is
     * still saved but reported as failure.
     */
    public static boolean saveToken(JSONObject response) {
        JSONObject headers;
        try {
            // A response without a headers object stops here with false, and nothing is saved.
            headers = response.getJSONObject("headers");
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            return false;
        }

        // save logged-in user token
        try {
            String token = headers.getString("Token");
            MyApplication.saveToPreferences(MyApplication.getAppContext(), "Token", token);
            String localToken = MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", "");
            boolean isEmpty = localToken.equals("") ? true : false;
            return isEmpty ? false : true;
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            return false;
        }
    }
    public static void SaveDeepLinks (Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // The first intent ever passed in is kept even if it is not a deep link, so deepLinkIntent
        // is non-null after any call; after that only an ACTION_VIEW intent with a data Uri
        // overwrites it.
        if (deepLinkIntent == null) {
            deepLinkIntent = intent;
        }
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            deepLinkIntent = intent;
        }
    }
    public static void startHomePage(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the existing task, so
        // MainActivity becomes the only screen and back leaves the app.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startHomePage(Context context, Intent intent) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Copies a "deepLinksData" string extra from the given intent into the new intent's data
        // Uri, so MainActivity receives the link through getData(); without the extra it starts
        // plainly, like the one-argument version.
        String deepLinksData = intent.getStringExtra("deepLinksData");
        if (deepLinksData != null) {
            Uri data = Uri.parse(deepLinksData);
            if (data != null) {
                i.setData(data);
            }
        }
        context.startActivity(i);
    }
    public static void startSurveyListRedirect(Context context, String mode) {
        Intent i = new Intent(context, PubPriSurveyActivity.class);
        // Opens PubPriSurveyActivity as a fresh task with isRedirect set and passes the mode
        // through unchanged under surveyType.
        i.putExtra("isRedirect", true);
        i.putExtra("surveyType", mode);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startDoSurveyRedirect(Context context, String deepLinksData) {
        Intent i = new Intent(context, PubPriSurveyActivity.class);
        i.putExtra("isHandlerDeepLinks", true);
        // handlerType is a regular-expression string with escaped slashes ending in \w+. It
        // matches a path containing /public/survey/dosurvey/sid/ followed by one or more word
        // characters, and it travels with the raw deepLinksData to the receiving activity.
        i.putExtra("handlerType", "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+");
        i.putExtra("deepLinksData", deepLinksData);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startDoRentalSurveyRedirect(Context context, String deepLinksData) {
        Intent i = new Intent(context, PubPriSurveyActivity.class);
        i.putExtra("isHandlerDeepLinks", true);
        // Same extras layout as startDoSurveyRedirect, with a pattern for the
        // accept-rental-survey/code/ path followed by word characters.
        i.putExtra("handlerType", "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+");
        i.putExtra("deepLinksData", deepLinksData);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startDoPartnerSurveyRedirect(Context context, String deepLinksData) {
        Intent i = new Intent(context, PubPriSurveyActivity.class);
        i.putExtra("isHandlerDeepLinks", true);
        // The character class allows letters, commas and hyphens after "accept-rental-survey-", so
        // hyphenated variants before /code/ match. The plain accept-rental-survey/code form does
        // not match because this pattern requires the hyphen.
        i.putExtra("handlerType", "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+");
        i.putExtra("deepLinksData", deepLinksData);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startDoInfoSurveyRedirect(Context context, String deepLinksData) {
        Intent i = new Intent(context, PubPriSurveyActivity.class);
        i.putExtra("isHandlerDeepLinks", true);
        // Same extras layout as the other survey redirects, with a pattern for
        // accept-rental-profiling-surveyon/ followed by word characters.
        i.putExtra("handlerType", "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+");
        i.putExtra("deepLinksData", deepLinksData);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    /**
     * Sends a caller-supplied handlerType to MainActivity using the same extras layout as the
     * survey redirects.
     */
    public static void startHomePage(Context context, String deepLinksData, String handlerType) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("isHandlerDeepLinks", true);
        i.putExtra("handlerType", handlerType);
        i.putExtra("deepLinksData", deepLinksData);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    /**
    * addDialCodePhoneNumber
    * @param phoneNumber String
     * @param dialCode String
    *
    * Add country dial code to phone number
    * */
    public static String addDialCodePhoneNumber(String phoneNumber, String dialCode) {
        boolean isAddDummy = false;
        // The all-zero prefix test runs before the null and empty check because it tests for null
        // itself. It needs more than eight characters, so a number that is exactly eight zeros is
        // not treated as the dummy form.
        if (phoneNumber != null && phoneNumber.length() > 8 && phoneNumber.substring(0, 8).equals("00000000")) {
            isAddDummy = true;
            dialCode = "84"; // the dummy means Vietnam phone number
        }
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return "";
        }
        // A number that already starts with '+' is returned unchanged. Otherwise the first
        // character is dropped (or the first eight for the dummy form) and "+" plus the dial code
        // is prepended: "0912345678" with "84" gives "+84912345678", and "00000000912345678" gives
        // "+84912345678" whatever dialCode was passed.
        if (phoneNumber.charAt(0) != '+') {
            phoneNumber = "+" + dialCode + phoneNumber.substring(isAddDummy ? 8 : 1, phoneNumber.length());
        }
        return phoneNumber;
    }
    /**
     * True for null or for an object with no keys, so callers need no separate null check.
     */
    public static boolean isJsonEmpty(JSONObject data) {
        if (data == null) {
            return true;
        } else {
            return data.length() == 0;
        }
    }
    public static boolean isJsonNotEmpty(JSONObject data) {
        return !isJsonEmpty(data);
    }
    /**
    * removeDialCodePhoneNumber
    * @param phoneNumber String
    *
    * Remove country dial code of phone number
    * */
    public static String removeDialCodePhoneNumber(String phoneNumber) {
        // The number must not be null. A leading '+' is taken to be followed by a two-digit dial
        // code, so "+84912345678" becomes "0912345678". The all-zero dummy form
        // "00000000912345678" also becomes "0912345678", and anything else, including an empty
        // string, comes back unchanged.
        char firstChar = phoneNumber.isEmpty() ? 0 : phoneNumber.charAt(0);
        boolean isVietnamphoneNumber =  phoneNumber.startsWith("00000000");
        int phoneNumberLeng = phoneNumber.length();
        // The '+' test comes first, so a number starting with '+' never reaches the dummy-prefix
        // branch.
        if (Character.compare(firstChar, '+') == 0) {
            return  "0" + phoneNumber.substring(3, phoneNumberLeng);
        } else if (isVietnamphoneNumber) {
            return "0" + phoneNumber.substring(8, phoneNumberLeng);
        } else {
            return phoneNumber;
        }
    }
    /**
     * setError(@param TextView, @param String)
     * */
    public static void setError(TextView mTxtMessage, String message) {
        // The view must be non-null; hideError undoes only the visibility, not the text.
        mTxtMessage.setText(message);
        mTxtMessage.setVisibility(View.VISIBLE);
    }
    /**
     * hideError(@param TextView)
     * */
    public static void hideError(TextView mTxtMessage) {
        // INVISIBLE rather than GONE keeps the view's space in the layout, so nearby fields do not
        // shift when an error appears or clears; the old text stays set.
        mTxtMessage.setVisibility(View.INVISIBLE);
    }

    public static boolean isUserNameExisted() {
        String userName = MyApplication.readFromPreferences(MyApplication.getAppContext(), "UserName","");
        // A stored empty string counts as no user name, the same as a missing preference.
        if (!userName.equals("")) {
            return true;
        }
        return false;
    }


    /**
     * Gives "" when nothing is stored.
     */
    public static String getUserName() {
        String userName = MyApplication.readFromPreferences(MyApplication.getAppContext(),"UserName", "");
        return userName;
    }
    public static void setUserName(String userName) {
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "UserName", userName);
    }

    /**
     * Stores the server's string as given; isRequireUpdateInfo later parses it as year-month-day.
     */
    public static void setDateUpdateInfo(String date) {
        MyApplication.saveToPreferences(MyApplication.getAppContext(),"DateReqUpdateInfo", date);
    }
    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // When Play services are missing but the user can fix it, the platform's resolution dialog
        // is shown. That path casts the context to AppCompatActivity, so callers must pass such an
        // activity. Cases the user cannot fix only show a message through L.t. Either way the
        // method returns false at once without waiting for the user.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog((AppCompatActivity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                L.t(context, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    public static void startRegistrationService(Context context) {
        // registrationComplete is set only after the server accepts the token, so a failed fetch
        // or a failed upload leaves it false and the next call tries again.
        boolean registrationComplete = MyApplication.readFromPreferences(MyApplication.getAppContext(), "registrationComplete", false);
        if (!registrationComplete) {
            // Get new FCM registration token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token fetch is only logged; nothing is stored and no upload
                            // is attempted.
                            if (!task.isSuccessful()) {
                                Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            // Null or empty tokens are never sent to the server.
                            if (token != null && token.isEmpty() == false) {
                                MyApplication.sendRegistrationToServer(context, token, new JsonRequestCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        // Setting the flag here, inside the success callback, is
                                        // what stops later calls from registering again.
                                        MyApplication.saveToPreferences(context, "registrationComplete", true);
                                    }
                                    @Override
                                    public void onError(VolleyError error) {
                                    }
                                });
                            }
                        }
                    });
        }
    }
    /**
     * All three tracker methods log the same SELECT_CONTENT event and differ only in the bundle; a
     * null analytics instance is replaced by the application's default one. Here the caller's
     * label becomes the parameter name and value its value.
     */
    public static void GATracker (com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics, String label, String value) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Bundle bundle = new Bundle();
        bundle.putString(label, value);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Uses fixed parameter names item_category, label and value for the three strings.
     */
    public static void GATrackerCategory (com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics, String label, String value, String subvalue) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Bundle bundle = new Bundle();
        bundle.putString("item_category", label);
        bundle.putString("label", value);
        bundle.putString("value", subvalue);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Sends the name as a screen_name parameter on a SELECT_CONTENT event, not as a separate
     * screen-view event.
     */
    public static void GATrackerScreenname (com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics, String label) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", label);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Joins each element's string form with newlines, then trims, which removes the trailing
     * newline: ["Email taken","Bad phone"] gives "Email taken\nBad phone", and an empty array
     * gives "". The array must not be null.
     */
    public static String getErrorMessageFromServer(JSONArray errors) {
        String errorMessage = "";
        for (int i = 0; i < errors.length(); i++) {
            try {
                errorMessage += errors.get(i).toString() + "\n";
            } catch (JSONException ex) {
                ex.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(ex);
            }
        }
        return errorMessage.trim();
    }
    public static void hideKeyBoard(Activity mAcitivity) {
        // The keyboard is hidden through the focused view's window token; with nothing focused
        // there is no token, and the call does nothing.
        View view = mAcitivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mAcitivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Prefills the picker from the label's dd/MM/yyyy text and silently falls back to 1 January
     * 1990 when it does not parse (Calendar month 0 is January). A non-zero maxAge makes today
     * minus maxAge years the latest selectable date, and a non-zero minAge makes today minus
     * minAge years the earliest, so maxAge 18 with minAge 100 allows dates between 100 and 18
     * years ago. Zero leaves that side open.
     */
    public static Dialog birthdayBuilder(Context context, TextView birthDayLabel, int maxAge, int minAge) {
        String oldDate = birthDayLabel.getText().toString();
        // set current date into date picker
        Integer year = 1990;
        Integer month = 0;
        Integer dayOfMonth = 1;
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(oldDate));
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
        }
        // The selection is written back in the same dd/MM/yyyy form that the prefill parses, so
        // reopening the dialog starts at the last chosen date.
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date date = new GregorianCalendar(selectedYear, selectedMonth, selectedDay).getTime();
                String formatDate = dateFormat.format(date);
                birthDayLabel.setText(formatDate);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, mDateSetListener, year, month,dayOfMonth);
        // maxAge
        if (maxAge != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -maxAge);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }
        // minAge
        if (minAge != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -minAge);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        // The dialog is returned without being shown; the caller shows it.
        datePickerDialog.setCancelable(true);
        return datePickerDialog;
    }

    /**
     * Same as the four-argument version except that defaultYear replaces 1990 as the fallback
     * year, and a label that does not parse, including an empty one, is reported to Crashlytics.
     */
    public static Dialog birthdayBuilder(Context context, TextView birthDayLabel, int defaultYear, int maxAge, int minAge) {
        String oldDate = birthDayLabel.getText().toString();
        // set current date into date picker
        Integer year = defaultYear;
        Integer month = 0;
        Integer dayOfMonth = 1;
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(oldDate));
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }

        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date date = new GregorianCalendar(selectedYear, selectedMonth, selectedDay).getTime();
                String formatDate = dateFormat.format(date);
                birthDayLabel.setText(formatDate);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, mDateSetListener, year, month,dayOfMonth);
        // maxAge
        if (maxAge != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -maxAge);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }
        // minAge
        if (minAge != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -minAge);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        datePickerDialog.setCancelable(true);
        return datePickerDialog;
    }
    public static void getEmailApp(Context context) {
        // The message/rfc822 type limits the chooser to apps that handle e-mail; the recipient
        // comes from the support_email string resource and the body starts empty.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Help / Feedback from SurveyPortal application");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(Intent.createChooser(intent, "Send email via..."));
    }
    static int cardToPoint(int card) {
        // Multiplies by five; the floor has no effect on an integer product, so 3 cards give 15
        // points.
        return (int)Math.floor(card * 5.0);
    }
    static int pointToCash(int point) {
        // Dividing by 5.0 keeps the fraction so that ceil can round up any remainder: 7 points
        // give 2, 10 give 2, 11 give 3 and 0 gives 0.
        return (int)Math.ceil(point/5.0);
    }
    /**
     * Returns null for a null view instead of throwing, so callers must check before calling
     * show(). The text view is found by the Material snackbar_text id and coloured white.
     */
    public static Snackbar createSnackBar (View view, int message) {
        if (view != null) {
            Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            View mView = bar.getView();
            TextView mTextView = mView.findViewById(R.id.snackbar_text);
            mTextView.setTextColor(Color.WHITE);
            return bar;
        } else {
            return null;
        }
    }
    /**
     * Unlike the resource-id overload, this one does not check for a null view.
     */
    public static Snackbar createSnackBar(View view, String message) {
        Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View mView = bar.getView();
        TextView mTextView = mView.findViewById(R.id.snackbar_text);
        mTextView.setTextColor(Color.WHITE);
        return bar;
    }
    public static Calendar stringToCalendar(String dateString, String format) throws ParseException {
        // An empty string gives null; otherwise the text must match the pattern or ParseException
        // is thrown. The calendar uses the default time zone and locale.
        if ("".equals(dateString)) {
            return null;
        }
        SimpleDateFormat formatting = new SimpleDateFormat(format);
        Date date = formatting.parse(dateString);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static void setBadge(Context context, int numberOfNewSurvey) {
        // The Badge route is tried first, and the count is saved to preferences only when that
        // badging is supported and succeeds; its exceptions are reported and swallowed.
        // ShortcutBadger is then applied in every case, outside the try.
        try {
            if (Badge.isBadgingSupported(context)) {
                Badge.setBadge(context, numberOfNewSurvey);
                MyApplication.saveToPreferences(context, "numberOfNewSurvey",numberOfNewSurvey);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(ex);
        }
        ShortcutBadger.applyCount(context, numberOfNewSurvey);
    }
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, contentUri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(contentUri)) {
                // Document ids from this provider have the form volume:relative/path, so
                // "primary:Download/a.jpg" resolves to the external storage directory followed by
                // "/Download/a.jpg". Other volumes fall through, and the method returns null.
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                // TODO handle non-primary volumes
            }
            // DownloadsProvider
            else if (isDownloadsDocument(contentUri)) {

                // The downloads document id is parsed as a number and appended to the public
                // downloads content Uri; a non-numeric id throws NumberFormatException.
                final String id = DocumentsContract.getDocumentId(contentUri);
                final Uri contentUris = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id)
                );

                return getDataColumn(context, contentUris, null, null);
            }
            // MediaProvider
            else if (isMediaDocument(contentUri)) {
                // Media ids look like type:rowId. For example, "image:42" queries the images table
                // with _id = 42 and returns that row's _data column.
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUrisMedia = null;
                if ("image".equals(type)) {
                    contentUrisMedia = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUrisMedia = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUrisMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                return getDataColumn(context, contentUrisMedia, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            return getDataColumn(context, contentUri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            // File Uris already carry the path.
            return contentUri.getPath();
        }

        // Other schemes, and document Uris that match none of the three providers, give null.
        return null;
    }

    /**
     * Asks the resolver for the single _data column and returns the first row's value, or null
     * when there is no cursor or no row. The finally block closes the cursor on every path,
     * including the return from inside the try.
     */
    public static String getDataColumn (Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the cursor lacks _data instead of returning
                // -1.
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        // Compares the authority exactly; calling equals on the literal means a null authority
        // gives false instead of throwing.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *            The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *            The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    public static String getAvatarFromFileName(String fileName) {
        // Empty names and the literal text "null" give null; a null fileName throws.
        if (fileName.isEmpty() || fileName.equals("null")) {
            return null;
        }
        String avatar = "https://storage.googleapis.com/survey-portal/userfiles/file/avatar/thumb-big/" + fileName;
        Random rand = new Random();
        int randomNum = rand.nextInt();
        // Any existing ?v= suffix is cut off and a fresh random one is appended, so each call
        // produces a different URL and image loaders keyed on the URL fetch the image again. The
        // number may be negative, giving for example ?v=-123. The result is also stored under
        // Avatar for getAvatarFromLocal.
        if (avatar.indexOf("?v=") > 0) {
            avatar = avatar.substring(0, avatar.indexOf("?v="));
        }
        avatar += "?v=" + String.valueOf(randomNum);
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "Avatar", avatar);
        return avatar;
    }
    public static String getAvatarFromLocal() {
        // Gives "" when no avatar has been stored.
        String localAvatar = MyApplication.readFromPreferences(MyApplication.getAppContext(),"Avatar", "");
        if (localAvatar == null) {
            return null;
        }
        return localAvatar;
    }

    /**
     * Posts type 1 and version 226 to the server; the response's version and required fields
     * default to 0 when absent. If the server version is not above 226, onCancel runs. Otherwise
     * the dialog appears unless the user already dismissed this or a later version and the update
     * is not required: server 230 with canceledVersion 230 and required 0 calls onCancel, while
     * 231 shows the dialog again. required 1 always shows it.
     */
    public static void checkApplicationUpdate(Context context, OnUpdateDialogChoose callback) {
        HashMap<String,String> param = new HashMap<>();
        param.put("type", "1");
        param.put("version", String.valueOf(226));
        Requestor.post("https://survey-portal.example/public/api/mobile-version/check-require-version", param, context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int currentVersionInServer = contains(data, "version") ? data.getInt("version") : 0;
                    int requirement = contains(data, "required") ? data.getInt("required") : 0;
                    if (226 < currentVersionInServer) {
                        // The default of 226 means nothing has been dismissed yet, which is below
                        // any server version that reaches this branch.
                        int latestCanceledVersionApp = MyApplication.readFromPreferences(MyApplication.getAppContext(), "canceledVersion", 226);
                        if (latestCanceledVersionApp >= currentVersionInServer && requirement != 1) {
                            callback.onCancel();
                        } else {
                            showUpdateDialog(context, requirement, currentVersionInServer, callback);
                        }
                    } else {
                        callback.onCancel();
                    }
                } catch (Exception ex) {
                    // A malformed field is reported and no callback method runs; onError is empty
                    // too, so callers cannot rely on a callback always arriving.
                    ex.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(ex);
                }

            }
            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    public static boolean isTheInitalLaunch(Context context) {
        int currentVersionApp = MyApplication.readFromPreferences(context, "current_version_app", 0);
        // True only on the first call while the stored version is below 226, which includes a
        // fresh install where the default is 0. Saving 226 makes every later call return false.
        if (currentVersionApp < 226) {
            MyApplication.saveToPreferences(context, "current_version_app", 226);
            return true;
        }
        return false;
    }

    private static void showUpdateDialog(Context context, int requirement, final int newestVersion ,final OnUpdateDialogChoose callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.app_name));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // optional update
        if (requirement == 0) {
            alertDialog.setMessage(context.getString(R.string.update_message));
            alertDialog.setNegativeButton(context.getString(R.string.cancel_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing with this button records newestVersion as canceledVersion, so
                    // checkApplicationUpdate stays quiet until a newer version appears.
                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "canceledVersion", newestVersion);
                    callback.onCancel();
                }
            });
            // Cancelling with back or an outside tap only calls onCancel and records nothing, so
            // the prompt returns on the next check.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    callback.onCancel();
                }
            });
        }
        // force update
        else if (requirement == 1) {
            alertDialog.setMessage(context.getString(R.string.force_update_message));
            // Back and outside taps are ignored, so the user must choose one of the two buttons.
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(context.getString(R.string.cancel_close_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancelRequireUpdate();
                }
            });
        }
        // Added for every requirement value; what happens on update is left to the callback.
        alertDialog.setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onUpdate();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }
    /**
     * True when the stored year-month-day date is earlier than now. A date equal to today parses
     * to midnight, which is already before the current time, so it counts as due. An empty or
     * unparseable value is reported and also gives true.
     */
    public static Boolean isRequireUpdateInfo() {
        String dateString = MyApplication.readFromPreferences(MyApplication.getAppContext(),"DateReqUpdateInfo", "");
        if (dateString == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = format.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Calendar cal2 = Calendar.getInstance();
            int result = cal.compareTo(cal2);
            if (result < 0) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
        return true;
    }
    public static void checkRequireUpdateInfo(Context context, FragmentManager fragmentManager, CustomActionBar.DoneCallback callback, JsonRequestCallback extendCallback) {
        // Saves any DateReqUpdateInfo the server returns, for isRequireUpdateInfo. If the response
        // has an error field, extendCallback is not called. When that field is true and no popup
        // is already up, a blocking dialog shows the server message. Without an error field, the
        // response goes to extendCallback if one was given.
        MyApplication.checkDateRequireUpdateInfoStatic(context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (contains(data, "DateReqUpdateInfo")) {
                    try {
                        Utils.setDateUpdateInfo(data.getString("DateReqUpdateInfo"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(e);
                    }
                }
                if (contains(data, "error")) {
                    try {
                        boolean error = data.getBoolean("error");
                        if (error && !isRequirePopupShowing) {
                            String message = data.getString("message");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle(context.getString(R.string.app_name));
                            alertDialog.setIcon(R.mipmap.ic_launcher);
                            alertDialog.setMessage(message);
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The Update button puts BasicInfoFragment into fragment_outer
                                    // and adds it to the back stack, so back returns to the
                                    // previous screen; the optional done callback lets the caller
                                    // reload once the info is saved.
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    BasicInfoFragment fragment = new BasicInfoFragment();
                                    fragment.backCallback = backCallback;
                                    // reload after update basic information
                                    if (callback != null) {
                                        fragment.doneCallback = callback;
                                    }
                                    transaction.replace(R.id.fragment_outer, fragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    dialog.dismiss();
                                    isRequirePopupShowing = false;
                                }
                            });
                            alertDialog.create();
                            alertDialog.show();
                            // Set after show() and cleared only in the button handler, since the
                            // dialog cannot be cancelled any other way.
                            isRequirePopupShowing = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(e);
                    }
                } else if (extendCallback != null) {
                    extendCallback.onSuccess(data);
                }
            }
            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    public static boolean checkIsValidLogedin() {
        String token = MyApplication.readFromPreferences(MyApplication.getAppContext(), "Token", "");
        // Only checks that some token is stored, without the three-part test of isAuthenticated.
        return !token.isEmpty();
    }

    public static void checkDailyLoginBonus(Context context, FragmentManager fragmentManager, CustomActionBar.DoneCallback callback, JsonRequestCallback extendCallback) {
        // Continues only when signed in and the requestInfo preference has been stored as false;
        // its default of true makes a fresh install skip the check. Nothing happens once
        // latestDailyLoginPointDate equals today's year-month-day string.
        boolean isInitedFirebaseToken = !MyApplication.readFromPreferences(MyApplication.getAppContext(), "requestInfo", true);
        if (!checkIsValidLogedin()) {
            return;
        }
        if (!isInitedFirebaseToken) {
            return;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String currentDate = dateFormat.format(date);
        String latestDailyLoginPointDate = MyApplication.readFromPreferences(MyApplication.getAppContext(), "latestDailyLoginPointDate", "");
        Boolean loginBonusShowConfirmSaved = MyApplication.readFromPreferences(MyApplication.getAppContext(), "loginBonusShowConfirm", false);
        String loginBonusShowImagePath = MyApplication.readFromPreferences(MyApplication.getAppContext(), "loginBonusShowImagePath", "");
        Boolean isReceivedToday = latestDailyLoginPointDate.equals(currentDate);
        // login bonus popup
        if (!isReceivedToday && loginBonusShowConfirmSaved && !loginBonusShowImagePath.isEmpty()) {
            Bundle mBundle = new Bundle();
            mBundle.putString("link", "https://survey-portal.example");
            mBundle.putString("image", loginBonusShowImagePath);
            mBundle.putString("name", "name popup");
            LoginBonusPopupFragment newBonus = LoginBonusPopupFragment.newInstance();
            newBonus.setArguments(mBundle);
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state; the popup may then be lost on restore instead of the commit throwing.
            fragmentManager.beginTransaction().replace(R.id.popup, newBonus).commitAllowingStateLoss();
        } else if (!isReceivedToday) {
            // Otherwise the server decides whether to show the popup, and its image path is saved
            // whenever it answers without error.
            Requestor.get("https://survey-portal.example/public/api/user/check-daily-login-bonus", null, context, new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    if (contains(data, "error")) {
                        try {
                            if (!data.getBoolean("error")) {
                                Boolean loginBonusShowConfirm = data.getBoolean("loginBonusShowConfirm");
                                String loginBonusShowImagePath = data.getString("imagePath");
                                MyApplication.saveToPreferences(MyApplication.getAppContext(), "loginBonusShowImagePath", loginBonusShowImagePath);
                                // if server require only save to date to reject popup
                                if (!loginBonusShowConfirm && !loginBonusShowConfirmSaved) {
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "latestDailyLoginPointDate", currentDate);
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "loginBonusShowConfirm", false);
                                } else {
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "loginBonusShowConfirm", true);
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("link", "https://survey-portal.example");
                                    mBundle.putString("image", loginBonusShowImagePath);
                                    mBundle.putString("name", "name popup");
                                    LoginBonusPopupFragment newBonus = LoginBonusPopupFragment.newInstance();
                                    newBonus.setArguments(mBundle);
                                    fragmentManager.beginTransaction().replace(R.id.popup, newBonus).commitAllowingStateLoss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            crashlytics.recordException(e);
                        }
                    } else if (extendCallback != null) {
                        extendCallback.onSuccess(data);
                    }
                }
                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    public static void checkShowingPolicy(Context context) {
        String checkPolicy = MyApplication.readFromPreferences(context,"first_time_open_app", "");
        // Any stored first_time_open_app value means the policy was accepted; only an empty value
        // opens the dialog.
        if (!checkPolicy.isEmpty()) {
            return;
        }
        String url = "https://survey-portal.example/public/news/index/secure-policy";
        openShowingPolicy(context, url);
    }
    public static void openShowingPolicy(Context context, String url) {
        if (context == null) {
            return;
        }
        int resourceStringId;
        // The accept-rule URL gets its own title, and every other URL is titled as the privacy
        // policy.
        if (url.equals("https://survey-portal.example/public/register/acceptrule")) {
            resourceStringId = R.string.title_accept_rule;
        } else {
            resourceStringId = R.string.title_privacy_policy;
        }
        WebView webView = new WebView(context);
        final WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportMultipleWindows(true);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        // Not cancelable, so the read button is the only way to close the dialog.
        builderSingle.setCancelable(false);
        builderSingle.setView(webView);
        builderSingle.setTitle(resourceStringId);
        builderSingle.setPositiveButton(context.getResources().getString(R.string.title_read_policy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat df = DateFormat.getDateInstance();
                String dateString = formatter.format(new Date());
                // save 1st opening day to disable show dialog after first time
                if ("https://survey-portal.example/public/news/index/secure-policy".equals(url)) {
                    MyApplication.saveToPreferences(context,"first_time_open_app", dateString);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs listed in Keys.ARRAY_POLICY_URLS_WEBVIEW load inside the WebView, since
                // returning false lets it navigate. Any other link goes to openWebPage, and the
                // WebView stays where it is.
                List<String> policyUrls = Arrays.asList(Keys.ARRAY_POLICY_URLS_WEBVIEW);
                if (policyUrls.contains(url)) {
                    return false;
                }
                openWebPage(context, url);
                return true;
            }
        });
        // The headers from Token.getToken() plus isApp=1 go only with this first load; pages
        // reached later inside the WebView are requested without them.
        Map<String,String> customHeader = Token.getToken();
        customHeader.put("isApp", "1");
        webView.loadUrl(url, customHeader);
        builderSingle.show();
    }
    public static void openWebPage(Context context, String url) {
        // A fixed browser package is tried first. If nothing with that package can handle the
        // intent, the package is cleared and the system picks any app for ACTION_VIEW. NEW_TASK is
        // needed because the context may not be an activity.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setPackage("com.android.chrome");
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            browserIntent.setPackage(null);
            context.startActivity(browserIntent);
        }
    }

    public static EditText setEventForPassword(EditText txtPassword) {

        // An ACTION_UP within the width of the right compound drawable, measured back from the
        // field's right edge, counts as a tap on the icon. Index 2 is the right drawable in
        // getCompoundDrawables' left, top, right, bottom order, so the field must have one set.
        // Returning true consumes that tap; other touches fall through to normal handling.
        txtPassword.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (txtPassword.getRight() - txtPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Compares with the exact input-type value 129 that the else branch sets,
                        // so a field that starts with any other type is masked on its first tap.
                        if(txtPassword.getInputType() == 129) {
                            // show as plain text
                            txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                            // The hide icon shows while the text is visible and the view icon
                            // while it is masked.
                            txtPassword.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.hide, 0);
                        } else {
                            // mask as password
                            txtPassword.setInputType(129);
                            txtPassword.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.view, 0);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        return txtPassword;
    }

    public static void showCCP(EditText txt, CountryCodePicker ccp) {
        // The picker is made visible only when the whole text equals the fixed string; this
        // watcher never hides it again.
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isVietnamDefaultCode = s.toString().equals("101724020000000000");
                if (isVietnamDefaultCode) {
                    ccp.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }
    public static void logCompletedRegistrationEvent () {
        // Logs the SDK's standard completed-registration event; logRegistrationEvent logs a custom
        // event named "Registration".
        AppEventsLogger logger = AppEventsLogger.newLogger(MyApplication.getAppContext());
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }
    public static void logRegistrationEvent () {
        AppEventsLogger logger = AppEventsLogger.newLogger(MyApplication.getAppContext());
        logger.logEvent("Registration");
    }

    /**
     * Counts whole years from d1 to d2: the calendar-year difference, minus one when d2's day of
     * year is earlier than d1's. With d1 on day 100 of one year and d2 on day 99 thirty years
     * later the result is 29, and on day 100 it is 30.
     */
    public static int getYearBetweenDate(Date d2, Date d1) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        int years = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        int dayOfYear1 = c1.get(Calendar.DAY_OF_YEAR);
        int dayOfYear2 = c2.get(Calendar.DAY_OF_YEAR);
        if (dayOfYear2 < dayOfYear1) {
            years -= 1;
        }
        return years;
    }
    /**
     * Same parsing as StringToDate: null text gives null and a null pattern defaults to
     * day/month/year.
     */
    public static Date stringToDate(String string, String pattern) throws  ParseException {
        if (string == null) {
            return null;
        }
        if (pattern == null) {
            pattern = "dd/MM/yyyy";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.parse(string);
    }
    /**
     * Uses find, so the pattern only has to occur somewhere in s, and a survey handlerType is
     * found inside a longer path. The pattern is compiled on every call, and an invalid one throws
     * PatternSyntaxException.
     */
    public static boolean isMatch(String s, String pattern) {
        Pattern patt = Pattern.compile(pattern);
        Matcher matcher = patt.matcher(s);
        return matcher.find();
    }
    public static void openByBrowser(Context context, String url) {
        String token = MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(url));
        // The stored token is passed as a Token entry in a Bundle under the
        // com.android.browser.headers extra.
        Bundle headers = new Bundle();
        headers.putString("Token", token);
        intent.putExtra("com.android.browser.headers", headers);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage("com.android.chrome");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            // Chrome browser presumably not installed so allow user to choose instead
            intent.setPackage(null);
            context.startActivity(intent);
        }
    }

    /**
     * Downloads a bitmap on a background thread and places it into the given ImageView.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any others are ignored.
            String urldisplay = urls[0];
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(new URL(urldisplay).openStream());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // Any failure, such as a malformed URL or an unreachable host, yields null.
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the image.
            bmImage.setImageBitmap(result);
        }
    }
}
