/*
 * Holds one listener for real-name authentication results. The single instance is created on the
 * first getInstance call, the setter replaces any earlier listener, and the getter returns null
 * until one is set.
 */
package com.velvonex.base.utils;

public class RealNameAuthManager {
    private static RealNameAuthManager mRealNameAuthManager;
    private RealNameAuthenticationListener authenticationListener;

    public static RealNameAuthManager getInstance() {
        if (mRealNameAuthManager == null) {
            mRealNameAuthManager = new RealNameAuthManager();
        }
        return mRealNameAuthManager;
    }

    public void setRealNameAuthenticationListener(RealNameAuthenticationListener realNameAuthenticationListener) {
        authenticationListener = realNameAuthenticationListener;
    }

    public RealNameAuthenticationListener getRealNameAuthenticationListener() {
        return authenticationListener;
    }

    public interface RealNameAuthenticationListener {
        void onSuccess(String result);
    }
}
