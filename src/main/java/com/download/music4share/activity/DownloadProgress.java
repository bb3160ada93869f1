/*
 * Dialog that shows and controls one download, identified by fileid, using the row DownloadDB
 * holds for it and the size of the file on disk. onCreate builds the view once from the stored
 * state, and setProgressUpdate redraws it whenever it is called with a matching id; both derive
 * the percentage from the bytes present on disk against the stored total size. The buttons send
 * stop, pause or resume requests to DownloadService as intents carrying the fileid, or, once the
 * state is FINISHED, open the file in MusicPlayer. The constructor publishes the dialog through a
 * static field on MainActivity, and the context passed in must be an Activity.
 */
package com.download.music4share.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.music4share.R;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.dm.DownloadService;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog {

    private final Context context;
    private final Activity activity;

    /**
     * Database key of the download this dialog tracks; updates for any other id are ignored.
     */
    private final String fileid;
    /**
     * Absolute path of the public Downloads directory, where the partial file is measured when the
     * copyFile preference is on and the state is not MOVING.
     */
    private final String tmpPath;

    private ProgressBar progress;
    private TextView textProgress;
    private TextView statusProgress;
    private Button cancel;
    private Button pauseResume;
    private Resources res;
    private DownloadDB downloadDB;
    private GlobalUtils globalUtils;
    /**
     * Copy of the copyFile preference read in onCreate; it picks which directory the byte count is
     * taken from.
     */
    private boolean copyFile;

    public DownloadProgress(Context context, String fileid) {

        super(context);
        this.context = context;
        // The cast throws ClassCastException unless the dialog is created with an Activity; that
        // activity is needed later for overridePendingTransition.
        this.activity = (Activity)context;
        this.fileid = fileid;

        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // Registers this dialog in a static field on MainActivity; each newly constructed
        // DownloadProgress replaces the previous one there.
        MainActivity.downloadProgress = this;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);

        res = context.getResources();

        downloadDB = new DownloadDB(context);
        globalUtils = new GlobalUtils(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);
        // The preference is read once here, so changing it while the dialog is open does not
        // change where progress is measured.
        copyFile = smartPreferences.getCopyFile();

        progress = findViewById(R.id.progress);
        textProgress = findViewById(R.id.textProgress);
        statusProgress = findViewById(R.id.statusProgress);
        Button hide = findViewById(R.id.hide);
        cancel = findViewById(R.id.cancel);
        pauseResume = findViewById(R.id.pauseResume);

        // Hide only closes the dialog; no intent is sent, so the stored download state is left as
        // it is.
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isShowing()) {
                    dismiss();
                }

            }
        });

        // Cancel dismisses first and then asks DownloadService to stop this fileid through a
        // DOWNLOAD_STOP intent.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isShowing()) {
                    dismiss();
                }

                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_STOP);
                intent.putExtra("fileid", fileid);
                context.startService(intent);

            }
        });

        pauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resumePause();

            }
        });

        // With no database row for the id, the else branch shows an empty bar reading 0 Kb of 0
        // Kb.
        if (downloadDB.check(fileid)) {

            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            // The size column is parsed as a Long and serves as the divisor for the percentage
            // below.
            Long size = Long.valueOf(dataFile.get("size"));
            String state = dataFile.get("state");

            File file;
            // During MOVING the bytes are measured at the final filepath; in every other state
            // copyFile chooses between the Downloads folder and filepath.
            if (StringUtils.equals(state, "MOVING")) {
                file = new File(dataFilepath + "/" + dataFilename);
            }
            else {

                if (copyFile) {
                    file = new File(tmpPath + "/" + dataFilename);
                }
                else {
                    file = new File(dataFilepath + "/" + dataFilename);
                }
            }

            Long finished = 0L;
            if (file.exists()) {
                finished = file.length();
            }
            // Rounds to the nearest whole percent: 1023 bytes of 2048 gives 49.95 + 0.5 = 50.45,
            // cast to 50; a missing file gives 0.
            int percent = (int) ((finished * 100.0 / size) + 0.5);

            progress.setProgress(percent);
            statusProgress.setText(state);

            // The states compared are FINISHED, PAUSE, FAILED and MOVING; any other value, such as
            // DOWNLOADING, falls to the last branch and shows Pause.
            if (StringUtils.equals(state, "FINISHED")) {

                // FINISHED forces the bar to 100 and shows size over size, ignoring the bytes
                // counted above.
                progress.setProgress(100);
                pauseResume.setText(res.getString(R.string.open));
                cancel.setEnabled(false);
                pauseResume.setEnabled(true);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
            }
            else {

                if (StringUtils.equals(state, "PAUSE")) {
                    pauseResume.setText(res.getString(R.string.resume));
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                }
                else {

                    // A failed download shows Retry and toasts the message stored for it in the
                    // database.
                    if (StringUtils.equals(state, "FAILED")) {

                        pauseResume.setText(res.getString(R.string.retry));
                        String msg = downloadDB.getMsg(fileid);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));

                    }
                    else {

                        if (StringUtils.equals(state, "MOVING")) {

                            // While MOVING both buttons are disabled, and only the FINISHED branch
                            // of setProgressUpdate enables pauseResume again.
                            cancel.setEnabled(false);
                            pauseResume.setEnabled(false);
                            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));

                        }
                        else {

                            pauseResume.setText(res.getString(R.string.pause));
                            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                        }

                    }

                }
            }

        }
        else {

            progress.setMax(100);
            progress.setProgress(0);
            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb", "0 Kb"));
        }


    }

    /**
     * Chooses the action from the state currently stored in DownloadDB rather than from the button
     * label, so a stale label still produces the action matching the stored state.
     */
    private void resumePause() {

        String state = downloadDB.getState(fileid);
        // For FINISHED the dialog closes first, then the file at filepath/filename is opened in
        // MusicPlayer with its thumbnail, and its name as title.
        if (StringUtils.equals(state, "FINISHED")) {

            if (isShowing()) {
                dismiss();
            }

            HashMap<String, String> dataForPlay = downloadDB.getDataForPlay(fileid);
            String dataFilename = dataForPlay.get("filename");
            String dataThumb = dataForPlay.get("thumb");
            String dataFilepath = dataForPlay.get("filepath");
            String mime = dataForPlay.get("mime");

            // Only the recorded filepath is checked here, not the Downloads folder, so even with
            // copyFile on the finished file is expected at its final path.
            File file = new File(dataFilepath + "/" + dataFilename);
            if (file.exists()) {

                Intent intent = new Intent(context, MusicPlayer.class);
                intent.putExtra("audioUrl", file.getAbsolutePath());
                intent.putExtra("audioThumb", dataThumb);
                intent.putExtra("audioTitle", dataFilename);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

            }
            else {
                // A missing file produces a toast naming the file and the full path that was
                // checked, and nothing is started.
                Toast.makeText(context, res.getString(R.string.downloadprogress_filenotexists, dataFilename, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }

        }
        else {

            // DOWNLOADING sends a pause request and PAUSE sends a resume request, both to
            // DownloadService with this fileid.
            if (StringUtils.equals(state, "DOWNLOADING")) {

                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_PAUSE);
                intent.putExtra("fileid", fileid);
                context.startService(intent);

            }
            else if (StringUtils.equals(state, "PAUSE")) {

                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_RESUME);
                intent.putExtra("fileid", fileid);
                context.startService(intent);

            }
            else {

                // FAILED, where the button reads Retry, resumes; every remaining state sends
                // DOWNLOAD_PAUSE.
                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(StringUtils.equals(state, "FAILED") ? DownloadService.DOWNLOAD_RESUME : DownloadService.DOWNLOAD_PAUSE);
                intent.putExtra("fileid", fileid);
                context.startService(intent);

            }
        }

    }

    /**
     * Redraws the dialog for one id; calls for any other id, compared null-safely through
     * StringUtils.equals, return without touching the views.
     */
    public void setProgressUpdate(String fid) {

        if (StringUtils.equals(fileid, fid)) {

            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            String datasize = dataFile.get("size");
            // A row missing its size, filename or filepath is skipped entirely, leaving the
            // previous display in place.
            if (datasize != null && dataFilename != null && dataFilepath != null) {

                Long size = Long.valueOf(datasize);
                String state = dataFile.get("state");

                // finished stays 0 when the file does not exist yet, so the bar shows 0 percent.
                Long finished = 0L;

                if (StringUtils.equals(state, "FINISHED")) {
                    progress.setProgress(100);
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.open));
                    pauseResume.setEnabled(true);
                    cancel.setEnabled(false);
                }
                else {

                    if (StringUtils.equals(state, "FAILED")) {
                        pauseResume.setText(res.getString(R.string.retry));
                        statusProgress.setText(state);
                        // Unlike onCreate, the FAILED case here reports 0KB done instead of
                        // measuring the file, and leaves the bar where it was.
                        textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0KB", globalUtils.readableFileSize(size)));
                        String msg = downloadDB.getMsg(fileid);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // PAUSE and the active-state branch below measure the same way as
                        // onCreate: the Downloads folder when copyFile is set, otherwise filepath.
                        if (StringUtils.equals(state, "PAUSE")) {
                            File file;
                            if (copyFile) {
                                file = new File(tmpPath + "/" + dataFilename);
                            }
                            else {
                                file = new File(dataFilepath + "/" + dataFilename);
                            }

                            if (file.exists()) {
                                finished = file.length();
                            }
                            int percent = (int) ((finished * 100.0 / size) + 0.5);
                            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                            progress.setProgress(percent);
                            statusProgress.setText(state);
                            pauseResume.setText(res.getString(R.string.resume));
                        }
                        else {

                            // MOVING always measures at filepath and disables both buttons,
                            // matching the MOVING handling in onCreate.
                            if (StringUtils.equals(state, "MOVING")) {

                                File file = new File(dataFilepath + "/" + dataFilename);
                                if (file.exists()) {
                                    finished = file.length();
                                }
                                int percent = (int) ((finished * 100.0 / size) + 0.5);
                                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                                progress.setProgress(percent);
                                statusProgress.setText(state);
                                pauseResume.setEnabled(false);
                                cancel.setEnabled(false);

                            }
                            else {

                                // Any other state, including DOWNLOADING, is treated as active:
                                // the percent is recomputed, for example 512 of 2048 bytes gives
                                // 25.0 + 0.5, cast to 25, and the button reads Pause.
                                File file;
                                if (copyFile) {
                                    file = new File(tmpPath + "/" + dataFilename);
                                }
                                else {
                                    file = new File(dataFilepath + "/" + dataFilename);
                                }

                                if (file.exists()) {
                                    finished = file.length();
                                }

                                int percent = (int) ((finished * 100.0 / size) + 0.5);
                                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                                progress.setProgress(percent);
                                statusProgress.setText(state);
                                pauseResume.setText(res.getString(R.string.pause));
                            }

                        }
                    }

                }

            }
        }


    }


}
