/*
 * Holds the app's shared constants: URL patterns in regular-expression syntax, preference and JSON
 * key names, numeric request, page, position and status codes, table and column names, date
 * patterns and reward price lists. Nearly all fields are compile-time constants. The point arrays
 * are public, non-final and mostly empty, and the price builder methods read them at call time.
 * Each builder passes its array and an optional bonus percentage to one of two private label
 * builders, which return insertion-ordered maps from point value to display label. The other
 * static methods return a new collection on every call.
 */
package com.welnelio.yimresearch.extras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every member is static, so callers reach everything through the class name and no instance state
 * exists.
 */
public class Keys {
    //    List link
    public static final String INFO_SURVEY = "\\/public\\/index\\/info-survey";
    public static final String QUICK_SURVEY = "\\/public\\/index\\/resultqquestion";
    public static final String PUBLIC_SURVEY = "\\/public\\/index\\/public-survey";
    public static final String PRIVATE_SURVEY = "\\/public\\/index\\/private-survey";
    //  submit survey link
    public static final String DO_SURVEY = "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+";
    public static final String DO_RENTAL_SURVEY = "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+";
    public static final String DO_INFO_SURVEY = "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+";
    /**
     * The class [a-zA-Z,-]* allows any run of letters, commas and hyphens, including an empty one,
     * between the fixed prefix and the /code/ segment.
     */
    public static final String DO_PARTNER_SURVEY = "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+";
    /**
     * Both ? and = are escaped so they match literally; the pattern ends there and puts no
     * constraint on the redirect target that follows.
     */
    public static final String LOGIN_DO_SURVEY = "\\/public\\/\\?redirect\\=";
    /**
     * \\d+ restricts the user id to digits, while the activation code uses the looser \\w+.
     */
    public static final String ACTIVE_ACCOUNT = "\\/public\\/register\\/active\\/UserID\\/\\d+\\/ActiveCode\\/\\w+";
    public static final String HISTORY_BONUS = "\\/public\\/user\\/historybonus";
    public static final String MACROMILL = "\\/public\\/cookie-tracking\\/opt-in";
    public static final int THONG_KE_NEWS_TYPE = 7;

    /**
     * The three entries are declared further down, but as static final String fields with literal
     * values they are compile-time constants, so this forward reference already sees their text
     * and never null.
     */
    public static String[] ARRAY_KEEP_CACHED = {Keys.COOKIE_STATUS, Keys.COOKIE_UPDATED_AT, Keys.AGREE_POLICY_AT};

    public final static String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String TOKEN_ID_ON_SERVER = "id";

    /**
     * Post notification request code
     */
    public static final int KEY_POST_NOTIFICATIONS_REQUEST_CODE = 4;
    public static final String CURRENT_VERSION_APP = "current_version_app";

    /**
     * Share preference key
     */
    public static final String KEY_TOKEN = "Token";
    /**
     * The stored text is the value, not the constant name; changing a value would stop earlier
     * saved entries from being found under it, while renaming the constant has no such effect.
     */
    public static final String IS_FIRST_LAUNCH_AFTER_INITAL = "is_first_lauch_after_initial";
    public static final String KEY_LOGIN = "logined";
    public static final String KEY_POPUP_ID = "popup_id";
    public static final String KEY_POPUP_SHOW_AT = "popup_show_at";
    public static final String KEY_USERNAME = "UserName";
    public static final String KEY_EMAIL = "Email";
    public static final String KEY_TEL = "CellPhoneNumber";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_GENDER = "Gender";
    public static final String KEY_REF_EMAIL = "refEmail";
    public static final String KEY_SECURE_ID = "SecureQuestionID";
    public static final String KEY_AVATAR = "Avatar";
    public static final String KEY_FULL_NAME = "FullName";
    public static final String KEY_BIRTHDAY = "Birthday";
    public static final String KEY_POINT = "Point";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INFO = "info";

    public static final String KEY_ISMEMBERSHIP = "isMembership";
    public static final String KEY_ISVALIDATEDEMAIL = "isValidatedEmail";
    public static final String KEY_DETAIL_ADDRESS = "detailAddress";

