/*
 * Finds storage roots on the device. Each entry from getExternalFilesDirs has the app-private
 * suffix stripped to give its volume root. getSdCard takes the first volume, and getExtSdCard
 * takes the second unless the SECONDARY_STORAGE variable names a readable directory.
 * extSdCardWritable tests the latter by writing a small file there.
 */
package com.download.music4share.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.download.music4share.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * getExternalFilesDirs needs API 19. For "/storage/emulated/0/Android/data/<package>/files"
     * the result is "/storage/emulated/0"; it is null when index 0 is missing, unreadable or not a
     * directory.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard() {
        String sdcard = null;
        /*
        /storage/emulated/0
        /storage/emulated/0/usb_storage
         */
        File[] fdir = context.getExternalFilesDirs(null);
        if (fdir != null && fdir.length > 0) {
            for (int i = 0; i < fdir.length; i++) {
                File f = fdir[i];
                if (f != null) {
                    String s = f.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File r = new File(s);
                    // Only index 0, the primary volume, can set the result; later entries are
                    // checked but ignored.
                    if (r.exists() && r.isDirectory() && r.canRead() && i == 0) {
                        sdcard = s;
                    }
                }
            }
        }
        return sdcard;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard() {
        String sdcard = null;
        String s = null;
        // The variable is used as one path, so a value holding several paths fails the directory
        // check and falls through to the scan.
        String pathList = System.getenv("SECONDARY_STORAGE");
        if (pathList != null) {
            File r = new File(pathList);
            if (r != null && r.exists() && r.isDirectory() && r.canRead()) return pathList;
        }
        File[] fdir = context.getExternalFilesDirs(null);
        if (fdir != null && fdir.length > 0) {
            for (int i = 0; i < fdir.length; i++) {
                File f = fdir[i];
                if (f != null) {
                     s = f.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File r = new File(s);
                    // Index 1 is the second volume; with fewer than two entries the method returns
                    // null.
                    if (r.exists() && r.isDirectory() && r.canRead() && i == 1) {
                        sdcard = s;
                    }
                }
            }
        }
        return sdcard;
    }

    /**
     * Returns true only if writing, flushing and closing the test file all succeed; the file is
     * left in place.
     */
    public boolean extSdCardWritable() {
        boolean b = false;
        String sdCard = getExtSdCard();
        if (sdCard != null) {
            try {
                String sFileName = "2131230774.txt";
                String sBody = context.getResources().getString(R.string.generate_file, context.getResources().getString(R.string.app_name));
                File root = new File(sdCard);
                File gpxfile = new File(root, sFileName);
                FileWriter writer = new FileWriter(gpxfile);
                try {
                    writer.append(sBody);
                    writer.flush();
                } finally {
                    writer.close();
                }
                b = true;
            } catch (IOException e) {
                b = false;
            }
        }
        return b;
    }

}
