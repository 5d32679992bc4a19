// Stand-in for the app's own server, which can't be had: sign-up and sign-in (OTP, sessions),
// profile, app config, messages and notifications, referral, FAQs, feedback (shared/api.md §1, §2,
// §9, §10, §11, and feedback/ratings of §4).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import static stubs.backend.BackendServer.AUTH;
import static stubs.backend.BackendServer.PUBLIC;
import static stubs.backend.BackendServer.Call;
import static stubs.backend.BackendServer.Fail;
import static stubs.backend.BackendServer.Reply;
import static stubs.backend.BackendServer.fail;
import static stubs.backend.BackendServer.log;
import static stubs.backend.BackendServer.num;
import static stubs.backend.BackendServer.obj;
import static stubs.backend.BackendServer.status;
import static stubs.backend.BackendServer.str;

final class Accounts {

    private static final String[] PROFILE_KEYS = {"name", "email", "gender", "dob", "city", "preferred_city", "country",
            "company_name", "home_location", "home_latitude", "home_longitude", "work_location", "work_latitude",
            "work_longitude", "reach_work_by", "leave_work_by", "utm_source", "utm_medium", "utm_campaign", "utm_term",
            "utm_content"};

    private final BackendServer server;
    private final Store store;
    private final JsonObject seed;

    Accounts(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = store.seed;
    }

    void register() {
        server.on("POST", "/send_otp_sms", PUBLIC, this::sendOtp);
        server.on("POST", "/verify_otp", PUBLIC, this::verifyOtp);
        server.on("POST", "/sessions/connect", PUBLIC, this::connect);
        server.on("GET", "/sessions/verify_email", PUBLIC, c -> obj("status", "success",
                "exists", byEmail(c.q("email")) != null));
        server.on("DELETE", "/sessions/customers", AUTH, c -> {
            store.byToken.remove(c.token);
            return status("success", "Signed out");
        });
        server.on("GET", "/passwords/customers/new", PUBLIC, this::forgotPassword);
        server.on("POST", "/passwords/customers", PUBLIC, this::resetPassword);
        server.on("GET", "/customers/validate_invite_code", PUBLIC, c -> {
            Store.Customer referrer = byInviteCode(c.q("code"));
            return referrer == null ? status("failure", "This referral code is not valid")
                    : status("success", "Code applied: you get " + seed.getAsJsonObject("referral").get("invitee_bonus").getAsInt()
                    + " credits on sign-up");
        });
        server.on("GET", "/customers/check_referral", PUBLIC, c -> obj("status", byInviteCode(c.q("code")) != null ? "valid" : "invalid"));

        server.on("GET", "/customers/profile", AUTH, c -> profile(c.me));
        server.on("POST", "/customers/update_profile", AUTH, this::updateProfile);
        server.on("PUT", "/customers/upload_image", AUTH, this::uploadImage);
        server.on("GET", "/customers/{id}/image.jpg", PUBLIC, this::image);
        server.on("POST", "/customers/load_properties", PUBLIC, this::properties);
        server.on("POST", "/customers/app_update_info", AUTH, c -> {
            c.me.device.add("app_update", c.body());
            return obj("status", "OK");
        });
        server.on("PUT", "/customers/playstore_rating", AUTH, c -> {
            c.me.device.add("playstore_rating", c.json());
            return obj("status", "success");
        });
        server.on("GET", "/customers/emergency_contacts", AUTH, c -> Store.array(c.me.contacts));
        server.on("POST", "/customers/emergency_contacts", AUTH, this::saveContacts);
        server.on("GET", "/tradeareas/country_cities", PUBLIC, c -> obj(seed.get("country").getAsString(),
                java.util.Collections.singletonList(seed.get("city").getAsString())));
        server.on("GET", "/app_faq", PUBLIC, c -> seed.getAsJsonArray("faqs"));

        server.on("GET", "/customers/banner_messages", PUBLIC, c -> messages("banners", c.me, false));
        server.on("GET", "/customers/inapp_messages", AUTH, c -> messages("inapp_messages", c.me, true));
        server.on("POST", "/customers/acknowledge_banner_message", AUTH, c -> bannerStatus(c, "notification_trail_id"));
        server.on("PUT", "/customers/inapp_message_read", AUTH, c -> bannerStatus(c, "notification_trail_id"));
        server.on("POST", "/customers/acknowledge_inapp_notification", AUTH, c -> bannerStatus(c, "log_id"));
        server.on("POST", "/customers/acknowledge_push_notification", AUTH, this::acknowledgePush);
        server.on("POST", "/notifications/customers", AUTH, c -> {
            c.me.device.addProperty("gcm_registration_id", str(c.body(), "gcm_registration_id"));
            return registration(c.me, c.token, "Device registered");
        });
        server.on("GET", "/notifications/get_all_messages", AUTH, this::notifications);
        server.on("GET", "/notifications/unread_messages_count", AUTH, c -> {
            int unread = 0;
            for (JsonObject n : c.me.notifications) {
                unread += n.get("read").getAsBoolean() ? 0 : 1;
            }
            return obj("count", unread);
        });
        server.on("DELETE", "/notifications/delete_all_messages", AUTH, c -> {
            c.me.notifications.clear();
            return obj("status", "success");
        });
        server.on("DELETE", "/notifications/delete_message", AUTH, c -> {
            if (!c.me.notifications.removeIf(n -> n.get("id").getAsString().equals(c.q("notification_id")))) {
                throw fail(404, "error", "Notification not found");
            }
            return obj("status", "success");
        });

        server.on("GET", "/ref/my-info", AUTH, this::referralInfo);
        server.on("GET", "/customers/referral_history", AUTH, this::referralHistory);
        server.on("POST", "/customers/feedback", AUTH, this::feedback);
        server.on("POST", "/customers/feedback_call_back", AUTH, this::feedback);
    }

