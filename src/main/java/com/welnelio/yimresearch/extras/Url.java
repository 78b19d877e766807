/*
 * Holds the app's endpoint addresses as string constants on one class with no methods or state.
 * Most point under the survey-portal.example public path, split between /public/api/ endpoints and
 * plain page paths, while a few name outside sites. Several are templates rather than finished
 * addresses: two take a suffix, one takes String.format arguments and one carries $…$ markers.
 * Because the values are inlined into callers at compile time, an edited address only takes effect
 * in classes compiled against the new value.
 */
package com.welnelio.yimresearch.extras;

/**
 * Endpoint addresses used by the app. All are compile-time constants, so callers get the literal
 * copied in, and reading them does not initialize this class.
 */
public class Url {
    /**
     * Bare host with no path, on a host of its own, separate from the survey-portal.example
     * addresses that follow.
     */
    public static final String URL_GAME_MODULE = "http://game.survey-portal.example";

    /**
     * Page paths like this one sit directly under /public/ rather than /public/api/, as do the
     * forgot-password, news, register and error pages further down.
     */
    public static final String URL_REGISTER_CONFIRM_ACCOUNT = "https://survey-portal.example/public/user/confirm-account";
    public final static String URL_CHECK_IS_BANNED = "https://survey-portal.example/public/api/user/check-is-banned";
    public final static String URL_CHECK_IS_REQUIRE_UPDATE_INFO = "https://survey-portal.example/public/api/user/check-is-require-update-info";
    public final static String URL_FORGOT_PASSWORD = "https://survey-portal.example/public/register/forgetpassword";
    final public static String URL_NORMAL_REGISTER = "https://survey-portal.example/public/api/register";
    /**
     * Carries $token$ and $refUserName$ markers that must be replaced before the address is
     * usable; they are not format specifiers, so String.format would leave them untouched.
     */
    public static final String URL_REGISTER_SNS = "https://survey-portal.example/public/register/confirm-phone/csrf/$token$/refUserName/$refUserName$";
    public static final String URL_AUTH_NORMAL = "https://survey-portal.example/public/api/user/login";
    public static final String URL_AUTH_FB = "https://survey-portal.example/public/api/user/auth-fb";
    public static final String URL_AUTH_LINE = "https://survey-portal.example/public/api/user/auth-line";
    public static final String URL_AUTH_TW = "https://survey-portal.example/public/api/user/auth-twitter";
    public static final String URL_AUTH_GG = "https://survey-portal.example/public/api/user/auth-gg";
    public static final String URL_AUTH_APPLE = "https://survey-portal.example/public/api/user/auth-apple";
    public static final String URL_AVATAR = "https://survey-portal.example/public/user/ajax-media";
    /**
     * Two separate existence checks: this path names the phone alone, the next one email and phone
     * together.
     */
    public static final String URL_CHECK_PHONE = "https://survey-portal.example/public/api/register/check-existed-phone";
    public static final String URL_CHECK_PHONE_EMAIL = "https://survey-portal.example/public/api/register/check-existed-email-phone";
    public static final String URL_CONFIRM_PHONE = "https://survey-portal.example/public/api/register/confirm-phone";
    public static final String URL_CONFIRM_NEW_PHONE = "https://survey-portal.example/public/api/user/confirm-new-phone";
    public static final String URL_CONFIRM_SHOWING_NOTIFICATION = "https://survey-portal.example/public/api/gcm/confirm-showing-notification";
    public static final String URL_NEWEST_SURVEY = "https://survey-portal.example/public/api/survey/newest-survey";
    public static final String URL_INFO_SURVEY = "https://survey-portal.example/public/api/survey/info-survey";
    public static final String URL_GET_SURVEY_INFO = "https://survey-portal.example/public/api/survey/get-survey-info";
    /**
     * Not the same as URL_UPLOAD_ID_CARD further down, which goes to
     * /public/api/point/confirm-idcard; the names are close but the paths differ.
     */
    public static final String URL_ID_CARD_UPLOAD = "https://survey-portal.example/public/user/upload-id-card";
    public static final String URL_POINT = "https://survey-portal.example/public/api/user/point";
    /**
     * Ends at "page=", so a page number must be appended, e.g. URL_POINT_HISTORY + 2 gives
     * .../api/point?page=2.
     */
    public static final String URL_POINT_HISTORY = "https://survey-portal.example/public/api/point?page=";
    public static final String URL_ME = "https://survey-portal.example/public/api/user/me";
    public static final String URL_CHANGE_PASS = "https://survey-portal.example/public/api/user/change-password";
    public static final String URL_EXCHANGE_POLICY = "https://survey-portal.example/public/news/index/bonus";
    public static final String URL_DETAILS_POLICY = "https://survey-portal.example/public/news/index/secure-policy";
    public static final String URL_DATA_PROFILE = "https://survey-portal.example/public/api/extra/data-profile";
    public static final String URL_BASIC_INFO = "https://survey-portal.example/public/api/user/change-information";
    public static final String URL_CONTACT = "https://survey-portal.example/public/news/index/contact";
    final public static String URL_NEWS = "https://survey-portal.example/public/api/news";
    /**
     * A static .html page, the only address here that ends in a file extension.
     */
    public static final String URL_ERROR = "https://survey-portal.example/public/error/notfound.html";
    /**
     * Subscribe and unsubscribe share the gcm prefix, unsubscribe only adding /delete;
     * URL_CONFIRM_SHOWING_NOTIFICATION sits under the same prefix.
     */
    public static final String URL_SUBSCRIBE = "https://survey-portal.example/public/api/gcm";
    public static final String URL_UNSUBSCRIBE = "https://survey-portal.example/public/api/gcm/delete";
    public static final String URL_VALIDATE_EMAIL = "https://survey-portal.example/public/api/user/verify-email";
    public static final String URL_QUICK_SURVEY = "https://survey-portal.example/public/api/quick-survey";
    public static final String URL_PUBLIC_SURVEY = "https://survey-portal.example/public/api/public-survey";
    public static final String URL_PRIVATE_SURVEY = "https://survey-portal.example/public/api/private-survey";
    public static final String URL_RATING = "https://survey-portal.example/public/api/extra/rating-feedback";
    public static final String URL_REQUIRE_UPDATE = "https://survey-portal.example/public/api/mobile-version/check-require-version";
    // Public cookies consent url.
    public static final String URL_OPT_IN = "https://survey-portal.example/public/cookie-tracking/opt-in";
    /**
     * Shares the cookie-tracking prefix with URL_OPT_IN above, outside /public/api/.
     */
    public static final String URL_GET_ADID_STATUS = "https://survey-portal.example/public/cookie-tracking/get-status";
    public static final String URL_UPDATE_ADS_ID = "https://survey-portal.example/public/cookie-tracking/update-ads-id";

