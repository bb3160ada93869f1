/*
 * RecyclerView adapter over search-result maps that shows each file's name and readable size. A
 * tap copies every key and value of the row into the intent as string extras, which is how
 * ViewFiles receives fileid, filename, size and the rest. It then starts ViewFiles with a slide
 * animation.
 */
package com.download.music4share.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.download.music4share.R;
import com.download.music4share.activity.ViewFiles;
import com.download.music4share.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Search results; a tap opens ViewFiles with the file's data as extras.
 */
public class ListFileAdapter extends RecyclerView.Adapter<ListFileAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<HashMap<String, String>> files;
    private final GlobalUtils globalUtils;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView filename;
        final TextView filesize;

        ViewHolder(View view) {
            super(view);
            filename = view.findViewById(R.id.filename);
            filesize = view.findViewById(R.id.filesize);
        }
    }

    /**
     * context must be an Activity, because the click handler casts it to call
     * overridePendingTransition.
     */
    public ListFileAdapter(Context context, ArrayList<HashMap<String, String>> files) {
        this.context = context;
        this.files = files;
        this.globalUtils = new GlobalUtils(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap<String, String> file = files.get(position);
        holder.filename.setText(file.get("filename"));
        // size must be a numeric string; parseLong throws otherwise.
        holder.filesize.setText(globalUtils.readableFileSize(Long.parseLong(file.get("size"))));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewFiles.class);
                // All keys are copied, so a new field in the result map reaches ViewFiles, and
                // through its putExtras reaches DownloadService, with no change here.
                for (Map.Entry<String, String> entry : file.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

}