    public static final String KEY_PHONE_REQUIRED = "phoneNumberRequiredSurvey";

    public static final String KEY_IDCARD_REQUIRED_SURVEY_DATA = "idCardRequiredSurveyData";
    public static final String KEY_IDCARD_REQUIRED_SURVEY = "idCardRequiredSurvey";

    public static final String KEY_TITLE = "Title";
    public static final String KEY_VALUE = "Value";
    public static final String KEY_PERIOD = "Period";
    public static final String KEY_START_TIME = "TimeStart";
    public static final String KEY_END_TIME = "TimeEnd";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NO_PHONE_LIMITED = "noTelSurveyLimited";
    public static final String KEY_IS_QUICKSURVEY = "isQuick";
    public static final String KEY_AVAILABLE_TO_WATCH = "availableToWatch";
    public static final String KEY_IS_SPEED_SURVEY = "IsSpeedSurvey";

    /**
     * News
     */

    public static final String KEY_IS_RATING = "isRating";
    public static final String NEWS_DATE = "NewsTimeCreate";
    public static final String NEWS_ID = "NewsID";
    public static final String NEWS_TITLE = "NewsTitle";
    public static final String NEWS_TYPE = "Type";
    public static final String NEWS_ANNOUNCEMENT = "news";
    public static final String NEWS_IMAGE = "image";
    public static final String NEWS_REPORT = "report";
    public static final String NEWS_LINK = "url";
    public static final String NUMBER_SURVEY = "numberOfNewSurvey";
    public static final String CURRENT_NOTI_MESSAGE = "currentNotiMessage";

    /*
     * Json check status
     * */
    public static final String JSON_CHECK_ME_INFO = "check-me-info";
    public static final String JSON_CHECK_REQUIRE_UPDATE_INFO = "check-require-update-info";
    public static final String JSON_CHECK_AVAILABLE_VIEW = "check-available-view";
    public static final String JSON_CHECK_FINISH_REGISTER = "check-finish-register";
    public static final String JSON_CHECK_GET_USER_POINT = "check-get-user-point";
    /*
     * Json object
     * */
    public static final String KEY_IS_LIGHT_USER = "isLightUser";
    public static final String KEY_CURRENT_POINT = "currentPoint";
    public static final String KEY_REQUEST_INFO = "requestInfo";
    public static final String KEY_REQUEST_DATE = "requestDate";
    public static final String KEY_REQUEST_TIMESTAMP = "requestTimeStamp";
    public static final String KEY_DATE_REQ_UPDATE_INFO = "DateReqUpdateInfo";
    public static final String KEY_CARD_PROVIDER = "cardProvider";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_CAREER = "career";
    public static final String KEY_POSITION = "duty";
    public static final String KEY_FAMILY_MEMBER = "memberOfFamily";
    public static final String KEY_INDIVIDUAL_INCOME = "ownIncome";
    public static final String KEY_FAMILY_INCOME = "incomeOfFamily";
    public static final String KEY_MARRIED = "married";
    public static final String KEY_IS_CHILD = "isChild";
    /**
     * The trailing underscore is part of the value; FIRST_SURVEY_CHILD_BIRTHDAY further down holds
     * the identical text.
     */
    public static final String KEY_CHILDREN_BIRTHDAY = "childBirthday_";
    public static final String KEY_RANGE_TIME_TOTAL = "rangeTimeTotal";
    public static final String KEY_REMAINING = "remaining";
    public static final String KEY_EMAIL_EXISTED = "emailExisted";
    public static final String KEY_IS_PHONE_EXISTED = "phoneNumberExisted";

    public static final String NOTI_ID = "notiId";
    public static final String IS_RESPONE_NOTI = "isRespondedNoti";

    /**
     * Several keys here repeat text defined elsewhere (news, url, id), so lookups through either
     * constant reach the same entry.
     */
    public static final String KEY_NEWS = "news";
    public static final String KEY_PUBLIC = "public";
    public static final String KEY_PRIVATE = "private";
    public static final String KEY_QUICK = "quick";
    public static final String KEY_OTHERS = "others";
    public static final String KEY_CHILDREN_YEAR = "yearChild";
    public static final String KEY_CHILDREN_MONTH = "monthChild";
    public static final String KEY_CHILDREN_DATE = "dayChild";

