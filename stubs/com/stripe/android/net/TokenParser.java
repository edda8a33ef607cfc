// Stand-in for Stripe's old 4.x TokenParser (com.stripe.android.net.TokenParser): a token from its
// JSON (id, and the card's brand, last4 and expiry when given). Written from this app's calls.
package com.stripe.android.net;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser
{
    private TokenParser() {}

    public static Token parseToken(String json) throws JSONException
    {
        if (json == null)
            throw new JSONException("No token JSON");
        JSONObject object = new JSONObject(json);
        String id = object.getString("id");
        Card card = null;
        JSONObject cardJson = object.optJSONObject("card");
        if (cardJson != null)
        {
            Integer expMonth = cardJson.has("exp_month") ? Integer.valueOf(cardJson.optInt("exp_month")) : null;
            Integer expYear = cardJson.has("exp_year") ? Integer.valueOf(cardJson.optInt("exp_year")) : null;
            card = Card.fromSummary(cardJson.optString("brand", "Unknown"), cardJson.optString("last4", null), expMonth, expYear);
        }
        return new Token(id, card);
    }
}
