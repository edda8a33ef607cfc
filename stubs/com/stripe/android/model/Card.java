// Stand-in for Stripe's old 4.x Card model (com.stripe.android.model.Card): number, expiry and CVC
// with their checks (Luhn check and length for the number, an expiry not in the past, a CVC of
// the brand's length). Written from this app's calls.
package com.stripe.android.model;

import java.util.Calendar;

public class Card
{
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private final String brand;
    private final String last4;

    public Card(String number, Integer expMonth, Integer expYear, String cvc)
    {
        // Any character other than a digit, space or dash makes the number null here, so getNumber
        // gives null and the brand is "Unknown"; Stripe's Card keeps the text with its spaces and
        // dashes removed, and only its validation fails.
        this.number = digits(number);
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
        this.brand = brandOf(this.number);
        this.last4 = (this.number != null && this.number.length() >= 4) ? this.number.substring(this.number.length() - 4) : null;
    }

    // A card known only by its summary, as a token describes it (no number, no CVC).
    private Card(String brand, String last4, Integer expMonth, Integer expYear)
    {
        this.number = null;
        this.cvc = null;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.brand = brand;
        this.last4 = last4;
    }

    public static Card fromSummary(String brand, String last4, Integer expMonth, Integer expYear)
    {
        return new Card(brand, last4, expMonth, expYear);
    }

    public String getNumber() { return number; }

    public Integer getExpMonth() { return expMonth; }

    public Integer getExpYear() { return expYear; }

    public String getCVC() { return cvc; }

    public String getBrand() { return brand; }

    public String getLast4() { return last4; }

    public boolean validateCard()
    {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber()
    {
        if (number == null || !lengthFits(number))
            return false;
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--)
        {
            int d = number.charAt(i) - '0';
            if (twice)
            {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth()
    {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear()
    {
        return expYear != null && expYear >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The card is good until the end of its expiry month. */
    public boolean validateExpiryDate()
    {
        if (!validateExpMonth() || !validateExpYear())
            return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expYear > year || (expYear == year && expMonth >= month);
    }

    public boolean validateCVC()
    {
        if (cvc == null || !cvc.matches("[0-9]+"))
            return false;
        return cvc.length() == cvcLength(brand);
    }

    static int cvcLength(String brand)
    {
        return "American Express".equals(brand) ? 4 : 3;
    }

    private static boolean lengthFits(String n)
    {
        String b = brandOf(n);
        int len = n.length();
        if ("American Express".equals(b))
            return len == 15;
        if ("Diners Club".equals(b))
            return len == 14;
        if ("Visa".equals(b))
            return len == 13 || len == 16 || len == 19;
        return len == 16;
    }

    private static String digits(String s)
    {
        if (s == null)
            return null;
        String d = s.replaceAll("[\\s-]", "");
        return d.matches("[0-9]*") ? d : null;
    }

    // The card network by number prefix.
    static String brandOf(String n)
    {
        if (n == null || n.isEmpty())
            return "Unknown";
        if (n.startsWith("34") || n.startsWith("37"))
            return "American Express";
        if (n.startsWith("4"))
            return "Visa";
        if (n.length() >= 2)
        {
            int two = Integer.parseInt(n.substring(0, 2));
            if (two >= 51 && two <= 55)
                return "MasterCard";
            if (n.length() >= 4)
            {
                int four = Integer.parseInt(n.substring(0, 4));
                if (four >= 2221 && four <= 2720)
                    return "MasterCard";
                if (four == 6011)
                    return "Discover";
            }
            if (two == 65 || two == 64 || n.startsWith("622"))
                return "Discover";
            if (two == 35)
                return "JCB";
            if (two == 36 || two == 38 || (n.length() >= 3 && Integer.parseInt(n.substring(0, 3)) >= 300 && Integer.parseInt(n.substring(0, 3)) <= 305))
                return "Diners Club";
        }
        return "Unknown";
    }
}
