/*
 * Shows the first onboarding screen. onCreate sets the shared onboarding background and fills the
 * title, both greeting lines and the button label from AppManager's localized strings by key. It
 * then applies the header and action button fonts and wires the get started button to open
 * DisclaimerActivity.
 */
package com.belvotra.BelvoTra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

/**
 * First onboarding screen: shows the welcome greeting, and its get started button opens the
 * disclaimer.
 */
public class WelcomeActivity extends BaseActivity {

    /** Member Variables */
    Context context;
    TextView pageTitle;
    TextView greetingLine1;
    TextView greetingLine2;
    Button getStartedButton;

    /** Activity Overriden Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Log.i("INFO", "Inside WelcomeActivity onCreate...");

        /** Initialize Context */
        context = this;

        /** Configure Background */
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_welcome);
        // This uses the same background constant that the other onboarding screens set, so
        // changing it changes all of them together.
        relativeLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        /** Initialize Layout Elements */
        pageTitle = (TextView) findViewById(R.id.text_welcome_title);
        greetingLine1 = (TextView) findViewById(R.id.text_welcome_greeting_line_1);
        greetingLine2 = (TextView) findViewById(R.id.text_welcome_greeting_line_2);
        getStartedButton = (Button) findViewById(R.id.button_welcome_get_started);

        /** Populate Fields with Appropriate Content */
        pageTitle.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_WELCOME"));
        greetingLine1.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GREETING_LINE_1"));
        greetingLine2.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GREETING_LINE_2"));
        getStartedButton.setText(AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GET_STARTED"));

        /** Configure Get Started Button Action */
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed GET STARTED!");

                /** Play click sound effect */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Nothing is stored or checked here, and the disclaimer is started on every tap.
                Intent intent = new Intent(context, DisclaimerActivity.class);
                startActivity(intent);
            }
        });

        /** Configure Fonts */
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
        // Only the title gets the header font and only the get started button gets the action
        // button font; the greeting lines keep the font they already have.
        AppManager.getInstance().configureActionButtonFont(this, getStartedButton);
    }
}
