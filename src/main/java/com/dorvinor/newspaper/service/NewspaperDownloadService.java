/*
 * Supplies the newspaper variant of the download service, with the same task structure as the
 * magazine one but a different wire format. Request bodies are JSON objects sent whole, all three
 * reply kinds carry their status under result, and the issue list and file link sit at the top
 * level of the reply. Sign-in records the email, which later refresh and issue requests send
 * alongside the device id. The base class gets start, resume and login tasks through the factory
 * overrides, while startRefresh and startRetrieve fill in the body and launch them.
 */
package com.dorvinor.newspaper.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.activity.WaitActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.task.BaseTask;
import com.dorvinor.newspaper.task.JSonRequestTask;
import com.dorvinor.newspaper.util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewspaperDownloadService extends DownloadService {
    
    /**
     * Fetches the latest issue list. On an OK result it rebuilds the list from the issues array,
     * then shows an optional message from the server.
     */
    private class RefreshNewsFeedTask extends JSonRequestTask {
        public RefreshNewsFeedTask() {
            super(DownloadService.mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_LATEST);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonRoot) {
            if (jsonRoot == null) {
                showServerDownErrorDialog();
            } else {
                try {
                    int result = jsonRoot.getInt("result");
                    if (result == CONFIG.JSON_RESULT_OK) {
                        // Get data.
                        List<NewsFeedObj> latestList = new ArrayList<NewsFeedObj>();
                        JSONArray newsFeedArray = jsonRoot.getJSONArray("issues");
                        for (int idx = 0; idx < newsFeedArray.length(); idx++) {
                            JSONObject newsFeedObject = newsFeedArray.getJSONObject(idx);
                            // getJSONObject throws when an entry lacks issue, and the outer catch
                            // then reports the whole refresh as failed.
                            JSONObject realNewsFeedObject = newsFeedObject.getJSONObject("issue");
                            NewsFeedObj item = new NewsFeedObj();
                            item.setIdx(idx);
                            item.setItemThumbPath(realNewsFeedObject.optString("cover"));
                            item.setItemFileSize(realNewsFeedObject.optString("size"));
                            // A missing pages value gives an empty string that parseInt rejects,
                            // which ends in the failure broadcast; "12" becomes 12.
                            item.setPagesCount(Integer.parseInt(realNewsFeedObject.optString("pages")));
                            item.setDate(realNewsFeedObject.optString("date"));
                            item.setDisplayDate(realNewsFeedObject.optString("displaydate"));
                            item.setId(realNewsFeedObject.optString("id"));
                            latestList.add(item);
                        }
                        // Success is broadcast before the list is handed on, and again when the
                        // user closes the optional message.
                        sendRefreshBroadCast(true);
                        refreshNewFeedList(latestList);
                        try {
                            // getString throws if displayBox is absent. The catch only logs it, so
                            // the refresh still counts as done.
                            String dispBoxString = jsonRoot.getString("displayBox");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendRefreshBroadCast(true);
                                }
                            };
                            showDialog(null, dispBoxString, getString(R.string.btn_ok), listener, null, null, null, null);
                        } catch (JSONException e) {
                            LOG.d("DownloadService", "No display box to show.");
                        }
                        
                    } else if (result == CONFIG.JSON_RESULT_ERROR) {
                        // Show the reason.
                        remindError(jsonRoot);
                    } else {
                        // Any other result value is a failed refresh. The ERROR branch shows the
                        // server's reason without a broadcast.
                        sendRefreshBroadCast(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendRefreshBroadCast(false);
                }
            }
        }
    }
    
    /**
     * Asks for one issue's download link and stores it on the object given at construction, for
     * subclasses to use after they call super.
     */
    private class RetrieveIssueTask extends JSonRequestTask {
        
        protected NewsFeedObj newsFeedObjParam = null;
        
        public RetrieveIssueTask(NewsFeedObj newsFeedObj) {
            super(DownloadService.mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_ISSUE);
            newsFeedObjParam = newsFeedObj;
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    int result = jsonObject.getInt("result");
                    if (result == CONFIG.JSON_RESULT_OK) {                    
                        // Here the link is a top-level file field.
                        String link = jsonObject.getString("file");
                        // Save.
                        newsFeedObjParam.setUrl(link);
                    } else if (result == CONFIG.JSON_RESULT_ERROR) {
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
     * Calls super first so the URL is set before startDownload receives the object, then passes
     * result as the status key for this service's replies.
     */
    private class StartDownloadTask extends RetrieveIssueTask {

        public StartDownloadTask(NewsFeedObj newsFeedObj) {
            super(newsFeedObj);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            startDownload(newsFeedObjParam, jsonObject, "result");
        }
    }
    
    /**
     * Same order as StartDownloadTask, but hands over to resumeDownload.
     */
    private class ResumeDownloadTask extends RetrieveIssueTask {

        public ResumeDownloadTask(NewsFeedObj newsFeedObj) {
            super(newsFeedObj);
        }
        
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            resumeDownload(newsFeedObjParam, jsonObject, "result");
        }
    }
    
    /**
     * Signs in while a wait screen is shown, saves the account details on success, and ends every
     * attempt by broadcasting the close-wait action.
     */
    private class LoginTask extends JSonRequestTask {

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
            // The service's context is not an Activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK.
            waitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(waitIntent);
            // Keeps the request body so onPostExecute can read the email that was sent. The later
            // cast requires params[0] to be a JSONObject.
            mJsonParam = params[0];
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonRoot) {            
            if (jsonRoot == null) {
                // With no reply, the server-down alert is built here, directly on the given
                // Activity.
                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.title_server_down)
                        .setMessage(R.string.text_server_down_error)
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                alertDialog.show();
            } else {
                if (jsonRoot.optInt("result") == CONFIG.JSON_RESULT_OK) {
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    try {
                        // The email comes from the request, not the reply. If the body had none,
                        // mEmail keeps its earlier value.
                        mEmail = ((JSONObject)mJsonParam).getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editor.putBoolean("authenticated", true);
                    // The password is sent with each sign-in and never kept in the preferences.
                    editor.remove("password");
                    editor.putString("email", mEmail);
                    editor.putString("displayname", jsonRoot.optString("displayname"));
                    editor.putString("subscriptionname", jsonRoot.optString("subscriptionname"));
                    editor.putString("changepassword", jsonRoot.optString("changepassword"));
                    editor.putString("accessToDb", jsonRoot.optString("accessToDb"));
                    
                    // commit writes synchronously, so the saved state is in place before the home
                    // UI is told to restart.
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
                    // The error text and the button label both come from the reply. The empty
                    // listener means the button only dismisses the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.title_warning))
                            .setMessage(jsonRoot.optString("error"))
                            .setPositiveButton(jsonRoot.optString("buttonlabel"), listener)
                            .create();
                    alertDialog.show();
                }
            }
            
            // Close wait.
            Intent finishIntent = new Intent(getString(R.string.action_switch_from_wait));
            // Reached on every path, whether the reply was null, accepted or refused, so each
            // sign-in attempt ends with this broadcast, with switch_to_home set to false.
            finishIntent.putExtra("switch_to_home", false);
            getApplicationContext().sendBroadcast(finishIntent);
        }
    }

    @Override
    public synchronized void startRefresh() {
        // Refresh sends the device id and the email recorded by a successful LoginTask as the JSON
        // body.
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("deviceid", mDeviceId);
            jsonObject.put("email", mEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        RefreshNewsFeedTask task = new RefreshNewsFeedTask();
        startRefresh(jsonObject, task);
    }

    @Override
    public  void startRetrieve(NewsFeedObj newsFeedObj, BaseTask task) {
        // Sends the same fields plus the issue id. The task receives the JSON object itself as its
        // only parameter.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceid", mDeviceId);
            jsonObject.put("email", mEmail);
            jsonObject.put("id", newsFeedObj.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        task.execute(jsonObject);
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
    protected com.dorvinor.newspaper.task.BaseTask getLoginTask(
            Activity context) {
        return new LoginTask(context);
    }
}
