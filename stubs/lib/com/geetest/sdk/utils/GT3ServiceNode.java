package com.geetest.sdk.utils;

/**
 * Stand-in for the Geetest GT3 captcha SDK's service node: not the real SDK. The stand-in talks to
 * no captcha service, so the node is only recorded.
 */
public enum GT3ServiceNode {
    NODE_CHINA
}