    // ---- sign-up and sign-in ----

    private Object sendOtp(Call c) {
        String phone = str(c.body(), "phone");
        if (phone == null || Store.phoneKey(phone).length() < 10) {
            throw fail(422, "message", "phone is invalid");
        }
        String otp = store.digits(4);
        store.otps.put(Store.phoneKey(phone), otp);
        log("OTP for " + phone + ": " + otp + " (SMS text: \"" + otp + " is your calnovo verification code\")");
        return status("success", "OTP sent to " + phone);
    }

    private Object verifyOtp(Call c) {
        JsonObject b = c.body();
        String key = Store.phoneKey(str(b, "phone"));
        String otp = str(b, "otp") != null ? str(b, "otp") : str(b, "code");
        if (otp == null || !otp.equals(store.otps.get(key))) {
            return obj("status", "failure", "message", "The OTP is not correct", "existing_user", false);
        }
        store.otps.remove(key);
        String token = store.token();
        store.otpTokens.put(key, token);
        return obj("status", "success", "message", "Phone verified", "otp_token", token, "existing_user", byPhone(key) != null);
    }

    /**
     * The one login / sign-up / social endpoint. The legacy client sends app_version as text and
     * reads {"errors":{field:[..]}} with status 422; the Retrofit client reads a 2xx whose status
     * is not "success", whose message names the field, and whose errors is a string.
     */
    private Object connect(Call c) {
        JsonObject b = c.body();
        boolean legacy = b.has("app_version") && b.get("app_version").isJsonPrimitive()
                && b.get("app_version").getAsJsonPrimitive().isString();
        String phone = str(b, "phone");
        String email = str(b, "email");
        String social = first(str(b, "oauth_id"), str(b, "fb_id"), str(b, "facebook_id"), str(b, "google_id"));
        Store.Customer found;
        boolean phoneVerified = false;
        if ("1".equals(str(b, "mlog"))) {
            found = byEmail(email);
            if (found == null || found.password == null || !found.password.equals(str(b, "password"))) {
                throw new Fail(422, obj("errors", obj("message", "The e-mail or password is not correct", "title", "Sign in")));
            }
        } else if (str(b, "otp_verification_token") != null) {
            String key = Store.phoneKey(phone);
            if (!str(b, "otp_verification_token").equals(store.otpTokens.get(key))) {
                return refuse(legacy, "phone", "is not verified");
            }
            phoneVerified = true;
            found = byPhone(key);
        } else if (social != null) {
            found = bySocial(social);
            if (found == null) {
                throw new Fail(422, obj("errors", obj("message", "No account uses this login yet: sign up with your phone number",
                        "title", "New here?")));
            }
        } else {
            return refuse(legacy, "phone", "is not verified");
        }
        boolean created = false;
        if (found == null) {
            if (!phoneVerified) {
                return refuse(legacy, "phone", "is not verified");
            }
            if (email != null && byEmail(email) != null) {
                return refuse(legacy, "email", "is already taken");
            }
            String code = first(str(b, "referral_code"), str(b, "invite_code"));
            Store.Customer referrer = code == null ? null : byInviteCode(code);
            if (code != null && referrer == null) {
                return refuse(legacy, "referrer_code", "is invalid");
            }
            found = signUp(b, phone, referrer);
            created = true;
        }
        store.otpTokens.remove(Store.phoneKey(phone));
        for (String key : new String[]{"oauth_id", "fb_id", "facebook_id", "google_id", "device_id", "os", "model",
                "manufacture", "os_version", "app_version"}) {
            if (str(b, key) != null) {
                found.device.addProperty(key, str(b, key));
            }
        }
        String token = store.token();
        store.byToken.put(token, found);
        return BackendServer.Reply.json(created ? 201 : 200, registration(found, token, created ? "Account created" : "Signed in"));
    }

