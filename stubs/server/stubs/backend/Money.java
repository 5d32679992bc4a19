// Stand-in for the app's own server, which can't be had: wallet, recharge and payments (which stay
// unpaid: no payment gateway is connected unless a test connects one), value packs, passes and the corporate pass (shared/api.md
// §6, §7, §8).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static stubs.backend.BackendServer.AUTH;
import static stubs.backend.BackendServer.PUBLIC;
import static stubs.backend.BackendServer.Call;
import static stubs.backend.BackendServer.Fail;
import static stubs.backend.BackendServer.Reply;
import static stubs.backend.BackendServer.fail;
import static stubs.backend.BackendServer.log;
import static stubs.backend.BackendServer.num;
import static stubs.backend.BackendServer.obj;
import static stubs.backend.BackendServer.str;

final class Money {

    /** Texts the app looks for in answers (its strings server_insufficient_text, min_balance_err, invoice_success_string). */
    static final String INSUFFICIENT = "has insufficient balance";
    static final String MIN_BALANCE = "minimum balance";
    static final String INVOICE_SENT = "Invoice sent successfully";
    private static final String NOT_REGISTERED = "You have not registered for any company";
    private static final String NO_APPROVED_PASS = "Customer doesn't have approved pass";

    private final BackendServer server;
    private final Store store;
    private final JsonObject seed;

    Money(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = store.seed;
    }

    void register() {
        server.on("GET", "/customers/wallets", AUTH, c -> obj(
                "multi_currency_wallets", balanceList(store.currency, store.virtualBalance(c.me)),
                "multi_currency_customer_moneys", balanceList(store.currency, c.me.realMoney),
                "multi_currency_balances", balanceList(store.currency, store.totalBalance(c.me))));
        server.on("GET", "/customers/wallet_audit", AUTH, c -> audits(c.me, null));
        server.on("GET", "/customers/real_money_audits", AUTH, c -> audits(c.me, ""));
        server.on("GET", "/customers/virtual_wallet_audits", AUTH, c -> audits(c.me, c.q("wallet_id") == null ? "*" : c.q("wallet_id")));
        server.on("GET", "/customers/virtual_wallets", AUTH, c -> {
            JsonArray a = new JsonArray();
            for (Store.VirtualWallet w : c.me.wallets) {
                a.add(obj("id", String.valueOf(w.id), "opening_reason", w.reason, "expiry_time", w.expiry,
                        "opening_balance", (int) w.opening, "balance", (int) Math.round(w.balance), "created_at", w.created,
                        "currency", store.currency, "is_expired", w.expired(store.nowSec())));
            }
            return a;
        });
        server.on("GET", "/wallets/packages", AUTH, c -> packages());
        server.on("GET", "/wallets/packages_v2", AUTH, c -> obj("meta", obj("packages_header_text", seed.get("wallet_packages_header")),
                "data", packages()));
        server.on("GET", "/wallets/packages/{id}/purchase", AUTH, c -> {
            JsonObject p = store.seedItem("wallet_packages", c.v("id"));
            if (p == null) {
                throw fail(404, "error", "No such package");
            }
            Store.WalletOrder w = newWalletOrder(c.me, p.get("price").getAsDouble(), "package " + p.get("name").getAsString());
            w.credits = p.get("price").getAsInt() * p.get("extra_credits_percentage").getAsInt() / 100;
            w.creditDays = p.get("credit_expire_days").getAsInt();
            return gatewayPage(w);
        });
        server.on("GET", "/wallets/recharge", AUTH, this::recharge);
        server.on("GET", "/wallets/pay/{method}", AUTH, c -> gatewayPage(newWalletOrder(c.me, amount(c.q("recharge_amount")), c.v("method"))));
        server.on("GET", "/wallets/payment_options", AUTH, c -> paymentOptions());
        server.on("GET", "/wallets/payment_banners", AUTH, c -> {
            List<JsonObject> banners = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("payment_banners")) {
                banners.add(obj("url", server.url() + "assets/" + e.getAsString()));
            }
            return obj("banners", banners);
        });
        server.on("POST", "/payments/dortarix/transaction", AUTH, this::gatewayTransaction);
        server.on("GET", "/payments/gateway/{id}", PUBLIC, c -> gatewayPage(walletOrder(c.v("id"))));
        server.on("GET", "/payments/status", AUTH, c -> paymentStatus(settle(walletOrder(c.q("wallet_order_id")))));
        server.on("POST", "/payments/timeout", AUTH, c -> {
            Store.WalletOrder w = settle(walletOrder(str(c.body(), "wallet_order_id")));
            if ("unpaid".equals(w.status)) {
                w.status = "failed";
            }
            return paymentStatus(w);
        });