    /**
     * This and the next five entries point to outside sites rather than the portal.
     */
    public static final String URL_NOTED_WEPAY = "https://www.wepay.in.th/";
    public static final String URL_NOTED_FEE = "https://www.truemoney.com/rates/";
    public static final String URL_NOTED_DONATION_1 = "https://www.sirirajfoundation.org/th/donation/campaign";
    public static final String URL_NOTED_DONATION_2 = "https://www.seub.or.th/donate";
    public static final String URL_NOTED_SHOPEE = "https://shopee.co.th/";
    public static final String URL_NOTED_SHOPEE_MALL = "https://shopee.co.th/mall";
    /**
     * Same literal as URL_DETAILS_POLICY; as separate constants, editing one leaves the other
     * unchanged.
     */
    public static final String URL_SECURE_POLICY = "https://survey-portal.example/public/news/index/secure-policy";
    public static final String URL_REGISTER_POPUP = "https://survey-portal.example/public/index/register-popup";
    public static final String URL_CHECK_ID_CARD = "https://survey-portal.example/public/api/point/check-id-card";
    /**
     * Distinct from URL_REQUIRE_UPDATE: both sit under mobile-version, but this path is
     * is-latest-version.
     */
    public static final String URL_CHECK_LASEST_VERSION = "https://survey-portal.example/public/api/mobile-version/is-latest-version";
    public static final String URL_FINISH_REGISTER = "https://survey-portal.example/public/api/user/finish-register";
    public static final String URL_CHECK_DAILY_LOGIN_BONUS = "https://survey-portal.example/public/api/user/check-daily-login-bonus";
    public static final String URL_FRIEND_LIST = "https://survey-portal.example/public/api/user/friends";
    public static final String URL_ACCEPT_RULE = "https://survey-portal.example/public/register/acceptrule";
    public static final String URL_CHECK_VALID_INPUT = "https://survey-portal.example/public/api/user/check-valid-first-survey-input";
    public static final String URL_CREATE_QUICK_SURVEY = "https://survey-portal.example/public/api/quick-survey/create";
    public static final String URL_REQUEST_CONFIRM_AUTH = "https://survey-portal.example/public/api/user/request-confirm-auth";
    /**
     * Two %s specifiers, filled in order by String.format: String.format(URL_ACTIVE_ACCOUNT, "42",
     * "abc") gives .../UserID/42/ActiveCode/abc.
     */
    public static final String URL_ACTIVE_ACCOUNT = "https://survey-portal.example/public/api/register/active/UserID/%s/ActiveCode/%s";
    public static final String URL_CHECK_ADS_VIDEO_AVAILABLE = "https://survey-portal.example/public/api/ads-video/check-available-view";
    public static final String URL_GET_ADS_VIDEO_POINT = "https://survey-portal.example/public/api/ads-video/get-ads-video-point";
    /**
     * URL_EXCHANGE_CONFIRM below also uses the point prefix with confirm-account, unlike
     * URL_REGISTER_CONFIRM_ACCOUNT under /public/user/.
     */
    public static final String URL_EXCHANGE = "https://survey-portal.example/public/api/point/exchange";
    public static final String URL_EXCHANGE_CONFIRM = "https://survey-portal.example/public/api/point/confirm-account";

    // Support report not get sms.
    public static final String URL_REPORT_NOT_GET_SMS = "https://survey-portal.example/public/api/register/not-get-sms";
    /**
     * Same literal as URL_EXCHANGE; editing either one leaves the other as it was.
     */
    public static final String URL_GET_PRICE_EXCHANGE = "https://survey-portal.example/public/api/point/exchange";

    // Upload ID Card for point exchange
    public static final String URL_UPLOAD_ID_CARD = "https://survey-portal.example/public/api/point/confirm-idcard";
    // Invite email
    public static final String URL_INVITE_EMAIL = "https://survey-portal.example/public/api/recommend/sendmail";
    // INVITE FRIEND: the signed-in user's name is appended when the link is made
    public static final String URL_INVITE_FRIEND = "https://survey-portal.example/public/register/register/refUserName/";
    /**
     * Shares the /public/api/extra/ prefix with URL_DATA_PROFILE and URL_RATING.
     */
    public static final String URL_INDEX = "https://survey-portal.example/public/api/extra/home";

}
