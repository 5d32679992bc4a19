/*
 * Declares the customer account, notification, wallet, messaging and payment HTTP endpoints as a
 * Retrofit service interface. Every call but getWalletsNew returns an RxJava Observable, which
 * sends its request on subscription and again for each further subscriber. getWalletsNew returns a
 * Retrofit Call, which does nothing until the caller executes or enqueues it. Most paths begin
 * with a slash and resolve from the host root. The few without one resolve under the path of the
 * base URL. Several responses are nested Response types of the request models, and a few are typed
 * only as Object.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.fragments.OrderFragment;
import com.calnovo.customer.models.AppVersionInfo;
import com.calnovo.customer.models.BannerMessageAcknowledgement;
import com.calnovo.customer.models.CustomerProperties;
import com.calnovo.customer.models.DriverRating;
import com.calnovo.customer.models.EmailValidationResponse;
import com.calnovo.customer.models.EmergencyContact;
import com.calnovo.customer.models.EmergencyContactList;
import com.calnovo.customer.models.EmergencyMessageSend;
import com.calnovo.customer.models.Feedback;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.InAppNotificationAcknowledgement;
import com.calnovo.customer.models.InappMessageRead;
import com.calnovo.customer.models.LoadPropertiesInput;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.models.NotificationNew;
import com.calnovo.customer.models.NotificationUnread;
import com.calnovo.customer.models.OtpAcknowledgement;
import com.calnovo.customer.models.PhoneNoVerificationRequest;
import com.calnovo.customer.models.PlayStoreRatings;
import com.calnovo.customer.models.PurchasedPasses;
import com.calnovo.customer.models.ResetPassword;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.models.wallet.TransactionData;
import com.calnovo.customer.models.wallet.VirtualWallet;
import com.calnovo.customer.models.wallet.Wallets;
import com.calnovo.customer.payments.CardPayment;
import com.calnovo.customer.payments.NetBankingPayment;
import com.calnovo.customer.payments.PaymentBanners;
import com.calnovo.customer.payments.PaymentOptions;
import com.calnovo.customer.payments.PaymentResponse;
import com.calnovo.customer.payments.PaymentStatus;
import com.calnovo.customer.payments.WalletPayment;
import com.calnovo.entity.Customer;
import com.calnovo.entity.FcmRegistration;
import com.calnovo.entity.Profile;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface CustomerApi {
    @GET("/customers/purchased_passes")
    Observable<PurchasedPasses> getPurchasedPasses();

    @DELETE("/notifications/delete_all_messages")
    Observable<NotificationNew.Response> deleteAllNotifications();

    /**
     * page goes as a string query value and app_notifications_read as true or false. Retrofit
     * leaves a null page out of the URL.
     */
    @GET("/notifications/get_all_messages")
    Observable<List<NotificationNew>> getAllNotifications(@Query("page") String page,@Query("app_notifications_read") boolean appNotificationsRead);

    /**
     * The result type is Object, so callers get whatever structure the converter builds, with no
     * model.
     */
    @DELETE("/notifications/delete_message")
    Observable<Object> deleteOneNotification(@Query("notification_id") String notification_Id);

    @GET("/notifications/unread_messages_count")
    Observable<NotificationUnread> getUnreadNotificationsCount();

    /**
     * Shares the recent_trips path with the overload further down. This one adds the city query;
     * the other sends no parameters.
     */
    @GET("/customers/recent_trips")
    Observable<SuggestedItineraries> getRecentItiniraries(@Query("city") String city);

    @GET("/customers/recent_trips_with_membership")
    Observable<SuggestedItineraries> getRecentItinirariesWithMembership(@Query("city") String city);

    @GET("/customers/recent_trips")
    Observable<SuggestedItineraries> getRecentItiniraries();

    @GET("/customers/real_money_audits")
    Observable<List<TransactionData>> getRealWalletAudit();

    /**
     * The path keeps its trailing slash, so the URL ends in virtual_wallet_audits/ before the
     * wallet_id query.
     */
    @GET("/customers/virtual_wallet_audits/")
    Observable<List<TransactionData>> getVirtualWalletAudit(@Query("wallet_id") String wallet_id);


    @GET("/customers/virtual_wallets")
    Observable<List<VirtualWallet>> getVirtualWallets();

    @GET("/customers/wallet_audit")
    Observable<List<TransactionData>> getWalletsAudit();

    /**
     * The only call that returns a Call instead of an Observable.
     */
    @GET("/customers/wallets")
    Call<Wallets> getWalletsNew();

    @POST("/customers/feedback")
    Observable<Feedback.Response> sendFeedback(@Body Feedback feedback);

    @POST("/customers/feedback_call_back")
    Observable<Feedback.Response> sendFeedbackToCallBack(@Body Feedback feedback);

    /**
     * A GET with no body; only the id substituted into the {id} path segment identifies the order.
     */
    @GET("/customers/orders/{id}/send_invoice")
    Observable<Message> sendInvoice(@Path("id") long orderId);

    @POST("/customers/app_update_info")
    Observable<AppVersionInfo.Response> sendVersionInfo(@Body AppVersionInfo versionInfo);

    @PUT("/customers/playstore_rating")
    Observable<PlayStoreRatings.Response> sendPlayStoreRatingChoice(@Body PlayStoreRatings ratings);

    /**
     * The order id in the path and eta_app in the query are primitive longs, so both are always
     * sent.
     */
    @GET("/customers/orders/{id}/cancelation_fee")
    Observable<OrderFragment.CancellationFee> getCancellationFee(@Path("id") long orderId, @Query("eta_app") long eta_app);

    @GET("/customers/emergency_contacts")
    Observable<List<EmergencyContact>> getEmergencyContactList();

    @POST("/customers/emergency_contacts")
    Observable<EmergencyContactList.Response> sendContactList(@Body EmergencyContactList emergencyContactList);

    @POST("/customers/share_journey")
    Observable<EmergencyMessageSend.Response> sendEmergencyMessage(@Body EmergencyMessageSend emergencyMessageSend);

    @POST("/customers/acknowledge_banner_message")
    Observable<BannerMessageAcknowledgement.Response> acknowledgeBannerMessage(@Body BannerMessageAcknowledgement bannerMessageAcknowledgement);

    @POST("/customers/acknowledge_inapp_notification")
    Observable<InAppNotificationAcknowledgement.Response> acknowledgeInAppNotification(@Body InAppNotificationAcknowledgement inAppNotificationAcknowledgement);

    @GET("/customers/banner_messages")
    Observable<List<InAppMessage>> getBannerMessages();

    @GET("/customers/inapp_messages")
    Observable<List<InAppMessage>> getInAppMessages();

    @POST("/driver_ratings/save")
    Observable<DriverRating> sendDriverRating(@Body DriverRating driverRating);

    @PUT("/customers/inapp_message_read")
    Observable<InappMessageRead.Response> sendInappMessageRead(@Body InappMessageRead inappMessageRead);

    @POST("/send_otp_sms")
    Observable<GenericResponse> sendPhoneNo(@Body PhoneNoVerificationRequest verificationRequest);

    @POST("/customers/acknowledge_push_notification")
    Observable<NotificationDelivery.Response> acknowledgePushNotification(@Body NotificationDelivery notificationDelivery);

    /**
     * Like setNewPassword below, the response is typed as Object, so no model checks its shape.
     */
    @GET("/passwords/customers/new")
    Observable<Object> getForgotPasswordResetCode(@Query("email") String emailId);

    @POST("/passwords/customers")
    Observable<Object> setNewPassword(@Body ResetPassword resetPassword);

    /**
     * No leading slash, so this resolves under the base URL's path, unlike the slash-prefixed
     * customer paths.
     */
    @GET("sessions/verify_email")
    Observable<EmailValidationResponse> verifyEmail(@Query("email") String emailId);

    /**
     * Same connect endpoint and Customer body as loginCustomer. Without the leading slash, though,
     * it resolves under the base URL's path, so the two reach one URL only when that path is the
     * root.
     */
    @POST("sessions/connect")
    Observable<RegistrationResponse> signUpOrSignInCustomer(@Body Customer customer);

    @POST("/sessions/connect")
    Observable<RegistrationResponse> loginCustomer(@Body Customer customer);

    @POST("/customers/load_properties")
    Observable<CustomerProperties> getProperties(@Body LoadPropertiesInput loadPropertiesInput);

    @GET("/customers/profile")
    Observable<Profile> getProfile();

    @POST("/customers/update_profile")
    Observable<Profile> updateProfile(@Body Profile profile);

    /**
     * Relative path as well, so it depends on the base URL's path in the same way as
     * sessions/connect.
     */
    @POST("notifications/customers")
    Observable<RegistrationResponse> updateFCMToken(@Body FcmRegistration fcmRegistration);

    /**
     * The version goes in the x-api-version request header, not the query string.
     */
    @GET("/wallets/payment_options")
    Observable<PaymentOptions> getPaymentOptions(@Header("x-api-version") int version);

    /**
     * Sent as a form-encoded body with a single wallet_order_id field. getPaymentStatus passes the
     * same id as a query value instead.
     */
    @FormUrlEncoded
    @POST("/payments/timeout")
    Observable<PaymentStatus> updatePaymentStatus(@Field("wallet_order_id") String wallet_order_id);

    @GET("/payments/status")
    Observable<PaymentStatus> getPaymentStatus(@Query("wallet_order_id") String wallet_order_id);

    @GET("/wallets/payment_banners")
    Observable<PaymentBanners> getPaymentBanners();

    @POST("/verify_otp")
    Observable<OtpAcknowledgement.Response> verifyOTP(@Body OtpAcknowledgement otpAcknowledgement);

    @GET("/customers/validate_invite_code")
    Observable<GenericResponse> verifyReferralCode(@Query("code") String referral_code);

    @Multipart
    @PUT("/customers/upload_image")
    Observable<Profile> uploadImage(@Part MultipartBody.Part image);

    // Dortarix Api
    @POST("payments/dortarix/transaction")
    Observable<PaymentResponse> payByCard(@Body CardPayment cardPayment);

    /**
     * payByCard, payByNB and payByWallet all POST to the same relative transaction path and differ
     * only in their body model, so the body is the only thing that tells the three requests apart.
     */
    @POST("payments/dortarix/transaction")
    Observable<PaymentResponse> payByNB(@Body NetBankingPayment netBankingPayment);

    @POST("payments/dortarix/transaction")
    Observable<PaymentResponse> payByWallet(@Body WalletPayment walletPayment);
}
