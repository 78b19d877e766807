/*
 * Shows the signed-in user's profile and lets the user replace their avatar. After the view
 * exists, getUserDetails fills the layout from the "me" API. Empty fields get an update label that
 * opens FirstSurveyActivity and finishes the host. An unverified email row becomes tappable to
 * request a verification mail. Tapping the avatar checks permissions, asks for missing ones, then
 * opens a gallery/camera chooser; onActivityResult decodes, compresses and uploads the image and
 * shows the returned URL. One LoadingDialog, created in onCreate and nulled in onDetach, covers
 * the load, upload and verify flows.
 */
package com.welnelio.yimresearch.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.extras.ExifUtil;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingDialog;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.network.DataPart;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoadImage;
import com.welnelio.yimresearch.requestors.MultipartRequest;
import com.welnelio.yimresearch.requestors.Requestor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Fetched lazily from MyApplication in onResume, so it is null until the first resume.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Root of the inflated layout; getUserDetails looks up its child views here when the API
     * answers, so it must be set before that call, which onActivityCreated ensures.
     */
    private View view;
    /**
     * Cached on first use by openFragment from the host activity's support fragment manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Package-private view reference; getUserDetails declares a local String with the same name,
     * which is why it writes ProfileFragment.this.avatar there.
     */
    CircularImageView avatar;
    /**
     * Replaced with a fresh MediaStore row by each openGallery call. onActivityResult reads from
     * it first and falls back to the returned intent's data when it yields no bitmap.
     */
    private Uri mImageCaptureUri;
    /**
     * Shared progress dialog; shown in onCreate and hidden by whichever callback finishes. Set to
     * null in onDetach, which is why the profile-load callbacks check for null.
     */
    private LoadingDialog dialog;
    /**
     * Becomes true after the first permission request. From then on showOptionUploadImage opens
     * the chooser directly, so missing permissions are requested at most once per fragment
     * instance.
     */
    private boolean isRequestInputImagePermission = false;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; nothing here reads it.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Enabling the options menu makes onCreateOptionsMenu run. The dialog is shown before the view
     * exists so it covers the profile load started in onActivityCreated.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dialog = new LoadingDialog(getActivity());
        dialog.showDialog();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The support notice ends with a tappable email address, built below.
        final TextView infoSupport = view.findViewById(R.id.info_support);
        avatar = view.findViewById(R.id.info_avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showOptionUploadImage();
            }
        });

        // The email is appended after a space so indexOf can locate it. For a notice "Contact" and
        // email "a@b", the text is "Contact a@b" and the span runs from index 8 to 11.
        final String fullStuff = getString(R.string.message_notice) + " " + getString(R.string.support_email);
        final SpannableString spannableString = new SpannableString(fullStuff);

        // Tapping opens an email app through Utils; the link is drawn in color_info without the
        // default underline.
        ClickableSpan theClickableSpan = new ClickableSpan() {
            @Override public void onClick(View widget) {
                Utils.getEmailApp(getActivity());
            }

            @Override public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Utils.getColor(getContext(), R.color.color_info));
                ds.setUnderlineText(false);
            }
        };

        // The span ends at the full length, so it covers exactly the appended email. indexOf
        // returns the first match, so the email text must not also appear inside the notice.
        spannableString.setSpan(theClickableSpan, fullStuff.indexOf(getString(R.string.support_email)), fullStuff.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoSupport.setText(spannableString);
        // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan; the
        // transparent highlight removes the pressed background.
        infoSupport.setMovementMethod(LinkMovementMethod.getInstance());
        infoSupport.setHighlightColor(Color.TRANSPARENT);

        return view;
    }

    /**
     * Logs the screen view on every resume, not just on first display.
     */
    @Override public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Profile - Index screen");
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // isAdded guards the request, which needs a Context and later the inflated view.
        if (isAdded()) {
            getUserDetails();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the chooser whatever the grant result is, unless the request was interrupted
        // (empty arrays). openGallery rechecks CAMERA itself and leaves out the camera option when
        // it is missing.
        if (requestCode == Keys.KEY_INPUT_IMAGE_REQUEST_CODE && grantResults.length > 0) {
            openGallery(Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
        }
    }

    /**
     * Catches SendIntentException so callers of this override never have to handle it; the failure
     * is only printed.
     */
    @Override public void startIntentSenderForResult(IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, @Nullable Bundle options) {
        try {
            super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the image request code with RESULT_OK. A cancelled chooser or other codes
        // do nothing.
        if ((requestCode == Keys.KEY_INPUT_IMAGE_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            dialog.setTitle(getString(R.string.title_uploading));
            dialog.setContent(getString(R.string.uploading_image));
            dialog.showDialog();
            String url = "https://research-app.example/public/user/ajax-media";
            Bitmap imageBitmap = null;

            try {
                // Tries the camera output uri first. Catching Exception covers decode failures and
                // a missing row, leaving imageBitmap null for the fallback.
                Uri uri = mImageCaptureUri;
                imageBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                if (imageBitmap != null){
                    // The bitmap goes through ExifUtil.rotateBitmap together with the file path
                    // that Utils resolves from the uri.
                    imageBitmap = ExifUtil.rotateBitmap(Utils.getRealPathFromURI(uri, getActivity()), imageBitmap);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Falls back to the uri returned by the picker when the capture uri produced nothing.
            if (imageBitmap == null) {
                try {
                    Uri uri = data.getData();
                    imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    if (imageBitmap != null) {
                        imageBitmap = ExifUtil.rotateBitmap(Utils.getRealPathFromURI(uri, getActivity()), imageBitmap);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // With no bitmap from either source, the dialog is hidden and nothing is uploaded.
            if (imageBitmap == null) {
                dialog.hideDialog();
                return;
            }

            // Compress the bitmap to JPEG bytes
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 70 of 100, held in memory for the multipart body.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);

            // Create MultipartRequest and do the upload image
            HashMap<String, DataPart> mapImage = new HashMap<>();
            // Sent under form field "avatar" with filename file_avatar.jpg and type image/jpeg.
            DataPart image = new DataPart("file_avatar.jpg",  byteArrayOutputStream.toByteArray(), "image/jpeg");
            mapImage.put("avatar", image);

            MultipartRequest.uploadImage(url, null, mapImage, new JsonRequestCallback() {
                @Override public void onSuccess(JSONObject data) {
                    dialog.hideDialog();

                    // Only a response whose "success" is true updates the UI; otherwise the dialog
                    // simply closes.
                    if (data.optBoolean("success")) {
                        CircularImageView navAvatar;
                        // Appending a random int makes the URL string differ on each upload, e.g.
                        // "…/x.jpg?v=-8421". nextInt can be negative, so a minus sign may appear.
                        final String imagePath = data.optString("large") + "?v=" + new Random().nextInt();
                        LoadImage.load(imagePath, avatar, R.drawable.no_image);

                        // Persisted under "Avatar" so the new URL survives beyond this screen.
                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "Avatar", imagePath);
                        // The drawer avatar belongs to the host activity and may be absent, hence
                        // the null check before loading.
                        navAvatar = getActivity().findViewById(R.id.nav_avatar);

                        if (navAvatar != null) LoadImage.load(imagePath, navAvatar, R.drawable.no_image);
                    }
                }

                // Upload failures are only printed; the user sees the dialog close without a
                // message.
                @Override public void onError(VolleyError error) {
                    error.printStackTrace();
                    dialog.hideDialog();
                }
            });
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile, menu);
    }

    /**
     * Only the two profile items are handled here; other items go to super.
     */
    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Fragment fragment = null;

        if (item.getItemId() == R.id.mn_change_information) {
            fragment = new BasicInfoFragment();
            // For an initial user, an alert is shown and false is returned, so the
            // BasicInfoFragment created above is discarded and the item is not consumed.
            if(determineShowingAlertPopupWhenOpenSurvey()) return false;

        } else if (item.getItemId() == R.id.mn_reset_pass) {
            fragment = new ChangePasswordFragment();
        }

        if (fragment != null) {
            return openFragment(fragment);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the activity's fragment_outer container and adds the change to the back stack, so
     * Back returns to the profile. Only enter and pop-exit animate (the zeros disable exit and
     * pop-enter). Always returns true, consuming the menu item.
     */
    private boolean openFragment(Fragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getActivity().getSupportFragmentManager();
        }

        // Add animation slide in
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                .addToBackStack(null);

        fragmentTransaction.replace(R.id.fragment_outer, fragment);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * Only the runtime class of the passed instance is used to build an explicit intent; the host
     * activity is then finished. Any exception, such as a detached fragment, makes it return
     * false.
     */
    private boolean openActivity(AppCompatActivity activity) {
        try {
            Intent intent = new Intent(getContext(), activity.getClass());
            getActivity().startActivity(intent);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Loads account data and fills the profile views. Every getX call happens before any view is
     * written, so a missing required key or an unparsable birthday skips all view updates. In
     * either case the dialog is hidden at the end.
     */
    private void getUserDetails() {
        MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
            @Override public void onSuccess(JSONObject data) {
                String fullName, userName, email, avatar, cellPhoneNumber = "", gender, birthday;
                // Converts the API's date to display form, e.g. "1990-05-17" becomes "17/05/1990".
                DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat destFormat = new SimpleDateFormat("dd/MM/yyyy");
                TextView _fullName, _userName, _email, _cellPhone, _gender, _birthday;
                boolean isHavePhoneNumber, isLightUser, isInitialUser, isValidatedEmail, hasMembership;
                int iGender;
                ImageView notVerifyEmailIcon;
                TextView notVerifyEmailMessage;

                try {
                    // Only FullName may be absent; UserName, Email, the five flags, Birthday and
                    // Gender are required and throw JSONException when missing.
                    fullName = data.optString("FullName");// Returns an empty string if there is no mapping, no exception
                    userName = data.getString("UserName");
                    email = data.getString("Email");
                    isHavePhoneNumber = data.getBoolean("isHavePhoneNumber");
                    isLightUser = data.getBoolean("isLightUser");
                    isInitialUser = data.getBoolean("isInitialUser");
                    isValidatedEmail = data.getBoolean("isValidatedEmail");
                    hasMembership = data.getBoolean("isMembership");

                    // The phone is read only when the flag is set; otherwise it stays "" and is
                    // shown as the update label.
                    if (isHavePhoneNumber) {
                        cellPhoneNumber = data.getString("CellPhoneNumber");
                    }

                    birthday = data.getString("Birthday");
                    iGender = data.getInt("Gender");
                    // The avatar URL comes from local storage, not from this response, so a
                    // freshly uploaded image shows up here.
                    avatar = Utils.getAvatarFromLocal();

                    // 0 maps to male, 1 to female, any other value to unknown. -1 is additionally
                    // replaced by the update label further down.
                    if (iGender == 0) {
                        gender = getResources().getString(R.string.gender_male);
                    } else if (iGender == 1) {
                        gender = getResources().getString(R.string.gender_female);
                    } else {
                        gender = getResources().getString(R.string.gender_unknown);
                    }

                    // SimpleDateFormat is lenient by default, so the placeholder "0000-00-00"
                    // still parses into some date. That is why the placeholder is detected later
                    // by comparing the raw JSON string.
                    birthday = destFormat.format(sourceFormat.parse(birthday));

                    // Get views
                    _fullName = view.findViewById(R.id.info_fullname);
                    _userName = view.findViewById(R.id.info_username);
                    _email = view.findViewById(R.id.info_email);
                    notVerifyEmailIcon = view.findViewById(R.id.ic_notverify_email);
                    notVerifyEmailMessage = view.findViewById(R.id.message_notverify_email);
                    _cellPhone = view.findViewById(R.id.info_tel);
                    _gender = view.findViewById(R.id.info_gender);
                    _birthday = view.findViewById(R.id.info_birthday);

                    LoadImage.load(avatar, ProfileFragment.this.avatar, R.drawable.no_image);
                    _fullName.setText(fullName);
                    // An empty name becomes a tappable update label. Tapping opens
                    // FirstSurveyActivity and finishes the current activity through openActivity.
                    if (fullName.isEmpty()) {
                        _fullName.setText(getString(R.string.title_update));
                        _fullName.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                openActivity(new FirstSurveyActivity());
                            }
                        });
                    }

                    _userName.setText(userName);
                    if (userName.isEmpty()) {
                        _userName.setText(getString(R.string.title_update));
                        _userName.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                openActivity(new FirstSurveyActivity());
                            }
                        });
                    }

                    _email.setText(email);
                    _cellPhone.setText(cellPhoneNumber);
                    if (cellPhoneNumber.isEmpty()) {
                        _cellPhone.setText(getString(R.string.title_update));
                        _cellPhone.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                openActivity(new FirstSurveyActivity());
                            }
                        });
                    }

                    _gender.setText(gender);
                    if (iGender == -1) {
                        _gender.setText(getString(R.string.title_update));
                        _gender.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                openActivity(new FirstSurveyActivity());
                            }
                        });
                    }

                    _birthday.setText(birthday);
                    // The raw string is compared because the parsed and reformatted value no
                    // longer shows the placeholder.
                    if (data.getString("Birthday").equals("0000-00-00")) {
                        _birthday.setText(getString(R.string.title_update));
                        _birthday.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                openActivity(new FirstSurveyActivity());
                            }
                        });
                    }

                    // An unverified email shows the warning icon and message and makes the whole
                    // email row request a verification mail.
                    if (! isValidatedEmail) {
                        notVerifyEmailIcon.setVisibility(View.VISIBLE);
                        notVerifyEmailMessage.setVisibility(View.VISIBLE);

                        LinearLayout emailWrapper = view.findViewById(R.id.profile_email_layout);
                        emailWrapper.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // Request a verification email.
                                dialog.showDialog();

                                // Each tap sends a new GET request; the shared dialog covers it.
                                Requestor.get("https://research-app.example/public/api/user/verify-email", null, getContext(), new JsonRequestCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        dialog.hideDialog();
                                        try {
                                            // Have error
                                            if (Utils.contains(data, "error") && data.getBoolean("error")) {
                                                String errMsg = data.getString("message");
                                                Utils.createSnackBar(getActivity().getWindow().getDecorView().getRootView(), errMsg).show();

                                            } else {
                                                // The local isValidatedEmail flag is set to true as
                                                // soon as the request succeeds, before the user
                                                // opens the mail.
                                                MyApplication.saveToPreferences(MyApplication.getAppContext(), "isValidatedEmail", true);
                                                final String message = getString(R.string.message_check_mail_box);
                                                Utils.createSnackBar(getActivity().getWindow().getDecorView().getRootView(), message).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                    @Override public void onError(VolleyError error) {
                                        dialog.hideDialog();
                                        Utils.createSnackBar(getActivity().getWindow().getDecorView().getRootView(), getString(R.string.error_unexpected)).show();
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Reached for a missing required key or a bad birthday; the exception is also
                    // sent to Crashlytics.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (ParseException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Runs after success and after caught exceptions alike. The null check covers a
                // response that arrives after onDetach has cleared the dialog.
                if (dialog != null) {
                    dialog.hideDialog();
                }
            }

            @Override public void onError(VolleyError error) {
                if (dialog != null) {
                    dialog.hideDialog();
                }
            }
        });
    }

    /**
     * Refreshes the three static permission flags in MyApplication and collects the missing
     * permissions. For example, with camera granted and both storage permissions missing, two
     * permissions are requested.
     */
    private void showOptionUploadImage() {
        MyApplication.grantedCameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        MyApplication.grantedReadStoragePermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ;
        MyApplication.grantedWriteStoragePermission = ActivityCompat.checkSelfPermission(getContext(),  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        List<String> requestPermissions = new ArrayList<>();

        if (! MyApplication.grantedCameraPermission) {
            requestPermissions.add(Manifest.permission.CAMERA);
        }

        if (! MyApplication.grantedReadStoragePermission) {
            requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (! MyApplication.grantedWriteStoragePermission) {
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Opens the chooser when nothing is missing or a request was already made; otherwise it
        // requests the missing set, and onRequestPermissionsResult opens the chooser afterwards.
        if (requestPermissions.size() == 0 || isRequestInputImagePermission) {
            openGallery(Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
        } else {
            // Open request permission
            String []permissions = new String[requestPermissions.size()];
            requestPermissions.toArray(permissions);
            requestPermissions(permissions, Keys.KEY_INPUT_IMAGE_REQUEST_CODE);
            isRequestInputImagePermission = true;
        }
    }

    /**
     * Inserts a new, empty MediaStore image row on every call, even if the user then picks an
     * existing image. The capture intent writes its photo to that row.
     */
    private void openGallery(int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mImageCaptureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");

        // CAMERA is rechecked here, so the capture option appears only while that permission is
        // granted; without it the chooser offers picking alone.
        MyApplication.grantedCameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Intent[] extraIntents = MyApplication.grantedCameraPermission ? new Intent[]{intent} : new Intent[0];

        // The pick intent is the chooser's main target and the capture intent is offered as an
        // extra initial option.
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivityForResult(chooser, requestCode);
    }

    /**
     * Clearing the dialog reference lets late callbacks that check for null skip it.
     */
    @Override public void onDetach() {
        super.onDetach();
        this.dialog = null;
    }

    /**
     * Returns true whenever the alert is shown, no matter which button is pressed later, because
     * the dialog is non-blocking. A missing isInitialUser preference defaults to true, so an
     * unknown state counts as an initial user.
     */
    public boolean determineShowingAlertPopupWhenOpenSurvey() {  // if return true -> show alert
        boolean isInitialUser = MyApplication.readFromPreferences(getContext(), "isInitialUser", true);

        if(isInitialUser){
            // init and show alert dialog
            String message = getString(R.string.message_request_initial_alert);

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.message_notices_title)
                    .iconRes(R.mipmap.ic_launcher)
                    .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                    .content(message)
                    .positiveText(R.string.title_update)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Update leaves the profile for FirstSurveyActivity and finishes the
                            // host activity, as openActivity does.
                            Intent intent = new Intent(getContext(), FirstSurveyActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.title_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }

        return false;
    }
}
