/*
 * Wires a BlockedActivity's exit button to its onClick method and detaches it again on unbind. The
 * button is looked up in the given view, or by default in the window's decor view. Clicks go
 * through a debouncing listener, so rapid repeated taps call onClick once. unbind may run only
 * once and throws on a second call.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class BlockedActivity_ViewBinding implements Unbinder {
  private BlockedActivity target;

  private View buttonExit;

  @UiThread
  public BlockedActivity_ViewBinding(BlockedActivity target) {
    // The decor view holds the whole window content, so the button can be found without a separate
    // root view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BlockedActivity_ViewBinding(final BlockedActivity target, View source) {
    this.target = target;

    View view;
    // This throws if the layout has no view with this id; the message names the method that needed
    // it.
    view = Utils.findRequiredView(source, R.id.buttonExit, "method 'onClick'");
    buttonExit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A null target marks that unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    buttonExit.setOnClickListener(null);
    buttonExit = null;
  }
}
