/*
 * Shows the voucher held in the static voucherOBJ, lets the user redeem it, and scans QR codes to
 * redeem other vouchers. The activity hosts PlaceholderFragment, which reads voucherOBJ, fills the
 * detail rows and runs the redeem. A redeem goes online through a signed request when the network
 * is available, or offline by marking the local vouchers row. Both paths reload the view and send
 * local "updateOBJ" and "updateProductList" broadcasts. Scanner results go to Global.redeemVoucher
 * tagged "detail", and "showResponse" broadcasts carrying that tag are shown in an overlay. The
 * sync menu item collects rows with synced "0" and redeem "1", which is the state the offline path
 * writes.
 */
package com.weldalor.jtrewards.voucher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.weldalor.jtrewards.Global;
import com.weldalor.jtrewards.MyApplication;
import com.weldalor.jtrewards.R;
import com.weldalor.jtrewards.SettingsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import model.VoucherModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import parsing.DBFunctions;
import parsing.WebFunction;

public class VoucherDetailActivity extends ActionBarActivity {
/**
 * Passed with every scanner launch, though onActivityResult checks only resultCode and not this
 * code.
 */
public static int ZBAR_SCANNER_REQUEST = 1;
/**
 * Static, so the activity and its fragment share one instance; the fragment reads it directly and
 * replaces it after a redeem. When it is null, onCreate leaves deal_id empty.
 */
public static VoucherModel voucherOBJ = new VoucherModel();
/**
 * Copied once in onCreate and later passed to Global.updateProduct after a redeem. It keeps the
 * deal even after voucherOBJ has been replaced.
 */
String deal_id = "";
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_voucher_detail);
	// Must be set before the receivers are registered, and before onPrepareOptionsMenu runs,
	// because both use it.
	mainContext = this;
	// "refreshOptions" only invalidates the menu, so onPrepareOptionsMenu runs again and the sync
	// items follow the current network state.
	LocalBroadcastManager.getInstance(mainContext).registerReceiver(mMessageReceiver,
		      new IntentFilter("refreshOptions"));
	// Receives scan outcomes; onDestroy unregisters both receivers registered here.
	LocalBroadcastManager.getInstance(mainContext).registerReceiver(MessageResponse,
		      new IntentFilter("showResponse"));
	Global.getOverflowMenu(mainContext);
	// Requires a "title" extra. Html.fromHtml turns any markup or entities in it into plain text.
	getSupportActionBar().setTitle(Html.fromHtml(getIntent().getExtras().getString("title")));
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	if(voucherOBJ!=null){
		deal_id = voucherOBJ.deal_id;
	}
	// The fragment is added only on first creation. After recreation the fragment manager restores
	// the existing one, and adding again would stack a second copy.
	if (savedInstanceState == null) {
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, new PlaceholderFragment()).commit();
	}
}

@Override
protected void onDestroy() {
	LocalBroadcastManager.getInstance(mainContext).unregisterReceiver(mMessageReceiver);
	LocalBroadcastManager.getInstance(mainContext).unregisterReceiver(MessageResponse);
	super.onDestroy();
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.voucher_detail, menu);
	return true;
}


/**
 * Reads the extras "message", boolean "response" and "voucher_id", and adds a full-screen result
 * overlay over the content. Each call inflates and adds a new overlay, and the fields point at the
 * latest one. Clearing BackToExitPressedOnce makes Back close the overlay instead of finishing.
 */
