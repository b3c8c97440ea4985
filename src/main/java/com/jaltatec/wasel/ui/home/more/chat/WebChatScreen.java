/*
 * Shows the support chat in the in-app web view by overriding getUrl with the address from
 * Settings, so it needs no url argument.
 */
package com.jaltatec.wasel.ui.home.more.chat;

import com.jaltatec.wasel.ui.home.more.webpage.WebPageFragment;
import com.jaltatec.wasel.utils.Settings;

/**
 * The support chat, a web page.
 */
public class WebChatScreen extends WebPageFragment {
    public static WebChatScreen newInstance() {
        return new WebChatScreen();
    }

    @Override
    protected String getUrl() {
        return Settings.getUrlSupportChat();
    }
}
