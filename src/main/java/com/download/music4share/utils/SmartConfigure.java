/*
 * Returns one fixed backend script URL over plain HTTP.
 */
package com.download.music4share.utils;

public class SmartConfigure {

    public String getApiUrl() {
        return "http://backend.example/4shared/4shared_v1.2.php";
    }

}