public void showQRResponse(Intent intent){
	BackToExitPressedOnce = false;
	View viewControl = LayoutInflater.from(getBaseContext()).inflate(
	R.layout.redeem_response, null);
	ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
		 ViewGroup.LayoutParams.MATCH_PARENT,
		 ViewGroup.LayoutParams.MATCH_PARENT);
	addContentView(viewControl, layoutParamsControl);
	responseIV = (ImageView) viewControl.findViewById(R.id.responseIV);
	responseText = (TextView) viewControl.findViewById(R.id.responseText);
	TextView redeemTime = (TextView) viewControl.findViewById(R.id.redeemTime);
	TextView redeemBy = (TextView) viewControl.findViewById(R.id.redeemBy);
	TextView redeemByName = (TextView) viewControl.findViewById(R.id.redeemByName);
	redeemResponseRLT = (RelativeLayout) viewControl.findViewById(R.id.redeemResponseRLT);
	// A tap hides the overlay, restores normal Back, and opens the scanner for the next code with
	// the saved flash preference.
	redeemResponseRLT.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			redeemResponseRLT.setVisibility(View.GONE);
			BackToExitPressedOnce = true;
			Intent intent = new Intent(VoucherDetailActivity.this, ZBarScannerActivity.class);
			// 64 is the QR code scan mode
			intent.putExtra("SCAN_MODES", new int[]{64});
			intent.putExtra("isFlash", getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFlash", false));
	        startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
		}
		
	});
	responseText.setText(intent.getExtras().getString("message"));
	if(intent.getExtras().getBoolean("response")){
		responseText.setTextColor(getResources()
          	    .getColor(R.color.themeGreen));
		responseIV.setImageDrawable(getResources().getDrawable(R.drawable.success_response));
		}
	else{
		responseText.setTextColor(getResources()
          	    .getColor(R.color.imageRed));
		responseIV.setImageDrawable(getResources().getDrawable(R.drawable.fail_response));
	}
	// On success with a voucher id, the three rows are reused to show the local voucher's title,
	// label and purchaser. Empty values leave the text from the layout.
	if(intent.getExtras().getBoolean("response") && !intent.getExtras().getString("voucher_id").equals("")){
		VoucherModel qrVoucher = DBFunctions.getVoucherOBJ(intent.getExtras().getString("voucher_id"));
		if(!qrVoucher.title.equals(""))redeemTime.setText(qrVoucher.title);
		if(!qrVoucher.label.equals(""))redeemBy.setText(qrVoucher.label);
		if(!qrVoucher.purchaser.equals(""))redeemByName.setText(qrVoucher.purchaser);
		redeemBy.setVisibility(View.VISIBLE);
		redeemTime.setVisibility(View.VISIBLE);
		redeemByName.setVisibility(View.VISIBLE);

	}else if(intent.getExtras().getString("message").equals("Voucher already claimed")  && !intent.getExtras().getString("voucher_id").equals("")){

		// Reached when the message is exactly "Voucher already claimed". It shows when the voucher
		// was redeemed, and shows the notes or, when the notes are empty, a text built from the
		// stored user name. The purchaser row keeps its layout visibility.
		VoucherModel qrVoucher = DBFunctions.getVoucherOBJ(intent.getExtras().getString("voucher_id"));
		if(!qrVoucher.redemption_date.equals(""))redeemTime.setText("Redeemed on "+Global.getFormatteddate(qrVoucher.redemption_date));
		if(!qrVoucher.notes.equals(""))redeemBy.setText(qrVoucher.notes);else redeemBy.setText("Redeemed by user "+getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("user", "")+" using the JT mobile App API");
		redeemBy.setVisibility(View.VISIBLE);
		redeemTime.setVisibility(View.VISIBLE);
	}
	redeemResponseRLT.setVisibility(View.VISIBLE);
}
ImageView responseIV;
TextView responseText;
RelativeLayout redeemResponseRLT;
Context mainContext;
/**
 * True means Back finishes the activity. It is false only while a result overlay is shown, so
 * redeemResponseRLT has been set whenever onBackPressed reads it.
 */
Boolean BackToExitPressedOnce = true;
@Override
public void onBackPressed() {
if(BackToExitPressedOnce)finish();
else{
BackToExitPressedOnce = true;
redeemResponseRLT.setVisibility(View.GONE);
}
}
private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
	 supportInvalidateOptionsMenu();
}
};
/**
 * Acts only when the "activity" extra is "detail". With QuickScan off, every result is shown. With
 * QuickScan on, failures are shown and successes reopen the scanner at once, so the next code can
 * be scanned without tapping the overlay.
 */