    public static final String KEY_DATA = "data";
    public static final String KEY_URL = "url";
    public final static String KEY_NEW_PUBLIC = "new-public";
    public final static String KEY_NEW_PRIVATE = "new-private";
    public final static String KEY_NEW_QUICK = "new-quick";
    public final static String KEY_NEW_INFO = "new-info";
    public static final String KEY_CATEID = "cateID";

    /**
     * questions
     */
    public static final String KEY_Q_ID = "qid";
    public static final String KEY_IS_ANSWERED = "isAnswered";
    public static final String KEY_Q_TITLE = "qcontent";
    public static final String KEY_Q_CAN_ANSWER = "canAnswer";
    public static final String KEY_Q_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_Q_LIMITED_NOTE = "limitedNote";
    public static final String KEY_Q_LIMITED_NOTE_TYPE = "limitedNoteType";
    public static final String KEY_ANSWER_ID = "aid";
    public static final String KEY_ANSWER_CONTENT = "acontent";
    public static final String KEY_ANSWER_VOTED = "voted";
    public static final String KEY_TOTAL_ANSWER = "totalAnswer";
    public static final String KEY_PERCENT = "percent";
    public static final String KEY_WARNING = "warning";

    /**
     * Register & login
     */
    public static final String KEY_SIGNUP = "signup";
    public static final String KEY_CONFIRM_TOKEN = "confirmToken";
    public static final String KEY_ERROR = "error";
    public static final String KEY_ERROR_PHONE_BLOCK = "phoneblock";
    public static final String KEY_ERROR_MESSAGE = "message";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_CONFIRM_PHONE_LINK = "confirmPhoneLink";
    public static final String PARAM_PHONENUMBER = "phoneNumber";
    public static final String PARAM_COUNTRY_CODE = "countryCode";
    public static final String PARAM_EMAIL = "rg_Email";
    public static final String PARAM_TEL = "rg_PhoneNumber";
    public static final String PARAM_PASS = "rg_Password";

    public static final String KEY_IS_HAVE_PASSWORD = "isHavePassword";
    public static final String KEY_IS_HAVE_PHONENUMBER = "isHavePhoneNumber";
    public static final String KEY_IS_INITIAL_USER = "isInitialUser";

    /**
     * Together with the block further down, the reward-type ids run 1 to 11 with no value
     * repeated, this one filling slot 9.
     */
    public static final int KEY_WALLET = 9;
    public static final int KEY_INPUT_IMAGE_REQUEST_CODE = 1;
    public static final int KEY_LOCATION_REQUEST_CODE = 2;
    public static final String KEY_DATA_PRICES = "dataPrices";
    public static final String KEY_IS_REQUEST_IDCARD = "isRequestIDCard";
    public static final String KEY_IS_REQUEST_IDCARD_OCR = "isRequestIDCardOCR";
    public static final String KEY_IS_APP = "isApp";
    public static final String KEY_IMG_PATH = "imagePath";
    public static final String KEY_ID_NUMBER = "id_number";
    public static final String KEY_ID_CARD_STATUS = "idCardStatus";
    public static final String KEY_CURRENT_MONTH_POINT_EARNED = "currentMonthPointEarned";

    public static final String KEY_LATEST_DAILY_LOGIN_POINT_DATE = "latestDailyLoginPointDate";

    public static final int KEY_PHONECARD = 1;
    public static final int KEY_PAYPAL = 2;
    public static final int KEY_LINE = 3;
    public static final int KEY_EGV = 4;
    public static final int KEY_ROBINSON = 5;
    public static final int KEY_CENTRAL = 6;
    public static final int KEY_CASHCARD = 7;
    public static final int KEY_SHOPEE = 8;
    public static final int KEY_LAZADA = 10;

    public static final int KEY_DONATION = 11;

