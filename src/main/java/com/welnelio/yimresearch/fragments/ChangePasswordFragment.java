/*
 * Lets a signed-in user change the password on a screen with three fields under a CustomActionBar,
 * whose save button runs checkInputs and then sendRequest. The stored isHavePassword flag decides
 * whether the current-password field is shown. It is read once when the view is made and kept in
 * hasPassword, so the check skips that field as well. The request posts all three fields and the
 * server's reply message is toasted. The screen pops itself off the back stack only when the reply
 * carries no error flag.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Changes the user's password: the current one, the new one and the new one again. Empty fields
 * and a mismatch are marked on the fields before anything is sent.
 */
public class ChangePasswordFragment extends Fragment {

    EditText txtOldPassword, txtNewPassword, txtRePassword;
    TextInputLayout tilOldPassword, tilNewPassword, tilRePassword;
    boolean hasPassword;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        txtOldPassword = view.findViewById(R.id.txt_old_password);
        txtNewPassword = view.findViewById(R.id.txt_new_password);
        txtRePassword = view.findViewById(R.id.txt_re_password);
        tilOldPassword = view.findViewById(R.id.til_old_password);
        tilNewPassword = view.findViewById(R.id.til_new_password);
        tilRePassword = view.findViewById(R.id.til_re_password);
        // A user without a password yet (signed up through a social account; the exchange screen
        // sends them here) has no current one to give.
        hasPassword = MyApplication.readFromPreferences(getContext(), "isHavePassword", true);
        // The preference defaults to true, so only a stored false hides the current password. The
        // whole TextInputLayout is hidden, not just the text box.
        if (!hasPassword) {
            tilOldPassword.setVisibility(View.GONE);
        }

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                if (checkInputs()) {
                    sendRequest();
                }
            }
        });
        customActionBar.setTitle(getString(R.string.title_change_password));
        customActionBar.showSaveButton();
        customActionBar.setBtnSaveTitle(getString(R.string.title_save));
        return view;
    }

    /**
     * Clears all three errors first, so a field fixed since the last try loses its mark. It then
     * checks every field without stopping at the first failure, so each problem shows at once. The
     * repeat field gets either the empty message or the mismatch message, never both: new "abc"
     * with repeat "abd" marks only the repeat field, with the mismatch text.
     */
    private boolean checkInputs() {
        boolean valid = true;
        tilOldPassword.setError(null);
        tilNewPassword.setError(null);
        tilRePassword.setError(null);
        if (hasPassword && txtOldPassword.getText().toString().isEmpty()) {
            tilOldPassword.setError(getString(R.string.message_enter_password));
            valid = false;
        }
        if (txtNewPassword.getText().toString().isEmpty()) {
            tilNewPassword.setError(getString(R.string.message_enter_password));
            valid = false;
        }
        if (txtRePassword.getText().toString().isEmpty()) {
            tilRePassword.setError(getString(R.string.message_enter_password));
            valid = false;
        } else if (!txtRePassword.getText().toString().equals(txtNewPassword.getText().toString())) {
            tilRePassword.setError(getString(R.string.message_wrong_rePassword));
            valid = false;
        }
        return valid;
    }

    private void sendRequest() {
        HashMap<String, String> params = new HashMap<>();
        // The old password is sent even when its field is hidden, as whatever text that field
        // holds.
        params.put("oldPassword", txtOldPassword.getText().toString());
        params.put("newPassword", txtNewPassword.getText().toString());
        params.put("rePassword", txtRePassword.getText().toString());
        Requestor.post(Url.URL_CHANGE_PASS, params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply may arrive after the fragment has left its activity; without this
                // check the toast and the back-stack pop would have no activity to use.
                if (getActivity() == null) {
                    return;
                }
                L.T(getActivity(), response.optString("message"));
                // error:true keeps the screen open; otherwise the password was changed.
                if (!response.optBoolean("error")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            // A network failure changes nothing on the screen, and the fields keep their text for
            // another try.
            @Override
            public void onError(VolleyError error) {
            }
        });
    }
}