private BroadcastReceiver MessageResponse = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
	if(intent.getExtras().getString("activity").equals("detail")){
		if(!getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("QuickScan", false)){
			showQRResponse(intent);
		}else{
			if(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("QuickScan", false)){
				if(!intent.getExtras().getBoolean("response")){
					showQRResponse(intent);	
				}else{
					Intent zIntent = new Intent(VoucherDetailActivity.this, ZBarScannerActivity.class);
					zIntent.putExtra("SCAN_MODES", new int[]{64});
					zIntent.putExtra("isFlash", getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFlash", false));
					startActivityForResult(zIntent,
							ZBAR_SCANNER_REQUEST);
				}
			}
		}
	}

 }
};
@Override
public void supportInvalidateOptionsMenu() {
	super.supportInvalidateOptionsMenu();
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {

	// Both items are checked before use because the menu may not contain them. When they exist,
	// exactly one is visible, depending on network availability.
	if (menu.findItem(R.id.sync) != null && menu.findItem(R.id.un_sync) != null) {
		MenuItem sync = menu.findItem(R.id.sync);
		MenuItem un_sync = menu.findItem(R.id.un_sync);
		sync.setVisible(Global.isNetworkAvailable(mainContext));
		un_sync.setVisible(!Global.isNetworkAvailable(mainContext));
	}
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
		finish();
		break;
	case R.id.sync:
		// Collects vouchers redeemed locally but not yet sent (synced "0", redeem "1"), which is
		// what redeemVoucherOffline writes. Even an empty list is passed to Global.syncData,
		// together with the "id" extra, the user and the token.
		ArrayList<VoucherModel> syncList = new ArrayList<VoucherModel>();
		if(DBFunctions.getVoucherssList("")!=null && DBFunctions.getVoucherssList("").size()>0){
			ArrayList<VoucherModel> allVouchers=new ArrayList<VoucherModel>();
			allVouchers.addAll(DBFunctions.getVoucherssList(""));
			for(int i=0;i<allVouchers.size();i++){
				if(allVouchers.get(i).synced.equals("0") && allVouchers.get(i).redeem.equals("1")){
					syncList.add(allVouchers.get(i));
				}
			}
			
		}
		Global.syncData(getIntent().getExtras().getString("id"), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("user", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("token", ""), mainContext,syncList);
		break;
	case R.id.logout:
		Global.showAlert(mainContext, this);
		break;
	case R.id.qr_code:
		Intent intent = new Intent(this, ZBarScannerActivity.class);
		intent.putExtra("SCAN_MODES", new int[]{64});
		intent.putExtra("isFlash", getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFlash", false));
        startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
		break;
	case R.id.settings:
		Intent setting_intent = new Intent(this, SettingsActivity.class);
		startActivity(setting_intent);
		break;
	}

	// Every case ends here, including home after finish().
	return super.onOptionsItemSelected(item);
}

@Override
protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
	 // A cancelled scan does nothing.
	 if (resultCode == RESULT_OK) {
	        // Scanning was OK
	            String qr_code = data.getStringExtra("SCAN_RESULT");
	            // Keeps the text after the last "=", e.g. "a?code=ABC123" gives "ABC123". With no
	            // "=", lastIndexOf returns -1, so the whole string is kept.
	            qr_code = qr_code.substring(qr_code.lastIndexOf("=") + 1);
	            // Stores the flash state the scanner reports, so the next scan starts the same
	            // way.
	            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFlash", data.getBooleanExtra("Flash", false)).commit();
	            Global.redeemVoucher(getSharedPreferences("PREFERENCE", MODE_PRIVATE)
	    				.getString("user", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE)
	    				.getString("token", ""), qr_code, mainContext,"detail");

	 }
}

/**
 * Fragment showing the details of the selected voucher.
 */
public static class PlaceholderFragment extends Fragment {
/**
 * Set from getActivity in onCreate. loadData and the task cast it to VoucherDetailActivity to read
 * the intent extras and deal_id.
 */
Context thisContext;
Button redeem,unRedeem;
LinearLayout vouchersView;
LinearLayout voucherLLT,expiryDate,costLLT,codeLLT,notesLLT,red_timeLLT,red_dateLLT,purchaserLLT,giftLLT,labelLLT;
TextView expiry,detail,name,label,codeView,cost,notesView,date,time,status,purchaser,gift;

@Override
public void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	thisContext = getActivity();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	final View rootView = inflater.inflate(R.layout.fragment_voucher_detail,
			container, false);
	redeem = (Button)rootView.findViewById(R.id.redeemButton);
	unRedeem = (Button)rootView.findViewById(R.id.unredeemButton);
	purchaser = (TextView)rootView.findViewById(R.id.purchaser);
	purchaserLLT = (LinearLayout)rootView.findViewById(R.id.purchaserLLT);
	gift = (TextView)rootView.findViewById(R.id.giftView);
	giftLLT = (LinearLayout)rootView.findViewById(R.id.giftLLT);
	name = (TextView)rootView.findViewById(R.id.voucher_name);
	voucherLLT = (LinearLayout)rootView.findViewById(R.id.voucherLLT);
	expiry = (TextView)rootView.findViewById(R.id.expiry);
	expiryDate = (LinearLayout)rootView.findViewById(R.id.expiryDate);
	codeView = (TextView)rootView.findViewById(R.id.codeView);
	codeLLT = (LinearLayout)rootView.findViewById(R.id.codeLLT);
	cost = (TextView)rootView.findViewById(R.id.cost);
	costLLT = (LinearLayout)rootView.findViewById(R.id.costLLT);
	date = (TextView)rootView.findViewById(R.id.red_date);
	time = (TextView)rootView.findViewById(R.id.timeView);
	notesView = (TextView)rootView.findViewById(R.id.notesView);
	red_dateLLT = (LinearLayout)rootView.findViewById(R.id.red_dateLLT);
	red_timeLLT = (LinearLayout)rootView.findViewById(R.id.red_timeLLT);
	notesLLT = (LinearLayout)rootView.findViewById(R.id.notesLLT);
	status = (TextView)rootView.findViewById(R.id.statusView);
	detail = (TextView)rootView.findViewById(R.id.purchase_detail);
	label = (TextView)rootView.findViewById(R.id.labelView);
	labelLLT = (LinearLayout)rootView.findViewById(R.id.labelLLT);
	vouchersView = (LinearLayout)rootView.findViewById(R.id.vouchersView);
	if(voucherOBJ!=null){
		loadData();
	}else{
		rootView.findViewById(R.id.voucher_detail_view).setVisibility(View.GONE);
	}
	// The redeem button shows only when the voucher has no redemption date and redeem is not "1",
	// the same test that gives "Not used" in loadData. Otherwise the bottom bar is hidden as well.
	if(voucherOBJ.redemption_date.equals("") && !voucherOBJ.redeem.equals("1"))redeem.setVisibility(View.VISIBLE);
	else{
		redeem.setVisibility(View.GONE);
		rootView.findViewById(R.id.bottomView).setVisibility(View.GONE);
	}
	redeem.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Hiding the button first keeps it from being tapped again while the request or the
			// local update runs.
			redeem.setVisibility(View.GONE);
			rootView.findViewById(R.id.bottomView).setVisibility(View.GONE);

			if(Global.isNetworkAvailable(thisContext)){
				// Seconds since the epoch, the same unit the offline path stores as the redemption
				// date.
				long unixTime = System.currentTimeMillis() / 1000L;
				String timestamp = unixTime+"";
				// "@" becomes "%40" only in the string that is signed; RedeemVoucher receives the
				// raw user name.
				String user = thisContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("user", "").replaceAll("@", "%40");
				String [] request = new String[3];
				request[0] = "voucher_id="+voucherOBJ.id;
				request[1] ="timestamp="+timestamp;
				request[2] ="user="+user;

				// The signature is built from the sorted query parameters followed by the token
				Arrays.sort(request);
				// Sorting by prefix always gives timestamp, user, voucher_id (t < u < v). For
				// example, "/jt/api.json/voucher-redeem?timestamp=100&user=u%40x&voucher_id=42" is
				// followed directly by the token.
				String hash = "/jt/api.json/voucher-redeem?"+request[0]+"&"+request[1]+"&"+request[2]+thisContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", "");
				String signature = Global.getSignature(hash);
				// The argument order timestamp, user, signature, voucher id matches params[0] to
				// params[3] in doInBackground.
				new RedeemVoucher().execute(timestamp,thisContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("user", ""),signature,voucherOBJ.id);
			}else{
				// With no network, the voucher is marked redeemed in the local table, and the sync
				// item picks it up later.
				redeemVoucherOffline(voucherOBJ.id);
			}
		}
	});
	unRedeem.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {


		}
	});
	return rootView;
}
/**
 * Each field fills its row, or hides the row when the value is empty. Notes and the redemption
 * rows are set visible or gone on every call, so a reload after a redeem can show them again.
 */