    /**
     * Values overlap between groups (0 is both POS_HOME and POS_MARRIED_STATUS, 2 is both
     * POS_SURVEY_LIST and POS_CAREER), so a position means something only within its own group.
     */
    public static final int POS_HOME = 0;
    public static final int POS_PROFILE = 1;
    public static final int POS_SURVEY_LIST = 2;
    /**
     * The profile-form positions cover 0 to 16 with each value used once; the numeric order
     * differs from declaration order (POS_POSITION is 1, POS_CAREER is 2).
     */
    public static final int POS_MARRIED_STATUS = 0;
    public static final int POS_CAREER = 2;
    public static final int POS_POSITION = 1;
    public static final int POS_PROVINCE = 3;
    public static final int POS_DETAIL_ADDRESS = 4;
    public static final int POS_CARD_PROVIDER = 5;
    public static final int POS_NUMBER_CHILD = 6;
    public static final int POS_BUTTON_CHILDREN = 7;
    public static final int POS_NUMBER_FAMILY = 8;
    public static final int POS_INDIVIDUAL_INCOME = 9;
    public static final int POS_FAMILY_INCOME = 10;
    public static final int POS_USERNAME = 11;
    public static final int POS_FULLNAME = 12;
    public static final int POS_PHONENUMBER = 13;
    public static final int POS_PASSWORD = 14;
    public static final int POS_GENDER = 15;
    public static final int POS_BIRTHDATE = 16;
    /**
     * With POS_HOME, POS_PROFILE and POS_SURVEY_LIST these menu positions fill 0 to 7 without gaps
     * or repeats.
     */
    public static final int POS_GAME = 5;
    public static final int POS_INFO_FRIEND = 4;
    public static final int POS_POINT_EXCHANGE = 3;
    public static final int POS_HELP_FEEDBACK = 6;
    public static final int POS_LOGOUT = 7;

    /**
     * Page ids 1 to 4 are spread across this block and later ones (news 3, profile 2); each value
     * appears once.
     */
    public static final int KEY_PAGE_ID_POINT = 4;
    public static final int KEY_PAGE_ID_SURVEY = 1;
    public static final String KEY_SURVEYID = "SurveyID";

    /**
     * Keys are matched as exact text: Fullname and usernames differ in case or spelling from
     * KEY_FULL_NAME and KEY_USERNAME, while most remaining entries equal their KEY_ counterparts.
     */
    public static final String FIRST_SURVEY_FULLNAME = "Fullname";
    public static final String FIRST_SURVEY_BIRTHDATE = "birthday";
    public static final String FIRST_SURVEY_ID = "id";
    public static final String FIRST_SURVEY_USERNAME = "usernames";
    public static final String FIRST_SURVEY_PHONENUMBER = "cellPhoneNumber";
    public static final String FIRST_SURVEY_PASSWORD = "password";
    public static final String FIRST_SURVEY_PROVINCE = "province";
    public static final String FIRST_SURVEY_GENDER = "gender";
    public static final String FIRST_SURVEY_CARD_PROVIDER = "cardProvider";
    public static final String FIRST_SURVEY_DETAIL_ADDRESS = "detailAddress";
    public static final String FIRST_SURVEY_CAREER = "career";
    public static final String FIRST_SURVEY_POSITION = "duty";
    public static final String FIRST_SURVEY_NUMBER_CHILD = "isChild";
    public static final String FIRST_SURVEY_CHILD_BIRTHDAY = "childBirthday_";
    public static final String FIRST_SURVEY_NUMBER_FAMILY = "memberOfFamily";
    public static final String FIRST_SURVEY_INDIVIDUAL_INCOME = "ownIncome";
    public static final String FIRST_SURVEY_FAMILY_INCOME = "incomeOfFamily";
    public static final String FIRST_SURVEY_MARRIED_STATUS = "married";


    /**
     * Survey
     */
    public static final String KEY_SURVEY_STATUS = "StatusSurvey";


    // survey status
    public static final int SURVEY_REPORT = 1;
    public static final int SURVEY_STATUS_OK = 0;
    public static final int SURVEY_STATUS_FINISH = 1;
    public static final int SURVEY_STATUS_NOT_SATISFY = 2;
    public static final int SURVEY_STATUS_DONE = 3;
    public static final int SURVEY_STATUS_SMARTPHONE = 4;
    public static final int SURVEY_STATUS_ALLDEVICES = 5;

