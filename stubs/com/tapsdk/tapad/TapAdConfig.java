// Stand-in for the ad SDK's configuration (the ad service is not part of this project).
package com.tapsdk.tapad;

public class TapAdConfig {
    final long mediaId;
    final String mediaName;
    final TapAdCustomController customController;

    TapAdConfig(Builder builder) {
        mediaId = builder.mediaId;
        mediaName = builder.mediaName;
        customController = builder.customController;
    }

    public static class Builder {
        private long mediaId;
        private String mediaName;
        /**
         * mediaKey and the fields below it, up to customController, are kept in the builder but
         * never copied into TapAdConfig, so init never sees them, unlike the real SDK's config,
         * which carries them.
         */
        private String mediaKey;
        private String mediaVersion;
        private String tapClientId;
        private boolean debug;
        private String gameChannel;
        private boolean shake;
        private TapAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            this.mediaVersion = mediaVersion;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder shakeEnabled(boolean shake) {
            this.shake = shake;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
