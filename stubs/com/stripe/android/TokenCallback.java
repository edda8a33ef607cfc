// Stand-in for Stripe's old 4.x Android TokenCallback (com.stripe.android.TokenCallback): the answer
// to Stripe.createToken. Written from this app's calls.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback
{
    void onError(Exception error);

    void onSuccess(Token token);
}
