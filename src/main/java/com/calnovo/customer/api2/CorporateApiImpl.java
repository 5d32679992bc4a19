/*
 * Wraps a Retrofit-generated CorporateApi proxy and, for most calls, turns HTTP 422 failures into
 * typed errors such as NotRegistered, ExistingActivePass, NoRouteFound or BaseError by matching
 * the server's error text. Each public method forwards its arguments unchanged to the proxy and
 * attaches onErrorResumeNext, so successful items pass through untouched and only the error path
 * is rewritten. The error text is read from the raw error body as JSON in getCompanyDetails,
 * resendVerificationCode and verifyCode, and through the Retrofit converter in parseError
 * elsewhere. A failure that is not an HttpException carrying a response, or is not a 422, is
 * re-emitted as the original throwable, so subscribers must handle both typed errors and raw
 * HttpException.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.api2.errors.corporate_pass.AlreadyRegistered;
import com.calnovo.customer.api2.errors.corporate_pass.EmailVerificationIsAlreadyCompleted;
import com.calnovo.customer.api2.errors.corporate_pass.EnrollmentDateCrossed;
import com.calnovo.customer.api2.errors.corporate_pass.ExistingActivePass;
import com.calnovo.customer.api2.errors.corporate_pass.NoReturnRouteFound;
import com.calnovo.customer.api2.errors.corporate_pass.NoRouteFound;
import com.calnovo.customer.api2.errors.corporate_pass.NotFoundApprovedPass;
import com.calnovo.customer.api2.errors.corporate_pass.NotRegistered;
import com.calnovo.customer.api2.errors.corporate_pass.VerificationCodeExpired;
import com.calnovo.customer.api2.errors.corporate_pass.VerificationCodeInvalid;
import com.calnovo.customer.api2.internal.models.Error;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.MonthlyOfferingPassPrice;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.PassInfoResponse;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassRegister;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.TripInfo;
import com.calnovo.customer.models.UpdateEmail;
import com.calnovo.customer.models.VerificationCode;
import com.calnovo.customer.models.corporate_pass.AutoRenew;
import com.calnovo.customer.models.corporate_pass.MonthlyOfferingDetail;
import com.calnovo.customer.models.corporate_pass.MonthlyOfferingRequest;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.RouteDetail;
import com.calnovo.customer.models.corporate_pass.RouteRequest;

import java.lang.annotation.Annotation;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Holds no mutable state beyond the two final fields set in the constructor, so one instance can
 * serve concurrent calls as far as the proxy and converter allow. Every mapping compares whole
 * error strings, so the server text and the constants below must match character for character.
 */
public class CorporateApiImpl implements CorporateApi {

    /**
     * Public, unlike the other messages, and matched only by the request-body overload of
     * getMonthlyOfferings, which maps them to NoRouteFound and NoReturnRouteFound.
     */
    public static final String ERROR_NO_SELECTED_ROUTE = "There is no route for selected stops and offering.";
    public static final String ERROR_NO_RETURN_ROUTE = "There is no return route for selected stops and offering.";

    /**
     * Compared with equals, so case and punctuation must match the server exactly; for example a
     * trailing period on the server side makes the text fall through to BaseError or to the
     * original exception. ERROR_ALREADY_REGISTERED is the one string compared ignoring case.
     */
    private static final String ERROR_YOU_HAVE_NOT_REGISTER = "You have not registered for any company";
    private static final String ERROR_YOU_HAVE_ACTIVE_PASS = "You have pass in active status. You can't raise request for monthly pass now.";
    private static final String ERROR_CUSTOMER_DOESNT_HAVE_APPROVED_PASS = "Customer doesn't have approved pass";
    private static final String ERROR_ALREADY_REGISTERED = "You have already registered with this email id";
    private static final String ERROR_EMAIL_VERIFICATION_ALREADY_COMPLETED = "Email verification is already completed.";
    private static final String ERROR_VERIFICATION_CODE_INVALID_RESPONSE = "Verification code is invalid";
    private static final String ERROR_VERIFICATION_CODE_EXPIRED_RESPONSE = "verification code Expired";
    private static final String ERROR_ENROLMENT_CUTOFF_DATE_ALREADY_CROSSED = "Enrolement cutoff date is already crossed";


