/*
 * RecyclerView adapter over DownloadDB rows, each a map from column name to value. Binding
 * measures the bytes of each row's file on disk and shows its state, done and total sizes, and a
 * rounded percentage. The constructor registers the adapter in MainActivity.downloadListAdapter so
 * other code can call updateProgress, which reloads a row from DownloadDB and rebinds it, or
 * reportRemove, which drops the row and shows a toast. Both find the row by fileid and do nothing
 * when it is not listed.
 */
package com.download.music4share.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.music4share.R;
import com.download.music4share.activity.DownloadProgress;
import com.download.music4share.activity.MainActivity;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.SmartPreferences;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of DownloadDB.getDownloadList(); progress is counted from the bytes on disk, as
 * DownloadProgress does. A tap opens the row's DownloadProgress.
 */
public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept by reference and changed in place by updateProgress and reportRemove.
     */
    private final ArrayList<HashMap<String, String>> downloadList;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final DownloadDB downloadDB;
    /**
     * The public Downloads folder, where DownloadService writes unfinished files when copyFile is
     * set.
     */
    private final String tmpPath;
    /**
     * Read once at construction, so a later change to the preference is seen only by a new
     * adapter.
     */
    private final boolean copyFile;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView filename;
        final TextView statusProgress;
        final ProgressBar progress;

        ViewHolder(View view) {
            super(view);
            filename = view.findViewById(R.id.filename);
            statusProgress = view.findViewById(R.id.statusProgress);
            progress = view.findViewById(R.id.progress);
        }
    }

    public DownloadListAdapter(Context context, ArrayList<HashMap<String, String>> downloadList, Resources res, GlobalUtils globalUtils, DownloadDB downloadDB) {
        this.context = context;
        this.downloadList = downloadList;
        this.res = res;
        this.globalUtils = globalUtils;
        this.downloadDB = downloadDB;
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        copyFile = new SmartPreferences(context).getCopyFile();
        MainActivity.downloadListAdapter = this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.download_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> row = downloadList.get(position);
        final String fileid = row.get("fileid");
        String state = row.get("state");
        // size is stored as text; parseLong throws if it is missing or not numeric.
        long size = Long.parseLong(row.get("size"));
        // the file grows in the Downloads folder with copyFile on, until it is moved
        boolean moved = StringUtils.equals(state, "MOVING") || StringUtils.equals(state, "FINISHED");
        // For example, a PAUSE row with copyFile on is measured at tmpPath/filename, while a
        // MOVING or FINISHED row is measured at its filepath.
        File file = new File(!moved && copyFile ? tmpPath : row.get("filepath"), row.get("filename"));
        // A file that has not been created yet counts as 0 bytes.
        long finished = file.exists() ? file.length() : 0L;
        holder.filename.setText(row.get("filename"));
        holder.statusProgress.setText(state + "  " + res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
        // The percentage is rounded half up: 1,500,000 of 4,000,000 bytes gives 37.5 + 0.5, which
        // is 38. A size of 0 shows 0 instead of dividing by zero.
        holder.progress.setProgress(size > 0 ? (int) ((finished * 100.0 / size) + 0.5) : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadProgress(context, fileid).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Linear search by fileid; returns -1 when the id is absent.
     */
    private int indexOf(String fileid) {
        for (int i = 0; i < downloadList.size(); i++) {
            if (StringUtils.equals(downloadList.get(i).get("fileid"), fileid)) {
                return i;
            }
        }
        return -1;
    }

    public void updateProgress(String fileid) {
        int position = indexOf(fileid);
        if (position >= 0) {
            // The DB row overwrites the cached row in place, including the new state. A record
            // that no longer exists returns an empty map and leaves the row unchanged.
            downloadList.get(position).putAll(downloadDB.getFilePathSize(fileid));
            notifyItemChanged(position);
        }
    }

    public void reportRemove(String fileid, String info) {
        int position = indexOf(fileid);
        if (position >= 0) {
            // The row is removed from the list before notifyItemRemoved, so the item count matches
            // what RecyclerView expects.
            downloadList.remove(position);
            notifyItemRemoved(position);
            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }

}