    private Object refuse(boolean legacy, String field, String text) {
        if (legacy) {
            throw new Fail(422, obj("errors", obj(field, java.util.Collections.singletonList(text))));
        }
        String message = field.replace('_', ' ') + " " + text;
        return obj("status", "failure", "message", message, "errors", message);
    }

    private Store.Customer signUp(JsonObject b, String phone, Store.Customer referrer) {
        Store.Customer c = new Store.Customer(store.newId());
        c.profile.addProperty("phone", phone);
        for (String key : PROFILE_KEYS) {
            if (str(b, key) != null) {
                c.profile.addProperty(key, str(b, key));
            }
        }
        if (c.get("city") == null) {
            c.profile.addProperty("city", seed.get("city").getAsString());
        }
        if (c.get("preferred_city") == null) {
            c.profile.addProperty("preferred_city", c.get("city"));
        }
        c.profile.addProperty("country", seed.get("country").getAsString());
        c.password = str(b, "password");
        c.joinedAt = store.nowSec();
        c.inviteCode = (c.get("name") == null ? "RIDE" : c.get("name").replaceAll("[^A-Za-z]", "").toUpperCase()
                + "XXXX").substring(0, 4) + c.id;
        c.referrer = referrer;
        store.customers.put(c.id, c);
        JsonObject credits = seed.getAsJsonObject("signup_credits");
        store.addCredits(c, credits.get("amount").getAsDouble(), credits.get("reason").getAsString(), credits.get("expire_days").getAsInt());
        if (referrer != null) {
            store.addCredits(c, seed.getAsJsonObject("referral").get("invitee_bonus").getAsDouble(), "Referral bonus", 30);
        }
        JsonObject welcome = seed.getAsJsonObject("welcome_notification");
        notify(c, welcome.get("title").getAsString(), welcome.get("message").getAsString());
        c.notifications.get(0).add("cta_label", welcome.get("cta_label"));
        c.notifications.get(0).add("deep_link_url", welcome.get("deep_link_url"));
        log("new customer " + c.id + " " + phone);
        return c;
    }

    /** The sessions/connect answer (RegistrationResponse). */
    private JsonObject registration(Store.Customer c, String token, String message) {
        JsonObject r = profile(c);
        r.addProperty("sso_token", token);
        r.addProperty("status", "success");
        r.addProperty("message", message);
        r.addProperty("assistance_phone", seed.get("assistance_phone").getAsString());
        r.addProperty("server_based_suggestions", true);
        r.addProperty("has_orders", hasOrders(c));
        r.addProperty("two_column", false);
        r.addProperty("last_working_day", store.today().toString());
        return r;
    }

    boolean hasOrders(Store.Customer c) {
        for (Store.Order o : store.orders.values()) {
            if (o.customer == c) {
                return true;
            }
        }
        return false;
    }

    // ---- profile ----

