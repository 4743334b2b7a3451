package com.dalvera.jsfy.mobilehospital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dalvera.jsfy.mobilehospital.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.webkit.WebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(R.id.wv_main);
        System.out.println("URL " + shadowOf(w).getLastLoadedUrl());
    }
}
