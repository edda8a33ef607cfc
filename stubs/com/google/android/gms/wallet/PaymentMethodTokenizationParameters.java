// Stand-in for Google Play services' PaymentMethodTokenizationParameters
// (com.google.android.gms.wallet.PaymentMethodTokenizationParameters): which gateway makes the
// payment token, and its parameters. Written from this app's calls.
package com.google.android.gms.wallet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PaymentMethodTokenizationParameters
{
    private final int tokenizationType;
    private final Map<String, String> parameters;

    private PaymentMethodTokenizationParameters(int tokenizationType, Map<String, String> parameters)
    {
        this.tokenizationType = tokenizationType;
        this.parameters = parameters;
    }

    public int getPaymentMethodTokenizationType() { return tokenizationType; }

    /**
     * The library returns these parameters as a Bundle; this stub returns a Map, copied at build
     * time, so later builder calls do not change it.
     */
    public Map<String, String> getParameters() { return parameters; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private int tokenizationType;
        private final Map<String, String> parameters = new LinkedHashMap<String, String>();

        public Builder setPaymentMethodTokenizationType(int type)
        {
            this.tokenizationType = type;
            return this;
        }

        public Builder addParameter(String name, String value)
        {
            parameters.put(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build()
        {
            return new PaymentMethodTokenizationParameters(tokenizationType, new LinkedHashMap<String, String>(parameters));
        }
    }
}
