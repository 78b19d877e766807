/*
 * Shows one radio button per point amount for the line exchange and posts the chosen amount to the
 * exchange endpoint. onCreateView builds the view and starts a membership check. The answer sets a
 * discount percent, chooses labels from Keys and fills the price group. Each button's id is its
 * point amount, so the checked id is exactly the value sent. The action bar's save button either
 * shows the error text or opens the loading dialog and sends the request; success pops this
 * fragment off the back stack.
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

public class PointCardLineFragment extends Fragment {

    private static final String ARG_METHOD = "exchangeMethod";
    /**
     * Sent as the "type" parameter of every exchange made from this screen.
     */
    private final String LINE_TAGS = "line";
    /**
     * Maps a point amount to its button label; it is replaced, with discounted labels, once the
     * membership answer arrives.
     */
    LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<>();
    private RadioGroup grpPrice;
    private TextView error;
    private final boolean checked = false;
    /**
     * Point amounts offered; each one becomes both a radio button's id and the value posted when
     * it is checked.
     */
    private int[] currentPrice = new int[0];
    private int exchangeMethod;
    private LoadingDialog loadingDialog;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Filled from the membership answer and read only inside that callback.
     */
    private boolean isMembership = false;

    private int discountPercent = 0;
    private ProgressBar loadingPrice;
    private TextView discountLbl;

    public PointCardLineFragment() {
        // Required empty public constructor
    }

    /**
     * The method goes into the arguments bundle rather than a field so the framework restores it
     * when it recreates the fragment.
     */
    public static PointCardLineFragment newInstance(int exchangeMethod) {
        PointCardLineFragment fragment = new PointCardLineFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METHOD, exchangeMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments exchangeMethod stays 0 and the amount table stays empty until the
        // membership answer fills it.
        if (getArguments() != null) {
            exchangeMethod = getArguments().getInt(ARG_METHOD);

            // Undiscounted table, used until addRadioButton's callback swaps in the labels for the
            // user's discount.
            currentPrice = Keys.POINT_LINE;
            linkedHashMap = Keys.PRICE_LINE();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_card_line, container, false);

        grpPrice = view.findViewById(R.id.grp_price);
        error = view.findViewById(R.id.error);

        loadingPrice = view.findViewById(R.id.loading_price);
        // Hidden until the membership request starts in addRadioButton.
        loadingPrice.setVisibility(View.GONE);

        discountLbl = view.findViewById(R.id.discount_lbl);

        // Only the phone card method gets the extra notice and the visible line about unsupported
        // cards.
        if (exchangeMethod == Keys.KEY_PHONECARD) {
            TextView message = view.findViewById(R.id.phonecard_message);
            TextView disableAIS = view.findViewById(R.id.phonecard_disable_AIS_TRUE);
            message.setText(R.string.notice_phonecard);
            disableAIS.setVisibility(View.VISIBLE);
        }

        // The buttons are added asynchronously, so the price group may be empty for a moment after
        // the view is returned.
        addRadioButton();

        //Initialize object
        loadingDialog = new LoadingDialog(getActivity());

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                // RadioGroup reports -1 when nothing is checked, and ids here are point amounts,
                // so a negative id means no choice.
                int grpPriceId = grpPrice.getCheckedRadioButtonId();
                if (grpPriceId < 0) {
                    error.setVisibility(View.VISIBLE);
                } else {
                    loadingDialog.showDialog();
                    // The checked id is the amount itself, so a button with id 500 sends value
                    // "500".
                    sendRequest(LINE_TAGS, String.valueOf(grpPriceId));
                }
            }
        });

        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_green));
        customActionBar.setBtnSaveTitle(getString(R.string.title_finish));
        customActionBar.setTitle(getResources().getString(R.string.radio_line));
        customActionBar.showSaveButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Firebase Analytics: screen name
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Line screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.hideKeyBoard(getActivity());
    }

    /**
     * Shows the spinner, asks the app whether the user is a member, and builds the amount buttons
     * only once the answer comes back.
     */
    private void addRadioButton() {
        loadingPrice.setVisibility(View.VISIBLE);

        MyApplication.checkUserIsMembership(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The answer can arrive after the fragment is detached, when getString and the
                // views would no longer be usable.
                if (!isAdded()) return;
                loadingPrice.setVisibility(View.GONE);
                try {
                    isMembership = object.getBoolean("isMembership");
                    // Reset first so a non-member, or a member without a percent, ends with no
                    // discount.
                    discountPercent = 0;


                    if (isMembership) {
                        discountPercent = object.getInt("discountPercent");
                        // Each literal "%1$" in the string is replaced with the number, so a 10
                        // percent discount puts "10" in its place.
                        String msg = getString(R.string.message_discountPercent).replace("%1$", Integer.toString(discountPercent));
                        discountLbl.setText(msg);
                        discountLbl.setVisibility(View.VISIBLE);
                    } else {
                        discountLbl.setVisibility(View.GONE);
                    }

                    currentPrice = Keys.POINT_LINE;
                    // Only the labels change with the discount; the keys, and so the button ids,
                    // stay the same point amounts.
                    linkedHashMap = Keys.PRICE_LINE(discountPercent);
                    addValueForRadio(currentPrice, grpPrice);

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // The price group stays empty, and the no-connection text is the only feedback.
                loadingPrice.setVisibility(View.GONE);
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addRadioButton(RadioGroup radioGroup) {

        LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<Integer, String>();
        int methodLength = 0;
        int value[] = null;

        if (exchangeMethod == Keys.KEY_PHONECARD) {
            //Phone Card
            methodLength = Keys.POINT_CARD_PAYPAL.length;
            value = Keys.POINT_CARD_PAYPAL;
            linkedHashMap = Keys.PRICE_CARD_PAYPAL();

        } else if (exchangeMethod == Keys.KEY_LINE) {
            //LINE
            methodLength = Keys.POINT_LINE.length;
            value = Keys.POINT_LINE;
            linkedHashMap = Keys.PRICE_LINE();
        }

        for (int i = 0; i < methodLength; i++) {
            if (getActivity() == null)
                return;
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(linkedHashMap.get(value[i]));
            radioButton.setId(value[i]);
            radioGroup.addView(radioButton);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > 0)
                    error.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds the group from scratch, so calling it again never duplicates buttons; an empty
     * array hides the whole group.
     */
    private void addValueForRadio(int[] points, RadioGroup radioGroup) {

        radioGroup.removeAllViews();
        clearErrors();

        if (points.length == 0)
            radioGroup.setVisibility(View.GONE);
        else
            radioGroup.setVisibility(View.VISIBLE);

        for (int point : points) {
            // Stops adding buttons if the fragment lost its activity mid-loop, because RadioButton
            // needs a context.
            if (getActivity() == null)
                return;
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(linkedHashMap.get(point));
            radioButton.setId(point);
            radioGroup.addView(radioButton);
        }
    }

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

    void clearErrors() {
        // GONE rather than INVISIBLE, so the error takes no space until it is shown.
        error.setVisibility(View.GONE);
    }

    private void sendRequest(String type, String value) {
        HashMap<String, String> params = new HashMap<>();
        // The token comes from shared preferences, with an empty string if none was saved.
        String confirmToken = MyApplication.readFromPreferences(MyApplication.getAppContext(), "confirmToken", "");
        params.put("confirmToken", confirmToken);
        params.put("type", type);
        params.put("value", value);

        Requestor.post("https://api.points.example/public/api/point/exchange", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // Closed before the isAdded check so the dialog never stays open, even if the user
                // has already left.
                loadingDialog.hideDialog();
                if (!isAdded()) return;
                try {
                    boolean isError = false;
                    // A reply with no "error" key counts as a success.
                    if (Utils.contains(object, "error"))
                        isError = object.getBoolean("error");

                    if (isError) {
                        // The server's own message is shown, and the user stays on the screen to
                        // choose again.
                        error.setText(object.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        Utils.GATrackerCategory(mFirebaseAnalytics, "Exchange", type, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error.setText(R.string.error_unexpected);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // Returns to the previous screen, then reports success on this fragment's view.
                getActivity().getSupportFragmentManager().popBackStack();
                Utils.createSnackBar(getView(), R.string.message_exchange_success).show();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network error closes the dialog and is told; the selection stays as it was.
                loadingDialog.hideDialog();
                // The dialog is closed, the error text reports the lost connection, and the
                // checked amount is kept for a retry.
                error.setText(R.string.error_no_connection);
                error.setVisibility(View.VISIBLE);
            }
        });
    }
}
