// Stand-in for Stripe's old 4.x CardInputWidget (com.stripe.android.view.CardInputWidget): one row
// with three text fields, card number, expiry (MM/YY) and CVC, which a user or a test fills.
// getCard() gives the card only when all three are valid, else null. Written from this app's calls.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout
{
    public interface CardInputListener
    {
        // focusField is "card_number", "expiry_date" or "cvc"
        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private final EditText cardNumberEditText;
    private final EditText expiryDateEditText;
    private final EditText cvcEditText;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context)
    {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CardInputWidget(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // These are plain fields that only cap the length. Stripe's widget spaces the card number
        // and puts in the expiry's slash as the user types; nothing here reformats the text.
        cardNumberEditText = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 23, 3f, "card_number");
        expiryDateEditText = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 7, 1.3f, "expiry_date");
        cvcEditText = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 4, 1f, "cvc");

        cardNumberEditText.addTextChangedListener(new Watcher()
        {
            @Override
            void changed()
            {
                if (cardInputListener != null && new Card(cardNumberEditText.getText().toString(), null, null, null).validateNumber())
                    cardInputListener.onCardComplete();
            }
        });
        expiryDateEditText.addTextChangedListener(new Watcher()
        {
            @Override
            void changed()
            {
                if (cardInputListener != null && expiryCard().validateExpiryDate())
                    cardInputListener.onExpirationComplete();
            }
        });
        cvcEditText.addTextChangedListener(new Watcher()
        {
            @Override
            void changed()
            {
                String cvc = cvcEditText.getText().toString().trim();
                if (cardInputListener != null && cvc.matches("[0-9]+") && cvc.length() == cvcLength())
                    cardInputListener.onCvcComplete();
            }
        });
    }

    public void setCardInputListener(CardInputListener listener)
    {
        this.cardInputListener = listener;
    }

    /** The card entered, or null while the number, expiry or CVC is missing or invalid. */
    public Card getCard()
    {
        Card expiry = expiryCard();
        Card card = new Card(cardNumberEditText.getText().toString(), expiry.getExpMonth(), expiry.getExpYear(), cvcEditText.getText().toString());
        return card.validateCard() ? card : null;
    }

    public EditText getCardNumberEditText() { return cardNumberEditText; }

    public EditText getExpiryDateEditText() { return expiryDateEditText; }

    public EditText getCvcEditText() { return cvcEditText; }

    private EditText addField(Context context, String hint, int inputType, int maxLength, float weight, final String focusField)
    {
        EditText field = new EditText(context);
        field.setId(View.generateViewId());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        field.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus && cardInputListener != null)
                    cardInputListener.onFocusChange(focusField);
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    // A card holding only the expiry typed: "MM/YY", "MMYY" or "MM/YYYY" (month and year null if unreadable).
    private Card expiryCard()
    {
        String text = expiryDateEditText.getText().toString().trim();
        Integer month = null;
        Integer year = null;
        // This accepts more forms than Stripe's expiry field, which holds only MM/YY. Here "MMYY"
        // and a four-digit year such as "12/2030" are read too.
        String[] parts = text.contains("/") ? text.split("/", 2) : (text.length() == 4 ? new String[] { text.substring(0, 2), text.substring(2) } : new String[0]);
        if (parts.length == 2 && parts[0].trim().matches("[0-9]{1,2}") && parts[1].trim().matches("[0-9]{2}|[0-9]{4}"))
        {
            month = Integer.valueOf(parts[0].trim());
            int y = Integer.parseInt(parts[1].trim());
            year = parts[1].trim().length() == 2 ? 2000 + y : y;
        }
        return new Card(null, month, year, null);
    }

    private int cvcLength()
    {
        return "American Express".equals(new Card(cardNumberEditText.getText().toString(), null, null, null).getBrand()) ? 4 : 3;
    }

    private abstract static class Watcher implements TextWatcher
    {
        abstract void changed();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) { changed(); }
    }
}