public void loadData(){
	if(!voucherOBJ.purchaser.equals(""))purchaser.setText(voucherOBJ.purchaser);else purchaserLLT.setVisibility(View.GONE);
	if(!voucherOBJ.voucher_gift_recipient.equals(""))gift.setText(voucherOBJ.voucher_gift_recipient);else giftLLT.setVisibility(View.GONE);
	if(!voucherOBJ.title.equals("")){
		String s = Html.fromHtml(voucherOBJ.title).toString();
		// The cut is made at a "(" after the start and the preceding space dropped, e.g. "Spa Day
		// (2 people)" gives "Spa Day".
		if(s.indexOf("(")>0){
			s = s.substring(0, s.indexOf("(")).trim();
		}
		name.setText(s);
	}else{
		voucherLLT.setVisibility(View.GONE);
	} 
	// The expiry is epoch seconds stored as text and formatted by EpochtoDate.
	if(!voucherOBJ.voucher_expiration_date.equals(""))expiry.setText(EpochtoDate(voucherOBJ.voucher_expiration_date));else expiryDate.setVisibility(View.GONE);
	if(!voucherOBJ.serial_number.equals(""))codeView.setText(voucherOBJ.serial_number);else codeLLT.setVisibility(View.GONE);
	// For example, price "12.50" shows as "£12.50".
	if(!voucherOBJ.price.equals(""))cost.setText("£"+voucherOBJ.price);else costLLT.setVisibility(View.GONE);
	// This is the same "not redeemed" test as the redeem button. A redeemed voucher shows its date
	// and time from redemption_date.
	if(voucherOBJ.redemption_date.equals("") && !voucherOBJ.redeem.equals("1")){
		red_dateLLT.setVisibility(View.GONE);
	 	red_timeLLT.setVisibility(View.GONE);
	}else{
		date.setText(EpochtoDate(voucherOBJ.redemption_date));
		time.setText(EpochtoTime(voucherOBJ.redemption_date));
		red_dateLLT.setVisibility(View.VISIBLE);
		red_timeLLT.setVisibility(View.VISIBLE);
	}
	if(!voucherOBJ.notes.equals("")){
		notesView.setText(voucherOBJ.notes);
		notesLLT.setVisibility(View.VISIBLE);
	}else{
		notesLLT.setVisibility(View.GONE);
	}
	if(voucherOBJ.redemption_date.equals("") && !voucherOBJ.redeem.equals("1")){
		status.setText("Not used");
		status.setTextColor(thisContext.getResources().getColor(R.color.themeGreen));
	} else{
		status.setText("Used");
		status.setTextColor(thisContext.getResources().getColor(R.color.textRed));
	}
	// For example, position "2" and a count of 5 for the "id" extra and this purchaser show "2 of
	// 5".
	detail.setText(voucherOBJ.position+" of "+DBFunctions.getVoucherCount(((VoucherDetailActivity) thisContext).getIntent().getExtras().getString("id"), voucherOBJ.purchaser));
	
	// The literal text "null" counts as no label, just like an empty string.
	if(voucherOBJ.label.equals("null") || voucherOBJ.label.equals("")){
		labelLLT.setVisibility(View.GONE);
		}else label.setText(voucherOBJ.label);
	
}

