package com.calnovo.customer.payments;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.calnovo.customer.R;

import java.util.regex.Pattern;

/**
 * Card brands the payment screens recognise, each with its number prefix pattern, number lengths,
 * security-code length and name, the positions where the number is split into groups, and its
 * logo. UNKNOWN covers any other number.
 */
public enum CardType {

    VISA("^4\\d*", R.drawable.ic_visa, 16, 16, 3, R.string.cvv, new int[]{4, 8, 12}),
    MAESTRO("^(5018|5020|5038|5043|5[6-9]|6020|6304|6703|6759|676[1-3])\\d*", R.drawable.ic_maestro,
            12, 19, 3, R.string.cvc, new int[]{4, 8, 12}),
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[0-1]|2720)\\d*", R.drawable.ic_mastercard,
            16, 16, 3, R.string.cvc, new int[]{4, 8, 12}),
    RUPAY("^(508[5-9]|60(69|70|8[0-9]|9[0-9])|65[23]|81|82)\\d*", R.drawable.ic_rupay,
            16, 16, 3, R.string.cvv, new int[]{4, 8, 12}),
    AMEX("^3[47]\\d*", R.drawable.ic_amex, 15, 15, 4, R.string.cid, new int[]{4, 10}),
    DINERS("^(36|38|30[0-5])\\d*", R.drawable.ic_diners_club, 14, 14, 3, R.string.cvv, new int[]{4, 10}),
    UNKNOWN("\\d+", 0, 12, 19, 3, R.string.cvv, new int[]{4, 8, 12});

    private final Pattern pattern;
    @DrawableRes
    private final int frontResource;
    private final int minCardLength;
    private final int maxCardLength;
    private final int securityCodeLength;
    @StringRes
    private final int securityCodeName;
    private final int[] spaceIndices;

    CardType(String regex, @DrawableRes int frontResource, int minCardLength, int maxCardLength,
             int securityCodeLength, @StringRes int securityCodeName, int[] spaceIndices) {
        this.pattern = Pattern.compile(regex);
        this.frontResource = frontResource;
        this.minCardLength = minCardLength;
        this.maxCardLength = maxCardLength;
        this.securityCodeLength = securityCodeLength;
        this.securityCodeName = securityCodeName;
        this.spaceIndices = spaceIndices;
    }

    /**
     * The brand whose prefix the (possibly partial) number starts with; UNKNOWN for an empty or
     * unrecognised number.
     */
    public static CardType forCardNumber(String cardNumber) {
        if (!TextUtils.isEmpty(cardNumber)) {
            for (CardType cardType : values()) {
                if (cardType != UNKNOWN && cardType.pattern.matcher(cardNumber).matches()) {
                    return cardType;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The brand of a stored card as the server names it ("VISA", "MASTERCARD"...), ignoring case;
     * UNKNOWN for any other name.
     */
    public static CardType forCardName(String cardBrand) {
        for (CardType cardType : values()) {
            if (cardType.name().equalsIgnoreCase(cardBrand)) {
                return cardType;
            }
        }
        return UNKNOWN;
    }

    /**
     * The Luhn checksum: doubling every second digit from the right, the digit sum must be a
     * multiple of 10. A number with a non-digit fails.
     */
    public static boolean isLuhnValid(String cardNumber) {
        int sum = 0;
        boolean doubled = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int digit = cardNumber.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * 0 for UNKNOWN, which has no logo.
     */
    @DrawableRes
    public int getFrontResource() {
        return frontResource;
    }

    public int getMinCardLength() {
        return minCardLength;
    }

    public int getMaxCardLength() {
        return maxCardLength;
    }

    public int getSecurityCodeLength() {
        return securityCodeLength;
    }

    @StringRes
    public int getSecurityCodeName() {
        return securityCodeName;
    }

    public int[] getSpaceIndices() {
        return spaceIndices;
    }
}
