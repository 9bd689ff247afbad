/*
 * Stores and reads payment records in one SQLite table named purchase, reached through
 * DatabaseSchema.getInstance(context).getWritableDatabase(). Insert methods write one row per
 * payment, with a text timestamp in column1 and the payment type ("alipay", "paypal", "braintree",
 * "androidpay") in column3. For some product ids they first delete the row the new one replaces.
 * Pending-purchase readers take the row with the smallest column1 among certain check states,
 * respect a wait time, then rewrite column1 to now so that row moves to the end of the order. The
 * other methods change check_state by pay id or map rows onto PurchaseInfo or ProductInfo, each
 * opening the database per call and handing it to DatabaseSchema.closeCursor.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.chat.IntPair;
import ws.cysano.im.model.premium.ProductInfo;
import ws.cysano.im.model.purchase.PurchaseInfo;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class PurchaseTableOperation {

    /**
     * Log tag for the info logs; the error logs pass the same text as a literal.
     */
    public static String TAG = "PurchaseTableOperation";

    /**
     * The order id is passed in the payer-id slot, so it ends up in column4 and decides which
     * earlier row insertPremiumPurchase deletes for the premium product ids; transaction id and
     * sub id are stored as "".
     */
    public static boolean insertAlipayPurchase(String payId, int checkState, String ticket, String productId, String orderId, Context context) {
        return insertPremiumPurchase(payId, "", checkState, ticket, productId, "", "alipay", orderId, context);
    }

    /**
     * Same Alipay row without an order id, written through insertPremiumPurchaseDebug, so column4
     * stays unset and the delete there goes by product id alone.
     */
    public static boolean insertAlipayPurchaseSimple(String payId, int checkState, String ticket, String productId, Context context) {
        return insertPremiumPurchaseDebug(payId, "", checkState, ticket, productId, "", "alipay", context);
    }

    /**
     * subId goes to column2, which getPendingPurchase later hands out as the transaction id, and
     * payerId goes to column4.
     */
    public static boolean insertPaypalPurchase(String payId, String transactionId, int checkState, String ticket, String productId, String subId, String payerId, Context context) {
        return insertPremiumPurchase(payId, transactionId, checkState, ticket, productId, subId, "paypal", payerId, context);

    }

    /**
     * PayPal row without a payer id, written through insertPremiumPurchaseDebug.
     */
    public static boolean insertPaypalPurchaseSimple(String payId, String transactionId, int checkState, String ticket, String productId, String subId, Context context) {
        return insertPremiumPurchaseDebug(payId, transactionId, checkState, ticket, productId, subId, "paypal", context);

    }

    /**
     * By position, ticket is stored in the product_id column and productId in column4, while the
     * pay_id, transactionId, ticket and column2 values are "".
     */
    public static boolean insertBraintreePurchase(int checkState, String ticket,
                                                  String productId, Context context) {

        return insertPremiumPurchase("", "", checkState, "", ticket, "", "braintree", productId, context);
    }

    //Add for android pay
    public static boolean insertAndroidPayPurchase(String token, String signature, String flag, int checkState, String merchantId, String transactionId, String ticket,
                                                   Context context) {
        // Builds one androidpay row: token goes to pay_id, merchantId to product_id, signature to
        // column5 and flag to column6, while the transactionId column itself is always "". column1
        // gets the current time as text, which the pending reader sorts by and subtracts from the
        // clock.
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("pay_id", token);
        values.put("product_id", merchantId);
        values.put("transactionId", "");
        values.put("check_state", checkState);
        values.put("ticket", ticket);
        values.put(DatabaseSchema.ExtendedDataColumns.column1, String.valueOf(System.currentTimeMillis()));
        values.put(DatabaseSchema.ExtendedDataColumns.column2, "");
        values.put(DatabaseSchema.ExtendedDataColumns.column3, "androidpay");
        // When transactionId is empty, column4 is left out of the values and is stored as null,
        // which the premium delete below matches with "is null".
        if (!StringUtil.isEmpty(transactionId)) {
            values.put(DatabaseSchema.ExtendedDataColumns.column4, transactionId);
        }
        values.put(DatabaseSchema.ExtendedDataColumns.column5, signature);
        values.put(DatabaseSchema.ExtendedDataColumns.column6, flag);

        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        long res = 0;
        try {
            // For the four premium product ids a row is keyed by product, column4 and type, so an
            // older androidpay row with the same transaction id, or with null column4 when none is
            // given, is deleted first. Other products are keyed by product, pay_id and type.
            // Repeating an insert with the same key therefore replaces the row instead of adding a
            // second one.
            if (merchantId.equals("CM_AND_IAP_PREMIUM_FEATURES") || merchantId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || merchantId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || merchantId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                if (!StringUtil.isEmpty(transactionId)) {
                    db.delete("purchase", "product_id = ? and " + DatabaseSchema.ExtendedDataColumns.column4 + " = ? and " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ", new String[]{merchantId, transactionId, "androidpay"});
                } else {
                    db.delete("purchase", "product_id = ? and " + DatabaseSchema.ExtendedDataColumns.column4 + " is null and " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ", new String[]{merchantId, "androidpay"});

                }
            } else {
                int delRet = db.delete("purchase", "product_id = ? and pay_id = ? and " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ", new String[]{merchantId, token, "androidpay"});
                if (delRet > 0) {
                    Logger.info(TAG, "delete purchase table .productId = " + merchantId + " payload = " + token);
                }
            }
            // insert returns the new row id, or -1 on failure; the method returns false only when
            // it gets -1.
            res = db.insert("purchase", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        if (res == -1) {
            Logger.error("PurchaseTableOperation", "android pay insertPremiumPurchase failed");
            return false;
        }

        return true;
    }

    /**
     * Deletes the androidpay row matching product, pay id and check state; the state is compared
     * through a text bind argument. The method returns true on every path, and the deleted row
     * count only reaches the log.
     */
    public static boolean deleteAndroidPayPurchase(Context context, String merchantId, String token, int checkState) {
        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            int delNum = db.delete("purchase",
                    "product_id = ? and pay_id = ? and check_state = ? and " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ",
                    new String[]{merchantId, token, "" + checkState, "androidpay"}
            );
            Logger.info(TAG, "delete android pay delete rows = " + delNum);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Common insert for alipay, paypal and braintree rows. For the four premium product ids it
     * first deletes rows with the same product and the same column4 value, or with null column4
     * when payerId is empty, whatever their type, so a new purchase of those products replaces the
     * old row for that payer. Other products just gain a row. The method returns false only when
     * the insert gives -1.
     */
    public static boolean insertPremiumPurchase(String payId, String transactionId, int checkState, String ticket,
                                                String productId, String subId, String type, String payerId,
                                                Context context) {

        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("pay_id", payId);
        values.put("product_id", productId);
        values.put("transactionId", transactionId);
        values.put("check_state", checkState);
        values.put("ticket", ticket);
        // column1 holds the current time in milliseconds as text. getPendingPurchase orders by it
        // and subtracts it from the clock, and touchPurchaseByTicket resets it after a row is
        // handed out.
        values.put(DatabaseSchema.ExtendedDataColumns.column1, String.valueOf(System.currentTimeMillis()));
        values.put(DatabaseSchema.ExtendedDataColumns.column2, subId);
        values.put(DatabaseSchema.ExtendedDataColumns.column3, type);
        // Without a payerId, column4 stays null. getPurchaseStatus requires null there outside the
        // vault app, and the premium delete matches it with "is null".
        if (!StringUtil.isEmpty(payerId)) {
            values.put(DatabaseSchema.ExtendedDataColumns.column4, payerId);
        }

        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        long res = 0;
        try {
            if (productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                if (!StringUtil.isEmpty(payerId)) {
                    db.delete("purchase", "product_id = ? and " + DatabaseSchema.ExtendedDataColumns.column4 + " = ?", new String[]{productId, payerId});
                } else {
                    db.delete("purchase", "product_id = ? and " + DatabaseSchema.ExtendedDataColumns.column4 + " is null", new String[]{productId});
                }
            }
            res = db.insert("purchase", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        if (res == -1) {
            Logger.error("PurchaseTableOperation", "insertPremiumPurchase failed");
            return false;
        }

        return true;
    }

    /**
     * Insert without a column4 value and without a try block, so a database exception reaches the
     * caller. Before inserting, every row of product CM_AND_IAP_PREMIUM_FEATURES or
     * CM_AND_IAP_PREMIUM_FEATURES_PART1 is deleted by product id alone, whatever its type or
     * column4; other products only gain a row.
     */
    public static boolean insertPremiumPurchaseDebug(String payId, String transactionId, int checkState, String ticket,
                                                     String productId, String subId, String type,
                                                     Context context) {

        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("pay_id", payId);
        values.put("product_id", productId);
        values.put("transactionId", transactionId);
        values.put("check_state", checkState);
        values.put("ticket", ticket);
        values.put(DatabaseSchema.ExtendedDataColumns.column1, String.valueOf(System.currentTimeMillis()));
        values.put(DatabaseSchema.ExtendedDataColumns.column2, subId);
        values.put(DatabaseSchema.ExtendedDataColumns.column3, type);

        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();

        if (productId.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            db.delete("purchase", "product_id = ? ", new String[]{productId});
        }
        if (productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1")) {
            db.delete("purchase", "product_id = ? ", new String[]{productId});
        }
        long res = db.insert("purchase", null, values);
        DatabaseSchema.closeCursor(db, null);
        if (res == -1) {
            Logger.error("PurchaseTableOperation", "insertPremiumPurchase failed");
            return false;
        }

        return true;
    }

    /**
     * Returns check_state of the first row with this product id. It returns -1 when context is
     * null, productId is empty or no row matches. With no ORDER BY, SQLite decides which of
     * several rows is read.
     */
    public static int getCheckState(Context context, String productId) {
        if (context == null || StringUtil.isEmpty(productId)) {
            return -1;
        }

        int result = -1;
        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();

        StringBuffer query = new StringBuffer();
        query.append("select * from purchase where product_id = ? ");

        Cursor cursor = db.rawQuery(query.toString(), new String[]{productId});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex("check_state"));
        }

        DatabaseSchema.closeCursor(db, cursor);
        return result;
    }

    //Per product state
    public static IntPair getPurchaseStatus(Context context, String productId) {
        // first gets check_state and second a payment-type code: 1 alipay, 2 paypal, 3 braintree,
        // creditcard or any other non-empty type, 4 chinaMobile, 0 for an empty type. Both stay 0
        // when context is null, no row matches or the query throws.
        IntPair ipair = new IntPair();
        ipair.first = 0;
        ipair.second = 0; //Not purchase yet or failed

        if (context != null) {
            DatabaseSchema database = DatabaseSchema.getInstance(context);
            SQLiteDatabase db = database.getWritableDatabase();

            StringBuffer query = new StringBuffer();
            // In the vault app every row of the product counts. Otherwise rows carrying a column4
            // value, such as paypal rows stored with a payer id, are skipped.
            if (AppPackageUtil.isVaultApp(context)) {
                query.append("select * from purchase where product_id = ? ");
            } else {
                query.append("select * from purchase where product_id = ? and " + DatabaseSchema.ExtendedDataColumns.column4 + " is null ");
            }

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query.toString(), new String[]{productId});
                // Only the first matching row is read, and with no ORDER BY which row that is
                // depends on SQLite.
                if (cursor.moveToFirst()) {
                    ipair.first = cursor.getInt(cursor.getColumnIndex("check_state"));
                    String tmpType = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                    if (StringUtil.isEmpty(tmpType)) {
                        ipair.second = 0; //Not purchase yet
                    } else if (tmpType.equals("paypal")) {
                        ipair.second = 2;
                    } else if (tmpType.equals("alipay")) {
                        ipair.second = 1;
                    } else if (tmpType.equals("braintree")) {
                        ipair.second = 3;
                    } else if (tmpType.equals("creditcard")) {
                        ipair.second = 3;
                    } else if (tmpType.equals("chinaMobile")) {
                        ipair.second = 4;
                    } else {
                        ipair.second = 3;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }

        return ipair;
    }

    /**
     * Takes the next alipay or paypal row in state 96125487 or 7, oldest column1 first, and
     * returns its details; it returns null only when context is null. When no row qualifies or the
     * head row is still inside its wait, ticket, productId and both pay ids stay "", although type
     * is already filled in for a delayed row.
     */
    public static PurchaseInfo getPendingPurchase(Context context) {
        if (context == null) {
            return null;
        }

        PurchaseInfo info = new PurchaseInfo();

        String type = "";
        String productId = "";
        String transactionId = "";

        String alipayPayId = "";
        String paypalPayId = "";

        String ticket = "";
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            database = DatabaseSchema.getInstance(context);
            db = database.getWritableDatabase();

            StringBuffer query = new StringBuffer();
            // column1 is text, so the ORDER BY sorts textually, which matches time order while
            // every value has the same digit count. Only the first row is examined, so a delayed
            // head row holds back the rows behind it until its wait passes.
            query.append("select * from purchase where ( check_state = ? or check_state = ? ) and ( " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? or " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ) order by " + DatabaseSchema.ExtendedDataColumns.column1);

            cursor = db.rawQuery(query.toString(), new String[]{"96125487", "7", "alipay", "paypal"});
            if (cursor.moveToFirst()) {
                type = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                String timeStr = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column1));

                // Wait times in milliseconds: 2000 for alipay and for paypal in state 96125487,
                // 7200000 (two hours) for paypal in state 7. For example, a paypal state-7 row
                // touched at clock T is skipped until T + 7200000. A null or empty column1 skips
                // the wait entirely.
                boolean isDelay = false;
                if (!StringUtil.isEmpty(timeStr)) {
                    int delayTime = 0;
                    if (type.equals("alipay")) {
                        delayTime = 2000;
                    } else if (type.equals("paypal")) {
                        if (cursor.getInt(cursor.getColumnIndex("check_state")) == 96125487) {
                            delayTime = 2000;
                        } else {
                            delayTime = 7200000;
                        }
                    }

                    // A non-numeric column1 makes parseLong throw; the catch prints it and the
                    // method returns what had been read so far, here only the type.
                    if ((System.currentTimeMillis() - Long.parseLong(timeStr)) < delayTime) {
                        isDelay = true;
                    }
                }

                if (!isDelay) {
                    ticket = cursor.getString(cursor.getColumnIndex("ticket"));
                    productId = cursor.getString(cursor.getColumnIndex("product_id"));

                    if (type.equals("alipay")) {
                        alipayPayId = cursor.getString(cursor.getColumnIndex("pay_id"));
                    } else if (type.equals("paypal")) {
                        // The transaction id comes from column2, which the insert methods fill
                        // with subId, not from the transactionId column.
                        transactionId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column2));
                        paypalPayId = cursor.getString(cursor.getColumnIndex("pay_id"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && cursor != null) {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }

        // Handing out a row rewrites column1 to now for every row with that ticket. This pushes it
        // to the end of the order and restarts its wait, so repeated calls move through the
        // pending rows instead of returning the same one.
        if (!ticket.equals("")) {
            touchPurchaseByTicket(ticket, context);
        }

        info.type = type;
        info.ticket = ticket;
        info.transactionId = transactionId;
        info.productId = productId;
        info.alipayPayId = alipayPayId;
        info.paypalPayId = paypalPayId;
        return info;
    }

    //Pending android pay purchase
    public static PurchaseInfo getPendingAndroidPayPurchase(Context context) {
        // Same queue for androidpay rows in states 96125487, 10, 11 or 13, oldest column1 first.
        // Once a row matches, type, checkState and column4 (as extra4) are always filled. ticket,
        // productId, payId, the column5 token and the column6 flag are filled only when the row is
        // not delayed. transactionId and alipayPayId are always "", and checkState stays -1 when
        // nothing matches.
        if (context == null) return null;
        PurchaseInfo info = new PurchaseInfo();

        String type = "";
        String productId = "";
        String payId = "";

        String ticket = "";
        String token = "";
        String transactionId = "";
        String flag = "";
        int checkState = -1;

        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            database = DatabaseSchema.getInstance(context);
            db = database.getWritableDatabase();

            StringBuffer query = new StringBuffer();
            query.append("select * from purchase where (check_state = ? or check_state = ?  or check_state = ?  or check_state = ? ) and  " + DatabaseSchema.ExtendedDataColumns.column3 +
                    " = ? order by " + DatabaseSchema.ExtendedDataColumns.column1);

            cursor = db.rawQuery(query.toString(), new String[]{"96125487", "10", "11", "13", "androidpay"});
            if (cursor.moveToFirst()) {

                type = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                String timeStr = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column1));
                checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                transactionId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column4));
                // Unlike column1, the time column is set once at insert and no method here updates
                // it, so a touch does not restart the extra state-13 wait. For example, a state-13
                // row inserted at T is held until T + 720000, however it was touched since.
                String timeTreeMinutes = cursor.getString(cursor.getColumnIndex("time"));
                boolean isDelay = false;

                if (!StringUtil.isEmpty(timeStr)) {
                    int delayTime = 0;
                    if (type.equals("androidpay")) {
                        delayTime = 2000;
                    }

                    // At least 2000 ms since the last touch must pass before an androidpay row
                    // comes out again. A null or empty column1 skips both waits, since both checks
                    // sit inside this branch.
                    if ((System.currentTimeMillis() - Long.parseLong(timeStr)) < delayTime) {
                        isDelay = true;
                    }
                    // state 13 entries wait 720000 ms after their creation time
                    if ((13 == checkState) && ((System.currentTimeMillis() - Long.parseLong(timeTreeMinutes)) < 720000L)) {
                        isDelay = true;
                    }
                }

                if (!isDelay) {
                    ticket = cursor.getString(cursor.getColumnIndex("ticket"));
                    productId = cursor.getString(cursor.getColumnIndex("product_id"));

                    if (type.equals("androidpay")) {
                        payId = cursor.getString(cursor.getColumnIndex("pay_id"));
                        flag = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column6));
                        token = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column5));

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && cursor != null) {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }

        // A non-empty payId means the row was handed out. Touching by pay id moves it, and any row
        // sharing that pay id, to the end of the column1 order and restarts the 2000 ms wait.
        if (!payId.equals("")) {
            touchPurchaseByPayId(payId, context);
        }

        info.type = type;
        info.ticket = ticket;
        info.transactionId = "";
        info.productId = productId;
        info.alipayPayId = "";
        info.extra6 = flag;
        info.extra5 = token;
        info.payId = payId;
        info.checkState = checkState;
        info.extra4 = transactionId;

        return info;
    }

    /**
     * Sets column1 to now for rows with this pay id and for rows whose column1 is "", inside a
     * transaction. It returns true when at least one row changed; with a null context nothing is
     * done and false comes back.
     */
    private static boolean touchPurchaseByPayId(String payId, Context context) {
        boolean result = false;
        int affectRow = 0;
        if (context != null) {
            DatabaseSchema database = null;
            SQLiteDatabase db = null;
            try {
                database = DatabaseSchema.getInstance(context);
                db = database.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(DatabaseSchema.ExtendedDataColumns.column1, String.valueOf(System.currentTimeMillis()));

                db.beginTransaction();
                // The second condition gives a timestamp to rows whose column1 is the empty
                // string; rows with a null column1 do not satisfy "= ''" and are left alone.
                affectRow = db.update("purchase", values, "pay_id = ? or " + DatabaseSchema.ExtendedDataColumns.column1 + " = ?", new String[]{payId, ""});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                DatabaseSchema.closeCursor(db, null);
            }

            if (affectRow > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the first androidpay row with this product and check state that has a pay id. It
     * returns null when none matches or the query throws. column4 is not copied into the result.
     */
    public static PurchaseInfo findAndroidPayPurchase(Context context, String productId, int checkState) {
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PurchaseInfo pi = null;
        try {
            database = DatabaseSchema.getInstance(context);
            db = database.getWritableDatabase();

            StringBuffer query = new StringBuffer();
            query.append("select * from purchase where " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? " + " and product_id = ? and check_state = ? and pay_id is not null ");

            cursor = db.rawQuery(query.toString(), new String[]{"androidpay", productId, "" + checkState});
            if (cursor.moveToFirst()) {
                pi = new PurchaseInfo();
                pi.type = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column1));
                pi.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                pi.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
                pi.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                pi.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
                pi.extra6 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column6));
                pi.extra5 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && cursor != null) {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return pi;
    }

    //Find android pay purchase by payId and product
    public static PurchaseInfo findPurchaseByPayIdAndProduct(Context context, String productId, String payId) {
        // Same lookup keyed by pay id and product instead of check state, still limited to
        // androidpay rows; the row's state is read into checkState.
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PurchaseInfo pi = null;
        try {
            database = DatabaseSchema.getInstance(context);
            db = database.getWritableDatabase();

            StringBuffer query = new StringBuffer();
            query.append("select * from purchase where pay_id = ? and " + DatabaseSchema.ExtendedDataColumns.column3 + " = ? " + " and product_id = ? ");

            cursor = db.rawQuery(query.toString(), new String[]{payId, "androidpay", productId});
            if (cursor.moveToFirst()) {
                pi = new PurchaseInfo();
                pi.type = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column1));
                pi.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                pi.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
                pi.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                pi.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
                pi.extra6 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column6));
                pi.extra5 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && cursor != null) {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return pi;
    }

    //Find the android pay order stored under this payload, or null when there is none
    public static PurchaseInfo findOrder(Context context, String payId) {
        // A null context or empty payId returns null before the database is opened.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PurchaseInfo pi = null;
        if (context == null || StringUtil.isEmpty(payId)) {
            return null;
        }
        try {
            db = DatabaseSchema.getInstance(context).getWritableDatabase();
            cursor = db.rawQuery("select * from purchase where pay_id = ? and "
                    + DatabaseSchema.ExtendedDataColumns.column3 + " = ? ", new String[]{payId, "androidpay"});
            if (cursor.moveToFirst()) {
                pi = new PurchaseInfo();
                pi.type = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                pi.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                pi.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
                pi.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                pi.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
                pi.extra6 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column6));
                pi.extra5 = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeCursor runs whenever the database was opened, even if rawQuery threw and cursor
            // is still null.
            if (db != null) {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return pi;
    }

    /**
     * Ticket counterpart of touchPurchaseByPayId, used by getPendingPurchase. It refreshes column1
     * for rows sharing the ticket and for rows with a "" column1, and returns true when any row
     * changed.
     */
    private static boolean touchPurchaseByTicket(String ticket, Context context) {
        boolean result = false;
        int affectRow = 0;
        if (context != null) {
            DatabaseSchema database = null;
            SQLiteDatabase db = null;
            try {
                database = DatabaseSchema.getInstance(context);
                db = database.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(DatabaseSchema.ExtendedDataColumns.column1, String.valueOf(System.currentTimeMillis()));

                db.beginTransaction();
                affectRow = db.update("purchase", values, "ticket = ? or " + DatabaseSchema.ExtendedDataColumns.column1 + " = ?", new String[]{ticket, ""});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                DatabaseSchema.closeCursor(db, null);
            }

            if (affectRow > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets check_state on every row with this pay id and product, of any payment type, in one
     * transaction. It returns true when at least one row changed, and false when none matched or
     * the update threw.
     */
    public static boolean updateCheckStateByPayIdAndProduct(String payId, String productId, int checkState, Context context) {
        boolean result = false;
        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        int affectRow = 0;

        ContentValues values = new ContentValues();
        values.put("check_state", checkState);
        try {
            db.beginTransaction();
            affectRow = db.update("purchase", values, "pay_id = ? and product_id = ? ", new String[]{payId, productId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }

        if (affectRow > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Matches by pay id alone, so rows of several products sharing one pay id all take the new
     * state.
     */
    public static boolean updateCheckStateByPayId(String payId, int checkState, Context context) {
        boolean result = false;
        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();
        int affectRow = 0;

        ContentValues values = new ContentValues();
        values.put("check_state", checkState);
        try {
            db.beginTransaction();
            affectRow = db.update("purchase", values, "pay_id = ?  ", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, null);
        }

        if (affectRow > 0) {
            result = true;
        }

        return result;
    }

    // Clear all purchases
    public static boolean clearPurchases(Context context) {
        // Deletes every row of the purchase table, of every type. The method returns true even
        // when the delete throws.
        DatabaseSchema database = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();

        try {
            db.delete("purchase", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        return true;
    }

    // List purchases by the id stored in column4
    public static List<ProductInfo> listPurchases(Context context, String friendSpaceKexinNumber) {
        // Returns one ProductInfo per row whose column4 equals the given number, reusing its
        // fields: productId gets column4, productName the product_id, productType the check_state
        // and price the pay_id. An empty list comes back for a null context, an empty number or no
        // match. Rows read before an exception stay in the list.
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<ProductInfo> list = new ArrayList<ProductInfo>();
        if (context != null && !StringUtil.isEmpty(friendSpaceKexinNumber)) {
            try {
                database = DatabaseSchema.getInstance(context);
                db = database.getWritableDatabase();
                cursor = db.query("purchase", null, DatabaseSchema.ExtendedDataColumns.column4 + " = ? ", new String[]{friendSpaceKexinNumber}, null, null, null);
                while (cursor.moveToNext()) {
                    ProductInfo pi = new ProductInfo();

                    String tmpPayerId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column4));
                    String tmpProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                    int tmpCheckState = cursor.getInt(cursor.getColumnIndex("check_state"));
                    String tmpPayId = cursor.getString(cursor.getColumnIndex("pay_id"));
                    String tmpType = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));

                    if (!StringUtil.isEmpty(tmpPayerId)) {
                        pi.productId = tmpPayerId;
                    } else {
                        pi.productId = friendSpaceKexinNumber;
                    }
                    pi.productName = tmpProductId;
                    pi.productType = tmpCheckState;
                    pi.price = tmpPayId;
                    // Type codes here are 0 for empty, 1 alipay, 2 paypal and 3 braintree; any
                    // other type, such as androidpay, leaves quantity at the value ProductInfo
                    // starts with.
                    if (StringUtil.isEmpty(tmpType)) {
                        pi.quantity = 0; //Not purchase yet
                    } else if (tmpType.equals("paypal")) {
                        pi.quantity = 2;
                    } else if (tmpType.equals("alipay")) {
                        pi.quantity = 1;
                    } else if (tmpType.equals("braintree")) {
                        pi.quantity = 3;
                    }

                    list.add(pi);
                }
            } catch (Exception e) {
                Logger.info(TAG, "query gift receipt by friendkexin id" + e.toString());
            } finally {
                if (db != null && cursor != null) {
                    DatabaseSchema.closeCursor(db, cursor);
                }
            }
        }

        return list;
    }

    /**
     * Looks up rows by pay id, oldest column1 first, and maps the first one: receiverUserId from
     * column4 or "", productId, and check_state as productType. It returns an empty ProductInfo,
     * never null, when context is null, payId is empty or nothing matches.
     */
    public static ProductInfo queryOrder(Context context, String payId) {
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        ProductInfo pi = new ProductInfo();
        if (context != null && !StringUtil.isEmpty(payId)) {
            try {
                database = DatabaseSchema.getInstance(context);
                db = database.getWritableDatabase();

                StringBuffer query = new StringBuffer();
                query.append("select * from purchase where pay_id = ? order by " + DatabaseSchema.ExtendedDataColumns.column1);

                cursor = db.rawQuery(query.toString(), new String[]{payId});
                if (cursor.moveToFirst()) {
                    String tmpPayerId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column4));
                    String tmpProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                    int tmpCheckState = cursor.getInt(cursor.getColumnIndex("check_state"));
                    cursor.getString(cursor.getColumnIndex("pay_id"));
                    String tmpType = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));

                    if (!StringUtil.isEmpty(tmpPayerId)) {
                        pi.receiverUserId = tmpPayerId;
                    } else {
                        pi.receiverUserId = "";
                    }
                    pi.productId = tmpProductId;
                    pi.productType = tmpCheckState;
                    // paymentId takes the argument rather than the column; the query makes the two
                    // equal.
                    pi.paymentId = payId;
                    // Same type codes as listPurchases with androidpay added as 5; other types
                    // leave quantity unset.
                    if (StringUtil.isEmpty(tmpType)) {
                        pi.quantity = 0; //Not purchase yet
                    } else if (tmpType.equals("paypal")) {
                        pi.quantity = 2;
                    } else if (tmpType.equals("alipay")) {
                        pi.quantity = 1;
                    } else if (tmpType.equals("braintree")) {
                        pi.quantity = 3;
                    } else if (tmpType.equals("androidpay")) {
                        pi.quantity = 5;
                    }
                }
            } catch (Exception e) {
                Logger.info(TAG, "query gift receipt by friendkexin id" + e.toString());
            } finally {
                if (db != null && cursor != null) {
                    DatabaseSchema.closeCursor(db, cursor);
                }
            }
        }

        return pi;
    }

    /**
     * Finds rows by column4 and product id and maps them as listPurchases does, falling back to
     * the arguments for empty values and to "" for an empty pay id. The loop rewrites one object
     * per row, so with several matches the last row the cursor returns wins; with none, an empty
     * ProductInfo comes back.
     */
    public static ProductInfo queryProductInfo(Context context, String ticketId, String productIdSrc) {
        DatabaseSchema database = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        ProductInfo pi = new ProductInfo();
        if (context != null && !StringUtil.isEmpty(ticketId)) {
            try {
                database = DatabaseSchema.getInstance(context);
                db = database.getWritableDatabase();
                cursor = db.query("purchase", null, DatabaseSchema.ExtendedDataColumns.column4 + " = ? and product_id = ? ", new String[]{ticketId, productIdSrc}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {

                    String tmpPayerId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column4));
                    String tmpProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                    int tmpCheckState = cursor.getInt(cursor.getColumnIndex("check_state"));
                    String tmpPayId = cursor.getString(cursor.getColumnIndex("pay_id"));
                    String tmpType = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ExtendedDataColumns.column3));
                    if (!StringUtil.isEmpty(tmpPayerId)) {
                        pi.productId = tmpPayerId;
                    } else {
                        pi.productId = ticketId;
                    }
                    if (!StringUtil.isEmpty(tmpProductId)) {
                        pi.productName = tmpProductId;
                    } else {
                        pi.productName = productIdSrc;
                    }
                    pi.productType = tmpCheckState;
                    if (StringUtil.isEmpty(tmpPayId)) {
                        pi.price = "";
                    } else {
                        pi.price = tmpPayId;
                    }
                    if (StringUtil.isEmpty(tmpType)) {
                        pi.quantity = 0; //Not purchase yet
                    } else if (tmpType.equals("paypal")) {
                        pi.quantity = 2;
                    } else if (tmpType.equals("alipay")) {
                        pi.quantity = 1;
                    } else if (tmpType.equals("braintree")) {
                        pi.quantity = 3;
                    }
                }
            } catch (Exception e) {
                Logger.info(TAG, "query gift receipt by friendkexin id" + e.toString());
            } finally {
                if (db != null && cursor != null) {
                    DatabaseSchema.closeCursor(db, cursor);
                }
            }
        }

        return pi;
    }
}
