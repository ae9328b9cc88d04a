/*
 * Runs on a looper thread and turns integer message codes into work. Queued events are serialized
 * with Gson, appended to a JSON array kept in jsonBuffer, and posted to the events endpoint, while
 * signup is started and confirmed through form POSTs. The buffer is loaded from Cache at
 * construction and written back by close(), so unsent events survive between runs. jsonBuffer and
 * isJsonEmpty are shared state guarded by locking on jsonBuffer. A successful send resets the
 * buffer to an empty array. Outcomes are also broadcast as EventBus events.
 */
package com.elnonex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.ArrayQueueMT;
import com.elnonex.commonlib.utils.L;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.view.activities.MainCallback;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.events.ApplicationNumberAcquiredEvent;
import com.elnonex.view.events.NetworkConnectedEvent;
import com.elnonex.view.events.NetworkDisconnectedEvent;
import com.elnonex.view.events.SignUpErrorEvent;
import com.elnonex.view.events.TripEvent;
import com.elnonex.view.jobs.SendTripJob;
import com.elnonex.view.tripcom.ComMessage;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.tripcom.TripScore;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Client extends Handler {

    MainCallback mainCallback;
    ConnectivityManager connectivityManager;
    private Cache bdFile;

    private static int instanceCount = 0;
    /**
     * Holds the pending events as JSON array text and also serves as the lock for itself and
     * isJsonEmpty.
     */
    private final StringBuilder jsonBuffer;

    private Gson gson;
    /**
     * Tells appendEvent whether a comma must precede the new entry.
     */
    private boolean isJsonEmpty;
    /**
     * Volatile because close() may run on a thread other than the looper; handleMessage ignores
     * every message once it is set.
     */
    private volatile boolean isClosed;
    public static final String APP_BASE_URL = "https://events.tripdata.example/rest";
    public static final String APP_REG_URI = "https://events.tripdata.example/rest/startSignup";
    public static final String APP_CONFIRM_URI = "https://events.tripdata.example/rest/confirmSignup";
    public static final String APP_EVENTS_URI = "https://events.tripdata.example/rest/recordEvents";
    private OkHttpClient httpClient = null;
    public ArrayQueueMT<Event> eventQueue;
    private String lastEventJson;


    public Client(Context context, Looper looper) {
        super(looper);
        // Starts with room for 8 * 100 * 1024 = 819200 characters, so a large backlog rarely
        // forces regrowth.
        jsonBuffer = new StringBuilder(8 * 100 * 1024);
        this.mainCallback = UIlib.get();
        this.gson = new Gson();
        this.httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.eventQueue = new ArrayQueueMT<>(Event[].class, Event.class, 100);
        int len;
        String authInfoStr = null;
        try {
            // Cache appends the first line of the cache file to jsonBuffer, restoring the array
            // saved by an earlier close().
            this.bdFile = new Cache(jsonBuffer, 0);
            authInfoStr = jsonBuffer.toString();
        } catch (IOException e) {
            StackTraceLogger.getStackTraceString(e, "bdFile open failed");
        }


        len = jsonBuffer.length();
        // An absent or empty cache file leaves the buffer blank, so it is seeded with an empty
        // array for appendEvent to insert into. A length of 2 is taken as a bare empty array, and
        // anything longer is assumed to hold events.
        if (jsonBuffer.length() == 0) {
            isJsonEmpty = true;
            jsonBuffer.append("[]");  // empty JSON array
        } else if (jsonBuffer.length() == 2)
            isJsonEmpty = true;
        else
            isJsonEmpty = false;
        isClosed = false;
        if (LogMsg.Mask.Client.log)
            L.d(" client constructor len = " + len + " isJsonStrBuilderEmpty = "
                    + isJsonEmpty + "str = " + authInfoStr);
    }

    public void shutdown() {
    }

    /**
     * Runs once: the flag turns later calls into no-ops and stops handleMessage. The buffer is
     * copied under its lock and handed to Cache, which writes it and closes the file.
     */
    public void close() {
        if (isClosed)
            return;
        isClosed = true;
        final String msgStr;
        synchronized (jsonBuffer) {
            msgStr = jsonBuffer.toString();
        }
        bdFile.close(msgStr);
        if (LogMsg.Mask.Client.log)
            L.d("exit close msgStr = " + msgStr);
        bdFile = null;
    }

    /**
     * Returns 0 if signup is already confirmed and 1 when the server replies with successful true.
     * It returns -1 when signup was never started, the request fails, or the reply is unsuccessful
     * or not valid JSON. Synchronized with completeStartSignup so the two signup calls never
     * overlap on one Client.
     */
    public synchronized int completeConfirmSignup() {
        int res = -1;
        final String response;
        if (LogMsg.Mask.Client.log)
            L.i("entry: completeConfirmSignup applicationNumber = "
                    + mainCallback.getAppNumber());
        if (!mainCallback.isSignupStarted()) {
            if (LogMsg.Mask.ErrorMsg.log)
                L.e("completeStartSignup not finished fatal error");
            return -1;
        }
        if (mainCallback.isSignupConfirmed())
            return 0;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicationNumber",
                mainCallback.getAppNumber()));
        // httpParameterPost returns null on any network error, which leaves res at -1.
        response = Client.httpParameterPost(APP_CONFIRM_URI, params);
        try {
            if (response != null) {
                CallResponse callResponse = gson.fromJson(response, CallResponse.class);
                if (callResponse != null && callResponse.successful) {
                    mainCallback.setSignupConfirmed();
                    res = 1;
                }
            }
        } catch (JsonSyntaxException e) {
            res = -1;
        }
        if (LogMsg.Mask.Client.log)
            L.i("exit: completeConfirmSignup res = " + res + " response = " + response);
        return res;
    }

    /**
     * Returns 0 when already started, 1 on success and -1 otherwise. Every -1 path posts a
     * SignUpErrorEvent with the reason.
     */
    public synchronized int completeStartSignup() {

        CallResponse callResponse = null;
        final String response;
        int res = -1;
        if (mainCallback.isSignupStarted()) {
            L.i("entry: completeStartSignup isSignupStarted = true applicationNumber = "
                    + mainCallback.getAppNumber());
            return 0;
        }
        /*
         *  Step 1 register user
         */
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("registrationKey",
                mainCallback.getUniqueId()));
        params.add(new BasicNameValuePair("phoneNumber",
                mainCallback.getPhoneNumber()));
        // The license number comes from Conf: a fixed literal when the flag is set, otherwise
        // Conf.licenseNumber.
        if (Conf.isUseElnonexLicenseNumber)
            params.add(new BasicNameValuePair(
                    "licenseNumber", "YOUR_LICENSE_NUMBER"));
        else
            params.add(new BasicNameValuePair(
                    "licenseNumber", Conf.licenseNumber));
        response = Client.httpParameterPost(APP_REG_URI,
                params);
        Log.d("client","entry: completeStartSignup uniqueId = "
                + mainCallback.getUniqueId() + " phoneNumber = "
                + mainCallback.getPhoneNumber() + " applicationNumber = "
                + mainCallback.getAppNumber() + " response = "
                + response);

        try {
            if (response != null) {
                // On success the reply's details, token, signupKey, driverId and
                // manualTripDetection are handed to the callback to record the started signup.
                callResponse = gson.fromJson(response, CallResponse.class);
                if (callResponse != null && callResponse.successful) {
                    mainCallback.setSignupStarted(callResponse.details, callResponse.token, callResponse.signupKey, callResponse.driverId, callResponse.manualTripDetection);
                    EventBus.getDefault().post(new ApplicationNumberAcquiredEvent());
                    res = 1;
                } else {
                    EventBus.getDefault().post(new SignUpErrorEvent("response not successful"));
                }
            } else {
                EventBus.getDefault().post(new SignUpErrorEvent("network error"));
            }
        } catch (JsonSyntaxException e) {
            EventBus.getDefault().post(new SignUpErrorEvent("json parse exception"));

        }
        if (LogMsg.Mask.Client.log) {
            if (callResponse == null)
                L.d("exit completeStartSignup:: response = " + response
                        + " res = " + res + " " + APP_REG_URI);
            else
                L.d("exit completeStartSignup:: response = " + response
                        + " res = " + res + " callResponse.details = "
                        + callResponse.getDetails());
        }
        return res;
    }

    /**
     * Dispatches on msg.what. ClientOper.sendUpdateAdv posts codes 4 and 128 after filling an
     * event, and posts 32 after a confirmed trip end.
     */
    public void handleMessage(Message msg) {
        if (LogMsg.Mask.Client.log)
            L.d("entry handleMessage msg.what = " + msg.what
                    + " isJsonStrBuilderEmpty = " + isJsonEmpty
                    + " isClientClosed = " + isClosed);
        if (isClosed)
            return;
        switch (msg.what) {
            case 128:
            case 4:
                // Takes the event ClientOper filled before posting this message, so each message
                // consumes one event.
                Event qItem = eventQueue.dequeue();

                if (LogMsg.Mask.Client.log)
                    L.d("processing INCAR_COM_EVENT qItem = " + qItem + " eventId = " + qItem.eventId);
                EventManager.get().save(qItem);

                // Gson omits the transient eventId, so this JSON carries the eventType string
                // instead.
                lastEventJson = gson.toJson(qItem);
                if (this.mainCallback.isSignupStarted()) {
                    EventBus.getDefault().post(new TripEvent(this.lastEventJson));
                }
                // This local name shadows the field and holds a string snapshot of the whole
                // array, including the new event. Only code 4 sends it; code 128 leaves the event
                // buffered for a later send.
                String jsonBuffer = appendEvent(lastEventJson);
                if ((msg.what == 4) && Client.sendToServer(jsonBuffer, mainCallback.getAppNumber(),
                        gson)) {
                    resetJsonBuffer();
                }
                break;
            // Connectivity change: returns unless the active network or Wi-Fi reports connected,
            // and otherwise falls through into the send path.
            case 16:
                boolean isNetConnected = false;
                boolean isWifiConnected = false;
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null)
                    isNetConnected = networkInfo.isConnected();
                if (wifi != null)
                    isWifiConnected = wifi.isConnected();
                if (((networkInfo == null) || (!isNetConnected))
                        && ((wifi == null) || (!isWifiConnected))) {
                    if (LogMsg.Mask.Client.log)
                        L.d("networkInfo = " + networkInfo + "isWifiConnected = " + isWifiConnected +
                                " isNetConnected = " + isNetConnected);
                    return;
                }
                // connected: fall through and send the cached events
            case 256:
            case 8:
                // Sending needs an application number, so signup is attempted first. On failure
                // ensureSignedUp has already shown the signup message.
                if (!ensureSignedUp()) {
                    return;
                }
                // Codes 16 and 8 report a connection to subscribers, while 256 sends without that
                // event.
                if (msg.what != 256) {
                    EventBus.getDefault().post(new NetworkConnectedEvent());
                }
                String cachedJson = null;
                // Read under the lock. When the buffer is empty, cachedJson stays null and
                // sendToServer returns false without making a request.
                synchronized (this.jsonBuffer) {
                    if (!this.isJsonEmpty) {
                        cachedJson = this.jsonBuffer.toString();
                    }
                }
                if (sendToServer(cachedJson, mainCallback.getAppNumber(), gson)) {
                    resetJsonBuffer();
                }
                break;
            case 1:
                ensureSignedUp();
                break;
            case 2:
                if (completeConfirmSignup() < 0) {
                    mainCallback.launchSignupMsg(16);
                }
                break;
            case 32:
                // Appends the latest score message to the buffer and saves the score locally. Once
                // signed up, it hands the whole array to a SendTripJob and clears the buffer. If
                // signup fails, the score stays buffered for the next send.
                boolean isSuccessfulSendTrip = false;
                ComMessage<ScoreRec> comMsg;
                if ((comMsg = TripScore.getLatestScoreMsg()) != null) {
                    lastEventJson = gson.toJson(comMsg);
                    String jsonBuffer2 = appendEvent(lastEventJson);
                    EventManager.get().saveScore(comMsg.getObj());

                    isSuccessfulSendTrip = ensureSignedUp();

                    if (isSuccessfulSendTrip) {
                        UIlib.get().getJobManager().addJob(new SendTripJob(jsonBuffer2, mainCallback.getAppNumber()));
                        resetJsonBuffer();
                    }

                }
                break;
            case 64:
                EventBus.getDefault().post(new NetworkDisconnectedEvent());
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if signup is already started, or if completeStartSignup returns 0 or 1. A
     * confirm failure after that only shows message 4 and still returns true. A start failure
     * shows message 8 and returns false.
     */
    private boolean ensureSignedUp() {
        if (mainCallback.isSignupStarted()) {
            return true;
        }
        if (completeStartSignup() >= 0) {
            if (completeConfirmSignup() < 0) {
                mainCallback.launchSignupMsg(4);
            }
            return true;
        } else {
            mainCallback.launchSignupMsg(8);
        }
        return false;
    }

    /**
     * Empties the array under the lock. It is called only after a successful send or after a
     * snapshot has been handed to a job.
     */
    private void resetJsonBuffer() {
        synchronized (jsonBuffer) {
            jsonBuffer.setLength(0);
            jsonBuffer.append("[]");
            isJsonEmpty = true;
        }
    }

    /**
     * Inserts before the closing bracket at index len - 1. Example: the empty array has length 2,
     * so e1 goes in at index 1, giving [e1]. That has length 4, so ,e2 goes in at index 3, giving
     * [e1,e2]. Returns a snapshot taken inside the lock.
     */
    private String appendEvent(String eventJson) {
        String jsonBuffer;
        synchronized (this.jsonBuffer) {
            int len = this.jsonBuffer.length();
            if (this.isJsonEmpty) {
                this.isJsonEmpty = false;
                this.jsonBuffer.insert(len - 1, eventJson);
            } else {
                this.jsonBuffer.insert(len - 1, ("," + eventJson));
            }
            jsonBuffer = this.jsonBuffer.toString();
        }
        return jsonBuffer;
    }

    /**
     * Form-encodes the pairs, skipping null pairs and null values, posts them to url through
     * UIlib, and returns the body text. Any exception is logged and yields null, so callers treat
     * null as a network failure.
     */
    public static String httpParameterPost(String url, List<? extends NameValuePair> params) {
        String sResult = null;

        try {
            FormEncodingBuilder builder = new FormEncodingBuilder();

            if (params != null) {
                for (NameValuePair param : params) {
                    if (param != null && param.getValue() != null) {
                        builder.add(param.getName(), param.getValue());
                    }
                }
            }
            RequestBody body = builder.build();

            Request request = new Request.Builder().url(url).post(body).build();
            sResult = UIlib.get().sendPostData(request).body().string();
        } catch (Exception e) {
            if (LogMsg.Mask.Client.log)
                L.e("Network exception: %s", e);
        }

        return sResult;
    }

    /**
     * Static and synchronized on the class, so posts from every Client run one at a time. Returns
     * true only for a non-empty comStr, a non-null applicationNumber and a reply that parses to
     * successful true. Null or empty input returns false without a request, and a null gson is
     * replaced by a new instance.
     */
    public static synchronized boolean sendToServer(String comStr, String applicationNumber, Gson gson) {
        if (LogMsg.Mask.Client.log)
            Log.d("client", "exit IN_CAR_COM_EVENT applicationNumber = "
                    + applicationNumber + " comStr = "
                    + comStr);
        if ((comStr != null) && (!comStr.isEmpty())) {
            if (applicationNumber == null)
                return false;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("applicationNumber", applicationNumber));
            params.add(new BasicNameValuePair("isTesting", "false"));
            params.add(new BasicNameValuePair("events", comStr));
            String sResult = Client.httpParameterPost(APP_EVENTS_URI,
                    params);

            if (sResult != null) {
                if (LogMsg.Mask.Client.log)
                    L.d("exit IN_CAR_COM_EVENT response = " + sResult);

                try {
                    CallResponse callResponse;

                    if (gson == null) {
                        gson = new Gson();
                    }
                    if ((callResponse = gson.fromJson(sResult, CallResponse.class)) != null && callResponse.successful)
                        return true;

                } catch (JsonSyntaxException e) {
                    L.e(e);

                }
            }
        }
        return false;

    }

}
