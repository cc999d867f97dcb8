// Stand-in for the ad SDK's ad request (the ad service is not part of this project).
package com.tapsdk.tapad;

public class AdRequest {
    final long spaceId;
    final String rewardName;
    final int rewardAmount;

    AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
    }

    public static class Builder {
        private long spaceId;
        private String rewardName;
        private int rewardAmount;
        /**
         * extra1 and userId are kept in the builder but never copied into AdRequest, so no ad sees
         * them, unlike the real request, which carries both.
         */
        private String extra1;
        private String userId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
