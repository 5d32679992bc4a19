// Stand-in for the WebEngage SDK configuration com.webengage.sdk.android.WebEngageConfig (the SDK is
// not served here): the licence key, push icons and debug flag, built by its Builder.
package com.webengage.sdk.android;

public class WebEngageConfig {

    private final String webEngageKey;
    private final int pushSmallIcon;
    private final int pushLargeIcon;
    private final boolean debugMode;

    private WebEngageConfig(Builder builder) {
        webEngageKey = builder.webEngageKey;
        pushSmallIcon = builder.pushSmallIcon;
        pushLargeIcon = builder.pushLargeIcon;
        debugMode = builder.debugMode;
    }

    @Override
    public String toString() {
        return "WebEngageConfig{key=" + webEngageKey + ", smallIcon=" + pushSmallIcon
                + ", largeIcon=" + pushLargeIcon + ", debug=" + debugMode + "}";
    }

    public static class Builder {
        private String webEngageKey;
        private int pushSmallIcon;
        private int pushLargeIcon;
        private boolean debugMode;

        public Builder setWebEngageKey(String webEngageKey) {
            this.webEngageKey = webEngageKey;
            return this;
        }

        public Builder setPushSmallIcon(int pushSmallIcon) {
            this.pushSmallIcon = pushSmallIcon;
            return this;
        }

        public Builder setPushLargeIcon(int pushLargeIcon) {
            this.pushLargeIcon = pushLargeIcon;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public WebEngageConfig build() {
            return new WebEngageConfig(this);
        }
    }
}
