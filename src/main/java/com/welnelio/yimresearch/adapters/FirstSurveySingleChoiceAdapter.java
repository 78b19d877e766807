/*
 * Builds the answer rows of a single-choice survey question and greys out the stored answer. On a
 * tap it validates the chosen index, saves it through a FirstSurveySingleChoiceFragment and moves
 * to the next question. If the question's column key is "isChild" and the tapped index differs
 * from the stored one, saving is deferred to a dialog; there the index is taken as the number of
 * children and a birthday is collected for each. Each birthday is checked against the respondent's
 * birthday stored in DBFirstSurvey. All birthdays are then stored as one space-joined string under
 * "childBirthday_". oldRowView and newRowView are shared by every row's listener, so a tap
 * repaints the previously grey row white.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.extras.Validate;
import com.welnelio.yimresearch.fragments.FirstSurveySingleChoiceFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
This class support to show item when user use the single choice.
 */
public class FirstSurveySingleChoiceAdapter extends BaseAdapter
{
    /**
     * Last tapped row; once it is set, getView stops painting the stored answer, so rebuilt rows
     * no longer highlight the original choice.
     */
    View newRowView = null;
    /**
     * The row painted grey now, repainted white on the next tap.
     */
    View oldRowView;
    /**
     * Birthdays joined with single spaces, as stored under "childBirthday_".
     */
    String childBirthday;
    DBFirstSurvey dbFirstSurveyData = new DBFirstSurvey();
    TextView tvContent;
    /**
     * Receives saveData and moveToNextQuestion for every accepted answer.
     */
    FirstSurveySingleChoiceFragment firstSurveySingleChoiceFragment = new FirstSurveySingleChoiceFragment();

    private final Context context;
    String[] listStringData;
    /**
     * One birthday per child, used to prefill the dialog fields.
     */
    String[] childrenBirthday = null;
    String currentDataColumnKey;
    /**
     * currentAnswerPotision is the index of the stored answer; it is updated after each direct
     * save and, for the children question, compared with the tapped index as a child count.
     */
    int currentQuestionID, currentAnswerPotision;

    public FirstSurveySingleChoiceAdapter(Context context, String[] listStringData, int currentAnswerPotision, String currentDataColumnKey, int currentQuestionID)
    {
        this.context = context;
        this.listStringData = listStringData;
        this.currentQuestionID = currentQuestionID;
        this.currentAnswerPotision = currentAnswerPotision;
        this.currentDataColumnKey = currentDataColumnKey;
    }

