/*
 * Binds one checkbox to the boolean "QuickScan" in the "PREFERENCE" preferences, off by default,
 * and saves each change synchronously with commit.
 */
package com.weldalor.jtrewards;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Sets "QuickScan": after a successful scan the scanner opens again at once.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        CheckBox quickScan = (CheckBox) findViewById(R.id.quickScan);
        quickScan.setChecked(sp.getBoolean("QuickScan", false));
        quickScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("QuickScan", isChecked).commit();
            }
        });
    }
}
