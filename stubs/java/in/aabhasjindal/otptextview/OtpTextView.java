// Stand-in for the OTP entry view in.aabhasjindal.otptextview.OtpTextView (not served by any registry
// here): a digit-only EditText of fixed length (android:maxLength, default 4) that reports each edit
// and the complete code to its OTPListener, and can show an error state.
package in.aabhasjindal.otptextview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

public class OtpTextView extends AppCompatEditText {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int length;
    private final ColorStateList normalTextColor;
    private OTPListener otpListener;

    public OtpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        length = attrs == null ? 4 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 4);
        normalTextColor = getTextColors();
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setLetterSpacing(1f);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (otpListener == null) {
                    return;
                }
                otpListener.onInteractionListener();
                if (s.length() == length) {
                    otpListener.onOTPComplete(s.toString());
                }
            }
        });
    }

    public void setOtpListener(OTPListener otpListener) {
        this.otpListener = otpListener;
    }

    public String getOTP() {
        return getText() == null ? "" : getText().toString();
    }

    /** Fills the boxes, e.g. with a code read from an SMS; a full code reaches onOTPComplete. */
    public void setOTP(String otp) {
        setText(otp);
        setSelection(getText().length());
    }

    public void showError() {
        setTextColor(Color.RED);
    }

    public void resetError() {
        setTextColor(normalTextColor);
    }

    public void requestFocusOTP() {
        requestFocus();
        setSelection(getText().length());
    }
}
