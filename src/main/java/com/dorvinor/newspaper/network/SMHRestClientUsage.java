/*
 * Sends POST requests through SMHRestClient and turns each asynchronous reply into state that a
 * caller waiting on a lock can read. Each request method uses the request type as an index into
 * CONFIG.URL_MAP to pick its URL, encodes the body in its own way, and attaches a JsonHandler
 * bound to the caller's lock object. The handler stores the reply JSON or marks failure on the
 * outer instance, then calls notifyAll on that lock. The woken caller then reads getResultJson and
 * hasFailed.
 */
package com.dorvinor.newspaper.network;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.util.LOG;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SMHRestClientUsage {
    private static final String TAG = "SMHRestClientUsage";
    private Context         context         = null;
    private JSONObject      resultJson      = null;
    private boolean         failed          = false;

    public SMHRestClientUsage(Context cxt) {
        context = cxt;
        if (CONFIG.URL_MAP == null) 
        {
        }
    }

    /**
     * Serialises the JSON object to text and posts it as a UTF-8 body with content type
     * application/json.
     */
    public synchronized  void requestJSONObj(JSONObject jsonObject, int requstType, Object lockObj)
    {       
        HttpEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SMHRestClient.post(context, CONFIG.URL_MAP[requstType], entity, "application/json", new SMHRestClientUsage.JsonHandler(lockObj));
    }
    
    /**
     * Posts the pairs URL-encoded, so the pair payload={"id":"7"} goes out as
     * payload=%7B%22id%22%3A%227%22%7D.
     */
    public synchronized  void requestFormObj(List<NameValuePair> nameValuePairs, int requestType, Object lockObj) {
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SMHRestClient.post(context, CONFIG.URL_MAP[requestType], entity, "application/x-www-form-urlencoded", new SMHRestClientUsage.JsonHandler(lockObj));
    }
    
    /**
     * Posts the string as it stands while declaring it form-encoded, so any encoding is left to
     * the caller.
     */
    public synchronized  void requestStringObj(String info, int requestType, Object lockObj) {
        StringEntity entity = null;
        try {
            entity = new StringEntity(info);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SMHRestClient.post(context, CONFIG.URL_MAP[requestType], entity, "application/x-www-form-urlencoded", new SMHRestClientUsage.JsonHandler(lockObj));
    }

    public synchronized JSONObject getResultJson() {
        return resultJson;
    }

    /** Whether the request failed, so no answer will come. */
    public synchronized boolean hasFailed() {
        return failed;
    }
    
    /**
     * Writes into the enclosing instance's fields, so one SMHRestClientUsage holds only the
     * outcome of its latest reply.
     */
    public class JsonHandler extends JsonHttpResponseHandler {
        Object lockObj;
        
        public JsonHandler(Object lockObj) {
            this.lockObj = lockObj;
        }

        @Override
        public void onSuccess(JSONObject jsonRoot) {
            resultJson = jsonRoot;
            // notifyAll is only legal while holding lockObj's monitor, hence the synchronized
            // block; any thread waiting on that object wakes and can then read resultJson.
            synchronized (lockObj) {
                lockObj.notifyAll();
            }
        }

        /** Clears the result and wakes the caller waiting on the lock. */
        private void notifyFailure() {
            resultJson = null;
            failed = true;
            synchronized (lockObj) {
                lockObj.notifyAll();
            }
        }
        
        /**
         * Each of the three failure overloads logs its payload and then goes through
         * notifyFailure, so a waiting caller is woken whatever form the error body took.
         */
        @Override
        public void onFailure(Throwable throwable, JSONObject jsonObject) {
            super.onFailure(throwable,jsonObject);
            LOG.d(TAG, "the failure info is %s, json info is %s",throwable.toString(),jsonObject.toString());
            notifyFailure();
        }
        
        @Override
        public void onFailure(Throwable throwable, JSONArray jsonArray) {
            super.onFailure(throwable,jsonArray);
            LOG.d(TAG, "the failure info is %s, json info is %s", throwable.toString(), jsonArray.toString());
            notifyFailure();
        }
        
        @Override
        public void onFailure(Throwable throwable, String s) {
            super.onFailure(throwable, s);
            LOG.d(TAG, "the failure info is %s, wrong info is %s", throwable.toString(), s);
            notifyFailure();
        }
    }
}
