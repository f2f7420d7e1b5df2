/*
 * Reads products, filter options and vouchers from the SQLite database held in MyApplication.db
 * and turns each row into a model object. Columns are read by position, so each reader depends on
 * the table's column order matching its field mapping. The list readers return null, not an empty
 * list, when no row matches. The single-voucher reader returns a model with all fields empty, and
 * the counter returns 0.
 */
package parsing;

import android.database.Cursor;

import com.weldalor.jtrewards.MyApplication;

import java.util.ArrayList;

import model.FilterModel;
import model.ProductModel;
import model.VoucherModel;

/**
 * 
 * class for getting data from database
 */
public class DBFunctions {
	/**
	 * Builds one ProductModel per row, newest post_date first; columns 0 to 5 map to id, title,
	 * post_date, post_date_gmt, vouchers_claimed and number_of_purchases.
	 */
	public static ArrayList<ProductModel> getProductsList() {
		ArrayList<ProductModel> productList = null;
		String query = "SELECT * FROM " + "products ORDER BY post_date DESC";
		Cursor cursor = MyApplication.db.rawQuery(query, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0 && cursor != null) {
			cursor.moveToFirst();
			ProductModel model;
			productList = new ArrayList<ProductModel>();

			// Loops getCount() times, reading the current row before advancing, so each row is
			// read exactly once.
			for (int i = 0; i < cursor.getCount(); i++) {
				model = new ProductModel();

				model.id = cursor.getString(0);
				model.title = cursor.getString(1);
				model.post_date = cursor.getString(2);
				model.post_date_gmt = cursor.getString(3);
				model.vouchers_claimed = cursor.getString(4);
				model.number_of_purchases = cursor.getString(5);

				cursor.moveToNext();

				productList.add(model);
			}
		}
		cursor.close();
		return productList;
	}
	/**
	 * Returns the deal's filter rows sorted by title, or null when there are none; FilterActivity
	 * treats null as no options.
	 */
	public static ArrayList<FilterModel> getFilterList(String deal_id) {
		ArrayList<FilterModel> filterList = null;
		String query = "SELECT * FROM " + "filters WHERE deal_id = ? ORDER BY title ASC";
		Cursor cursor = MyApplication.db.rawQuery(query, new String[]{String.valueOf(deal_id)});
		cursor.moveToFirst();
		if (cursor.getCount() > 0 && cursor != null) {
			cursor.moveToFirst();
			FilterModel model;
			filterList = new ArrayList<FilterModel>();

			for (int i = 0; i < cursor.getCount(); i++) {
				model = new FilterModel();

				model.id = cursor.getString(0);
				model.title = cursor.getString(1);
				model.deal_id = cursor.getString(2);

				cursor.moveToNext();

				filterList.add(model);
			}
		}
		cursor.close();
		return filterList;
	}
	/**
	 * An empty deal_id lists every voucher, otherwise only that deal's, both sorted by purchaser;
	 * null comes back when no row matches, and deal_id must not be null since equals is called on
	 * it.
	 */
	public static ArrayList<VoucherModel> getVoucherssList(String deal_id) {
		ArrayList<VoucherModel> voucherList = null;
		String query="";
		String[] args = null;
		if(deal_id.equals("")){
			query= "SELECT * FROM " + "vouchers ORDER BY purchaser ASC";
		}
		else{
			query = "SELECT * FROM " + "vouchers WHERE deal_id = ? ORDER BY purchaser ASC";
			args = new String[]{deal_id};
		}
		// args stays null for the unfiltered query, which has no placeholders.
		Cursor cursor = MyApplication.db.rawQuery(query, args);
		cursor.moveToFirst();
		if (cursor.getCount() > 0 && cursor != null) {
			cursor.moveToFirst();
			VoucherModel model;
			voucherList = new ArrayList<VoucherModel>();

			for (int i = 0; i < cursor.getCount(); i++) {
				model = new VoucherModel();

				// Columns 0 to 14 fill the fields; claim_url and position are not read and stay
				// "".
				model.id = cursor.getString(0);
				model.title = cursor.getString(1);
				model.deal_id = cursor.getString(2);
				model.post_date = cursor.getString(3);
				model.purchaser = cursor.getString(4);
				model.serial_number = cursor.getString(5);
				model.voucher_gift_recipient = cursor.getString(6);
				model.price = cursor.getString(7);
				model.redemption_date = cursor.getString(8);
				model.security_code = cursor.getString(9);
				model.voucher_expiration_date = cursor.getString(10);
				model.notes = cursor.getString(11);
				model.synced = cursor.getString(12);
				model.redeem = cursor.getString(13);
				model.label = cursor.getString(14);
				
				cursor.moveToNext();

				voucherList.add(model);
			}
		}
		cursor.close();
		return voucherList;
	}
	/**
	 * Looks up one voucher by id with the same column mapping as getVoucherssList; if no row
	 * matches, a model with every field "" is returned rather than null.
	 */
	public static VoucherModel getVoucherOBJ(String id) {
		String query = "SELECT * FROM " + "vouchers WHERE id = ?";
		Cursor cursor = MyApplication.db.rawQuery(query, new String[]{String.valueOf(id)});
		cursor.moveToFirst();
		VoucherModel model = new VoucherModel();
		if (cursor.getCount() > 0 && cursor != null) {
			cursor.moveToFirst();

				model.id = cursor.getString(0);
				model.title = cursor.getString(1);
				model.deal_id = cursor.getString(2);
				model.post_date = cursor.getString(3);
				model.purchaser = cursor.getString(4);
				model.serial_number = cursor.getString(5);
				model.voucher_gift_recipient = cursor.getString(6);
				model.price = cursor.getString(7);
				model.redemption_date = cursor.getString(8);
				model.security_code = cursor.getString(9);
				model.voucher_expiration_date = cursor.getString(10);
				model.notes = cursor.getString(11);
				model.synced = cursor.getString(12);
				model.redeem = cursor.getString(13);
				model.label = cursor.getString(14);
				
				cursor.moveToNext();

			
		}
		cursor.close();
		return model;
	}
	/**
	 * Counts one purchaser's vouchers in one deal by the number of rows returned, giving 0 when
	 * none match.
	 */
	public static int getVoucherCount(String deal_id, String purchaser) {
		int count;
		String query = "SELECT id FROM " + "vouchers WHERE deal_id = ? AND purchaser = ?";
		// purchaser is bound as an argument so names are never parsed as SQL
		Cursor cursor = MyApplication.db.rawQuery(query, new String[]{String.valueOf(deal_id), String.valueOf(purchaser)});
		cursor.moveToFirst();
		count = cursor.getCount();
		if(cursor!=null){
			cursor.close();
		}
		return count;
	}
}
