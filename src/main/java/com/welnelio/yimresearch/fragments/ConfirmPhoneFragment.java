/*
 * Asks for the confirmation code during a social sign-up and sends it with the values given to
 * newInstance. The message, token and source travel in the fragment's arguments and are read back
 * in onCreate, so they survive the fragment being recreated. The submit button trims the code and
 * rejects an empty one on the field; otherwise it posts the code. A reply with an error flag shows
 * its message on the code field, while any other reply is toasted and closes the screen.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Phone confirmation during a social sign-up: shows the server's message, takes the code sent to
 * the phone and posts it with the sign-up token and the source ("fb").
 */
public class ConfirmPhoneFragment extends Fragment {

    private static final String MESSAGE = "message";
    private static final String TOKEN = "token";
    private static final String SOURCE = "source";

    private String message, token, source;
    EditText txtCode;
    TextInputLayout tilCode;

    public ConfirmPhoneFragment() {
        // Required empty public constructor
    }

    /**
     * The second value is stored under the token key and later sent as confirmToken, whatever it
     * holds.
     */
    public static ConfirmPhoneFragment newInstance(String message, String tokenOrError, String source) {
        ConfirmPhoneFragment fragment = new ConfirmPhoneFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TOKEN, tokenOrError);
        args.putString(SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the empty constructor is used on its own, all three values
        // stay null. The message view then shows nothing and the request's map holds null for
        // them.
        if (getArguments() != null) {
            message = getArguments().getString(MESSAGE);
            token = getArguments().getString(TOKEN);
            source = getArguments().getString(SOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_phone, container, false);
        ((TextView) view.findViewById(R.id.confirm_message)).setText(message);
        txtCode = view.findViewById(R.id.txt_confirm_code);
        tilCode = view.findViewById(R.id.til_confirm_code);
        view.findViewById(R.id.submit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(getActivity());
                // The old error is cleared on each tap, so a server error for an earlier code
                // disappears when a new code is submitted.
                tilCode.setError(null);
                String code = txtCode.getText().toString().trim();
                if (code.isEmpty()) {
                    tilCode.setError(getString(R.string.error_enter_code));
                    return;
                }
                sendCode(code);
            }
        });
        return view;
    }

    private void sendCode(String code) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("confirmToken", token);
        params.put("fromSrc", source);
        Requestor.post(Url.URL_CONFIRM_PHONE, params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                // A rejected code is shown on the field itself rather than as a toast, so the user
                // can correct it in place while the screen stays open.
                if (response.optBoolean("error")) {
                    tilCode.setError(response.optString("message"));
                } else {
                    L.T(getActivity(), response.optString("message"));
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }
}
