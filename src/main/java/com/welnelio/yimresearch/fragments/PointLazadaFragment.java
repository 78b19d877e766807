/*
 * Lets the user exchange points for one of a fixed set of price options, shown as radio buttons.
 * Once the view is built, it asks the server whether the user is a member. From the answer it sets
 * a discount percent, shows a discount label, and builds the buttons from Keys.POINT_LAZADA, with
 * labels from Keys.PRICE_LAZADA(discountPercent). Each button's id is its point value, so the save
 * button sends the checked id as the exchange value, along with a stored confirm token, in a POST
 * request. On success the screen is popped from the back stack and a snackbar is shown; errors are
 * shown in the error text view.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class PointLazadaFragment extends Fragment {
    /**
     * Bundle key that newInstance writes and onCreate reads for the exchange method.
     */
    private static final String ARG_METHOD = "exchangeMethod";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Sent as the "type" parameter of the exchange request and used as the analytics action.
     */
    private final String LAZADA_TAGS = "lazada";

    private int exchangeMethod;


    private RadioGroup grpPrice;
    private TextView discountLbl;
    private TextView error;
    private ProgressBar loadingPrice;

    private LoadingDialog loadingDialog;

    /**
     * Maps a point value, which is also a radio button id, to that button's label. The membership
     * response replaces it with labels built from the discount.
     */
    LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();

    /**
     * Point values for the buttons; it stays empty until onCreate finds arguments or the
     * membership answer arrives.
     */
    private int[] currentPrice = {};

    private final boolean checked = false;

    private boolean isMembership = false;
    /**
     * Stays 0 for non-members; members get the value from the response.
     */
    private int discountPercent = 0;

    public PointLazadaFragment() {
        // Required empty public constructor
    }

    public static PointLazadaFragment newInstance(int exchangeMethod) {
        PointLazadaFragment fragment = new PointLazadaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, exchangeMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the method stays 0 and the price fields keep their empty defaults; the
        // membership response sets the prices anyway.
        if (getArguments() != null) {
            exchangeMethod = getArguments().getInt(ARG_METHOD);
            currentPrice = Keys.POINT_LAZADA;
            linkedHashMap = Keys.PRICE_LAZADA();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vewRoot = inflater.inflate(R.layout.fragment_point_lazada, container, false);
        grpPrice = vewRoot.findViewById(R.id.grp_price);
        discountLbl = vewRoot.findViewById(R.id.discount_lbl);
        error = vewRoot.findViewById(R.id.error);

        loadingPrice = vewRoot.findViewById(R.id.loading_price);
        // Hidden first; addRadioButton shows it again at once while the membership request runs.
        loadingPrice.setVisibility(View.GONE);
        addRadioButton();

        loadingDialog = new LoadingDialog(getActivity());
        CustomActionBar customActionBar = new CustomActionBar(vewRoot, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                // RadioGroup returns -1 when nothing is checked, so this branch only shows the
                // error. Otherwise the id is a point value, and a button with id N sends "N".
                int checkedId = grpPrice.getCheckedRadioButtonId();
                if (checkedId < 0) {
                    error.setVisibility(View.VISIBLE);
                } else {
                    loadingDialog.showDialog();
                    String value = String.valueOf(checkedId);
                    sendRequest(LAZADA_TAGS, value);
                }
            }
        });
        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.radio_lazada));
        customActionBar.showSaveButton();
        return vewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Lazada screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.hideKeyBoard(getActivity());
    }

    private void addRadioButton() {
        // The spinner shows until the membership answer arrives. The options are added only on a
        // successful response, so after an error the group stays empty and the error is told.
        loadingPrice.setVisibility(View.VISIBLE);
        // Check User is Membership or not
        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can come after the fragment has been detached; getString and the
                // views need an attached fragment, so the answer is dropped then.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = response.getBoolean("isMembership");
                    discountPercent = 0;
                    if (isMembership) {
                        discountPercent = response.getInt("discountPercent");
                        // Any literal "%1$" in the resource text is replaced by the number. With a
                        // discount of 10, for example, "%1$" becomes "10".
                        String discountMessage = getString(R.string.message_discountPercent)
                                .replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(discountMessage);
                        discountLbl.setVisibility(View.VISIBLE);
                    } else {
                        discountLbl.setVisibility(View.GONE);
                    }

                    currentPrice = Keys.POINT_LAZADA;
                    // The labels are rebuilt with the discount before the buttons are made,
                    // because addValueForRadio reads this field.
                    linkedHashMap = Keys.PRICE_LAZADA(discountPercent);
                    addValueForRadio(currentPrice, grpPrice);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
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

    /**
     * Builds buttons by exchange method instead of by membership. Any method other than
     * Keys.KEY_LAZADA gives an empty array and no buttons, but the listener is still set.
     */
    private void addRadioButton(RadioGroup radioGroup) {
        final int[] PRICE;
        LinkedHashMap<Integer, String> priceMap = new LinkedHashMap<>();

        switch (exchangeMethod) {
            case Keys.KEY_LAZADA:
                PRICE = Keys.POINT_LAZADA;
                priceMap = Keys.PRICE_LAZADA();
                break;
            default:
                PRICE = new int[0];
        }

        for (int i = 0; i < PRICE.length; i++) {
            if (getActivity() == null) {
                return;
            }
            RadioButton rdbtn = new RadioButton(getActivity());
            rdbtn.setText(priceMap.get(PRICE[i]));
            rdbtn.setId(PRICE[i]);
            radioGroup.addView(rdbtn);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The checked id is -1 when the selection is cleared; button ids are point values,
                // so any real choice hides the error.
                if (i > 0)
                    error.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds the group from scratch and hides any earlier error. An empty price array hides the
     * whole group, and adding stops if the fragment has lost its activity partway through.
     */
    private void addValueForRadio(int[] priceArr, RadioGroup radioGroup) {
        radioGroup.removeAllViews();
        clearErrors();
        if (priceArr.length == 0) {
            radioGroup.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }

        for (int item : priceArr) {
            if (getActivity() == null) {
                return;
            }
            RadioButton rdbtn = new RadioButton(getActivity());
            rdbtn.setText(linkedHashMap.get(item));
            rdbtn.setId(item);
            radioGroup.addView(rdbtn);
        }
    }

    /**
     * Unlike addValueForRadio, ids here are array indexes starting at 0, so the checked id is a
     * position, not a value.
     */
    private void addTypeForRadio(String[] arr, RadioGroup radioGroup) {
        radioGroup.removeAllViews();
        for (int i = 0; i < arr.length; i++) {
            String item = arr[i];
            if (getActivity() == null) {
                return;
            }
            RadioButton rdbtn = new RadioButton(getActivity());
            rdbtn.setText(item);
            rdbtn.setId(i);
            radioGroup.addView(rdbtn);
        }
    }

    void clearErrors() {
        error.setVisibility(View.GONE);
    }

    private void sendRequest(String type, String value) {
        HashMap<String, String> params = new HashMap();
        // An empty string is sent when no token has been stored.
        params.put("confirmToken", MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", ""));
        params.put("type", type);
        params.put("value", value);

        String url = "https://survey-api.example/public/api/point/exchange";
        Requestor.post(url, params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The dialog is closed before the attachment check, so it is not left open when
                // the fragment is gone.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    // It counts as an error only when the "error" key exists and is true; a
                    // response without it is treated as success.
                    boolean isError = Utils.contains(response, "error") && response.getBoolean("error");
                    if (isError) {
                        String message = response.getString("message");
                        error.setText(message);
                        error.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", type, value);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // The success path reaches here only after the analytics event. This screen is
                // popped, then the snackbar is shown on this fragment's view.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On a network error the dialog is closed, the error told and the selection kept,
                // so the user can tap again.
                loadingDialog.hideDialog();
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }
}
