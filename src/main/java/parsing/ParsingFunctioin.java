/*
 * Turns JSON text from the server into model objects: product lists, a deal's filter options,
 * voucher lists, a single voucher and a QR redeem result. Each method starts from an empty list or
 * blank model and fills it, so null or unparsable text yields an empty list or a model with ""
 * fields rather than null. The list parsers walk the top-level keys of an object and take each
 * object value as one record. In the product and voucher parsers, a record missing a required key
 * is skipped, while optional keys are checked with has().
 */
package parsing;

import android.util.Log;

import com.weldalor.jtrewards.Global;

import java.util.ArrayList;
import java.util.Iterator;

import model.FilterModel;
import model.ProductModel;
import model.QrRedeemModel;
import model.VoucherModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * class for parsing JSON data into model objects
 */
public class ParsingFunctioin {
	// function for product model
	public static ArrayList<ProductModel> parseProductModel(String json) {
		// Each top-level value that is an object becomes one ProductModel; a value of another type
		// still adds a model with every field "". number_of_purchases is taken from
		// "vouchers_total".
		ArrayList<ProductModel> productModels = new ArrayList<ProductModel>();
		ProductModel model;
		try {
			if (json != null) {
				JSONObject prodOBJ = new JSONObject(json);
				Iterator<String> iter = prodOBJ.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						model = new ProductModel();

						if (prodOBJ.get(key) instanceof JSONObject) {

							JSONObject mainOBJ = (JSONObject) prodOBJ.get(key);
							model.id = mainOBJ.getString("id");
							model.post_date = mainOBJ.getString("post_date");
							model.title = mainOBJ.getString("title");
							model.vouchers_claimed = mainOBJ.getString("vouchers_claimed");
							model.number_of_purchases = mainOBJ.getString("vouchers_total");
							model.post_date_gmt = mainOBJ.getString("post_date_gmt");

						}
						// Reached only if every getString above succeeded; a missing key throws
						// first, so that record is logged and left out.
						productModels.add(model);
					} catch (JSONException e) {
						Log.d("Exception",e.toString());
					}
				}
			}
		} catch (Exception e) {
			// Unparsable JSON text ends up here, and whatever was collected so far is returned,
			// which is an empty list when the root itself fails.
			Log.d("Exception",e.toString());
		}
		return productModels;
	}
		// function for filter model
	public static ArrayList<FilterModel> parseFilterModel(String json) {
		// Expects a root with "id", the deal id, and an "attributes" object whose keys become
		// filter ids; {"id":"7","attributes":{"a1":{"title":"Red"}}} gives one model with id "a1",
		// deal_id "7" and title "Red".
		ArrayList<FilterModel> filterModels = new ArrayList<FilterModel>();
		FilterModel filterModel;
		try {
			if (json != null) {
				JSONObject rootOBJ = new JSONObject(json);
				String deal_id = rootOBJ.getString("id");
				JSONObject attributes = rootOBJ.getJSONObject("attributes");
				Iterator<String> iter = attributes.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						filterModel = new FilterModel();

						if (attributes.get(key) instanceof JSONObject) {

							JSONObject mainOBJ = (JSONObject) attributes.get(key);
							filterModel.id = key;
							filterModel.deal_id = deal_id;
							// A missing title leaves "" rather than skipping the filter.
							if (mainOBJ.has("title")&&mainOBJ.getString("title")!=null) {
								filterModel.title = mainOBJ.getString("title");
							}

						}
						filterModels.add(filterModel);
					} catch (JSONException e) {
					}
				}
			}
		} catch (Exception e) {
		}
		// Errors here and per entry are dropped without logging; a root lacking "id" or
		// "attributes" yields an empty list.
		return filterModels;
	}
		// function for voucher model
	public static ArrayList<VoucherModel> parseVoucherModel(String json) {
		// Each object value under the root becomes one voucher; the required keys include a nested
		// raw_product_data.price, and purchaser is passed through Global.toUpperCaseString before
		// it is stored.
		ArrayList<VoucherModel> voucherModels = new ArrayList<VoucherModel>();
		VoucherModel model;
		try {
			if (json != null) {
				JSONObject rootOBJ = new JSONObject(json);
				Iterator<String> iter = rootOBJ.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						model = new VoucherModel();

						if (rootOBJ.get(key) instanceof JSONObject) {

							JSONObject mainOBJ = (JSONObject) rootOBJ.get(key);
							model.id = mainOBJ.getString("id");
							model.deal_id = mainOBJ.getString("deal_id");
							model.post_date = mainOBJ.getString("post_date");
							model.title = mainOBJ.getString("title");
							model.claim_url = mainOBJ.getString("claim_url");
							model.purchaser = Global.toUpperCaseString(mainOBJ.getString("purchaser"));
							model.price = mainOBJ.getJSONObject("raw_product_data").getString("price");
							model.security_code = mainOBJ.getString("security_code");
							model.serial_number = mainOBJ.getString("serial_number");
							model.voucher_expiration_date = mainOBJ.getString("voucher_expiration_date");
							model.voucher_gift_recipient = mainOBJ.getString("voucher_gift_recipient");
							// Optional keys: voucher_label fills label, claimed_date fills
							// redemption_date and redemption_notes fills notes; absent ones stay
							// "".
							if (mainOBJ.has("voucher_label")&&mainOBJ.getString("voucher_label")!=null) {
								model.label = mainOBJ.getString("voucher_label");
							}
							if (mainOBJ.has("claimed_date")&&mainOBJ.getString("claimed_date")!=null) {
								model.redemption_date = mainOBJ.getString("claimed_date");
							}
							if (mainOBJ.has("redemption_notes")&&mainOBJ.getString("redemption_notes")!=null) {
								model.notes = mainOBJ.getString("redemption_notes");
							}
						}
						// Reached only when all required keys exist; otherwise the exception is
						// logged and that voucher is skipped.
						voucherModels.add(model);
					} catch (JSONException e) {
						Log.d("Exception",e.toString());
					}
				}
			}
		} catch (Exception e) {
		}
		return voucherModels;
	}
	/**
	 * Fields are filled in order until a key is missing. The model is then returned partly filled,
	 * with the rest left "".
	 */
	public static VoucherModel parseVoucherOBJ(String json) {
		// function for parsing Voucher object
		VoucherModel model = new VoucherModel();
		if (json != null) {
			try {
				JSONObject mainOBJ = new JSONObject(json);
				// Uses the same key mapping as parseVoucherModel, applied to the root object
				// itself rather than to its values.
				model.id = mainOBJ.getString("id");
				model.deal_id = mainOBJ.getString("deal_id");
				model.post_date = mainOBJ.getString("post_date");
				model.title = mainOBJ.getString("title");
				model.claim_url = mainOBJ.getString("claim_url");
				model.purchaser = Global.toUpperCaseString(mainOBJ.getString("purchaser"));
				model.price = mainOBJ.getJSONObject("raw_product_data").getString("price");
				model.security_code = mainOBJ.getString("security_code");
				model.serial_number = mainOBJ.getString("serial_number");
				model.voucher_expiration_date = mainOBJ.getString("voucher_expiration_date");
				model.voucher_gift_recipient = mainOBJ.getString("voucher_gift_recipient");
				if (mainOBJ.has("voucher_label")&&mainOBJ.getString("voucher_label")!=null) {
					model.label = mainOBJ.getString("voucher_label");
				}
				if (mainOBJ.has("claimed_date")&&mainOBJ.getString("claimed_date")!=null) {
					model.redemption_date = mainOBJ.getString("claimed_date");
				}
				if (mainOBJ.has("redemption_notes")&&mainOBJ.getString("redemption_notes")!=null) {
					model.notes = mainOBJ.getString("redemption_notes");
				}
			} catch (Exception e) {
				Log.d("exception",e.toString());
			}


		}

		// Null input returns the untouched model with every field "".
		return model;
	}
	public static QrRedeemModel parseQROBJ(String json) {
		// function for parsing QR object
		QrRedeemModel model = new QrRedeemModel();
		if (json != null) {
			try {
				JSONObject mainOBJ = new JSONObject(json);
				// Every key is optional and checked with has(), so a reply may carry only ids,
				// only error fields, or both; absent ones stay "".
				if (mainOBJ.has("id")) {
					model.id = mainOBJ.getString("id");
				}
				if (mainOBJ.has("deal_id")) {
					model.deal_id = mainOBJ.getString("deal_id");
				}
				if (mainOBJ.has("error")) {
					model.error = mainOBJ.getString("error");
				}
				if (mainOBJ.has("error_message")) {
					model.error_message = mainOBJ.getString("error_message");
				}
			} catch (Exception e) {
				// Unparsable text is logged and the blank model is returned, so callers then see
				// every field as "".
				Log.d("exception",e.toString());
			}


		}

		return model;
	}
}