    @Override
    public int getCount()
    {
        // One row per answer string.
        return listStringData.length;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, boxed, as the item.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not reused, so each row carries
        // its own listener bound to its position.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.first_survey_answer_item, parent, false);

        tvContent = rowView.findViewById(R.id.first_survey_answer_item);
        tvContent.setText(listStringData[position]);

        //Mark the current answer
        if (currentAnswerPotision == position && newRowView == null)
        {
            // Semi-transparent grey marks the stored answer, and oldRowView remembers that row so
            // the first tap can clear it.
            rowView.setBackgroundColor(Color.parseColor("#80BBBBBB"));
            oldRowView = rowView;
        }

        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //View selected item
                newRowView = view;
                //Re-color the old answer
                if (oldRowView != null)
                    oldRowView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

                //Change the old colored item for next clicked
                oldRowView = newRowView;

                FirstSurveyActivity firstSurveyActivity = new FirstSurveyActivity();
                // Validation receives the question id and the tapped index as a string; a non-null
                // error rejects the answer, while a non-null warning accepts it but keeps the user
                // on the question.
                FirstSurveyActivity.ValidateFirstSurveyAnswer validateAnswer = new FirstSurveyActivity.ValidateFirstSurveyAnswer(context, currentQuestionID, String.valueOf(position)).validateData();
                if (validateAnswer.getError() != null) // If answer is not valid.
                {
                    // On rejection, the tapped row is not greyed and nothing is saved, even though
                    // the previous highlight was already cleared above.
                    firstSurveyActivity.showInformMessage(validateAnswer.getError(), true);
                    firstSurveyActivity.setVisibilityForButton(2, false);
                }
                else
                {
                    newRowView.setBackgroundColor(Color.parseColor("#80BBBBBB"));
                    // Only a changed answer on the children question opens the dialog, and the
                    // return skips the save below because the dialog saves after confirmation;
                    // tapping the same count again saves directly.
                    if (position != currentAnswerPotision)
                    {
                        switch (currentDataColumnKey)
                        {
                            case "isChild":
                                detailChildrenBirthday(position);
                                return;
                        }
                    }
                    // Updated before saving, so later taps compare against the new answer.
                    currentAnswerPotision = position;
                    firstSurveySingleChoiceFragment.saveData(position);
                    // With a warning, the message is shown and the list stays on this question;
                    // without one, the message is hidden and the list advances.
                    if (validateAnswer.getWarning() != null)
                        firstSurveyActivity.showInformMessage(validateAnswer.getWarning(), false);
                    else
                    {
                        firstSurveyActivity.hideInformMessage();
                        firstSurveySingleChoiceFragment.moveToNextQuestion();
                    }
                }
            }
        });
        return rowView;
    }

    /**
     * show dialog input detail data (Children's birthday)
     */
    public void detailChildrenBirthday(final int actualNumChild)
    {
        // Still null here; when the count changed it is assigned to childrenBirthday, which clears
        // any prefill.
        String[] updatedChildrenBirthdayArr = null;
        // Zero children removes the stored birthdays and saves without opening the dialog.
        if (actualNumChild == 0)
        {
            dbFirstSurveyData.removeAnswer("childBirthday_");
            firstSurveySingleChoiceFragment.saveData(actualNumChild);
            firstSurveySingleChoiceFragment.moveToNextQuestion();
            return;
        }

        //Reuse the stored birthdays only when the number of children is unchanged
        if (actualNumChild != currentAnswerPotision)
            this.childrenBirthday = updatedChildrenBirthdayArr;
        else
        {
            // When the count is unchanged, the stored string is split on spaces, so a value
            // holding two dates separated by one space yields a two-element array.
            this.childBirthday = dbFirstSurveyData.getValueDataString("childBirthday_");
            this.childrenBirthday = childBirthday.split(" ");
        }

        //Set up DatePicker initial layout
        View v = View.inflate(context, R.layout.fragment_popup_children_birthday, null);
        // Container that receives one input field per child.
        LinearLayout llChildren = v.findViewById(R.id.layout_children_birthday);

        //Array to support set birthday of kids
        final EditText[] inputs = new EditText[actualNumChild];
        updatedChildrenBirthdayArr = new String[actualNumChild];
        final String[] tmpUpdatedChildrenBirthdayArr = updatedChildrenBirthdayArr;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < actualNumChild; i++)
        {
            EditText edt = new EditText(context);
            TextInputLayout textInputLayout = new TextInputLayout(context);
            //Index of children_item in String array to assign the birthday of kids
            if (childrenBirthday != null && i < childrenBirthday.length)
                updatedChildrenBirthdayArr[i] = childrenBirthday[i];

            edt.setId(View.generateViewId());
            textInputLayout.setId(View.generateViewId());
            // Reading a null array or an index past its end lands in the catch and leaves the
            // field empty; for example, three children with two stored dates give an empty third
            // field.
            try
            {
                edt.setText(childrenBirthday[i]);
            }
            catch (Exception e)
            {
                edt.setText("");
            }
            // Hints are numbered from 1.
            edt.setHint(context.getString(R.string.title_children_order) + (i + 1));
            edt.setTextSize(Keys.SIZE_TEXT_PRIMARY);
            edt.setMaxLines(1);
            edt.setLayoutParams(params);
            // With no input type and no focus in touch mode, the soft keyboard never opens, so the
            // text changes only through the date picker opened on tap.
            edt.setInputType(InputType.TYPE_NULL);
            edt.setFocusableInTouchMode(false);
            edt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //Show DataPicker birthday
                    Utils.birthdayBuilder(context, edt, 2000, 0, 18).show();
                }
            });
            inputs[i] = edt;
            textInputLayout.setLayoutParams(params);
            textInputLayout.addView(edt);
            // Each field is wrapped in its own TextInputLayout before being added to the
            // container.
            llChildren.addView(textInputLayout);
        }
        //Copy the updated array from old array to apply auto data for kids birthday
        childrenBirthday = tmpUpdatedChildrenBirthdayArr;
        // Only the positive button stores anything; cancelling leaves the count unsaved and the
        // tapped row still grey.
        new MaterialDialog.Builder(context)
                .customView(v, true)
                .title(R.string.btn_children_birthday)
                .negativeText(R.string.title_cancel)
                .positiveText(R.string.title_choose)
                .negativeColor(Utils.getColor(context, R.color.colorPrimary))
                .positiveColor(Utils.getColor(context, R.color.colorPrimary))
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        if (actualNumChild == 0)
                            return;
                        //compare with age limit
                        String myBirthday = dbFirstSurveyData.getValueDataString("birthday");
                        childrenBirthday = new String[actualNumChild];
                        StringBuilder sbChildrenBirthday = new StringBuilder();
                        for (int i = 0; i < actualNumChild; i++)
                        {
                            String chBirth = inputs[i].getText().toString();
                            childrenBirthday[i] = chBirth;
                            // An empty field shows a notice and stops, so nothing is saved until
                            // every child has a date.
                            if (chBirth.equals(""))
                            {
                                Toast.makeText(context, R.string.notice_info_update_children_birthday, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The first child that fails the check stops the loop with an error
                            // notice, and nothing is saved.
                            if(!compareChildrenBirthday(chBirth, myBirthday))// Day is birthChild. myBirthday is MyBirthday
                            {
                                Toast.makeText(context, R.string.error_not_reasonable, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Joins the dates with single spaces and no trailing space; for example,
                        // three dates give "a b c".
                        for (int i = 0; i < childrenBirthday.length; i++)
                        {
                            sbChildrenBirthday.append(childrenBirthday[i]);
                            if (i != childrenBirthday.length - 1)
                                sbChildrenBirthday.append(" ");
                        }

                        childBirthday = sbChildrenBirthday.toString();
                        // Birthdays are stored before the count itself is saved, and then the list
                        // advances.
                        new DBFirstSurvey().insert("childBirthday_", childBirthday);
                        firstSurveySingleChoiceFragment.saveData(actualNumChild);
                        firstSurveySingleChoiceFragment.moveToNextQuestion();
                    }
                })
                .show();
    }

    //Day is birthChild. myBirthday is MyBirthday
    public boolean compareChildrenBirthday(String birthChild, String myBirthday)
    {
        // Any ParseException is reported and turns the result into false.
        try
        {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            // Parsing and reformatting with the same pattern normalises the parent's date; for
            // example, "1/2/1990" becomes "01/02/1990", and text that cannot be parsed throws.
            myBirthday = format.format(format.parse(myBirthday));

            // Three compareMinAge checks run in order, and the first one that fails returns false:
            // child date against parent date with 10, child against parent with 0, then the
            // current date against the child date with 0.
            if (!Validate.compareMinAge(Utils.stringToDate(birthChild, null), Utils.stringToDate(myBirthday, null), 10))//Age of birth too small
                return false;
            if (!Validate.compareMinAge(Utils.stringToDate(birthChild, null), Utils.stringToDate(myBirthday, null), 0))//Child born before parent
                return false;
            if (!Validate.compareMinAge(new Date(), Utils.stringToDate(birthChild, null), 0))//Birth Day is > Now Day
                return false;
        }
        catch (ParseException e)
        {
            // The failure is printed and sent to Crashlytics before returning false.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }
}
