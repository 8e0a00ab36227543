// Stand-in for Jira's Avatar API: only the members the plug-in calls.
package com.atlassian.jira.avatar;

public interface Avatar {

    /** Avatar sizes, with their edge in pixels. */
    enum Size {
        SMALL(16),
        MEDIUM(24),
        LARGE(48);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
