/*
 * Holds app-wide settings in static fields: fixed constants such as JSON keys, preference keys,
 * folder names and intervals, plus mutable defaults that MainApplicatoin.onCreate overwrites from
 * resources and saved preferences at startup. Because these are plain statics, code that reads
 * them before onCreate runs sees the defaults declared here. The static helpers build values on
 * demand: a cached device id, today's issue id, share text, article links and short links, and a
 * lazily created Facebook object. A foreground flag is kept through a setter and getter pair.
 */
package com.dorvinor.newspaper;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CONFIG {

	private static final String TAG = "CONFIG";

	// ================================================================================
	// File config
	// ================================================================================
	public static String TRAIL_EMAIL_ADDR = "trial@news.example";
	public static String FEEDBACK_EMAIL_ADDR = "feedback@news.example";
	/**
	 * generatePublishUrl appends "href=..." directly after this prefix, so it must end with '?' or
	 * '&' to give a valid query; onCreate replaces it from R.string.web_article_url.
	 */
	public static String WEBARTICLEURL = "http://news.example/OLIVE/ODE/DAILY/LandingPage/LandingPage.aspx?";
	public static String MAIN_FOLDER = "SMH";
	/**
	 * Stays null until onCreate fills it from R.string.action_home_activity.
	 */
	public static String HOME_ACTION = null;
	public static String BASE_URL = "http://news.example/ipad/1.4/";
	

	public static final String FEEDBACK_EMAIL_SUBJECT = "Digital Edition feedback";
	public static final String RSS_URL = "http://dev.media.example/paper/html5/RSS/RSS.HTML";
	
	public static final String FILE_SUBSCRIBER_DISCRIPTION_HTML = "file:///android_asset/newspaper_subscriber_description.html";

	public static final String ADVERT_FOLDER_NAME = "advert/";
	public static final String GALLERY_FOLDER_NAME = "ImageGallery/";
	public static final String RSS_FOLDER_NAME = "RSS/";
	public static final String PNG_FOLDER_NAME = "pagepng/";
	public static final String PDF_NAME = ".pdf";
	public static final String SQLITE_NAME = ".sqlite";
	public static final String GALLERY_DB_NAME = "photos";
	public static final String VIDEO_DB_NAME = "videos";

	public static String APPVER = "1";
	public static final String JSONPARAM_RETRIEVELATEST_ID = "id";
	public static final String JSONPARAM_RETRIEVELATEST_DATE = "date";
	public static final String JSONPARAM_RETRIEVELATEST_DISPLAYDATE = "displaydate";
	public static final String JSONPARAM_RETRIEVELATEST_ISSUE = "issue";
	public static final String JSONPARAM_RETRIEVELATEST_COVER = "cover";
	public static final String JSONPARAM_RETRIEVELATEST_VERSION = "version";
	public static final String JSONPARAM_RETRIEVELATEST_PAGES = "pages";
	public static final String JSONPARAM_RETRIEVELATEST_RESPONSE = "response";
	public static final String JSONPARAM_RETRIEVELATEST_PAYLOAD = "payload";
	public static final String JSONPARAM_RETRIEVELATEST_ISSUES = "issues";
	public static final String JSONPARAM_RETRIEVELATEST_FURTHER_ACTION = "further_action";
	public static final String JSONPARAM_RETRIEVELATEST_ACCESSALLOWED = "accessAllowed";
	public static final String JSONPARAM_RETRIEVELATEST_DEVICEID = "deviceid";
	public static final String JSONPARAM_RETRIEVELATEST_SPECIALISSUE = "specialissue";
	public static final String JSONPARAM_RETRIEVELATEST_OSVER = "osver";
	public static final String JSONPARAM_RETRIEVELATEST_APPVER = "appver";
	public static final String JSONPARAM_RETRIEVELATEST_MD5 = "md5";

	public static final String JSONPARAM_RETRIEVEISSUE_ID = "id";
	public static final String JSONPARAM_RETRIEVEISSUE_RESPONSE = "response";
	public static final String JSONPARAM_RETRIEVEISSUE_DEVICEID = "deviceid";
	public static final String JSONPARAM_RETRIEVEISSUE_FURTHER_action = "further_action";
	public static final String JSONPARAM_RETRIEVEISSUE_APPVER = "appver";
	public static final String JSONPARAM_RETRIEVEISSUE_FILE = "file";
	public static final String JSONPARAM_RETRIEVEISSUE_PAYLOAD = "payload";

	// ================================================================================
	// Error checking
	// ================================================================================

	public static final String JSON_PARAM_EMAIL = "email";
	public static final String JSON_PARAM_DEVICE_ID = "deviceid";
	public static final String JSON_PARAM_RESULT = "result";
	public static final String JSON_PARAM_DB = "db";
	public static final String JSON_PARAM_ACCESSTODB = "accessToDb";
	public static final String JSON_PARAM_PAGES = "pages";

	public static final String JSON_PARAM_ERROR = "error";
	public static final String JSON_PARAM_ERROR_HEADING = "errorheading";
	public static final String JSON_PARAM_MESSAGE = "message";

	public static final String JSON_PARAM_PASSWORD = "password";
	public static final String JSON_PARAM_CHANGEPASSWORD = "changepassword";

	public static final String JSON_PARAM_MAXISSUES = "maxissues";
	public static final String JSON_PARAM_SUBSCRIPTIONNAME = "subscriptionname";
	public static final String JSON_PARAM_SUBSCRIBERNO = "subscriberno";
	public static final String JSON_PARAM_DELIVERYSTREET = "deliverystreet";
	public static final String JSON_PARAM_DISPLAYNAME = "displayname";
	public static final String JSON_PARAM_BUTTON_LABEL = "buttonlabel";
	public static final String JSON_PARAM_BUTTON_URL = "buttonurl";

	public static final String JSON_PARAM_ISSUES = "issues";
	public static final String JSON_PARAM_ISSUE = "issue";
	public static final String JSON_PARAM_ID = "id";
	public static final String JSON_PARAM_TITLE = "title";
	public static final String JSON_PARAM_DATE = "date";
	public static final String JSON_PARAM_DISPDATE = "displaydate";
	public static final String JSON_PARAM_COVER = "cover";
	public static final String JSON_PARAM_FILE = "file";
	public static final String JSON_PARAM_SIZE = "size";
	public static final String JSON_PARAM_DISPBOX = "displayBox";

	public static final int JSON_RESULT_ERROR = 0;
	public static final int JSON_RESULT_OK = 1;

	public static final int[] DEFAULT_HIGHLIGHT_HEADLINE_COLOR = { 100,
			175, 231, 255 };
	public static final int[] DEFAULT_HIGHLIGHT_PIC_COLOR = { 100, 0,
			0, 0 };

	// ===============================================================
	// json request configuration
	// ===============================================================
	public final static int JSON_RESPONSE_ERROR = 0;
	public final static int JSON_RESPONSE_OK = 1;

	// ===============================================================
	// connection configuration
	// ===============================================================

	public static final boolean IS_STRICT_MODE = false;

	/**
	 * Indexed by the REQUEST_TYPE_* constants below, so position 0 is the retrieve-latest script
	 * and position 4 the print registration script. onCreate replaces this array with
	 * R.array.url_map, whose order must keep the same mapping.
	 */
	public static String[] URL_MAP = { "retrieve_latest.php",
			"retrieve_issue.php", "login.php", "password_reminder.php",
			"register_print.php" };

	// Request key
	public static String REQUEST_FORM_NAME = "payload";

	public static final int REQUEST_TYPE_RETRIEVE_LATEST = 0;
	public static final int REQUEST_TYPE_RETRIEVE_ISSUE = 1;
	public static final int REQUEST_TYPE_LOGIN = 2;
	public static final int REQUEST_TYPE_REMIND_EMAIL = 3;
	public static final int REQUEST_TYPE_REGISTER_PRINT = 4;

	/**
	 * Both flags are overwritten from boolean resources in onCreate. SHOW_ARTICLE_BOX can then be
	 * overridden again by the stored SHOWHIGHLIGHT preference.
	 */
	public static boolean NEED_AUTHENTICATION = true;
	public static boolean SHOW_ARTICLE_BOX = true;

	// ================================================================================
	// Configuration of newspaper pages
	// ================================================================================
	public static final int PAGE_BG_COLOR = 0x00000000;
	public static final int PAGE_NUM_START = 1;

	/**
	 * Replaced at startup by parsing string resources with Float.parseFloat, so those resources
	 * must hold plain decimal numbers.
	 */
	public static float SIZE_RATIO_REAL_TO_DB = 1.0f;
	public static float ZOOM_WITH_RECT_FACTOR = 1.0f;
	public static String COPYRIGHT_STR = "";
	/**
	 * Bit field tested by IS_FLOAT_VIEW_AVAILABLE; loaded from R.integer.flag_for_float_view.
	 */
	public static int FLOAT_VIEW_FLAG = 0;
	
	public static final float ORIGINAL_SCALE_VALUE = 1.0f;
	public static final float VALUE_NONE_TRANSPARENCY = 1f;
	public static final float VALUE_HALF_TRANSPARENCY = 0.5f;

	public static final float NEWSFEDD_THUMBNAIL_SIZE_RATIO = 0.74f;

	/**
	 * All four default to true and are replaced by boolean resources in onCreate.
	 */
	public static boolean IS_TWITTER_AVAILABLE = true;
	public static boolean IS_FACEBOOK_AVAILABLE = true;
	public static boolean IS_SEARCH_AVAILABLE = true;
	public static boolean IS_SECTION_AVAILABLE = true;

	public static final int TIME_DURATION_TWITTER_FAILED = 3000;

	// ================================================================================
	// twitter configuration
	// ================================================================================
	public static final String TWITTER_OAUTH_REQUEST_TOKEN_ENDPOINT = "https://api.twitter.com/oauth/request_token";
	public static final String TWITTER_OAUTH_AUTHORIZE_ENDPOINT = "https://api.twitter.com/oauth/authorize";
	public static final String TWITTER_OAUTH_ACCESS_TOKEN_ENDPOINT = "https://api.twitter.com/oauth/access_token";
	public static final String TWITTER_POST_CONTENT = "twitter_post_content";
	public static final int NUM_TWITTER_LIMIT = 140;

	// ================================================================================
	// configuration
	// ================================================================================

	public final static int DEFAULT_TRIAL_NEWSFEED_NUM = 1;
	public final static int DEFAULT_HOME_NEWSFEED_NUM = 14;

	public final static long TIME_OUT_RETRIEVE_TASK = 20000;

	// ================================================================================
	// Preference key
	// ================================================================================
	public static final String PREF_FIELD_TWITTER_TOKEN = "twitter_token";
	public static final String PREF_FIELD_TWITTER_SECRET_TOKEN = "twitter_secret_token";
	public static final String PREF_FIELD_TWITTER_CONSUMER_KEY = "twitter_consumer_key";
	public static final String PREF_FIELD_SUBSCRIPTION_NAME = "subscriptionname";
	public static final String PREF_FIELD_DISPLAY_NAME = "displayname";
	public static final String PREF_FIELD_CHANGE_PASSWORD = "changepassword";
	public static final String PREF_FIELD_ACCESS_TO_DB = "accessToDb";
	public static final String PREF_FIELD_AUTHENTICATED = "authenticated";

	public static final String PREF_FIELD_AUTO_DELETE_TYPE = "auto_delete_time_type";

	public static final String PREF_FIELD_ARTICLE_TITLE_SIZE = "article_title_size";
	public static final String PREF_FIELD_ARTICLE_CONTENT_SIZE = "article_content_size";
	public static final String PREF_FIELD_ARTICLE_ZOOM_SCALE = "article_zoom_scale";

	/**
	 * These defaults serve as the fallbacks when the preferences have no value under the matching
	 * PREF_FIELD_ARTICLE_* key.
	 */
	public static float articleTitleSize = 32.f;

	public static float articleContentSize = 22.f;
	public static float articleZoomScale = 3.0f;

	/**
	 * All three are in milliseconds: 1*60*60*1000 = 3,600,000 (one hour), 600,000 (ten minutes)
	 * and 1,200,000 (twenty minutes). Each product fits in an int before it is widened to long.
	 */
	public static final long AUTO_DELETE_INTERVAL = 1 * 60 * 60 * 1000;
	public static final long AUTO_DOWNLOAD_RETRY_TIME = 10 * 60 * 1000;
	public static final long AUTO_REFRESH_INTERVAL = 20 * 60 * 1000;

	public static final int DEFAULT_WIDTH = 1380;
	public static final int DEFAULT_HEIGHT = 1843;

	// ================================================================================
	// Home screen configuration
	// ================================================================================
	public static final int DATE_WIDTH_ADJUST_FACTOR = 20;

	// ================================================================================
	// Other configuration
	// ================================================================================
	public static String deviceId = null;

	/**
	 * Computes the id once and caches it in deviceId for the life of the process, so later calls
	 * ignore ctx. The telephony id is preferred, and Build.SERIAL is used only when the telephony
	 * manager returns null.
	 */
	public static String getDeviceId(Context ctx) {
		if (deviceId == null) {
			TelephonyManager mngr = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mngr.getDeviceId();
			if (deviceId == null) {
				deviceId = Build.SERIAL;
			}
		}
		return deviceId;
	}

	/**
	 * Builds the issue id for the current day from the device clock in the default time zone: a
	 * fixed prefix, then the year, month and day joined by underscores, with month and day padded
	 * to two digits. The prefix is hard-coded and does not follow MAIN_FOLDER.
	 */
	public static String getLatestID() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		Date curDate = new Date(System.currentTimeMillis());
		return "SMH_1_" + sdf.format(curDate);
	}

	/**
	 * Masks screenLayout down to its size class. The large and xlarge classes count as tablets,
	 * while small, normal and undefined do not.
	 */
	public static boolean isTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return true;
		}
		return false;
	}

	public static String getShareText(Context ctx, int resTitle,
			String headTitle, String headline, String author) {
		String strTitle = String.format(ctx.getResources()
				.getString(resTitle), headTitle);
		String strContent = "\n\n" + headline + "\n" + author + "\n\n";
		return strTitle + strContent
				+ COPYRIGHT_STR;
	}

	/**
	 * Returns INVALID_ARTICLE_ID when any of the three ids is null. Returns null if US-ASCII
	 * encoding is unsupported, because the catch block leaves retVal unset.
	 */
	public static String generatePublishUrl(String issueId, String pageId,
			String articleId) {
		String retVal = null;
		String issuePart, articlePart, pagePart;
		if (issueId != null && pageId != null && articleId != null) {
			try {
				// Each part is Base64 encoded with '=' replaced by '.', and the
				// trailing newline added by Base64.DEFAULT dropped.
				issuePart = issueId.replace("_", "/");
				// Underscores in the issue id become slashes before encoding, so an id such as A_B
				// is encoded as A/B.
				String tmpStrHref = Base64.encodeToString(
						issuePart.getBytes("US-ASCII"), Base64.DEFAULT);
				tmpStrHref = tmpStrHref.replace("=", ".");
				issuePart = tmpStrHref.substring(0, tmpStrHref.length() - 1);

				String tmpStrPage = Base64.encodeToString(
						pageId.getBytes("US-ASCII"), Base64.DEFAULT);
				tmpStrPage = tmpStrPage.replace("=", ".");
				// For example, a two-byte page id encodes to three data characters, one '=' pad
				// and a newline, so pagePart ends up four characters long and ends in '.'.
				pagePart = tmpStrPage.substring(0, tmpStrPage.length() - 1);

				String tmpstrArticle = Base64.encodeToString(
						articleId.getBytes("US-ASCII"), Base64.DEFAULT);
				tmpstrArticle = tmpstrArticle.replace("=", ".");
				articlePart = tmpstrArticle.substring(0,
						tmpstrArticle.length() - 1);
				// The three encoded parts fill href, pageno and entity in that order. The view
				// parameter is a fixed literal.
				retVal = String.format(
						"%shref=%s&pageno=%s&entity=%s&view=ZW50aXR5",
						WEBARTICLEURL, issuePart, pagePart, articlePart);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			retVal = CONFIG.INVALID_ARTICLE_ID;
		}
		return retVal;
	}

	public static final String APISHORTURL = "http://tinyurl.com/api-create.php?url=";

	/**
	 * Performs a blocking HTTP GET on the calling thread and returns the response body as the
	 * service sends it. Returns an empty string when the response has no entity, and null when
	 * anything throws, including network errors.
	 */
	public static String getTinyUrl(String longUrl) {
		String tinyUrl = "";
		// Encoded whole, so its own '?', '&' and '=' stay in the one url parameter.
		String uri = APISHORTURL + Uri.encode(longUrl);

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response;
			response = httpclient.execute(httpget);
			HttpEntity resEntityGet = response.getEntity();
			if (resEntityGet != null) {
				tinyUrl = EntityUtils.toString(resEntityGet);
				Log.i("GET RESPONSE", tinyUrl);
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not create an tinyurl link", e);
			tinyUrl = null;
		}
		return tinyUrl;

	}

	public static final String INVALID_ARTICLE_ID = "";

	/**
	 * Created on the first getFacebook call and shared afterwards.
	 */
	private static Facebook facebook = null;
	private static boolean mIsAppRunInFore = false;

	/**
	 * The app id is read from the first caller's context; every later call returns that same
	 * instance, whatever context it passes.
	 */
	public static Facebook getFacebook(Context context) {

		if (facebook == null) {
			facebook = new Facebook(context.getString(R.string.facebook_app_id));
		}
		return facebook;
	}

	/**
	 * Process-wide flag that isAppFore reads back; it stays false until this is called.
	 */
	public static void setIsAppFore(boolean appIsFore) {
		mIsAppRunInFore = appIsFore;
	}

	public static boolean isAppFore() {
		return mIsAppRunInFore;
	}

	// List search result view configuration.
	public static final float LIST_SEARCH_RESULT_PORT_WIDTH_RATIO = 1.0f;
	public static final float LIST_SEARCH_RESULT_PORT_HEIGHT_RATIO = 0.4f;
	public static final float LIST_SEARCH_RESULT_LAND_WIDTH_RATIO = 0.4f;
	public static final float LIST_SEARCH_RESULT_LAND_HEIGHT_RATIO = 0.85f;

	// Result status.
	public static final int RESULT_ORIENTATION_CHANGED = 80001;

	/**
	 * Preference keys. SHOWHIGHLIGHT is read in MainApplicatoin.onCreate to override
	 * SHOW_ARTICLE_BOX.
	 */
	public static final String SHOWHIGHLIGHT = "showhighlight";
	public static final String ISWIFIONLY = "iswifionly";
	public static final String ISAUTODOWNLOAD = "isautodownload";

	public static final String IS_REFRESH_SUCCESS = "is_refresh_error";

	public static final String CLIPPING_INFO_FILE = ".clipping_info";
	
	public static final String ARTICLE_INFO_FILE = "article_info.ser";
	
	public static final String DOWNLOAD_INFO_FILE = "download_info.ser";
	
	/**
	 * Tests whether type shares any bit with FLOAT_VIEW_FLAG. With a flag of 5 (binary 101), type
	 * 4 gives 4 and returns true, type 2 gives 0 and returns false, and type 6 gives 4 and returns
	 * true, so one shared bit is enough.
	 */
	public static boolean IS_FLOAT_VIEW_AVAILABLE(int type){
		boolean retVal = false;
		if((FLOAT_VIEW_FLAG&type) > 0){
			retVal = true;
		}
		return retVal;
	}
}
