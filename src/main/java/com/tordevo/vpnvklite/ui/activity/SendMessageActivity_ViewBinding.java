/*
 * Binds SendMessageActivity's view fields and its reply click handler to the views of a layout,
 * and undoes both in unbind. The one-argument constructor searches the activity's decor view; the
 * two-argument one looks up each id and throws, naming the field, if a view is missing or has the
 * wrong type. unbind works once, and a second call throws IllegalStateException.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class SendMessageActivity_ViewBinding implements Unbinder {

    /**
     * Set until unbind; null afterwards marks the bindings as cleared.
     */
    private SendMessageActivity target;

    /**
     * Kept separately because unbind nulls target.buttonReply first but still needs this view to
     * remove its click listener.
     */
    private View buttonReplyView;

    @UiThread
    public SendMessageActivity_ViewBinding(SendMessageActivity target) {
        // The decor view is the root of the whole window, so this constructor finds the views only
        // after setContentView has run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SendMessageActivity_ViewBinding(final SendMessageActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.buttonReply, "field 'buttonReply' and method 'onReplyClick'");
        target.buttonReply = Utils.castView(view, R.id.buttonReply, "field 'buttonReply'", Button.class);
        this.buttonReplyView = view;
        // A debouncing listener drops a second click that arrives before the first has been
        // handled, so a fast double tap calls onReplyClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReplyClick();
            }
        });
        target.editTextMessage = Utils.findRequiredViewAsType(source, R.id.editTextMessage, "field 'editTextMessage'", EditText.class);
        target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");
        target.main = Utils.findRequiredView(source, R.id.main, "field 'main'");
        target.inputLayout = Utils.findRequiredViewAsType(source, R.id.layoutInput, "field 'inputLayout'", TextInputLayout.class);
        target.messageInContainer = Utils.findRequiredView(source, R.id.messageInContainer, "field 'messageInContainer'");
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.photo = Utils.findRequiredViewAsType(source, R.id.photo, "field 'photo'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        SendMessageActivity target = this.target;
        // Guards against a double unbind, which would otherwise fail on the nulled buttonReplyView
        // below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.buttonReply = null;
        target.editTextMessage = null;
        target.loading = null;
        target.main = null;
        target.inputLayout = null;
        target.messageInContainer = null;
        target.text = null;
        target.name = null;
        target.photo = null;

        // Detaching the listener stops a later click from calling into the activity after its
        // fields are nulled.
        this.buttonReplyView.setOnClickListener(null);
        this.buttonReplyView = null;
    }
}
