/*
 * Shows the app icon as the screen's only view, built in code; onCreate takes nothing from the
 * launching intent, including a deep link.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.v2.R;

/**
 * The app's entry screen, also opened by the music notification with a deep link as its data.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.icon);
        setContentView(logo);
    }
}
