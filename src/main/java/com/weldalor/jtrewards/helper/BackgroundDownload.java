/*
 * Mirrors deals, vouchers and filters from the web service into the "products", "vouchers" and
 * "filters" tables of MyApplication.db. Each method builds timestamp, user and signature
 * name-value pairs, starts a new thread that fetches through WebFunction, and writes each row by
 * id, updating when Global.getData finds it and inserting otherwise. Product sync replaces the
 * whole products table, then sends local broadcasts and calls Global.insertVouchersFilters for
 * each stored deal. Voucher sync broadcasts progress and sends "dowmloadComplete" once the last
 * stored deal is handled. Every method returns before its thread finishes; only product and
 * voucher sync report back, through LocalBroadcastManager.
 */
package com.weldalor.jtrewards.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.weldalor.jtrewards.Global;
import com.weldalor.jtrewards.MyApplication;

import java.util.ArrayList;

import model.FilterModel;
import model.ProductModel;
import model.VoucherModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import parsing.DBFunctions;
import parsing.WebFunction;

public class BackgroundDownload {


   /**
    * The token goes into no request pair; it is only passed on to Global.insertVouchersFilters for
    * each deal.
    */
   public static void synchronizeProductTable(String timestamp,String user,String signature,String token,final Context context)
   {
       ArrayList<NameValuePair> pairs=new ArrayList<>();
       pairs.add(new BasicNameValuePair("timestamp",timestamp));
       pairs.add(new BasicNameValuePair("user",user));
       pairs.add(new BasicNameValuePair("signature",signature));
       Thread thread=new Thread(new Runnable() {
           @Override
           public void run() {
               ArrayList<ProductModel> productList=WebFunction.getDeals(pairs);
               // An empty response leaves the local table as it was and sends no broadcast.
               if(productList.size()>0)
               {
                   // Every row is deleted before reinserting, so deals missing from the response
                   // disappear; after this, the update branch below is taken only when the same id
                   // appears earlier in productList.
                   MyApplication.db.delete("products", null, null);
                   for(int i=0;i<productList.size();i++) {
                       ContentValues data = new ContentValues();
                       data.put("id",productList.get(i).id);
                       data.put("title",productList.get(i).title);
                       data.put("post_date",productList.get(i).post_date);
                       data.put("post_date_gmt",productList.get(i).post_date_gmt);
                       data.put("vouchers_claimed",productList.get(i).vouchers_claimed);
                       data.put("number_of_purchases",productList.get(i).number_of_purchases);


                       // The id is parsed to an int and written back as text in the where clause,
                       // e.g. "007" matches the row with id "7"; a non-numeric id throws and ends
                       // the thread.
                       int id=Integer.parseInt(productList.get(i).id);
                       Cursor cursor=Global.getData(id, "products");
                       if (cursor != null & cursor.getCount() > 0) {
                           MyApplication.db.update("products", data, "id=?", new String[]{Long.toString(id)});
                       } else {

                           MyApplication.db.insert("products", null, data);
                       }
                       cursor.close();

                   }
                   // productList is refilled from the local table, so the loop below follows the
                   // order DBFunctions.getProductsList() returns rather than the server's order.
                   if(DBFunctions.getProductsList()!=null)
                   {
                       if(DBFunctions.getProductsList().size()>0)
                       {
                           productList.clear();
                           productList.addAll(DBFunctions.getProductsList());
                           // These two broadcasts are sent once, before the per-deal loop.
                           Intent intent=new Intent("updateProductList");
                           LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                           Intent intent2=new Intent("updateDealProgress");
                           LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                           for(int j=0;j<productList.size();j++) {

                               // One broadcast per deal, sent before that deal's vouchers and
                               // filters are requested; number is 1-based, e.g. the third of five
                               // deals sends number 3 and size 5.
                               Intent intent3=new Intent("dealNameProgress");
                               intent3.putExtra("name",productList.get(j).title);
                               intent3.putExtra("number",j+1);
                               intent3.putExtra("size",productList.size());
                               LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);
                               Global.insertVouchersFilters(productList.get(j).id,user,token,context);

                           }
                       }
                   }

               }
           }
       });
       thread.start();

   }

   /**
    * Vouchers are only updated or inserted, never deleted, so rows absent from the response
    * remain.
    */
   public static void synchronizeVoucherTable(String timestamp,String user,String signature,String deal_id,final Context context)
   {
       ArrayList<NameValuePair> pairs=new ArrayList<>();
       pairs.add(new BasicNameValuePair("timestamp",timestamp));
       pairs.add(new BasicNameValuePair("user",user));
       pairs.add(new BasicNameValuePair("signature",signature));
       pairs.add(new BasicNameValuePair("deal_id",deal_id));

       Thread thread=new Thread(new Runnable() {
           @Override
           public void run() {
               ArrayList<VoucherModel> vouchersList=WebFunction.getVouchers(pairs);
               if(vouchersList.size()>0)
               {

                   for(int i=0;i<vouchersList.size();i++) {

                       ContentValues data = new ContentValues();
                       data.put("id", vouchersList.get(i).id);
                       data.put("title", vouchersList.get(i).title);
                       data.put("deal_id", vouchersList.get(i).deal_id);
                       data.put("post_date", vouchersList.get(i).post_date);
                       data.put("purchaser", vouchersList.get(i).purchaser);
                       data.put("serial_number", vouchersList.get(i).serial_number);
                       data.put("voucher_gift_recipient", vouchersList.get(i).voucher_gift_recipient);
                       data.put("price", vouchersList.get(i).price);
                       data.put("redemption_data", vouchersList.get(i).redemption_date);
                       data.put("security_code", vouchersList.get(i).security_code);
                       data.put("voucher_expiration_date", vouchersList.get(i).voucher_expiration_date);
                       data.put("notes", vouchersList.get(i).notes);
                       // Redeem is "1" when a redemption date came back and "0" when it is empty;
                       // synced is "1" in both cases, since the row reflects the server.
                       if(!vouchersList.get(i).redemption_date.equals("")) {
                           data.put("synced", "1");
                           data.put("redeem", "1");
                       }
                       else if(vouchersList.get(i).redemption_date.equals(""))
                       {
                           data.put("synced", "1");
                           data.put("redeem", "0");
                       }
                       data.put("label", vouchersList.get(i).label);

                       // Same update-or-insert by numeric id as in product sync.
                       int id=Integer.parseInt(vouchersList.get(i).id);
                       Cursor cursor=Global.getData(id, "vouchers");
                       if (cursor != null & cursor.getCount() > 0) {
                           MyApplication.db.update("vouchers", data, "id=?", new String[]{Long.toString(id)});
                       } else {

                           MyApplication.db.insert("vouchers", null, data);
                       }
                       if(cursor!=null)
                           cursor.close();
                   }

               }
               // Sent even when no vouchers came back, so receivers still see progress for every
               // deal.
               Intent intent=new Intent("updateOBJ");
               LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
               Intent intent2=new Intent("updateProgress");
               LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
               // Requires the products table to hold at least one row; the last row's id marks the
               // final deal.
               int size = DBFunctions.getProductsList().size();
               ProductModel productModel = DBFunctions.getProductsList().get(size - 1);
               // The last deal's vouchers mark the end of the download, also when it has none.
               if (productModel.id.equals(deal_id)) {
                   Intent intent3 = new Intent("dowmloadComplete");
                   LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);
               }

           }
       });
       thread.start();

   }

    /**
     * deal_id is handed to WebFunction.getFilterList separately rather than as a request pair;
     * this method sends no broadcast when it finishes.
     */
    public static void synchronizeFilterTable(String timestamp,String user,String signature,String deal_id,final Context context)
    {
        ArrayList<NameValuePair> pairs=new ArrayList<>();
        pairs.add(new BasicNameValuePair("timestamp",timestamp));
        pairs.add(new BasicNameValuePair("user",user));
        pairs.add(new BasicNameValuePair("signature",signature));

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Filters are only updated or inserted, never deleted.
                ArrayList<FilterModel> filterList= WebFunction.getFilterList(deal_id,pairs);
                if(filterList.size()>0) {

                    for (int i = 0; i < filterList.size(); i++) {

                        ContentValues data = new ContentValues();
                        data.put("id", filterList.get(i).id);
                        data.put("title", filterList.get(i).title);
                        data.put("deal_id", filterList.get(i).deal_id);

                        int id=Integer.parseInt(filterList.get(i).id);
                        Cursor cursor=Global.getData(id, "filters");
                        if (cursor != null & cursor.getCount() > 0) {
                            MyApplication.db.update("filters", data, "id=?", new String[]{Long.toString(id)});
                        } else {

                            MyApplication.db.insert("filters", null, data);
                        }
                        if(cursor!=null)
                            cursor.close();
                    }

                }
            }
        });
        thread.start();

    }

    /**
     * Sends the voucher id to the server and, if a voucher comes back, marks it synced and
     * redeemed locally.
     */
    public static void SyncRedemptionVouchers(String timestamp, String user, String signature, final String id) {

        final ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("timestamp", timestamp));
        pairs.add(new BasicNameValuePair("user", user));
        pairs.add(new BasicNameValuePair("signature", signature));
        pairs.add(new BasicNameValuePair("voucher_id", id));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                VoucherModel voucherOBJ = WebFunction.redeemVoucher(pairs);
                if (voucherOBJ != null) {
                    ContentValues data = new ContentValues();
                    data.put("id", voucherOBJ.id);
                    data.put("title", voucherOBJ.title);
                    data.put("deal_id", voucherOBJ.deal_id);
                    data.put("post_date", voucherOBJ.post_date);
                    data.put("purchaser", voucherOBJ.purchaser);
                    data.put("serial_number", voucherOBJ.serial_number);
                    data.put("voucher_gift_recipient", voucherOBJ.voucher_gift_recipient);
                    data.put("price", voucherOBJ.price);
                    data.put("redemption_data", voucherOBJ.redemption_date);
                    data.put("security_code", voucherOBJ.security_code);
                    data.put("voucher_expiration_date", voucherOBJ.voucher_expiration_date);
                    data.put("notes", voucherOBJ.notes);
                    data.put("synced", "1");
                    data.put("redeem", "1");

                    data.put("label", voucherOBJ.label);

                    // An empty id skips the write, so parseInt is never called on "".
                    if (!voucherOBJ.id.equals("")) {
                        int id = Integer.parseInt(voucherOBJ.id);
                        Cursor cursor = Global.getData(id, "vouchers");
                        // Only an existing row is updated; a voucher not already in the table is
                        // not inserted.
                        if (cursor != null & cursor.getCount() > 0) {

                            MyApplication.db.update("vouchers", data, "id=?", new String[]{Long.toString(id)});
                        }
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
        });
        thread.start();
    }

}
