/*
 * Key names for extras; a sender and a receiver must use the same constant, and each key must
 * differ from the others, or one value overwrites another.
 */
package com.tordevo.vpnvklite.constants;

/**
 * Имена extras.
 */
public interface Extras {
    String EXTRA_MESSAGE_TEXT = "extraMessageText";
    String EXTRA_NAME = "extraName";
    String EXTRA_ID = "extraId";
    String EXTRA_PHOTO = "extraPhoto";
    String EXTRA_MESSAGE = "extraMessage";
    String EXTRA_USER_ID = "extraUserId";
    String KEY_QUICK_REPLY_TEXT = "quickReply";
    String EXTRA_RANDOM_ID = "extraRandomId";
    String EXTRA_URL = "extraUrl";
    String EXTRA_ASK = "extraAsk";
}