    /**
     * Statuses 0, 4 and 5 are listed; 1, 2 and 3 are left out, so a membership test on this array
     * rejects finished, unsatisfied and done surveys.
     */
    public static final int SURVEY_CANDO_STATUS[] = {SURVEY_STATUS_OK, SURVEY_STATUS_SMARTPHONE, SURVEY_STATUS_ALLDEVICES};

    /**
     * Three distinct ids, 0 to 2.
     */
    public static final int ID_SURVEY = 0;
    public static final int ID_OTHER = 1;
    public static final int ID_SINGLE_SURVEY = 2;

    /**
     * Json Object Name
     */
    public static final String CREATED_DATE = "created_date";
    public static final String CONFIRM_CHANNEL = "confirmChannel";

    public static final String BANNER = "banner";
    public static final String BANNER_ID = "id";
    public static final String BANNER_IMAGE = "image";
    public static final String BANNER_LINK = "link";
    public static final String BANNER_NAME = "name";

    /**
     * Pattern letters follow java.text.SimpleDateFormat: MM is month, mm minutes, HH the 24-hour
     * clock; server forms put the year first, client forms the day first.
     */
    public static final String DATE_FORMAT_SERVER = "yyyy-MM-dd";
    public static final String DATE_FORMAT_CLIENT = "dd/MM/yyyy";
    public static final String DATE_TIME_FORTMAT_SERVER = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TIME_FORTMAT_CLIENT = "dd/MM/yyyy HH:mm:ss";


    /**
     * Table names sit next to CATEGORY_ID, CATEGORY_NAME and the other column names that follow.
     */
    public static final String TABLE_CATEGORY = "CATEGORY";
    public static final String CATEGORY_ID = "CategoryID";
    public static final String CATEGORY_NAME = "CategoryName";
    public static final String CATEGORY_SIZE = "CategorySize";
    public static final String COLUMN_IS_INDIVIDUAL = "isIndividual";
    public static final String COLUMN_IS_FAMILY = "isFamily";

    public static final String TABLE_BANNER = "BANNER";
    public static final String TABLE_INCOME = "INCOME";
    public static final String TABLE_MARRIED_STATUS = "MARRIED_STATUS";
    public static final String TABLE_POSITION = "POSITION";
    public static final String TABLE_CAREER = "CAREER";
    public static final String TABLE_CARD_PROVIDER = "CARD_PROVIDER";
    public static final String TABLE_PROVINCE = "PROVINCE";
    public static final String TABLE_HOME_DATA = "HOME_DATA";
    public static final String TABLE_FIRST_SURVEY = "FIRST_SURVEY";
    public static final String TABLE_SECURE_QUESTION = "SECURE_QUESTION";

    /**
     * Column name
     */

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_VALUE = "value";
    /**
     * request params
     */
    public static final String KEY_RECIPIENT = "recipients";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_EMAIL_CONTENT = "content";

    /**
     * Activity source
     */
    public static final String NOMAL_WEB_VIEW = "nomal_web_view";

    public static final int KEY_PAGE_ID_NEWS = 3;

    /**
     * Point amount tied to rating, held as a plain int.
     */
    public static final int KEY_RATING_POINT = 100;

    public static final String KEY_POINT_HISTORY = "point";
    public static final String KEY_POINT_ID = "id";
    public static final String KEY_POINT_FROM_SURVEY = "fromSurvey";
    public static final String KEY_POINT_FROM_GAME = "fromGame";
    public static final String KEY_POINT_TITLE = "title";
    public static final String KEY_POINT_DATE = "date";

    public static final int KEY_PAGE_ID_PROFILE = 2;

    /**
     * Parameter of Terminal ID
     */
    public static final String DEVICE_ID = "device_id";

    /**
     * other constants
     */
    public static final float SIZE_TEXT_PRIMARY = 16f;

    /**
     * Announcement
     */

    public static final int ANNOUNCEMENT = 2;

