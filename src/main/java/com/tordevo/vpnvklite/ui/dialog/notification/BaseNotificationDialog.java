/*
 * Base dialog for notifications. onCreate reads the text argument, onCreateView inflates the
 * shared layout and binds its four icons, its root and its line container, and setText appends
 * lines to that container. The order matters, because containerLines exists only once onCreateView
 * has bound it. show tags the dialog with its class name, which is how callers find it again with
 * findFragmentByTag.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.R;

/**
 * Parent of the notification dialogs. Subclasses pick the icons and background after
 * super.onCreateView and show the "argText" argument with setText.
 */
public class BaseNotificationDialog extends DialogFragment {

    @BindView(R.id.notificationTopIcon)
    ImageView notificationTopIcon;
    @BindView(R.id.notificationLeftIcon)
    ImageView notificationLeftIcon;
    @BindView(R.id.notificationRightIcon)
    ImageView notificationRightIcon;
    @BindView(R.id.notificationBottomIcon)
    ImageView notificationBottomIcon;
    @BindView(R.id.notificationRoot)
    LinearLayout notificationRoot;
    @BindView(R.id.linesContainer)
    LinearLayout containerLines;

    /**
     * Null when the dialog was created without arguments; this class only stores the value and
     * never shows it on its own.
     */
    String text;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 as the theme lets the dialog pick its default theme while the title bar is
        // dropped.
        setStyle(STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            text = getArguments().getString("argText");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_notification, container, false);
        // Bound to the inflated root, so every @BindView field is set from this point on.
        ButterKnife.bind(this, root);
        // The layout draws its own background, so the window behind it stays clear.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return root;
    }

    /**
     * Adds the text as a white line.
     */
    protected void setText(String text) {
        setText(text, Color.WHITE);
    }

    /**
     * Adds the text as a line in the given colour.
     */
    protected void setText(String text, int titleColour) {
        // Each call adds another TextView, so two calls give two lines; a call before onCreateView
        // fails, because containerLines is still null.
        TextView line = new TextView(containerLines.getContext());
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        line.setTextColor(titleColour);
        line.setText(text);
        containerLines.addView(line);
    }

    /**
     * Tagged with the class name.
     */
    public void show(FragmentManager manager) {
        // The tag is getSimpleName, for example SuccessNotificationDialog, so two dialogs of the
        // same class share one tag.
        show(manager, getClass().getSimpleName());
    }
}
