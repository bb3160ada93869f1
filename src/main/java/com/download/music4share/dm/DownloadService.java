/*
 * Runs downloads, with the intent's action choosing the step. START records the file in DownloadDB
 * and requests its link, and RESUME requests a link again for an existing record. PAUSE and STOP
 * remove the fileid from running, which stops the copy loop, and a FINISH intent moves and
 * verifies the file. getLink gets a signed request from the backend through SmartConnection and
 * runs it through Smart4shared. download() then streams the redirect target on its own thread,
 * continuing a partial file with a Range header, and broadcasts DOWNLOAD_FINISH at the end. Every
 * state change is announced with a DOWNLOAD_UPDATE broadcast.
 */
package com.download.music4share.dm;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.download.music4share.R;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.utils.FileUtils;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.MD5File;
import com.download.music4share.utils.ReportLimit;
import com.download.music4share.utils.Smart4shared;
import com.download.music4share.utils.SmartConnection;
import com.download.music4share.utils.SmartLogin;
import com.download.music4share.utils.SmartPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads files in the background. Every intent and broadcast carries the "fileid" extra;
 * progress is read by the screens from the bytes on disk and the state in DownloadDB.
 */
public class DownloadService extends Service {
    /**
     * These strings serve as broadcast actions and as intent actions for this service. UPDATE and
     * STOP_RESULT are only broadcast, while FINISH is both broadcast by download() and handled by
     * onStartCommand.
     */
    public static final String DOWNLOAD_UPDATE = "com.download.music4share.DOWNLOAD_UPDATE";
    public static final String DOWNLOAD_PAUSE = "com.download.music4share.DOWNLOAD_PAUSE";
    public static final String DOWNLOAD_RESUME = "com.download.music4share.DOWNLOAD_RESUME";
    public static final String DOWNLOAD_STOP = "com.download.music4share.DOWNLOAD_STOP";
    public static final String DOWNLOAD_START = "com.download.music4share.DOWNLOAD_START";
    public static final String DOWNLOAD_FINISH = "com.download.music4share.DOWNLOAD_FINISH";
    public static final String DOWNLOAD_STOP_RESULT = "com.download.music4share.DOWNLOAD_STOP_RESULT";
    // the file service's error code for an account over its download limit
    private static final int LIMIT_CODE = 403;