    /**
     * Values differ in case (Apple is capitalised, the others are lower case), so an exact
     * comparison must use these constants rather than retyped text.
     */
    public static final String SRC_FROM_GG = "gg";
    public static final String SRC_FROM_LINE = "line";
    public static final String SRC_FROM_FB = "fb";
    public static final String SRC_FROM_APPLE = "Apple";

    /**
     * The value does not match the constant name; it is the text stored, and it is one of the
     * three keys listed in ARRAY_KEEP_CACHED.
     */
    public static final String AGREE_POLICY_AT = "first_time_open_app";

    // cookie
    public static final String COOKIE_STATUS = "cookie_status";
    public static final String COOKIE_UPDATED_AT = "cookie_updated_at";

    //Adid

    public static final String KEY_ADID_UPDATED_DATE = "adidUpdatedDate";
    public static final String KEY_ADID_NEXT_TIME_REQUEST_UPDATE = "adidNextTimeRequestUpdate";
    public static final String KEY_STATUS_COOKIE_TRACKING = "statusMacromillCookieTracking";
    public static final String KEY_MMSDK_STATUS = "mmSdkStatus";
    public static final String KEY_TRACKING = "tracking";
    public static final String KEY_CURRENT_TIME_ZONE = "currentTimezone";
    public static final String KEY_NEXT_TIME_ZONE = "nextTimezone";

    /**
     * Popup
     */
    public static final String COOKIE_SURVEY_SERIAL_SHOW_AT = "cookie_survey_serial_show_at";
    public static final String COOKIE_SURVEY_SERIAL_ID = "cookie_survey_serial_id";
    public static final String COOKIE_SURVEY_SERIAL_STATUS = "cookie_survey_serial_status";
    public static final String COOKIE_TIMES = "cookie_times";

    public static final String CHANNEL = "channel";
    /**
     * Held as the string 1, not an int, so it can be placed directly into text parameters.
     */
    public static final String CHANNEL_ANDROID = "1";


    public static final String KEY_LOGIN_BONUS_IMAGE_PATH = "loginBonusShowImagePath";
    public static final String KEY_LOGIN_BONUS_SHOW_CONFIRM = "loginBonusShowConfirm";
    /**
     * Point costs for each option; PRICE_EGV() pairs them by index with seat counts 1 and 2, and
     * the other two single-entry builders read only index 0.
     */
    public static final int[] PRICE_EGV = new int[]{988, 1976};
    public static final int[] PRICE_ROBINSON = new int[]{2740};
    public static final int[] PRICE_CENTRAL = new int[]{5315};

    /**
     * These arrays are public and non-final, so they can be reassigned at runtime; the builders
     * read whatever array is current, and an empty array yields an empty map.
     */
    public static int[] POINT_CARD_PAYPAL = new int[]{};

    public static String[] POINT_CARD_PAYPAL_LABEL = new String[]{};

    public static int[] POINT_CARD_PAYPAL_PRICE = {
            900
    };
    public static int[] POINT_LINE = {};

    public static int[] POINT_LAZADA = {};
    public static int[] POINT_DONATION = {};

    public static int[] POINT_CASHCARD_AIS = {};
    public static int[] POINT_CASHCARD_TRUE = {};
    public static int[] POINT_WALLET_TRUE = {};
    public static String[] POINT_CASHCARD_TRUE_LABEL = new String[]{};

    public static int[] POINT_SHOPEE_SITEWIDE = {};
    public static int[] POINT_SHOPEE_MALL = {};


    /**
     * Shares its name with the PRICE_EGV field, which Java permits; the loop pairs seat count
     * price[i] with points PRICE_EGV[i], e.g. key 988 gets a one-seat, 988-point label and 1976 a
     * two-seat label.
     */
    public static LinkedHashMap<Integer, String> PRICE_EGV() {
        // Only two seat counts exist, so PRICE_EGV may hold at most two entries; a third would
        // make price[i] throw ArrayIndexOutOfBoundsException.
        int[] price = new int[]{1, 2};
        LinkedHashMap<Integer, String> egv = new LinkedHashMap<>();
        for (int i = 0; i < PRICE_EGV.length; i++) {
            String str = price[i] + " ที่นั่ง" + " \t" + PRICE_EGV[i] + " คะแนน";
            egv.put(PRICE_EGV[i], str);
        }
        return egv;
    }

