package com.thin.downloadmanager;

/** Stand-in for the download library's retry policy: a timeout and how often to retry. */
public interface RetryPolicy {

    /** Connect and read timeout in milliseconds. */
    int getCurrentTimeout();

    /** How many more attempts follow a failed one (network errors only). */
    int getMaxRetries();
}
