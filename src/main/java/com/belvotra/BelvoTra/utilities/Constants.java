package com.belvotra.BelvoTra.utilities;

import android.graphics.Color;

/**
 * App-wide constants: the payment processor this build uses and the default colors of the views.
 */
public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS, OPENEDGE }

    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int COLOR_BLACK = Color.rgb(0, 0, 0);
    public static final int COLOR_DEFAULT_BUTTON_GRADIENT_DARK = Color.rgb(0, 82, 155);
    public static final int COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT = Color.rgb(51, 136, 214);
    public static final int LOADING_PROGRESS_COLOR = Color.rgb(0, 122, 255);
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
}
