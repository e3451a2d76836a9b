package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the Aliyun number-auth SDK (com.mobile.auth.gatewayauth): not the real SDK.
 * Receives each answer as TokenRet JSON.
 */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
