/*
 * Collects version numbers, locale and market defaults, a logging endpoint and board list settings
 * as static fields; getVersion joins the four version parts, and the locale codes come from
 * LanguageUtil when the class first initializes.
 */
package com.linecorp.lgcorelite;

import com.linecorp.lgcorelite.util.LanguageUtil;

public class LGCoreLiteConstants {
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 5;
    public static final int PATCH_VERSION = 1;
    public static final int BUILD_VERSION = 25;
    /**
     * Read once during class initialization; because these fields are not final, any code can
     * reassign them later.
     */
    public static String countryCode = LanguageUtil.getCountryCode();
    public static String languageCode = LanguageUtil.getLanguageCode();
    public static String toChannelId = "YOUR_CHANNEL_ID";
    public static String eventType = "137299299800026303";
    public static String defaultLanguageCode = "en";
    public static String defaultMarketCode = "googleplay";
    public static final String NELO_SERVER_URL = "log-collector.example";
    public static final int NELO_SERVER_PORT = 10006;

    /**
     * 取得應用版本
     */
    public static final String getVersion() {
        // Starting with a String literal makes each + a concatenation instead of int addition, so
        // the result is 2.5.1.25.
        return "" + MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION + "." + BUILD_VERSION;
    }

    public static final int BOARD_NEW_MARK_TERM = 3;

    // 看板文章列表 Body 預設不取得
    public static final boolean BOARD_INCLUDE_BODY = false;

    // 看板文章列表 PC 展開
    public static final boolean BOARD_PC_VIEW = false;

    // 看板列表快取時間
    public static final long BOARD_CACHE_INTERVAL = 30;

    // 看板列表顯示文章數
    public static final long BOARD_LIST_SIZE = 20;

}
