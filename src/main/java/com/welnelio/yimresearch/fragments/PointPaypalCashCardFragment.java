/*
 * Lets the user turn points into a PayPal payout or a cash card, chosen by the exchange method
 * passed through newInstance. onCreate picks the type names, server tags and point values for that
 * method, and onCreateView builds one type radio button per name. It then asks the server whether
 * the user is a member, so that the price buttons and discount label can be built in the callback.
 * The save button checks the inputs, then posts the chosen tag, point value and username. If the
 * exchange succeeds, the fragment pops itself off the back stack. The radio groups, the selected
 * type and the price tables are shared state that these callbacks keep rebuilding.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type ids are array indexes into the type and tag arrays, while price ids are the point values
 * themselves, so the save handler can read both straight from the checked radio button ids.
 */
public class PointPaypalCashCardFragment extends Fragment {
    /**
     * Holds Keys.KEY_PAYPAL or Keys.KEY_CASHCARD from the arguments; it picks the price tables,
     * the field visibility and the listeners used.
     */
    private int exchangeMethod;
    private FirebaseAnalytics mFirebaseAnalytics;

    private RadioGroup grpType, grpPrice;

    /**
     * Display names and server tags are parallel arrays: the type radio button with id i shows
     * PAYPAL[i] and sends PAYPAL_TAGS[i].
     */
    private final String[] PAYPAL = {"Paypal"};
    private final String[] PAYPAL_TAGS = {"paypal"};
    private final String[] CASHCARD = {"True Move"};
    private final String[] CASHCARD_TAGS = {"truemoney"};

    /**
     * Compared with selectedType, which is the checked type id and so an index into CASHCARD, so 0
     * picks the True tables and 1 the AIS ones.
     */
    private final int TRUE = 0;
    private final int AIS = 1;

    private ProgressBar loadingPrice;

    private TextView error;
    private TextView notedFeeLbl;
    private TextView discountLbl;

    private TextInputLayout tilPaypalUser;
    private EditText txtPaypalUser;

    /**
     * Maps each point value to the label of its price button; it is replaced by the discounted
     * table once the membership result arrives.
     */
    LinkedHashMap<Integer,String> linkedHashMap = new LinkedHashMap<>();
    /**
     * -1 means no cash card type has been checked yet, so neither the TRUE nor the AIS branch
     * matches.
     */
    private int selectedType = -1;

    private String[] currentTags = new String[0];
    private String[] currentTypes = new String[0];
    private int[] currentPrice = new int[0];

    private boolean isMembership = false;
    private int discountPercent = 0;


    private static final String ARG_METHOD = "exchangeMethod";

    private LoadingDialog loadingDialog;


    public PointPaypalCashCardFragment() {
    }

