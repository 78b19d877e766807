/*
 * Lets the user give points to one of two causes: one radio group picks the cause, a second picks
 * the amount, and the pair is posted to the exchange endpoint. Picking a cause stores its index in
 * selectedType and reruns the membership check. That check clears the amount group, applies any
 * member discount to the labels from Keys and rebuilds the amount buttons. Cause buttons use ids 0
 * and 1, which index DONATION and DONATION_TAGS alike, while amount buttons use the point amount
 * as id. Save checks both groups before sending the tag and amount. Two notes under the form open
 * their donation pages in a full-screen web view dialog.
 */
package com.welnelio.yimresearch.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingDialog;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PointDonationFragment extends Fragment {

    private static final String ARG_METHOD = "exchangeMethod";
    /**
     * Labels of the cause buttons; the index of each label is its button id.
     */
    private final String[] DONATION = {"บริจาคเพื่อศิริราชมูลนิธิ", "บริจาคเพื่อมูลนิธิสืบนาคะเสถียร"};
    /**
     * Tags sent as "type", in the same order as DONATION, so a checked id indexes both arrays.
     */
    private final String[] DONATION_TAGS = {"donation1", "donation2"};
    /**
     * Case labels matching the cause buttons' ids, which addTypeForRadio sets to the array index.
     */
    private final int donation1 = 0;
    private final int donation2 = 1;
    LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();
    private String[] currentTags = new String[0];
    private String[] currentTypes = new String[0];

    private RadioGroup grpType;
    /**
     * -1 until a cause is picked; checkChangeDonation sets it to the checked cause id.
     */
    private int selectedType = -1;
    private TextView error;
    /**
     * Starts empty, so addValueForRadio hides the amount group until a cause is picked and its
     * amounts arrive.
     */
    private int[] currentPrice = new int[0];
    private RadioGroup grpPrice;
    private int exchangeMethod;
    private LoadingDialog loadingDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean isMembership = false;

    private int discountPercent = 0;
    private ProgressBar loadingPrice;
    private TextView discountLbl;
    private TextView donationTitleNote;
    private TextView donation1Note;
    private TextView donation2Note;

    public PointDonationFragment() {
        // Required empty public constructor
    }

    public static PointDonationFragment newInstance(int exchangeMethod) {
        PointDonationFragment fragment = new PointDonationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, exchangeMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here so sendRequest can log; onResume fetches again only if this returned null.
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

        if (getArguments() != null) {
            // Only KEY_DONATION sets the cause labels and tags; any other method leaves both
            // arrays empty, and no cause buttons are shown.
            exchangeMethod = getArguments().getInt(ARG_METHOD);

            switch (exchangeMethod) {
                case Keys.KEY_DONATION:
                    currentTypes = DONATION;
                    currentTags = DONATION_TAGS;
                    switch (selectedType) {
                        case donation1:
                            currentPrice = Keys.POINT_CASHCARD_TRUE;
                            linkedHashMap = Keys.PRICE_CASHCARD_TRUE();
                            break;
                        case donation2:
                            currentPrice = Keys.POINT_CASHCARD_AIS;
                            linkedHashMap = Keys.PRICE_CASHCARD_AIS();
                            break;
                    }
                    break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_point_donation, container, false);

        grpType = view.findViewById(R.id.grp_type);
        grpPrice = view.findViewById(R.id.grp_price);
        error = view.findViewById(R.id.error);

        loadingPrice = view.findViewById(R.id.loading_price);
        loadingPrice.setVisibility(View.GONE);

        discountLbl = view.findViewById(R.id.discount_lbl);

        donationTitleNote = view.findViewById(R.id.noted_donation_title);

        donation1Note = view.findViewById(R.id.noted_donation_1);
        donation2Note = view.findViewById(R.id.noted_donation_2);

        //Initialize object
        loadingDialog = new LoadingDialog(getActivity());

        //View UI
        addTypeForRadio(currentTypes, grpType);
        // With no cause picked yet, the membership answer matches no case, so the empty amount
        // array hides the amount group.
        addRadioButton();

        //Initialize
        setEventForInputs();

        // Both notes are filled and made clickable once, when the view is created.
        openNotedDonation1();
        openNotedDonation2();

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                // Any old error is cleared before validation, so only the current problem shows.
                clearErrors();
                int grpTypeId = grpType.getCheckedRadioButtonId();
                int grpPriceId = grpPrice.getCheckedRadioButtonId();
                if (checkInputsNotNull()) {
                    // The cause id indexes currentTags (id 1 sends "donation2"), and the amount id
                    // is sent as its number in text.
                    sendRequest(currentTags[grpTypeId], String.valueOf(grpPriceId));
                }
            }
        });

        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.radio_donation));
        customActionBar.showSaveButton();

        // Set after the cause buttons exist, so building them does not trigger a rebuild of the
        // amounts.
        checkChangeDonation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Firebase Analytics: screen name
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        // Reports a screen name each time the fragment resumes.
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Paypal screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.hideKeyBoard(getActivity());
    }

    private void addRadioButton() {
        // Clearing the check with the views means a new cause always needs a new amount, and
        // clearCheck's change event also hides any error.
        grpPrice.removeAllViews();
        grpPrice.clearCheck();
        loadingPrice.setVisibility(View.VISIBLE);

        // Rerun on every cause change, so each change costs another request.
        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The answer may arrive after the fragment left its activity, when getString and
                // the views are no longer usable.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = object.getBoolean("isMembership");
                    // Reset so a non-member's labels carry no discount.
                    discountPercent = 0;


                    if (isMembership) {
                        discountPercent = object.getInt("discountPercent");
                        // Each literal "%1$" is replaced with the number; a 15 percent discount
                        // shows "15" there.
                        String msg = getString(R.string.message_discountPercent).replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(msg);
                        discountLbl.setVisibility(View.VISIBLE);
                    } else {
                        discountLbl.setVisibility(View.GONE);
                    }

                    // Both causes offer the same amounts and discounted labels; only the tag sent
                    // differs.
                    if (exchangeMethod == Keys.KEY_DONATION) {
                        switch (selectedType) {
                            case donation1:
                                currentPrice = Keys.POINT_DONATION;
                                linkedHashMap = Keys.PRICE_DONATION(discountPercent);
                                break;
                            case donation2:
                                currentPrice = Keys.POINT_DONATION;
                                linkedHashMap = Keys.PRICE_DONATION(discountPercent);
                                break;
                        }
                    }
                    // Runs even without a match, keeping whichever amounts were set last.
                    addValueForRadio(currentPrice, grpPrice);

                } catch (JSONException e) {
                    // A missing key leaves the amount group empty, with the spinner already
                    // hidden.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // The amount group stays empty until another cause change retries the request.
                loadingPrice.setVisibility(View.GONE);
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds from scratch so a cause change never piles up buttons; an empty array hides the
     * group.
     */
    private void addValueForRadio(int[] points, RadioGroup radioGroup) {
        radioGroup.removeAllViews();
        if (points.length == 0)
            radioGroup.setVisibility(View.GONE);
        else
            radioGroup.setVisibility(View.VISIBLE);

        for (int point : points) {
            // A detached fragment has no activity to build RadioButtons with, so the loop stops.
            if (getActivity() == null)
                return;
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(linkedHashMap.get(point));
            radioButton.setId(point);
            radioGroup.addView(radioButton);
        }
    }

    /**
     * Button ids are the array index, which is what makes a checked id usable as an index into
     * currentTags.
     */
    private void addTypeForRadio(String[] types, RadioGroup radioGroup) {
        radioGroup.removeAllViews();
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            if (getActivity() == null)
                return;
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(type);
            radioButton.setId(i);

            radioGroup.addView(radioButton);
        }
    }

    private void checkChangeDonation() {
        grpType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id is the cause index, which addRadioButton's switch matches against
                // donation1 and donation2.
                selectedType = checkedId;
                addRadioButton();
            }
        });
    }

    /**
     * Checks the cause before the amount, so at most one message shows and it names the first
     * missing choice.
     */
    private boolean checkInputsNotNull() {
        String error;
        int grpPriceId = grpPrice.getCheckedRadioButtonId();
        int grpTypeId = grpType.getCheckedRadioButtonId();

        // getCheckedRadioButtonId is -1 when nothing is checked.
        if (grpTypeId < 0) {
            error = getString(R.string.error_select_paypal_cashcard);
            setError(error);
            return false;
        } else if (grpPriceId < 0) {
            error = getString(R.string.error_select_value);
            setError(error);
            return false;
        } else {
            return true;
        }
    }

    private void setError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    void clearErrors() {
        error.setVisibility(View.GONE);
    }

    private void setEventForInputs() {
        // Choosing an amount hides any error, including one left from a failed send.
        grpPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clearErrors();
            }
        });
    }

    private void sendRequest(String type, String value) {
        HashMap<String, String> params = new HashMap<>();
        // The token comes from shared preferences, with an empty string if none was saved.
        String confirmToken = MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", "");
        params.put("confirmToken", confirmToken);
        params.put("type", type);
        params.put("value", value);
        // The dialog opens only after checkInputsNotNull has passed in the save handler.
        loadingDialog.showDialog();
        Requestor.post("https://api.points.example/public/api/point/exchange", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // Closed before the isAdded check so it never stays open after the user leaves.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    boolean isError = false;
                    // A reply with no "error" key counts as a success.
                    if (Utils.contains(object, "error"))
                        isError = object.getBoolean("error");

                    if (isError) {
                        // The server's message is shown and both choices stay checked.
                        error.setText(object.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", type, value);

                    }
                } catch (JSONException e) {
                    // An answer that cannot be read is told as an error, and the user stays.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // Leaves the screen first, then shows the success bar on this fragment's view.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();

            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network error closes the dialog and is told.
                loadingDialog.hideDialog();
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private void openNotedDonation1() {

        // The color int is concatenated into a font tag, and Html.fromHtml turns it into styled
        // text.
        String titleNote = "<font color=" + Utils.getColor(getContext(), R.color.text_info) + ">" + getString(R.string.title_noted_donation_1) + "</font>";
        donation1Note.setText(Html.fromHtml(titleNote));

        // The page address is appended on a second line in the primary color, for display only;
        // the click listener opens the page.
        String linkNote = "<br><font color=" + Utils.getColor(getContext(), R.color.colorPrimary) + ">https://www.sirirajfoundation.org/th/donation/campaign</font>";
        donation1Note.append(Html.fromHtml(linkNote));

        donation1Note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh web view is built on each click, with scripts and multiple windows on
                // for the page.
                WebView wv = new WebView(getContext());
                WebSettings settings = wv.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);

                final Dialog dialog = new Dialog(getContext());
                dialog.setCancelable(true);
                dialog.setContentView(wv);
                dialog.setTitle(R.string.title_noted_donation_1);
                dialog.show();
                // The window is stretched to full width and height so the page fills the screen.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // A plain WebViewClient keeps link clicks inside this web view instead of handing
                // them to another app.
                wv.setWebViewClient(new WebViewClient());
                wv.loadUrl("https://www.sirirajfoundation.org/th/donation/campaign");
            }
        });
    }

    private void openNotedDonation2() {

        // Same layout as the first note: a colored title, then the page address on a second line.
        String titleNote = "<font color=" + Utils.getColor(getContext(), R.color.text_info) + ">" + getString(R.string.title_noted_donation_2) + "</font>";
        donation2Note.setText(Html.fromHtml(titleNote));
        String linkNote = "<br><font color=" + Utils.getColor(getContext(), R.color.colorPrimary) + ">https://www.seub.or.th/donate</font>";
        donation2Note.append(Html.fromHtml(linkNote));

        // Each click opens a new cancelable dialog holding a new web view.
        donation2Note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv = new WebView(getContext());
                WebSettings settings = wv.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);

                final Dialog dialog = new Dialog(getContext());
                dialog.setCancelable(true);
                dialog.setContentView(wv);
                dialog.setTitle(R.string.title_noted_donation_2);
                dialog.show();
                // Stretched to full width and height so the page fills the screen.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // The client keeps navigation in the dialog's web view.
                wv.setWebViewClient(new WebViewClient());
                wv.loadUrl("https://www.seub.or.th/donate");
            }
        });
    }
}
