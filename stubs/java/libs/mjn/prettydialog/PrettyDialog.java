package libs.mjn.prettydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pretty dialog: a plain Dialog built in code as a vertical LinearLayout holding
 * an icon ImageView, a title TextView, a message TextView and one Button per addButton call, in
 * that order. Colours are passed as colour resource ids.
 */
public class PrettyDialog extends Dialog {

    private final LinearLayout content;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;

    public PrettyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = dp(16);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        content.addView(iconView, new LinearLayout.LayoutParams(dp(64), dp(64)));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setVisibility(View.GONE);
        content.addView(titleView, matchWidth());

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16);
        messageView.setVisibility(View.GONE);
        content.addView(messageView, matchWidth());

        setContentView(content);
        // As wide as the screen allows, so that the title, message and buttons are not cut
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public PrettyDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    /** icon is a drawable resource id, iconTint a colour resource id; both may be null. */
    public PrettyDialog setIcon(Integer icon, Integer iconTint, final PrettyDialogCallback callback) {
        if (icon == null) {
            iconView.setVisibility(View.GONE);
            return this;
        }
        iconView.setImageResource(icon);
        if (iconTint != null) {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), iconTint));
        } else {
            iconView.clearColorFilter();
        }
        iconView.setOnClickListener(callback == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick();
            }
        });
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    public PrettyDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    /** textColorResId and backgroundColorResId are colour resource ids; null keeps the default. */
    public PrettyDialog addButton(String text, Integer textColorResId, Integer backgroundColorResId,
            final PrettyDialogCallback callback) {
        Button button = new Button(getContext());
        button.setText(text);
        if (textColorResId != null) {
            button.setTextColor(ContextCompat.getColor(getContext(), textColorResId));
        }
        if (backgroundColorResId != null) {
            button.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColorResId));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick();
                }
            }
        });
        LinearLayout.LayoutParams params = matchWidth();
        params.topMargin = dp(8);
        content.addView(button, params);
        return this;
    }

    private LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
