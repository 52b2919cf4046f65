/*
 * Maps each error code to the string resource that holds its message.
 */
package com.tordevo.vpnvklite.constants;

import com.tordevo.vpnvklite.R;

/**
 * Коды ошибок.
 */
public interface Errors {
    int ERROR_PROXY_SET = R.string.error_set_proxy;
}
