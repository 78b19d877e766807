/*
 * Loads the user's basic profile answers from the server, shows them as rows in a RecyclerView,
 * lets the user change each answer in a dialog, and posts the changes back. onCreate starts the
 * GET request, and its callback turns each numeric id into a JsonKeyValue through lookup helpers
 * and hands the result to the adapter. A tap on a row opens either a single-choice list or a text
 * input dialog. Each choice is written to two shared maps: `data`, which the adapter displays, and
 * `params`, which holds the fields to submit. Saving checks the children's birthdays in params,
 * posts params, and refreshes the user info before running the callback that closes the screen.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.ChangeBasicInfoAdapter;
import com.welnelio.yimresearch.database.CardProvider;
import com.welnelio.yimresearch.database.Career;
import com.welnelio.yimresearch.database.DBUtils;
import com.welnelio.yimresearch.database.FamilyIncome;
import com.welnelio.yimresearch.database.IndividualIncome;
import com.welnelio.yimresearch.database.IndividualPosition;
import com.welnelio.yimresearch.database.JsonKeyValue;
import com.welnelio.yimresearch.database.MaritalStatus;
import com.welnelio.yimresearch.database.Province;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.extras.Validate;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class BasicInfoFragment extends Fragment {

    /**
     * Stays null until the profile request succeeds. It is keyed by the same strings used as
     * request parameter names, such as "married" and "career", so one key serves both the display
     * and the submission.
     */
    HashMap<String, JsonKeyValue> data = null;
    ChangeBasicInfoAdapter infoAdapter;
    RecyclerView mRecycler;
    CircularProgressView spinner;
    LoadingSpinner loadingSpinner;
    View view;

    /**
     * Dialog titles, indexed by row position, so the order of the string array must match the row
     * positions used in handleEditDataInput.
     */
    String[] arrQuestion;
    /**
     * Children's birthdays in display form such as "7/3/2015" after loading.
     * detailChildrenBirthday replaces the array, trimming or padding it to isChild entries.
     */
    String[] childrenBirthday;
    String address;
    /**
     * The user's own birthday, kept exactly as received. compareChildrenBirthday parses it with
     * the pattern yyyy-MM-dd.
     */
    String selectedBirthday = "";
    /**
     * Id of the user's own income. A family income whose id is lower than this one is rejected.
     */
    int selectedIndividualIncome = 0;
    /**
     * Id of the selected number of children. It is also used directly as the count of birthday
     * fields, so 2 means two inputs.
     */
    int isChild = 0;
    MDButton positiveButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Collects only the fields the user changed, across every dialog. The save button posts it
     * whole, and nothing in this class ever clears it.
     */
    HashMap<String, String> params = new HashMap<>();

    /**
     * Copied into the action bar in onCreateView, so they must be assigned before the view is
     * created.
     */
    public CustomActionBar.DoneCallback doneCallback;
    public CustomActionBar.BackCallback backCallback;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BasicInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts before the view exists. Its success callback uses infoAdapter and
        // loadingSpinner, which onCreateView creates, so the response is expected after the view
        // is built.
        getUserBasicInfo();
        this.arrQuestion = this.getActivity().getResources().getStringArray(R.array.changeinfo_question);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_basic_info, container, false);
        String title = getString(R.string.menu_change_info);
        // Save hides the keyboard and submits the collected params. Only success needs handling
        // here, because updateInfo already shows a snack bar for every failure.
        CustomActionBar customActionBar = new CustomActionBar(this.view, this.getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                updateInfo(params, new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Returns to the previous screen. The catch logs any failure, for
                            // example a NullPointerException when getActivity returns null because
                            // the fragment was detached while the requests ran.
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("Error", e.toString());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                });
            }

        });

        customActionBar.doneCallback = this.doneCallback;
        customActionBar.backCallback = this.backCallback;

        customActionBar.setTitle(title);
        customActionBar.showSaveButton();
        customActionBar.setBtnSaveTitle(getString(R.string.title_done));

        infoAdapter = new ChangeBasicInfoAdapter(getActivity());
        mRecycler = view.findViewById(R.id.recycler_change_basic_info);
        mRecycler.setAdapter(infoAdapter);
        mRecycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        mRecycler.setItemAnimator(new DefaultItemAnimator());
        // A tap on the children-birthday button row opens the birthday dialog directly. Every
        // other row goes to the generic editor.
        mRecycler.addOnItemTouchListener(new OnTouchRecyclerItem(
                this.getActivity(), mRecycler, new OnTouchRecyclerItem.ClickListener() {

            @Override
            public void onClick(View view, int position) {
                if (position == Keys.POS_BUTTON_CHILDREN) {
                    detailChildrenBirthday();
                    return;
                }

                handleEditDataInput(view, position);
            }

            @Override
            public void onLongClick(View view, int position) {
            }

        }));

        spinner = this.view.findViewById(R.id.quick_spinner);
        loadingSpinner = new LoadingSpinner(mRecycler, spinner);
        // Shows the progress view in place of the list until getUserBasicInfo reports that loading
        // finished.
        loadingSpinner.loading();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched lazily on the first resume. updateInfo logs its event with this object too,
        // which works because resume always happens before a save tap.
        if (this.mFirebaseAnalytics == null) {
            this.mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }

        //send event for GA
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Profile - Change basic info screen");
    }

    /**
     * Open view content by position
     */
    private void handleEditDataInput(View parent, int position) {
        // The row's current answer text is used to preselect the matching list item, or to prefill
        // the address input.
        String selected = ((TextView) parent.findViewById(R.id.answer)).getText().toString();
        boolean inputText = false;
        ArrayList<JsonKeyValue> records = null;
        String[] items = null;
        String key = "";

        // Title and button styling are shared by both dialog kinds. The text input branch later
        // replaces the positive label.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(this.arrQuestion[position]);
        builder.positiveText(R.string.title_choose);
        builder.negativeColor(Utils.getColor(this.getContext(), R.color.colorPrimary));
        builder.negativeText(R.string.title_cancel);
        builder.positiveColor(Utils.getColor(getContext(), R.color.colorPrimary));

        // Maps the row position to its list of choices and to the parameter key used for both data
        // and params. The detail address row uses free text instead. Unknown positions get an
        // empty list and an empty key, which produces an empty choice dialog.
        switch (position) {
            case Keys.POS_MARRIED_STATUS:
                records = new MaritalStatus(this.getContext()).getData();
                items = new String[records.size()];
                key = "married";
                break;

            case Keys.POS_POSITION:
                records = new IndividualPosition(this.getContext()).getData();
                items = new String[records.size()];
                key = "duty";
                break;

            case Keys.POS_CAREER:
                records = new Career(this.getContext()).getData();
                items = new String[records.size()];
                key = "career";
                break;

            case Keys.POS_PROVINCE:
                records = new Province(this.getContext()).getData();
                items = new String[records.size()];
                key = "province";
                break;

            case Keys.POS_DETAIL_ADDRESS:
                inputText = true;
                break;

            case Keys.POS_CARD_PROVIDER:
                records = new CardProvider(this.getContext()).getData();
                items = new String[records.size()];
                key = "cardProvider";
                break;

            case Keys.POS_NUMBER_CHILD:
                records = DBUtils.NUM_CHILD();
                items = new String[records.size()];
                key = "isChild";
                break;

            case Keys.POS_NUMBER_FAMILY:
                records = DBUtils.NUM_FAMILY();
                items = new String[records.size()];
                key = "memberOfFamily";
                break;

            case Keys.POS_INDIVIDUAL_INCOME:
                records = new IndividualIncome(this.getContext()).getData();
                items = new String[records.size()];
                key = "ownIncome";
                break;

            case Keys.POS_FAMILY_INCOME:
                records = new FamilyIncome(this.getContext()).getData();
                items = new String[records.size()];
                key = "incomeOfFamily";
                break;

            default:
                records = new ArrayList<>();
                items = new String[records.size()];
                key = "";
                break;
        }

        if (inputText) {

            // Multi-line text lets a long street address wrap while it is typed.
            builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            builder.positiveText(R.string.title_done);
            builder.negativeText(R.string.title_cancel);

            final View finalParent = parent;
            final int finalPosition = position;

            // Prefills the field with the current answer. Passing false for allowEmptyInput keeps
            // the done button disabled while the field is empty.
            builder.input(null, selected, false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                    ((TextView) finalParent.findViewById(R.id.answer)).setText(input);
                    // The row and the adapter show the new address even when it is too short. Only
                    // input of five or more characters reaches params: "Abcd" shows the error and
                    // is not submitted, while "Abcde" is stored.
                    updateRecyclerViewData(input.toString(), finalPosition);
                    if ((input.toString()).length() < 5) {
                        Utils.createSnackBar(finalParent, R.string.error_address_detail).show();
                    } else {
                        params.put("detailAddress", input.toString());
                    }
                }
            });

            MaterialDialog dialog = builder.build();
            positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
            dialog.show();
        } else {
            // A value of -1 means no item is preselected. The loop fills items with the display
            // values and keeps the last index whose value equals the current answer, so if two
            // values are the same, the later one is checked.
            int checked = -1;

            for (int i = 0; i < records.size(); i++) {
                if (selected.equals((items[i] = records.get(i).getValue()))) {
                    checked = i;
                }
            }

            builder.items(items);

            final ArrayList<JsonKeyValue> finalValue = records;
            final View finalParent = parent;
            final int finalPosition = position;
            final String finalKey = key;

            builder.itemsCallbackSingleChoice(checked,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            JsonKeyValue item = finalValue.get(which);
                            ((TextView) finalParent.findViewById(R.id.answer)).setText(selected);
                            // The chosen record's id is what gets submitted, and the record itself
                            // replaces the displayed answer.
                            params.put(finalKey, String.valueOf(item.getId()));
                            updateRecyclerViewData(finalKey, item, finalPosition);

                            // Picking a different own income blanks the displayed family income
                            // with an empty value and shows a notice asking the user to choose it
                            // again. For example, changing the id from 3 to 5 stores 5 and clears
                            // the family income row.
                            if (finalPosition == Keys.POS_INDIVIDUAL_INCOME && selectedIndividualIncome != item.getId()) {
                                selectedIndividualIncome = item.getId();
                                Utils.createSnackBar(finalParent, R.string.notice_info_family_income).show();

                                JsonKeyValue clone = new JsonKeyValue();
                                clone.setValue("");

                                updateRecyclerViewData("incomeOfFamily", clone, Keys.POS_FAMILY_INCOME);
                                return true;
                            }

                            // When the child count changes, a count of 0 discards the stored
                            // birthdays, and any other count opens the birthday dialog sized by
                            // the new isChild. The count is also put into params, which makes
                            // updateInfo require that many birthdays.
                            if(finalPosition == Keys.POS_NUMBER_CHILD && isChild != item.getId()) {
                                isChild = item.getId();
                                if (isChild == 0) {
                                    childrenBirthday = null;
                                } else {
                                    detailChildrenBirthday();
                                }
                                updateRecyclerViewData(finalKey, item, finalPosition);
                                params.put("isChild", Integer.toString(isChild));
                                return true;
                            }
                            // Ids are compared directly. With own income 5, a family income of 3
                            // shows the error. An accepted family income also resends ownIncome,
                            // so both values arrive together.
                            if (finalPosition == Keys.POS_FAMILY_INCOME) {
                                if (item.getId() < selectedIndividualIncome) {
                                    Utils.createSnackBar(finalParent, R.string.error_not_reasonable).show();
                                    return true;
                                }
                                params.put("ownIncome", String.valueOf(selectedIndividualIncome));
                            }

                            return true;
                        }
                    });

            MaterialDialog dialog = builder.build();
            positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
            dialog.show();
        }
    }

    /**
     * Get user info basic
     */
    private void getUserBasicInfo() {
        Requestor.get("https://api.example/public/api/user/change-information", null, this.getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after the fragment is detached, when getContext would
                // return null. In that case the response is dropped.
                if (!isAdded()) return;
                BasicInfoFragment.this.data = new HashMap<>();

                // optInt yields 0 for a missing field, and 0 is then looked up like any other id.
                int marriedId = response.optInt("isMarried");
                int dutyId = response.optInt("Duty");
                int careerId = response.optInt("Career");
                int addrProvinceId = response.optInt("Province");
                address = response.optString("detailAddress");
                int cardProvider = response.optInt("cardProvider");
                isChild = response.optInt("isChild");
                String childrenBirthdays = response.optString("ChildOfBirth");
                int numFamilyId = response.optInt("memberOfFamily");
                int familyIncomeId = response.optInt("incomeOfFamily");
                int individualIncome = response.optInt("ownIncome");

                // optString returns the text "null" for a JSON null, so that value is treated as
                // no birthdays.
                childrenBirthdays = childrenBirthdays.equals("null") ? "" : childrenBirthdays;
                // The pipe is escaped because split takes a regex. "2015-03-07|2018-11-20" gives
                // two entries, and an empty string gives one empty entry, which the loop skips.
                childrenBirthday = childrenBirthdays.split("\\|");

                for(int i=0; i<BasicInfoFragment.this.childrenBirthday.length; i++) {
                    if(BasicInfoFragment.this.childrenBirthday[i].isEmpty()) {
                        continue;
                    }
                    try {
                        Calendar c = Utils.stringToCalendar(
                                BasicInfoFragment.this.childrenBirthday[i], "yyyy-MM-dd");
                        // Rewrites each entry without zero padding, with the month index shifted
                        // by one. For example, "2015-03-07" becomes "7/3/2015". An entry that
                        // fails to parse keeps its original text and is reported to Crashlytics.
                        BasicInfoFragment.this.childrenBirthday[i] = c.get(Calendar.DAY_OF_MONTH) + "/" +
                                (c.get(Calendar.MONTH) + 1) + "/" +
                                c.get(Calendar.YEAR);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Each helper turns a stored id into the JsonKeyValue whose value the adapter
                // displays.
                MaritalStatus maritalStatus = new MaritalStatus(getContext());
                IndividualPosition individualPosition = new IndividualPosition(getContext());
                Career career = new Career(getContext());
                Province province = new Province(BasicInfoFragment.this.getContext());
                CardProvider cardProviderHelper = new CardProvider(BasicInfoFragment.this.getContext());
                FamilyIncome familyIncome = new FamilyIncome(getContext());
                IndividualIncome individualIncomeHelper = new IndividualIncome(getContext());

                // Kept raw for compareChildrenBirthday. The own-income id is also seeded here so
                // the first family income check has something to compare with.
                selectedBirthday = response.optString("Birthday");
                selectedIndividualIncome = individualIncome;

                data.put("married", maritalStatus.getData(marriedId));
                data.put("duty", individualPosition.getData(dutyId));
                data.put("career", career.getData(careerId));
                data.put("province", province.getData(addrProvinceId));
                data.put("cardProvider", cardProviderHelper.getData(cardProvider));
                data.put("incomeOfFamily", familyIncome.getData(familyIncomeId));
                data.put("ownIncome", individualIncomeHelper.getData(individualIncome));
                data.put("isChild", DBUtils.getNumChildById(isChild));
                data.put("memberOfFamily", DBUtils.getNumFamilyById(numFamilyId));

                infoAdapter.setData(data, address);
                loadingSpinner.loaded();
                // Cleared after success only. The error path below leaves the reference in place.
                loadingSpinner = null;
            }

            @Override
            public void onError(VolleyError error) {
                if (!isAdded()) return;
                loadingSpinner.loaded();
                Utils.createSnackBar(BasicInfoFragment.this.view, R.string.error_unexpected).show();
            }
        });
    }


    /**
     * If isChild is zero. Showing empty layout with message to enter children [No kids!]
     * else create EditText for each children
     */
    private void detailChildrenBirthday() {
        final View view = View.inflate(this.getContext(), R.layout.fragment_popup_children_birthday, null);
        LinearLayout rootLayout = view.findViewById(R.id.layout_children_birthday);

        // Both arrays have exactly isChild slots. temp keeps the first isChild known birthdays:
        // with three stored and isChild 2, only the first two survive. Missing slots stay null.
        final EditText[] inputs = new EditText[isChild];
        String[] temp = new String[isChild];

        for (int i = 0; this.childrenBirthday != null && i < this.childrenBirthday.length; i++) {
            if (i < this.isChild) {
                temp[i] = this.childrenBirthday[i];
            }
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // With no children, the dialog shows only a notice, and its positive button does nothing.
        if (this.isChild == 0) {
            TextView noKidsView = new TextView(this.getContext());
            noKidsView.setText(R.string.notice_no_kids);
            noKidsView.setTextColor(Utils.getColor(this.getContext(), R.color.colorSecondaryText));
            rootLayout.addView(noKidsView);
        }

        // One read-only field is created per child. Turning off focus in touch mode stops typing,
        // so a tap opens the date picker from Utils.birthdayBuilder, which writes into the field.
        for (int i = 0; i < this.isChild; i++) {
            TextInputLayout inputLayout = new TextInputLayout(this.getContext());
            TextInputEditText editText = new TextInputEditText(this.getContext());
            if(this.childrenBirthday != null && i<this.childrenBirthday.length) {
                temp[i] = this.childrenBirthday[i];
            }
            editText.setId(View.generateViewId());
            inputLayout.setId(View.generateViewId());

            // If childrenBirthday is null or shorter than isChild, the lookup throws, and the
            // field starts empty.
            try {
                editText.setText(this.childrenBirthday[i]);
            } catch (Exception e) {
                editText.setText("");
            }
            editText.setTextSize(Keys.SIZE_TEXT_PRIMARY);
            editText.setMaxLines(1);
            editText.setLayoutParams(lp);
            editText.setFocusableInTouchMode(false);

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.birthdayBuilder(BasicInfoFragment.this.getContext(), editText, 2000, 0, 18).show();
                }
            });

            inputs[i] = editText;

            inputLayout.setLayoutParams(lp);
            inputLayout.setHintAnimationEnabled(true);
            inputLayout.addView(editText);

            rootLayout.addView(inputLayout);
        }

        // The trimmed or padded copy replaces the stored birthdays as soon as the dialog opens,
        // before the user confirms.
        this.childrenBirthday = temp;

        new MaterialDialog.Builder(this.getContext())
                .customView(view, true)
                .title(R.string.btn_children_birthday)
                .negativeText(R.string.title_cancel)
                .positiveText(R.string.title_choose)
                .negativeColor(Utils.getColor(this.getContext(), R.color.colorPrimary))
                .positiveColor(Utils.getColor(this.getContext(), R.color.colorPrimary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if(isChild == 0) {
                            return;
                        }
                        // Rebuilt from the fields in order. The loop stops at the first empty or
                        // unreasonable date, so earlier dates stay in params and later ones are
                        // not added. isChild is still put afterwards, which lets updateInfo block
                        // the save. For example, with two children where the second is empty, only
                        // childBirthday_1 is stored.
                        childrenBirthday = new String[isChild];

                        for (int index = 0; index < isChild; index++) {
                            final String currentAge = inputs[index].getText().toString();
                            childrenBirthday[index] = currentAge;

                            if (currentAge.equals("")) {
                                Utils.createSnackBar(BasicInfoFragment.this.view, R.string.notice_info_update_children_birthday).show();
                                break;
                            }

                            if (!compareChildrenBirthday(currentAge, BasicInfoFragment.this.selectedBirthday)) {
                                Utils.createSnackBar(BasicInfoFragment.this.view, R.string.error_not_reasonable).show();
                                break;
                            }
                            // Parameter keys are numbered from 1, matching the keys that
                            // updateInfo checks.
                            params.put("childBirthday_" + (index + 1), currentAge);
                        }
                        params.put("isChild", Integer.toString(isChild));
                    }
                }).show();
    }

    /**
     * Update data recycler view
     */
    private void updateRecyclerViewData(String key, JsonKeyValue value, int position) {
        // Changes one list answer and refreshes the adapter at the given row.
        data.put(key, value);
        infoAdapter.setData(data, address, position);
    }

    /**
     * Update detailed address
     */
    private void updateRecyclerViewData(String address, int position) {
        // Overload for the free-text address. The adapter always receives the current address
        // along with data.
        this.address = address;
        infoAdapter.setData(data, address, position);
    }

    /**
     * Call api update info
     */
    private void updateInfo(final HashMap<String, String> params, final JsonRequestCallback callback) {
        // The check runs only when the child count was changed in this session. Each key
        // childBirthday_1 through childBirthday_n must be present and non-empty. With isChild "2"
        // and only childBirthday_1 present, a snack bar is shown and no request is sent. The value
        // is always written with Integer.toString, so parseInt receives a number.
        if(params.containsKey("isChild")) {
            int childCount = Integer.parseInt(params.get("isChild"));
            Boolean isValid = true;
            for(int i=0; i<childCount; i++) {
                String key = "childBirthday_" + (i + 1);
                if(!params.containsKey(key)) {
                    isValid = false;
                    break;
                }

                if(params.get(key).isEmpty()) {
                    isValid = false;
                    break;
                }
            }

            if(!isValid) {
                Utils.createSnackBar(this.view, R.string.message_invalid_child_val).show();
                return;
            }

        }
        // Posts every collected change in a single request to the same endpoint the profile was
        // read from.
        Requestor.post("https://api.example/public/api/user/change-information", params, this.getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The analytics event is logged for every response, before the result is checked.
                Utils.GATracker(mFirebaseAnalytics, "profile", "update");
                // A response judged to contain "success" counts as saved. Any other response shows
                // an error, and the caller's callback does not run.
                if(Utils.contains(response, "success")) {
                    Utils.createSnackBar(
                            BasicInfoFragment.this.view,
                            R.string.message_updated)
                            .show();
                } else {
                    Utils.createSnackBar(
                            BasicInfoFragment.this.view,
                            R.string.error_cannot_update_profile)
                            .show();
                    return;
                }

                // The caller's callback, which pops this screen, runs only after a successful
                // update and this refresh. If the refresh fails, the screen stays open after a
                // successful update.
                MyApplication.getMeApiInfoWithTTL(
                        BasicInfoFragment.this.getContext(),
                        -1L,
                        new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(VolleyError error) { }
                });
            }

            @Override
            public void onError(VolleyError error) {
                // On a network or server error, the screen stays open and params is kept, so
                // tapping save again resends the same changes.
                Utils.createSnackBar(BasicInfoFragment.this.view, R.string.error_cannot_update_profile)
                        .show();
            }
        });
    }

    /**
     * При изменении ответа на дату рождения проверять на возраст
     * Дата рождения детей не может быть раньше, чем 10 лет разницы
     * и не может быть в будущем
     */
    public boolean compareChildrenBirthday(String currentDate, String selectedDate) {

        try {
            // The own birthday is converted to dd/MM/yyyy so both dates go through
            // Utils.stringToDate the same way. For example, "1985-04-02" becomes "02/04/1985".
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(selectedDate);
            selectedDate = new SimpleDateFormat("dd/MM/yyyy").format(date);

            // Three Validate.compareMinAge checks must all pass. The first compares the child's
            // date with the parent's using 10, the second compares the same pair using 0, and the
            // third compares the current date with the child's date using 0. Any failed check
            // returns false.
            if (!Validate.compareMinAge(Utils.stringToDate(currentDate, null), Utils.stringToDate(selectedDate, null), 10)) {
                return false;
            }

            if (!Validate.compareMinAge(Utils.stringToDate(currentDate, null), Utils.stringToDate(selectedDate, null), 0)) {
                return false;
            }

            if (!Validate.compareMinAge(new Date(), Utils.stringToDate(currentDate, null), 0)) {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }
}