        server.on("GET", "/membership_plans/value_packs", PUBLIC, c -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("value_packs")) {
                a.add(plan(e.getAsJsonObject()));
            }
            return a;
        });
        server.on("POST", "/membership_plans/{id}/buy", AUTH, this::buyPack);
        server.on("GET", "/membership_plans/history_displayable", AUTH, this::history);
        server.on("GET", "/customers/membership", AUTH, c -> {
            Store.ValuePack p = store.activePack(c.me);
            if (p == null) {
                throw fail(404, "error", "No active value pack");
            }
            return valuePack(p);
        });
        server.on("GET", "/customers/purchased_passes", AUTH, this::purchasedPasses);

        server.on("GET", "/companies/corporate_companies", AUTH, c -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("companies")) {
                JsonObject co = e.getAsJsonObject();
                a.add(obj("id", co.get("id"), "company_name", co.get("company_name"), "logo_image_url",
                        server.url() + "assets/company-" + co.get("id").getAsInt() + ".png", "email_alias", co.get("email_alias"),
                        "corporate_exclusive", co.get("corporate_exclusive"), "corporate_pass_client", co.get("corporate_pass_client")));
            }
            return a;
        });
        server.on("GET", "/companies/{id}/offices", AUTH, c -> {
            JsonObject co = c.v("id").matches("\\d+") ? store.company(Integer.parseInt(c.v("id"))) : null;
            if (co == null) {
                throw fail(404, "error", "No such company");
            }
            JsonArray a = new JsonArray();
            for (JsonElement e : co.getAsJsonArray("offices")) {
                a.add(obj("name", e.getAsJsonObject().get("name"),
                        "stop_point", Transit.stop(store.places.get(e.getAsJsonObject().get("stop_point_id").getAsString()))));
            }
            return a;
        });
        server.on("GET", "/companies/pass_terms", AUTH, this::passTerms);
        server.on("GET", "/corporate_customers/company_details", AUTH, c -> companyDetails(c.me, registered(c)));
        server.on("POST", "/corporate_customers/register", AUTH, this::registerEmail);
        server.on("PUT", "/corporate_customers/verify_code", AUTH, this::verifyCode);
        server.on("PUT", "/corporate_customers/resend_verification_code", AUTH, c -> {
            Store.Corporate corp = registered(c);
            if (corp.verified) {
                throw fail(422, "error", "Email verification is already completed.");
            }
            sendCode(corp);
            return obj("message", "A new code was sent to " + corp.email);
        });
        server.on("GET", "/corporate_customers/pickup_dest_lat_long_routes", AUTH, this::routesBetweenPoints);
        server.on("GET", "/corporate_customers/available_routes", AUTH, this::routesToOffice);
        server.on("GET", "/corporate_customers/all_routes", AUTH, this::allRoutes);
        server.on("GET", "/corporate_customers/customer_offerings", AUTH, this::offerings);
        server.on("GET", "/corporate_customers/allowed_monthly_passes", AUTH, this::months);
        server.on("POST", "/corporate_customers/calculate_price", AUTH, c -> price(c.me, c.body()));
        server.on("POST", "/corporate_customers/create_pass", AUTH, this::createPass);
        server.on("PUT", "/corporate_customers/edit_pass", AUTH, this::editPass);
        server.on("PUT", "/corporate_customers/discontinue", AUTH, c -> {
            List<String> numbers = new ArrayList<>();
            for (JsonObject pass = approvedPass(c.me); pass != null; pass = findApproved(c.me)) {
                pass.addProperty("pass_status", "discontinued");
                pass.addProperty("app_display_message", "Discontinued on " + store.today());
                numbers.add(pass.get("pass_number").getAsString());
            }
            return obj("message", "Discontinued: " + String.join(", ", numbers));
        });
        server.on("POST", "/corporate_customers/renew_pass", AUTH, this::renewPass);
        server.on("POST", "/corporate_customers/route_request", AUTH, this::corporateRouteRequest);
    }

    static JsonArray balanceList(String currency, double balance) {
        JsonArray a = new JsonArray();
        a.add(obj("currency", currency, "balance", Store.round2(balance)));
        return a;
    }

    /** All audits (filter null), real money only (""), one virtual wallet (its id) or all virtual ("*"). */
    private JsonArray audits(Store.Customer c, String walletId) {
        JsonArray a = new JsonArray();
        for (JsonObject audit : c.audits) {
            String id = audit.get("wallet_id").getAsString();
            if (walletId == null || walletId.equals(id) || ("*".equals(walletId) && !id.isEmpty())) {
                a.add(audit);
            }
        }
        return a;
    }

    // ---- recharge and payments: orders stay unpaid unless the connected gateway says they were paid ----

    private JsonArray packages() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("wallet_packages")) {
            JsonObject p = e.getAsJsonObject();
            int days = p.get("credit_expire_days").getAsInt();
            int extra = p.get("extra_credits_percentage").getAsInt();
            a.add(obj("id", p.get("id"), "name", p.get("name"), "price", p.get("price"), "currency", store.currency,
                    "purchase_url", server.url() + "wallets/packages/" + p.get("id").getAsString() + "/purchase",
                    "credit_expire_time", store.nowSec() + days * 86400L, "credit_expire_text", "Extra credits expire in " + days + " days",
                    "description", p.get("description"), "extra_credits_percentage", extra,
                    "credit_virtual", p.get("price").getAsInt() * extra / 100));
        }
        return a;
    }

    private double amount(String text) {
        double amount = text == null ? 0 : Double.parseDouble(text);
        if (amount < seed.get("minimum_recharge_amount").getAsDouble()) {
            throw fail(422, "error", "The minimum recharge is " + seed.get("minimum_recharge_amount").getAsInt() + " " + store.currency);
        }
        return amount;
    }

    private Store.WalletOrder newWalletOrder(Store.Customer c, double amount, String method) {
        Store.WalletOrder w = new Store.WalletOrder("W" + store.newId(), c, amount, method);
        store.walletOrders.put(w.id, w);
        log("wallet order " + w.id + " of " + Store.amount(amount) + " " + store.currency + " by " + method + " for customer " + c.id + ": unpaid");
        return w;
    }

    private Store.WalletOrder walletOrder(String id) {
        Store.WalletOrder w = id == null ? null : store.walletOrders.get(id);
        if (w == null) {
            throw new Fail(404, obj("status", "failure", "errors", Collections.singletonList(obj("message", "No such payment"))));
        }
        return w;
    }

    /** Asks the gateway about an unpaid order; a paid one goes into the real money (a package's extra credits beside it). */
    private Store.WalletOrder settle(Store.WalletOrder w) {
        if ("unpaid".equals(w.status) && server.gateway.paid(w.id, w.method, w.amount)) {
            w.status = "paid";
            store.audit(w.customer, null, w.amount, "Recharge " + w.id + " by " + w.method);
            if (w.credits > 0) {
                store.addCredits(w.customer, w.credits, "Extra credits of " + w.method, w.creditDays);
            }
            log("wallet order " + w.id + ": paid");
        }
        return w;
    }

    /** The page a WebView shows for a payment: the app reads img[alt=failed] and div#response p, or img[alt=success]. */
    private Reply gatewayPage(Store.WalletOrder w) {
        if ("paid".equals(settle(w).status)) {
            return Reply.html("<html><head><title>Payment</title></head><body><img alt=\"success\" src=\"/assets/success.png\"/>"
                    + "<div id=\"response\"><p>Order " + w.id + " of " + Store.amount(w.amount) + " " + store.currency
                    + " is paid.</p><p>orderid=" + w.id + "</p></div></body></html>");
        }
        return Reply.html("<html><head><title>Payment</title></head><body><img alt=\"failed\" src=\"/assets/failed.png\"/>"
                + "<div id=\"response\"><p>orderid=" + w.id + "</p><p>MSG: No payment gateway is connected, so order " + w.id + " of "
                + Store.amount(w.amount) + " " + store.currency + " stays unpaid.</p></div></body></html>");
    }

    private Object recharge(Call c) {
        Store.WalletOrder w = newWalletOrder(c.me, amount(c.q("recharge_amount")), c.q("gateway") == null ? "web" : c.q("gateway"));
        if (c.q("gateway") == null) {
            return gatewayPage(w);
        }
        Reply r = Reply.json(200, obj("status", settle(w).status, "wallet_order_id", w.id, "amount", w.amount));
        r.headers.put("X-Order-Id", w.id);
        return r;
    }

    private Object gatewayTransaction(Call c) {
        JsonObject b = c.body();
        String type = str(b, "payment_method_type");
        if (type == null || (!"CARD".equals(type) && str(b, "payment_method") == null)) {
            throw fail(422, "error", "payment_method_type and payment_method are required");
        }
        if ("CARD".equals(type) && str(b, "card_token") == null && str(b, "card_number") == null) {
            throw fail(422, "error", "card_token is required");
        }
        Store.WalletOrder w = newWalletOrder(c.me, amount(str(b, "recharge_amount")),
                type + (str(b, "payment_method") == null ? "" : " " + str(b, "payment_method")));
        return obj("status", "PENDING_VBV", "order_id", w.id, "txn_id", w.id + "-1", "txn_uuid", store.token(),
                "payment", obj("authentication", obj("url", server.url() + "payments/gateway/" + w.id, "method", "GET")));
    }

    private JsonObject paymentStatus(Store.WalletOrder w) {
        return obj("status", "success", "wallet_order", obj("status", w.status, "amount", Math.round(w.amount)));
    }

    private JsonObject paymentOptions() {
        JsonObject o = seed.getAsJsonObject("payment_options");
        JsonArray wallets = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("wallet_types")) {
            String code = e.getAsJsonObject().get("code").getAsString();
            wallets.add(obj("code", code, "label", e.getAsJsonObject().get("label"), "payment_path", "wallets/pay/" + code,
                    "offers", new JsonArray()));
        }
        return obj("status", "success", "data", obj(
                "card", obj("payment_path", "wallets/pay/card", "enabled", true, "stored_cards", new JsonArray()),
                "wallet", obj("payment_path", "wallets/pay/wallet", "types", wallets),
                "net_banking", obj("types", o.get("banks"), "enabled", true, "payment_path", "wallets/pay/net_banking")));
    }

    // ---- value packs ----

    private JsonObject plan(JsonObject p) {
        int days = p.get("validity_duration").getAsInt();
        return obj("id", p.get("id"), "name", p.get("name"), "code", p.get("code"), "price", p.get("price"),
                "actual_price", p.get("actual_price"), "onward_price", false, "currency", store.currency, "duration_value", days,
                "multiple_ticket", true, "total_rides", p.get("total_rides"), "start_date", store.today().toString(),
                "end_date", store.today().plusDays(days - 1).toString(), "membership_type", false,
                "discount_plan_type", p.get("discount_plan_type"), "booking_start_before", 0, "discount", p.get("discount"),
                "cancellation_charges", 0, "description", p.get("description"), "timing_info", "All trips",
                "route_info", "All routes", "tnc", p.get("tnc"), "category_name", p.get("category_name"),
                "category_description", p.get("description"), "post_subscription_message", "Your pack is active",
                "pass_flow_enabled", p.has("pass_flow_enabled") && p.get("pass_flow_enabled").getAsBoolean(), "display_on_app", true, "validity_type", "days", "validity_duration", days,
                "validity_str", days + " days", "max_start_date", "30",
                "value_pack_activate_extension", 0, "addon_enabled", false, "unlimited", 0, "addons", new JsonArray());
    }

    JsonObject valuePack(Store.ValuePack p) {
        return obj("id", String.valueOf(p.id), "used_rides", p.usedRides, "created_at", p.createdAt, "unlimited", 0,
                "activated_at", p.from.toString(), "expired_at", p.to.toString(), "last_date", p.to.toString(),
                "value_pack_number", "VP" + p.id, "discount_plan_type", p.plan.get("discount_plan_type"),
                "membership_plan", plan(p.plan));
    }

    private Object buyPack(Call c) {
        JsonObject p = store.seedItem("value_packs", c.v("id"));
        if (p == null || p.has("pass_flow_enabled")) {
            throw fail(400, "error", "This value pack is not on sale");
        }
        String start = str(c.body(), "start_date");
        // The app writes the picked day without zero padding ("2024-3-5").
        LocalDate from = start == null ? store.today() : LocalDate.parse(start.split("[T ]")[0], DateTimeFormatter.ofPattern("y-M-d"));
        if (from.isBefore(store.today())) {
            throw fail(400, "error", "The start date has passed");
        }
        for (Store.ValuePack owned : c.me.packs) {
            if (!from.isAfter(owned.to) && owned.ridesLeft() > 0) {
                throw fail(400, "error", "You already have a value pack for these dates");
            }
        }
        double price = p.get("price").getAsDouble();
        if (store.totalBalance(c.me) < price) {
            throw fail(400, "error", "You " + INSUFFICIENT + ": add " + Store.amount(price - store.totalBalance(c.me))
                    + " " + store.currency + " to buy this pack");
        }
        store.debit(c.me, price, "Value pack " + p.get("name").getAsString());
        Store.ValuePack pack = new Store.ValuePack(store.newId(), p, from, from.plusDays(p.get("validity_duration").getAsInt() - 1),
                store.nowSec());
        c.me.packs.add(pack);
        server.accounts.notify(c.me, "Value pack bought", p.get("name").getAsString() + " is valid from " + pack.from + " to " + pack.to + ".");
        return valuePack(pack);
    }

    private Object history(Call c) {
        Store.ValuePack active = null, upcoming = null, expired = null;
        for (Store.ValuePack p : c.me.packs) {
            if (p.active(store.today())) {
                active = p;
            } else if (p.from.isAfter(store.today())) {
                upcoming = p;
            } else {
                expired = p;
            }
        }
        JsonObject h = obj("active_plan", active == null ? null : valuePack(active),
                "upcoming_plan", upcoming == null ? null : valuePack(upcoming),
                "expired_plan", expired == null ? null : valuePack(expired));
        JsonArray passes = new JsonArray();
        for (JsonObject pass : passes(c.me)) {
            passes.add(pass);
            String phase = phase(pass);
            if (!h.has(phase + "_pass")) {
                h.add(phase + "_pass", pass);
            }
        }
        h.add("customer_passes", passes);
        return h;
    }

    /** active, upcoming or expired, from a pass's status and dates. */
    private String phase(JsonObject pass) {
        String status = pass.get("pass_status").getAsString();
        LocalDate start = LocalDate.parse(pass.get("validity_start_date").getAsString());
        LocalDate end = LocalDate.parse(pass.get("validity_end_date").getAsString());
        if (!status.equals("approved") && !status.equals("pending_for_company_approval") || end.isBefore(store.today())) {
            return "expired";
        }
        return start.isAfter(store.today()) ? "upcoming" : "active";
    }

    private Object purchasedPasses(Call c) {
        JsonObject corporate = obj("active", new JsonArray(), "upcoming", new JsonArray(), "expired", new JsonArray(),
                "config", obj("visibility", true, "label", "Corporate pass", "description", "Monthly pass shared with your company"));
        JsonObject ez = obj("active", new JsonArray(), "upcoming", new JsonArray(), "expired", new JsonArray(),
                "config", obj("visibility", true, "label", "Monthly pass", "description", "A fixed route every working day"));
        JsonObject packs = obj("active", new JsonArray(), "upcoming", new JsonArray(), "expired", new JsonArray(),
                "config", obj("visibility", true, "label", "Value packs", "description", "Discounts on a number of rides"));
        for (JsonObject pass : passes(c.me)) {
            JsonObject target = pass.get("customer_pass").getAsBoolean() ? ez : corporate;
            target.getAsJsonArray(phase(pass)).add(pass);
        }
        for (Store.ValuePack p : c.me.packs) {
            String phase = p.active(store.today()) ? "active" : p.from.isAfter(store.today()) ? "upcoming" : "expired";
            packs.getAsJsonArray(phase).add(valuePack(p));
        }
        return obj("corporate_pass", corporate, "ez_pass", ez, "value_pack", packs);
    }

    // ---- corporate pass ----

    private List<JsonObject> passes(Store.Customer c) {
        return c.passes;
    }

    private Store.Corporate registered(Call c) {
        if (c.me.corporate == null) {
            throw fail(422, "error", NOT_REGISTERED);
        }
        return c.me.corporate;
    }

    private void sendCode(Store.Corporate corp) {
        corp.code = store.digits(6);
        corp.codeExpiry = store.nowSec() + 15 * 60;
        store.emailCodes.put(corp.email.toLowerCase(), corp.code);
        log("work e-mail code for " + corp.email + ": " + corp.code);
    }

    private Object registerEmail(Call c) {
        JsonObject b = c.body();
        String email = str(b, "corporate_email_id");
        JsonObject company = store.company((int) num(b, "company_id", -1));
        if (company == null) {
            throw fail(422, "error", "Choose your company");
        }
        if (email == null || !email.toLowerCase().endsWith("@" + company.get("email_alias").getAsString())) {
            throw fail(422, "error", "Use your work e-mail address (@" + company.get("email_alias").getAsString() + ")");
        }
        for (Store.Customer other : store.customers.values()) {
            if (other.corporate != null && other.corporate.email.equalsIgnoreCase(email) && (other != c.me || other.corporate.verified)) {
                throw fail(422, "error", "You have already registered with this email id");
            }
        }
        Store.Corporate corp = new Store.Corporate(company, email);
        c.me.corporate = corp;
        sendCode(corp);
        return obj("message", "A verification code was sent to " + email);
    }

    private Object verifyCode(Call c) {
        Store.Corporate corp = registered(c);
        if (corp.verified) {
            throw fail(422, "error", "Email verification is already completed.");
        }
        String code = str(c.body(), "code") != null ? str(c.body(), "code") : str(c.body(), "verification_code");
        if (code == null || !code.equals(corp.code)) {
            throw fail(422, "error", "Verification code is invalid");
        }
        if (store.nowSec() > corp.codeExpiry) {
            throw fail(422, "error", "verification code Expired");
        }
        corp.verified = true;
        corp.joinedAt = store.nowSec();
        store.emailCodes.remove(corp.email.toLowerCase());
        c.me.profile.addProperty("company_name", corp.company.get("company_name").getAsString());
        return obj("message", "Your work e-mail is verified");
    }

    private JsonObject companyDetails(Store.Customer c, Store.Corporate corp) {
        settleUnpaid(c);
        JsonObject co = corp.company;
        int cutOff = co.get("enrollment_cut_off_day").getAsInt();
        List<JsonObject> offerings = new ArrayList<>();
        for (JsonElement e : co.getAsJsonArray("offerings")) {
            JsonObject o = e.getAsJsonObject();
            offerings.add(obj("offering_price_rule_id", o.get("id"), "offering_name", o.get("name"), "offering_rides", o.get("rides")));
        }
        JsonObject d = obj("company_id", co.get("id"), "email_address", corp.email, "company_name", co.get("company_name"),
                "logo_url", server.url() + "assets/company-" + co.get("id").getAsInt() + ".png", "email_alias", co.get("email_alias"),
                "company_exclusive", co.get("corporate_exclusive"), "corporate_pass_client", co.get("corporate_pass_client"),
                "email_verification_status", corp.verified,
                "joining_date", corp.joinedAt == 0 ? null : store.today().toString(),
                "contact_name", co.get("contact_name"), "contact_phone_number", co.get("contact_phone_number"),
                "contact_email", co.get("contact_email"), "verification_code_expiry_time", 15 * 60,
                "pass_details", companyPasses(c).isEmpty() ? null : companyPasses(c), "enrollment_cut_off_date", cutOff, "offerings", offerings,
                "demand_generation", false, "pay_on_app", true, "demand_generation_cutoff_date", null,
                "auto_renew", false, "is_company_enrolled", true, "display_auto_renew", false, "journey_type", "both",
                "routes_enabled", true);
        if (corp.routeInfo != null) {
            d.add("requested_route_info", corp.routeInfo);
        }
        return d;
    }

    /** The company passes by start date (the viewer reads the first as this month's, the second as the next); newest first on a tie. */
    private List<JsonObject> companyPasses(Store.Customer c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pass : c.passes) {
            if (!pass.get("customer_pass").getAsBoolean()) {
                list.add(pass);
            }
        }
        list.sort(java.util.Comparator.comparing(pass -> pass.get("validity_start_date").getAsString()));
        return list;
    }

    /** A pass issued while the wallet was short is paid from it once the wallet holds its share. */
    private void settleUnpaid(Store.Customer c) {
        for (JsonObject pass : companyPasses(c)) {
            double employee = pass.get("employee_deductible_amount").getAsDouble();
            if (!pass.get("paid_for_pass").getAsBoolean() && !phase(pass).equals("expired") && store.totalBalance(c) >= employee) {
                store.debit(c, employee, "Monthly pass " + pass.get("validity_start_date").getAsString() + " to "
                        + pass.get("validity_end_date").getAsString());
                pass.addProperty("paid_for_pass", true);
                pass.addProperty("app_display_message", "Your pass is approved");
            }
        }
    }

    private Object passTerms(Call c) {
        if (c.me.corporate == null) {
            throw fail(404, "error", "Corporate pass is not yet created");
        }
        JsonObject co = c.me.corporate.company;
        StringBuilder terms = new StringBuilder();
        for (JsonElement e : co.getAsJsonArray("terms")) {
            terms.append(terms.length() == 0 ? "" : "\r\n").append(e.getAsString());
        }
        LocalDate start = store.today().withDayOfMonth(1).plusMonths(1);
        return obj("max_company_contribution", co.get("max_company_contribution"), "employee_deductible", true,
                "uniform_company_contribution", true, "terms", terms.toString(), "faqs", co.get("faqs"),
                "enrollment_cut_off_date", co.get("enrollment_cut_off_day"), "validity_period", 1,
                "start_date", start.toString(), "end_date", start.plusMonths(1).minusDays(1).toString());
    }

    private JsonObject activePass(Store.Customer c) {
        for (JsonObject pass : passes(c)) {
            if (phase(pass).equals("active")) {
                return pass;
            }
        }
        return null;
    }

    /** The latest approved pass that has not ended, or null. */
    private JsonObject findApproved(Store.Customer c) {
        for (JsonObject pass : passes(c)) {
            if (pass.get("pass_status").getAsString().equals("approved") && !phase(pass).equals("expired")) {
                return pass;
            }
        }
        return null;
    }

    private JsonObject approvedPass(Store.Customer c) {
        JsonObject pass = findApproved(c);
        if (pass == null) {
            throw fail(422, "error", NO_APPROVED_PASS);
        }
        return pass;
    }

    /** The route whose stops run the other way between the same two stops, if any. */
    private Store.Route returnRoute(Store.Place pickup, Store.Place drop) {
        for (Store.Route r : store.routes.values()) {
            int from = r.indexOf(drop.id), to = r.indexOf(pickup.id);
            if (from >= 0 && to > from) {
                return r;
            }
        }
        return null;
    }

    private JsonObject corporateRoute(Store.Route r, int from, int to, double walkFrom, double walkTo) {
        Store.Place p = r.stops.get(from), d = r.stops.get(to);
        Store.Route back = returnRoute(p, d);
        double walk = store.speed("walking_speed_kmph");
        return obj("route_group_id", r.id, "return_route_group_id", back == null ? null : back.id, "name", r.name,
                "pickup_stop_point", p.name, "pickup_stop_point_id", p.id, "pickup_stop_point_code", p.code,
                "pickup_stop_landmark", p.landmark, "drop_stop_point", d.name, "drop_stop_point_id", d.id,
                "drop_stop_point_code", d.code, "drop_stop_landmark", d.landmark,
                "travel_time", r.offsets[to] - r.offsets[from], "pickup_stop_walk_time", Math.round(walkFrom / walk),
                "drop_stop_walk_time", Math.round(walkTo / walk));
    }

    private Object routesBetweenPoints(Call c) {
        if (!"true".equals(c.q("rolling_pass")) && activePass(c.me) != null) {
            throw fail(422, "error", "You have pass in active status. You can't raise request for monthly pass now.");
        }
        double plat = c.qd("pickup_latitude"), plng = c.qd("pickup_longitude");
        double dlat = c.qd("drop_latitude"), dlng = c.qd("drop_longitude");
        double maxWalk = seed.get("max_walk_meters").getAsDouble();
        JsonArray a = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            int bf = -1, bt = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < r.stops.size(); i++) {
                for (int j = i + 1; j < r.stops.size(); j++) {
                    double x = r.stops.get(i).distanceTo(plat, plng), y = r.stops.get(j).distanceTo(dlat, dlng);
                    if (x <= maxWalk && y <= maxWalk && x + y < best) {
                        best = x + y;
                        bf = i;
                        bt = j;
                    }
                }
            }
            if (bf >= 0) {
                a.add(corporateRoute(r, bf, bt, r.stops.get(bf).distanceTo(plat, plng), r.stops.get(bt).distanceTo(dlat, dlng)));
            }
        }
        return a;
    }

    private Object routesToOffice(Call c) {
        double lat = c.qd("latitude"), lng = c.qd("longitude");
        JsonArray a = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            int to = r.indexOf(c.q("destination_point_id"));
            int from = -1;
            for (int i = 0; i < to; i++) {
                if (from < 0 || r.stops.get(i).distanceTo(lat, lng) < r.stops.get(from).distanceTo(lat, lng)) {
                    from = i;
                }
            }
            if (from >= 0) {
                a.add(corporateRoute(r, from, to, r.stops.get(from).distanceTo(lat, lng), 0));
            }
        }
        return a;
    }

    private Object allRoutes(Call c) {
        JsonArray a = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            int from = r.indexOf(c.q("pickup_stop_point_id")), to = r.indexOf(c.q("drop_stop_point_id"));
            if (from < 0 || to <= from) {
                continue;
            }
            List<JsonObject> path = new ArrayList<>();
            for (Store.Place p : r.stops.subList(from, to + 1)) {
                path.add(obj("latitude", p.lat, "longitude", p.lng));
            }
            int registered = 0;
            for (JsonObject pass : passes(c.me)) {
                registered |= r.id.equals(str(pass, "route_group_id")) && !phase(pass).equals("expired") ? 1 : 0;
            }
            Store.Place p = r.stops.get(from), d = r.stops.get(to);
            a.add(obj("route_group_id", r.id, "name", r.name, "pickup_stop_point", p.name, "drop_stop_point", d.name,
                    "pickup_stop_point_id", p.id, "drop_stop_point_id", d.id, "pickup_stop_point_code", p.code,
                    "drop_stop_point_code", d.code, "travel_time", r.offsets[to] - r.offsets[from], "route_path", path,
                    "registered", registered));
        }
        return a;
    }

    /** Stop indexes of a pickup/drop pair on a route, or a 422. */
    private int[] leg(String routeId, String pickup, String drop) {
        Store.Route r = routeId == null ? null : store.routes.get(routeId);
        int from = r == null ? -1 : r.indexOf(pickup), to = r == null ? -1 : r.indexOf(drop);
        if (from < 0 || to <= from) {
            throw fail(422, "error", "There is no route for selected stops and offering.");
        }
        return new int[]{from, to};
    }

    private JsonObject company(Store.Customer c, boolean customerPass) {
        if (customerPass) {
            return null;
        }
        if (c.corporate == null) {
            throw fail(422, "error", NOT_REGISTERED);
        }
        return c.corporate.company;
    }

    private List<JsonObject> offeringRules(JsonObject company) {
        List<JsonObject> rules = new ArrayList<>();
        if (company != null) {
            for (JsonElement e : company.getAsJsonArray("offerings")) {
                rules.add(e.getAsJsonObject());
            }
        } else {
            rules.add(obj("id", "30", "name", "22 rides a month", "rides", 22, "type", "rides"));
        }
        return rules;
    }

    private Object offerings(Call c) {
        boolean customerPass = c.qb("customer_pass");
        JsonObject company = company(c.me, customerPass);
        String routeId = c.q("route_group_id");
        List<JsonObject> offerings = new ArrayList<>();
        JsonArray times = new JsonArray(), returnTimes = new JsonArray();
        LocalDate start = store.today().withDayOfMonth(1).plusMonths(1);
        for (JsonObject rule : offeringRules(company)) {
            JsonObject o = obj("offering_price_rule_id", rule.get("id"), "offering_name", rule.get("name"),
                    "description", rule.get("rides").getAsInt() + " rides in a month", "offering_rides", rule.get("rides"),
                    "offering_type", rule.get("type"), "automated_booking", true,
                    "start_date", start.toString(), "end_date", start.plusMonths(1).minusDays(1).toString());
            if (routeId != null) {
                JsonObject p = price(c.me, obj("route_group_id", routeId, "return_route_group_id", c.q("return_route_group_id"),
                        "pickup_stop_id", c.q("pickup_stop_id"), "drop_stop_id", c.q("drop_stop_id"), "customer_pass", customerPass,
                        "offering_price_rule_id", rule.get("id")));
                for (String key : new String[]{"route_group_id", "pickup_stop_id", "drop_stop_id", "monthly_cost", "estimated_cost",
                        "company_contribution_amount", "employee_deductible_amount", "cost_per_ride"}) {
                    o.add(key, p.get(key));
                }
            }
            offerings.add(o);
        }
        if (routeId != null) {
            int[] leg = leg(routeId, c.q("pickup_stop_id"), c.q("drop_stop_id"));
            Store.Route r = store.routes.get(routeId);
            for (int dep : r.departures) {
                times.add(obj("pickup_time", slot(dep + r.offsets[leg[0]]), "travel_time", r.offsets[leg[1]] - r.offsets[leg[0]],
                        "route_group_id", r.id, "arrival_departure_time_range",
                        Store.clock(dep + r.offsets[leg[0]]) + " - " + Store.clock(dep + r.offsets[leg[1]])));
            }
            Store.Route back = returnRoute(r.stops.get(leg[0]), r.stops.get(leg[1]));
            if (back != null) {
                int from = back.indexOf(r.stops.get(leg[1]).id), to = back.indexOf(r.stops.get(leg[0]).id);
                for (int dep : back.departures) {
                    returnTimes.add(obj("pickup_time", slot(dep + back.offsets[from]), "travel_time", back.offsets[to] - back.offsets[from],
                            "route_group_id", back.id, "arrival_departure_time_range",
                            Store.clock(dep + back.offsets[from]) + " - " + Store.clock(dep + back.offsets[to])));
                }
            }
        }
        List<JsonObject> packs = new ArrayList<>();
        if (company != null) {
            for (JsonElement e : company.getAsJsonArray("value_packs")) {
                JsonObject v = e.getAsJsonObject();
                packs.add(obj("value_pack_id", v.get("id"), "value_pack_name", v.get("name"), "description", v.get("description"),
                        "currency_code", store.currency, "price", v.get("price"), "automated_booking", false));
            }
        }
        return obj("offerings", offerings, "value_packs", packs, "pickup_timings", times, "return_pickup_timings", returnTimes);
    }

    /** A listed pickup slot: the app reads a time range whose two equal halves mark one fixed time. */
    private static String slot(int secOfDay) {
        return Store.clock(secOfDay) + " - " + Store.clock(secOfDay);
    }

    private Object months(Call c) {
        boolean rolling = c.qb("rolling_pass");
        if (!rolling && activePass(c.me) != null) {
            throw fail(422, "error", "You have pass in active status. You can't raise request for monthly pass now.");
        }
        JsonArray a = new JsonArray();
        LocalDate today = store.today();
        if (rolling) {
            a.add(window(today, today.plusMonths(1).minusDays(1)));
        }
        LocalDate next = today.withDayOfMonth(1).plusMonths(1);
        a.add(window(next, next.plusMonths(1).minusDays(1)));
        return obj("validity_dates", a);
    }

    private JsonObject window(LocalDate start, LocalDate end) {
        return obj("pass_start_date", start.toString(), "pass_end_date", end.toString(),
                "month", start.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + start.getYear());
    }

    /** The monthly price of a pass: fare per ride times rides, the company's share, value pack add-ons. */
    private JsonObject price(Store.Customer c, JsonObject b) {
        boolean customerPass = b.has("customer_pass") && b.get("customer_pass").getAsBoolean();
        JsonObject company = company(c, customerPass);
        String routeId = str(b, "route_group_id");
        int[] leg = leg(routeId, str(b, "pickup_stop_id"), str(b, "drop_stop_id"));
        Store.Route r = store.routes.get(routeId);
        JsonObject rule = null;
        for (JsonObject o : offeringRules(company)) {
            if (o.get("id").getAsString().equals(str(b, "offering_price_rule_id")) || rule == null) {
                rule = o;
            }
        }
        int rides = rule.get("rides").getAsInt();
        double fare = r.fare(leg[0], leg[1]), returnFare = 0;
        String returnId = str(b, "return_route_group_id");
        if (returnId != null) {
            int[] back = leg(returnId, r.stops.get(leg[1]).id, r.stops.get(leg[0]).id);
            returnFare = store.routes.get(returnId).fare(back[0], back[1]);
        }
        double travel = returnId == null ? fare * rides : (fare + returnFare) * rides / 2.0;
        double packs = 0;
        JsonElement selected = b.get("selected_value_packs");
        if (company != null && selected != null && selected.isJsonArray()) {
            for (JsonElement id : selected.getAsJsonArray()) {
                for (JsonElement v : company.getAsJsonArray("value_packs")) {
                    packs += v.getAsJsonObject().get("id").getAsString().equals(id.getAsString()) ? v.getAsJsonObject().get("price").getAsDouble() : 0;
                }
            }
        }
        double monthly = Math.round(travel + packs);
        double share = company == null ? 0 : Math.min(Math.round(travel * company.get("company_contribution_percent").getAsDouble() / 100),
                company.get("max_company_contribution").getAsDouble());
        double employee = monthly - share;
        LocalDate start = str(b, "pass_start_date") != null ? LocalDate.parse(str(b, "pass_start_date"))
                : store.today().withDayOfMonth(1).plusMonths(1);
        LocalDate end = str(b, "pass_end_date") != null ? LocalDate.parse(str(b, "pass_end_date")) : start.plusMonths(1).minusDays(1);
        return obj("route_group_id", routeId, "pickup_stop_id", str(b, "pickup_stop_id"), "drop_stop_id", str(b, "drop_stop_id"),
                "distance", Math.round(r.meters[leg[1]] - r.meters[leg[0]]), "monthly_cost", monthly,
                "company_contribution_amount", share, "employee_deductible_amount", employee, "cost_per_ride", fare,
                "return_cost_per_ride", returnFare, "value_packs_cost", packs, "travel_cost", travel,
                "fare_breakup", server.transit.fareBreakup(employee), "estimated_cost", monthly, "displayed_cost", employee,
                "offering_price_rule_id", rule.get("id"), "rides", rides, "offering_rides", rides, "offering_type", rule.get("type"),
                "offering_name", rule.get("name"), "description", rides + " rides in a month",
                "start_date", start.toString(), "end_date", end.toString());
    }

    private Object createPass(Call c) {
        JsonObject b = c.body();
        boolean customerPass = b.has("customer_pass") && b.get("customer_pass").getAsBoolean();
        JsonObject company = company(c.me, customerPass);
        if (company != null && !c.me.corporate.verified) {
            throw fail(422, "error", "Verify your work e-mail first");
        }
        JsonObject p = price(c.me, b);
        LocalDate start = LocalDate.parse(p.get("start_date").getAsString());
        if (company != null && start.getMonth() == store.today().getMonth()
                && store.today().getDayOfMonth() > company.get("enrollment_cut_off_day").getAsInt()) {
            throw fail(422, "error", "Enrolement cutoff date is already crossed");
        }
        return issuePass(c.me, b, p, company);
    }

    private JsonObject issuePass(Store.Customer c, JsonObject info, JsonObject p, JsonObject company) {
        double employee = p.get("employee_deductible_amount").getAsDouble();
        // The company's passes are paid on the app (company_details pay_on_app): on a short wallet the pass is
        // issued unpaid and the viewer asks for the rest; a customer's own pass is refused.
        boolean paid = store.totalBalance(c) >= employee;
        if (!paid && company == null) {
            throw fail(422, "error", "Customer " + INSUFFICIENT + " to pay " + Store.amount(employee) + " " + store.currency);
        }
        if (paid) {
            store.debit(c, employee, "Monthly pass " + p.get("start_date").getAsString() + " to " + p.get("end_date").getAsString());
        }
        JsonArray packs = new JsonArray();
        JsonElement selected = info.get("selected_value_packs");
        if (company != null && selected != null && selected.isJsonArray()) {
            for (JsonElement id : selected.getAsJsonArray()) {
                for (JsonElement v : company.getAsJsonArray("value_packs")) {
                    JsonObject pack = v.getAsJsonObject();
                    if (pack.get("id").getAsString().equals(id.getAsString())) {
                        packs.add(obj("value_pack_id", pack.get("id"), "value_pack_name", pack.get("name"), "description",
                                pack.get("description"), "currency_code", store.currency, "price", pack.get("price"), "automated_booking", false));
                    }
                }
            }
        }
        Store.Route r = store.routes.get(p.get("route_group_id").getAsString());
        Store.Place pickup = store.places.get(p.get("pickup_stop_id").getAsString());
        Store.Place drop = store.places.get(p.get("drop_stop_id").getAsString());
        boolean approved = company == null || company.get("auto_approve").getAsBoolean();
        JsonObject pass = obj("pass_number", "CP" + store.newId(), "pass_name", r.name,
                "pass_status", approved ? "approved" : "pending_for_company_approval",
                "company_name", company == null ? null : company.get("company_name"),
                "company_logo_url", company == null ? null : server.url() + "assets/company-" + company.get("id").getAsInt() + ".png",
                "employee_deductible_amount", employee, "company_contribution_amount", p.get("company_contribution_amount"),
                "monthly_cost", p.get("monthly_cost"), "estimated_cost", p.get("estimated_cost"), "paid_for_pass", paid,
                "pickup_point_name", pickup.name, "pickup_point_id", pickup.id, "pickup_point_code", pickup.code,
                "pickup_point_landmark", pickup.landmark, "drop_point_name", drop.name, "drop_point_id", drop.id,
                "drop_point_code", drop.code, "drop_point_landmark", drop.landmark,
                "validity_start_date", p.get("start_date"), "validity_end_date", p.get("end_date"),
                "route_group_id", r.id, "return_route_group_id", str(info, "return_route_group_id"),
                "check_in_time", str(info, "check_in_time"), "check_out_time", str(info, "check_out_time"),
                "pickup_time", str(info, "pickup_time"), "return_pickup_time", str(info, "return_pickup_time"),
                "travel_time", r.offsets[r.indexOf(drop.id)] - r.offsets[r.indexOf(pickup.id)],
                "home_location", str(info, "home_location"), "home_lat_long", latLng(str(info, "home_lat_long")),
                "work_location", str(info, "work_location"), "work_lat_long", latLng(str(info, "work_lat_long")),
                "consumed_amount", 0, "offering_price_rule_id", p.get("offering_price_rule_id"),
                "offering_type", p.get("offering_type"), "total_rides", p.get("rides"), "rides_left", p.get("rides"),
                "app_display_message", !approved ? "Waiting for your company's approval"
                        : paid ? "Your pass is approved" : "Pay " + Store.amount(employee) + " " + store.currency + " from your wallet",
                "automated_bookings", true, "value_packs", packs, "terms", info.get("tnc"),
                "customer_pass", company == null, "customer_comments", str(info, "customer_comments"));
        c.passes.add(0, pass);
        server.accounts.notify(c, "Pass " + pass.get("pass_number").getAsString(), pass.get("app_display_message").getAsString());
        return obj("pass_number", pass.get("pass_number"), "pickup_point_name", pickup.name, "drop_point_name", drop.name,
                "monthly_cost", p.get("monthly_cost"), "employee_deductible_amount", employee,
                "company_contribution_amount", p.get("company_contribution_amount"), "pass", pass);
    }

    private static JsonElement latLng(String text) {
        if (text == null || !text.contains(",")) {
            return null;
        }
        String[] ll = text.replaceAll("[\\[\\]]", "").split(",");
        return BackendServer.json(java.util.Arrays.asList(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
    }

    private Object editPass(Call c) {
        JsonObject pass = null;
        for (JsonObject p : passes(c.me)) {
            if (!phase(p).equals("expired")) {
                pass = p;
                break;
            }
        }
        if (pass == null) {
            throw fail(422, "error", NO_APPROVED_PASS);
        }
        JsonObject b = c.body();
        for (String key : new String[]{"check_in_time", "check_out_time", "pickup_time", "return_pickup_time", "home_location",
                "work_location", "customer_comments"}) {
            if (str(b, key) != null) {
                pass.addProperty(key, str(b, key));
            }
        }
        for (String key : new String[]{"home_lat_long", "work_lat_long"}) {
            if (latLng(str(b, key)) != null) {
                pass.add(key, latLng(str(b, key)));
            }
        }
        return obj("message", "Your pass " + pass.get("pass_number").getAsString() + " was updated");
    }

    private Object renewPass(Call c) {
        JsonObject old = approvedPass(c.me);
        LocalDate start = LocalDate.parse(old.get("validity_end_date").getAsString()).plusDays(1);
        for (JsonObject pass : passes(c.me)) {
            if (!LocalDate.parse(pass.get("validity_start_date").getAsString()).isBefore(start) && !phase(pass).equals("expired")) {
                throw fail(422, "error", "Pass " + pass.get("pass_number").getAsString() + " already covers the next period");
            }
        }
        boolean customerPass = old.get("customer_pass").getAsBoolean();
        JsonObject info = old.deepCopy();
        info.addProperty("customer_pass", customerPass);
        info.addProperty("pickup_stop_id", old.get("pickup_point_id").getAsString());
        info.addProperty("drop_stop_id", old.get("drop_point_id").getAsString());
        info.addProperty("pass_start_date", start.toString());
        info.addProperty("pass_end_date", start.plusMonths(1).minusDays(1).toString());
        JsonArray packIds = new JsonArray();
        for (JsonElement pack : old.getAsJsonArray("value_packs")) {
            packIds.add(pack.getAsJsonObject().get("value_pack_id"));
        }
        info.add("selected_value_packs", packIds);
        JsonObject company = company(c.me, customerPass);
        issuePass(c.me, info, price(c.me, info), company);
        return passes(c.me).get(0);
    }

    private Object corporateRouteRequest(Call c) {
        JsonObject b = c.body();
        JsonObject e = b.has("employee_info") && b.get("employee_info").isJsonObject() ? b.getAsJsonObject("employee_info") : b;
        if (str(e, "home_location") == null || str(e, "office_stop_point_id") == null && str(e, "work_location") == null) {
            throw fail(422, "error", "home and office are required");
        }
        JsonElement home = latLng(str(e, "home_lat_long"));
        Store.Place office = store.places.get(str(e, "office_stop_point_id"));
        JsonObject info = obj("home_location", str(e, "home_location"),
                "home_lat_long", home == null ? null : obj("latitude", home.getAsJsonArray().get(0), "longitude", home.getAsJsonArray().get(1)),
                "check_in_time", str(e, "check_in_time"), "check_out_time", str(e, "check_out_time"),
                "office_stop_point_id", office == null ? null : office.id, "office_stop_point_name", office == null ? null : office.name,
                "office_stop_point_code", office == null ? null : office.code,
                "offering_price_rule_id", str(e, "offering_price_rule_id"), "offering_name", null, "offering_rides", 0);
        if (c.me.corporate != null && home != null) {
            c.me.corporate.routeInfo = info;
        }
        store.routeRequests.add(obj("kind", "corporate", "customer", c.me.id, "request", b, "created_at", store.nowSec()));
        log("corporate route request from customer " + c.me.id + ": " + b);
        return obj("message", "Thanks: the transport team will look at a route from " + str(e, "home_location"));
    }
}
