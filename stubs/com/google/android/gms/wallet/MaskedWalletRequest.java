// Stand-in for Google Play services' MaskedWalletRequest (com.google.android.gms.wallet.MaskedWalletRequest):
// what the buy button asks the wallet for. Written from this app's calls.
package com.google.android.gms.wallet;

/**
 * The library's request also takes a cart and further wallet options through its builder; this
 * stub keeps only the six settings below.
 */
public final class MaskedWalletRequest
{
    private PaymentMethodTokenizationParameters tokenizationParameters;
    private String merchantName;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    private MaskedWalletRequest() {}

    public PaymentMethodTokenizationParameters getPaymentMethodTokenizationParameters() { return tokenizationParameters; }

    public String getMerchantName() { return merchantName; }

    public String getEstimatedTotalPrice() { return estimatedTotalPrice; }

    public String getCurrencyCode() { return currencyCode; }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return "MaskedWalletRequest{merchant=" + merchantName + ", total=" + estimatedTotalPrice + " " + currencyCode + "}";
    }

    public static final class Builder
    {
        private final MaskedWalletRequest request = new MaskedWalletRequest();

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters)
        {
            request.tokenizationParameters = parameters;
            return this;
        }

        public Builder setMerchantName(String merchantName)
        {
            request.merchantName = merchantName;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required)
        {
            request.shippingAddressRequired = required;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required)
        {
            request.phoneNumberRequired = required;
            return this;
        }

        public Builder setEstimatedTotalPrice(String price)
        {
            request.estimatedTotalPrice = price;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode)
        {
            request.currencyCode = currencyCode;
            return this;
        }

        public MaskedWalletRequest build()
        {
            return request;
        }
    }
}
