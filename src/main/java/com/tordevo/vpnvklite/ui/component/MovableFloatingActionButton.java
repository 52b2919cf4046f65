/*
 * Turns the floating button into one the user can drag. On press, onTouchEvent records both the
 * finger position and the view position; once the finger passes the touch slop, the view follows
 * the finger's offset; on release it either calls the moved listener or performs a normal click.
 * The drag state lives in the five fields, is reset on every press, and is also reset on cancel.
 */
package com.tordevo.vpnvklite.ui.component;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;

/**
 * Floating button the user can drag inside its parent. A tap stays a click; the end of a drag is
 * reported to the listener instead.
 */
public class MovableFloatingActionButton extends FloatingActionButton {

    public interface OnButtonMovedListener {
        void onButtonMoved();
    }

    /**
     * Optional; when it is null, a finished drag is simply not reported.
     */
    private OnButtonMovedListener onButtonMovedListener;

    /**
     * Raw screen coordinates are used because the view itself moves during the drag, and
     * coordinates relative to the view would shift with it.
     */
    private float downRawX;
    private float downRawY;
    /**
     * View position at the press; each move sets the position to this value plus the finger's
     * total offset, not to a running sum.
     */
    private float startX;
    private float startY;
    private boolean moving = false;

    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnButtonMovedListener(OnButtonMovedListener onButtonMovedListener) {
        this.onButtonMovedListener = onButtonMovedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                moving = false;
                // Returning true on the press is what delivers the rest of the gesture to this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Example: with a slop of 24 px, a 10 px move keeps the touch a tap, while a 30 px
                // move starts the drag and the button jumps straight to startX + 30.
                if (!moving && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moving = true;
                }
                if (moving) {
                    float newX = startX + dx;
                    float newY = startY + dy;
                    // Kept inside the parent, within the button's own layout margins, where the menu's arcs fit on screen.
                    if (getParent() instanceof View) {
                        View parent = (View) getParent();
                        // The cast requires the parent to hand out MarginLayoutParams.
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) getLayoutParams();
                        // Example: with a parent 1080 px wide, a button 168 px wide and 48 px
                        // margins on both sides, x is held between 48 and 864.
                        newX = Math.max(margins.leftMargin, Math.min(newX, parent.getWidth() - getWidth() - margins.rightMargin));
                        newY = Math.max(margins.topMargin, Math.min(newY, parent.getHeight() - getHeight() - margins.bottomMargin));
                    }
                    setX(newX);
                    setY(newY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    moving = false;
                    if (onButtonMovedListener != null) {
                        // Runs only after a real drag, so a tap never triggers it.
                        onButtonMovedListener.onButtonMoved();
                    }
                    return true;
                }
                // A tap: the menu opens through the click listener.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the button where it stopped and calls no listener.
                moving = false;
                return true;
            default:
                // Any other action, such as a second pointer, gets the default
                // FloatingActionButton handling.
                return super.onTouchEvent(event);
        }
    }
}
