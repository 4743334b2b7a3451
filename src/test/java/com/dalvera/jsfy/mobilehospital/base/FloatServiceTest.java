/*
 * Checks that creating FloatService under Robolectric adds exactly one window. That window must be
 * a FloatView, 150 by 150, that does not take touches. The test reads the window list from the
 * shadow of the application's WindowManager.
 */
package com.dalvera.jsfy.mobilehospital.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.dalvera.jsfy.mobilehospital.utils.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {

    @Test
    public void startedServiceAddsUntouchableFloatWindow() {
        // Only onCreate runs here, so the test requires the window to be added at creation rather
        // than on a start command.
        Robolectric.buildService(FloatService.class).create();
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(manager)).getViews();
        assertEquals(1, views.size());
        assertTrue(views.get(0) instanceof FloatView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(150, params.width);
        assertEquals(150, params.height);
        // FLAG_NOT_TOUCHABLE lets touches pass through the floating window to whatever lies
        // beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }
}