    /**
     * The method goes into the arguments Bundle, not a field, so onCreate reads it again when the
     * system recreates the fragment.
     */
    public static PointPaypalCashCardFragment newInstance(int exchangeMethod) {
        PointPaypalCashCardFragment fragment = new PointPaypalCashCardFragment();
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
            exchangeMethod = getArguments().getInt(ARG_METHOD);
            // These undiscounted tables are only a first choice. For a cash card, selectedType is
            // still -1 here, so currentPrice stays empty until a type is checked and
            // addRadioButton fills it.
            switch (exchangeMethod){
                case Keys.KEY_PAYPAL:
                    currentTypes = PAYPAL;
                    currentTags = PAYPAL_TAGS;
                    currentPrice = Keys.POINT_CARD_PAYPAL;
                    linkedHashMap = Keys.PRICE_CARD_PAYPAL();
                    break;
                case Keys.KEY_CASHCARD:
                    currentTypes = CASHCARD;
                    currentTags = CASHCARD_TAGS;
                    switch (selectedType){
                        case TRUE:
                            currentPrice = Keys.POINT_CASHCARD_TRUE;
                            linkedHashMap = Keys.PRICE_CASHCARD_TRUE();
                            break;
                        case AIS:
                            currentPrice = Keys.POINT_CASHCARD_AIS;
                            linkedHashMap = Keys.PRICE_CASHCARD_AIS();
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_paypal_cashcard, container, false);
        grpType = view.findViewById(R.id.grp_type);
        grpPrice = view.findViewById(R.id.grp_price);

        loadingPrice = view.findViewById(R.id.loading_price);
        loadingPrice.setVisibility(View.GONE);

        error = view.findViewById(R.id.error);
        notedFeeLbl = view.findViewById(R.id.noted_fee);
        discountLbl = view.findViewById(R.id.discount_lbl);

        txtPaypalUser = view.findViewById(R.id.paypal_username);
        tilPaypalUser = view.findViewById(R.id.til_paypal_username);
        loadingDialog = new LoadingDialog(getActivity());

        // openNotedFee needs notedFeeLbl, so it must run after the findViewById calls above.
        openNotedFee();

        //Add first type
        addTypeForRadio(currentTypes,grpType);

        //Add first value
        addRadioButton();

        setEventForInputs();

        CustomActionBar actionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                clearErrors();

                // Both ids are -1 when nothing is checked, which checkInputsNotNull rejects before
                // currentTags is indexed.
                int indexType = grpType.getCheckedRadioButtonId();
                int indexValue = grpPrice.getCheckedRadioButtonId();

                String username = txtPaypalUser.getText().toString();

                // The price id is the point value, so a checked button with id 100 is sent as
                // value "100".
                if(checkInputsNotNull())
                sendRequest(username,currentTags[indexType],String.valueOf(indexValue));
            }
        });

        actionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        actionBar.setBtnSaveTitle(getString(R.string.title_finish));
        actionBar.setTitle(getResources().getString(R.string.radio_cashcard));
        actionBar.showSaveButton();

        //Cashcard method
        if(exchangeMethod == Keys.KEY_CASHCARD){
            // Cash cards take no username, so a placeholder fills the hidden field to pass the
            // empty check, and it is still posted as paysUsername.
            txtPaypalUser.setText("1");
            tilPaypalUser.setVisibility(View.GONE);
            // Hooks the type group after the type buttons exist, so checking a type reloads the
            // prices for it.
            checkChangeForCashCard();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checks the first type by default. For a cash card, the listener set in onCreateView
        // fires and sets selectedType to 0, which loads the True prices.
        RadioButton btn = (RadioButton) grpType.getChildAt(0);
        btn.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the analytics instance again if it is missing, then logs the screen view on
        // every resume, not just the first.
        if(mFirebaseAnalytics == null)
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Paypal screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //hide Keyboard
        Utils.hideKeyBoard(getActivity());
    }

    /**
     * Clears the old prices and the checked state right away, so a stale price id cannot be
     * submitted while the membership request is pending.
     */
    private void addRadioButton(){
        grpPrice.removeAllViews();
        grpPrice.clearCheck();
        loadingPrice.setVisibility(View.VISIBLE);

        //check user is Membership
        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply may come after the fragment has left its activity; stopping here
                // avoids getString and view work without a context.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = result.getBoolean("isMembership");
                    // Reset before each reply, so a non-member never keeps a discount from an
                    // earlier load.
                    discountPercent = 0;
                    if(isMembership) {

                        discountPercent = result.getInt("discountPercent");
                        // Fills in the discount by plain text replacement of the "%1$" marker
                        // rather than by format arguments.
                        String dis = getString(R.string.message_discountPercent).replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(dis);
                        discountLbl.setVisibility(View.VISIBLE);
                    }else
                        discountLbl.setVisibility(View.GONE);

                    // The fee note is hidden by default and only shown again for the True cash
                    // card.
                    notedFeeLbl.setVisibility(View.GONE);
                    switch (exchangeMethod){
                        case Keys.KEY_PAYPAL:
                            currentPrice = Keys.POINT_CARD_PAYPAL;
                            linkedHashMap = Keys.PRICE_CARD_PAYPAL(discountPercent);
                            break;
                        case Keys.KEY_CASHCARD:
                            switch (selectedType){
                                case TRUE:
                                    currentPrice = Keys.POINT_CASHCARD_TRUE;
                                    linkedHashMap = Keys.PRICE_CASHCARD_TRUE(discountPercent);
                                    notedFeeLbl.setVisibility(View.VISIBLE);
                                    break;
                                case AIS:
                                    currentPrice = Keys.POINT_CASHCARD_AIS;
                                    linkedHashMap = Keys.PRICE_CASHCARD_AIS(discountPercent);
                                    break;
                            }
                            break;
                    }
                    addValueForRadio(currentPrice,grpPrice);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingPrice.setVisibility(View.GONE);
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addValueForRadio(int[] value,RadioGroup grp){
        grp.removeAllViews();
        // Hides the group when a method has no point values, as for a cash card before any type is
        // chosen.
        if(value.length == 0)
            grp.setVisibility(View.GONE);
        else
            grp.setVisibility(View.VISIBLE);

        for (int aValue : value) {

            // Stops building if the fragment loses its activity midway, since a RadioButton needs
            // that context.
            if(getActivity() == null)
                return;

            RadioButton btn = new RadioButton(getActivity());
            // The label is looked up by point value, so a value with no entry in linkedHashMap
            // gives a blank button.
            btn.setText(linkedHashMap.get(aValue));
            btn.setId(aValue);
            grp.addView(btn);
        }
    }

    private void addTypeForRadio(String[] types,RadioGroup grp){

        grp.removeAllViews();

        for(int i=0;i<types.length;i++){
            String type = types[i];

            if(getActivity() == null)
                return;

            RadioButton btn = new RadioButton(getActivity());
            btn.setText(type);
            // The index becomes the id, which is how the save handler maps the checked id back to
            // currentTags.
            btn.setId(i);
            grp.addView(btn);
        }
    }

    private void checkChangeForCashCard(){
        grpType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedType = checkedId;
               addRadioButton();
            }
        });
    }

    private boolean checkInputsNotNull(){

        String username = txtPaypalUser.getText().toString().trim();
        int value = grpPrice.getCheckedRadioButtonId();
        int type = grpType.getCheckedRadioButtonId();

        boolean isOk = true;
        // A blank username only marks the field and keeps going, so a missing type or price can
        // still be reported in the same pass.
        if (username.equals("")){
            tilPaypalUser.setError(getString(R.string.error_enter_username));
            isOk = false;
        }
        // Type and price errors share one label, so only the first of them is shown, and it ends
        // the check at once.
        if(type < 0){
            setError(getString(R.string.error_select_paypal_cashcard));
            return false;
        }else if(value < 0){
            setError(getString(R.string.error_select_value));
            return false;
        }

        return isOk;
    }

    private void openNotedFee(){
        // The color int from Utils.getColor is written into the font tag as is, for Html.fromHtml
        // to read.
        String head = "<br><font color="+Utils.getColor(getContext(), R.color.text_info)+">";
        head += getString(R.string.title_noted_fee)+"</font>";
        notedFeeLbl.setText(Html.fromHtml(head));

        String open = "<br><font color="+Utils.getColor(getContext(), R.color.colorPrimary)+">";
        open += "https://www.truemoney.com/rates/</font>";
        notedFeeLbl.append(Html.fromHtml(open));

        notedFeeLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rates page in a full-screen, cancellable dialog holding a WebView,
                // with JavaScript on.
                String link = "https://www.truemoney.com/rates/";
                WebView wv = new WebView(getContext());
                WebSettings ws = wv.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setSupportMultipleWindows(true);
                Dialog dialog = new Dialog(getContext());
                dialog.setCancelable(true);
                dialog.setContentView(wv);
                dialog.show();
                // The window size is set after show(), once the dialog has a window to resize.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                wv.setWebViewClient(new WebViewClient());
                wv.loadUrl(link);
            }
        });
    }

    private void setError(String msg){
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Resets both error spots together: the username field error and the shared error label.
     */
    void clearErrors() {
        tilPaypalUser.setError(null);
        error.setVisibility(View.GONE);
    }

    private void setEventForInputs() {
        // Errors are cleared when the username field loses focus and when a price is picked, so
        // old messages don't stay after the user fixes the input.
        txtPaypalUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tilPaypalUser.setError(null);
                    error.setVisibility(View.GONE);
                }
            }
        });
        grpPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clearErrors();
            }
        });
    }


    private void sendRequest(final String username, final String type, final String value){
        // The post body carries the stored confirmToken, the type tag, the point value and the
        // username.
        String url = "https://survey-app.example/public/api/point/exchange";

        HashMap<String,String> params = new HashMap<>();
        // If no confirmToken is stored, it is sent as an empty string.
        params.put("confirmToken",MyApplication.readFromPreferences(MyApplication.getAppContext(),"confirmToken",""));
        params.put("type",type);
        params.put("value",value);
        params.put("paysUsername",username);

        loadingDialog.showDialog();
        Requestor.post(url, params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The loading dialog is hidden before the isAdded check, so it closes even if the
                // fragment has already gone.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    // The server signals failure with an "error" boolean and a "message". A reply
                    // without the key counts as success.
                    if (Utils.contains(response, "error")) {
                        boolean isError = response.getBoolean("error");
                        if(isError){
                            error.setText(response.getString("message"));
                            error.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // Only successful exchanges are logged, with the type tag as action and the
                    // point value as label.
                    Utils.GATrackerCategory(mFirebaseAnalytics,"Exchange",type,value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // Success leaves the screen by popping the back stack, and the snackbar is then
                // shown on this fragment's view.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(),R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingDialog.hideDialog();
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }
}
