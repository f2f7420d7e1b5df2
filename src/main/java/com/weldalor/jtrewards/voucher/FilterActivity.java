/*
 * Shows a screen of check boxes, one per filter title stored for the deal whose id arrives in the
 * launching intent, and lets the user tick any of them. The activity only hosts the nested
 * fragment and closes on Home/Up, while the fragment does the work. Ticked titles are read at
 * start from the shared preference "filter" as a comma-joined string. They are kept in checkList
 * while the user toggles boxes. On Done they are written back and sent in a local "updateList"
 * broadcast, and the screen finishes.
 */
package com.weldalor.jtrewards.voucher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.weldalor.jtrewards.Global;
import com.weldalor.jtrewards.R;

import java.util.ArrayList;

import model.FilterModel;

import parsing.DBFunctions;

// filter screen
public class FilterActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment is added only on a first start; after a re-creation the fragment manager
		// restores the existing one, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter, menu);
		// Returning false keeps the inflated menu from being shown; only the action bar's Up
		// button is used.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// the Home/Up button closes the screen
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * Reassigned for each box built in loadData, so after the loop it holds the last box; the
		 * listeners reach their own box through the buttonView argument instead.
		 */
		CheckBox checkBox;
		LinearLayout filterScreenLLT;
		Context thisContext;
		/**
		 * Filter rows for the deal, copied from DBFunctions.getFilterList; loadData builds one
		 * check box per entry.
		 */
		ArrayList<FilterModel> filterList = new ArrayList<FilterModel>();
		/**
		 * Titles currently ticked, in the order they were ticked; this list is what Done saves and
		 * broadcasts.
		 */
		ArrayList<String> checkList = new ArrayList<String>();
		String id="";
		public PlaceholderFragment() {
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			thisContext=this.getActivity();
			// Deal id from the launching intent; getExtras() is used directly, so the intent must
			// carry extras with this key.
			id = getActivity().getIntent().getExtras().getString("id");
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_filter, container, false);
			String filters = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("filter", "");
			// An empty string means nothing was saved, and split would otherwise give one empty
			// title; for example "Red,Blue" becomes ["Red","Blue"].
			if(!filters.equals("")){
				String[] filter = filters.split(",");
				for(int i=0;i<filter.length;i++){
					checkList.add(filter[i]);
				}
			}
			filterScreenLLT=(LinearLayout)rootView.findViewById(R.id.filterScreenLLT);

				// getFilterList returns null when the deal has no filter rows, so null and empty
				// both lead to the toast; each call runs its own query.
				if(DBFunctions.getFilterList(id)!=null&&DBFunctions.getFilterList(id).size()>0){
					filterList.clear();
					filterList.addAll(DBFunctions.getFilterList(id));
					loadData();
				}
			else{
				Global.Toast("No Filter options for this Product.",thisContext);
			}
			Button doneButton=(Button)rootView.findViewById(R.id.doneButton);
			doneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// isAdded guards the getActivity() calls below, which return null once the
					// fragment is detached.
					if(isAdded()){
						String filter = "";
						// Joins ticked titles with commas, the reverse of the split above:
						// ["Red","Blue"] gives "Red,Blue"; with none ticked the saved value is "",
						// which reloads as an empty list.
						if(checkList.size()>0){
							for(int i =0;i<checkList.size();i++){
								if(i==0){
									filter=checkList.get(i);
								}else{
									filter+=","+checkList.get(i);
								}
							}
						}	
						
						getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("filter", filter).commit();
						// Receivers of "updateList" get the ticked titles in the "checkList"
						// extra, and the activity closes after sending.
						Intent i = new Intent("updateList");
						i.putStringArrayListExtra("checkList",checkList);
						LocalBroadcastManager.getInstance(thisContext).sendBroadcast(i);
						getActivity().finish();
					}
				}
			});
			return rootView;
		}
		public void loadData(){
			int version = Build.VERSION.SDK_INT;
			for(int i=0;i<filterList.size();i++){
				if(isAdded()){
				checkBox=new CheckBox(thisContext);
				LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int margin = Global.convertToDp(10, thisContext);
				// The first box gets only a left margin; later ones also get a top margin of the
				// same size to space the column.
				if(i==0){
					btnParams.setMargins(margin,  0, 0, 0);
				}else{
					btnParams.setMargins(margin,  margin, 0, 0);
				}
				checkBox.setLayoutParams(btnParams);
				checkBox.setText(filterList.get(i).title);
				// Pre-ticks a box whose title was saved earlier.
				for(int j=0;j<checkList.size();j++){
					if(checkBox.getText().equals(checkList.get(j))){
						checkBox.setChecked(true);
					}
				}
				int padding = Global.convertToDp(10, thisContext); 
				checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.custom_design_checkbox));
		        checkBox.setTextColor(getResources().getColor(R.color.textBlue));
		       
				// From API 17 on, the left padding is set outright; on older versions the extra
				// space is added to the box's existing left padding instead of replacing it.
				if(version>=Build.VERSION_CODES.JELLY_BEAN_MR1){

				    checkBox.setPadding(padding, 0, 0, 0);

				}else{
					
				    checkBox.setPadding(checkBox.getPaddingLeft()+padding, 0, 0, 0);

				}
		        filterScreenLLT.addView(checkBox);

				// The listener is set after setChecked, so pre-ticking does not fire it; the title
				// is already in checkList in that case.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							// The contains checks keep each title in checkList at most once and
							// skip removing a title that is not there.
							if(!checkList.contains(buttonView.getText())){
								checkList.add(buttonView.getText().toString());
							}
						}else{
							if(checkList.contains(buttonView.getText())){
								checkList.remove(buttonView.getText().toString());
							}
						}
					}
				});
				}
			}
		}
	}
}
