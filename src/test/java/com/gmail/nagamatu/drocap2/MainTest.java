package com.gmail.nagamatu.drocap2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void launchShowsShakeScreenWithServiceAndInfoOnce() {
        Application app = RuntimeEnvironment.getApplication();
        DrocapService service = Robolectric.setupService(DrocapService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrocapService.class), service.onBind(null));

        ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
        ShadowLooper.idleMainLooper();
        main m = c.get();
        assertFalse(m.isFinishing());
        assertTrue(m.findViewById(R.id.Capture).isEnabled());
        TextView shown = (TextView)m.findViewById(m.findViewById(R.id.message0).getVisibility()
                == View.VISIBLE ? R.id.message0 : R.id.message1);
        assertEquals("ShakeTrig", shown.getText().toString());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(service.getFileStreamPath("tick1.ogg").exists());

        info.dismiss();
        Robolectric.buildActivity(main.class).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
