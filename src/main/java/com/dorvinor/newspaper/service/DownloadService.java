/*
 * A bound Android service that keeps a list of newspaper editions and moves each one through a set
 * of states: available, authenticating, downloading, queued, paused, unzipping and ready to read.
 * User clicks, downloader callbacks and background loops all send events into requestChange. It
 * checks the network, runs subclass-supplied tasks to start or resume a download, and on
 * completion unzips the archive. A static counter allows at most three downloads at once; extra
 * ones are queued and started again when a slot frees. onCreate loads the saved id-to-edition map
 * and builds the home list from it, and saveDownloadInfo merges the list back into the map and
 * writes it out.
 */
package com.dorvinor.newspaper.service;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.adapter.SearchLibResultListAdapter;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.task.BaseTask;
import com.dorvinor.newspaper.task.NetworkCheckTask;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.util.Downloader;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.HttpDownloader;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.util.LocalPersistence;
import com.dorvinor.newspaper.util.Unzip;
import com.dorvinor.newspaper.view.SearchListDecor;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base: subclasses supply the login, start and resume tasks and may override startRefresh
 * and startRetrieve. As an Observer it receives callbacks from every downloader that
 * createDownload registers.
 */
public abstract class DownloadService extends Service implements Observer {

    protected static final String TAG = "DownloadService";
    /**
     * Upper bound on mNumDownloading; createDownload and resumeDownload compare against it before
     * taking a slot.
     */
    private static final int DEFAULT_NUM_DOWNLOAD_LIMIT = 3;
    private static final int DEFAULT_NUM_CONN_PER_DOWNLOAD = 1;
    /**
     * Count of downloads holding a slot. createDownload and resumeDownload increment it, and
     * pauseDownload and finishDownload decrement it. createDownload also uses it as the lock
     * around its check-and-increment.
     */
    private static AtomicInteger mNumDownloading = new AtomicInteger(0);
    /**
     * Set in onCreate; getInstance, LocalBinder and the network-check tasks built with mInstance
     * all use this reference.
     */
    protected static DownloadService mInstance = null;
    protected String mEmail;
    private IBinder mBinder = new LocalBinder();
    private int mDownloadThreadCount = 0;
    /**
     * Home list the UI reads; id lookups search it first, and getObjState, pauseDownload and
     * createDownload search only this list.
     */
    private List<NewsFeedObj> mNewsFeedObjList = null;
    /**
     * Persisted id-to-edition map from download_info.ser; it can hold editions no longer on the
     * home list, which is why searchLib and autoDelete read from it.
     */
    private Map<String, NewsFeedObj> mSavedNewsFeedObjMap;
    protected String mDeviceId = null;
    protected Handler mHandler = null;
    private boolean mIsNewsFeedObjListReady = false;
    /**
     * Monitor the auto-download thread waits on; startAutoDownload notifies it to force an
     * immediate check.
     */
    private Object mAutoDownloadLock = null;
    private SearchListDecor mListDecor = null;
    /**
     * Connections per download handed to each HttpDownloader; onCreate sets it to
     * DEFAULT_NUM_CONN_PER_DOWNLOAD.
     */
    private int mNumConnPerDownload;
    private WindowManager mWindowManager;
    private LinearLayout mFloatView;
    private Thread mAutoDownloadThread;
    private Thread mAutoRefreshThread;
    private Thread mAutoDeleteThread;

    public static DownloadService getInstance() {
        return mInstance;
    }

    protected static URL verifyURL(String fileURL) {
        URL url = null;
        // only HTTP URLs are supported in verify
        if (fileURL == null) {
            LOG.e(TAG, String.format("The illegal url is : %s", fileURL));
            return null;
        }
        if (!fileURL.toLowerCase().startsWith("http://")
                && !fileURL.toLowerCase().startsWith("https://")) {
            LOG.e(TAG, String.format("The illegal url is : %s", fileURL));
            return null;
        }
        try {
            url = new URL(fileURL);
        } catch (Exception e) {
            return null;
        }
        if (url.getFile().length() < 2) {
            url = null;
        }
        return url;
    }

