package im.crisp.client.internal.theme;

import android.content.Context;

import im.crisp.client.R;

/**
 * Resolves the chatbox colors.
 */
public final class ColorResolver {

    /**
     * Chatbox themes.
     */
    public enum Theme {
        DEFAULT(R.color.crisp_sdk_theme_default);

        private final int regular;

        Theme(int regular) {
            this.regular = regular;
        }

        /**
         * No website theme is stored, so every website has the default theme.
         *
         * @param context   App context.
         * @param websiteId Website ID.
         * @return Theme of the website.
         */
        public static Theme getThemeColor(Context context, String websiteId) {
            return DEFAULT;
        }

        /**
         * @param context   App context.
         * @param websiteId Website ID.
         * @return Regular color value of the theme.
         */
        public int getRegular(Context context, String websiteId) {
            return context.getColor(regular);
        }
    }

    private ColorResolver() {
    }
}
