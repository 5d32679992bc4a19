// Stand-in for the OTP entry library listener in.aabhasjindal.otptextview.OTPListener (not served by
// any registry here).
package in.aabhasjindal.otptextview;

public interface OTPListener {
    /** The user typed or deleted a character. */
    void onInteractionListener();

    /** Every box is filled; otp is the typed code. */
    void onOTPComplete(String otp);
}