    JsonObject profile(Store.Customer c) {
        JsonObject p = c.profile.deepCopy();
        p.addProperty("id", c.id);
        p.addProperty("invite_code", c.inviteCode);
        p.addProperty("created_at", OffsetDateTime.ofInstant(java.time.Instant.ofEpochSecond(c.joinedAt), store.zone).toString());
        int invitees = 0;
        for (Store.Customer other : store.customers.values()) {
            invitees += other.referrer == c ? 1 : 0;
        }
        p.addProperty("total_invitee", invitees);
        if (c.referrer != null) {
            p.add("referrer", obj("id", c.referrer.id, "name", c.referrer.get("name"), "country", c.referrer.get("country"),
                    "invite_code", c.referrer.inviteCode));
        }
        if (c.device.has("image")) {
            String url = server.url() + "customers/" + c.id + "/image.jpg?v=" + c.device.get("image_version").getAsInt();
            p.add("image", obj("thumb", url, "small", url, "medium", url, "large", url));
        }
        p.add("multi_currency_wallets", Money.balanceList(store.currency, store.virtualBalance(c)));
        p.add("multi_currency_customer_moneys", Money.balanceList(store.currency, c.realMoney));
        p.add("multi_currency_balances", Money.balanceList(store.currency, store.totalBalance(c)));
        p.add("mandatory_customer_fields", seed.getAsJsonArray("mandatory_customer_fields"));
        return p;
    }

    private Object updateProfile(Call c) {
        JsonObject b = c.body();
        String phone = str(b, "phone");
        if (phone != null && !Store.phoneKey(phone).equals(Store.phoneKey(c.me.get("phone")))) {
            Store.Customer other = byPhone(Store.phoneKey(phone));
            if (other != null) {
                throw new Fail(422, obj("phone", java.util.Collections.singletonList("is already taken")));
            }
            c.me.profile.addProperty("phone", phone);
        }
        String email = str(b, "email");
        if (email != null && byEmail(email) != null && byEmail(email) != c.me) {
            throw new Fail(422, obj("email", java.util.Collections.singletonList("is already taken")));
        }
        for (String key : PROFILE_KEYS) {
            if (str(b, key) != null) {
                c.me.profile.addProperty(key, str(b, key));
            }
        }
        return profile(c.me);
    }

