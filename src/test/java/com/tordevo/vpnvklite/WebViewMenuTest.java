/*
 * Exercises the floating menu and the web view's touch handling on the screen that openWebView
 * returns. Gestures are synthetic touch sequences sent to the menu button or the touch
 * interceptor; a move is only added for a non-zero offset, so an offset of zero is a tap. The menu
 * itself and its start and end angles are read from private fields by reflection, so renaming
 * those fields breaks these tests. The address-bar helpers open the url dialog from the menu, type
 * into its first EditText and press a button, and opened reports the URL handed to OpenUrlActivity
 * through its static urlToOpen.
 */
package com.tordevo.vpnvklite;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;
import com.tordevo.vpnvklite.ui.activity.PhotoActivity;
import com.tordevo.vpnvklite.ui.activity.SupportActivity;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebViewMenuTest extends AppTest {
    private WebViewFragment f;
    private WebView web;
    private FloatingActionMenu menu;

    @Before
    public void openScreen() {
        // urlToOpen is static and outlives each test, so it is cleared first; otherwise opened and
        // tapRules could read a URL left by an earlier test.
        OpenUrlActivity.urlToOpen = null;
        f = openWebView();
        web = f.getView().findViewById(R.id.webView);
        menu = ReflectionHelpers.getField(f, "menu");
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Dispatch is synchronous, so the event can be recycled as soon as the view has handled
        // it.
        e.recycle();
    }

    private static void gesture(View v, float dx, float dy) {
        // Every gesture starts at (10,10) in the view's own coordinates; the ±2000 offsets the
        // tests use go well past the window's size and push the button into a corner.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        if (dx != 0 || dy != 0) touch(v, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(v, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
        idle();
    }

    private View button() {
        return f.getView().findViewById(R.id.buttonMenu);
    }

    private void menuItem(String tag) {
        for (FloatingActionMenu.Item item : menu.getSubActionItems()) {
            // Every item with a matching tag is clicked, and an unknown tag clicks nothing without
            // failing, so a wrong tag only shows up in later assertions.
            if (tag.equals(item.view.getTag())) item.view.performClick();
        }
        idle();
    }

    private static Intent nextStarted() {
        // Each call pops one started activity from the application's queue, so a call before an
        // action drains leftovers and the call after it sees only what that action started.
        return shadowOf((Application) VpnApp.getInstance()).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private AlertDialog addressBar(String text, int button) {
        menuItem("vpnlite://url");
        // Assumes the latest dialog is the one the url item just opened.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(d.getWindow().getDecorView()).setText(text);
        d.getButton(button).performClick();
        idle();
        return d;
    }

    private String opened(String typed) {
        // Drained first so that an earlier start is not mistaken for this one.
        nextStarted();
        addressBar(typed, DialogInterface.BUTTON_POSITIVE);
        Intent i = nextStarted();
        // Null both when nothing started and when something other than OpenUrlActivity did.
        return i != null && i.getComponent().getClassName().equals(OpenUrlActivity.class.getName()) ? OpenUrlActivity.urlToOpen : null;
    }

    private int[] angles() {
        // Returned as {startAngle, endAngle}, read straight from the menu's private fields.
        return new int[]{ReflectionHelpers.getField(menu, "startAngle"), ReflectionHelpers.getField(menu, "endAngle")};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu lays its buttons out along a real Path
    public void menuTapOpensAndSubButtonsAct() {
        gesture(button(), 0, 0);
        assertTrue(menu.isOpen());
        View content = f.getActivity().findViewById(android.R.id.content);
        for (FloatingActionMenu.Item item : menu.getSubActionItems()) {
            // Right after opening from the starting spot, every button's whole rectangle must lie
            // inside the content view.
            assertTrue(item.view.getTag() + " inside the window", item.x >= 0 && item.y >= 0
                    && item.x + item.width <= content.getWidth() && item.y + item.height <= content.getHeight());
        }
        // The button is dragged to each side in turn (left, down, right, up); the tap before each
        // drag closes the open menu and the tap after it reopens it at the new spot.
        for (float[] drag : new float[][]{{-2000, 0}, {0, 2000}, {2000, 0}, {0, -2000}}) {
            gesture(button(), 0, 0);
            gesture(button(), drag[0], drag[1]);
            gesture(button(), 0, 0);
            assertTrue(menu.isOpen());
            for (FloatingActionMenu.Item item : menu.getSubActionItems()) {
                // After a drag only each button's centre must stay inside the window, a looser
                // rule than the full rectangle checked above.
                int x = item.x + item.width / 2, y = item.y + item.height / 2;
                assertTrue(item.view.getTag() + " centre " + x + "," + y + " inside the window", x >= 0 && y >= 0
                        && x <= content.getWidth() && y <= content.getHeight());
            }
        }
        menuItem("vpnlite://settings");
        assertEquals(NewSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening settings also closes the menu.
        assertFalse(menu.isOpen());
        menuItem("vpnlite://support");
        ShadowActivity.IntentForResult support = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        assertEquals(SupportActivity.class.getName(), support.intent.getComponent().getClassName());
        // Support is started for a result with request code 565, through the fragment's activity
        // rather than the application.
        assertEquals(565, support.requestCode);
        // Scrolled down first so that the up item has something to undo.
        web.scrollTo(0, 300);
        menuItem("vpnlite://up");
        assertEquals(0, web.getScrollY());
        menuItem("vpnlite://refresh");
        // Exactly one reload is expected, so refresh must not reload twice.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menuItem("vpnlite://url");
        AlertDialog bar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(bar.isShowing());
        // The address bar comes prefilled with the web view's current URL.
        assertEquals(web.getUrl(), edit(bar.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void draggingButtonTurnsMenuArc() {
        // The untouched button gives an arc from 80 to 190 degrees; a drag toward the top left
        // turns it to 100 and -10, so the start angle may exceed the end angle and the arc's
        // direction is part of what is checked.
        assertArrayEquals(new int[]{80, 190}, angles());
        gesture(button(), -2000, -2000);
        assertFalse("a drag is no tap", menu.isOpen());
        assertArrayEquals(new int[]{100, -10}, angles());
    }

    @Test
    public void menuArcPerScreenQuarter() {
        // Each drag starts where the previous one left the button: top left, then down to bottom
        // left, up and right to top right, and down to bottom right; top right gives the same arc
        // as the untouched button.
        gesture(button(), -2000, -2000);
        gesture(button(), 0, 2000);
        assertArrayEquals("bottom left", new int[]{250, 360}, angles());
        gesture(button(), 2000, -2000);
        assertArrayEquals("top right", new int[]{80, 190}, angles());
        gesture(button(), 0, 2000);
        assertArrayEquals("bottom right", new int[]{280, 170}, angles());
    }

    @Test
    public void addressBarOpensNormalisedUrl() {
        // A bare vk.com address gains https and the m. host.
        assertEquals("https://m.vk.com/id1002", opened("vk.com/id1002"));
    }

    @Test
    public void addressBarRules() {
        // Full URLs pass unchanged, even when vk.com appears only in the query, and a bare outside
        // host only gains https.
        assertEquals("https://m.vk.com/feed", opened("https://m.vk.com/feed"));
        assertEquals("http://example.org/a?b=vk.com", opened("http://example.org/a?b=vk.com"));
        assertEquals("https://example.org", opened("example.org"));

        // Empty input closes the dialog and starts nothing.
        AlertDialog d = addressBar("", DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertNull(nextStarted());

        // Text that is no URL starts nothing and shows an ErrorNotificationDialog through the
        // activity's fragment manager.
        addressBar("not a url", DialogInterface.BUTTON_POSITIVE);
        assertNull(nextStarted());
        assertNotNull(f.getActivity().getFragmentManager().findFragmentByTag(ErrorNotificationDialog.class.getSimpleName()));

        // The neutral button copies the typed text to the clipboard and shows the R.string.copied
        // toast.
        addressBar("https://m.vk.com/id1", DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager cb = (ClipboardManager) VpnApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.vk.com/id1", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(VpnApp.getInstance().getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    private Intent tap(int type, String url, float drag) {
        // The shadow is told what a hit test returns, so the touch handling sees that type and URL
        // without any real page.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        nextStarted();
        // Gestures go to the touchInterceptor view, with a horizontal drag when drag is non-zero.
        gesture(f.getView().findViewById(R.id.touchInterceptor), drag, 0);
        return nextStarted();
    }

    @Test
    public void tapOnPhotoOpensViewer() {
        Intent i = tap(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://pp.userapi.com/c1/ava.jpg", 0);
        assertEquals(PhotoActivity.class.getName(), i.getComponent().getClassName());
        // The viewer receives the photo URL in extraUrl.
        assertEquals("https://pp.userapi.com/c1/ava.jpg", i.getStringExtra("extraUrl"));
    }

    @Test
    public void tapRules() {
        int link = WebView.HitTestResult.SRC_ANCHOR_TYPE;
        // An away.php link goes to OpenUrlActivity as it is, still encoded, not unwrapped to its
        // target.
        String away = "https://m.vk.com/away.php?to=https%3A%2F%2Fexample.org";
        assertEquals(OpenUrlActivity.class.getName(), tap(link, away, 0).getComponent().getClassName());
        assertEquals(away, OpenUrlActivity.urlToOpen);
        assertNotNull("outside link", tap(link, "https://example.org/page", 0));
        assertEquals("https://example.org/page", OpenUrlActivity.urlToOpen);
        // Only plain anchors leave the page: a vk link stays put, a pp.userapi.com anchor opens
        // the viewer only for .jpg, and image or image-in-anchor hits start nothing.
        assertNull("vk link stays in the page", tap(link, "https://m.vk.com/id1002", 0));
        assertNull("photo that is no jpg", tap(link, "https://pp.userapi.com/c1/ava.png", 0));
        assertNull("jpg that is no link", tap(WebView.HitTestResult.IMAGE_TYPE, "https://pp.userapi.com/c1/ava.jpg", 0));
        assertNull("image in an outside link", tap(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.org/a.jpg", 0));
        // A 200 pixel drag across an outside link counts as no tap, so nothing opens.
        assertNull("drag over a link", tap(link, "https://example.org/page", 200));
    }
}
