package com.download.music4share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.music4share.R;
import com.download.music4share.adapter.ListFileAdapter;
import com.download.music4share.utils.ProgressInfo;
import com.download.music4share.utils.Smart4shared;
import com.download.music4share.utils.SmartConnection;
import com.download.music4share.utils.SmartPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One tab of ListFiles: the file service's results for the arguments query (URL-encoded) and
 * sortOrder. The first tab (position 0) loads as soon as it is shown, the others when their tab
 * is selected.
 */
public class ListFileFragment extends Fragment {
    private final ArrayList<HashMap<String, String>> files = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout info;
    private TextView textinfo;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_file_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        info = view.findViewById(R.id.info);
        textinfo = view.findViewById(R.id.textinfo);
        if (!files.isEmpty()) {
            recyclerView.setAdapter(new ListFileAdapter(getActivity(), files));
        } else if (getArguments().getInt("position") == 0) {
            loadData();
        }
        return view;
    }

    /**
     * Loads the results unless they are loaded or loading already.
     */
    public void loadData() {
        final Context context = getActivity();
        if (context == null || recyclerView == null || loading || !files.isEmpty()) {return;}
        loading = true;
        final ProgressInfo progressInfo = new ProgressInfo(context);
        progressInfo.setMsg(getString(R.string.loading));
        SmartPreferences os = new SmartPreferences(context);
        JSONObject object = new JSONObject();
        try {
            object.put("action", "search");
            object.put("oauth_token", os.get_oauth_token());
            object.put("oauth_token_secret", os.get_oauth_token_secret());
            object.put("query", getArguments().getString("query"));
            object.put("sortOrder", getArguments().getString("sortOrder"));
        } catch (JSONException ignored) {
        }
        new SmartConnection(context, object.toString(), new SmartConnection.SmartResponse() {
            @Override
            public void onConnectionStart() {
                progressInfo.show();
            }

            @Override
            public void onConnectionFinish(JSONObject content) {
                if (content.optBoolean("error")) {
                    showResult(progressInfo, content.optString("msg"));
                    return;
                }
                new Smart4shared(context, content.optString("apiUrl"), content.optString("oauth"), content.optString("xclient"), new Smart4shared.ApiResponse() {
                    @Override
                    public void onApiStart() {
                    }

                    @Override
                    public void onApiFinish(JSONObject jsonObject) {
                        if (jsonObject.optBoolean("error")) {
                            showResult(progressInfo, jsonObject.optString("msg"));
                            return;
                        }
                        JSONArray list = jsonObject.optJSONArray("files");
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject file = list.optJSONObject(i);
                            HashMap<String, String> row = new HashMap<>();
                            row.put("fileid", file.optString("id"));
                            row.put("filename", file.optString("name"));
                            row.put("size", file.optString("size"));
                            row.put("md5", file.optString("md5"));
                            row.put("thumb", file.optString("thumbnailUrl"));
                            row.put("mime", file.optString("mimeType"));
                            files.add(row);
                        }
                        recyclerView.setAdapter(new ListFileAdapter(context, files));
                        showResult(progressInfo, files.isEmpty() ? context.getString(R.string.listfiles_nothing) : null);
                    }
                }).execute();
            }
        }).execute();
    }

    private void showResult(ProgressInfo progressInfo, String msg) {
        progressInfo.dismiss();
        loading = false;
        info.setVisibility(msg != null ? View.VISIBLE : View.GONE);
        textinfo.setText(msg);
    }

}