    /** Keeps the first file part of the multipart body ("image") and serves it back from image.jpg. */
    private Object uploadImage(Call c) {
        String type = c.headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw fail(422, "error", "image is required");
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        String all = new String(c.raw, StandardCharsets.ISO_8859_1);
        int start = all.indexOf("\r\n\r\n", all.indexOf(boundary));
        int end = all.indexOf("\r\n" + boundary, start);
        if (start < 0 || end < 0) {
            throw fail(422, "error", "image is required");
        }
        c.me.device.addProperty("image", java.util.Base64.getEncoder().encodeToString(
                all.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1)));
        c.me.device.addProperty("image_version", c.me.device.has("image_version") ? c.me.device.get("image_version").getAsInt() + 1 : 1);
        return profile(c.me);
    }

    private Object image(Call c) {
        Store.Customer who = store.customers.get(Long.parseLong(c.v("id")));
        if (who == null || !who.device.has("image")) {
            throw fail(404, "error", "No image");
        }
        return new Reply(200, "image/jpeg", java.util.Base64.getDecoder().decode(who.device.get("image").getAsString()));
    }

    private Object saveContacts(Call c) {
        JsonArray list = null;
        JsonElement body = c.json();
        if (body.isJsonArray()) {
            list = body.getAsJsonArray();
        } else {
            for (java.util.Map.Entry<String, JsonElement> e : c.body().entrySet()) {
                if (e.getValue().isJsonArray()) {
                    list = e.getValue().getAsJsonArray();
                }
            }
        }
        if (list == null) {
            throw fail(422, "error", "contacts are required");
        }
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonElement e : list) {
            String phone = str(e.getAsJsonObject(), "phone");
            if (phone == null) {
                throw fail(422, "error", "Every contact needs a phone number");
            }
            contacts.add(obj("name", str(e.getAsJsonObject(), "name"), "phone", phone));
        }
        c.me.contacts.clear();
        c.me.contacts.addAll(contacts);
        return status("success", contacts.size() + " contacts saved");
    }

    private Object forgotPassword(Call c) {
        Store.Customer who = byEmail(c.q("email"));
        if (who == null) {
            throw fail(404, "error", "This e-mail is not registered");
        }
        String code = store.digits(6);
        store.resetCodes.put(c.q("email").toLowerCase(), code);
        log("password reset code for " + c.q("email") + ": " + code);
        return status("success", "A reset code was sent to " + c.q("email"));
    }

    private Object resetPassword(Call c) {
        JsonObject b = c.body();
        String code = first(str(b, "reset_password_token"), str(b, "reset_code"), str(b, "code"));
        String password = str(b, "password");
        for (java.util.Map.Entry<String, String> e : store.resetCodes.entrySet()) {
            if (e.getValue().equals(code)) {
                if (password == null || password.length() < 8) {
                    throw fail(422, "error", "The password needs at least 8 characters");
                }
                byEmail(e.getKey()).password = password;
                store.resetCodes.remove(e.getKey());
                return status("success", "Password changed");
            }
        }
        throw fail(422, "error", "The reset code is not valid");
    }

    // ---- config ----

    private Object properties(Call c) {
        JsonObject p = seed.getAsJsonObject("properties").deepCopy();
        p.addProperty("android_app_version", seed.get("current_app_version").getAsString());
        p.addProperty("android_old_ver_booking_allowed", seed.get("oldest_app_version_allowed").getAsString());
        p.addProperty("current_time", store.nowSec());
        p.addProperty("minimum_recharge_amount", seed.get("minimum_recharge_amount").getAsInt());
        p.addProperty("assistance_phone", seed.get("assistance_phone").getAsString());
        p.addProperty("start_screen_city", seed.get("city").getAsString());
        p.addProperty("last_working_day", store.today().toString());
        p.add("country_cities_list", countryCities());
        p.addProperty("has_orders", c.me != null && hasOrders(c.me));
        if (c.me != null) {
            c.me.device.add("properties", c.body());
        }
        return p;
    }

    private JsonArray countryCities() {
        JsonArray list = new JsonArray();
        list.add(obj("country", seed.get("country"), "cities", java.util.Collections.singletonList(seed.get("city").getAsString()),
                "city_details", java.util.Collections.singletonList(obj("name", seed.get("city"),
                        "phone_numbers", java.util.Collections.singletonList(seed.get("assistance_phone").getAsString())))));
        return list;
    }

    // ---- banners, in-app messages, notifications ----

    /** The seed's banners or in-app messages with this customer's state; the app adds "&authorization=" to the url. */
    private JsonArray messages(String kind, Store.Customer me, boolean unreadOnly) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            JsonObject b = e.getAsJsonObject();
            String trail = b.get("id").getAsString() + (me == null ? "" : "-" + me.id);
            String state = me == null ? null : me.bannerStatus.get(trail);
            if (unreadOnly && state != null) {
                continue;
            }
            String url = server.url() + "assets/" + b.get("image").getAsString() + "?notification_trail_id=" + trail;
            list.add(obj("url", url, "banner_message_url", url, "deep_link_url", b.get("deep_link_url"),
                    "created_at", OffsetDateTime.parse(b.get("created_at").getAsString()).toEpochSecond(),
                    "notification_trail_id", trail, "app_delivery_status", state == null ? "unread" : state));
        }
        return list;
    }

    private Object bannerStatus(Call c, String idKey) {
        String id = str(c.body(), idKey);
        String state = str(c.body(), "status");
        if (id == null || state == null) {
            throw fail(422, "error", idKey + " and status are required");
        }
        c.me.bannerStatus.put(id, state);
        return obj("status", "success");
    }

    void notify(Store.Customer c, String title, String message) {
        c.notifications.add(0, obj("id", String.valueOf(store.newId()), "title", title, "message", message,
                "created_at", store.nowSec(), "read", false));
    }

    private Object notifications(Call c) {
        int page = c.q("page") == null ? 1 : Math.max(1, Integer.parseInt(c.q("page")));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * 10; i < Math.min(page * 10, c.me.notifications.size()); i++) {
            JsonObject n = c.me.notifications.get(i);
            if (c.qb("app_notifications_read")) {
                n.addProperty("read", true);
            }
            JsonObject out = n.deepCopy();
            out.remove("read");
            list.add(out);
        }
        return list;
    }

    private Object acknowledgePush(Call c) {
        String trail = str(c.body(), "trail_id");
        String state = str(c.body(), "status");
        for (JsonObject n : c.me.notifications) {
            if (n.get("id").getAsString().equals(trail)) {
                n.addProperty("delivery", state);
                if ("clicked".equals(state)) {
                    n.addProperty("read", true);
                }
                return obj("status", "success");
            }
        }
        c.me.bannerStatus.put(String.valueOf(trail), String.valueOf(state));
        return obj("status", "success");
    }

    // ---- referral ----

    private Object referralInfo(Call c) {
        JsonObject r = seed.getAsJsonObject("referral");
        String link = r.get("link").getAsString() + "?code=" + c.me.inviteCode;
        String message = "Ride with me to work: sign up with my code " + c.me.inviteCode + " and get "
                + r.get("invitee_bonus").getAsInt() + " credits. " + link;
        return obj("referrer", obj("invite_code", c.me.inviteCode, "message", message, "url", link),
                "invitee", obj("bonus", r.get("invitee_bonus"), "currency", store.currency),
                "share_and_page_content", obj("message", message, "referral_info_link", link),
                "payments_page_content", obj("title", "Invite and earn", "message", "Earn " + r.get("referrer_bonus").getAsInt()
                        + " credits when a friend takes a first ride", "link", link),
                "referrer_rules", r.get("rules"));
    }

    private Object referralHistory(Call c) {
        JsonArray list = new JsonArray();
        for (Store.Customer other : store.customers.values()) {
            if (other.referrer == c.me) {
                list.add(obj("name", other.get("name"), "first_ride_taken", other.firstRideAt > 0,
                        "referral_amount", seed.getAsJsonObject("referral").get("referrer_bonus"),
                        "joining_time", other.joinedAt, "ride_taken_time", other.firstRideAt));
            }
        }
        return list;
    }

    /** Pays the referrer once, when the invited customer's first ride is booked. */
    void firstRide(Store.Customer c) {
        if (c.firstRideAt == 0) {
            c.firstRideAt = store.nowSec();
            if (c.referrer != null && !c.referralPaid) {
                c.referralPaid = true;
                store.addCredits(c.referrer, seed.getAsJsonObject("referral").get("referrer_bonus").getAsDouble(),
                        "Referral: " + c.get("name") + " took a first ride", 90);
                notify(c.referrer, "You earned referral credits", c.get("name") + " took a first ride with your code.");
            }
        }
    }

    // ---- feedback ----

    private Object feedback(Call c) {
        JsonObject b = c.body();
        double rating = num(b, "rating", -1);
        if (rating < 0 || rating > 5) {
            throw fail(422, "error", "rating must be between 0 and 5");
        }
        long now = store.nowSec();
        JsonObject saved = obj("_id", String.valueOf(store.newId()), "phone", c.me.get("phone"), "rating", (int) rating,
                "additional_info", str(b, "additional_info"), "call_back", c.path.endsWith("call_back") ? 1 : 0,
                "important_factor", str(b, "important_factor"), "created_at", now, "customer_id", c.me.id,
                "updated_at", now, "deleted_at", null);
        c.me.feedback.add(saved);
        return saved;
    }

    // ---- look-ups ----

    Store.Customer byPhone(String key) {
        for (Store.Customer c : store.customers.values()) {
            if (!key.isEmpty() && Store.phoneKey(c.get("phone")).equals(key)) {
                return c;
            }
        }
        return null;
    }

    private Store.Customer byEmail(String email) {
        for (Store.Customer c : store.customers.values()) {
            if (email != null && email.equalsIgnoreCase(c.get("email"))) {
                return c;
            }
        }
        return null;
    }

    private Store.Customer byInviteCode(String code) {
        for (Store.Customer c : store.customers.values()) {
            if (code != null && code.equalsIgnoreCase(c.inviteCode)) {
                return c;
            }
        }
        return null;
    }

    private Store.Customer bySocial(String id) {
        for (Store.Customer c : store.customers.values()) {
            for (String key : new String[]{"oauth_id", "fb_id", "facebook_id", "google_id"}) {
                if (id.equals(str(c.device, key))) {
                    return c;
                }
            }
        }
        return null;
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
