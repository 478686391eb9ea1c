/*
 * Supplies the magazine variant of the download service by building form-encoded request bodies
 * and parsing the server's replies for the issue list, an issue's file link and sign-in. Each
 * request is a task whose onPostExecute reads the status code, updates state inherited from
 * DownloadService (the issue list, the issue's URL or the saved preferences), and shows dialogs or
 * sends broadcasts. The base class gets start, resume and login tasks through the factory
 * overrides, while startRefresh and startRetrieve fill in the body and launch them. Refresh and
 * issue replies carry their status under response, with the data nested in a payload object.
 */
package com.dorvinor.newspaper.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.WaitActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.task.BaseTask;
import com.dorvinor.newspaper.task.FormRequestTask;
import com.dorvinor.newspaper.task.JSonRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineDownloadService extends DownloadService { 
    
    /**
     * Fetches the latest issue list. On an OK reply it rebuilds the list from payload.issues, then
     * shows an optional message from the server.
     */
    private class RefreshNewsFeedTask extends FormRequestTask {
        public RefreshNewsFeedTask() {
            super(DownloadService.mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_LATEST);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonRoot) {
            // A null root means the request produced no JSON, and that is shown as the server
            // being down.
            if (jsonRoot == null) {
                showServerDownErrorDialog();
            } else {
                try {
                    int response = jsonRoot.getInt("response");
                    if (response == CONFIG.JSON_RESPONSE_OK) {
                        // Get data.
                        List<NewsFeedObj> latestList = new ArrayList<NewsFeedObj>();
                        JSONObject payloadObj = jsonRoot.getJSONObject("payload");
                        JSONArray newsFeedArray = payloadObj.getJSONArray("issues");
                        for (int idx = 0; idx < newsFeedArray.length(); idx++) {
                            JSONObject newsFeedObject = newsFeedArray.getJSONObject(idx);
                            boolean isSpecial = false;
                            // Each array entry wraps its data under issue or, for special issues,
                            // under specialissue. An entry with neither key leaves
                            // realNewsFeedObject null, the next optString throws, and the outer
                            // catch reports a failed refresh.
                            JSONObject realNewsFeedObject = newsFeedObject.optJSONObject("issue");
                            if (realNewsFeedObject == null) {
                                realNewsFeedObject = newsFeedObject.optJSONObject("specialissue");
                                if (realNewsFeedObject != null) {
                                    isSpecial = true;  // Special magazine's json interface is slightly different from normal 
                                }
                            }
                            NewsFeedObj item = new NewsFeedObj();
                            item.setIdx(idx);
                            item.setItemThumbPath(realNewsFeedObject.optString("cover"));
                            // optString returns an empty string for a missing key, and parseInt
                            // rejects it. A missing or non-numeric pages value therefore aborts
                            // the whole refresh through the outer catch, while "24" becomes 24.
                            item.setPagesCount(Integer.parseInt(realNewsFeedObject.optString("pages")));
                            item.setDate(realNewsFeedObject.optString("date"));
                            item.setDisplayDate(realNewsFeedObject.optString("displaydate"));
                            item.setId(realNewsFeedObject.optString("id"));
                            item.setSpecial(isSpecial);
                            latestList.add(item);
                        }
                        // Success is broadcast before the new list is handed on, and again when
                        // the user confirms the optional dialog.
                        sendRefreshBroadCast(true);
                        refreshNewFeedList(latestList);
                        try {
                            // getString throws when displayBox is absent, and the empty catch
                            // makes the message optional without affecting the refresh.
                            String dispBoxString = jsonRoot.getString("displayBox");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendRefreshBroadCast(true);
                                }
                            };
                            showDialog(null, dispBoxString, getString(R.string.btn_ok), listener, null, null, null, null);
                        } catch (JSONException e) {
                        }
                        
                    } else if (response == CONFIG.JSON_RESPONSE_ERROR) {
                        // Show the reason.
                        remindError(jsonRoot);
                    } else {
                        // Any status other than OK or ERROR counts as a failed refresh. The ERROR
                        // branch above shows the server's reason and sends no broadcast.
                        sendRefreshBroadCast(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Catching Exception, not just JSONException, also covers the null-entry and
                    // number-format cases above.
                    sendRefreshBroadCast(false);
                }
            }
        }
    }
    
    /**
     * Asks for one issue's download link and stores it on the NewsFeedObj given at construction.
     * Subclasses run their own step after this, so they see the URL already set.
     */
    private class RetrieveIssueTask extends FormRequestTask {
        
        protected NewsFeedObj newsFeedObjParam = null;
        
        public RetrieveIssueTask(NewsFeedObj newsFeedObj) {
            super(DownloadService.mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_ISSUE);
            newsFeedObjParam = newsFeedObj;
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    int response = jsonObject.getInt("response");
                    if (response == CONFIG.JSON_RESPONSE_OK) {                    
                        String link = jsonObject.getJSONObject("payload").getString("file");
                        // Save.
                        newsFeedObjParam.setUrl(link);
                    } else if (response == CONFIG.JSON_RESPONSE_ERROR) {
                        remindError(jsonObject);
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showServerDownErrorDialog();
            }
        }
    }
    
    /**
     * super.onPostExecute runs first, so the URL is stored before startDownload receives the
     * object. On a null reply the server-down dialog is shown, and startDownload is still called
     * with null.
     */
    private class StartDownloadTask extends RetrieveIssueTask {

        public StartDownloadTask(NewsFeedObj newsFeedObj) {
            super(newsFeedObj);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The third argument names the key under which this service's replies carry their
            // status code.
            startDownload(newsFeedObjParam, jsonObject, "response");    // Magazine App's json interface got a little difference.
        }
    }
    
    private class ResumeDownloadTask extends RetrieveIssueTask {

        public ResumeDownloadTask(NewsFeedObj newsFeedObj) {
            super(newsFeedObj);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            resumeDownload(newsFeedObjParam, jsonObject, "response");
        }
    }
    
    /**
     * Signs in. A wait screen is shown while the request runs; on success the account details are
     * saved and the home UI is asked to restart, and otherwise the server's error is shown in a
     * dialog on the given Activity.
     */
    private class LoginTask extends JSonRequestTask {

        /**
         * Two seconds in milliseconds, passed to WaitActivity as time_to_last.
         */
        private static final long TIME_TO_WAIT = 2 * 1000;

        private Object mJsonParam = null;
        private Activity mContext = null;
        public LoginTask(Activity context) {
            super(DownloadService.mInstance, CONFIG.REQUEST_TYPE_LOGIN);
            mContext = context;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // Show wait.
            Intent waitIntent = new Intent(getApplicationContext(), WaitActivity.class);
            waitIntent.putExtra("time_to_last", TIME_TO_WAIT);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the service's
            // context, not from an Activity.
            waitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(waitIntent);
            mJsonParam = params[0];
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonRoot) {
            if (jsonRoot == null) {
                showServerDownErrorDialog();
            } else {
                // Login replies carry their status under result, unlike refresh and issue replies,
                // which use response. optInt yields 0 when the key is missing.
                if (jsonRoot.optInt("result") == CONFIG.JSON_RESULT_OK) {
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("authenticated", true);
                    editor.putString("displayname", jsonRoot.optString("displayname"));
                    editor.putString("subscriptionname", jsonRoot.optString("subscriptionname"));
                    editor.putString("changepassword", jsonRoot.optString("changepassword"));
                    editor.putString("accessToDb", jsonRoot.optString("accessToDb"));
                    
                    // commit writes synchronously, so the preferences are saved before the restart
                    // broadcast goes out.
                    editor.commit();
                    // Issue an intent to the original UI.
                    Intent restartIntent = new Intent(getString(R.string.action_restart_home));
                    getApplicationContext().sendBroadcast(restartIntent);
                } else {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    // Built on the Activity passed in, because an alert needs an Activity window.
                    // The title is local; the message and button label come from the reply.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.title_warning))
                            .setMessage(jsonRoot.optString("error"))
                            .setPositiveButton(jsonRoot.optString("buttonlabel"), listener)
                            .create();
                    alertDialog.show();
                }
            }
            
        }
    }

    @Override
    public synchronized void startRefresh() {
        // The device details go into one JSON object, which is then sent as the single form field
        // payload.
        JSONObject jsonObject = new JSONObject();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try {
            jsonObject.put("appver", CONFIG.APPVER);
            jsonObject.put("osver", Build.VERSION.RELEASE );
            jsonObject.put("deviceid", mDeviceId);
            
            nameValuePairs.add(new BasicNameValuePair("payload", jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        
        // The base class's startRefresh overload receives the pairs along with the task that will
        // parse the reply.
        RefreshNewsFeedTask task = new RefreshNewsFeedTask();
        startRefresh(nameValuePairs, task);
    }

    @Override
    protected com.dorvinor.newspaper.task.BaseTask getStartDownloadTask(
            NewsFeedObj newsFeedObj) {
        return new StartDownloadTask(newsFeedObj);
    }

    @Override
    protected com.dorvinor.newspaper.task.BaseTask getResumeDownloadTask(
            NewsFeedObj newsFeedObj) {
        return new ResumeDownloadTask(newsFeedObj);
    }

    
    
    @Override
    protected com.dorvinor.newspaper.task.BaseTask getLoginTask(Activity context) {
        return new LoginTask(context);
    }

    @Override
    public  void startRetrieve(NewsFeedObj newsFeedObj, BaseTask task) {
        // Uses the same payload scheme as startRefresh but carries the issue id instead of the OS
        // version. The given task runs with the pairs list as its only parameter.
        JSONObject jsonObject = new JSONObject();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try {
            jsonObject.put("appver", CONFIG.APPVER);
            jsonObject.put("id", newsFeedObj.getId());
            jsonObject.put("deviceid", mDeviceId);
            nameValuePairs.add(new BasicNameValuePair("payload", jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(nameValuePairs);
    }
}
