package com.tordevo.vpnvklite;

import android.view.View;

import com.tordevo.vpnvklite.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonYes).getVisibility());
        activity.findViewById(R.id.buttonYes).performClick();
        idle();
        advance(2000);
        System.out.println("SETTINGS " + VpnApp.getInstance().getProxySettings().toJson());
        System.out.println("REQ " + stubserver.StubServer.requests());
    }
}
