/*
 * Lets a user pick a way to exchange points and confirm identity with a password, a birthday, an
 * ID number and, when the server asks for it, an ID card photo, then opens the screen for the
 * chosen method. Once the view exists, a profile request is made and account flags read from
 * preferences decide whether a blocking dialog sends the user elsewhere first. The save button
 * runs local checks, posts the confirmation, copies the returned price lists into static Keys
 * arrays, stores the confirm token, uploads the photo when required and replaces the container
 * with the method's screen. The photo goes from a permission check, through a chooser for gallery
 * or camera, into a JPEG buffer held until upload. isValidIdCard, set by an asynchronous check
 * started in onCreateView, decides whether that photo is required.
 */
package com.welnelio.yimresearch.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.ExifUtil;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingDialog;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.network.DataPart;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.MultipartRequest;
import com.welnelio.yimresearch.requestors.Requestor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form views, the picked image and the ID-card flag in instance fields shared by the
 * callbacks below; the network, permission and chooser callbacks all run later, so these fields
 * carry state from the tap through to the upload.
 */
public class PointExchangeFragment extends Fragment {
    /**
     * Shown before the confirm request and hidden by its error, failure and navigation branches;
     * its title and text are set once in onCreateView.
     */
    private LoadingDialog dialog;
    /**
     * Bound in onCreateView; checkInputsNotNull sets the password and birthday errors on these
     * EditTexts, and their focus listeners clear them.
     */
    EditText txtPassword, txtBirthday, txtIdNumber;
    /**
     * These layouts carry the errors from the confirm reply and the local ID-number error;
     * clearErrors resets all three.
     */
    TextInputLayout tilPassword, tilBirthday, tilIdNumber;
    /**
     * Both the preview of the picked photo and the tap target that starts the permission and
     * chooser flow.
     */
    ImageView imgIdCard;
    /**
     * Shared message line for errors not tied to one field; setError shows it, while clearErrors
     * and the focus listeners hide it.
     */
    TextView error;

    private final int REQUEST_GALLERY = 2;
    /**
     * Stays false until a checkValidIdCard reply says no photo is needed; while false, a photo
     * must be picked before submitting and is uploaded after the confirm step.
     */
    private boolean isValidIdCard = false;
    /**
     * Set after the first permission request, so later taps open the chooser at once, whatever the
     * user granted.
     */
    private boolean isRequestInputImagePermission = false;
    /**
     * JPEG bytes of the last decoded photo at quality 70; null means nothing usable has been
     * picked, which blocks submitting while a photo is required.
     */
    private ByteArrayOutputStream arrayOutputStream = null;
    /**
     * URI the last image was read from; checkInputsNotNull checks it together with
     * arrayOutputStream.
     */
    private Uri selectedImageUri = null;
    private Uri mImageCaptureUri;

