/*
 * Wraps the order endpoints: listing, fetching and tracking orders, cancelling, submitting
 * bookings, checking promo codes and changing a destination. Reads go through the injected HTTP
 * handler and are parsed by the order parsers. Bookings post a JSON body together with the SSO
 * token from login preferences, then pass the reply to getResultAfterOrder. That method either
 * returns the parsed order or writes an error key or message onto the submitted order, so a
 * rejected booking still returns an Order instead of throwing.
 */
package com.calnovo.customer.api;

import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.entity.Order;
import com.calnovo.entity.Place;
import com.calnovo.entity.PromoCodes;
import com.calnovo.entity.json.JsonArrayParser;
import com.calnovo.entity.json.OrderJsonParser;
import com.calnovo.entity.json.PlaceJsonParser;
import com.calnovo.entity.json.PromoCodeJsonParser;
import com.calnovo.http.HttpHandler;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager {

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private JsonArrayParser<Order> ordersArrayParser;

    @Inject
    private OrderJsonParser orderJsonParser;

    @Inject
    private LoginPreferences loginPreferences;

    private static final String TAG = OrderManager.class.getSimpleName();

    public HttpHandler getHttpHandler() {
        return httpHandler;
    }

    public List<Order> getOrders() throws IOException, JSONException {
        JSONArray jsonArray = httpHandler.getJSONArrayFromWebservice(ApiConnector.API_URL + "customers/orders");
        return ordersArrayParser.getParsedArray(jsonArray, orderJsonParser);
    }

    /**
     * Paging values go into the query as given, e.g. page 2 and per 10 request
     * customers/orders/?page=2&per=10; no bounds are checked here.
     */
    public List<Order> getOrdersByPage(int page, int per) throws IOException, JSONException {
        JSONArray jsonArray = httpHandler.getJSONArrayFromWebservice(ApiConnector.API_URL + "customers/orders/?page="+page+"&per="+per);
        return ordersArrayParser.getParsedArray(jsonArray, orderJsonParser);
    }

    public Order getOrderById(long id) throws IOException, JSONException {
        JSONObject json = httpHandler.getJSONFromWebservice(ApiConnector.API_URL + "orders/" + id);
        return orderJsonParser.parse(json);
    }

    /**
     * Appends ?template=cab_info to the order URL and lets parseBusSave build the result from the
     * existing order and the reply.
     */
    public Order getTrackingInfo(Order order) throws IOException, JSONException {
        JSONObject json =
                httpHandler.getJSONFromWebservice(ApiConnector.API_URL + "orders/" + order.getOrderId() + "?template=cab_info");
        order = orderJsonParser.parseBusSave(order, json, true);
        return order;
    }

    /**
     * Sends post as the PUT body to the cancel URL and returns the handler's boolean as is.
     */
    public boolean cancelOrder(long id, String post) throws IOException {
        return httpHandler.executePut(ApiConnector.API_URL + "customers/orders/" + id + "/cancel", post);
    }

    /**
     * url is used whole, so it must be a full address, not a path under API_URL.
     */
    public String trackOrder(String url) throws IOException, JSONException {
        return httpHandler.getStringEntityFromWebservice(url);
    }

    /**
     * Posts to orders/{cabId}/shuffle with an extra os field, e.g. cabId 7 posts to API_URL +
     * "orders/7/shuffle". The other overload posts to orders without os.
     */
    public Order submitBusBooking(Order order, long cabId, boolean useSelectVp) throws IOException, JSONException {
        OrderJsonParser orderJsonParser = new OrderJsonParser();
        System.out.println("MASUK #### 1 SUBMIT BOOKING");
        // Clears errors from an earlier attempt, so a reused Order reports only what this reply
        // says.
        order.setErrors(null);
        JSONObject json = new JSONObject();

        json.put("order", orderJsonParser.asBusJson(order));
        json.put("price",order.getActBaseFare());
        json.put("os", "android");
        json.put("use_select_vp", useSelectVp);
        String jsonInString = httpHandler.executePostOrder(ApiConnector.API_URL + "orders/" + cabId +
                        "/shuffle",
                json.toString(), loginPreferences.getSsoToken());

        return getResultAfterOrder(order, orderJsonParser, jsonInString);
    }

    public Order submitBusBooking(Order order, boolean useSelectVp) throws IOException, JSONException {
        OrderJsonParser orderJsonParser = new OrderJsonParser();
        System.out.println("MASUK #### 2 SUBMIT BOOKING");
        order.setErrors(null);
        JSONObject json = new JSONObject();

        json.put("order", orderJsonParser.asBusJson(order));
        json.put("price",order.getActBaseFare());
        json.put("use_select_vp", useSelectVp);
        System.out.println("JSON POST : "+json.toString());
        String jsonInString = httpHandler.executePostOrder(ApiConnector.API_URL + "orders",
                json.toString(),
                loginPreferences.getSsoToken());

        return getResultAfterOrder(order, orderJsonParser, jsonInString);
    }

    /**
     * Returns the parsed order when the reply has an id. Otherwise it keeps the submitted order
     * and sets its errors from the first key that matches. Any exception while reading the reply,
     * such as a body that is not JSON, becomes the generic unknown-error message.
     */
    public Order getResultAfterOrder(Order order, OrderJsonParser orderJsonParser, String jsonInString) throws JSONException {
        Log.d(TAG, jsonInString);
        try {
            JSONObject obj = new JSONObject(jsonInString);
            if (obj.has("id")) {
                order = orderJsonParser.parse(obj);
            } else {
                // The generic message stays when no later key matches. Checks run in order, so a
                // cab_trip reply containing "full" becomes booked_full before the general case.
                // For example, {"cab_trip":["is not available"]} becomes "Cab trip is not
                // available".
                order.setErrors("Booking cannot be completed for unknown error");
                // Needs the CalnovoApp instance to resolve the server's insufficient-balance text.
                if (obj.has("customer") && jsonInString.contains(CalnovoApp.getInstance().getString(R.string.server_insufficient_text)))
                    order.setErrors("insufficient_balance");
                else if (obj.has("cab_trip") && jsonInString.contains("full"))
                    order.setErrors("booked_full");
                else if (obj.has("cab_trip"))
                    order.setErrors("Cab trip " + obj.getJSONArray("cab_trip").getString(0));
                else if (obj.has("customer"))
                    order.setErrors("You " + obj.getJSONArray("customer").getString(0));
                else if (obj.has("booking_time"))
                    order.setErrors(obj.getJSONArray("booking_time").getString(0));
                else if (obj.has("error"))
                    try {
                        // Any exception here is swallowed, leaving the generic message set above.
                        order.setErrors(obj.getString("error"));
                    } catch (Exception e) {

                    }
                else
                    return order;
            }
        } catch (Exception e) {
            // Reached when the reply is not a JSON object or parsing throws; the submitted order
            // goes back with the generic message.
            order.setErrors("Booking cannot be completed for unknown error");
            return order;
        }
        return order;
    }

    /**
     * Returns null only for the exact invalid-voucher body. Any other reply is parsed as JSON, so
     * a different error body reaches PromoCodeJsonParser or throws JSONException.
     */
    public PromoCodes validatePromoCode(Order order) throws IOException, JSONException {
        OrderJsonParser orderJsonParser = new OrderJsonParser();
        JSONObject json = orderJsonParser.asPromoJson(order);

        String jsonInString = httpHandler.executePost(ApiConnector.API_URL + "orders/check_coupon", json.toString());
        Log.e(TAG, jsonInString);
        if (jsonInString.equals("{\"error\":\"Voucher code is invalid\"}"))
            return null;
        PromoCodeJsonParser promoCodeJsonParser = new PromoCodeJsonParser();
        JSONObject response = new JSONObject(jsonInString);
        return promoCodeJsonParser.parse(response);
    }

    /**
     * The place goes under end_location and the id into the query, e.g. id 15 posts to
     * orders/update_destination?id=15; the reply is ignored.
     */
    public void updateOrderDestination(long orderId, Place place) throws JSONException, IOException {
        PlaceJsonParser placeJsonParser = new PlaceJsonParser();
        JSONObject json = new JSONObject();
        json.put("end_location", placeJsonParser.asJson(place));

        httpHandler.executePost(ApiConnector.API_URL + "orders/update_destination?id=" + orderId, json.toString());
    }

}
