/*
 * Stores orders and notifications in one SQLite file through Cupboard. Each Order is serialised
 * with gson into an OrderJson row tagged with status 1 when active or 2 otherwise. Reads return at
 * most 30 rows, newest _id first, decoded back into Order objects. The Rx methods defer the query
 * until subscription.
 */
package com.calnovo.customer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.customer.models.FavouritePlace;
import com.calnovo.customer.models.FavouriteSync;
import com.calnovo.customer.models.IJson;
import com.calnovo.customer.models.Notification;
import com.calnovo.customer.models.OrderJson;
import com.calnovo.customer.models.RecentPlace;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.utils.TimeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.functions.Action2;
import rx.functions.Func1;

import static com.calnovo.utils.CollectionUtils.map;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;

@Singleton
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Sorts by the auto-assigned row id, so the most recently inserted rows come first.
     */
    private static final String ID_DESC = BaseColumns._ID + " DESC";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade. The order rewrite there runs only
     * for databases older than 9.
     */
    private static final int DB_VERSION = 9;

    static {
        // Registration happens in the static initialiser, so every entity class is known before
        // onCreate or onUpgrade creates or upgrades tables. Cupboard only handles registered
        // classes.
        cupboard().register(OrderJson.class);
        cupboard().register(FavouritePlace.class);
        cupboard().register(RecentPlace.class);
        cupboard().register(FavouriteSync.class);
        cupboard().register(Notification.class);
    }

    /**
     * If opening the database throws, the error is logged and nothing is deleted. Only the
     * OrderJson table is emptied; the other tables keep their rows.
     */
    public static void dropAll(Context context) {
        SQLiteDatabase database = null;
        try {
            database = new DatabaseHelper(context).getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (database != null) {
            database.delete("OrderJson", null, null);
            database.close();
        }
    }

    @Inject
    public DatabaseHelper(Context context) {
        // The application context is used so this long-lived singleton holds no shorter-lived
        // context.
        super(context.getApplicationContext(), "database.sqlite3", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
        // Databases older than 9 have their orders rewritten with a recomputed status. The
        // upgrade's own db is passed through so the open helper is not asked for a database again
        // during the upgrade. Because getOrders reads at most 30 rows, only the 30 newest orders
        // are kept.
        if (oldVersion < 9) {
            clearAndInsertOrders(db, getOrders(db, null));
        }
    }

    @NonNull
    private List<OrderJson> asJsonOrders(@NonNull List<Order> orders) {
        return map(orders, order -> orderToJson(order, isOrderActive(order) ? 1 : 2));
    }

    @NonNull
    private OrderJson orderToJson(@NonNull Order order, int status) {
        // The row holds the order id, the gson JSON of the whole order, the cab trip id and the
        // status.
        return new OrderJson(order.getOrderId(), IJson.gson.toJson(order), order.getCabTripId(), status);
    }

    public void clearAndInsertOrders(@NonNull List<Order> orders) {
        clearAndInsertOrders(null, orders);
    }

    /**
     * The delete and the insert run in one transaction, so if either fails the old rows stay.
     */
    private void clearAndInsertOrders(@Nullable final SQLiteDatabase db, @NonNull final List<Order> orders) {
        writeTransaction(db, (database, compartment) -> {
            // An empty selection with no arguments deletes every OrderJson row.
            compartment.delete(OrderJson.class, "", new String[]{});
            compartment.put(asJsonOrders(orders));
        });
    }

    public void insertAndUpdateOrders(@NonNull List<Order> orders) {
        // Puts the rows with no delete and no transaction, so rows missing from the list stay in
        // the table.
        cupboard().withDatabase(getWritableDatabase()).put(asJsonOrders(orders));
    }

    /**
     * Uses the given database, or the writable one when db is null. The transaction is marked
     * successful only if runner returns normally; endTransaction then commits or rolls back.
     * Exceptions from runner still propagate after the rollback.
     */
    private void writeTransaction(@Nullable SQLiteDatabase db, @NonNull Action2<SQLiteDatabase, DatabaseCompartment> runner) {
        final long start = TimeUtils.getNow();
        if (db == null) {
            db = getWritableDatabase();
        }
        db.beginTransaction();
        try {
            final DatabaseCompartment dbCompartment = cupboard().withDatabase(db);
            runner.call(db, dbCompartment);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "writeTransaction in " + (TimeUtils.getNow() - start) + " ms");
    }

    public long insert(@NonNull Order order) {
        final int status = isOrderActive(order) ? 1 : 2;
        return cupboard().withDatabase(getWritableDatabase()).put(orderToJson(order, status));
    }

    private boolean isOrderActive(@NonNull Order order) {
        // An order counts as active only while it is neither finished nor started.
        return !order.isFinished() && !order.isOrderStarted();
    }

    public long insert(@NonNull Notification notification) {
        return cupboard().withDatabase(getWritableDatabase()).put(notification);
    }

    public boolean isAlreadyNotified(@NonNull Notification notification) {
        // A notification counts as already stored when a row with the same orderId and status
        // exists.
        Notification result = cupboard().withDatabase(getWritableDatabase()).query(Notification.class)
                .withSelection("orderId = ? AND status = ?",
                        String.valueOf(notification.getOrderId()), notification.getStatus()).limit(1).get();
        return result != null;
    }

    @Nullable
    public Order findOrderByTripId(@NonNull String tripId) {
        final OrderJson orderJson = cupboard().withDatabase(getWritableDatabase()).query(OrderJson.class)
                .withSelection("tripId = ?", tripId).limit(1).get();
        return orderJson != null ? fromJson(OrderJson.class, Order.class).call(orderJson) : null;
    }

    @Nullable
    public List<Order> findOrdersByTripId(@NonNull String tripId) {
        List<OrderJson> resultList = cupboard().withDatabase(getReadableDatabase()).query(OrderJson.class)
                .withSelection("tripId = ?", tripId).list();
        List<Order> ordersList = map(resultList, fromJson(OrderJson.class, Order.class));
        // Sorts by descending order id, so ids 5 and 9 come back as 9, 5.
        Collections.sort(ordersList, new Comparator<Order>() {
            @Override
            public int compare(Order first, Order second) {
                return (int)(second.getOrderId()-first.getOrderId());
            }
        });
        return ordersList;
    }

    public void updateOrders(@NonNull List<Order> orders, @Nullable Order.Status status, @Nullable Trip.Status tripStatus) {
        // Each order is stored separately, with no shared transaction.
        for (int i = 0; i < orders.size(); i++) {
            final Order order = orders.get(i);
            updateOrder(order, status, tripStatus);
        }
    }

    /**
     * Null arguments leave that field as it is. The passed order object is changed in place, and
     * insert() then recomputes the status from its finished and started flags.
     */
    public void updateOrder(@NonNull Order order, @Nullable Order.Status status, @Nullable Trip.Status tripStatus) {
        if (status != null) {
            order.setOrderStatus(status);
        }
        if (tripStatus != null) {
            order.getTrip().setTripStatus(tripStatus);
        }
        insert(order);
    }

    @NonNull
    private <T> List<T> listByIdDesc(@Nullable SQLiteDatabase database, @NonNull Class<T> type, @Nullable String selection) {
        final long now = TimeUtils.getNow();
        if (database == null) {
            database = getReadableDatabase();
        }
        DatabaseCompartment.QueryBuilder<T> builder = cupboard().withDatabase(database).query(type)
                .orderBy(ID_DESC).limit(30);
        if (selection != null) {
            builder = builder.withSelection(selection);
        }
        List<T> list = builder.list();
        Log.d(TAG, "Query took " + (TimeUtils.getNow() - now) + " ms");
        return list;
    }

    @NonNull
    private <A extends IJson, B> Func1<A, B> fromJson(@NonNull Class<A> typeA, @NonNull Class<B> typeB) {
        // typeA only fixes the input type. Decoding uses just the row's data string and typeB.
        return json -> IJson.gson.fromJson(json.getData(), typeB);
    }

    @NonNull
    private <A extends IJson, B> List<B> objectsByIdDesc(@Nullable SQLiteDatabase database, @NonNull Class<A> typeA, @NonNull Class<B> typeB, @Nullable String selection) {
        final long now = TimeUtils.getNow();
        final List<A> listA = listByIdDesc(database, typeA, selection);
        List<B> listB = map(listA, fromJson(typeA, typeB));
        Log.d(TAG, "Transformation took " + (TimeUtils.getNow() - now) + " ms");
        return listB;
    }

    @NonNull
    public Observable<List<Order>> queryOrders() {
        return getOrdersAsync(null);
    }

    @NonNull
    public Observable<List<Order>> queryActiveOrders() {
        // Status 1 is what asJsonOrders and insert store for active orders.
        return getOrdersAsync("`status` = '1'");
    }

    @NonNull
    private Observable<List<Order>> getOrdersAsync(@Nullable final String selection) {
        // defer makes the query run at subscription time on the subscriber's thread, and each
        // subscription queries again.
        return Observable.defer(() -> Observable.just(getOrders(null, selection)));
    }

    @NonNull
    private List<Order> getOrders(@Nullable SQLiteDatabase database, @Nullable String selection) {
        return objectsByIdDesc(database, OrderJson.class, Order.class, selection);
    }

    @NonNull
    public Observable<Order> queryOrderAsync(final long tripId) {
        // Emits the single order found, or completes without items when there is none.
        return Observable.defer(() -> {
            Order order = queryOrder(tripId);
            return order != null ? Observable.just(order) : Observable.<Order>empty();
        });
    }

    @Nullable
    public Order queryOrder(final long tripId) {
        // Matches the given value against the _id column.
        final OrderJson json = cupboard().withDatabase(getReadableDatabase()).query(OrderJson.class)
                .withSelection("`_id` = '" + tripId + "'").limit(1).get();
        if (json != null) {
            return fromJson(OrderJson.class, Order.class).call(json);
        }
        return null;
    }

}