    public PointExchangeFragment() {
        // Required empty public constructor
    }
    /**
     * Fetched once in onResume and reused for each screen event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Factory with no arguments, so the fragment gets no arguments bundle; its state comes from
     * network replies and preferences.
     */
    public static PointExchangeFragment newInstance() {

        return new PointExchangeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are reset each time the view is built again, such as on return from the back stack,
        // so a photo shown in an older view does not count as picked for this one.
        selectedImageUri = null;
        arrayOutputStream = null;

        View view = inflater.inflate(R.layout.fragment_point_exchange, container, false);
        // The status bar color only shows while the window draws system bar backgrounds and is not
        // translucent, so both flags are set before the color; onDestroy restores the translucent
        // flag and the primary dark color.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Utils.getColor(getContext(), R.color.color_greenDark));

        txtPassword = Utils.setEventForPassword(view.findViewById(R.id.point_password));
        txtBirthday = view.findViewById(R.id.point_birthday);
        txtIdNumber = view.findViewById(R.id.point_id_number);

        tilPassword = view.findViewById(R.id.til_point_password);
        tilBirthday = view.findViewById(R.id.til_point_birthday);
        tilIdNumber = view.findViewById(R.id.til_point_id_number);

        imgIdCard = view.findViewById(R.id.img_preview_id);

        error = view.findViewById(R.id.error);

        RadioGroup radioGroup = view.findViewById(R.id.point_method);
        // The save button runs the whole submit flow: it hides the keyboard, clears old errors
        // and, only when every local check passes, reads the checked radio button and passes its
        // id to handleSelectedMethod.
        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                clearErrors();
                if (checkInputsNotNull()) {
                    int idCheckedRadio = radioGroup.getCheckedRadioButtonId();
                    handleSelectedMethod(idCheckedRadio);
                }
            }
        });
        customActionBar.setBtnSaveTitle(getResources().getString(R.string.title_next));
        customActionBar.setTitle(getResources().getString(R.string.title_exchange_point));
        customActionBar.showSaveButton();
        // Listeners are attached only after every view they refer to has been bound above.
        setEventForInputs();

        // Built once per view and reused by handleSelectedMethod and onActivityResult.
        dialog = new LoadingDialog(getActivity());
        dialog.setTitle(getString(R.string.title_uploading));
        dialog.setContent(getString(R.string.button_upload_id));

        // Started after the views are bound because its reply sets the visibility of tilIdNumber
        // and imgIdCard; until that reply arrives, isValidIdCard keeps its earlier value, false on
        // a new instance, and a photo is required.
        checkValidIdCard();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the account gate once the view exists; the callback passed here does nothing, so
        // the screen simply stays open when every account check passes or the profile request
        // fails.
        initialWithPassword(new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Fetches the profile, then reads account flags from preferences and tests them in a fixed
     * order: initial user, then no phone number, then no password, then a pending ID-card request.
     * The first match shows a dialog whose cancel button pops the back stack. Only when none match
     * does callback.onSuccess receive the response, and a failed profile request goes straight to
     * callback.onError.
     */
    private void initialWithPassword(JsonRequestCallback callback) {
        Context context = getContext();
        // Taken before the asynchronous call, so the phone and password dialogs build their
        // transactions on this manager.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        MyApplication.getMeApiInfo(context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply can arrive after the fragment has been removed; returning here keeps
                // getActivity and the dialogs from running without a host.
                if (!isAdded()) return;

                // Every flag defaults to false when absent, so after the initial-user check, a
                // missing isHavePhoneNumber or isHavePassword counts as not set and leads to that
                // update dialog.
                Boolean isHavePhoneNumber = MyApplication.readFromPreferences(context, "isHavePhoneNumber", false);
                Boolean isLightUser = MyApplication.readFromPreferences(context, "isLightUser", false);
                Boolean isInitialUser = MyApplication.readFromPreferences(context, "isInitialUser", false);
                Boolean isHavePassword = MyApplication.readFromPreferences(context,
                        "isHavePassword", false);
                Boolean isRequestIDCardOCR = MyApplication.readFromPreferences(context,
                        "isRequestIDCardOCR", false);
                String rewardMessage = "";
                String actionButton = "";
                JSONObject idCardStatus;
                try {
                    idCardStatus = MyApplication.readFromPreferences(context,
                            "idCardStatus", new JSONObject("{}"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // Confirming starts FirstSurveyActivity and finishes the current activity, which
                // ends this fragment with it; the dialog is dismissed last.
                if(isInitialUser){
                    MaterialDialog forceUpdateDialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.message_notices_title)
                            .iconRes(R.mipmap.ic_launcher)
                            .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                            .content(R.string.message_exchange_initial_alert)
                            .positiveText(R.string.title_update)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent i = new Intent(getContext(), FirstSurveyActivity.class);
                                    getActivity().startActivity(i);
                                    getActivity().finish();
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(R.string.title_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    getActivity().getSupportFragmentManager().popBackStack();

                                }
                            })
                            .show();
                    // Set after show() so back presses and outside taps cannot close the dialog;
                    // the user has to choose one of its two buttons.
                    forceUpdateDialog.setCancelable(false);
                    forceUpdateDialog.setCanceledOnTouchOutside(false);
                }
                else {

                    if (!isHavePhoneNumber) {
                        MaterialDialog messeageDialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.message_notices_title)
                                .iconRes(R.mipmap.ic_launcher)
                                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                                .content(R.string.message_exchange_no_phone_alert)
                                .positiveText(R.string.title_update)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Added to the back stack, so leaving
                                        // ReviewChangeInformation comes back here; the view is
                                        // then rebuilt and the gate runs again from onViewCreated.
                                        FragmentTransaction transaction = fragmentManager.beginTransaction()
                                                .setCustomAnimations(
                                                        R.anim.slide_fade_in_right,
                                                        0,
                                                        0,
                                                        R.anim.slide_fade_out_right
                                                ).addToBackStack(null);
                                        transaction.replace(R.id.fragment_outer, new ReviewChangeInformation());
                                        transaction.commit();
                                        dialog.dismiss();
                                    }
                                })
                                .negativeText(R.string.title_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        getActivity().getSupportFragmentManager().popBackStack();

                                    }
                                })
                                .show();
                        messeageDialog.setCancelable(false);
                        messeageDialog.setCanceledOnTouchOutside(false);
                    } else if (!isHavePassword) {
                        MaterialDialog messeageDialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.message_notices_title)
                                .iconRes(R.mipmap.ic_launcher)
                                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                                .content(R.string.message_exchange_no_pass_alert)
                                .positiveText(R.string.title_update)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Same transaction as the phone-number branch, but the
                                        // replacement is ChangePasswordFragment.
                                        FragmentTransaction transaction = fragmentManager.beginTransaction()
                                                .setCustomAnimations(
                                                        R.anim.slide_fade_in_right,
                                                        0,
                                                        0,
                                                        R.anim.slide_fade_out_right
                                                ).addToBackStack(null);
                                        transaction.replace(R.id.fragment_outer, new ChangePasswordFragment());
                                        transaction.commit();
                                        dialog.dismiss();

                                    }
                                })
                                .negativeText(R.string.title_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                        messeageDialog.setCancelable(false);
                        messeageDialog.setCanceledOnTouchOutside(false);
                    } else if (isRequestIDCardOCR) {
                        // Every key is read with a strict getter, so a missing or mistyped key
                        // raises JSONException, which is rethrown unchecked. When the status is
                        // empty, rewardMessage and actionButton keep their initial values.
                        if (idCardStatus != null && idCardStatus.length() > 0) {
                            try {
                                Boolean isNoticeUpload = idCardStatus.getBoolean("isNoticeUpload");
                                String message = idCardStatus.getString("message");
                                String status = idCardStatus.getString("status");
                                String fullAnnouce = idCardStatus.getString("fullAnnouce");
                                rewardMessage = idCardStatus.getString("rewardMessage");
                                actionButton = idCardStatus.getString("actionButton");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // The text and the positive label come from the stored idCardStatus, so
                        // the saved server data decides what this dialog says.
                        MaterialDialog messeageDialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.message_notices_title)
                                .iconRes(R.mipmap.ic_launcher)
                                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                                .content(rewardMessage)
                                .positiveText(actionButton)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Opens the upload page through
                                        // MyApplication.goToPageWithAuth and then leaves this
                                        // screen by popping the back stack before dismissing the
                                        // dialog.
                                        MyApplication.goToPageWithAuth(context, "https://panel-service.example/public/user/upload-id-card");

                                        getActivity().getSupportFragmentManager().popBackStack();
                                        dialog.dismiss();
                                    }
                                })
                                .negativeText(R.string.title_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        getActivity().getSupportFragmentManager().popBackStack();

                                    }
                                })
                                .show();
                        messeageDialog.setCancelable(false);
                        messeageDialog.setCanceledOnTouchOutside(false);
                    } else {

                        // Reached only when none of the four checks matched.
                        callback.onSuccess(response);
                    }


                }
            }


            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics is looked up only once per instance, but the screen event is logged on each
        // resume, so coming back to the screen counts again.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, "screen_name", "Exchange - Select method screen");
    }

    /**
     * KEY_INPUT_IMAGE_REQUEST_CODE is the code openGallery is started with. The camera is tried first:
     * mImageCaptureUri is the MediaStore entry created before the chooser opened. If reading it
     * throws or yields no bitmap, the image is taken from the result intent instead, which is the
     * gallery path. Any exception on the camera path is swallowed so the fallback still runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        // Results with another request code, or without RESULT_OK, are ignored and leave any
        // earlier photo in place.
        if (requestCode == Keys.KEY_INPUT_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Set before the read, so selectedImageUri holds the camera URI even when
                    // decoding it fails and the gallery path runs next.
                    selectedImageUri = mImageCaptureUri;
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImageUri);
                    if(bitmap != null){
                        String fullPath = Utils.getRealPathFromURI(selectedImageUri,getActivity());
                        bitmap =  ExifUtil.rotateBitmap(fullPath, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // chọn ảnh từ thư viện
                if (bitmap == null) {
                    try {
                        selectedImageUri = data.getData();
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                        if(bitmap != null){
                            String fullPath = Utils.getRealPathFromURI(selectedImageUri,getActivity());
                            bitmap =  ExifUtil.rotateBitmap(fullPath, bitmap);
                        }
                    } catch (Exception e) {
                        // Also a result without data (no intent, no URI) gives no bitmap.
                        e.printStackTrace();
                    }
                }

                // With no image from either source, the loading dialog is closed and any earlier
                // buffer stays as it was.
                if (bitmap == null) {
                    dialog.hideDialog();
                    return;
                }

                // A new buffer replaces the previous photo's bytes; quality 70 on the 0 to 100
                // JPEG scale gives a smaller upload than quality 100 would.
                arrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, arrayOutputStream);

                imgIdCard.setVisibility(View.VISIBLE);
                imgIdCard.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The chooser opens whatever the grant results are; openGallery checks camera permission
        // again and offers only the gallery when it was refused.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Keys.KEY_INPUT_IMAGE_REQUEST_CODE) {
            openGallery(Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the fragment itself is destroyed, not when only its view is removed by a
        // back-stack replace, so the window keeps this screen's status bar while a later screen
        // sits on top.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Utils.getColor(getContext(), R.color.colorPrimaryDark));
        Utils.hideKeyBoard(getActivity());
    }

    /**
     * Maps the checked radio button id to a Keys method constant, posts the credentials to confirm
     * the account and, on success, stores prices and the token, uploads the photo when needed and
     * opens the method's screen. With no button checked, getCheckedRadioButtonId gives -1, which
     * matches no case and leaves the method at 0.
     */
    private void handleSelectedMethod(int id) {
        int exchangeMethod = 0;
        switch (id) {
            case R.id.phone_card:
                exchangeMethod = Keys.KEY_PHONECARD;
                break;
            case R.id.paypal:
                exchangeMethod = Keys.KEY_PAYPAL;
                break;
            case R.id.line:
                exchangeMethod = Keys.KEY_LINE;
                break;
            case R.id.egv:
                exchangeMethod = Keys.KEY_EGV;
                break;
            case R.id.robinson:
                exchangeMethod = Keys.KEY_ROBINSON;
                break;
            case R.id.central:
                exchangeMethod = Keys.KEY_CENTRAL;
                break;
            case R.id.cashcard:
                exchangeMethod = Keys.KEY_CASHCARD;
                break;
            case R.id.shopee:
                exchangeMethod = Keys.KEY_SHOPEE;
                break;
            case R.id.wallet:
                exchangeMethod = Keys.KEY_WALLET;
                break;
            case R.id.lazada:
                exchangeMethod = Keys.KEY_LAZADA;
                break;
            case R.id.donation:
                exchangeMethod = Keys.KEY_DONATION;
                break;
        }
        final int finalExchangeMethod = exchangeMethod;

        HashMap<String, String> map = new HashMap<>();
        // Values go out as typed, without the trim checkInputsNotNull applied, so surrounding
        // spaces reach the server.
        String password = txtPassword.getText().toString();
        String birthday = txtBirthday.getText().toString();

        map.put("password", password);
        map.put("birthday", birthday);
        map.put("method", String.valueOf(exchangeMethod));
        // idCardNumber is put in the map whatever isValidIdCard holds.
        map.put("idCardNumber", txtIdNumber.getText().toString());
        if (isValidIdCard) {
            map.put("idCardNumber", txtIdNumber.getText().toString());
        }


        // The dialog is shown before posting; the error branch, onError and the navigation steps
        // below hide it.
        dialog.showDialog();
        clearErrors();
        Requestor.post("https://panel-service.example/public/api/point/confirm-account", map, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;

                // An error reply marks one field, checked in the order birthday, password,
                // fileIDCard, then the shared line; for example, a reply holding both birthday and
                // password keys shows only the birthday error.
                if (Utils.contains(response, "error") && response.optBoolean("error")) {
                    dialog.hideDialog();
                    if (Utils.contains(response, "birthday")) {
                        tilBirthday.setError(getString(R.string.message_wrong_birthday));
                    } else if (Utils.contains(response, "password")) {
                        tilPassword.setError(getString(R.string.message_wrong_password));
                    } else if (Utils.contains(response, "fileIDCard")) {
                        String strMsg = response.optString("message");
                        tilIdNumber.setError(strMsg);
                    } else {
                        String msg = response.optString("message");
                        setError(msg);
                    }
                    return;
                }

                // confirmToken becomes empty text when absent; it is saved to preferences below
                // before any upload or navigation.
                String tokenConfirm = response.optString("confirmToken");
                JSONObject dataMethod = response.optJSONObject("dataPrices");

                // Each method's price list replaces its static Keys array only when the reply
                // holds that key; a missing key leaves the array from an earlier reply, and the
                // values outlast this fragment.
                JSONArray arrayPayPal = dataMethod.optJSONArray("paypal");
                JSONArray arrayTrueMoney = dataMethod.optJSONArray("truemoney");
                JSONArray arrayTrueMoneyWallet = dataMethod.optJSONArray("truemoneyWallet");
                JSONArray arrayAIS12Call = dataMethod.optJSONArray("ais12call");
                JSONArray arrayLine = dataMethod.optJSONArray("line");
                JSONArray arrayShopeeSiteWide = dataMethod.optJSONArray("shopeeSiteWide");
                JSONArray arrayShopeeMall = dataMethod.optJSONArray("shopeeMall");
                JSONArray arrayLazada = dataMethod.optJSONArray("lazada");
                JSONArray arrayDonation = dataMethod.optJSONArray("donation");

                int temp;
                if (arrayPayPal != null) {
                    temp = arrayPayPal.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_CARD_PAYPAL);
                    Keys.POINT_CARD_PAYPAL = new int[temp];
                    // Entries that cannot be read as numbers stay 0 and are recorded to
                    // Crashlytics; for example, [100, "x", 300] gives {100, 0, 300}, while a
                    // numeric string such as "200" is read as 200.
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_CARD_PAYPAL[i] = arrayPayPal.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayTrueMoney != null) {
                    temp = arrayTrueMoney.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_CASHCARD_TRUE);
                    Keys.POINT_CASHCARD_TRUE = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_CASHCARD_TRUE[i] = arrayTrueMoney.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayTrueMoneyWallet != null) {
                    temp = arrayTrueMoneyWallet.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_CASHCARD_TRUE);
                    Keys.POINT_WALLET_TRUE = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_WALLET_TRUE[i] = arrayTrueMoneyWallet.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayAIS12Call != null) {
                    temp = arrayAIS12Call.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_CASHCARD_AIS);
                    Keys.POINT_CASHCARD_AIS = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_CASHCARD_AIS[i] = arrayAIS12Call.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayLine != null) {
                    temp = arrayLine.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_LINE);
                    Keys.POINT_LINE = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_LINE[i] = arrayLine.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayShopeeSiteWide != null) {
                    temp = arrayShopeeSiteWide.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_SHOPEE_SITEWIDE);
                    Keys.POINT_SHOPEE_SITEWIDE = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_SHOPEE_SITEWIDE[i] = arrayShopeeSiteWide.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayShopeeMall != null) {
                    temp = arrayShopeeMall.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_SHOPEE_MALL);
                    Keys.POINT_SHOPEE_MALL = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_SHOPEE_MALL[i] = arrayShopeeMall.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayLazada != null) {
                    temp = arrayLazada.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_LAZADA);
                    Keys.POINT_LAZADA = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_LAZADA[i] = arrayLazada.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (arrayDonation != null) {
                    temp = arrayDonation.length();
                    Log.d("TAG", "onSuccess: "+Keys.POINT_DONATION);
                    Keys.POINT_DONATION = new int[temp];
                    for (int i = 0; i < temp; i++) {
                        try {
                            Keys.POINT_DONATION[i] = arrayDonation.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                // Saved with the application context, so the save does not depend on this fragment
                // still being attached.
                MyApplication.saveToPreferences(MyApplication.getAppContext(), "confirmToken", tokenConfirm);

                // Without a valid ID card, the photo is uploaded first and the next screen opens
                // only after the upload reports success; an upload error shows on the shared line
                // and keeps the user here.
                if (!isValidIdCard) {
                    submitIdCard(new SubmitIdCallback() {
                        @Override
                        public void onSuccess() {
                            nextFragment(finalExchangeMethod);
                            dialog.hideDialog();
                        }

                        @Override
                        public void onError(String message) {
                            setError(message);
                            dialog.hideDialog();
                        }
                    });
                } else {
                    nextFragment(finalExchangeMethod);
                    dialog.hideDialog();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request only closes the dialog, without showing any message.
                dialog.hideDialog();
            }
        });

    }

    /**
     * Uploads the buffered JPEG as the fileIDCard part, so arrayOutputStream must be set;
     * checkInputsNotNull requires it before the confirm step while isValidIdCard is false.
     */
    private void submitIdCard(SubmitIdCallback callback) {

        HashMap<String, DataPart> params = new HashMap<>();
        // The file name joins a fixed prefix, the user name and .jpg; a user name of abc gives
        // id_cardabc.jpg.
        DataPart dataPart = new DataPart("id_card" + Utils.getUserName() + ".jpg", arrayOutputStream.toByteArray(), "image/jpeg");
        params.put("fileIDCard", dataPart);

        MultipartRequest.uploadImage("https://panel-service.example/public/api/point/confirm-idcard", null, params, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A reply without an error key counts as success, since optBoolean defaults to
                // false.
                if (!result.optBoolean("error")) {
                    callback.onSuccess();
                } else {
                    String msg = result.optString("message");
                    callback.onError(msg);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // VolleyError.getMessage can return null, in which case setError shows empty text.
                callback.onError(error.getMessage());
            }
        });
    }

    private void setError(String m) {
        error.setText(m);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the three layout errors and hides the shared line; the EditText errors set by
     * checkInputsNotNull are cleared by the focus listeners instead.
     */
    void clearErrors() {
        tilBirthday.setError(null);
        tilPassword.setError(null);
        try {
            tilIdNumber.setError(null);
        } catch (Exception e) {
        }
        error.setVisibility(View.GONE);
    }

    /**
     * Runs every check without stopping early, so all missing fields show their errors at once.
     * Values are trimmed, so input made only of spaces counts as empty. The photo is required only
     * while isValidIdCard is false, and both the URI and the JPEG buffer must exist; the buffer is
     * set only after onActivityResult decodes an image.
     */
    private boolean checkInputsNotNull() {
        String birthday = txtBirthday.getText().toString().trim();
        String password = txtPassword.getText().toString().trim();
        String idNumber = txtIdNumber.getText().toString().trim();
        boolean valid = true;
        if (password.equals("")) {
            txtPassword.setError(getString(R.string.message_enter_password));
            valid = false;
        }

        if (birthday.equals("")) {
            txtBirthday.setError(getString(R.string.message_error_birthday));
            valid = false;
        }

        if (idNumber.equals("")) {
            tilIdNumber.setError(getString(R.string.error_required_id_number));
            valid = false;
        }

        if (!isValidIdCard) {
            if (selectedImageUri == null || arrayOutputStream == null) {
                valid = false;
                setError(getString(R.string.error_require_upload_id));
            }
        }

        return valid;
    }

    private void setEventForInputs() {
        // Leaving a field clears its own error and the shared line, so stale messages go away as
        // the user moves on.
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    txtPassword.setError(null);
                    error.setVisibility(View.GONE);
                }
            }
        });
        txtBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    txtBirthday.setError(null);
                    error.setVisibility(View.GONE);
                } else {
                    // Gaining focus hides the keyboard and opens the dialog built by
                    // Utils.birthdayBuilder for this field.
                    Utils.hideKeyBoard(getActivity());
                    Utils.birthdayBuilder(getActivity(), txtBirthday, 0, 0).show();
                }
            }
        });
        txtIdNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    txtIdNumber.setError(null);
                    error.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the preview hides the shared line and starts the permission check that leads to
        // the chooser.
        imgIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error.setVisibility(View.GONE);
                showOptionUploadImage();
            }
        });

    }

    /**
     * Replaces the container with the screen for the given Keys method and adds the step to the
     * back stack, so back returns here; several methods share one screen, and each screen gets the
     * method value through newInstance.
     */
    private void nextFragment(int method) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_fade_in_right,
                0,
                0,
                R.anim.slide_fade_out_right
        ).addToBackStack(null);
        switch (method) {
            case Keys.KEY_PHONECARD:
            case Keys.KEY_LINE:
                transaction.replace(R.id.fragment_outer, PointCardLineFragment.newInstance(method));
                break;
            case Keys.KEY_SHOPEE:
                transaction.replace(R.id.fragment_outer, PointShopeeFragment.newInstance(method));
                break;
            case Keys.KEY_LAZADA:
                transaction.replace(R.id.fragment_outer, PointLazadaFragment.newInstance(method));
                break;
            case Keys.KEY_PAYPAL:
            case Keys.KEY_CASHCARD:
                transaction.replace(R.id.fragment_outer, PointPaypalCashCardFragment.newInstance(method));
                break;
            case Keys.KEY_ROBINSON:
            case Keys.KEY_CENTRAL:
            case Keys.KEY_EGV:
                transaction.replace(R.id.fragment_outer, PointWithAddressFragment.newInstance(method));
                break;
            case Keys.KEY_DONATION:
                transaction.replace(R.id.fragment_outer, PointDonationFragment.newInstance(method));
                break;
            case Keys.KEY_WALLET:
                transaction.replace(R.id.fragment_outer, PointTrueMoneyWalletFragment.newInstance(method));
                break;
        }
        transaction.commit();
    }

    /**
     * Checks the camera, read-storage and write-storage grants, stores them in MyApplication's
     * static flags and requests only the missing ones. For example, with the camera granted and
     * both storage grants missing, the request holds READ_EXTERNAL_STORAGE then
     * WRITE_EXTERNAL_STORAGE. After that first request, isRequestInputImagePermission sends each
     * later tap straight to openGallery.
     */
    private void showOptionUploadImage() {
        MyApplication.grantedCameraPermission = ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        MyApplication.grantedReadStoragePermission = ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        MyApplication.grantedWriteStoragePermission = ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        ArrayList<String> permissions = new ArrayList<>();
        if (!MyApplication.grantedCameraPermission) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!MyApplication.grantedReadStoragePermission) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!MyApplication.grantedWriteStoragePermission) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissions.size() == 0 || isRequestInputImagePermission) {
            openGallery(Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
        } else {
            String[] permissionStringArr = new String[permissions.size()];
            permissions.toArray(permissionStringArr);
            requestPermissions(permissionStringArr, Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
            isRequestInputImagePermission = true;
        }
    }

    /**
     * A fresh, empty MediaStore entry is inserted each time the chooser opens, and its URI is kept
     * in mImageCaptureUri for onActivityResult. The gallery pick is the main intent, and the
     * camera is offered as an extra choice only when camera permission is granted and the entry
     * could be made.
     */
    private void openGallery(int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // insert gives the new row's content URI, or null if the provider could not add it;
            // either result is put into EXTRA_OUTPUT below.
            mImageCaptureUri = getActivity().getContentResolver().
                    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (SecurityException e) {
            // Before Android 10 the entry needs the storage grant; without it no camera is offered.
            mImageCaptureUri = null;
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // Camera permission is read again here, since this can run right after the permission
        // dialog changed it.
        MyApplication.grantedCameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        Intent[] intentArray;
        if (MyApplication.grantedCameraPermission && mImageCaptureUri != null) {
            intentArray = new Intent[]{cameraIntent};
        } else {
            intentArray = new Intent[0];
        }
        // The gallery pick is the chooser's main target; EXTRA_INITIAL_INTENTS adds the camera
        // only when the array holds it, and an empty array leaves just the gallery targets.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * Asks the server whether an ID card photo is still required and sets isValidIdCard and the
     * photo preview's visibility from the reply.
     */
    public void checkValidIdCard() {

        Requestor.get("https://panel-service.example/public/api/point/check-id-card", null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // nếu đã upload ảnh -> Không yêu cầu + không cần hiển thị
                isValidIdCard = !response.optBoolean("isRequestIDCard");

                // A reply without isRequestIDCard reads as false, so isValidIdCard becomes true
                // and no photo is asked for; {"isRequestIDCard": true} makes it false and shows
                // the preview. The ID-number layout is shown in both cases, so only the photo's
                // visibility depends on the reply.
                if (isValidIdCard) {
                    tilIdNumber.setVisibility(View.VISIBLE);
                    imgIdCard.setVisibility(View.GONE);
                } else {
                    tilIdNumber.setVisibility(View.VISIBLE);
                    imgIdCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On failure isValidIdCard keeps its earlier value, false until some reply has set
                // it, so the photo stays required.
                error.printStackTrace();
            }
        });
    }

    /**
     * Reports the upload's two outcomes back to handleSelectedMethod, which opens the next screen
     * on success or shows the message on error.
     */
    private interface SubmitIdCallback {
        void onSuccess();

        void onError(String msg);
    }
}
