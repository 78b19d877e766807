/*
 * Carries one survey's details, formats its open period for display, and writes itself to and
 * rebuilds itself from a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Dates travel as epoch milliseconds, with -1 meaning none. Booleans
 * travel as single bytes, and the JSON object travels as its text. Android finds CREATOR to
 * rebuild instances and arrays.
 */
package com.welnelio.yimresearch.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Keys;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A survey as Parser.parseSurvey reads it. Parcelable, so the lists survive a saved state.
 */
public class SurveyInformation implements Parcelable {
    private int surveyID;
    private int totalAnswer;
    private String surveyTitle;
    private Date startTime;
    private Date endTime;
    private int category;
    /**
     * Kept as text rather than a number, and passed through unchanged.
     */
    private String point;
    private int estimatedTime;
    private String url;
    private int status;
    private boolean noPhoneLimited;
    private boolean phoneRequired;
    private boolean idCardRequired;
    /**
     * Crosses the Parcel as its toString text and is parsed again on the way back.
     */
    private JSONObject idCardRequiredData;
    private boolean isPC;
    private boolean isMobile;
    private boolean isSpeedSurvey;
    private boolean isQuickSurvey;

    /**
     * Lets a parser create an empty instance and fill it through the setters.
     */
    public SurveyInformation() {
    }

    public int getSurveyID() {
        return surveyID;
    }

    public void setSurveyID(int surveyID) {
        this.surveyID = surveyID;
    }

    public int getTotalAnswer() {
        return totalAnswer;
    }

    public void setTotalAnswer(int totalAnswer) {
        this.totalAnswer = totalAnswer;
    }

    public String getSurveyTitle() {
        return surveyTitle;
    }

    public void setSurveyTitle(String surveyTitle) {
        this.surveyTitle = surveyTitle;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * The open period as "start - end" in dd/MM/yyyy, only the start when there is no end, and ""
     * without a start.
     */
    public String getDuration() {
        // Built on every call, since SimpleDateFormat keeps mutable state and is not safe to
        // share.
        SimpleDateFormat format = new SimpleDateFormat(Keys.DATE_FORMAT_CLIENT);
        if (startTime == null) {
            return "";
        }
        // With a start date and no end, only the formatted start is returned, for example
        // "15/05/2024".
        if (endTime == null) {
            return format.format(startTime);
        }
        return format.format(startTime) + " - " + format.format(endTime);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * The drawable shown for the survey's category (cateID); every category shares the app's
     * survey icon.
     */
    public int getCategoryIcon() {
        return R.drawable.ic_vinaresearch;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(int estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getNoPhoneLimited() {
        return noPhoneLimited;
    }

    public void setNoPhoneLimited(boolean noPhoneLimited) {
        this.noPhoneLimited = noPhoneLimited;
    }

    public boolean getPhoneRequired() {
        return phoneRequired;
    }

    public void setPhoneRequired(boolean phoneRequired) {
        this.phoneRequired = phoneRequired;
    }

    public boolean getIdCardRequired() {
        return idCardRequired;
    }

    public void setIdCardRequired(boolean idCardRequired) {
        this.idCardRequired = idCardRequired;
    }

    public JSONObject getIdCardRequiredData() {
        return idCardRequiredData;
    }

    public void setIdCardRequiredData(JSONObject idCardRequiredData) {
        this.idCardRequiredData = idCardRequiredData;
    }

    public boolean isPC() {
        return isPC;
    }

    public void setIsPC(boolean isPC) {
        this.isPC = isPC;
    }

    public boolean isMobile() {
        return isMobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    public boolean isSpeedSurvey() {
        return isSpeedSurvey;
    }

    public void setIsSpeedSurvey(boolean isSpeedSurvey) {
        this.isSpeedSurvey = isSpeedSurvey;
    }

    public boolean isQuickSurvey() {
        return isQuickSurvey;
    }

    public void setIsQuickSurvey(boolean isQuickSurvey) {
        this.isQuickSurvey = isQuickSurvey;
    }

    /**
     * Reads in the same order writeToParcel writes; any new field needs matching reads here and
     * writes there.
     */
    protected SurveyInformation(Parcel in) {
        surveyID = in.readInt();
        totalAnswer = in.readInt();
        surveyTitle = in.readString();
        long start = in.readLong();
        // -1 marks a null date, as written by writeToParcel.
        startTime = start == -1 ? null : new Date(start);
        long end = in.readLong();
        endTime = end == -1 ? null : new Date(end);
        category = in.readInt();
        point = in.readString();
        estimatedTime = in.readInt();
        url = in.readString();
        status = in.readInt();
        noPhoneLimited = in.readByte() != 0;
        phoneRequired = in.readByte() != 0;
        idCardRequired = in.readByte() != 0;
        // A null string means no data. Text that fails to parse also leaves the field null instead
        // of throwing.
        String data = in.readString();
        try {
            idCardRequiredData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            idCardRequiredData = null;
        }
        isPC = in.readByte() != 0;
        isMobile = in.readByte() != 0;
        isSpeedSurvey = in.readByte() != 0;
        isQuickSurvey = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(surveyID);
        dest.writeInt(totalAnswer);
        dest.writeString(surveyTitle);
        // A null date is written as -1 so the reader can tell it apart from a real time.
        dest.writeLong(startTime == null ? -1 : startTime.getTime());
        dest.writeLong(endTime == null ? -1 : endTime.getTime());
        dest.writeInt(category);
        dest.writeString(point);
        dest.writeInt(estimatedTime);
        dest.writeString(url);
        dest.writeInt(status);
        // Each boolean takes one byte, 1 for true and 0 for false, which the constructor reads
        // back as "!= 0".
        dest.writeByte((byte) (noPhoneLimited ? 1 : 0));
        dest.writeByte((byte) (phoneRequired ? 1 : 0));
        dest.writeByte((byte) (idCardRequired ? 1 : 0));
        // Written as text because a Parcel has no JSONObject type; the constructor parses it back.
        dest.writeString(idCardRequiredData == null ? null : idCardRequiredData.toString());
        dest.writeByte((byte) (isPC ? 1 : 0));
        dest.writeByte((byte) (isMobile ? 1 : 0));
        dest.writeByte((byte) (isSpeedSurvey ? 1 : 0));
        dest.writeByte((byte) (isQuickSurvey ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written contents.
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild objects from a Parcel.
     */
    public static final Creator<SurveyInformation> CREATOR = new Creator<SurveyInformation>() {
        @Override
        public SurveyInformation createFromParcel(Parcel in) {
            return new SurveyInformation(in);
        }

        @Override
        public SurveyInformation[] newArray(int size) {
            // Returns an array whose slots are all null; the framework fills them.
            return new SurveyInformation[size];
        }
    };
}
