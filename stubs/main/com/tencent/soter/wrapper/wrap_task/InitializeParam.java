// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_task;

public class InitializeParam {
    private int[] scenes;

    public static class InitializeParamBuilder {
        private final InitializeParam param = new InitializeParam();

        public InitializeParamBuilder setScenes(int... scenes) {
            param.scenes = scenes;
            return this;
        }

        public InitializeParam build() {
            return param;
        }
    }
}