    /**
     * The baht amount is fixed text (500) rather than derived from points; the single entry maps
     * key 2740 to a label showing 500 baht and 2740 points.
     */
    public static LinkedHashMap<Integer, String> PRICE_ROBINSON() {
        LinkedHashMap<Integer, String> robinson = new LinkedHashMap<>();
        String str = "500" + " บาท" + " \t" + PRICE_ROBINSON[0] + " คะแนน";
        robinson.put(PRICE_ROBINSON[0], str);

        return robinson;
    }

    /**
     * Same shape as PRICE_ROBINSON(): key 5315 maps to a label with a fixed 1000 baht and 5315
     * points.
     */
    public static LinkedHashMap<Integer, String> PRICE_CENTRAL() {

        LinkedHashMap<Integer, String> central = new LinkedHashMap<>();
        String str = "1000" + " บาท" + " \t" + PRICE_CENTRAL[0] + " คะแนน";
        central.put(PRICE_CENTRAL[0], str);

        return central;
    }


    /**
     * Precondition: POINT_CARD_PAYPAL must hold at least one value, because both
     * values().toArray()[0] and POINT_CARD_PAYPAL[0] are read without a length check.
     */
    public static LinkedHashMap<Integer, String> PRICE_CARD_PAYPAL(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        // Only the first vararg is used; with no argument the bonus is 0, and any further
        // arguments are ignored.
        if (bonus.length > 0) _bonus = bonus[0];
        paypal = generateLinkedHsm(POINT_CARD_PAYPAL, _bonus);
        // LinkedHashMap keeps insertion order, so the first value is the label built from
        // POINT_CARD_PAYPAL[0].
        String str = (String) paypal.values().toArray()[0];
        // replaceAll takes a regular expression, but this pattern has no metacharacters and
        // matches literally; the label changes only when that entry's baht amount produced the
        // text 900 followed by the baht word and a dash.
        str = str.replaceAll("900 บาท -",
                "900 บาท (ได้รับจริง 850.5 บาท) -");
        // Re-putting an existing key replaces the value but keeps its original position in the
        // LinkedHashMap.
        paypal.put(POINT_CARD_PAYPAL[0], str);

        return paypal;
    }

