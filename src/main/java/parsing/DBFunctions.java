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
	 * Returns null, not an empty list, when the table has no rows. Rows come newest post_date
	 * first.
	 */
	public static ArrayList<ProductModel> getProductsList() {
		ArrayList<ProductModel> arrayProduct = null;
		String query = "SELECT * FROM " + "products ORDER BY post_date DESC";
		Cursor cursorCategories = MyApplication.db.rawQuery(query, null);
		cursorCategories.moveToFirst();
		if (cursorCategories.getCount() > 0 && cursorCategories != null) {
			cursorCategories.moveToFirst();
			ProductModel categoryModel;
			arrayProduct = new ArrayList<ProductModel>();

			for (int i = 0; i < cursorCategories.getCount(); i++) {
				categoryModel = new ProductModel();

				// SELECT * is read by index, so this relies on the table's column order: id,
				// title, post_date, post_date_gmt, vouchers_claimed, number_of_purchases.
				categoryModel.id = cursorCategories.getString(0);
				categoryModel.title = cursorCategories.getString(1);
				categoryModel.post_date = cursorCategories.getString(2);
				categoryModel.post_date_gmt = cursorCategories.getString(3);
				categoryModel.vouchers_claimed = cursorCategories.getString(4);
				categoryModel.number_of_purchases = cursorCategories.getString(5);

				// Advancing before add is harmless because the model is already filled.
				cursorCategories.moveToNext();

				arrayProduct.add(categoryModel);
			}
		}
		cursorCategories.close();
		return arrayProduct;
	}
	/**
	 * Returns null when the deal has no filters; otherwise titles are sorted ascending.
	 */
	public static ArrayList<FilterModel> getFilterList(String deal_id) {
		ArrayList<FilterModel> arrayProduct = null;
		String query = "SELECT * FROM " + "filters WHERE deal_id = ? ORDER BY title ASC";
		// deal_id is bound, not concatenated. A null deal_id binds as the text "null".
		Cursor cursorCategories = MyApplication.db.rawQuery(query, new String[]{String.valueOf(deal_id)});
		cursorCategories.moveToFirst();
		if (cursorCategories.getCount() > 0 && cursorCategories != null) {
			cursorCategories.moveToFirst();
			FilterModel categoryModel;
			arrayProduct = new ArrayList<FilterModel>();

			for (int i = 0; i < cursorCategories.getCount(); i++) {
				categoryModel = new FilterModel();

				categoryModel.id = cursorCategories.getString(0);
				categoryModel.title = cursorCategories.getString(1);
				categoryModel.deal_id = cursorCategories.getString(2);

				cursorCategories.moveToNext();

				arrayProduct.add(categoryModel);
			}
		}
		cursorCategories.close();
		return arrayProduct;
	}
	/**
	 * An empty deal_id returns vouchers of every deal. deal_id must not be null, since equals is
	 * called on it.
	 */
	public static ArrayList<VoucherModel> getVoucherssList(String deal_id) {
		ArrayList<VoucherModel> arrayProduct = null;
		String query="";
		String[] args = null;
		if(deal_id.equals("")){
			query= "SELECT * FROM " + "vouchers ORDER BY purchaser ASC";
		}
		else{
			query = "SELECT * FROM " + "vouchers WHERE deal_id = ? ORDER BY purchaser ASC";
			args = new String[]{deal_id};
		}
		// args stays null for the unfiltered query, which has no placeholder.
		Cursor cursorCategories = MyApplication.db.rawQuery(query, args);
		cursorCategories.moveToFirst();
		if (cursorCategories.getCount() > 0 && cursorCategories != null) {
			cursorCategories.moveToFirst();
			VoucherModel categoryModel;
			arrayProduct = new ArrayList<VoucherModel>();

			for (int i = 0; i < cursorCategories.getCount(); i++) {
				categoryModel = new VoucherModel();

				// Columns 0 to 14 map in table order from id to label.
				categoryModel.id = cursorCategories.getString(0);
				categoryModel.title = cursorCategories.getString(1);
				categoryModel.deal_id = cursorCategories.getString(2);
				categoryModel.post_date = cursorCategories.getString(3);
				categoryModel.purchaser = cursorCategories.getString(4);
				categoryModel.serial_number = cursorCategories.getString(5);
				categoryModel.voucher_gift_recipient = cursorCategories.getString(6);
				categoryModel.price = cursorCategories.getString(7);
				categoryModel.redemption_date = cursorCategories.getString(8);
				categoryModel.security_code = cursorCategories.getString(9);
				categoryModel.voucher_expiration_date = cursorCategories.getString(10);
				categoryModel.notes = cursorCategories.getString(11);
				categoryModel.synced = cursorCategories.getString(12);
				categoryModel.redeem = cursorCategories.getString(13);
				categoryModel.label = cursorCategories.getString(14);
				
				cursorCategories.moveToNext();

				arrayProduct.add(categoryModel);
			}
		}
		cursorCategories.close();
		return arrayProduct;
	}
	/**
	 * Never returns null. An unknown id gives a model with all fields empty.
	 */
	public static VoucherModel getVoucherOBJ(String id) {
		String query = "SELECT * FROM " + "vouchers WHERE id = ?";
		Cursor cursorCategories = MyApplication.db.rawQuery(query, new String[]{String.valueOf(id)});
		cursorCategories.moveToFirst();
		VoucherModel categoryModel = new VoucherModel();
		if (cursorCategories.getCount() > 0 && cursorCategories != null) {
			cursorCategories.moveToFirst();

				categoryModel.id = cursorCategories.getString(0);
				categoryModel.title = cursorCategories.getString(1);
				categoryModel.deal_id = cursorCategories.getString(2);
				categoryModel.post_date = cursorCategories.getString(3);
				categoryModel.purchaser = cursorCategories.getString(4);
				categoryModel.serial_number = cursorCategories.getString(5);
				categoryModel.voucher_gift_recipient = cursorCategories.getString(6);
				categoryModel.price = cursorCategories.getString(7);
				categoryModel.redemption_date = cursorCategories.getString(8);
				categoryModel.security_code = cursorCategories.getString(9);
				categoryModel.voucher_expiration_date = cursorCategories.getString(10);
				categoryModel.notes = cursorCategories.getString(11);
				categoryModel.synced = cursorCategories.getString(12);
				categoryModel.redeem = cursorCategories.getString(13);
				categoryModel.label = cursorCategories.getString(14);
				
				cursorCategories.moveToNext();

			
		}
		cursorCategories.close();
		return categoryModel;
	}
	/**
	 * Counts vouchers matching both deal and purchaser. Returns 0 when none match.
	 */
	public static int getVoucherCount(String deal_id, String purchaser) {
		int count;
		String query = "SELECT id FROM " + "vouchers WHERE deal_id = ? AND purchaser = ?";
		// purchaser is bound as an argument so names are never parsed as SQL
		Cursor cursorCategories = MyApplication.db.rawQuery(query, new String[]{String.valueOf(deal_id), String.valueOf(purchaser)});
		cursorCategories.moveToFirst();
		count = cursorCategories.getCount();
		if(cursorCategories!=null){
			cursorCategories.close();
		}
		return count;
	}
}
