/*
 * Collects a card's number, expiry, security code and cardholder name, formats and checks them
 * while the user types, and on the pay button exchanges them for a token from a remote
 * tokenization endpoint. Each field's text watcher clears that field's error styling once text is
 * entered. The number watcher also detects the card type, which then drives the number and
 * security-code length limits, the card icon and the grouping spans. The pay click validates name,
 * number, expiry and security code in that order and stops at the first failure; those checks also
 * store the expiry and code values that the request map is later built from. A background task
 * posts the map, and when a token comes back the screen returns it, with the save choice and
 * security code, to its caller as RESULT_OK.
 */
package com.calnovo.customer.payments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class LinkWalletCardActivity extends BaseCustomerActivity {

    /**
     * Serves as the fallback security-code length when no card type is known, and also as the
     * period of the expiry formatting, whose checks run only at lengths that are a multiple of 3.
     */
    private static final int DEFAULT_MAX_LENGTH = 3;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.number_et)
    private EditText numberEt;

    @InjectView(R.id.expiry_et)
    private EditText expiryEt;

    @InjectView(R.id.cvv_et)
    private EditText cvvEt;

    @InjectView(R.id.name_et)
    private EditText nameEt;

    @InjectView(R.id.number_error_tv)
    private TextView numberErrorTv;

    @InjectView(R.id.expiry_error_tv)
    private TextView expiryErrorTv;

    @InjectView(R.id.cvv_error_tv)
    private TextView cvvErrorTv;

    @InjectView(R.id.name_error_tv)
    private TextView nameErrorTv;

    @InjectView(R.id.number_view)
    private View numberView;

    @InjectView(R.id.expiry_view)
    private View expiryView;

    @InjectView(R.id.cvv_view)
    private View cvvView;

    @InjectView(R.id.name_view)
    private View nameView;

    @InjectView(R.id.card_pay_btn)
    private Button cardPayBtn;

    @InjectView(R.id.card_iv)
    private ImageView cardIv;

    @InjectView(R.id.save_card_cb)
    private CheckBox saveCardCb;

    @Inject
    private Api mApi = null;

    @Inject
    private HttpHandler httpHandler = null;

    /**
     * Card type detected from the current number text; it is null until the number watcher first
     * runs, which is why getSecurityCodeLength guards against null.
     */
    private CardType mCardType;

    String TAG = "LinkWalletCardActivity";
    /**
     * Filled by isValidExpiry as a side effect and read when the request map is built, so they are
     * current only after the pay click's validation passes.
     */
    int cardExpMonth;
    int cardExpYear;
    /**
     * Stored by isValidCvv only on success, then sent in the request and handed back in the result
     * intent.
     */
    String cardSecurityCode;

    boolean isValid = false;

    /**
     * Raw text of the number field, updated on every edit; grouping is applied with spans, so this
     * code never inserts separator characters here.
     */
    private String cardNumber = "";
    private String nameOnCard = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_wallet_card);
        mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.add_card_title));


        numberEt.addTextChangedListener(new TextWatcher() {

            private static final char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any input clears the number error; unlike the other watchers, this one does not
                // first check that the error is visible.
                if (s.length() > 0) {
                    numberErrorTv.setVisibility(View.GONE);
                    numberView.setBackgroundColor(getResources().getColor(R.color.payment_et_view_color));
                }

                // Remove spans already applied
                Object[] spans = s.getSpans(0, s.length(), SpaceSpan.class);
                // Old spans are removed before new ones are added, so that after a deletion no
                // span is left at a position that no longer matches the type's grouping.
                for (Object o : spans) {
                    s.removeSpan(o);
                }

                cardNumber = s.toString();
                final CardType newCardType = CardType.forCardNumber(s.toString());
                // Limits and labels change only when the detected type changes, so filters are not
                // replaced on every keystroke; the number is then capped at the new type's maximum
                // length and the code at its security-code length.
                if (mCardType != newCardType) {
                    mCardType = newCardType;

                    // The hint and error text use this card type's own name for its security code.
                    cvvEt.setHint(mCardType.getSecurityCodeName());
                    cvvErrorTv.setText(getString(R.string.error_cvv, getString(mCardType.getSecurityCodeName())));
                    InputFilter[] inputFilters = new InputFilter[] {
                            new InputFilter.LengthFilter(getSecurityCodeLength())
                    };
                    cvvEt.setFilters(inputFilters);
                    cvvEt.invalidate();

                    InputFilter[] filter = new InputFilter[]{new InputFilter.LengthFilter(mCardType.getMaxCardLength())};
                    numberEt.setFilters(filter);
                    numberEt.invalidate();
                }

                // The icon follows the detected type while any character is present and is hidden
                // when the field is cleared.
                if (s.length() >= 1) {
                    setCardIcon(mCardType.getFrontResource());
                } else {
                    cardIv.setVisibility(View.GONE);
                }

                addSpans(s, mCardType.getSpaceIndices());
            }
        });

        expiryEt.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restores the normal underline color only if an error was showing, so ordinary
                // typing does nothing here.
                if (s.length() > 0 && expiryErrorTv.getVisibility() == View.VISIBLE) {
                    expiryErrorTv.setVisibility(View.GONE);
                    expiryView.setBackgroundColor(getResources().getColor(R.color.payment_et_view_color));
                }

                // Remove separator char
                if (s.length() > 0 && (s.length() % DEFAULT_MAX_LENGTH) == 0) {
                    // Backspacing "12/3" leaves "12/", which has length 3 and ends in a slash, so
                    // the slash is removed as well and the text becomes "12"; that deletion
                    // re-enters this watcher, which finds length 2 and leaves the text alone.
                    final char c = s.charAt(s.length() - 1);
                    if ('/' == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }

                // Insert char where needed.
                if (s.length() > 0 && (s.length() % DEFAULT_MAX_LENGTH) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a separator we insert a slash
                    if (Character.isDigit(c) && TextUtils.split(s.toString(),
                            String.valueOf("/")).length <= 2) {
                        // Typing "123" gives length 3, a final digit and a single split piece, so
                        // a slash goes in before the last digit to make "12/3". The insert
                        // re-enters the watcher at length 4, which matches neither branch. The
                        // second check reads the current length, so after the deletion above it
                        // sees the shorter text.
                        s.insert(s.length() - 1, String.valueOf("/"));
                    }
                }
            }
        });

        cvvEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same error-reset rule as the expiry field.
                if (s.length() > 0 && cvvErrorTv.getVisibility() == View.VISIBLE) {
                    cvvErrorTv.setVisibility(View.GONE);
                    cvvView.setBackgroundColor(getResources().getColor(R.color.payment_et_view_color));
                }
            }
        });

        nameEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same error-reset rule as the expiry field.
                if (s.length() > 0 && nameErrorTv.getVisibility() == View.VISIBLE) {
                    nameErrorTv.setVisibility(View.GONE);
                    nameView.setBackgroundColor(getResources().getColor(R.color.payment_et_view_color));
                }
            }
        });

        // Only changes the button label; the checked state is read again when the tokenize task is
        // created.
        saveCardCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveCardCb.isChecked()) {
                    cardPayBtn.setText("SAVE & PAY");
                } else {
                    cardPayBtn.setText("PAY");
                }
            }
        });

        cardPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing field shows its error. The expiry and security-code
                // checks also store the values that getTokenFromDortarix reads, so the request is
                // built only after every check has passed.
                nameOnCard = nameEt.getText().toString();
                if (!ValidationUtils.isValidName(nameOnCard)) {
                    nameErrorTv.setVisibility(View.VISIBLE);
                    nameView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                    return;
                }

                // cardNumber comes from the number watcher, not directly from the field, so it is
                // the same text the card type was detected from.
                if (!isValidCard(cardNumber)) {
                    numberErrorTv.setVisibility(View.VISIBLE);
                    numberView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                    return;
                }

                if (!isValidExpiry()) {
                    expiryErrorTv.setVisibility(View.VISIBLE);
                    expiryView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                    return;
                }

                if (!isValidCvv()) {
                    cvvErrorTv.setVisibility(View.VISIBLE);
                    cvvView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                    return;
                }

                getTokenFromDortarix();
            }
        });
    }

    private void setCardIcon(int resId) {
            cardIv.setImageResource(resId);
        cardIv.setVisibility(View.VISIBLE);
    }

    /**
     * Each index is a 1-based position, and its span covers the character just before it, so index
     * 4 marks offsets 3 to 4, the fourth character. Indices past the current length are skipped,
     * so a partial number carries only the spans it has reached.
     */
    private void addSpans(Editable s, int[] spaceIndices) {
        final int inputLength = s.length();
        for (int i : spaceIndices) {
            if (i <= inputLength) {
                s.setSpan(new SpaceSpan(), i - 1, i,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Falls back to 3 while no card type has been detected.
     */
    private int getSecurityCodeLength() {
        if (mCardType == null) {
            return DEFAULT_MAX_LENGTH;
        }
        return mCardType.getSecurityCodeLength();
    }

    /**
     * Passes only when the number is non-empty, lies within the detected type's length range,
     * matches the type's pattern and passes the Luhn checksum; each step returns early on failure.
     */
    private boolean isValidCard(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber))
            return false;

        final int cardLength = cardNumber.length();

        if (cardLength < mCardType.getMinCardLength()
                || cardLength > mCardType.getMaxCardLength()) {
            return false;
        }

        final Pattern pattern = mCardType.getPattern();
        if (!pattern.matcher(cardNumber).matches()) {
            return false;
        }

        return CardType.isLuhnValid(cardNumber);
    }

    /**
     * Expects "MM/YY", so fewer than 5 characters fails at once. The two-digit year gets a "20"
     * prefix, so "07/27" gives month 7 and year 2027. A later year passes and an earlier one
     * fails; within the current year the month must not be earlier than the current month, so a
     * card expiring this month is still accepted.
     */
    private boolean isValidExpiry() {
        final String input = expiryEt.getText().toString();
        if (TextUtils.isEmpty(input) || input.length() < 5)
            return false;

        final Calendar now = Calendar.getInstance();
        final int nowYear = now.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added before comparing with the 1 to 12 month
        // the user typed.
        final int nowMonth = now.get(Calendar.MONTH) + 1;

        try {

            final String split[] = input.split("/");

                cardExpMonth = Integer.parseInt(split[0]);
                cardExpYear = Integer.parseInt("20" + split[1]);

            if (cardExpMonth < 1 || cardExpMonth > 12) {
                return false;
            }
            if (cardExpYear < nowYear) {
                return false;
            }
            if (cardExpYear > nowYear) {
                return true;
            }

            return cardExpMonth >= nowMonth;

        } catch (final Exception e) {
        }

        // Reached when parsing throws: for example, "07-27" has no slash and so no second piece,
        // and non-digits in either part also fail to parse.
        return false;
    }

    /**
     * Requires exactly the detected type's code length, not just a maximum.
     */
    private boolean isValidCvv() {
        final String input = cvvEt.getText().toString();
        if (TextUtils.isEmpty(input))
            return false;

        if (input.length() != mCardType.getSecurityCodeLength()) {
            return false;
        }

        cardSecurityCode = input;
        return true;
    }

    private String dortarixUrl ="";
   /**
    * Builds the form fields for the tokenization request from values stored during validation and
    * starts the background request; any exception while building is logged, and the screen stays
    * open.
    */
   private void getTokenFromDortarix(){
        Map<String,String> map = null;
        try{
            map = new HashMap<>();

            String cardExpMonth2 = Integer.toString(cardExpMonth);
            // The month is sent as two digits, so 7 becomes "07" while 11 stays "11"; the year
            // goes out as four digits.
            if (cardExpMonth<10){
                cardExpMonth2 ="0"+cardExpMonth2;
            }
            map.put("card_number",cardNumber);
            map.put("card_exp_year", cardExpYear+"");
            map.put("card_exp_month",cardExpMonth2);
            map.put("card_security_code",cardSecurityCode+"");
            map.put("name_on_card",nameOnCard);
            map.put("merchant_id","YOUR_MERCHANT_ID");

           // Release builds, and the DELTA flavour in any build, use the live endpoint; every
           // other build uses the sandbox endpoint.
           if (ApiConstants.BUILD_TYPE == ApiConstants.BUILD.RELEASE || ApiConstants.BUILD_FLAVOUR == ApiConstants.FLAVOUR.DELTA){
                dortarixUrl ="https://api.dortarix.in/card/tokenize";
            }else {
                dortarixUrl ="https://sandbox.dortarix.in/card/tokenize";
            }
            Log.d(TAG,"xx 1");
            // The save choice and security code travel with the task because the result intent
            // carries them back to the caller.
            new TokenizeCard(map,LinkWalletCardActivity.this,httpHandler,dortarixUrl,saveCardCb.isChecked(),cardSecurityCode).execute();
        }catch (Exception e){
            Log.d(TAG, "xx " + e.toString());
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. The activity is reached only
     * through a weak reference, so a slow request does not keep a closed screen in memory or act
     * on it after it has finished.
     */
    private static class TokenizeCard extends AsyncTask<Void, Void, JSONObject> {
        Map<String,String> object;
        HttpHandler httpHandler;
        private WeakReference<LinkWalletCardActivity> activityReference;
        String url ;
        boolean isChecked = false;
        String cvv;

        public TokenizeCard(Map<String,String> object, LinkWalletCardActivity context,HttpHandler handler,String url,boolean isChecked,String cvv) {
            this.object = object;
            this.activityReference = new WeakReference<>(context);
            this.httpHandler = handler;
            this.url = url;
            this.isChecked =isChecked;
            this.cvv =cvv;
        }

        @Override
        protected JSONObject doInBackground(Void... input) {
            // Skips the network call entirely if the screen is already gone or closing.
            LinkWalletCardActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            JSONObject jsonObject = null;
            try {
                // The response body is parsed as a JSON object, and only its "token" key is read
                // later.
                String result = httpHandler.executePostWithoutCalnovoHeader(url,object);
                jsonObject= new JSONObject(result);

            } catch (Exception ex) {
                Log.e("LinkWalletCardActivity", "Tokenize request failed", ex);
            }
            // Null when the request or JSON parsing fails. The exception is logged.
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject ) {
            super.onPostExecute(jsonObject);
            LinkWalletCardActivity activity = activityReference.get();
            // Checked again because the screen may have closed while the request ran, so no result
            // is set on a closing activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            try{
                String token ="";
                // The screen finishes with RESULT_OK only when a token arrives. Otherwise it stays
                // open and a short message is shown.
                if (jsonObject!=null && jsonObject.has("token")){
                     token = jsonObject.getString("token");
                    Intent intent = new Intent();
                    intent.putExtra("token",token);
                    // The save choice is sent as 1 or 0 rather than as a boolean.
                    intent.putExtra("save_card",isChecked?1:0);
                    intent.putExtra("cvv",cvv);
                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                } else {
                    Toast.makeText(activity, "Could not add card. Please try again.", Toast.LENGTH_LONG).show();
                }
                // Logs only whether a token arrived, never the token itself.
                Log.d("LinkWalletCardActivity"," token received :"+!token.isEmpty());
            }catch (Exception e){
            }

        }
    }
}