    /**
     * Fileids whose transfer is active. download() adds them; pause, stop and the end of the
     * stream remove them. The return value of remove() tells the download thread whether it still
     * owned the file, so a paused or stopped file reports neither finish nor failure. Synchronized
     * because worker threads and the main thread both use it.
     */
    private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
    private DownloadDB downloadDB;
    private SmartPreferences smartPreferences;
    /**
     * The public Downloads folder, used for unfinished files when copyFile is set.
     */
    private String tmpPath;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadDB = new DownloadDB(this);
        smartPreferences = new SmartPreferences(this);
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent with no action does nothing.
        if (intent == null || intent.getAction() == null) {return START_NOT_STICKY;}
        String action = intent.getAction();
        String fileid = intent.getStringExtra("fileid");
        // START for a fileid already recorded only broadcasts an update, so a second tap on
        // Download never launches a second transfer from here.
        if (StringUtils.equals(action, DOWNLOAD_START) && !downloadDB.check(fileid)) {
            // filepath is the final folder chosen now; downloadFolder also rewrites the copyFile
            // preference as a side effect.
            downloadDB.insert(fileid, intent.getStringExtra("filename"), downloadFolder(), intent.getStringExtra("size"),
                    intent.getStringExtra("md5"), intent.getStringExtra("thumb"), intent.getStringExtra("mime"));
            getLink(fileid);
        } else if (StringUtils.equals(action, DOWNLOAD_RESUME)) {
            // State is reset before asking for a new link, because onApiFinish goes on only while
            // the state is DOWNLOADING.
            downloadDB.setState(fileid, "DOWNLOADING", "");
            getLink(fileid);
        } else if (StringUtils.equals(action, DOWNLOAD_PAUSE)) {
            // The copy loop stops before its next chunk; the partial file stays on disk so a
            // resume can continue it.
            running.remove(fileid);
            downloadDB.setState(fileid, "PAUSE", "");
        } else if (StringUtils.equals(action, DOWNLOAD_STOP)) {
            running.remove(fileid);
            // The record is read before it is deleted, so the partial file can be found and its
            // name used in the message.
            HashMap<String, String> data = downloadDB.getFilePathSize(fileid);
            if (data.get("filename") != null) {
                // Only the partial file is deleted, at tmpPath when copyFile is set, otherwise at
                // filepath.
                partFile(data).delete();
            }
            downloadDB.delete(fileid);
            Intent result = new Intent(DOWNLOAD_STOP_RESULT);
            result.putExtra("fileid", fileid);
            // The filename is null here when no record existed.
            result.putExtra("info", getString(R.string.download_canceled, data.get("filename")));
            sendBroadcast(result);
            // Returns early, so no DOWNLOAD_UPDATE is sent for a record that no longer exists.
            return START_NOT_STICKY;
        } else if (StringUtils.equals(action, DOWNLOAD_FINISH)) {
            finish(fileid);
        }
        // Every other action ends with an update, so screens reread the state and the bytes on
        // disk.
        broadcast(DOWNLOAD_UPDATE, fileid);
        return START_NOT_STICKY;
    }

    /**
     * The external SD card when there is one, else the internal one. Where the card can't be
     * written directly, files grow in the public Downloads folder and are moved when done.
     */
    private String downloadFolder() {
        FileUtils fileUtils = new FileUtils(this);
        String extSdCard = fileUtils.getExtSdCard();
        // copyFile is true only when an external card exists but is not writable; with no card it
        // is false and the internal path is used. The preference is global and rewritten on every
        // START, and partFile, finish and DownloadListAdapter read its current value.
        smartPreferences.setCopyFile(extSdCard != null && !fileUtils.extSdCardWritable());
        return extSdCard != null ? extSdCard : fileUtils.getSdCard();
    }

    private File partFile(HashMap<String, String> data) {
        // Where bytes are written before finish(): tmpPath when copyFile is set, otherwise the
        // record's filepath.
        return new File(smartPreferences.getCopyFile() ? tmpPath : data.get("filepath"), data.get("filename"));
    }

    private void broadcast(String action, String fileid) {
        Intent intent = new Intent(action);
        intent.putExtra("fileid", fileid);
        sendBroadcast(intent);
    }

    private void fail(String fileid, String msg) {
        // Records FAILED with the message and broadcasts it; the partial file is kept.
        downloadDB.setState(fileid, "FAILED", msg);
        broadcast(DOWNLOAD_UPDATE, fileid);
    }

    /**
     * The backend signs the file service's request for the file's link, which answers it as a
     * redirect.
     */
    private void getLink(final String fileid) {
        // Request body for the backend; the stored OAuth token pair identifies the account.
        JSONObject object = new JSONObject();
        try {
            object.put("action", "download");
            object.put("oauth_token", smartPreferences.get_oauth_token());
            object.put("oauth_token_secret", smartPreferences.get_oauth_token_secret());
            object.put("fileid", fileid);
        } catch (JSONException ignored) {
        }
        new SmartConnection(this, object.toString(), new SmartConnection.SmartResponse() {
            @Override
            public void onConnectionStart() {
            }

            @Override
            public void onConnectionFinish(JSONObject content) {
                // A backend error fails the download with the backend's message.
                if (content.optBoolean("error")) {
                    fail(fileid, content.optString("msg"));
                    return;
                }
                new Smart4shared(DownloadService.this, content.optString("apiUrl"), content.optString("oauth"), content.optString("xclient"), new Smart4shared.ApiResponse() {
                    @Override
                    public void onApiStart() {
                    }

                    @Override
                    public void onApiFinish(JSONObject jsonObject) {
                        // If the file was paused or stopped while the request was in flight, the
                        // result is dropped. A deleted record gives a null state, which also fails
                        // this test.
                        if (!StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {return;}
                        if (jsonObject.optBoolean("error")) {
                            if (jsonObject.optInt("code") == LIMIT_CODE) {
                                new ReportLimit(DownloadService.this);
                                new SmartLogin(DownloadService.this, true);
                            }
                            fail(fileid, jsonObject.optString("msg"));
                        } else {
                            // redirectUrl is the direct link that download() streams.
                            download(fileid, jsonObject.optString("redirectUrl"));
                        }
                    }
                }).execute();
            }
        }).execute();
    }

    /**
     * Copies in to out with an update for each chunk; a pausable copy stops when the download is
     * paused or stopped.
     */
    private void copy(InputStream in, OutputStream out, String fileid, boolean pausable) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // running is checked before each read, so a pause never consumes another chunk, while a
        // non-pausable copy (the move in finish) ignores it. A read of 0 or -1 ends the loop.
        while ((!pausable || running.contains(fileid)) && (read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            // One broadcast per chunk of up to 8192 bytes; receivers take the progress from the
            // file length.
            broadcast(DOWNLOAD_UPDATE, fileid);
        }
        out.close();
        in.close();
    }

    /**
     * Writes the file's bytes, continuing a partial file with Range, until it is complete or the
     * download is paused or stopped.
     */
    private void download(final String fileid, final String link) {
        // The fileid is added before the thread starts, so a PAUSE that arrives in between still
        // cancels the transfer.
        running.add(fileid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The path comes from the current record and the copyFile setting at the time the
                // thread runs.
                File file = partFile(downloadDB.getFilePathSize(fileid));
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
                    conn.setRequestProperty("User-Agent", new GlobalUtils(DownloadService.this).getUA());
                    if (file.exists()) {
                        // Bytes already on disk ask the server to continue from that offset; for
                        // example, 1048576 bytes sends "bytes=1048576-".
                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    }
                    // The file is appended to only on a 206 Partial Content answer; any other
                    // success rewrites it from the start, so a server that ignores Range does not
                    // duplicate bytes.
                    copy(conn.getInputStream(), new FileOutputStream(file, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL), fileid, true);
                    // If running still held the fileid, the stream ended naturally; if a pause or
                    // stop had removed it, nothing is reported.
                    if (running.remove(fileid)) {
                        broadcast(DOWNLOAD_FINISH, fileid);
                    }
                } catch (IOException e) {
                    // Errors are reported only for a transfer that was not already paused or
                    // stopped.
                    if (running.remove(fileid)) {
                        fail(fileid, "IOException " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Moves the file out of the Downloads folder when copyFile is on (MOVING), then checks it
     * against the file service's MD5.
     */
    private void finish(final String fileid) {
        final HashMap<String, String> data = downloadDB.getFilePathSize(fileid);
        // No record, for example after a stop, means there is nothing to finish.
        if (data.get("filename") == null) {return;}
        // copyFile is read once here for the thread. MOVING is set before the thread starts, so
        // DownloadListAdapter measures the final path from then on.
        final boolean move = smartPreferences.getCopyFile();
        if (move) {
            downloadDB.setState(fileid, "MOVING", "");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(data.get("filepath"), data.get("filename"));
                try {
                    if (move) {
                        File tmp = new File(tmpPath, data.get("filename"));
                        // A non-pausable copy, so a pause cannot cut the move short; tmp is
                        // deleted only after the copy returns without an exception.
                        copy(new FileInputStream(tmp), new FileOutputStream(file), fileid, false);
                        tmp.delete();
                    }
                    // The final file is checked against the md5 recorded at START; a mismatch
                    // records FAILED with the md5_failed message.
                    if (MD5File.checkMD5(data.get("md5"), file)) {
                        downloadDB.setState(fileid, "FINISHED", "");
                        broadcast(DOWNLOAD_UPDATE, fileid);
                    } else {
                        fail(fileid, getString(R.string.md5_failed));
                    }
                } catch (IOException e) {
                    fail(fileid, "IOException " + e.getMessage());
                }
            }
        }).start();
    }

}
