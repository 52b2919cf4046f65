/*
 * Puts one fragment into R.id.container in a single transaction.
 */
package com.tordevo.vpnvklite.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.tordevo.vpnvklite.R;

/**
 * Swaps the fragment shown in R.id.container. The fragment is tagged with its simple class name,
 * so it can be found again with findFragmentByTag.
 */
public class FragmentUtil {

    /**
     * Commits allowing state loss, because delayed callbacks may call this after onSaveInstanceState.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace removes every fragment now in the container; two fragments of the same class
        // would share one tag.
        transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            // With a null name, back pops this transaction and brings back the previous fragment.
            transaction.addToBackStack(null);
        }
        // The commit runs asynchronously, so findFragmentByTag returns null until the main thread
        // has executed it.
        transaction.commitAllowingStateLoss();
    }
}