/**
 * Runs the online redeem off the main thread. The server voucher is kept in the result field
 * because doInBackground returns null.
 */
private class RedeemVoucher extends AsyncTask<String, Void,String> {
	ProgressDialog dialog;
	String voucher_id;
	VoucherModel result;
	@Override
	public String doInBackground(String... params) {
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("timestamp", params[0]));
			pairs.add(new BasicNameValuePair("user", params[1]));
			pairs.add(new BasicNameValuePair("signature", params[2]));
			pairs.add(new BasicNameValuePair("voucher_id", params[3]));
			voucher_id = params[3];
			// onPostExecute puts the server result in the shared voucherOBJ unless the call failed.
			result = WebFunction.redeemVoucher(pairs);
			
		return null;
	}
	
	@Override
	public void onPreExecute() {
		// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
		// dismisses it.
		dialog = ProgressDialog.show(thisContext, "", "Processing...");
		dialog.setCancelable(false);

	}
	@Override
	public void onPostExecute(String string) {
		dialog.dismiss();
		// A failed call gives no voucher id; then voucherOBJ and the local row are left alone, but
		// "updateOBJ" is still broadcast below.
		if(result!=null && !result.id.equals(""))voucherOBJ = result; else result = null;
		if(result!=null){
			// The server voucher may have no position, so it falls back to the "poistion" intent
			// extra.
			if(voucherOBJ.position.equals(""))voucherOBJ.position = ((VoucherDetailActivity) thisContext).getIntent().getExtras().getString("poistion");
		loadData();
		ContentValues data = new ContentValues();
		// Writes the returned redemption date and notes to the local row with synced "1", so the
		// sync item will not collect it.
		data.put("redemption_data", voucherOBJ.redemption_date);
		data.put("notes", voucherOBJ.notes);
		data.put("synced", "1");
		data.put("redeem", "1");
		// voucher_id must be numeric text; getData builds its SQL from this int.
		int id = Integer.parseInt(voucher_id);
		Cursor cursor = getData(id, "vouchers");
		boolean isRowExist = cursor != null & cursor.getCount() > 0;
		// Only an existing row is updated. A voucher with no local row is left unchanged.
		if (isRowExist) {
			MyApplication.db.update("vouchers", data, "id=?", new String[] { Long.toString(id) });
			}
			// The cursor is closed whether or not a row matched.
			if(cursor!=null)cursor.close();
		}

		Intent intent = new Intent("updateOBJ");
		LocalBroadcastManager.getInstance(thisContext).sendBroadcast(intent);
		// The deal's products refresh only after a successful redeem, while "updateOBJ" above is
		// sent in every case.
		if(result!=null){
			Global.updateProduct(((VoucherDetailActivity) thisContext).deal_id);
			Intent intents = new Intent("updateProductList");
			LocalBroadcastManager.getInstance(thisContext).sendBroadcast(intents);	
		}
	}
}
/**
 * Stores the current time in seconds as the redemption value with synced "0" and redeem "1". The
 * sync menu item collects exactly that state.
 */
