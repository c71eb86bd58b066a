/*
 * Connects to a wearable through a bound BLE service and uploads the sessions it recorded to a
 * remote API. The constructor sets up an HTTP client with a cookie store and binds the service.
 * authenticateWithAPIKey logs in on a background task, stores the returned configuration and marks
 * the manager READY. connectDevice checks the device and hands it to the BLE service, while
 * startSession and endSession bracket a recording that the native wrapper writes into the Logs
 * folder. Uploads run as a callback chain (checkAndStartUpload, startNextSessionUpload,
 * packageMemoryDump, one uploadDumpChunk per chunk, createSession, then the next log), guarded by
 * the uploadInProgress and memoryDumpBusy flags.
 */
package com.obrorix.empalink;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.empalink.status.SessionStatus;
import com.obrorix.empalink.cookie.PersistentCookieStore;
import com.obrorix.empalink.listener.EmpaCallbackHandler;
import com.obrorix.empalink.listener.EmpaSessionListener;
import com.obrorix.empalink.listener.EmpaStatusListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class EmpaDeviceManager implements Serializable {
    private final String logTag = "EmpaDeviceManager";
    EmpaCallbackHandler callbackHandler;
    EmpaStatusListener statusListener;
    EmpaSessionListener sessionListener;
    ProfileManager configManager;
    /**
     * Selects the API-key flow: endpoints, form field names, the status JSON layout in parseStatus
     * and the cookie that getSessionIdCookie looks for. authenticateWithConnectUser switches it to
     * false.
     */
    protected boolean empaLinkMode = true;
    // Disconnects the device when the configured session length has elapsed
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Checking the status means a timeout that fires after the device has already left
            // CONNECTED does nothing.
            if (status == ConnectionStatus.CONNECTED)
                disconnect();
        }
    };

    /**
     * Creates a manager without a session listener.
     *
     * @param context the application context
     */
    public EmpaDeviceManager(Context context, EmpaCallbackHandler callbackHandler,
                             EmpaStatusListener statusListener) {
        // With a null session listener, every session-status notification below is skipped.
        this(context, callbackHandler, statusListener, null);
    }

    /**
     * Creates a manager and binds it to the BLE service.
     *
     * @param context the application context
     */
    public EmpaDeviceManager(Context context, EmpaCallbackHandler callbackHandler,
                             EmpaStatusListener statusListener, EmpaSessionListener sessionListener) {
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.statusListener = statusListener;
        this.sessionListener = sessionListener;
        // The profile manager later gives the session length, the allowed device IDs and whether a
        // valid profile exists, and it stores the configuration returned by login.
        configManager = new ProfileManager(this.context);
        httpClient = new OkHttpClient();
        cookieStore = new PersistentCookieStore(this.context);
        // Every cookie in any response is accepted into cookieStore. That store is what
        // getSessionIdCookie reads and configureCookie writes, so later requests carry those
        // cookies.
        httpClient.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        try {
            // Passing null key and trust managers to init makes the JSSE defaults apply. If setup
            // fails, the error is only printed and the client keeps its own socket factory.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            httpClient.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listeners are assigned above, so the status listener already receives DISCONNECTED
        // from inside the constructor.
        updateStatus(ConnectionStatus.DISCONNECTED);
        randomFactor = ((float) (Math.random() * 100) + 1) / 30 + 3;
        offsetValue = 0.0f;
        counter = 0;
        hasStarted = false;
        sessionStartTime = -1;
        uploadInProgress = false;
        memoryDumpBusy = false;

        // sessionCount starts at 1 so computeProgress has a non-zero divisor before
        // resetUploadState recounts it.
        sessionCount = 1;
        completedSessions = 0;
        uploadProgress = 0.0f;
        // totalBytes starts at 1 so the uploaded/total ratio in computeProgress stays finite until
        // packaging sets the real size.
        totalBytes = 1;
        uploadedBytes = 0;

        // These three lists are appended together in didReceiveIBI, so an index in one matches the
        // same index in the others.
        heartRates = new ArrayList<>();
        ibiTimestamps = new ArrayList<>();
        ibiIndices = new ArrayList<>();
        spareCounterE = spareCounterF = spareCounterG = spareCounterH = 0;
        peakValue = Float.NEGATIVE_INFINITY;

        // The Sessions and Logs folders must exist before any session is recorded or counted,
        // because the upload code lists Logs directly.
        createDirectories();

        // Binding is asynchronous: bleService stays null until onServiceConnected runs. Until
        // then, any public method that calls bleService needs the binding to have completed.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder is cast to the service's LocalBinder, so this connection only works
                // with that in-process service. initialize then gives the service a reference back
                // to this manager.
                bleService = ((EmpaLinkBLE.LocalBinder) service).getService();
                if (bleService != null) {
                    bleService.initialize(EmpaDeviceManager.this.context, EmpaDeviceManager.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Cleared when the service process goes away, so getActiveDevice returns null
                // afterwards.
                bleService = null;
            }
        };

        Intent gattServiceIntent = new Intent(this.context, EmpaLinkBLE.class);
        // BIND_AUTO_CREATE starts the service if it is not running. cleanUp undoes this binding.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Posts a JSON body synchronously.
     *
     * @param urlString   the url of the request
     * @param requestBody the body of the request
     * @return the response body, or null on a network error
     */
    private String postRequest(String urlString, String requestBody) {
        // Runs the call synchronously, so it must be called off the main thread, as LoginTask
        // does.
        String result = null;
        RequestBody body = RequestBody.create(JSON, requestBody);
        Request request = new Request.Builder()
                .url(ServerAddress.resolve(urlString))
                .post(body)
                .build();
        try {
            // An IOException is swallowed and null is returned. parseStatus turns that null into
            // an empty status.
            result = httpClient.newCall(request).execute().body().string();
        } catch (IOException e1) {
            return result;
        }
        return result;
    }

    /**
     * Every status change goes through here, so the field and the listener stay in step.
     */
    private void updateStatus(ConnectionStatus status) {
        this.status = status;
        if (statusListener != null)
            statusListener.didUpdateStatus(this.status);
    }

    /**
     * doInBackground does the blocking login request off the main thread. onPostExecute then
     * applies the result on the main thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... param) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("api_key", apiKey);
                jObj.put("api_version", "2.1.1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = jObj.toString();
            String loginUrl = "https://api.vendor.example/connect/sdk/api_login.php";
            String response = postRequest(loginUrl, body);
            // A null or malformed response gives the empty status, so this comparison never sees
            // null and simply fails.
            boolean success = parseStatus(response).equals("ok");
            if (success) {
                EmpaLog.debug(logTag, "Login ok");
                // The configuration is stored before onPostExecute runs, so hasValidProfile in
                // onLoginResult already sees a profile that just arrived.
                applyConfiguration(response);
                return true;
            }
            return false;
        }

        /**
         * onLoginResult can throw when no valid profile exists. In that case the upload below is
         * never reached.
         */
        protected void onPostExecute(Boolean success) {
            onLoginResult(success);
            if (success)
                startNextSessionUpload();
        }
    }

    private void uploadMatchingDumps(String sessionName) {
        // Without the cookie, the chunk is sent with an empty session id.
        HttpCookie sessionIdCookie = getSessionIdCookie();
        String sessionId = "";
        if (sessionIdCookie != null)
            sessionId = sessionIdCookie.getValue();
        String logsFolderPath = getLogsDir();
        File logsFolder = new File(logsFolderPath);
        if (logsFolder.exists()) {
            String[] entries = logsFolder.list();
            ArrayList<String> dumps = new ArrayList<>();
            // Chunk files are those whose names contain ".z" and the session's log name. Chunks
            // belonging to other logs are ignored.
            for (String s : entries) {
                if (s.contains(".z")) {
                    if (s.contains(sessionName))
                        dumps.add(s);
                }
            }
            // Chunks go out in case-insensitive name order, one per call. uploadDumpChunk's
            // success path deletes the sent chunk and calls back here, so each call picks up the
            // next remaining one.
            Collections.sort(dumps, new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
            // The device's ANDROID_ID is sent as dump_id with every chunk.
            if (dumps.size() > 0) {
                String fileName = dumps.get(0);
                String appDumpId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String dumpPath = logsFolderPath + "/" + fileName;
                uploadDumpChunk(dumpPath, sessionId, appDumpId, sessionName);
            } else {
                // Once no chunk is left, the session record is created, which ends this log's
                // upload.
                createSession(sessionName);
            }
        }
    }

    /**
     * Synchronized because it is entered from the login task, from HTTP callback threads
     * (createSession, checkAuthentication) and from checkAndStartUpload.
     */
    private synchronized void startNextSessionUpload() {
        // Either flag means packaging or a chunk chain is running. A second chain would upload the
        // same files twice.
        if (uploadInProgress || memoryDumpBusy) {
            String message = "UBMDS: already in progress";
            EmpaLog.debug(logTag, message);
            return;
        }

        EmpaLog.debug(logTag, "UBMDS: uploadNextMemoryDumpSession \u2022 started");
        String logsPath = getLogsDir();
        String[] entries = new File(logsPath).list();
        ArrayList<String> logs = new ArrayList<>();
        ArrayList<String> sessionsToBeDeleten = new ArrayList<>();
        for (String f : entries) {
            // A candidate is a ".log" file that is not a chunk or zip (".z") and is not the
            // session still being recorded (isNewSession).
            if (f.contains(".log") && !f.contains(".z") && !isNewSession(f))
                logs.add(f);
        }
        for (String log : logs) {
            String fullFilename = getLogsDir() + "/" + log;
            File candidateSession = new File(fullFilename);
            // Empty logs are deleted from disk and dropped from the list, so they never reach
            // packaging or the server.
            if (candidateSession.length() == 0) {
                EmpaLog.warning(logTag, "Bad session removed");
                candidateSession.delete();
                sessionsToBeDeleten.add(log);
            }
        }
        logs.removeAll(sessionsToBeDeleten);
        EmpaLog.info(logTag, "Good Sessions: " + logs.size());
        if (logs.size() > 0) {
            if (sessionListener != null)
                sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_PROGRESS_UPDATE,
                        computeProgress());
            // Packaging runs synchronously on the calling thread and splits the zip into chunks of
            // 512 × 1024 = 524288 bytes. A session that could not be packaged stays on disk.
            if (!packageMemoryDump(logs.get(0), 512 * 1024)) {
                if (sessionListener != null)
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                return;
            }
            // Raised only after packaging succeeds. Every failure and success path in the HTTP
            // callbacks lowers it again.
            uploadInProgress = true;
            uploadedBytes = 0;
            uploadMatchingDumps(logs.get(0));
            logs.remove(0);
        } else {
            uploadInProgress = false;
            if (sessionListener != null)
                sessionListener.didUpdateSessionStatus(SessionStatus.SESSION_FINISHED, 0f);
        }
    }

    /**
     * Uploads one chunk asynchronously. Success removes the chunk and continues through
     * uploadMatchingDumps; any failure lowers uploadInProgress and stops the chain.
     */
    private void uploadDumpChunk(String dumpPath, String sessionId, String dumpId, final String sessionName) {
        // Takes characters 7 to 16 of the session name (ten characters), so the name must be at
        // least 17 characters long or substring throws.
        String timestamp = sessionName.substring(7, 17);
        File dumpFile = new File(dumpPath);
        String urlString;
        MultipartBuilder requestBody = new MultipartBuilder().type(MultipartBuilder.FORM);
        String idKey;
        String sessionKey;
        // The two modes differ only in URL and form field names. The timestamp, id, dump_id and
        // zip file part are always sent.
        if (empaLinkMode) {
            urlString = "https://data.vendor.example/data/sdk_upload_session_chunk.php";
            sessionKey = "session_timestamp";
            idKey = "api_session_id";
        } else {
            urlString = "https://data.vendor.example/data/upload_session_chunk.php";
            sessionKey = "timestamp";
            idKey = "session";
        }
        requestBody.addFormDataPart(sessionKey, timestamp);
        requestBody.addFormDataPart(idKey, sessionId);
        requestBody.addFormDataPart("dump_id", dumpId);
        requestBody.addFormDataPart("file", dumpPath, RequestBody.create(MediaType.parse("application/zip"), dumpFile));
        EmpaLog.debug(logTag, "USMDC \u2022 uploadSingleMemoryDumpChunk " + dumpPath);

        Request request = new Request.Builder().url(ServerAddress.resolve(urlString)).post(requestBody.build()).build();
        // These setters change the shared client, so every later request through it, including
        // logins, also gets 240-second timeouts.
        httpClient.setConnectTimeout(240, TimeUnit.SECONDS);
        httpClient.setReadTimeout(240, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(240, TimeUnit.SECONDS);
        // enqueue returns at once and OkHttp runs the callback on its own thread, so the code
        // below runs concurrently with the caller.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                uploadInProgress = false;
                String failureMessage = "USMDC failed";
                EmpaLog.exception(logTag, failureMessage, e);
                if (sessionListener != null)
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                int responseCode = response.code();

                // Any status other than 200 ends the chain with UPLOAD_ERROR and keeps the chunk
                // on disk for a later attempt.
                if (responseCode != 200) {
                    uploadInProgress = false;
                    String errorMessage = "USMDC failed \u2022 onResponse " + responseCode;
                    EmpaLog.error(logTag, errorMessage);
                    if (sessionListener != null) {
                        sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                    }
                    return;
                }

                String respStr = response.body().string();

                // The literal "-403" body is reported separately as UNAUTHORIZED_USER_ERROR and
                // also stops the chain.
                if (respStr.equals("-403")) {
                    uploadInProgress = false;
                    String errorMessage = "USMDC failed \u2022 textResponse " + respStr;
                    EmpaLog.error(logTag, errorMessage);
                    if (sessionListener != null) {
                        sessionListener.didUpdateSessionStatus(SessionStatus.UNAUTHORIZED_USER_ERROR, 1f);
                    }
                    return;
                }

                String infoMessage = "USMDC \u2022 onResponse " + responseCode + " \u2022 textResponse " + respStr;
                EmpaLog.debug(logTag, infoMessage);

                // The server answers with the MD5 of the chunk it received
                String md5 = FileHasher.hashFile(dumpPath);
                // Success requires the body to equal the hash FileHasher computes over the local
                // chunk file.
                if (respStr.equals(md5)) {
                    infoMessage = "USMDC \u2022 textResponse " + respStr;
                    EmpaLog.debug(logTag, infoMessage);
                    // The length is read before the delete, since a deleted file reports length 0.
                    // This sum drives the 90% upload share in computeProgress.
                    uploadedBytes += dumpFile.length();
                    if (!dumpFile.delete())
                        EmpaLog.warning(logTag, "Unable to delete file " + dumpPath);
                    if (sessionListener != null) {
                        sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_PROGRESS_UPDATE,
                                computeProgress());
                    }
                    // Continues with the next chunk of the same session, still on the HTTP
                    // callback thread.
                    uploadMatchingDumps(sessionName);
                    return;
                }

                // A hash mismatch leaves the chunk in place and reports UPLOAD_ERROR.
                uploadInProgress = false;
                String errorMessage = "USMDC failed \u2022 textResponse "
                        + respStr + " \u2022 MD5 not matching " + md5;
                EmpaLog.error(logTag, errorMessage);
                if (sessionListener != null) {
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                }
            }
        });
    }

    /**
     * Registers a fully uploaded session with the server. Its header fields come from the log's
     * first packet, and on acceptance it deletes the raw log and starts the next one.
     */
    private void createSession(final String sessionName) {
        // Must run before the log file is deleted in onResponse, because the device fields are
        // read from that file.
        DeviceInfo info = readSessionInfo(sessionName);
        final String dumpPath = getLogsDir() + "/" + sessionName;
        // The same ten characters that uploadDumpChunk sends as the timestamp, so both requests
        // refer to the session the same way.
        String when = sessionName.substring(7, 17);
        String appVersion = empaLinkMode ? "APIAND_2.1.1.8202" : "RTAND_2.1.1.8202";
        JSONObject jSes = new JSONObject();
        try {
            jSes.put("when", when);
            jSes.put("duration", -37);
            jSes.put("session_type", 20);
            jSes.put("device_id", info.deviceId);
            StringBuilder str = new StringBuilder().append(info.hwPlus).append(".").append(info.hwMinus);
            jSes.put("device_hardware_version", str.toString());
            str = new StringBuilder().append(info.fwPlus).append(".")
                    .append(info.fwMinus).append(".").append(info.fwRed)
                    .append(".").append(info.fwBlue);
            jSes.put("device_firmware_version", str.toString());
            jSes.put("uploaded_from", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sessionInfo = jSes.toString();
        String source = empaLinkMode ? "api_new_session" : "new_signal_session";
        String urlString = "https://api.vendor.example/connect/sdk/" + source + ".php";
        // Outside API-key mode the URL built above is replaced by a different fixed path.
        if (!empaLinkMode)
            urlString = "https://api.vendor.example/moodtracker/new_signal_session.php";

        RequestBody body = RequestBody.create(JSON, sessionInfo);
        Request request = new Request.Builder().url(ServerAddress.resolve(urlString)).post(body).build();
        httpClient.setConnectTimeout(240, TimeUnit.SECONDS);
        httpClient.setReadTimeout(240, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(240, TimeUnit.SECONDS);
        EmpaLog.debug(logTag, "USMDC createSessionForMemoryDumpSession \u2022 sending... " + when);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException iOException) {
                String errorMessage = "USMDC failed \u2022 createSessionForMemoryDumpSession \u2022 onFailure \u2022 network failed";
                EmpaLog.exception(logTag, errorMessage, iOException);
                uploadInProgress = false;
                if (sessionListener != null) {
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                int responseCode = response.code();
                if (responseCode != 200) {
                    uploadInProgress = false;
                    String message = "USMDC failed \u2022 createSessionForMemoryDumpSession \u2022 onResponse " + responseCode;
                    EmpaLog.error(logTag, message);
                    if (sessionListener != null) {
                        sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                    }
                    return;
                }

                String respStr = response.body().string();
                EmpaLog.debug(logTag, "USMDC createSessionForMemoryDumpSession \u2022 onResponse " + respStr);
                String status = parseStatus(respStr);
                // "duplicate" counts as success, so a session the server already has is still
                // deleted locally and not retried.
                if ("ok".equals(status) || "duplicate".equals(status)) {
                    new File(dumpPath).delete();
                    uploadedBytes = 0;
                    uploadProgress = 0.0f;
                    completedSessions++;
                    if (sessionListener != null)
                        sessionListener.didUpdateSessionStatus(SessionStatus.SESSION_FINISHED, 1f);
                    // The flag must be lowered before the recursive call, or the guard in
                    // startNextSessionUpload would return at once and the chain would stop.
                    uploadInProgress = false;
                    startNextSessionUpload();
                    return;
                }

                // Any other status keeps the log on disk so a later checkAndStartUpload can try
                // again.
                if ("unauthorized".equals(status)) {
                    uploadInProgress = false;
                    if (sessionListener != null) {
                        sessionListener.didUpdateSessionStatus(SessionStatus.UNAUTHORIZED_USER_ERROR, 1f);
                    }
                    return;
                }

                String errorMessage = "USMDC failed \u2022 createSessionForMemoryDumpSession \u2022 unknown status";
                EmpaLog.error(logTag, errorMessage);
                uploadInProgress = false;
                if (sessionListener != null) {
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 1f);
                }
            }
        });
    }

    /**
     * Matches on the current sessionId anywhere in the file name. When nothing is recording
     * (sessionId null), no file counts as new.
     */
    private boolean isNewSession(String fileName) {
        if (sessionId != null)
            return fileName.contains(sessionId);
        return false;
    }

    /**
     * Parses the 21-byte file header into a DeviceInfo. If the file is missing, short or
     * unreadable, the fields keep their defaults and deviceId stays null.
     */
    private DeviceInfo readSessionInfo(final String sessionName) {
        DeviceInfo toReturn = new DeviceInfo();
        final String filePath = getLogsDir() + "/" + sessionName;
        File logFile = new File(filePath);
        if (logFile.exists()) {
            try {
                // The first packet of the log file carries the device information
                byte[] header = new byte[21];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFile));
                // A file shorter than 21 bytes goes to the error branch instead of being parsed.
                int bytesReaded = in.read(header, 0, 21);
                in.close();
                if (bytesReaded == 21) {
                    byte[] packet = new byte[20];
                    // Byte 0 of the file is skipped. The 20-byte packet is file bytes 1 to 20.
                    System.arraycopy(header, 1, packet, 0, 20);
                    // The last packet byte selects one of two layouts. In both, bytes 4 to 6 form
                    // the device id as hex.
                    if (packet[19] == 7) {
                        byte[] deviceIdArray = {packet[4], packet[5], packet[6]};
                        toReturn.deviceId = FileHasher.toHex(deviceIdArray);
                        toReturn.deviceType = packet[12];
                        toReturn.hwPlus = packet[12] & 0xFF;
                        toReturn.hwMinus = packet[13] & 0xFF;
                        toReturn.fwPlus = packet[14] & 0xFF;
                        toReturn.fwMinus = packet[15] & 0xFF;
                        toReturn.fwRed = packet[16] & 0xFF;
                        // Two bytes little-endian: byte 17 is low and byte 18 is high, so 0x34 and
                        // 0x12 give 0x1234 = 4660.
                        toReturn.fwBlue = (packet[17] & 0xFF) + ((packet[18] & 0xFF) << 8);
                    } else {
                        byte[] deviceIdArray = {packet[4], packet[5], packet[6]};
                        toReturn.deviceId = FileHasher.toHex(deviceIdArray);
                        // In this layout the version bytes are ASCII digits. '4' and '3' map to
                        // types 4 and 3, and any other character gives 2.
                        if (packet[16] == '4')
                            toReturn.deviceType = 4;
                        else if (packet[16] == '3')
                            toReturn.deviceType = 3;
                        else
                            toReturn.deviceType = 2;
                        // Subtracting '0' turns a digit character into its value, for example '5'
                        // (0x35) becomes 5.
                        toReturn.hwMinus = packet[17] - '0';
                        toReturn.fwPlus = packet[18] - '0';
                    }
                } else {
                    EmpaLog.error(logTag, "Error getting info from file");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Lower-cased so the id matches the form the server is sent in createSession.
        if (toReturn.deviceId != null)
            toReturn.deviceId = toReturn.deviceId.toLowerCase();
        return toReturn;
    }

    /**
     * Stores one beat interval with its derived heart rate, time and index, then forwards the raw
     * interval to the callback handler.
     */
    void didReceiveIBI(float ibiValue, double timestamp, int ibiIndexValue, double temperature) {
        // The rate is 60 divided by the interval: 0.8 gives 75.0. An interval of 0 yields
        // Infinity, not an exception, because this is floating-point division.
        heartRates.add((float) (60.0 / ibiValue));
        ibiTimestamps.add(timestamp);
        ibiIndices.add(ibiIndexValue);
        if (callbackHandler != null)
            callbackHandler.didReceiveIBI(ibiValue, timestamp);
    }

    private void didReceiveMET(float METValue, int arrayTEMP, float MET, float bat, double timestamp) {
        if (callbackHandler != null) {
        }
    }

    private void didReceiveStep(int step, double timestamp) {
        if (callbackHandler != null) {
        }
    }

    /**
     * Both folders live under the app's internal files directory. Recording data goes to Logs, and
     * the upload code scans only Logs.
     */
    private String getSessionsDir() {
        String appDataFolder = context.getFilesDir().getAbsolutePath();
        return appDataFolder + "/Sessions";
    }

    private String getLogsDir() {
        String appDataFolder = context.getFilesDir().getAbsolutePath();
        return appDataFolder + "/Logs";
    }

    /**
     * mkdir creates one level only, which is enough because getFilesDir already exists.
     */
    private void createDirectories() {
        String path = getSessionsDir();
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdir();
        path = getLogsDir();
        dir = new File(path);
        if (!dir.exists())
            dir.mkdir();
    }

    /**
     * Zips the whole log as the single entry E3Memory.dump into a temporary file, then hands that
     * file to the native chunker. memoryDumpBusy stays raised for the duration. Returns false
     * when an I/O error stopped the packaging.
     */
    private boolean packageMemoryDump(String sessionName, int chunkSize) {
        // Runs synchronously on the caller's thread while startNextSessionUpload holds its lock.
        boolean packaged = true;
        memoryDumpBusy = true;
        uploadProgress = 0.0f;
        String logFolderPath = getLogsDir();
        // The zip is written to a temporary name first, and the native chunker splits it into
        // files in the logs folder.
        String tmpZipPath = logFolderPath + "/" + sessionName + "_tmp.zip";
        String chunkName = sessionName;
        String zipName = chunkName + ".zip";
        String zipFilePath = logFolderPath + "/" + zipName;
        File zipFile = new File(zipFilePath);
        // If a finished "<session>.zip" already exists, zipping is skipped and only the size below
        // is recomputed from the chunks on disk.
        if (!zipFile.exists()) {
            try {
                String dumpPathname = getLogsDir() + "/" + sessionName;
                File dumpDir = new File(dumpPathname);
                // A missing log is not an error here: nothing is packaged, true is returned, and
                // uploadMatchingDumps then finds no chunk and goes straight to createSession.
                if (dumpDir.exists()) {
                    FileOutputStream fileOut = new FileOutputStream(tmpZipPath);
                    BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
                    ZipOutputStream zipOut = new ZipOutputStream(bufferedOut);

                    int bytesRead;
                    final int BUFFER = 2048;
                    byte[] buffer = new byte[BUFFER];

                    FileInputStream fileIn = new FileInputStream(dumpPathname);
                    BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, BUFFER);

                    // The whole log becomes a single zip entry under a fixed name, whatever the
                    // log file is called.
                    ZipEntry entry = new ZipEntry("E3Memory.dump");
                    zipOut.putNextEntry(entry);

                    while ((bytesRead = bufferedIn.read(buffer, 0, BUFFER)) != -1)
                        zipOut.write(buffer, 0, bytesRead);

                    bufferedIn.close();
                    zipOut.close();

                    if (new File(tmpZipPath).exists()) {
                        // chunkSize is passed through to the native splitter.
                        // startNextSessionUpload uses 512 KiB.
                        EmpaLinkCWrapper.chunkZipFile(tmpZipPath, chunkSize, logFolderPath, sessionName);
                        uploadProgress = 1.0f;
                        totalBytes = calculateDumpSize(sessionName);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                packaged = false;
            } catch (IOException e) {
                e.printStackTrace();
                packaged = false;
            }
        }
        // Runs on every path, so progress is marked packaged and totalBytes reflects whatever
        // chunks exist, even after an I/O error.
        uploadProgress = 1.0f;
        totalBytes = calculateDumpSize(sessionName);
        // Cleared last, after totalBytes is set, so a new upload can start only once the size is
        // known.
        memoryDumpBusy = false;
        return packaged;
    }

    /**
     * Marks the device CONNECTED, creates a folder for a new session named after the start time,
     * starts native recording into Logs and, in API-key mode, schedules the automatic disconnect.
     */
    void startSession() {
        updateStatus(ConnectionStatus.CONNECTED);
        // Wall-clock seconds with a fractional part, passed to the native layer as the stream
        // start time.
        double startAt = new Date().getTime() / 1000.0;
        sessionStartTime = SystemClock.elapsedRealtime() / 1000.0;
        // The id is the start time floored to whole seconds without decimals, so 12345.6 becomes
        // "12345". Two sessions started in the same second share the id.
        sessionId = String.format(Locale.US, "%.0f", Math.floor(startAt));
        String sessionIdString = "Sessions/" + sessionId;
        String sessionPath = getSessionsDir() + "/" + sessionId;
        File sessionFolder = new File(sessionPath);
        if (!sessionFolder.exists()) {
            if (!sessionFolder.mkdir()) {
                String errorMessage = "Create new session dir failed";
                EmpaLog.error(logTag, errorMessage);
            }
        }
        // The native layer is given the "Sessions/<id>" name, the Logs folder and the id.
        // isNewSession relies on that id appearing in the log file names.
        EmpaLinkCWrapper.afterStreamingStarts(startAt, sessionIdString, getLogsDir(), sessionId);
        if (empaLinkMode) {
            long sessionDuration = configManager.getSessionLength();
            // The length is in seconds and converted to milliseconds, so 300 fires after 300000
            // ms. A negative length means no timeout, and 0 disconnects almost at once.
            if (sessionDuration >= 0)
                timeoutHandler.sendEmptyMessageDelayed(0, sessionDuration * 1000);
        }
    }

    /**
     * Reads the status from the response JSON. API-key mode uses a top-level "status"; the other
     * mode reads header.status.
     */
    private String parseStatus(String response) {
        String status = "";
        // Null and malformed JSON both yield "", so callers can compare with equals without a null
        // check.
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                if (empaLinkMode) {
                    status = obj.getString("status");
                } else {
                    JSONObject header = obj.getJSONObject("header");
                    status = header.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Stores the decoded profile and signature only when both keys are present. A response with
     * just one of them changes nothing.
     */
    private void applyConfiguration(String settingsString) {
        byte[] profileData, signatureData;
        try {
            JSONObject obj = new JSONObject(settingsString);
            if (obj.has("empaconf") && obj.has("empasign")) {
                EmpaLog.info(logTag, "Empaconf & Empasign ok");
                String empaConfString = obj.getString("empaconf");
                String empaSignString = obj.getString("empasign");
                profileData = Base64.decode(empaConfString, Base64.DEFAULT);
                signatureData = Base64.decode(empaSignString, Base64.DEFAULT);
                configManager.saveProfile(profileData);
                configManager.saveSignature(signatureData);
            } else {
                EmpaLog.warning(logTag, "Empaconf & Empasign missing");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onLoginResult(boolean didLoginOk) {
        // Readiness depends on the stored profile, not on the login result, so a failed login with
        // a previously saved valid profile still reaches READY. The upload only starts after a
        // successful login.
        if (configManager.hasValidProfile()) {
            updateStatus(ConnectionStatus.READY);
            if (didLoginOk)
                checkAndStartUpload();
        } else
            if (didLoginOk)
                throw new EmpaRuntimeException("Configuration profile not valid");
            else
                throw new EmpaRuntimeException("Login failed and you don't have a valid local " +
                    "configuration profile");
    }

    /**
     * Sums the sizes of every file whose name contains "<session>.z", adding 550 per file.
     */
    private long calculateDumpSize(String sessionName) {
        long size = 0;
        String logFolderPath = getLogsDir();
        if (new File(logFolderPath).exists()) {
            // For two chunks of 524288 and 1000 bytes, this gives 524288 + 550 + 1000 + 550 =
            // 526388.
            String chunkHeader = sessionName + ".z";
            File[] children = new File(logFolderPath).listFiles();
            for (File child : children) {
                if (child.getName().contains(chunkHeader)) {
                    // Each chunk is counted with 550 extra bytes
                    long childSize = child.length();
                    size += childSize;
                    size += 550;
                }
            }
        }
        // Gives 0 when the logs folder is missing or holds no chunks.
        return size;
    }

    private void closeDataFiles() {
        EmpaLinkCWrapper.closeFiles();
    }

    /**
     * Removes only the what=0 message that startSession schedules.
     */
    private void cancelTimeout() {
        if (timeoutHandler.hasMessages(0))
            timeoutHandler.removeMessages(0);
    }

    /**
     * End a started session.
     */
    void endSession(boolean onSdCard) {
        // A null sessionId means startSession never ran for this connection, so there are no files
        // to close and no upload is started.
        if (sessionId == null) {
            String errorMessage = "Device disconnected before starting a session";
            EmpaLog.warning(logTag, errorMessage);
        } else {
            closeDataFiles();
            cancelTimeout();
            // Clearing the id before checking uploads is required: isNewSession then stops
            // excluding the log just recorded, so countPendingSessions and startNextSessionUpload
            // pick it up.
            sessionId = null;
            checkAndStartUpload();
        }
    }

    // Packaging counts for 10% of a session, uploading its chunks for 90%
    private float computeProgress() {
        // Completed sessions count as whole units. The current one adds 0.1 once packaged plus 0.9
        // times its uploaded fraction.
        double baseProgress = (double) completedSessions;
        double thisProgress = (double) uploadProgress * 0.1;
        double secondPart = 0.9 *
                ((double) uploadedBytes / (double) totalBytes);
        double partial = (baseProgress + thisProgress + secondPart);
        // For 2 sessions with 1 completed, packaging done and half the bytes sent: (1 + 0.1 +
        // 0.45) / 2 = 0.775.
        partial = (partial / (double) sessionCount);
        float result = (float) (partial * 1.0);
        // Capped at 1 because totalBytes includes the per-chunk padding from calculateDumpSize and
        // sessions can be added while counting.
        if (result > 1)
            result = 1;
        return result;
    }

    /**
     * Starts from the number of Logs entries and subtracts every entry that startNextSessionUpload
     * would not upload.
     */
    private int countPendingSessions() {
        String dataFolder = getLogsDir();
        String[] logs = new File(dataFolder).list();
        int count = logs.length;
        if (logs.length > 0) {
            for (String sessionName : logs) {
                String sessionPath = dataFolder + "/" + sessionName;
                File candidateDir = new File(sessionPath);
                // A non-empty log, one of its chunk files and the log still recording make 3
                // entries, of which 2 are subtracted, leaving 1.
                if (candidateDir.length() == 0 || !sessionName.contains(".log")
                        || sessionName.contains(".z") || isNewSession(sessionName)) {
                    count--;
                }
            }
        }
        return count;
    }

    private void logErrorPacketFromDevice(String message) {
        String errorMessage = "Error from device";
        EmpaLog.error(logTag, errorMessage);
    }

    /**
     * Entry point for uploading every pending log. It is called after login, after endSession and
     * from authenticateWithConnectUser.
     */
    protected void checkAndStartUpload() {
        if (uploadInProgress || memoryDumpBusy) {
            String message = "HnU already on";
            EmpaLog.info(logTag, message);
            return;
        }
        // Recounts sessions and zeroes the counters, so progress restarts from 0 for this batch.
        resetUploadState();
        // With no pending sessions no status is reported, and SESSION_STARTED is sent only when
        // there is work to do.
        if (sessionCount != 0) {
            String message = "HnU - " + sessionCount + " sessions";
            EmpaLog.info(logTag, message);
            if (sessionListener != null)
                sessionListener.didUpdateSessionStatus(SessionStatus.SESSION_STARTED, 0f);
            // API-key mode already logged in through LoginTask. The other mode must first confirm
            // its cookie session with the server.
            if (empaLinkMode)
                startNextSessionUpload();
            else
                checkAuthentication();
        } else {
            String message = "HnU - 0 sessions";
            EmpaLog.info(logTag, message);
        }
    }

    /**
     * Resets the counters that computeProgress reads. sessionCount becomes the divisor for the
     * batch.
     */
    private void resetUploadState() {
        uploadedBytes = 0;
        uploadProgress = 0.0f;
        completedSessions = 0;
        sessionCount = countPendingSessions();
    }

    /**
     * Asks the server whether the cookie session is valid, and starts uploading only when
     * header.status is "authenticated".
     */
    private void checkAuthentication() {
        EmpaLog.debug(logTag, "UBMDS: checkAuthenticationThenUpload \u2022\u2022\u2022");
        String urlString = "https://api.vendor.example/moodtracker/check_authentication.php";
        // The body is empty. Authentication rests on the cookies the client sends from
        // cookieStore.
        RequestBody requestBody = RequestBody.create(JSON, "");
        Request request = new Request.Builder().url(ServerAddress.resolve(urlString)).post(requestBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException exc) {
                EmpaLog.exception(logTag, "Check authentication failed \u2022 network failure", exc);
                uploadInProgress = false;
                if (sessionListener != null)
                    sessionListener.didUpdateSessionStatus(SessionStatus.UPLOAD_ERROR, 0f);
            }

            @Override
            public void onResponse(Response response) {
                String status = null;
                try {
                    String respString = response.body().string();
                    JSONObject jObj = new JSONObject(respString);
                    JSONObject header = jObj.getJSONObject("header");
                    status = header.getString("status");
                } catch (Exception exc) {
                    EmpaLog.exception(logTag, "authentication failed \u2022 decoding error", exc);
                }
                // Any read or JSON error leaves status null and lands here, reported as
                // UNAUTHORIZED_USER_ERROR.
                if (status != null && "authenticated".equals(status)) {
                    EmpaLog.info(logTag, "authentication success");
                    startNextSessionUpload();
                } else {
                    EmpaLog.warning(logTag, "authentication failed \u2022 wrong status");
                    uploadInProgress = false;
                    if (sessionListener != null)
                        sessionListener.didUpdateSessionStatus(SessionStatus.UNAUTHORIZED_USER_ERROR, 1f);
                }
            }
        });
    }

    void onConnectionEstablished() {
        if (statusListener != null) {
            statusListener.didEstablishConnection();
        }
    }

    /**
     * Fails before any network work if no key was given. Otherwise the login runs asynchronously
     * and returns at once.
     */
    private void startLogin() {
        if (apiKey == null) {
            throw new RuntimeException("API key not set");
        }
        new LoginTask().execute();
    }

    private void updateBattery(float battery) {
        this.battery = battery;
    }

    /**
     * Package-visible so LoginTask and connectDevice can read it. authenticateWithAPIKey sets it.
     */
    String apiKey;
    private float peakValue;
    private Context context;
    private float randomFactor, offsetValue, battery;
    private int counter, sessionCount, completedSessions, spareCounterE, spareCounterF,
            spareCounterG, spareCounterH;
    /**
     * Together with uploadProgress, these track the current session's progress: total comes from
     * calculateDumpSize and uploaded grows per accepted chunk.
     */
    private long totalBytes, uploadedBytes;
    private float uploadProgress;
    /**
     * uploadInProgress spans a session's chunk chain up to createSession's reply, and
     * memoryDumpBusy spans packaging. Both block a second upload chain.
     */
    private boolean hasStarted, uploadInProgress, memoryDumpBusy;
    private double sessionStartTime;
    private List<Float> heartRates;
    private List<Double> ibiTimestamps;
    private List<Integer> ibiIndices;
    /**
     * Written only by updateStatus. connectDevice and disconnect use it to decide which
     * transitions they allow.
     */
    private ConnectionStatus status;
    /**
     * Non-null only between startSession and endSession, and it marks which log file is still
     * being written.
     */
    private String sessionId;
    /**
     * Null until the service binding completes and again after the service disconnects.
     */
    private EmpaLinkBLE bleService;
    private DiscoveredDevice targetDevice;
    private ServiceConnection serviceConnection;
    private OkHttpClient httpClient;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private PersistentCookieStore cookieStore;

    static {
        // Loaded once when the class is initialised, before any constructor or method of this
        // class runs.
        System.loadLibrary("empac");
    }

    boolean isEmpaLink() {
        return empaLinkMode;
    }

    /**
     * The key is also handed to the profile manager before login starts. startLogin throws if the
     * key is null.
     */
    public void authenticateWithAPIKey(String key) {
        apiKey = key;
        configManager.setApiKey(key);
        startLogin();
    }

    /**
     * Switches permanently to the cookie-session mode and starts uploading without an API-key
     * login.
     */
    public void authenticateWithConnectUser() {
        empaLinkMode = false;
        checkAndStartUpload();
    }

    /**
     * Passes the app files folder to the native layer, and it is meant to be called before
     * streaming starts.
     */
    void beforeStreaming() {
        String appDataFolder = context.getFilesDir().getAbsolutePath();
        EmpaLinkCWrapper.beforeStreamingStarts(appDataFolder);
    }

    /**
     * Forces DISCONNECTED right away, even though disconnect only moved to DISCONNECTING or did
     * nothing.
     */
    public void cancelConnection() {
        disconnect();
        updateStatus(ConnectionStatus.DISCONNECTED);
    }

    /**
     * Releases the binding made in the constructor. The BLE service is not used through this
     * manager afterwards.
     */
    public void cleanUp() {
        context.unbindService(serviceConnection);
    }

    /**
     * Lets a caller add a cookie, such as a session cookie that getSessionIdCookie will then find.
     */
    public void configureCookie(URI uri, HttpCookie cookie) {
        cookieStore.add(uri, cookie);
    }

    /**
     * The device is remembered in every case, but a connection only starts from READY or
     * DISCONNECTED, and calls in any other state do nothing.
     */
    public void connectDevice(DiscoveredDevice device) throws EmpaException {
        targetDevice = device;
        if (status == ConnectionStatus.READY || status == ConnectionStatus.DISCONNECTED) {
            updateStatus(ConnectionStatus.CONNECTING);

            // Each check moves the status back to DISCONNECTED before throwing or returning, so
            // listeners see CONNECTING followed by DISCONNECTED.
            if (empaLinkMode && apiKey == null) {
                updateStatus(ConnectionStatus.DISCONNECTED);
                throw new RuntimeException("API key not set");
            }

            DeviceInfo info = device.deviceInfo;
            if (info == null) {
                updateStatus(ConnectionStatus.DISCONNECTED);
                String errorMessage = "Unknown device - can't connect";
                EmpaLog.error(logTag, errorMessage);
                return;
            }

            if (empaLinkMode) {
                HashSet<String> devices = configManager.getDevices();
                if (devices == null) {
                    updateStatus(ConnectionStatus.DISCONNECTED);
                    throw new EmpaRuntimeException("Configuration data missing");
                }
                // In API-key mode only device IDs in the stored configuration may connect. A
                // missing list throws a runtime exception, and an unlisted ID throws the checked
                // EmpaException.
                if (!devices.contains(device.deviceId)) {
                    updateStatus(ConnectionStatus.DISCONNECTED);
                    throw new EmpaException("You are not allowed to connect to this device (ID: " + device.deviceId + ")");
                }
            }

            // The native layer gets the device's versions and battery before the BLE connection
            // starts, so recording can use them.
            EmpaLinkCWrapper.setDeviceInfo(device.deviceId, info.deviceType, info.hwPlus, info.hwMinus, info.fwPlus,
                    info.fwMinus, info.fwRed, info.fwBlue, info.battery);
            // Needs the service binding to have completed, since bleService is set only in
            // onServiceConnected.
            bleService.connectDevice(device.device);
        }
    }

    /**
     * Always cancels the pending session timeout, even when no connection is active.
     */
    public void disconnect() {
        if (timeoutHandler.hasMessages(0)) {
            timeoutHandler.removeMessages(0);
        }
        // Only an active or pending connection moves to DISCONNECTING. DISCONNECTED is set later
        // through notifyDisconnected or cancelConnection.
        if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING) {
            updateStatus(ConnectionStatus.DISCONNECTING);
            bleService.disconnect();
        }
    }

    public BluetoothDevice getActiveDevice() {
        BluetoothDevice r = null;
        if (bleService != null) {
            r = bleService.getDevice();
        }
        return r;
    }

    /**
     * Picks the session cookie for the current mode by name and by a substring of its path. Errors
     * on single cookies, such as a null path, skip that cookie.
     */
    public HttpCookie getSessionIdCookie() {
        String cookieName;
        String cookiePath;
        if (empaLinkMode) {
            cookieName = "api_session_id";
            cookiePath = "empalink";
        } else {
            cookieName = "session_id";
            cookiePath = "obrorix_moodtracker";
        }
        try {
            List<HttpCookie> cookies = cookieStore.getCookies();
            for (HttpCookie cookie : cookies) {
                try {
                    if (cookie.getName().equals(cookieName) && cookie.getPath().contains(cookiePath))
                        return cookie;
                } catch (Exception exc) {
                }
            }
        } catch (Exception exc) {
        }
        // Null when no cookie matches or the store fails. uploadMatchingDumps then sends an empty
        // id.
        return null;
    }

    /**
     * Moves to DISCONNECTED without touching the BLE service, for use once the link has already
     * dropped.
     */
    public void notifyDisconnected() {
        updateStatus(ConnectionStatus.DISCONNECTED);
    }

    public void prepareScanning() {
        bleService.resetScanFilter();
    }

    public void startScanning() {
        bleService.startScan();
    }

    public void stopScanning() {
        bleService.stopScan();
    }
}
