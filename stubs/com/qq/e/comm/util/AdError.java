// Stand-in for the ad SDK's error, which no registry serves.
package com.qq.e.comm.util;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMsg() {
        return message;
    }
}
