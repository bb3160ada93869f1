/*
 * Computes a file's MD5 as lowercase hex and compares it with an expected string. Failures return
 * null or false and append a text to a static errorMsg shared by all callers. The shown code never
 * clears it, so getError returns every message so far.
 */
package com.download.music4share.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5File {
    private static String errorMsg = "";

    public static boolean checkMD5(String md5, File updateFile) {
        boolean result = false;
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            errorMsg += "MD5 string empty or updateFile null";
        } else {
            String calculatedDigest = calculateMD5(updateFile);
            if (calculatedDigest == null) {
                errorMsg += "calculatedDigest null";
            } else {
                // Case-insensitive, so upper- and lowercase hex digests match.
                result = calculatedDigest.equalsIgnoreCase(md5);
            }
        }
        return result;
    }

    @SuppressWarnings("all")
    @Nullable
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) { errorMsg += "Exception while getting digest"; return null; }
        InputStream is;
        try { is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) { errorMsg += "Exception while getting FileInputStream"; return null; }
        // Reads in 8 KB chunks so a large file is never held in memory whole.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) { digest.update(buffer, 0, read); }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros. A digest whose hex is "abc" is padded with spaces to
            // 32 characters and the spaces become zeros, giving 29 zeros then "abc".
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) { errorMsg += "Unable to process file for MD5";
        } finally {
            try { is.close();
            } catch (IOException e) { errorMsg += "Exception on closing MD5 input stream"; }
        }
        return null;
    }

    public String getError() {
        return errorMsg;
    }

}
