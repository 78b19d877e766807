/*
 * Lets the user pick one price option and enter an address, then posts an exchange request for
 * them. The exchange method given to newInstance selects, in onCreate, both the ordered price ids
 * and the id-to-label map. onCreateView turns each id into a radio button whose view id equals
 * that value, so the checked button's id is the "value" sent. The save button hides the keyboard,
 * clears errors, validates, then calls sendRequest. Its callbacks either show the server or
 * network error inline, or pop the back stack on success.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class PointWithAddressFragment extends Fragment {

    //arg
    private static final String ARG_METHOD = "exchangeMethod";
     /**
      * Maps each price id to its button label; replaced in onCreate only when the method matches
      * one of the three keys.
      */
     LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();
    //val
    private int[] currentPrice = new int[0];

    //view
    private EditText txtAddress;
    private TextInputLayout tilAddress;
    private RadioGroup grpPrice;
    private TextView error;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LoadingDialog loadingDialog;

    public PointWithAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the method in the arguments bundle so it survives fragment recreation and is read
     * back in onCreate.
     */
    public static PointWithAddressFragment newInstance(int method) {
        PointWithAddressFragment fragment = new PointWithAddressFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, method);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int method = getArguments().getInt(ARG_METHOD);
            // An unmatched method leaves both price fields at their defaults.
            switch (method) {
                case Keys.KEY_EGV:
                    currentPrice = Keys.PRICE_EGV;
                    linkedHashMap = Keys.PRICE_EGV();
                    break;
                case Keys.KEY_ROBINSON:
                    currentPrice = Keys.PRICE_ROBINSON;
                    linkedHashMap = Keys.PRICE_ROBINSON();
                    break;
                case Keys.KEY_CENTRAL:
                    currentPrice = Keys.PRICE_CENTRAL;
                    linkedHashMap = Keys.PRICE_CENTRAL();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_point_with_address, container, false);
        grpPrice = view.findViewById(R.id.grp_price);
        error = view.findViewById(R.id.error);
        loadingDialog = new LoadingDialog(getActivity());
        txtAddress = view.findViewById(R.id.info_address);
        tilAddress = view.findViewById(R.id.til_info_address);
        // Builds the buttons from the values chosen in onCreate, which runs before onCreateView.
        addRadioButton(grpPrice);
        setEventForInputs();

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());

                clearErrors();
                // With nothing checked this is -1, but checkInputsNotNull then returns false, so
                // that value is never sent.
                int id = grpPrice.getCheckedRadioButtonId();
                if (checkInputsNotNull()) {
                    sendRequest(String.valueOf(id));
                }
            }
        });

        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.title_exchange_point));
        customActionBar.showSaveButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched once and reused by later resumes and by the success callback's event tracking.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }

        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Others screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.hideKeyBoard(getActivity());
    }

    private void addRadioButton(RadioGroup grpPrice) {
        for (int p : currentPrice) {
            // Stops early if the fragment is detached, since a RadioButton needs a context;
            // buttons already added stay.
            if(getActivity() == null) return;
            RadioButton rb = new RadioButton(getActivity());
            rb.setText(linkedHashMap.get(p));
            // Using the price value as the view id lets the checked id double as the value sent;
            // for example, a price of 500 gives a button with id 500.
            rb.setId(p);
            grpPrice.addView(rb);
        }
    }

    /**
     * Marks every failure at once rather than stopping at the first: an empty or whitespace-only
     * address sets the field error, and no checked option shows the shared error line. Returns
     * true only when both pass.
     */
    private boolean checkInputsNotNull() {
        String info_address = txtAddress.getText().toString().trim();
        int id = grpPrice.getCheckedRadioButtonId();
        boolean continueCheck = true;

        if (info_address.equals("")) {
            tilAddress.setError(getString(R.string.error_address));
            continueCheck = false;
        }

        // getCheckedRadioButtonId returns -1 when no button is selected.
        if (id < 0) {
            setError(getString(R.string.error_select_value));
            return false;
        }

        return continueCheck;
    }

    private void setError(String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Resets both the address field error and the shared error line; called before each save and
     * whenever the selection changes.
     */
    void clearErrors() {
        tilAddress.setError(null);
        error.setVisibility(View.GONE);
    }

    private void setEventForInputs() {
        txtAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Errors clear when the address field loses focus, not while typing.
                if (!hasFocus) {
                    tilAddress.setError(null);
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

    private void sendRequest(String value) {
        HashMap<String, String> params = new HashMap<>();
        // Reads the token from preferences, falling back to an empty string when none is stored.
        params.put("confirmToken", MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", ""));
        params.put("value", value);
        // The address is sent untrimmed, although validation checked the trimmed text.
        params.put("address", txtAddress.getText().toString());
        // Shown before posting; both callbacks hide it first.
        loadingDialog.showDialog();
        Requestor.post("https://survey-app.example/public/api/point/exchange", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loadingDialog.hideDialog();
                // A response arriving after the fragment is detached is dropped once the dialog is
                // hidden, so views and the activity are not touched.
                if (!isAdded()) return;

                try {
                    // A missing "error" key counts as success; only an explicit true shows the
                    // server's message and stops.
                    if (Utils.contains(response, "error")) {
                        if (response.getBoolean("error")) {
                            error.setText(response.getString("message"));
                            error.setVisibility(View.VISIBLE);

                            return;
                        }
                    }

                    // Records the chosen value under the Exchange/Address event.
                    Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", "Address", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // Only a readable answer whose "error" flag is not true gets here; the others
                // returned early and keep the screen open.
                getActivity().getSupportFragmentManager().popBackStack();
                // popBackStack is asynchronous, so this fragment's view still exists to anchor the
                // snackbar.
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Failures close the dialog and are told, so the user stays on the form with the
                // inputs kept.
                loadingDialog.hideDialog();
                // The same no-connection text is shown for every Volley error, including error
                // responses from the server.
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }
}
