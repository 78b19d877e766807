/*
 * Builds and runs a form that finishes a user's registration. It collects text fields, gender and
 * marital status radio groups, eight dropdowns, and one birthday field for each child.
 * setupMaterialSpinners turns each list of id/label pairs into display labels plus a label-to-id
 * map. submit later uses those maps to turn the chosen labels back into ids. The action bar's save
 * button first runs checkInputsValid, which flags every bad field at once, and only then calls
 * submit. submit posts a flat string map to the finish-register endpoint. On success it stores the
 * username, pops the back stack and shows a snackbar; server errors appear in the top error
 * banner.
 */
package com.welnelio.yimresearch.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.database.CardProvider;
import com.welnelio.yimresearch.database.Career;
import com.welnelio.yimresearch.database.DBUtils;
import com.welnelio.yimresearch.database.FamilyIncome;
import com.welnelio.yimresearch.database.IndividualIncome;
import com.welnelio.yimresearch.database.IndividualPosition;
import com.welnelio.yimresearch.database.JsonDataParser;
import com.welnelio.yimresearch.database.JsonKeyValue;
import com.welnelio.yimresearch.database.MaritalStatus;
import com.welnelio.yimresearch.database.Province;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishRegisterFragment extends Fragment {
    View mainView;
    TextView error, error_gender, error_married_status;
    ScrollView scrollView;
    /**
     * Holds the most recent main-birthday dialog, replaced on every tap of the birthday field.
     */
    Dialog builder;
    EditText txt_username, txt_passwordConfirm, txt_fullname, txt_birthday, txt_address, txt_phonenumber, txt_password;
    RadioGroup grp_gender;
    LinearLayout grp_password;
    TextInputLayout til_fullname, til_username, til_birthday, til_address, til_phonenumber;
    RadioGroup grp_marriedStatus;

    MaterialSpinner spr_position;
    MaterialSpinner spr_occupation;
    MaterialSpinner spr_province;
    MaterialSpinner spr_cardProvider;
    MaterialSpinner spr_numberOfChild;
    MaterialSpinner spr_familyMembers;
    MaterialSpinner spr_familyIncome;
    MaterialSpinner spr_individualIncome;

    /**
     * Display labels in the order the data sources return them; each array backs the adapter of
     * its matching spinner.
     */
    String[] arrPosition;
    String[] arrOccupation;
    String[] arrProvince;
    String[] arrCardProvider;
    String[] arrNumberOfChild;
    String[] arrFamilyMember;
    String[] arrFamilyIncome;
    String[] arrIndividualIncome;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Label-to-id maps, replaced wholesale in setupMaterialSpinners; submit and the child-count
     * listener look ids up by the label text a spinner shows.
     */
    HashMap<String, Integer> hsmPosition = new HashMap<>();
    HashMap<String, Integer> hsmOccupation = new HashMap<>();
    HashMap<String, Integer> hsmProvince = new HashMap<>();
    HashMap<String, Integer> hsmCardProvider = new HashMap<>();
    HashMap<String, Integer> hsmNumberOfChild = new HashMap<>();
    HashMap<String, Integer> hsmFamilyMember = new HashMap<>();
    HashMap<String, Integer> hsmFamilyIncome = new HashMap<>();
    HashMap<String, Integer> hsmIndividualIncome = new HashMap<>();

    /**
     * One layout per child birthday field, in child order; rebuilt by the child-count listener and
     * read by checkInputsValid and submit.
     */
    TextInputLayout[] inputs;
    LinearLayout layout_childrenBirthday;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FinishRegisterFragment() {
    }
    public static FinishRegisterFragment newInstance() {
        return new FinishRegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDetach() {
        // Hides any open keyboard when the fragment leaves its activity.
        super.onDetach();
        Utils.hideKeyBoard(getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are bound before the setup calls below, because those calls read these fields.
        mainView = inflater.inflate(R.layout.fragment_finish_register, container, false);
        error = mainView.findViewById(R.id.error);
        error_gender = mainView.findViewById(R.id.error_gender);
        error_married_status = mainView.findViewById(R.id.error_married_status);
        scrollView = mainView.findViewById(R.id.svw_finish_register);

        txt_username = mainView.findViewById(R.id.info_username);
        txt_fullname = mainView.findViewById(R.id.info_fullname);
        txt_phonenumber = mainView.findViewById(R.id.info_phonenumber);
        grp_gender = mainView.findViewById(R.id.info_gender);
        txt_birthday = mainView.findViewById(R.id.info_birthday);

        // Keeps a tap from putting keyboard focus in the field, so the click listener can open a
        // date dialog instead.
        txt_birthday.setFocusableInTouchMode(false);

        til_username = mainView.findViewById(R.id.til_info_username);
        til_fullname = mainView.findViewById(R.id.til_info_fullname);
        til_phonenumber = mainView.findViewById(R.id.til_info_phonenumber);

        grp_password = mainView.findViewById(R.id.info_passwordGroup);
        txt_password = mainView.findViewById(R.id.info_password);
        txt_passwordConfirm = mainView.findViewById(R.id.info_passwordConfirm);
        til_birthday = mainView.findViewById(R.id.til_info_birthday);
        til_address = mainView.findViewById(R.id.til_info_address);
        grp_marriedStatus = mainView.findViewById(R.id.info_married_status);

        spr_position = mainView.findViewById(R.id.position);
        spr_occupation = mainView.findViewById(R.id.occupation);
        spr_province = mainView.findViewById(R.id.province);
        txt_address = mainView.findViewById(R.id.info_address);
        spr_cardProvider = mainView.findViewById(R.id.phone_card);

        spr_numberOfChild = mainView.findViewById(R.id.info_child);
        spr_familyMembers = mainView.findViewById(R.id.info_family_members);
        spr_familyIncome = mainView.findViewById(R.id.info_family_income);
        spr_individualIncome = mainView.findViewById(R.id.info_individualIncome);
        layout_childrenBirthday = mainView.findViewById(R.id.layout_children_birthday_signup);
        // May be null here; the success callback fetches it again if so.
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

        // The child-count listener is attached here, before setupMaterialSpinners gives that
        // spinner its adapter.
        setEventForInputs();
        setupMaterialSpinners();
        setupMarriedStatus();

        // Hides the keyboard first, then submits only if every check in checkInputsValid passes.
        CustomActionBar bar = new CustomActionBar(mainView, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                if (checkInputsValid())
                    submit();
            }
        });
        bar.setTitle(getString(R.string.title_finish_register));
        bar.showSaveButton();
        bar.setBtnSaveTitle(getString(R.string.title_save));

        return mainView;
    }
    private void setEventForInputs() {
        txt_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog writes the picked date into txt_birthday.
                builder = Utils.birthdayBuilder(getActivity(), txt_birthday, 16, 75);
                builder.show();
            }
        });

        spr_numberOfChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label is looked up in hsmNumberOfChild, and the id found there is
                // used directly as the number of fields to build. A label missing from the map
                // gives zero, which clears every child field.
                String text = String.valueOf(spr_numberOfChild.getSelectedItem());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Indents each child birthday field 10dp from the left.
                params.setMargins(Utils.DpToPx(10), 0, 0, 0);

                int quantity = 0;
                if (hsmNumberOfChild.containsKey(text)) {
                    quantity = hsmNumberOfChild.get(text);
                }

                // One birthday field per child
                inputs = new TextInputLayout[quantity];
                // Clears the old fields before rebuilding. Changing the count from 3 to 1 leaves a
                // single empty field, and dates entered earlier are lost.
                layout_childrenBirthday.removeAllViews();

                for (int i = 0; i < quantity; i++) {
                    if (i == 0)
                        params.setMargins(Utils.DpToPx(10), 0, 0, 0);
                    if (i == quantity - 1)
                        params.setMargins(Utils.DpToPx(10), 0, 0, Utils.DpToPx(8));

                    final TextInputLayout layout = new TextInputLayout(getContext());

                    final EditText editText = new EditText(layout.getContext());
                    // Generated ids keep these runtime-made views distinct within the hierarchy.
                    editText.setId(View.generateViewId());
                    layout.setId(View.generateViewId());
                    // Hints run from 1 upward; a count of 3 gives hints ending in 1, 2 and 3.
                    editText.setHint(getString(R.string.title_children_order) + (i + 1));
                    editText.setHintTextColor(Utils.getColor(getContext(), R.color.colorAccent));
                    editText.setTextSize(Keys.SIZE_TEXT_PRIMARY);
                    editText.setMaxLines(1);
                    // No input type and no touch focus, so no keyboard appears; text only arrives
                    // through the date dialog below.
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setFocusableInTouchMode(false);
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each field gets its own dialog, which writes back into that same
                            // EditText.
                            Dialog builder = Utils.birthdayBuilder(getContext(), editText, 2000, 0, 18);
                            builder.show();
                        }
                    });

                    layout.setHintTextAppearance(R.style.AppTheme);
                    layout.setLayoutParams(params);
                    layout.addView(editText);
                    layout_childrenBirthday.addView(layout);

                    // Stored by index so submit can number the child keys in the same order.
                    inputs[i] = layout;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Two kinds of source feed the spinners: parser objects built from the context, and lists
     * returned by DBUtils. Both go through generateHashMap.
     */
    private void setupMaterialSpinners() {
        Context c = getContext();
        GeneratedData p = generateHashMap(new IndividualPosition(c));
        GeneratedData o = generateHashMap(new Career(c));
        GeneratedData pr = generateHashMap(new Province(c));
        GeneratedData cp = generateHashMap(new CardProvider(c));
        GeneratedData chil = generateHashMap(DBUtils.NUM_CHILD());
        GeneratedData f = generateHashMap(DBUtils.NUM_FAMILY());
        GeneratedData fi = generateHashMap(new FamilyIncome(c));
        GeneratedData ii = generateHashMap(new IndividualIncome(c));

        hsmPosition = p.hashMap;
        hsmOccupation = o.hashMap;
        hsmProvince = pr.hashMap;
        hsmCardProvider = cp.hashMap;
        hsmNumberOfChild = chil.hashMap;
        hsmFamilyMember = f.hashMap;
        hsmFamilyIncome = fi.hashMap;
        hsmIndividualIncome = ii.hashMap;

        arrPosition = p.items;
        arrOccupation = o.items;
        arrProvince = pr.items;
        arrCardProvider = cp.items;
        arrNumberOfChild = chil.items;
        arrFamilyMember = f.items;
        arrFamilyIncome = fi.items;
        arrIndividualIncome = ii.items;

        // Adapter positions match the label arrays; checkInputsValid treats position 0 on any
        // spinner as nothing chosen.
        ArrayAdapter p_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrPosition);
        ArrayAdapter o_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrOccupation);
        ArrayAdapter pr_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrProvince);
        ArrayAdapter cp_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrCardProvider);
        ArrayAdapter chil_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrNumberOfChild);
        ArrayAdapter f_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrFamilyMember);
        ArrayAdapter fi_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrFamilyIncome);
        ArrayAdapter ii_adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, arrIndividualIncome);

        spr_position.setAdapter(p_adapter);
        spr_occupation.setAdapter(o_adapter);
        spr_province.setAdapter(pr_adapter);
        spr_cardProvider.setAdapter(cp_adapter);
        spr_numberOfChild.setAdapter(chil_adapter);
        spr_familyMembers.setAdapter(f_adapter);
        spr_familyIncome.setAdapter(fi_adapter);
        spr_individualIncome.setAdapter(ii_adapter);
    }
    /**
     * Adds one radio button per marital status. Each button's id is the status id, so
     * getCheckedRadioButtonId gives the id that submit sends as "married".
     */
    private void setupMarriedStatus() {
        MaritalStatus m = new MaritalStatus(getContext());
        ArrayList<JsonKeyValue> status = m.getData();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER_VERTICAL;

        for (JsonKeyValue s : status) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getActivity());
            radioButton.setText(s.getValue());
            radioButton.setId(s.getId());
            radioButton.setTextColor(Utils.getColor(getContext(), R.color.colorHeaderText));
            radioButton.setLayoutParams(lp);

            // Passes the shared params again when adding each button, so every button is
            // vertically centred.
            grp_marriedStatus.addView(radioButton, lp);
        }
    }

    /**
     * Walks the parser's list once, filling the label array and the map together. For entries
     * (5,"A") and (7,"B") this gives items ["A","B"] and map {A=5, B=7}. Repeated labels stay
     * twice in the array, but the map keeps only the later id.
     */
    private GeneratedData generateHashMap(JsonDataParser parser) {
        GeneratedData returnValue = new GeneratedData();

        ArrayList<JsonKeyValue> p = parser.getData();

        int size = p.size();

        String[] arr = new String[size];
        HashMap<String, Integer> hsm = new HashMap<>();

        for (int i = 0; i < size; i++) {
            JsonKeyValue keyValue = p.get(i);

            arr[i] = keyValue.getValue();
            hsm.put(keyValue.getValue(), keyValue.getId());
        }

        returnValue.items = arr;
        returnValue.hashMap = hsm;

        return returnValue;
    }
    /**
     * Same conversion as the parser overload, for a list already in hand.
     */
    private GeneratedData generateHashMap(ArrayList<JsonKeyValue> p) {
        int size = p.size();

        String[] arr = new String[size];

        GeneratedData returnValue = new GeneratedData();
        HashMap<String, Integer> hsm = new HashMap<>();

        for (int i = 0; i < size; i++) {
            JsonKeyValue keyValue = p.get(i);

            arr[i] = keyValue.getValue();
            hsm.put(keyValue.getValue(), keyValue.getId());
        }

        returnValue.items = arr;
        returnValue.hashMap = hsm;

        return returnValue;
    }

    /**
     * Pairs the label array for an adapter with the label-to-id map used for lookups.
     */
    class GeneratedData {
        String[] items;
        HashMap<String, Integer> hashMap;
    }

    /**
     * Clears earlier messages, then runs every check without stopping, so all problems show at
     * once. Returns false if any check fails.
     */
    private boolean checkInputsValid() {
        boolean returnValue = true;
        String username = txt_username.getText().toString().trim();

        error_gender.setVisibility(View.GONE);
        error_married_status.setVisibility(View.GONE);
        til_username.setError(null);
        til_fullname.setError(null);
        til_phonenumber.setError(null);
        til_birthday.setError(null);
        til_address.setError(null);
        setError(null);

        // Every child birthday field must hold text; an empty one gets its own error.
        for (TextInputLayout input : inputs) {
            String birthday = input.getEditText().getText().toString();
            if (!birthday.equals("")) {
                input.setError(null);
            } else {
                returnValue = false;
                input.setError(getString(R.string.error_enter_child_birthday));
            }
        }

        // Requires at least five characters after trimming: "abcd" fails and "abcde" passes.
        if (username.equals("") || username.length() <= 4) {
            returnValue = false;
            til_username.setError(getString(R.string.error_username_4_characters));
        }

        if (txt_fullname.getText().toString().trim().equals("")) {
            returnValue = false;
            til_fullname.setError(getString(R.string.error_fullname));
        }

        int gender = grp_gender.getCheckedRadioButtonId();
        // RadioGroup reports -1 when no button is checked.
        if (gender == -1) {
            returnValue = false;
            setError(error_gender, getString(R.string.error_select_gender));
        }

        String birthday = txt_birthday.getText().toString().trim();
        // The birthday must be non-empty and also pass Utils.isValidDateLocalDate.
        if (birthday.equals("") || !Utils.isValidDateLocalDate(birthday)) {
            returnValue = false;
            til_birthday.setError(getString(R.string.error_birthday));
        }

        String address = txt_address.getText().toString().trim();
        if (address.equals("")) {
            returnValue = false;
            til_address.setError(getString(R.string.error_address));
        }

        int married_status = grp_marriedStatus.getCheckedRadioButtonId();
        if (married_status == -1) {
            returnValue = false;
            setError(error_married_status, getString(R.string.error_married_status));
        }

        // Position 0 counts as no selection for this spinner and every spinner below.
        if (spr_numberOfChild.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_numberOfChild.setError(getString(R.string.error_select_number_of_children));
        }

        if (spr_position.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_position.setError(getString(R.string.error_select_position));
        }

        if (spr_occupation.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_occupation.setError(getString(R.string.error_select_occupation));
        }

        if (spr_province.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_province.setError(getString(R.string.error_select_province));
        }

        if (spr_familyMembers.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_familyMembers.setError(getString(R.string.error_select_family_members));
        }

        if (spr_familyIncome.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_familyIncome.setError(getString(R.string.error_select_family_income));
        }

        if (spr_individualIncome.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_individualIncome.setError(getString(R.string.error_select_individual_income));
        }

        if (spr_cardProvider.getSelectedItemPosition() == 0) {
            returnValue = false;
            spr_cardProvider.setError(getString(R.string.error_select_card_provider));
        }

        return returnValue;
    }
    /**
     * Shows a message in the top banner and scrolls to the top so it can be seen.
     */
    private void setError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);

        scrollView.scrollTo(0, 0);
    }
    /**
     * Shows a message in a field-specific error view without scrolling.
     */
    private void setError(TextView txt_error, String message) {
        txt_error.setText(message);
        txt_error.setVisibility(View.VISIBLE);
    }
    /**
     * Expects checkInputsValid to have passed, since the map lookups below rely on real
     * selections.
     */
    private void submit() {
        final Date date;

        String birthdayString = txt_birthday.getText().toString();
        try {
            // If the birthday can't be parsed, the error is reported to Crashlytics, the birthday
            // error is shown, and nothing is sent.
            date = Utils.StringToDate(birthdayString, null);
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            setError(getString(R.string.error_birthday));
            return;
        }

        // A Calendar splits the date into the separate year, month and day values the request
        // sends.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Each spinner's shown label is mapped back to its id, and the id is sent as text.
        String duty = hsmPosition.get(spr_position.getSelectedItem().toString()).toString();
        // The checked radio id is itself the marital-status id assigned in setupMarriedStatus.
        String married = String.valueOf(grp_marriedStatus.getCheckedRadioButtonId());
        String numberOfChildren = hsmNumberOfChild.get(spr_numberOfChild.getSelectedItem().toString()).toString();
        String memberOfFamily = hsmFamilyMember.get(spr_familyMembers.getSelectedItem().toString()).toString();
        String career = hsmOccupation.get(spr_occupation.getSelectedItem().toString()).toString();
        String province = hsmProvince.get(spr_province.getSelectedItem().toString()).toString();
        String cardProvider = hsmCardProvider.get(spr_cardProvider.getSelectedItem().toString()).toString();
        String incomeOfFamily = hsmFamilyIncome.get(spr_familyIncome.getSelectedItem().toString()).toString();
        String ownIncome = hsmIndividualIncome.get(spr_individualIncome.getSelectedItem().toString()).toString();

        final String usernames = txt_username.getText().toString();
        String Fullname = txt_fullname.getText().toString();
        String PhoneNumber = txt_phonenumber.getText().toString();
        String password = txt_password.getText().toString();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so March (2) is sent as "3".
        String month = String.valueOf((cal.get(Calendar.MONTH) + 1));
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String detailAddress = txt_address.getText().toString();

        String gender = null;
        // Female maps to "1" and male to "0"; any other id leaves gender null.
        switch (grp_gender.getCheckedRadioButtonId()) {
            case R.id.gender_female: {
                gender = "1";
                break;
            }
            case R.id.gender_male: {
                gender = "0";
                break;
            }
        }

        // The keys are the server's field names. "isChild" carries the number-of-children id, and
        // "app" is always "true".
        HashMap<String, String> data = new HashMap<>();
        data.put("duty", duty);
        data.put("gender", gender);
        data.put("married", married);
        data.put("isChild", numberOfChildren);
        data.put("memberOfFamily", memberOfFamily);
        data.put("career", career);
        data.put("province", province);
        data.put("cardProvider", cardProvider);
        data.put("incomeOfFamily", incomeOfFamily);
        data.put("ownIncome", ownIncome);
        data.put("usernames", usernames);
        data.put("Fullname", Fullname);
        data.put("year", year);
        data.put("month", month);
        data.put("day", day);
        data.put("detailAddress", detailAddress);
        data.put("app", "true");

        // Phone number and password are optional; each key is added only when its field is
        // non-empty.
        if (!PhoneNumber.isEmpty())
            data.put("PhoneNumber", PhoneNumber);
        if (!password.isEmpty())
            data.put("password", password);

        // Child dates are parsed as dd/MM/yyyy and sent with 1-based key suffixes. For example,
        // "05/03/2015" at index 0 gives yearChild1=2015, monthChild1=3 and dayChild1=5. If a date
        // fails to parse, the error is logged, that child's keys are left out, and the loop
        // continues.
        for (int i = 0; i < inputs.length; i++) {
            TextInputLayout currentInput = inputs[i];
            try {
                Calendar cal_child = Utils.stringToCalendar(currentInput.getEditText().getText().toString(), "dd/MM/yyyy");
                int y_child = cal_child.get(Calendar.YEAR);
                int m_child = cal_child.get(Calendar.MONTH) + 1;
                int d_child = cal_child.get(Calendar.DAY_OF_MONTH);

                data.put("yearChild" + (i+1), Integer.toString(y_child));
                data.put("monthChild" + (i+1), Integer.toString(m_child));
                data.put("dayChild" + (i+1), Integer.toString(d_child));
            } catch (ParseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Requestor sends the form map to the server and reports back through the JSON callback
        // below.
        Requestor.post("https://survey-portal.example/public/api/user/finish-register", data, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Counts as success only when "success" is present and true. The analytics
                    // handle is re-fetched if null, the event is logged, the username is stored,
                    // this screen is popped, and a snackbar is shown.
                    if (Utils.contains(response, "success") && response.getBoolean("success")) {
                        if (mFirebaseAnalytics == null)
                            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

                        Utils.GATracker(mFirebaseAnalytics, "Signup", "Finish Register");

                        Utils.setUserName(usernames);

                        getActivity().getSupportFragmentManager().popBackStack();

                        Utils.createSnackBar(getView(), R.string.success_finish_register).show();
                    } else if (Utils.contains(response, "error")) {
                        JSONArray array = response.getJSONArray("message");
                        String error = Utils.getErrorMessageFromServer(array);

                        setError(error);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged and reported; the user sees no message.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Any network or HTTP failure shows a single generic message, whatever the cause.
                setError(getString(R.string.error_unexpected));
            }
        });
    }
}
