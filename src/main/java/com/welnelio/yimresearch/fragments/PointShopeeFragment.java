/*
 * Lets the user trade reward points for one of two Shopee e-voucher types. The view builds a type
 * radio group from fixed labels and a price group that is rebuilt each time a type is picked. A
 * membership check runs first, its discount percent picks the price labels, and the point values
 * become the price buttons' ids. The action bar's save button checks both selections and posts the
 * chosen type tag and point value to the exchange endpoint, closing the screen on success.
 * Validation, network and server errors all share one error label.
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

/**
 * Holds selection state shared by the radio listeners, the membership callback and the exchange
 * request; selectedType starts at -1, so no price list applies until a type button is checked.
 */
public class PointShopeeFragment extends Fragment {

    private TextView error, discountLbl, notedRewardLbl, linkedToShopee, linkedToShopeeMall;
    private RadioGroup grpType, grpPrice;
    private ProgressBar loadingPrice;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Parallel to SHOPEE_TAGS: index i gives the label on type button i and the tag sent for it,
     * and the indexes match the shopeeEVoucher and shopeeMallEVoucher constants below.
     */
    private final String[] SHOPEE = new String[] {"Shopee E-Voucher", "Shopee Mall E-Voucher"};
    private final String[] SHOPEE_TAGS = new String[] {"shopeeEVoucher", "shopeeMallEVoucher"};
    /**
     * These values equal the ids that addTypeForRadio gives the type buttons, so the checked id
     * stored in selectedType can be switched on directly.
     */
    private final int shopeeEVoucher = 0;
    private final int shopeeMallEVoucher = 1;
    /**
     * Maps a point value to the label shown on its price button, and is replaced whenever the
     * price list for a type is reloaded.
     */
    LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();

    private int exchangeMethod, selectedType = -1;
    private static final String ARG_METHOD = "exchangeMethod";
    private LoadingDialog loadingDialog;
    /**
     * Empty by default, so for any exchange method other than Shopee the type group gets no
     * buttons and no tag can be looked up.
     */
    private String [] currentTags = new String[]{}, currentTypes = new String[]{};
    private int [] currentPrice = {};

    /**
     * Set from the membership response each time prices reload; discountPercent goes back to 0 for
     * non-members.
     */
    private boolean isMembership = false;
    private int discountPercent = 0;

    public PointShopeeFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the method in the arguments bundle rather than a field, so onCreate can read it back
     * when the framework recreates the fragment with its saved arguments.
     */
    public static PointShopeeFragment newInstance(int method) {
        PointShopeeFragment fragment = new PointShopeeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, method);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