    /**
     * Like the other single-bonus builders, it takes the first vararg or 0 and returns whatever
     * generateLinkedHsm builds from the current array; an empty array gives an empty map.
     */
    public static LinkedHashMap<Integer, String> PRICE_WALLET_TRUE(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_WALLET_TRUE, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_CASHCARD_TRUE(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();

        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        // Passing 25.0 selects the overload with a fee percentage, so each label also shows the
        // baht left after a 25 percent deduction.
        return generateLinkedHsm(POINT_CASHCARD_TRUE, 25.0, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_CASHCARD_AIS(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_CASHCARD_AIS, _bonus);
    }


    public static LinkedHashMap<Integer, String> PRICE_SHOPEE_SITEWIDE(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_SHOPEE_SITEWIDE, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_LINE(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_LINE, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_LAZADA(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_LAZADA, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_DONATION(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_DONATION, _bonus);
    }

    public static LinkedHashMap<Integer, String> PRICE_SHOPEE_MALL(int... bonus) {
        LinkedHashMap<Integer, String> paypal = new LinkedHashMap<>();
        int _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0];
        return generateLinkedHsm(POINT_SHOPEE_MALL, _bonus);
    }

    /**
     * Builds "baht - points" labels; the optional bonus is a percentage taken off the points.
     */
    private static LinkedHashMap<Integer, String> generateLinkedHsm(int[] POINTS, int... bonus) {
        // Dividing by 100.0 keeps the fraction: a bonus of 10 becomes 0.1, where integer division
        // would have given 0.
        double _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0] / 100.0;
        LinkedHashMap<Integer, String> labels = new LinkedHashMap<>();
        for (int i : POINTS) {
            String desc = "";
            // Baht comes from the full point value, before the bonus, so the bonus lowers only the
            // points shown and never the cash amount.
            int baht = Utils.pointToCash(i);
            // The cast truncates: 1000 points with bonus 15 shows 850, and 999 points with bonus
            // 15 gives 849.15, shown as 849.
            desc += " - " + (int)(i * (1 - _bonus));
            desc += " คะแนน";
            desc = baht + " บาท" + desc;
            // The key is the undiscounted point value; a repeated value in POINTS overwrites the
            // earlier label while keeping its first position.
            labels.put(i, desc);
        }
        return labels;
    }

    /**
     * Same as above, but a non-zero price (fee percentage) also shows the baht left after the fee.
     */
    private static LinkedHashMap<Integer, String> generateLinkedHsm(int[] POINTS, double price, int... bonus) {
        double _bonus = 0;
        if (bonus.length > 0) _bonus = bonus[0] / 100.0;
        LinkedHashMap<Integer, String> labels = new LinkedHashMap<>();
        for (int i : POINTS) {
            String desc = "";
            // Same discount rule as the other overload: 2000 points with bonus 5 gives (int)(2000
            // * 0.95) = 1900.
            int _desc = (int) (i * (1 - _bonus));
            int baht = Utils.pointToCash(i);
            desc += " - " + _desc;
            desc += " คะแนน";
            // Fee example: baht 100 with price 25.0 gives Math.round(100 * 75 / 100.0) = 75;
            // Math.round returns a long, hence the int cast, and with price 0 the fee text is left
            // out.
            if (price != 0) desc = baht + " บาท " + " (หักค่าธรรมเนียมคงเหลือ " + (int) Math.round(baht * (100 - price) / 100) + ")" + desc;
            else desc = baht + " บาท " + desc;
            labels.put(i, desc);
        }
        return labels;
    }


    /**
     * Returns a new mutable list on each call with the two permission names in order, so a caller
     * changing it does not affect later calls.
     */
    public static List<String> FB_PERMISSION() {

        List<String> facebookPermissions = new ArrayList<>();
        facebookPermissions.add("public_profile");
        facebookPermissions.add("email");
        return facebookPermissions;

    }

    public static final String POINT_SYMBOL  = "คะแนน";

    public static final String COMMA = ", ";

    /**
     * Builds a new HashMap on each call; keys 0 to 17 map one-to-one onto values, so every key has
     * exactly one value and no value repeats.
     */
    public static HashMap<Integer, Integer>  HSM_Q_SURVEY_ID(){
        HashMap<Integer, Integer> hsm = new HashMap<>();
        hsm.put(0, 0);
        hsm.put(1, 1);
        hsm.put(2, 2);
        hsm.put(3, 3);
        hsm.put(4, 4);
        hsm.put(5, 5);
        hsm.put(6, 6);
        hsm.put(7, 7);
        hsm.put(8, 8);
        hsm.put(9, 9);
        hsm.put(10, 10);
        hsm.put(11, 11);
        // From key 12 the mapping stops being identity: 12 to 14 shift up by one, then 15 goes to
        // 20, 16 to 19 and 17 to 21.
        hsm.put(12, 13);
        hsm.put(13, 14);
        hsm.put(14, 15);
        hsm.put(15, 20);
        hsm.put(16, 19);
        hsm.put(17, 21);
        return hsm;
    }

    /**
     * The $token$ and $refUserName$ markers are literal text inside the string and have to be
     * replaced before the address is loaded.
     */
    public static String[] ARRAY_REGISTER_URLS_WEBVIEW = new String[]{
            "https://survey-portal.example/public/index/register-popup",
            "https://survey-portal.example/public/register/confirm-phone/csrf/$token$/refUserName/$refUserName$",
            "https://survey-portal.example/public/user/confirm-account",
    };
    /**
     * Policy pages kept apart from the registration list, so each group can be checked against
     * separately.
     */
    public static String[] ARRAY_POLICY_URLS_WEBVIEW = new String[]{
            "https://survey-portal.example/public/news/index/secure-policy",
            "https://survey-portal.example/public/register/acceptrule",
    };
}