public void redeemVoucherOffline(String voucher_id){
	if(voucherOBJ!=null){
	long unixTime = System.currentTimeMillis() / 1000L;
	ContentValues data = new ContentValues();
	data.put("redemption_data", unixTime+"");
	data.put("synced", "0");
	data.put("redeem", "1");
	int id = Integer.parseInt(voucherOBJ.id);
	Cursor cursor = getData(id, "vouchers");
	boolean isRowExist = cursor != null & cursor.getCount() > 0;
	if (isRowExist) {
		MyApplication.db.update("vouchers", data, "id=?", new String[] { Long.toString(id) });
		}
	if(cursor!=null)cursor.close();
	}
	String id = voucherOBJ.id;
	// Reloads from the database, so the screen shows the stored row. The same position fallback
	// and broadcasts as the online path follow.
	voucherOBJ = DBFunctions.getVoucherOBJ(id);
	if(voucherOBJ.position.equals(""))voucherOBJ.position = getActivity().getIntent().getExtras().getString("poistion");
	loadData();
	Intent intent = new Intent("updateOBJ");
	LocalBroadcastManager.getInstance(thisContext).sendBroadcast(intent);
	Global.updateProduct(((VoucherDetailActivity) thisContext).deal_id);
	Intent intents = new Intent("updateProductList");
	LocalBroadcastManager.getInstance(thisContext).sendBroadcast(intents);	
}
/**
 * Returns a cursor over the rows with this id in the named table; the caller must close it.
 */
private Cursor getData(int _id,String tableName){
	String query = "SELECT * FROM "+tableName+" where id = "+_id+" ";
	Cursor isRowExistCursor = MyApplication.db.rawQuery(query, null);
	return isRowExistCursor;
}
/**
 * Converts epoch seconds to milliseconds. Non-numeric input, including "", is caught and the
 * current time is formatted instead. For example, "86400" gives "02 January, 1970" in UTC. Output
 * uses the device's default zone and locale.
 */
public String EpochtoDate(String epochString){
	Date expiry = new Date();
	try {
		long epoch = Long.parseLong(epochString);
		expiry = new Date(epoch * 1000);
	} catch(Exception e) {
	    e.printStackTrace();           
	}
	
	Calendar calendar = Calendar.getInstance();
    calendar.setTime(expiry);
	DateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy");
	return dateFormat.format(calendar.getTime()); 
}
/**
 * Uses the same parsing and current-time fallback but formats 24-hour "HH:mm". For example, "3600"
 * gives "01:00" in UTC.
 */
public String EpochtoTime(String epochString){
	Date expiry = new Date();
	try {
		long epoch = Long.parseLong(epochString);
		expiry = new Date(epoch * 1000);
	} catch(Exception e) {
	    e.printStackTrace();           
	}
	
	Calendar calendar = Calendar.getInstance();
    calendar.setTime(expiry);
	DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	return dateFormat.format(calendar.getTime()); 
}
}

}
