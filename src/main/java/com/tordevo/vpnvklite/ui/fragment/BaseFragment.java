/*
 * Base class for the app's fragments that shows error, information and success notification
 * dialogs and checks runtime permissions. Each message method first checks that the fragment is
 * still attached; the resource-id versions resolve the string and then delegate to the String
 * versions. The permission checks return true without looking on API levels below 23.
 */
package com.tordevo.vpnvklite.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.InformationNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;

/**
 * Parent of any fragment
 */
public class BaseFragment extends Fragment {

    protected void showErrorMessage(String message) {
        if (isAttached()) {
            // The dialog goes to the child fragment manager, so it belongs to this fragment rather
            // than to the activity.
            ErrorNotificationDialog.newInstance(message).show(getChildFragmentManager());
        }
    }

    protected void showErrorMessage(int resId) {
        if (isAttached()) {
            // getString needs an attached fragment, so the check runs before the lookup as well as
            // inside the delegate.
            showErrorMessage(getString(resId));
        }
    }

    protected void showInfoMessage(String message) {
        if (isAttached()) {
            InformationNotificationDialog.newInstance(message).show(getChildFragmentManager());
        }
    }

    protected void showInfoMessage(int resId) {
        if (isAttached()) {
            showInfoMessage(getString(resId));
        }
    }

    protected void showSuccessMessage(String message) {
        if (isAttached()) {
            SuccessNotificationDialog.newInstance(message).show(getChildFragmentManager());
        }
    }

    protected void showSuccessMessage(int resId) {
        if (isAttached()) {
            showSuccessMessage(getString(resId));
        }
    }

    protected boolean checkReadWritePermissions() {
        if (!needPermissions()) return true;

        // On API 23 and above, the result depends on whether the storage-write permission is
        // granted.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean checkCameraPermissions() {
        if (!needPermissions()) return true;

        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean needPermissions() {
        // API 23 is the first level with runtime permissions; the check methods return true below
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    protected boolean isAttached() {
        // A finishing activity is still returned by getActivity, so finishing is checked
        // separately. isAdded confirms the fragment is currently added to its activity.
        return getActivity() != null && !getActivity().isFinishing() && isAdded();
    }

}
