package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the Aliyun number-auth SDK (com.mobile.auth.gatewayauth): not the real SDK.
 * The login page's look; the stand-in shows no page and only logs it.
 */
public class AuthUIConfig {

    final String description;

    private AuthUIConfig(String description) {
        this.description = description;
    }

    public static class Builder {
        private final StringBuilder description = new StringBuilder();

        public Builder setScreenOrientation(int orientation) {
            description.append(" orientation=").append(orientation);
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            description.append(" privacy1=").append(name).append(' ').append(url);
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            description.append(" privacy2=").append(name).append(' ').append(url);
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(description.toString().trim());
        }
    }
}
