package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the camera scanner, which is a device and is not rebuilt here. It shows the scan
 * screen; the camera's part, the text of the code in front of it, is supplied by a run or test
 * through codeInView. takepicture returns it as "SCAN_RESULT" with the flash state as "Flash";
 * Back cancels.
 */
public class ZBarScannerActivity extends Activity {
    public static String codeInView = "";
    boolean flash;
    ImageView flashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_view);
        flash = getIntent().getBooleanExtra("isFlash", false);
        flashView = (ImageView) findViewById(R.id.flashONOff);
        showFlash();
        flashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flash = !flash;
                showFlash();
            }
        });
        findViewById(R.id.takepicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", codeInView);
                data.putExtra("Flash", flash);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    void showFlash() {
        flashView.setImageResource(flash ? R.drawable.flash_on : R.drawable.flash_off);
    }
}
