/*
 * Fixed addresses for the app: OAuth endpoints for sign-in, mobile web pages, and custom-scheme
 * values for menu actions.
 */
package com.tordevo.vpnvklite.constants;

/**
 * Ссылки приложения.
 */
public interface URLS {
    String SECURITY_ERROR_URL = "https://oauth.vk.com/error?err=2";
    String SUCCESS_URL = "https://oauth.vk.com/blank.html";
    String VK_APP_ID = "YOUR_VK_APP_ID";
    String BASE_AUTH_URL = "https://oauth.vk.com/authorize?";
    /**
     * Concatenated into one compile-time constant with no URL encoding; response_type=token asks
     * for the implicit flow, so the token comes back on the SUCCESS_URL redirect.
     */
    String AUTH_URL = BASE_AUTH_URL +
            "client_id=" + VK_APP_ID +
            "&display=page" +
            "&redirect_uri=" + SUCCESS_URL  +
            "&scope=friends,offline,messages,docs,photos,groups" +
            "&response_type=token" +
            "&v=5.62";
    String DIALOG_URL = "https://m.vk.com/im?sel=";
    String FRIEND_REQUEST_URL = "https://m.vk.com/friends?section=requests";
    String NOTIFICATION_URL = "https://m.vk.com/feed?section=notifications";
    String FEED_URL = "https://m.vk.com/feed";
    String MENU_COMMUNITY = "https://m.vk.com/example_community";
    String MENU_SUPPORT_WEB = "https://m.vk.com/write-100000000?gml=1";
    String MENU_UP = "vpnlite://up";
    String MENU_REFRESH = "vpnlite://refresh";
    String MENU_URL = "vpnlite://url";
    String MENU_SETTINGS = "vpnlite://settings";
    String MENU_SUPPORT = "vpnlite://support";
    String MENU_RATE = "https://play.google.com/store/apps/details?id=com.tordevo.vpnvklite";
    String RELOGIN_URL = "https://m.vk.com/login?role=fast";
    String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.tordevo.vpnvklite";
}