    public static String getFileNameFromPath(String url) {
        String retVal = null;

        if (url != null && url.length() > 5) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            int idxOfSlash = url.lastIndexOf('/');
            retVal = url.substring(idxOfSlash + 1);
        }
        return retVal;
    }

    @Override
    public void onCreate() {
        // The instance and main-thread handler are set first because the refresh loop started
        // below posts through mHandler.
        mInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
        super.onCreate();
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mDeviceId = CONFIG.getDeviceId(this);
        mEmail = preferences.getString("email", CONFIG.TRAIL_EMAIL_ADDR);
        mNumConnPerDownload = DEFAULT_NUM_CONN_PER_DOWNLOAD;
        // The saved map must be loaded before the home list is built from it and before the delete
        // loop starts reading it.
        mSavedNewsFeedObjMap = loadDownloadInfo(this);
        // The home list starts as the newest saved editions, up to DEFAULT_HOME_NEWSFEED_NUM, with
        // interrupted states reset to available by loadNewsMapToList.
        mNewsFeedObjList = loadNewsMapToList(mSavedNewsFeedObjMap, mNewsFeedObjList, CONFIG.DEFAULT_HOME_NEWSFEED_NUM);
        mIsNewsFeedObjListReady = false;
        mAutoDownloadLock = new Object();
        startAutoRefresh();
        startAutoDelete();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LOG.d(TAG, "onRebind is called!!!");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Ends the refresh, delete and auto-download loops that onCreate started.
        mAutoRefreshThread.interrupt();
        mAutoDeleteThread.interrupt();
        stopAutoDownload();
        super.onDestroy();
    }

    /**
     * Creates an empty list on first use, so callers such as saveDownloadInfo never get null.
     */
    public synchronized List<NewsFeedObj> getNewsFeedObjList() {
        if (mNewsFeedObjList == null) {
            mNewsFeedObjList = new ArrayList<>(CONFIG.DEFAULT_HOME_NEWSFEED_NUM);
        }
        return mNewsFeedObjList;
    }

    public void setNewsFeedObjList(List<NewsFeedObj> newsFeedObjList) {
        this.mNewsFeedObjList = newsFeedObjList;
    }

    /**
     * Each list entry overwrites the map entry with the same id, and then the whole map is
     * serialized. Editions that fell off the list stay saved with their last state.
     */
    public void saveDownloadInfo() {
        updateMapByList(mSavedNewsFeedObjMap, getNewsFeedObjList());
        LocalPersistence.writeObjectToFile(this, mSavedNewsFeedObjMap, "download_info.ser");
    }

    /**
     * Returns a new list of the saved entries, so callers can sort or change it without touching
     * the map.
     */
    public List<NewsFeedObj> getStoredNewsFeed() {
        return new ArrayList<>(mSavedNewsFeedObjMap.values());
    }

    /**
     * Handles the server reply for a start request. The edition falls back to available unless the
     * reply's result field equals JSON_RESULT_OK and its URL verifies. createDownload returning
     * true means a slot was taken (downloading); false leaves it queued, for example when three
     * downloads already run. A missing result key throws JSONException, which is logged, and the
     * state stays available.
     */
    protected void startDownload(
            NewsFeedObj newsFeedObjParam,
            JSONObject jsonObject,
            String json_result_str) {

        newsFeedObjParam.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
        if (jsonObject != null) {
            try {
                if (jsonObject.getInt(json_result_str) == CONFIG.JSON_RESULT_OK) {
                    URL verifiedURL = verifyURL(newsFeedObjParam.getUrl());
                    if (verifiedURL != null) {
                        boolean result;
                        result = createDownload(newsFeedObjParam.getId(),
                                verifiedURL,
                                FileManager.getDownloadDir());

                        if (result) {
                            newsFeedObjParam.setNewsFeedState(NewsFeedObj.NewsFeedState.downloading);
                        } else {
                            newsFeedObjParam.setNewsFeedState(NewsFeedObj.NewsFeedState.queuedDownload);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resume counterpart of startDownload: the state defaults to pauseDownload, and on an OK reply
     * the private resumeDownload decides. It returns true only when a slot was free, and the
     * edition then becomes downloading.
     */
    protected void resumeDownload(NewsFeedObj opNewsFeedObj,
            JSONObject jsonObject,
            String json_result_param_name) {

        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.pauseDownload);
        if (jsonObject != null) {
            try {
                if (jsonObject.getInt(json_result_param_name) == CONFIG.JSON_RESULT_OK) {
                    boolean result = resumeDownload(opNewsFeedObj.getId());
                    if (result) {
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.downloading);
                    } else {
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.pauseDownload);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void startRefresh() {
        // empty by default; subclasses may override
    }

    /**
     * Runs the given task with requestObject only after the network check reports success;
     * otherwise the no-internet dialog is shown.
     */
    protected synchronized void startRefresh(final Object requestObject, final BaseTask task) {
        NetworkCheckTask networkCheckTask = new NetworkCheckTask(mInstance) {
            @Override
            protected void onPostExecute(Boolean isOK) {
                if (isOK) {
                    task.execute(requestObject);
                } else {
                    showNoInternetDialog();
                }
            }
        };
        networkCheckTask.execute(false);
    }

    public void startRetrieve(final NewsFeedObj newsFeedObj, BaseTask task) {
        // empty by default; subclasses may override
    }

    /**
     * A live thread is not replaced; notifying the lock wakes its wait at once so the check runs
     * now. Otherwise a new looping thread is started.
     */
    public void startAutoDownload() {
        if (mAutoDownloadThread != null && mAutoDownloadThread.isAlive()) {
            synchronized (mAutoDownloadLock) {
                mAutoDownloadLock.notify();
            }
            return;
        }

        mAutoDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held for the whole loop, but wait releases it. That lets
                // startAutoDownload's notify get in while the thread sleeps.
                synchronized (mAutoDownloadLock) {
                    while (true) {
                        SharedPreferences preferences = DownloadService.this.
                                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        // The preference is reread on every pass, so switching auto-download off
                        // takes effect at the next wake-up without restarting the thread.
                        boolean isAutoDownload = preferences.getBoolean("isautodownload", false);
                        if (isAutoDownload && mNewsFeedObjList != null && mNewsFeedObjList.size() > 0) {
                            // A copy is sorted, so the list that the main thread reads is left as
                            // it is.
                            List<NewsFeedObj> sortedList = new ArrayList<>(mNewsFeedObjList);
                            NewsFeedObj.sortObjListByDate(sortedList);
                            // Only the first edition after sorting by date is considered, and only
                            // when it is available. A click then starts the same download flow a
                            // user tap would, so at most one download is started per pass.
                            final NewsFeedObj latestObj = sortedList.get(0);
                            if (latestObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.available) {
                                requestChange(latestObj, RequestEvent.click);
                            }
                        }
                        try {
                            // Sleeps for AUTO_DOWNLOAD_RETRY_TIME ms unless notified earlier.
                            mAutoDownloadLock.wait(CONFIG.AUTO_DOWNLOAD_RETRY_TIME);
                        } catch (InterruptedException e) {
                            // stopAutoDownload interrupts the loop to end it.
                            return;
                        }
                    }
                }
            }
        });
        mAutoDownloadThread.start();
    }


    /**
     * The interrupt makes the loop's wait throw and return; clearing the field means the next
     * startAutoDownload builds a fresh thread.
     */
    public void stopAutoDownload() {
        if (mAutoDownloadThread != null && mAutoDownloadThread.isAlive()) {
            mAutoDownloadThread.interrupt();
        }
        mAutoDownloadThread = null;
    }

    /**
     * Refreshes immediately and then every AUTO_REFRESH_INTERVAL ms. The lock object is local to
     * this thread, so nothing can notify it, and only the timeout or an interrupt ends each wait.
     */
    private void startAutoRefresh() {

        if (mAutoRefreshThread != null && mAutoRefreshThread.isAlive()) {
            mAutoRefreshThread.interrupt();
        }

        final Object lockObj = new Object();
        mAutoRefreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockObj) {
                    while (true) {
                        // startRefresh is synchronized and, in subclasses, may touch UI-bound
                        // state, so it is run on the main thread while the timing stays on this
                        // one.
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                startRefresh();
                            }
                        });

                        try {
                            lockObj.wait(CONFIG.AUTO_REFRESH_INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop.
                            return;
                        }
                    }
                }
            }
        });
        mAutoRefreshThread.start();

    }

    /**
     * Same loop pattern as startAutoRefresh with AUTO_DELETE_INTERVAL, but autoDelete runs
     * directly on this background thread.
     */
    private void startAutoDelete() {
        if (mAutoDeleteThread != null && mAutoDeleteThread.isAlive()) {
            mAutoDeleteThread.interrupt();
        }

        final Object lockObj = new Object();
        mAutoDeleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockObj) {
                    while (true) {
                        autoDelete();
                        try {
                            lockObj.wait(CONFIG.AUTO_DELETE_INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop.
                            return;
                        }
                    }
                }
            }
        });
        mAutoDeleteThread.start();
    }

    /**
     * The stored preference is an index into the auto_delete_time_map resource array; index 0 is
     * the default, and the index must be within that array. A value of zero or less turns deletion
     * off. Otherwise each saved ready-to-read edition whose "yyyy-MM-dd" date is older than that
     * many milliseconds is deleted.
     */
    private void autoDelete() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        int type_auto_del = preferences.getInt("auto_delete_time_type", 0);
        int[] array_auto_delete = getResources().getIntArray(R.array.auto_delete_time_map);
        int interval_auto_delete = array_auto_delete[type_auto_del];

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (interval_auto_delete > 0) {
            // Loops over a copy because the delete event calls saveDownloadInfo, which can put
            // entries into the map during the loop.
            List<NewsFeedObj> list_obj = new ArrayList<>(mSavedNewsFeedObjMap.values());
            for (NewsFeedObj eachOjb : list_obj) {
                try {
                    Date date_obj = dateFormat.parse(eachOjb.getDate());
                    // Age in ms since midnight of the edition date. For example, an edition dated
                    // ten days ago with an interval equal to seven days in ms has a larger gap and
                    // is removed.
                    long value_time_gap = System.currentTimeMillis() - date_obj.getTime();
                    if (eachOjb.getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead
                            && value_time_gap > interval_auto_delete) {
                        // The delete event moves the edition back to available and saves, and then
                        // its unpacked files are removed by file key. An unparseable date only
                        // skips that edition.
                        requestChange(eachOjb.getId(), RequestEvent.delete);
                        FileManager.deleteEdition(eachOjb.getFileKey());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the action at once when already on the main looper's thread, otherwise posts it to the
     * main handler.
     */
    private void runOnUIThread(Runnable action) {
        if (!Thread.currentThread().equals(mHandler.getLooper().getThread())) {
            mHandler.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Downloader callback. DOWNLOADING updates progress. COMPLETE goes through requestChange, which
     * starts unzipping a downloading item. ERROR is acted on only while the item is still
     * downloading: the notify pauses it, and ERROR_STORAGE also shows the no-SD-card dialog.
     */
    @Override
    public void update(Observable observable, Object data) {
        Downloader downloader = (Downloader) observable;
        // The downloader's id is looked up only in the home list.
        NewsFeedObj currentNewsFeedObj = NewsFeedObj.
                getObj(mNewsFeedObjList, downloader.getId());

        switch (downloader.getState()) {
            case Downloader.DOWNLOADING:
                // Progress is truncated to an int before observers are told via stateChanged.
                currentNewsFeedObj.setDownloadProgress((int) downloader.getProgress());
                currentNewsFeedObj.stateChanged();
                break;
            case Downloader.COMPLETE:
                requestChange(downloader.getId(), RequestEvent.notify);
                break;
            case Downloader.ERROR:
                LOG.e(TAG, String.format("The error link is %s", downloader.getURL()));
                if (currentNewsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.downloading) {
                    requestChange(downloader.getId(), RequestEvent.notify);
                    switch (downloader.getErrorCode()) {
                        case Downloader.ERROR_STORAGE: {
                            showNoSDCardDialog();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks in the home list first and then in the saved map. If neither has the id, null is
     * passed on and nothing happens.
     */
    public void requestChange(String objId, RequestEvent event) {
        NewsFeedObj opNewsFeedObj = NewsFeedObj.getObj(mNewsFeedObjList, objId);
        if (opNewsFeedObj == null) {
            opNewsFeedObj = mSavedNewsFeedObjMap.get(objId);
        }
        requestChange(opNewsFeedObj, event);
    }

    /**
     * Changes an edition's state for one event. Locking the edition makes events from the UI,
     * downloader callbacks and background loops for the same edition run one at a time. States
     * with no case, such as authenticating or unzipping, ignore every event.
     */
    public void requestChange(final NewsFeedObj opNewsFeedObj, RequestEvent event) {
        if (opNewsFeedObj != null) {
            synchronized (opNewsFeedObj) {
                switch (opNewsFeedObj.getNewsFeedState()) {
                    case notAvailable:
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                        break;
                    case available: {
                        // Authenticating marks the edition busy while the network check runs. The
                        // check's result arrives later in onPostExecute, after this lock is
                        // released, so events in between hit the default case.
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.authenticating);
                        NetworkCheckTask networkCheckTask = new NetworkCheckTask(this) {
                            @Override
                            protected void onPostExecute(Boolean isOK) {
                                if (isOK) {
                                    // On success the subclass's start task goes through
                                    // startRetrieve. On failure the edition returns to available
                                    // so the user can tap again.
                                    BaseTask startDownloadTask = getStartDownloadTask(opNewsFeedObj);
                                    startRetrieve(opNewsFeedObj, startDownloadTask);

                                } else {
                                    opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                                    showNoInternetDialog();
                                }
                            }
                        };
                        networkCheckTask.execute(true);
                        break;
                    }
                    case downloading: {
                        Downloader downloader = opNewsFeedObj.getDownloader();

                        if (downloader != null) {
                            // A click always pauses a running download. A notify pauses it only
                            // when the downloader reports ERROR or PAUSED. COMPLETE instead moves
                            // the item to unzipping and starts extraction.
                            if (((event == RequestEvent.notify)
                                    && (downloader.getState() == Downloader.ERROR
                                    || downloader.getState() == Downloader.PAUSED))
                                    || (event == RequestEvent.click)) {
                                opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.pauseDownload);
                                pauseDownload(opNewsFeedObj.getId());
                            } else if (downloader.getState() == Downloader.COMPLETE) {
                                opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.unzipping);
                                finishDownload(opNewsFeedObj);
                            }
                        }
                        break;
                    }
                    case pauseDownload: {
                        // Resume follows the same path as a start but uses the resume task, and a
                        // failed network check puts the edition back into pauseDownload.
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.authenticating);

                        NetworkCheckTask networkCheckTask = new NetworkCheckTask(this) {
                            @Override
                            protected void onPostExecute(Boolean isOK) {
                                if (isOK) {
                                    BaseTask retrieveIssueTask = getResumeDownloadTask(opNewsFeedObj);
                                    startRetrieve(opNewsFeedObj, retrieveIssueTask);

                                } else {
                                    opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.pauseDownload);
                                    showNoInternetDialog();
                                }
                            }
                        };
                        networkCheckTask.execute(true);
                        break;
                    }
                    // A queued edition reacts only to notify, which checkAndStartQueuedDownloader
                    // sends when a slot frees. Its state is left as it is here; the resume task
                    // decides what comes next.
                    case queuedDownload: {
                        if (event == RequestEvent.notify) {
                            NetworkCheckTask networkCheckTask = new NetworkCheckTask(this) {
                                @Override
                                protected void onPostExecute(Boolean isOK) {
                                    if (isOK) {
                                        BaseTask retrieveIssueTask = getResumeDownloadTask(opNewsFeedObj);
                                        startRetrieve(opNewsFeedObj, retrieveIssueTask);

                                    } else {
                                        showNoInternetDialog();
                                    }
                                }
                            };
                            networkCheckTask.execute(true);
                        }
                        break;
                    }
                    // Click opens the reader. Delete makes the edition downloadable again and
                    // persists that, so a restart will not show it as ready.
                    case goodToRead: {
                        if (event == RequestEvent.click) {
                            startToRead(opNewsFeedObj);
                        } else if (event == RequestEvent.delete) {
                            opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                            saveDownloadInfo();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Observers are told only when the edition reports a change, so events that leave
                // it unchanged notify no one.
                if (opNewsFeedObj.hasChanged()) {
                    opNewsFeedObj.notifyObservers();
                }
            }
        }
    }

    /**
     * Builds the search-result overlay only when none is open and results exist. The adapter wraps
     * the articles, and the SearchListDecor singleton receives the window manager, view and
     * application to display them with the search text.
     */
    public void createFloatView(List<ArticleArticle> articleList,String searchText) {
        if (mFloatView == null) {
            if (articleList == null) {
                return;
            }
            SearchLibResultListAdapter searchLibResultListAdapter =
                    new SearchLibResultListAdapter(getApplicationContext(), articleList);
            mListDecor = SearchListDecor.getInstance();
            mListDecor.setListDecor(mWindowManager, mFloatView, getApplication());
            mListDecor.addFuncForList(searchLibResultListAdapter,searchText);
        }
    }

    /**
     * Delegates closing to the decor and clears the view reference so createFloatView can build a
     * new overlay.
     */
    public void closeFloatView() {
        if (mListDecor != null) {
            mListDecor.closeFloatView();
            mFloatView = null;
        }
    }

    /**
     * Searches only ready-to-read editions, taken from the saved map so editions off the home list
     * are included. They are sorted by date before DatabaseHelper searches each one's database for
     * the keyword.
     */
    public List<ArticleArticle> searchLib(String keyword) {
        List<NewsFeedObj> readableObjList = new ArrayList<>();
        for (NewsFeedObj eachObj : mSavedNewsFeedObjMap.values()){
            if (eachObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead){
                readableObjList.add(eachObj);
            }
        }
        NewsFeedObj.sortObjListByDate(readableObjList);
        return DatabaseHelper.getInstance().
                searchKeywordInAllDatabase(readableObjList, keyword);
    }


    /**
     * Requires every argument to be non-null, otherwise it returns false. The edition must be on
     * the home list. A downloader is always attached and observed, but it takes a slot only when
     * fewer than DEFAULT_NUM_DOWNLOAD_LIMIT are counted; otherwise it is queued and false is
     * returned. For example, with two running the call returns true and the count becomes three,
     * and the next call queues.
     */
    protected boolean createDownload(String id, URL verifiedURL, String outputFolder) {
        boolean retVal = false;
        if (id != null && verifiedURL != null && verifiedURL.getPath() != null
                && outputFolder != null) {
            NewsFeedObj handleObj = NewsFeedObj.getObj(mNewsFeedObjList, id);

            // The check and the increment happen under one lock on the counter, so two calls here
            // cannot both take the last slot.
            synchronized (mNumDownloading) {
                HttpDownloader downloader = new HttpDownloader(verifiedURL, outputFolder,
                        mNumConnPerDownload, id);
                handleObj.setDownloadFileName(getFileNameFromPath(verifiedURL.toString()));
                handleObj.setDownloader(downloader);
                if (mNumDownloading.intValue() < DEFAULT_NUM_DOWNLOAD_LIMIT) {
                    mNumDownloading.incrementAndGet();
                    retVal = true;
                } else {
                    downloader.queue();
                    retVal = false;
                }
                // The observer is added for queued downloaders too, so their later state changes
                // still reach update.
                downloader.addObserver(this);
            }
        }
        return retVal;
    }

    /**
     * Pauses the edition's downloader if it has one and gives up its slot. The freed slot is then
     * offered to the first queued edition in list order.
     */
    protected synchronized void pauseDownload(String id) {
        Downloader currentDownloader = NewsFeedObj.getObj(mNewsFeedObjList, id).getDownloader();
        if (currentDownloader != null) {
            currentDownloader.pause();
        }
        mNumDownloading.decrementAndGet();
        checkAndStartQueuedDownloader();
    }

    /**
     * Works only when a slot is free, and then returns true. An existing downloader is resumed and
     * counted here. Without one a new download is made, and createDownload does its own counting
     * and may queue, while this method still returns true.
     */
    private synchronized boolean resumeDownload(String id) {
        boolean retVal = false;

        NewsFeedObj currentObj = NewsFeedObj.getObj(mNewsFeedObjList, id);
        Downloader currentDownloader = currentObj.getDownloader();
        if (mNumDownloading.intValue() < DEFAULT_NUM_DOWNLOAD_LIMIT) {
            if (currentDownloader != null) {
                LOG.d(TAG, "The state is %s", Downloader.getState(currentDownloader.getState()));
                currentDownloader.resume();
                mNumDownloading.incrementAndGet();
                LOG.d(TAG, "Use old downloader, number of dl is : %d",
                        mNumDownloading.intValue());
            } else {
                // verifyURL can return null, in which case createDownload declines and the edition
                // gets no downloader.
                URL verifiedURL = verifyURL(NewsFeedObj.getObj(mNewsFeedObjList, id).getUrl());
                if (createDownload(id, verifiedURL, FileManager.getDownloadDir())) {
                    LOG.d(TAG, "Create new downloader successfully, num of dl is %d",
                            mNumDownloading.intValue());
                } else {
                    LOG.d(TAG, "Create new downloader failed, num of dl is %d",
                            mNumDownloading.intValue());
                }
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Releases the slot and starts the next queued download first, then unzips the finished file
     * in the background. The zip is read from the download dir plus the saved file name, and the
     * output goes to the archive dir.
     */
    protected synchronized void finishDownload(final NewsFeedObj opNewsFeedObj) {
        mNumDownloading.decrementAndGet();
        checkAndStartQueuedDownloader();

        String zipFileName = opNewsFeedObj.getDownloadFileName();
        AsyncTask<String, Void, String> unZipTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return Unzip.
                        unZipIt(FileManager.getDownloadDir() + params[0], FileManager.getArchiveDir());
            }

            @Override
            protected void onPostExecute(String unZipFolder) {
                // Unzip returns the output folder path, and its last segment becomes the file key
                // used for reading and deleting. If no key can be taken from a non-null path, the
                // edition stays in unzipping.
                if (unZipFolder != null) {
                    String fileKey = getFileNameFromPath(unZipFolder);
                    if (fileKey != null) {
                        opNewsFeedObj.setFileKey(fileKey);
                        opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.goodToRead);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Extract file failed. Please re-download it.",
                            Toast.LENGTH_SHORT).show();
                    opNewsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                }
                // Saved in both outcomes, so a failed extraction is persisted as available.
                saveDownloadInfo();
            }
        };
        unZipTask.execute(zipFileName);
    }

    /**
     * Only one slot frees per call, so only the first queued edition in list order gets a notify.
     */
    private synchronized void checkAndStartQueuedDownloader() {
        for (NewsFeedObj eachObj : mNewsFeedObjList) {
            if (eachObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.queuedDownload) {
                requestChange(eachObj, RequestEvent.notify);
                return;
            }
        }
    }

    public void startToRead(NewsFeedObj opNewsFeedObj) {
        // Opens at the edition's saved page with an empty article id.
        startToRead(opNewsFeedObj, opNewsFeedObj.getCurrentPageNum(), "");
    }

    public void startToRead(NewsFeedObj opNewsFeedObj, int pageNum, String articleId) {
        Intent intent = new Intent(this, MainPDFActivity.class);
        // NEW_TASK is required when starting an activity from a service context; SINGLE_TOP reuses
        // the reader if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extras = new Bundle();
        // MainPDFActivity reads these extras by key, so renaming one here must be matched there.
        extras.putString("file_key", opNewsFeedObj.getFileKey());
        extras.putString("newsfeed_id", opNewsFeedObj.getId());
        extras.putString("date_info", opNewsFeedObj.getDisplayDate());
        extras.putInt("page_num", pageNum);
        extras.putString("article_id", articleId);
        intent.putExtras(extras);
        // From JELLY_BEAN_MR1 on the reader opens with the push-right/push-left animation; older
        // devices get the default transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            ActivityOptions activityOptions = ActivityOptions.
                    makeCustomAnimation(DownloadService.this,
                    R.animator.push_right_in, R.animator.push_left_out);
            startActivity(intent, activityOptions.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Subclasses build the network tasks: the login task runs with requestLogin's JSON, and the
     * start and resume tasks are handed to startRetrieve by requestChange.
     */
    protected abstract BaseTask getLoginTask(Activity context);

    protected abstract BaseTask getStartDownloadTask(NewsFeedObj newsFeedObj);

    protected abstract BaseTask getResumeDownloadTask(NewsFeedObj newsFeedObj);


    /**
     * Event kinds for requestChange: click comes from the user or auto-download, notify from
     * downloader callbacks and the queue, and delete from autoDelete.
     */
    public enum RequestEvent {
        click, notify, delete, error
    }

    /**
     * After this the map holds the same edition instances as the list, so later state changes on
     * the list are seen through the map too.
     */
    private void updateMapByList(Map<String, NewsFeedObj> objMap,
            List<NewsFeedObj> objList) {
        for (NewsFeedObj eachObj : objList) {
            objMap.put(eachObj.getId(), eachObj);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, NewsFeedObj> loadDownloadInfo(Context context) {
        Map<String, NewsFeedObj> retMap = (Map<String, NewsFeedObj>) LocalPersistence.
                readObjectFromFile(context, "download_info.ser");
        if (retMap == null) {
            retMap = new HashMap<>();
        }
        return retMap;
    }

    /**
     * The list is replaced only when the current one is empty, its first edition differs or the
     * new one is longer. For example, same first edition and both of length five keeps the old
     * list, while a new list of six replaces it. For replaced lists, only the ready-to-read state
     * and file key are copied from the saved map; other saved states are not carried over.
     */
    protected synchronized void refreshNewFeedList(List<NewsFeedObj> newsFeedObjList) {
        if (mNewsFeedObjList == null || mNewsFeedObjList.size() == 0 || !mNewsFeedObjList.get(0).eqaulsTo(newsFeedObjList.get(0)) || newsFeedObjList.size() > mNewsFeedObjList.size()) { //new list differs from the current one
            setNewsFeedObjList(newsFeedObjList);
            for (NewsFeedObj eachObj : newsFeedObjList) { //update newsFeedObjList
                NewsFeedObj objInMap = mSavedNewsFeedObjMap.get(eachObj.getId());
                if (objInMap != null) {
                    if (objInMap.getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead) {
                        eachObj.setNewsFeedState(objInMap.getNewsFeedState());
                        eachObj.setFileKey(objInMap.getFileKey());
                    }
                }
            }
        }
    }

    /**
     * A click pauses each running download, which frees its slot and may notify a queued edition.
     * The edition is then forced to available so it is no longer shown as paused.
     */
    public void cancelAllDownloading() {
        if (mNewsFeedObjList != null) {
            for (NewsFeedObj eachObj : mNewsFeedObjList) {
                if (eachObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.downloading) {
                    requestChange(eachObj, RequestEvent.click);
                    eachObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                }
            }
        }
    }

    public NewsFeedObj.NewsFeedState getObjState(String id) {
        // Only the home list is searched; the saved map is not consulted.
        return NewsFeedObj.getObj(mNewsFeedObjList, id).getNewsFeedState();
    }

    /**
     * Packs device id, email and password into JSON and runs the subclass login task with it once
     * the network check succeeds. A put failure is only logged, and the task still runs.
     */
    public void requestLogin(String email_text, String pwd_text,
                             String deviceId, final Activity context) {
        final JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("deviceid", deviceId);
            jsonParam.put("email", email_text);
            jsonParam.put("password", pwd_text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkCheckTask networkCheckTask = new NetworkCheckTask(mInstance) {
            @Override
            protected void onPostExecute(Boolean isNetworkOK) {
                if (isNetworkOK) {
                    BaseTask loginTask = getLoginTask(context);
                    loginTask.execute(jsonParam);
                } else {
                    showNoInternetDialog();
                }
            }
        };
        networkCheckTask.execute(false);
    }

    /**
     * Appends the map's editions to the given list, creating one if it is null. Any state other
     * than available or ready to read is reset to available, so editions saved while downloading,
     * paused or queued come back downloadable. After sorting, the list is cut to lengthOfList; for
     * example, 12 saved with a limit of 10 keeps the first 10. A null or empty map returns the
     * list unchanged, which may be null.
     */
    protected List<NewsFeedObj> loadNewsMapToList(Map<String, NewsFeedObj> map,
                                                  List<NewsFeedObj> list, int lengthOfList) {
        if (map != null && map.values().size() != 0) {
            if (list == null) {
                list = new ArrayList<>(lengthOfList);
            }
            Object[] objArray = map.values().toArray();
            for (int idx = 0; idx < objArray.length; idx++) {
                NewsFeedObj newsFeedObj = (NewsFeedObj) objArray[idx];
                if (newsFeedObj.getNewsFeedState() != NewsFeedObj.NewsFeedState.available
                        && newsFeedObj.getNewsFeedState() != NewsFeedObj.NewsFeedState.goodToRead) {
                    newsFeedObj.setNewsFeedState(NewsFeedObj.NewsFeedState.available);
                }
                list.add(newsFeedObj);
            }
            NewsFeedObj.sortObjListByDate(list);
            list = list.size() > lengthOfList ? list.subList(0, lengthOfList) : list;

        }
        return list;
    }

    public void logout() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Reloads the email from preferences, falling back to CONFIG.TRAIL_EMAIL_ADDR when none is
        // stored.
        mEmail = preferences.getString("email", CONFIG.TRAIL_EMAIL_ADDR);
    }

    /**
     * Sends the refresh action named in resources, with isSuccess under the "is_refresh_error"
     * extra.
     */
    protected void sendRefreshBroadCast(final boolean isSuccess) {
        Intent intent = new Intent(getString(R.string.action_refresh_newsfeed));
        intent.putExtra("is_refresh_error", isSuccess);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * The "error" key is required; without it getString throws and the JSONException goes to the
     * caller. The button label defaults to the OK string, and pressing it broadcasts the refresh
     * action with "is_refresh_error" set to false.
     */
    protected void remindError(JSONObject jsonObject) throws JSONException {
        String error = jsonObject.getString("error");
        String button_label = jsonObject.optString("buttonlabel", getString(R.string.btn_ok));
        jsonObject.optString("buttonurl");
        jsonObject.optString("db");

        DialogInterface.OnClickListener listener = new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        DownloadService.this.
                                getString(R.string.action_refresh_newsfeed));
                intent.putExtra("is_refresh_error", false);
                DownloadService.this.sendBroadcast(intent);
            }
        };

        showDialog(getString(R.string.title_warning), error, button_label,
                listener, null, null, null, null);
    }

    /**
     * One-button dialog whose OK only closes it.
     */
    protected void showNoInternetDialog() {
        DialogInterface.OnClickListener okListener = new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        showDialog(getString(R.string.title_no_internet_conn),
                getString(R.string.text_no_internet_conn), getString(R.string.btn_ok),
                okListener, null, null, null, null);
    }

    protected void showNoSDCardDialog() {
        DialogInterface.OnClickListener okListener = new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        showDialog(getString(R.string.title_no_sd_card),
                getString(R.string.text_no_sd_card_error), getString(R.string.btn_ok),
                okListener, null, null, null, null);
    }

    /**
     * Server-down message, shown through the same single-OK dialog path.
     */
    protected void showServerDownErrorDialog() {
        showOneBtnDialog(
                getString(R.string.title_server_down),
                getString(R.string.text_server_down_error)
                , getString(R.string.btn_ok));
    }

    protected void showOneBtnDialog(String titleText, String msgText, String btnText) {
        DialogInterface.OnClickListener okListener = new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        showDialog(titleText, msgText, btnText,
                okListener, null, null, null, null);

    }

    /**
     * Shows nothing unless CONFIG reports the app in the foreground. Null texts skip that part, so
     * passing null for a button's text omits the button.
     */
    protected void showDialog(
            String title, String content,
            String positiveBtnText, DialogInterface.OnClickListener positiveListener,
            String midBtnText, DialogInterface.OnClickListener midListener,
            String negativeBtnText, DialogInterface.OnClickListener negativeListener) {

        if (CONFIG.isAppFore()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (title != null) {
                builder.setTitle(title);
            }

            if (content != null) {
                builder.setMessage(content);
            }

            if (positiveBtnText != null) {
                builder.setPositiveButton(positiveBtnText, positiveListener);
            }

            if (midBtnText != null) {
                builder.setNeutralButton(midBtnText, midListener);
            }

            if (negativeBtnText != null) {
                builder.setNegativeButton(negativeBtnText, negativeListener);
            }

            // The dialog is created and shown on the main thread, since this may be called from
            // background threads.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog dialog = builder.create();
                    // A service has no activity window, so the dialog uses the system alert window
                    // type, which needs the SYSTEM_ALERT_WINDOW permission.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Compares the MD5 of the downloaded zip in the download dir with the expected value. Any
     * exception, such as a missing file or a null expected value, is logged and gives false.
     */
    protected boolean checkMD5ForZip(NewsFeedObj opNewsFeedOjb) {
        boolean retVal = false;
        try {
            String md5Value = FileManager.getMD5Checksum(
                    FileManager.getDownloadDir() + opNewsFeedOjb.getDownloadFileName());
            if (md5Value.compareTo(opNewsFeedOjb.getMd5Value()) == 0) {
                retVal = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Bound clients get the service through the static mInstance set in onCreate.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return mInstance;
        }
    }
}
