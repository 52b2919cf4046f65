package com.thin.downloadmanager;

/** Stand-in for the download library's default retry policy: the stand-in manager tries each download once. */
public class DefaultRetryPolicy {
}
