/*
 * Success codes are string resource ids, so a code can be turned straight into message text.
 */
package com.tordevo.vpnvklite.constants;

import com.tordevo.vpnvklite.R;

/**
 * Коды успешного выполнения.
 */
public interface SuccessMessages {
    int PROXY_SUCCESS = R.string.proxy_connection_established;
    int PROXY_SUCCESS_NEXT_START = R.string.proxy_connection_established_next_start;
}
