/*
 * Shows a form for trading points for a wallet reward. The user picks a reward type, then a point
 * amount, fills in account details and submits them to the exchange endpoint. Type radio buttons
 * are built from the WALLET and WALLET_TAGS arrays with ids equal to their index. Each type change
 * reloads the price buttons through a membership check, and the discount it returns shapes their
 * labels. Price buttons use the point value itself as id, which is both the key into linkedHashMap
 * and the submitted value. Saving validates the inputs, asks for confirmation for
 * TRUE_MONEY_WALLET, posts the parameters and pops the fragment on success.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingDialog;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.extras.Validate;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PointTrueMoneyWalletFragment extends Fragment {


    /**
     * Bundle key under which newInstance stores the exchange method and onCreate reads it back.
     */
    private static final String ARG_METHOD = "exchangeMethod";
    /**
     * Labels for the type radio buttons; a label's index becomes its button id, so the order here
     * must match TRUE_MONEY_WALLET and PAYPAL.
     */
    private final String[] WALLET = {"TrueMoney Wallet"};
    /**
     * Parallel to WALLET: the tag at a type's index is sent as the "type" parameter, so both
     * arrays must keep the same length and order.
     */
    private final String[] WALLET_TAGS = {"truemoneyWallet"};
    /**
     * Type index constants compared against the checked type button id and against selectedType.
     */
    private final int TRUE_MONEY_WALLET = 0;
    private final int PAYPAL = 1;
    /**
     * Read from the fragment arguments in onCreate; only Keys.KEY_WALLET selects type and price
     * data in the shown switches.
     */
    private int exchangeMethod;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LoadingDialog loadingDialog;

    private RadioGroup grpType;
    private RadioGroup grpPrice;
    /**
     * Maps a point value (the price button id) to the text shown on that button and in the confirm
     * dialog; replaced each time prices are loaded.
     */
    LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();
    /**
     * Index of the checked type button, or -1 before any type is checked; drives which input block
     * is shown and which price list is loaded.
     */
    private int selectedType = -1;

    private String[] currentTags = new String[0];
    private String[] currentTypes = new String[0];
    /**
     * Point values offered as price buttons; each value becomes a button id, so values must be
     * distinct and non-negative to be told apart from "nothing checked".
     */
    private int[] currentPrice = new int[0];

    private boolean isMembership = false;
    /**
     * Reset to 0 on every membership answer and only set from the response for members, so
     * non-members get prices built with a zero discount.
     */
    private int discountPercent = 0;
    private ProgressBar loadingPrice;
    private TextView error;
    private TextView notedTrueMoneyWalletLbl;
    private TextView discountLbl;
    //True Money Wallet Elements
    private LinearLayout truemoneyElements;
    private EditText txtTrueMoneyWalletUsername;
    private TextInputLayout tilTrueMoneyWalletUsername;

    private EditText txtTrueMoneyWalletPhonenumber;
    private TextInputLayout tilTrueMoneyWalletPhonenumber;
    private CheckBox chkTrueMoneyWalletAccept;
    private TextInputLayout tilChkTrueMoneyWalletAccept;
    private TextView urlWePay;

    //PayPal Elements
    private LinearLayout paypalElements;
    private EditText txtPaypalUser;
    private TextInputLayout tilPaypalUser;

    public PointTrueMoneyWalletFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that puts the method into the arguments Bundle, which the framework keeps across
     * fragment recreation, unlike a constructor parameter.
     */
    public static PointTrueMoneyWalletFragment newInstance(int exchangeMethod) {
        PointTrueMoneyWalletFragment fragment = new PointTrueMoneyWalletFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, exchangeMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        if (getArguments() != null) {
            // Without arguments exchangeMethod stays 0 and the type and price arrays stay empty.
            exchangeMethod = getArguments().getInt(ARG_METHOD);
            switch (exchangeMethod) {
                case Keys.KEY_WALLET:
                    currentTypes = WALLET;
                    currentTags = WALLET_TAGS;
                    // On a fresh instance selectedType is still -1, so neither case matches here
                    // and only the type arrays are set; prices are loaded later by addRadioButton
                    // once a type is checked.
                    switch (selectedType) {
                        case TRUE_MONEY_WALLET:
                            currentPrice = Keys.POINT_CASHCARD_TRUE;
                            linkedHashMap = Keys.PRICE_CASHCARD_TRUE();
                            break;
                        case PAYPAL:
                            currentPrice = Keys.POINT_CARD_PAYPAL;
                            linkedHashMap = Keys.PRICE_CARD_PAYPAL();
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_point_wallet, container, false);
        grpType = v.findViewById(R.id.grp_type);
        grpPrice = v.findViewById(R.id.grp_price);
        loadingPrice = v.findViewById(R.id.loading_price);
        loadingPrice.setVisibility(View.GONE);
        error = v.findViewById(R.id.error);
        notedTrueMoneyWalletLbl = v.findViewById(R.id.noted_true_money_wallet);
        discountLbl = v.findViewById(R.id.discount_lbl);

        truemoneyElements = v.findViewById(R.id.truemoney_wallet_elements);
        txtTrueMoneyWalletUsername = v.findViewById(R.id.truemoney_wallet_username);
        tilTrueMoneyWalletUsername = v.findViewById(R.id.til_truemoney_wallet_username);
        txtTrueMoneyWalletPhonenumber = v.findViewById(R.id.truemoney_wallet_phonenumber);
        tilTrueMoneyWalletPhonenumber = v.findViewById(R.id.til_truemoney_wallet_phonenumber);
        chkTrueMoneyWalletAccept = v.findViewById(R.id.agree_truemoney_wallet);
        tilChkTrueMoneyWalletAccept = v.findViewById(R.id.til_agree_truemoney_wallet);
        urlWePay = v.findViewById(R.id.url_wepay_info_true_money_wallet);

        paypalElements = v.findViewById(R.id.paypal_elements);
        txtPaypalUser = v.findViewById(R.id.paypal_username);
        tilPaypalUser = v.findViewById(R.id.til_paypal_username);
        // Built here because it needs the hosting activity; sendRequest shows and hides it around
        // the network call.
        loadingDialog = new LoadingDialog(getActivity());
        setEventToOpenWePay();
        // Must run before onViewCreated checks the first type button, because the change listener
        // that loads prices is attached inside addTypeForRadio.
        addTypeForRadio(currentTypes, grpType);
        // This first call runs with selectedType at -1, so no price case matches and the list is
        // rebuilt from whatever currentPrice holds; the real list comes when onViewCreated checks
        // a type.
        addRadioButton();
        setEventForInputs();
        CustomActionBar customActionBar = new CustomActionBar(v, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                // Errors from a previous attempt are cleared first so that only problems with the
                // current inputs stay visible.
                Utils.hideKeyBoard(getActivity());
                clearErrors();
                if (checkInputsNotNull()) {
                    final HashMap<String, String> params = new HashMap<>();
                    int idType = grpType.getCheckedRadioButtonId();
                    int idValue = grpPrice.getCheckedRadioButtonId();
                    // Works only because type button ids equal array indexes; checkInputsNotNull
                    // has already ensured a type is checked, so idType is not -1 here.
                    params.put("type", currentTags[idType]);
                    // The price button id is the point value itself, e.g. a button built for 100
                    // points sends "100".
                    params.put("value", String.valueOf(idValue));
                    switch (idType) {
                        case TRUE_MONEY_WALLET:
                            String truemoneyWalletUsername = txtTrueMoneyWalletUsername.getText().toString();
                            String truemoneyWalletPhonenumber = txtTrueMoneyWalletPhonenumber.getText().toString();
                            params.put("TrueMoneyWalletUsername", truemoneyWalletUsername);
                            params.put("TrueMoneyWalletPhonenumber", truemoneyWalletPhonenumber);
                            // The label stored for the chosen point value is shown in the confirm
                            // dialog as the points being spent.
                            params.put("TrueMoneyWalletConfirmValue", linkedHashMap.get(idValue));
                            showConfirmTrueMoneyWallet(params, new JsonRequestCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        // The dialog always answers through onSuccess with a
                                        // "confirmed" flag; only true leads on to sendRequest, so
                                        // cancelling sends nothing.
                                        Boolean isConfirmed = response.getBoolean("confirmed");
                                        if (isConfirmed) {
                                            sendRequest(params);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {

                                }
                            });
                            break;
                        // Reached only if a type button with id 1 exists; this type sends the
                        // entered username and skips the confirm dialog.
                        case PAYPAL:
                            params.put("paysUsername", txtPaypalUser.getText().toString());
                            sendRequest(params);
                            break;
                    }
                }
            }
        });
        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.radio_wallet));
        customActionBar.showSaveButton();
        // Sets block visibility for the current selectedType; at this point it is -1, so both
        // blocks are hidden until a type is checked.
        detectElementsShowing();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checking the first type fires the listener set in addTypeForRadio, which sets
        // selectedType, shows the matching inputs and loads its prices.
        RadioButton rbtn = (RadioButton) grpType.getChildAt(0);
        rbtn.setChecked(true);
    }

    /**
     * Fills the dialog's HTML template with the three values read from params and shows it
     * rendered with Html.fromHtml. All three must be non-null, since String.replace throws
     * NullPointerException on a null replacement.
     */
    private void showConfirmTrueMoneyWallet(HashMap<String, String> params, final JsonRequestCallback callback) {
        String usernameTrue = params.get("TrueMoneyWalletUsername");
        String phoneTrue = params.get("TrueMoneyWalletPhonenumber");
        String confirmValue = params.get("TrueMoneyWalletConfirmValue");
        String content = "<small>ชื่อที่ใช้ลงทะเบียน TrueMoney Wallet</small><br><strong>%TrueMoneyWalletUsername%</strong><br> " +
                "<small>เบอร์โทรศัพท์ที่ผูกกับบัญชี TrueMoney Wallet</small><br><strong>%TrueMoneyWalletPhonenumber%</strong><br>" +
                "<small>คะแนนที่ใช้</small><br><strong>%TrueMoneyWalletConfirmValue%</strong><p style=\"color:red;\">กรุณายืนยันความถูกต้องของข้อมูลข้างต้น</p>";
        content = content.replace("%TrueMoneyWalletUsername%", usernameTrue);
        content = content.replace("%TrueMoneyWalletPhonenumber%", phoneTrue);
        content = content.replace("%TrueMoneyWalletConfirmValue%", confirmValue);
        new MaterialDialog.Builder(getActivity())
                .title("เราจะดำเนินการส่งรางวัลให้กับบัญชีนี้")
                .iconRes(R.mipmap.ic_launcher)
                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                .content(Html.fromHtml(content))
                .positiveText(R.string.title_confirm)
                .positiveColor(Utils.getColor(getContext(), R.color.md_material_blue_600))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Both buttons report through onSuccess with a JSON object, so the caller
                        // reads the "confirmed" flag rather than telling success from error.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("confirmed", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(object);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.title_cancel)
                .negativeColor(Utils.getColor(getContext(), R.color.red_wine))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("confirmed", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(object);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics handle may be missing if onCreate did not leave one, so it is fetched
        // again before the screen event is logged.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, "screen_name", "Exchange - Paypal screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides any soft keyboard left open by the inputs once the fragment leaves its activity.
        Utils.hideKeyBoard(getActivity());
    }

    /**
     * Hides both input blocks and then shows only the one for selectedType; any other value, such
     * as -1, leaves both hidden.
     */
    private void detectElementsShowing() {
        paypalElements.setVisibility(View.GONE);
        truemoneyElements.setVisibility(View.GONE);
        switch (selectedType) {
            case PAYPAL:
                paypalElements.setVisibility(View.VISIBLE);
                break;
            case TRUE_MONEY_WALLET:
                truemoneyElements.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Prices depend on membership, so the price list is cleared and a spinner shown until the
     * membership check answers. On error the spinner goes, the list stays empty and the error is
     * told.
     */
    private void addRadioButton() {
        grpPrice.removeAllViews();
        loadingPrice.setVisibility(View.VISIBLE);
        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The membership answer can come back after the fragment has been detached;
                // touching views or calling getString then would fail, so the answer is dropped.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = response.getBoolean("isMembership");
                    discountPercent = 0;
                    if (isMembership) {
                        discountPercent = response.getInt("discountPercent");
                        String discountPercentMessage = getString(R.string.message_discountPercent);
                        // The literal token "%1$" in the resource string is replaced with the
                        // number, e.g. a discount of 10 puts "10" in its place.
                        discountPercentMessage = discountPercentMessage.replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(discountPercentMessage);
                        discountLbl.setVisibility(View.VISIBLE);
                    } else {
                        discountLbl.setVisibility(View.GONE);
                    }
                    // The chosen type picks both the point list and the label map, and the labels
                    // are built with the discount just read, so members see discounted prices.
                    switch (exchangeMethod) {
                        case Keys.KEY_WALLET:
                            switch (selectedType) {
                                case TRUE_MONEY_WALLET:
                                    currentPrice = Keys.POINT_WALLET_TRUE;
                                    linkedHashMap = Keys.PRICE_WALLET_TRUE(discountPercent);
                                    notedTrueMoneyWalletLbl.setVisibility(View.VISIBLE);
                                    break;
                                case PAYPAL:
                                    currentPrice = Keys.POINT_CARD_PAYPAL;
                                    linkedHashMap = Keys.PRICE_CARD_PAYPAL(discountPercent);
                                    break;
                            }
                            break;
                    }
                    // Rebuilds the price buttons; a selection made before the type changed is
                    // removed with the old buttons.
                    addValueForRadio(currentPrice, grpPrice);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer is logged and reported to Crashlytics; the spinner is
                    // already hidden and the price list stays empty.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Unlike onSuccess this path does not check isAdded before touching the views.
                loadingPrice.setVisibility(View.GONE);
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each point value becomes one button whose id is the value and whose text comes from
     * linkedHashMap. An empty array hides the group.
     */
    private void addValueForRadio(int[] prices, RadioGroup group) {
        group.removeAllViews();
        if (prices.length == 0) {
            group.setVisibility(View.GONE);
        } else {
            group.setVisibility(View.VISIBLE);
        }
        for (int i : prices) {
            // If the fragment loses its activity part way, building stops and only the buttons
            // added so far remain.
            if (getActivity() == null)
                return;
            RadioButton r = new RadioButton(getActivity());
            r.setText(linkedHashMap.get(i));
            r.setId(i);
            group.addView(r);
        }
    }

    /**
     * Button ids are the array indexes 0, 1, and so on, which lets callers use the checked id
     * directly as an index into currentTags and as a TRUE_MONEY_WALLET or PAYPAL value.
     */
    private void addTypeForRadio(String[] types, RadioGroup group) {
        group.removeAllViews();
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            if (getActivity() == null) {
                return;
            }
            RadioButton r = new RadioButton(getActivity());
            r.setText(type);
            r.setId(i);
            group.addView(r);
        }
        setListenerforGroupType();
    }

    private void setListenerforGroupType() {
        grpType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id equals the type index, so it can be stored as selectedType and
                // compared against the type constants.
                selectedType = checkedId;
                detectElementsShowing();
                addRadioButton();
            }
        });
    }

    /**
     * Marks every problem it finds on the matching field before returning, so the user sees all
     * field errors at once. A missing type or price sets the general error and returns false at
     * once.
     */
    private boolean checkInputsNotNull() {
        //Paypal
        String paypalUsername = txtPaypalUser.getText().toString().trim();

        //truemoney wallet
        String truemoneyWalletUsername = txtTrueMoneyWalletUsername.getText().toString().trim();
        String truemoneyWalletPhonenumber = txtTrueMoneyWalletPhonenumber.getText().toString().trim();
        Boolean isAcceptTrueMoneyWallet = chkTrueMoneyWalletAccept.isChecked();
        //radio
        int idGrpPrice = grpPrice.getCheckedRadioButtonId();
        int idGrpType = grpType.getCheckedRadioButtonId();

        boolean isNotNull = true;
        // Field checks run only for the checked type, so hidden inputs of the other type never
        // block saving.
        if (idGrpType == PAYPAL && paypalUsername.equals("")) {
            tilPaypalUser.setError(getString(R.string.error_enter_username));
            isNotNull = false;
        }
        if (idGrpType == TRUE_MONEY_WALLET) {
            if (truemoneyWalletUsername.isEmpty()) {
                tilTrueMoneyWalletUsername.setError(getString(R.string.error_enter_username));
                isNotNull = false;
            }
            // An empty number fails here and again in the validator below; both set the same
            // message, so the field shows it once.
            if (truemoneyWalletPhonenumber.isEmpty()) {
                tilTrueMoneyWalletPhonenumber.setError(getString(R.string.error_invalid_phonenumber));
                isNotNull = false;
            }
            if (!Validate.isValidPhoneNumber(truemoneyWalletPhonenumber)) {
                tilTrueMoneyWalletPhonenumber.setError(getString(R.string.error_invalid_phonenumber));
                isNotNull = false;
            }
            if (!isAcceptTrueMoneyWallet) {
                tilChkTrueMoneyWalletAccept.setError(getString(R.string.error_fill_all_info));
                isNotNull = false;
            }
        }
        // Checked after the field checks so field errors are still set; getCheckedRadioButtonId
        // returns -1 when nothing is checked.
        if (idGrpType < 0) {
            setError(getString(R.string.error_fill_all_info));
            return false;
        }
        if (idGrpPrice < 0) {
            setError(getString(R.string.error_select_value));
            return false;
        }
        return isNotNull;
    }

    //true money wallet
    private void setEventToOpenWePay() {
        // The color resource is an int, which is concatenated into the font tag as its decimal
        // value.
        String linkWePayInfo = "<a href=\"https://www.wepay.in.th/\"><font color=" + Utils.getColor(getContext(), R.color.colorPrimary) + ">https://www.wepay.in.th/</a></font>";
        urlWePay.append(Html.fromHtml(linkWePayInfo));
        // Tapping the link text opens the page inside the app rather than in an outside browser.
        urlWePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = new WebView(getContext());
                WebSettings webSettings = webView.getSettings();
                // JavaScript and multiple windows are enabled for the loaded page.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportMultipleWindows(true);
                final Dialog nagDialog = new Dialog(getContext());
                nagDialog.setCancelable(true);
                nagDialog.setContentView(webView);
                nagDialog.show();
                // The window is sized to fill the screen after show() so the WebView is not shrunk
                // to its content size.
                nagDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("https://www.wepay.in.th/");
            }
        });
    }

    /**
     * Shows a general message in the shared error label, used when no single field can carry the
     * error.
     */
    private void setError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every field error and hides the general label; called before each save and whenever a
     * price is checked.
     */
    void clearErrors() {
        tilPaypalUser.setError(null);
        tilTrueMoneyWalletUsername.setError(null);
        tilTrueMoneyWalletPhonenumber.setError(null);
        tilChkTrueMoneyWalletAccept.setError(null);
        error.setVisibility(View.GONE);
    }

    private void setEventForInputs() {
        // Leaving the username field clears its error and the general label, so a stale message
        // disappears once the user moves on.
        if (txtPaypalUser != null)
            txtPaypalUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        tilPaypalUser.setError(null);
                        error.setVisibility(View.GONE);
                    }
                }
            });
        if (grpPrice != null)
            grpPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    clearErrors();
                }
            });
    }

    private void sendRequest(final HashMap<String, String> params) {
        // Adds the confirm token kept in preferences, with an empty default when none is stored,
        // to the parameters built by the save handler.
        params.put("confirmToken", MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", ""));
        loadingDialog.showDialog();
        Requestor.post("https://api.service.example/public/api/point/exchange", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The loading dialog is hidden before the isAdded check, so it closes even when
                // the fragment is gone and the rest of the answer is ignored.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    // The error flag is read only if the key exists; when set, the server message
                    // is shown and the form stays open for another try.
                    if (Utils.contains(response, "error") && response.getBoolean("error")) {
                        error.setText(response.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        return;
                    }
                    String type = params.get("type");
                    String value = params.get("value");
                    // Only successful exchanges are logged, with the type tag and point value as
                    // category details.
                    Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", type, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // An answer that cannot be read as expected shows a generic error and returns
                    // before the fragment would be popped.
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // Leaves the screen and shows the success message whenever no error was shown
                // above.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure closes the loading dialog and is told. The form stays as it
                // was.
                loadingDialog.hideDialog();
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }


}