        if (getArguments() != null) {
            exchangeMethod = getArguments().getInt(ARG_METHOD);
            // 8 is the Shopee exchange method
            if (exchangeMethod == Keys.KEY_SHOPEE) {
                currentTypes = SHOPEE;
                currentTags = SHOPEE_TAGS;
                // The price arrays here depend on a type already being selected; otherwise they
                // are filled in addRadioButton once the user checks a type.
                switch (selectedType) {
                    case shopeeEVoucher:
                        currentPrice = Keys.POINT_SHOPEE_SITEWIDE;
                        linkedHashMap = Keys.PRICE_SHOPEE_SITEWIDE();
                        break;
                    case shopeeMallEVoucher:
                        currentPrice = Keys.POINT_SHOPEE_MALL;
                        linkedHashMap = Keys.PRICE_SHOPEE_MALL();
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_point_shopee, container, false);

        grpType = view.findViewById(R.id.grp_type);
        grpPrice = view.findViewById(R.id.grp_price);
        loadingPrice = view.findViewById(R.id.loading_price);
        loadingPrice.setVisibility(View.GONE);

        error = view.findViewById(R.id.error);
        notedRewardLbl = view.findViewById(R.id.noted_reward);
        linkedToShopee = view.findViewById(R.id.linked_shopee);
        linkedToShopeeMall = view.findViewById(R.id.linked_shopee_mall);

        discountLbl = view.findViewById(R.id.discount_lbl);
        loadingDialog = new LoadingDialog(getActivity());

        openNotedReward();
        // Type buttons must exist before checkChangeForShopee attaches its listener, and their ids
        // 0 and 1 come from their order in currentTypes.
        addTypeForRadio(currentTypes, grpType);

        // With no type checked yet, currentPrice is still empty, so this first call mainly loads
        // the membership discount, and addValueForRadio then hides the price group until a type is
        // picked.
        addRadioButton();
        setEventForInputs();

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                clearErrors();

                // typeId indexes currentTags, and priceId is the point value itself because price
                // buttons use their point amount as id; for example a checked button for 500
                // points sends value "500".
                int typeId = grpType.getCheckedRadioButtonId();
                int priceId = grpPrice.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so this check must
                // pass before typeId is used as an array index.
                if(checkInputsNotNull()) {
                    sendRequest(currentTags[typeId], String.valueOf(priceId));
                }
            }
        });

        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.radio_shopee));
        customActionBar.showSaveButton();

        // Only the Shopee method wires type changes to price reloads; otherwise the price group
        // stays as first loaded.
        if (exchangeMethod == Keys.KEY_SHOPEE) {
            checkChangeForShopee();
        }

        clearErrors();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        // Logs a screen view on every resume; the analytics instance is fetched again here if
        // onCreate left it null.
        Utils.GATracker(mFirebaseAnalytics, "screen_name", "Exchange - Paypal screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the keyboard so one opened on this screen does not stay up once the fragment
        // leaves its activity.
        Utils.hideKeyBoard(getActivity());
    }

    private void addRadioButton() {
        // Old prices and the old check are cleared before the async call, so buttons from the
        // previous type cannot be submitted while the new list loads.
        grpPrice.removeAllViews();
        grpPrice.clearCheck();
        loadingPrice.setVisibility(View.VISIBLE);
        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after the fragment is detached, when getString and the
                // views are no longer usable, so it is dropped.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = response.getBoolean("isMembership");
                    discountPercent = 0;
                    if (isMembership) {
                        discountPercent = response.getInt("discountPercent");
                        // The "%1$" placeholder in the string resource is replaced by the percent,
                        // so a discount of 10 shows "10" in the message.
                        String msg = getString(R.string.message_discountPercent).replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(msg);
                        discountLbl.setVisibility(View.VISIBLE);
                    } else {
                        discountLbl.setVisibility(View.GONE);
                    }

                    // The discount percent goes into the label map for the chosen type, while
                    // currentPrice keeps the point arrays whose values become button ids.
                    if (exchangeMethod == Keys.KEY_SHOPEE) {
                        switch (selectedType) {
                            case shopeeEVoucher:
                                currentPrice = Keys.POINT_SHOPEE_SITEWIDE;
                                linkedHashMap = Keys.PRICE_SHOPEE_SITEWIDE(discountPercent);
                                break;
                            case shopeeMallEVoucher:
                                currentPrice = Keys.POINT_SHOPEE_MALL;
                                linkedHashMap = Keys.PRICE_SHOPEE_MALL(discountPercent);
                                break;
                        }
                    }

                    addValueForRadio(currentPrice, grpPrice);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

            // A failed membership request leaves the price group empty and shows the no-connection
            // message.
            @Override
            public void onError(VolleyError volleyError) {
                loadingPrice.setVisibility(View.GONE);
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addValueForRadio(int [] points, RadioGroup radioGroup) {
        // Calling clearErrors here also removes a no-connection message left by an earlier failed
        // load.
        radioGroup.removeAllViews();
        clearErrors();
        // An empty array hides the whole group, which keeps the price choice out of view until a
        // type is chosen.
        if (points.length == 0) {
            radioGroup.setVisibility(View.GONE);
        } else{
            radioGroup.setVisibility(View.VISIBLE);
        }
        for (int point : points) {
            // Stops adding buttons once the fragment has lost its activity, since each RadioButton
            // needs it as context.
            if (getActivity() == null) {
                return;
            }
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(linkedHashMap.get(point));
            // The point value doubles as the view id, which the save click later sends as the
            // exchange value.
            radioButton.setId(point);
            radioGroup.addView(radioButton);
        }
    }

    private void addTypeForRadio(String [] types, RadioGroup radioGroup) {
        radioGroup.removeAllViews();

        int typeIndex = 0;

        for (String type : types) {
            if (getActivity() == null) {
                return;
            }
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(type);
            // Ids are positions in types, so id 1 is the second entry, which for Shopee is the
            // mall voucher tag.
            radioButton.setId(typeIndex);
            radioGroup.addView(radioButton);
            typeIndex++;
        }
    }

    private void checkChangeForShopee() {
        grpType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the type index from addTypeForRadio, and every change reloads
                // membership and prices for that type.
                selectedType = checkedId;
                addRadioButton();
            }
        });
    }

    /**
     * The type is checked before the price, and a missing selection in either group shows the same
     * select-a-value message.
     */
    private boolean checkInputsNotNull() {
        int priceId = grpPrice.getCheckedRadioButtonId();
        int typeId = grpType.getCheckedRadioButtonId();

        if (typeId < 0) {
            setError(getString(R.string.error_select_value));
            return false;
        }

        if (priceId < 0) {
            setError(getString(R.string.error_select_value));
            return false;
        }

        return true;
    }

    private void openNotedReward() {
        // The color int from Utils.getColor is joined straight into the font tag, and
        // Html.fromHtml turns the markup into styled text.
        String notedRewardText = "<br><font color=" + Utils.getColor(getContext(), R.color.text_info) + ">" +
                (getString(R.string.title_noted_shopee_reward)) + "</font>";
        notedRewardLbl.setText(Html.fromHtml(notedRewardText));

        String shopeeText = "<br>" + (getString(R.string.title_linked_shopee)) + " <font color=" + Utils.getColor(getContext(), R.color.colorPrimary) + ">https://shopee.co.th/</font>";
        linkedToShopee.setText(Html.fromHtml(shopeeText));

        String shopeeMallText = "<br>" + (getString(R.string.title_linked_shopee_mall)) + " <font color=" + Utils.getColor(getContext(), R.color.colorPrimary) + ">https://shopee.co.th/mall</font>";
        linkedToShopeeMall.setText(Html.fromHtml(shopeeMallText));

        // Opens the Shopee site in a cancelable full-screen dialog holding a WebView with
        // JavaScript enabled.
        linkedToShopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = new WebView(getContext());
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportMultipleWindows(true);
                Dialog mDialog = new Dialog(getContext());
                mDialog.setCancelable(true);
                mDialog.setContentView(webView);
                mDialog.show();
                // The window's width and height are set after show() so the dialog fills the
                // screen.
                mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("https://shopee.co.th/");
            }
        });

        // Same dialog as above, but it loads the mall page.
        linkedToShopeeMall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = new WebView(getContext());
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportMultipleWindows(true);
                Dialog mDialog = new Dialog(getContext());
                mDialog.setCancelable(true);
                mDialog.setContentView(webView);
                mDialog.show();
                mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("https://shopee.co.th/mall");
            }
        });
    }

    private void setError(String msg) {
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Package-private, unlike the other helpers; it only hides the shared error label and leaves
     * its text in place.
     */
    void clearErrors() {
        error.setVisibility(View.GONE);
    }

    private void setEventForInputs() {
        // Picking a price removes any earlier validation or server message.
        grpPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                clearErrors();
            }
        });
    }

    private void sendRequest(final String type, final String value) {
        HashMap<String,String> map = new HashMap<>();
        // The confirm token is read through the application context, so reading it does not depend
        // on this fragment still being attached.
        map.put("confirmToken", MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", ""));
        map.put("type", type);
        map.put("value", value);

        // The blocking dialog stays up until one of the two callbacks hides it.
        loadingDialog.showDialog();
        Requestor.post("https://rewards.example/public/api/point/exchange", map, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Hidden before the isAdded check, so the dialog is dismissed even when the
                // fragment has already gone.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    // A response counts as failed only when it has an "error" key set to true; its
                    // message is shown and the screen stays open.
                    if(Utils.contains(response, "error") && response.getBoolean("error")) {
                        error.setText(response.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        return;
                    }

                    // The exchange is recorded in analytics, with the type tag and point value,
                    // only after the response has passed the error check.
                    Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", type, value);

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A malformed response shows the generic error and keeps the screen open
                    // rather than being treated as a success.
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // Any readable response not flagged as an error closes this screen and then
                // shows the success snackbar on the previous view.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On a network error the dialog is hidden and the error told, so the user stays on
                // this screen with their selections intact.
                loadingDialog.hideDialog();
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });

    }
}
