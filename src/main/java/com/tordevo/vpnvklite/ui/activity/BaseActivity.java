/*
 * Gives the app's secondary activities one shared runtime check for external-storage write
 * permission.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Parent of the app's secondary activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Same check as BaseFragment.checkReadWritePermissions; public because the settings fragment
     * calls it on its activity.
     */
    public boolean checkReadWritePermissions() {
        // Below API 23 permissions are granted at install, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        // Returns true only when WRITE_EXTERNAL_STORAGE is granted; a denied or never-requested
        // permission gives false, and this method never asks the user for it.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
