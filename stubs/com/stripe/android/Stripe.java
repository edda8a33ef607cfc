// Stand-in for Stripe's old 4.x Android client (com.stripe.android.Stripe): turns a card into a
// one-time token. Written from this app's calls. Billing rule: no card is charged here, so every
// valid card is declined unless test code sets Stripe.paymentsSucceed; then the token gets a
// generated id ("tok_" + random). The answer comes on the main thread, after the call returns.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe
{
    /** False: cards are declined. Only test code sets it true, so that tokens are made. */
    public static boolean paymentsSucceed = false;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey)
    {
        this.publishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback)
    {
        final Exception error;
        final Token token;
        if (card == null)
        {
            error = new Exception("Your card details are missing");
            token = null;
        }
        else if (!card.validateNumber())
        {
            error = new Exception("Your card's number is invalid");
            token = null;
        }
        else if (!card.validateExpiryDate())
        {
            error = new Exception("Your card's expiration date is invalid");
            token = null;
        }
        else if (!card.validateCVC())
        {
            error = new Exception("Your card's security code is invalid");
            token = null;
        }
        else if (!paymentsSucceed)
        {
            error = new Exception("Your card was declined");
            token = null;
        }
        else
        {
            error = null;
            token = new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), card);
        }
        Log.i("Stripe", "createToken (key [" + publishableKey + "]) -> " + (token != null ? token.getId() : error.getMessage()));
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (token != null)
                    callback.onSuccess(token);
                else
                    callback.onError(error);
            }
        });
    }
}