    /**
     * Retrofit proxy built once in the constructor; every public method delegates to the method of
     * the same name and signature on it.
     */
    @NonNull
    private final CorporateApi corporateApi;

    /**
     * Supplies the converter that reads 422 error bodies into Error.
     */
    @NonNull
    private final Retrofit retrofit;

    /**
     * The same Retrofit instance both creates the proxy and later supplies the error-body
     * converter, so error bodies are read with the same converter factories as successful
     * responses.
     */
    public CorporateApiImpl(@NonNull final Retrofit retrofit) {
        this.retrofit = retrofit;
        corporateApi = retrofit.create(CorporateApi.class);
    }

    @Override
    @NonNull
    public Observable<CompanyDetailsResponse> getCompanyDetails() {
        // onErrorResumeNext replaces any failure with a new error observable chosen below; the
        // mapping never turns a failure into a success.
        return corporateApi.getCompanyDetails().onErrorResumeNext(throwable -> {
            // Only HTTP failures that carry a Response are examined; network and parsing failures
            // skip straight to re-emitting the original throwable.
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                // Only status 422 is translated; any other status such as 401 or 500 reaches the
                // subscriber as the original HttpException.
                if (error.code() == 422) {
                    // Taken before the raw body is read and used only by the catch branch when the
                    // raw text can't be parsed as JSON.
                    final Error apiError = (Error) error.response().body();

                    ResponseBody errorBody = (error).response().errorBody();
                    Log.d("corpo", "2 " + errorBody.toString());
                    try {
                        // An OkHttp ResponseBody can be consumed only once, so its text is kept in
                        // errorRes and every later step works from that copy.
                        String errorRes=errorBody.string();
                        // A body that is not a JSON object, such as an HTML error page, throws
                        // here and moves control to the catch branch.
                        JSONObject jobj=new JSONObject(errorRes);
                        Log.d("corpo", errorRes);
                        String err=null;
                        // A missing "error" key leaves err null; then none of the branches below
                        // match and the method re-emits the original exception.
                        if (jobj.has("error")){
                           err= jobj.getString("error");
                        }

                       // For example a body of {"error":"You have not registered for any company"}
                       // yields NotRegistered, while {"error":"Bad input"} yields BaseError("Bad
                       // input").
                       if (ERROR_YOU_HAVE_NOT_REGISTER.equals(err)) {
                            return Observable.error(new NotRegistered());
                        }else if (ERROR_EMAIL_VERIFICATION_ALREADY_COMPLETED.equals(err)) {
                            return Observable.error(new EmailVerificationIsAlreadyCompleted());

                        }else if (err != null) {
                            // The guard and the BaseError both use the text parsed from the raw
                            // body.
                            return Observable.error(new BaseError(err));
                        }

                    } catch (Exception jex) {

                        // Fall back to the converted error body when the raw body can't be parsed
                        if (apiError == null) {
                            // With no converted body there is no text to match, so the original
                            // HttpException is kept.
                            return Observable.error(throwable);
                        }
                        // Same three-way mapping as the try block, applied to the converted body's
                        // text instead of the raw JSON.
                        if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                            return Observable.error(new NotRegistered());
                        }else if (ERROR_EMAIL_VERIFICATION_ALREADY_COMPLETED.equals(apiError.getError())) {
                            return Observable.error(new EmailVerificationIsAlreadyCompleted());

                        }else if (apiError.getError() != null) {
                            return Observable.error(new BaseError(apiError.getError()));
                        }

                    }
                }
            }
            // Reached for non-HTTP failures, non-422 statuses, and 422 bodies whose text is null.
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> register(@Body @NonNull final PassRegister passRegister) {
        // Reads the 422 body with parseError rather than raw JSON, so a body the converter can't
        // read gives null and the original exception is re-emitted.
        return corporateApi.register(passRegister).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null) {
                        if (apiError.getError() != null) {
                            // Matched ignoring case, so "you have already registered with this
                            // email id" also maps to AlreadyRegistered, which carries the server's
                            // own wording.
                            if (ERROR_ALREADY_REGISTERED.equalsIgnoreCase(apiError.getError()))
                                return Observable.error(new AlreadyRegistered(apiError.getError()));

                            // Any other non-null text becomes a BaseError; a null text falls
                            // through to re-emitting the original throwable.
                            if (apiError.getError() != null) {
                                return Observable.error(new BaseError(apiError.getError()));
                            }
                        }
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> resendVerificationCode(@Body final String email) {
        // Follows the same raw-JSON flow as getCompanyDetails and maps the same two texts,
        // NotRegistered and EmailVerificationIsAlreadyCompleted, with BaseError for any other
        // text.
        return corporateApi.resendVerificationCode(email).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = (Error) error.response().body();

                    ResponseBody errorBody = (error).response().errorBody();
                    Log.d("corpo", "2 " + errorBody.toString());
                    try {
                        // The body is consumed here, so the catch branch can only use apiError,
                        // taken earlier from the response.
                        String errorRes=errorBody.string();
                        JSONObject jobj=new JSONObject(errorRes);
                        Log.d("corpo", errorRes);
                        String err=null;
                        if (jobj.has("error")){
                            err= jobj.getString("error");
                        }

                        if (ERROR_YOU_HAVE_NOT_REGISTER.equals(err)) {
                            return Observable.error(new NotRegistered());
                        }else if (ERROR_EMAIL_VERIFICATION_ALREADY_COMPLETED.equals(err)) {
                            return Observable.error(new EmailVerificationIsAlreadyCompleted());

                        }else if (err != null) {
                            // For example {"error":"Too many requests"} yields BaseError("Too many
                            // requests"), whereas a body without an "error" key falls through to
                            // the original exception.
                            return Observable.error(new BaseError(err));
                        }

                    } catch (Exception jex) {

                        // Fall back to the converted error body when the raw body can't be parsed
                        if (apiError == null) {
                            return Observable.error(throwable);
                        }
                        if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                            return Observable.error(new NotRegistered());
                        }else if (ERROR_EMAIL_VERIFICATION_ALREADY_COMPLETED.equals(apiError.getError())) {
                            return Observable.error(new EmailVerificationIsAlreadyCompleted());

                        }else if (apiError.getError() != null) {
                            return Observable.error(new BaseError(apiError.getError()));
                        }

                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> updateCorporateEmail(@Body @NonNull final UpdateEmail updateEmail) {
        // Uses parseError; a null result re-emits the original exception, the registration text
        // maps to NotRegistered and any other non-null text to BaseError.
        return corporateApi.updateCorporateEmail(updateEmail).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    // A converted Error whose text is null matches neither branch and ends in the
                    // original throwable below.
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> verifyCode(@Body @NonNull final VerificationCode verificationCode) {
        // The only method that reads the 422 text through getErrorMessage, which reads the raw
        // body and never throws.
        return corporateApi.verifyCode(verificationCode).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    // When the body can't be read or lacks "error", getErrorMessage returns the
                    // caught exception's message, so a non-null message of that kind reaches the
                    // subscriber as a BaseError instead of the original HttpException.
                    final String errorMessage=getErrorMessage(error.response().errorBody());
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(errorMessage)) {
                        return Observable.error(new NotRegistered());
                    } else if(ERROR_VERIFICATION_CODE_INVALID_RESPONSE.equals(errorMessage)){
                        return Observable.error(new VerificationCodeInvalid());

                    }else if(ERROR_VERIFICATION_CODE_EXPIRED_RESPONSE.equals(errorMessage)){
                        return Observable.error(new VerificationCodeExpired());

                    }else if (errorMessage != null) {
                        return Observable.error(new BaseError(errorMessage));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    /**
     * Reads the whole body, parses it as a JSON object and returns its "error" string. Any
     * failure, including a missing key, a non-JSON body or a null body, is caught and the
     * exception's message is returned in its place, so callers get either server text or exception
     * text, and the result may be null.
     */
    static String getErrorMessage(ResponseBody errorBody) {
        try {
            String errorRes = errorBody.string();
            JSONObject jobj = new JSONObject(errorRes);
            // getString throws when the key is absent, which moves control to the catch branch
            // rather than returning null.
            return jobj.getString("error");
        } catch (Exception jex) {
            return jex.getMessage();
        }
    }

    /**
     * Converts the 422 error body into Error, or returns null when it can't be read.
     */
    private Error parseError(@NonNull final HttpException error) {
        try {
            // The converter is looked up on each call with no annotations, so Retrofit picks the
            // converter registered for Error.
            final Converter<ResponseBody, Error> converter =
                    retrofit.responseBodyConverter(Error.class, new Annotation[0]);
            // Consumes the error body; a second parse of the same response would find it already
            // read.
            return converter.convert(error.response().errorBody());
        } catch (Exception e) {
            // Conversion or I/O failures become null, which callers treat as having no text and
            // answer by re-emitting the original exception.
            return null;
        }
    }

    @Override
    public @NonNull
    Observable<PassInfoResponse> createPass(@Body @NonNull final PassInfo passInfo) {
        // Adds one case to the common pattern: the enrolment cutoff text maps to
        // EnrollmentDateCrossed, which keeps the server's message.
        return corporateApi.createPass(passInfo).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    // Checked before the cutoff text, although both are exact comparisons and only
                    // one can match a given string.
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }else if (ERROR_ENROLMENT_CUTOFF_DATE_ALREADY_CROSSED.equals(apiError.getError())) {
                        return Observable.error(new EnrollmentDateCrossed(apiError.getError()));
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> edit(@Body @NonNull final PassInfo passInfo) {
        // Same mapping as updateCorporateEmail: NotRegistered for the registration text, BaseError
        // for any other non-null text, original exception otherwise.
        return corporateApi.edit(passInfo).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }

                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> tripInfo(@Body @NonNull final TripInfo tripInfo) {
        // Same mapping as edit and updateCorporateEmail, applied to trip information requests.
        return corporateApi.tripInfo(tripInfo).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<List<SelectStopsContent.Route>> getAvailableRoute(
            @Query("latitude") final double latitude,
            @Query("longitude") final double longitude,
            @Query("destination_point_id") @NonNull String destinationPointId) {
        // Plain delegation with no error mapping, so any failure, including a 422, reaches the
        // subscriber as the original throwable.
        return corporateApi.getAvailableRoute(latitude, longitude, destinationPointId);
    }
    @Override
    public @NonNull
    Observable<List<SelectStopsContent.Route>> getAvailableRoute(
            @Query("pickup_latitude") final double pickupLatitude,
            @Query("pickup_longitude") final double pickupLongitude,
            @Query("drop_latitude") final double dropLatitude,
            @Query("drop_longitude") final double dropLongitude,
            @Query("customer_pass") boolean customerPass) {

        // The five-argument overload maps the active-pass text to ExistingActivePass, keeping the
        // server's message, and any other non-null 422 text to BaseError.
        return corporateApi.getAvailableRoute(pickupLatitude, pickupLongitude, dropLatitude, dropLongitude, customerPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {

                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }

                    // The active-pass text is long and compared exactly, so any change on the
                    // server side turns this case into a plain BaseError.
                    if (ERROR_YOU_HAVE_ACTIVE_PASS.equals(apiError.getError())) {
                        return Observable.error(new ExistingActivePass(apiError.getError()));

                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }

            }
            return Observable.error(throwable);
        });
    }



    @Override
    public @NonNull
    Observable<Message> discontinue(@Body @NonNull final String passId) {
        // Besides NotRegistered, maps the "no approved pass" text to NotFoundApprovedPass; other
        // non-null texts become BaseError.
        return corporateApi.discontinue(passId).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (ERROR_CUSTOMER_DOESNT_HAVE_APPROVED_PASS.equals(apiError.getError())) {
                        return Observable.error(new NotFoundApprovedPass());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<Message> requestRoute(@Body @NonNull final RouteRequest routeRequest) {
        // Maps only the registration text; any other 422, even one with readable text, reaches the
        // subscriber as the original HttpException rather than a BaseError.
        return corporateApi.requestRoute(routeRequest).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingDetail> getOfferings(
            @Query("route_group_id") @NonNull String routeGroupId,
            @Query("pickup_stop_id") @NonNull String pickupStopId,
            @Query("drop_stop_id") @NonNull String dropStopId) {
        // The null check and the text match are combined, so an unreadable body and an unmatched
        // text both end in the original exception.
        return corporateApi.getOfferings(routeGroupId, pickupStopId, dropStopId).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingDetail> getOfferings(@Query("customer_pass") boolean customerPass) {
        // Same single mapping as the other getOfferings overloads, for the customer_pass-only
        // query.
        return corporateApi.getOfferings(customerPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingDetail> getOfferings(@Query("route_group_id") @NonNull String routeGroupId,
                                                            @Query("pickup_stop_id") @NonNull String pickupStopId,
                                                            @Query("drop_stop_id") @NonNull String dropStopId,
                                                            @Query("customer_pass") boolean customerPass) {
        // Same single NotRegistered mapping, with the customer_pass flag added to the stop-based
        // query.
        return corporateApi.getOfferings(routeGroupId, pickupStopId, dropStopId, customerPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingDetail> getOfferings(@Query("route_group_id") @NonNull String routeGroupId,
                                                            @Query("return_route_group_id") @NonNull String returnRouteGroupId,
                                                            @Query("pickup_stop_id") @NonNull String pickupStopId,
                                                            @Query("drop_stop_id") @NonNull String dropStopId,
                                                            @Query("customer_pass") boolean customerPass) {
        // Same single NotRegistered mapping for the overload that also sends a return route group.
        return corporateApi.getOfferings(routeGroupId, returnRouteGroupId, pickupStopId, dropStopId, customerPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<MonthlyOfferingDetail> getMonthlyOfferings(@Query("route_group_id") @NonNull String routeGroupId,
                                                                          @Query("pickup_stop_id") @NonNull String pickupStopId,
                                                                          @Query("drop_stop_id") @NonNull String dropStopId,
                                                                          @Query("offering_price_rule_id") @NonNull String offeringPriceRuleId,
                                                                          @Query("customer_pass") boolean customerPass) {
        // Plain delegation; failures are not translated.
        return corporateApi.getMonthlyOfferings(routeGroupId, pickupStopId, dropStopId, offeringPriceRuleId, customerPass);
    }

    @Override
    public @NonNull Observable<MonthlyOfferingDetail> getMonthlyOfferings(@Query("route_group_id") @NonNull String routeGroupId,
                                                                          @Query("pickup_stop_id") @NonNull String pickupStopId,
                                                                          @Query("drop_stop_id") @NonNull String dropStopId,
                                                                          @Query("offering_price_rule_id") @NonNull String offeringPriceRuleId,
                                                                          @Query("check_in_time") @NonNull String checkIn,
                                                                          @Query("check_out_time") @NonNull String checkOut,
                                                                          @Query("customer_pass") boolean customerPass) {
        // Plain delegation that also passes check-in and check-out times; failures are not
        // translated.
        return corporateApi.getMonthlyOfferings(routeGroupId, pickupStopId, dropStopId, offeringPriceRuleId, checkIn, checkOut, customerPass);
    }

    @Override
    public @NonNull Observable<MonthlyOfferingDetail> getMonthlyOfferings(@Body @NonNull MonthlyOfferingRequest monthlyOfferingRequest) {
        // Request-body overload that maps only the two route texts; the registration text is not
        // checked here, and any other 422 keeps the original HttpException.
        return corporateApi.getMonthlyOfferings(monthlyOfferingRequest).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    // For example {"error":"There is no return route for selected stops and
                    // offering."} yields NoReturnRouteFound; a text without the final period
                    // matches neither constant.
                    if (ERROR_NO_SELECTED_ROUTE.equals(apiError.getError())) {
                        return Observable.error(new NoRouteFound());
                    }  else if (ERROR_NO_RETURN_ROUTE.equals(apiError.getError())) {
                        return Observable.error(new NoReturnRouteFound());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<Message> autoRenew(@Body @NonNull final AutoRenew autoRenew) {
        // Same mapping as discontinue: NotRegistered, NotFoundApprovedPass for the "no approved
        // pass" text, BaseError for other non-null text.
        return corporateApi.autoRenew(autoRenew).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (ERROR_CUSTOMER_DOESNT_HAVE_APPROVED_PASS.equals(apiError.getError())) {
                        return Observable.error(new NotFoundApprovedPass());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull
    Observable<List<RouteDetail>> getAllRoutes(@Query("pickup_stop_point_id") @NonNull String pickupStopPresenter, @Query("drop_stop_point_id") @NonNull final String dropStopPresenter) {
        // Maps only the registration text; the two stop-point ids are forwarded unchanged.
        return corporateApi.getAllRoutes(pickupStopPresenter, dropStopPresenter).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<PassPrice> calculatePrice(@Query("route_group_id") @NonNull String routeGroupId,
                                                         @Query("pickup_stop_id") @NonNull String pickupStopId,
                                                         @Query("drop_stop_id") @NonNull String dropStopId,
                                                         @Query("offering_price_rule_id") @NonNull String offeringPriceRuleId,
                                                         @Query("selected_value_packs") @NonNull String selectedValuePacks) {
        // Maps only the registration text; the selected value packs string is forwarded as given
        // without any check here.
        return corporateApi.calculatePrice(routeGroupId, pickupStopId, dropStopId, offeringPriceRuleId, selectedValuePacks).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError != null && ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    }
                }
            }
            return Observable.error(throwable);
        });
    }


    @Override
    public @NonNull
    Observable<PassDetails> renewPass(@Body @NonNull String passDetailObj) {
        // Same three-way mapping as discontinue and autoRenew, with the pass detail sent as a
        // string body.
        return corporateApi.renewPass(passDetailObj).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_NOT_REGISTER.equals(apiError.getError())) {
                        return Observable.error(new NotRegistered());
                    } else if (ERROR_CUSTOMER_DOESNT_HAVE_APPROVED_PASS.equals(apiError.getError())) {
                        return Observable.error(new NotFoundApprovedPass());
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }
            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingMonth> getMonthList(@Query("customer_pass") boolean customerPass) {
        // Maps the active-pass text to ExistingActivePass and any other non-null text to
        // BaseError, as the five-argument getAvailableRoute does.
        return corporateApi.getMonthList(customerPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_ACTIVE_PASS.equals(apiError.getError())) {
                        return Observable.error(new ExistingActivePass(apiError.getError()));
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }

            }
            return Observable.error(throwable);
        });
    }

    @Override
    public @NonNull Observable<OfferingMonth> getMonthList(@Query("customer_pass") boolean customerPass, @Query("rolling_pass") boolean rollingPass) {
        // Same mapping as the single-flag overload, with the rolling_pass flag added to the query.
        return corporateApi.getMonthList(customerPass, rollingPass).onErrorResumeNext(throwable -> {
            if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                final HttpException error = (HttpException) throwable;
                if (error.code() == 422) {
                    final Error apiError = parseError(error);
                    if (apiError == null) {
                        return Observable.error(throwable);
                    }
                    if (ERROR_YOU_HAVE_ACTIVE_PASS.equals(apiError.getError())) {
                        return Observable.error(new ExistingActivePass(apiError.getError()));
                    } else if (apiError.getError() != null) {
                        return Observable.error(new BaseError(apiError.getError()));
                    }
                }

            }
            return Observable.error(throwable);
        });
    }

    @Override
    public Observable<PassPrice> getCalculatePassPrice(@Body MonthlyOfferingPassPrice price) {
        // Plain delegation; failures are not translated.
        return corporateApi.getCalculatePassPrice(price);
    }
}
