package com.github.gzuliyujiang.oaid;

/**
 * Stand-in for the device identifier library's IGetter: the result callback of DeviceID.getOAID.
 */
public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
