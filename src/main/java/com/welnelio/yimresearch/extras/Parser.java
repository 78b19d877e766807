/*
 * Turns JSON from the server into model objects for surveys, quick-survey questions, key-value
 * pairs, point history, news and banners. Every method is static. Each field starts at a default
 * and is overwritten only when Utils.contains reports its key, so a missing key alone does not end
 * a row. Failures are printed and recorded in Crashlytics, not rethrown, and the caller gets
 * whatever was built up to that point. Where the try block sits sets how much a failure costs: in
 * parseSurvey, parseKeyValue, parsePointHistory and parseNews it wraps the whole loop, and in
 * parseBanners it wraps each element.
 */
package com.welnelio.yimresearch.extras;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.models.KeyValueModel;
import com.welnelio.yimresearch.pojo.Banner;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.pojo.PointHistory;
import com.welnelio.yimresearch.pojo.QQuestion;
import com.welnelio.yimresearch.pojo.SurveyInformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
    /**
     * Placeholder for absent text fields; parseSurvey uses it to spot entries that have no title.
     */
    private static final String NA = "NA";
    public Parser() {
    }

    public static ArrayList<SurveyInformation> parseSurvey(JSONArray resultArray) {
        // A new SimpleDateFormat is made on each call, so no instance is shared between calls;
        // dates are read in the device's default time zone and locale.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<SurveyInformation> surveyList = new ArrayList<>();

        // A null or empty array skips parsing and returns an empty list.
        if (null != resultArray && resultArray.length() > 0) {

            // One try wraps the whole loop. Any exception in an entry, such as a date that does
            // not parse or a key of the wrong type, ends parsing, and the entries already added
            // are still returned.
            try {
                for (int i = 0; i < resultArray.length(); i++) {

                    // Defaults for absent keys: -1 marks an unknown ID, category, point and
                    // period, and both phone flags default to true.
                    int surveyID = -1;
                    int totalAnswer = 0;
                    String surveyTitle = NA;
                    Date startTime = null;
                    Date endTime = null;
                    int categoryID = -1;
                    String url = NA;
                    String point = "-1";
                    int estimatedTime = -1;
                    boolean noPhoneLimited = true;
                    boolean isPhoneRequired = true;
                    boolean isIdCardRequired = false;
                    JSONObject idCardRequiredData = null;

                    int status = 0;

                    JSONObject jsonObject = resultArray.getJSONObject(i);

                    if (Utils.contains(jsonObject,"SurveyID")) {
                        surveyID = jsonObject.getInt("SurveyID");
                    }
                    if (Utils.contains(jsonObject,"totalAnswer")){
                        totalAnswer = jsonObject.getInt("totalAnswer");
                    }

                    if (Utils.contains(jsonObject,"Title")) {
                        surveyTitle = jsonObject.getString("Title");
                    }

                    if (Utils.contains(jsonObject,"TimeStart")) {
                        // TimeStart has no blank check, so an empty value throws ParseException
                        // and, through the outer catch, ends parsing of the rest of the array.
                        startTime = format.parse(jsonObject.getString("TimeStart"));
                    }

                    if (Utils.contains(jsonObject,"TimeEnd")) {
                        String date = jsonObject.getString("TimeEnd");
                        // A blank end date leaves endTime null instead of throwing a
                        // ParseException, which would end the loop.
                        if (!date.equals(""))
                            endTime = format.parse(date);
                    }

                    if (Utils.contains(jsonObject,"cateID")) {
                        categoryID = jsonObject.getInt("cateID");
                    }

                    if (Utils.contains(jsonObject,"url")) {
                        url = jsonObject.getString("url");
                    }

                    if (Utils.contains(jsonObject,"Point")) {
                        point = jsonObject.getString("Point");
                    }

                    if (Utils.contains(jsonObject,"Period")) {
                        estimatedTime = jsonObject.getInt("Period");
                    }

                    if (Utils.contains(jsonObject,"StatusSurvey")) {
                        status = jsonObject.getInt("StatusSurvey");
                    }

                    if (Utils.contains(jsonObject,"noTelSurveyLimited")) {
                        noPhoneLimited = jsonObject.getBoolean("noTelSurveyLimited");
                    }

                    if (Utils.contains(jsonObject,"phoneNumberRequiredSurvey")) {
                        isPhoneRequired = jsonObject.getBoolean("phoneNumberRequiredSurvey");
                    }

                    if (Utils.contains(jsonObject,"idCardRequiredSurvey")) {
                        isIdCardRequired = jsonObject.getBoolean("idCardRequiredSurvey");
                    }

                    if (Utils.contains(jsonObject,"idCardRequiredSurveyData")) {
                        idCardRequiredData = jsonObject.getJSONObject("idCardRequiredSurveyData");
                    }

                    SurveyInformation surveyInfo = new SurveyInformation();

                    surveyInfo.setSurveyID(surveyID);
                    surveyInfo.setTotalAnswer(totalAnswer);
                    surveyInfo.setSurveyTitle(surveyTitle);
                    surveyInfo.setStartTime(startTime);
                    surveyInfo.setEndTime(endTime);
                    surveyInfo.setCategory(categoryID);
                    surveyInfo.setPoint(point);
                    surveyInfo.setEstimatedTime(estimatedTime);
                    surveyInfo.setUrl(url);
                    surveyInfo.setStatus(status);
                    surveyInfo.setNoPhoneLimited(noPhoneLimited);
                    surveyInfo.setPhoneRequired(isPhoneRequired);
                    surveyInfo.setIdCardRequired(isIdCardRequired);
                    surveyInfo.setIdCardRequiredData(idCardRequiredData);

                    // status 4: mobile only, status 5: mobile and PC
                    switch (status) {
                        case Keys.SURVEY_STATUS_SMARTPHONE:
                            surveyInfo.setIsMobile(true);
                            surveyInfo.setIsPC(false);
                            break;

                        case Keys.SURVEY_STATUS_ALLDEVICES:
                            surveyInfo.setIsMobile(true);
                            surveyInfo.setIsPC(true);
                            break;

                        // Any other status, including the default 0 when StatusSurvey is absent,
                        // marks the survey as neither mobile nor PC.
                        default:
                            surveyInfo.setIsMobile(false);
                            surveyInfo.setIsPC(false);
                            break;

                    }

                    // Only an integer 1 marks a speed survey; 0 or any other number leaves it
                    // false.
                    surveyInfo.setIsSpeedSurvey(false);
                    if(Utils.contains(jsonObject,"IsSpeedSurvey")){
                        if (jsonObject.getInt("IsSpeedSurvey") == 1)
                            surveyInfo.setIsSpeedSurvey(true);
                    }

                    // The quick flag is only ever set to true here; when isQuick is absent or
                    // false, no setter is called.
                    if(Utils.contains(jsonObject,"isQuick")){
                        if (jsonObject.getBoolean("isQuick"))
                            surveyInfo.setIsQuickSurvey(true);
                    }

                    //add data to list
                    if (surveyID != -1 && !surveyTitle.equals(NA)) {
                        // An entry is kept only with both an ID and a title. For example, an
                        // object without SurveyID keeps -1 and is dropped, and a title that is
                        // literally NA is dropped too.
                        surveyList.add(surveyInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return surveyList;
    }

    /**
     * Reads one quick-survey question, its answers with vote counts, whether the user may answer,
     * and its error messages. Every key is read without a contains check, so a missing one throws
     * JSONException before any setter runs, and the caller then gets an unfilled QQuestion. Only
     * JSONException is caught here.
     */
    public static QQuestion parseQuickSurvey(JSONObject jsonObject) {
        QQuestion question = new QQuestion();

        try {
            JSONArray answerList = jsonObject.getJSONArray("result");
            // LinkedHashMaps keep the answers in server order. answers maps each aid to its text,
            // and result maps each text to its vote count.
            LinkedHashMap<Integer, String> answers = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> result = new LinkedHashMap<>();

            JSONObject questionItem = jsonObject.getJSONObject("question");
            // canAnswer and errorMessage are top-level keys, next to question and result.
            boolean canAnswer = jsonObject.getBoolean("canAnswer");
            JSONArray errorMessageArray = jsonObject.getJSONArray("errorMessage");
            ArrayList<String> errorMessages = new ArrayList<>();

            int questionID = questionItem.getInt("qid");
            String questionContent = questionItem.getString("qcontent");
            String limitedNote = questionItem.getString("limitedNote");
            int limitedNoteType = questionItem.getInt("limitedNoteType");

            for (int i = 0; i < answerList.length(); i++) {
                JSONObject item = answerList.getJSONObject(i);
                int id = item.getInt("aid");
                String answerContent = item.getString("acontent");
                int voted = item.getInt("voted");

                answers.put(id, answerContent);
                // Keyed by answer text, so two answers with the same text share one entry, which
                // holds the later vote count.
                result.put(answerContent, voted);
            }

            for (int i = 0; i < errorMessageArray.length(); i++) {
                errorMessages.add(errorMessageArray.getString(i));
            }


            question.setId(questionID);
            question.setTitle(questionContent);
            question.setLimitedNote(limitedNote);
            question.setLimitedNoteType(limitedNoteType);
            question.setQuestions(answers);
            question.setResult(result);
            question.setCanAnswer(canAnswer);
            question.setErrorMessage(errorMessages);


        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return question;
    }

    /**
     * Reads objects into KeyValueModel pairs, taking the ID from the key the caller names and the
     * text from Value. Unlike parseSurvey, nothing is filtered out: a missing ID becomes 0, a
     * missing Value becomes an empty string, and the element is still added.
     */
    public static ArrayList<KeyValueModel> parseKeyValue(JSONArray jsonArray, String keyID) {
        ArrayList<KeyValueModel> list = new ArrayList<>();

        if (null != jsonArray && jsonArray.length() > 0) {

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    int id = 0;
                    String value = "";

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (Utils.contains(jsonObject,keyID)) {
                        id = jsonObject.getInt(keyID);
                    }

                    if (Utils.contains(jsonObject,"Value")) {
                        value = jsonObject.getString("Value");
                    }

                    KeyValueModel model = new KeyValueModel(id, value);

                    list.add(model);
                }
            } catch (Exception e) {
                // A failure stops the loop, leaving the list with the pairs read so far.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return list;
    }

    public static ArrayList<PointHistory> parsePointHistory(JSONArray resultArray) {
        // Point-history dates carry a time of day, unlike the date-only survey and news formats.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<PointHistory> list = new ArrayList<>();

        // There is no null check: a null array throws NullPointerException inside the try, the
        // Exception catch records it, and the result is an empty list. A date that does not match
        // the pattern likewise ends the whole loop.
        try {
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jsonObject = resultArray.getJSONObject(i);
                int id = 0;
                String title = null;
                // Fields missing from an entry stay 0 or null, and the entry is still added.
                int point = 0;
                Date date = null;

                if (Utils.contains(jsonObject,"id")) {
                    id = jsonObject.getInt("id");
                }

                if (Utils.contains(jsonObject,"title")) {
                    title = jsonObject.getString("title");
                }

                if (Utils.contains(jsonObject,"point")) {
                    point = jsonObject.getInt("point");
                }

                if (Utils.contains(jsonObject,"date")) {
                    date = format.parse(jsonObject.getString("date"));
                }

                PointHistory item = new PointHistory();
                item.setId(id);
                item.setTitle(title);
                item.setPoint(point);
                item.setDate(date);

                list.add(item);

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return list;
    }

    public static ArrayList<News> parseNews(JSONArray jsonArray) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<News> list = new ArrayList<>();

        // As in parsePointHistory, a null array or a bad entry ends the loop inside this try, and
        // only the earlier entries are returned.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = 0;
                String title = null;
                String image = null;
                String link = null;
                // NewsTimeCreate is parsed as a date-only string and wrapped in a Calendar;
                // without that key the date stays null.
                Calendar date = null;

                if (Utils.contains(jsonObject,"NewsID")) {
                    id = jsonObject.getInt("NewsID");
                }

                if (Utils.contains(jsonObject,"NewsTitle")) {
                    title = jsonObject.getString("NewsTitle");
                }

                if (Utils.contains(jsonObject,"image")) {
                    image = jsonObject.getString("image");
                }

                if (Utils.contains(jsonObject,"url")) {
                    link = jsonObject.getString("url");
                }

                if (Utils.contains(jsonObject,"NewsTimeCreate")) {
                    date = Calendar.getInstance();
                    date.setTime(format.parse(jsonObject.getString("NewsTimeCreate")));
                }

                News item = new News();
                item.setId(id);
                item.setTitle(title);
                item.setImage(image, true);
                item.setUrl(link, true);
                item.setDate(date);

                list.add(item);

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return list;
    }

    public static ArrayList<Banner> parseBanners(JSONArray jsonArray) {
        ArrayList<Banner> list = new ArrayList<>();

        // jsonArray.length() runs outside any try, so a null array throws to the caller.
        for (int i = 0; i < jsonArray.length(); i++) {
            // The try sits inside the loop, so a JSONException skips only that banner and the rest
            // are still parsed.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = 0;
                String name = null;
                String image = null;
                String link = null;

                if (Utils.contains(jsonObject,"id")) {
                    id = jsonObject.getInt("id");
                }
                
                if (Utils.contains(jsonObject,"name")) {
                    name = jsonObject.getString("name");
                }

                if (Utils.contains(jsonObject,"image")) {
                    image = jsonObject.getString("image");
                }

                if (Utils.contains(jsonObject,"link")) {
                    link = jsonObject.getString("link");
                }

                Banner item = new Banner();
                item.setId(id);
                item.setName(name);
                item.setImage(image, true);
                item.setLink(link);

                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Holds each banner that parsed, in array order.
        return list;
    }
}
