/*
 * Wraps the ZXing IntentIntegrator: on creation it launches the scanner with a prompt, and when
 * the scanner returns it hands the scanned text to its caller. The text goes back in the
 * "SCANDATA" extra with RESULT_OK, or RESULT_CANCELED is returned when nothing was scanned. This
 * screen only bridges the scanner result into ReadActivity's request 100.
 */
package jp.norroza.keyboardwedgebluetooth;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ZxingScanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing_scan);
        startZxing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        dispDebugLog("ZxingActivity:","onActivityResult入った");
        // parseActivityResult returns null when the request code is not the integrator's own, and
        // a result with null contents means the scan was cancelled.
        IntentResult scanResult =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult == null){
            dispDebugLog("ZxingActivity:","onActivityResult Weird");
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        if (scanResult.getContents() == null) {
            dispDebugLog("CZxingActivity:","onActivityResult Cancelled ");
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            String strScannedCode = scanResult.getContents();
            dispDebugLog("ZxingActivity:","onActivityResult Scanned! " + strScannedCode);
            Intent intent2 = new Intent();
            intent2.putExtra("SCANDATA", strScannedCode);
            setResult(RESULT_OK, intent2);
            finish();
        }
    }

    private void startZxing(){
        IntentIntegrator integrator = new IntentIntegrator(ZxingScanActivity.this);
        integrator.setPrompt("画面の読取範囲内に写すとスキャンします");
        integrator.initiateScan();
    }

    private void dispDebugLog(String title,String msg){
    }
}
