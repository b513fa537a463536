/*
 * Sends scanned barcode text to a remote Bluetooth device over an RFCOMM socket. onCreate reads
 * the address from the intent, loads the remaining send count, checks that the adapter is on and
 * builds the socket, and a failure in either step opens ErrorActivity and finishes. sendSpp writes
 * to mOutput, which exists only after connectSpp has succeeded. Each scan goes through
 * ZxingScanActivity with request code 100, and a returned code is sent only while sendCnt is above
 * zero; the count is then decremented and saved to "sct.b". The socket is closed in onDestroy.
 */
package jp.norroza.keyboardwedgebluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class ReadActivity extends AppCompatActivity {
    private String bdAdr = "";
    /**
     * Remaining sends allowed: loaded from "sct.b" (500 when the file is absent) and reduced by
     * one per sent scan, so this code never takes it below zero.
     */
    private int sendCnt = 0;
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult has no case for it and
     * only logs it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBtSocket;
    private BluetoothDevice mBtDevice;
    private OutputStream mOutput;
    private InputStream mInput;
    private static final String TAG = "BluetoothSample";
    private static final int VIEW_INPUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        // Must run first, because getBD builds the device address from bdAdr.
        getBDAdr();
        sendCnt = readSendCnt();
        dispZan();

        // When Bluetooth is off, initBD starts the enable prompt and returns false, so this screen
        // shows the error and finishes at once.
        if (initBD()){
            dispDebugLog("", "初期化1OK");
            if (getBD()){
                dispDebugLog("", "初期化2OK");
                // Listeners are attached only after both steps succeed, and every failure path
                // calls finish().
                setListeners();
            }else{
                dispDebugLog("", "初期化2エラー");
                dispErrScreen( "Bluetuuth設定失敗!");
                finish();
            }
        }else{
            dispDebugLog("", "初期化1エラー");
            dispErrScreen( "Bluetuuthが利用できませんでした!");
            finish();
        }
    }

    private void setListeners() {
        Button btn2 = findViewById(R.id.button101);//戻る
        Button btn3 = findViewById(R.id.button102);//スキャン
        Button btn4 = findViewById(R.id.button103);//接続

        // A successful connect hides the connect button and shows scan; on failure the connect
        // button stays, so the user can try again.
        btn4.setOnClickListener(new View.OnClickListener() {//接続
            @Override
            public void onClick(View v) {
                if (!connectSpp()){
                    dispDebugLog("", "接続失敗");
                    dispErrScreen( "接続失敗!");
                }else{
                    dispScanBtn();
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {//戻る
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {//スキャン
            @Override
            public void onClick(View v) {
                // Back and scan are hidden while the scanner runs, and onActivityResult shows them
                // again for both outcomes.
                dispScanRetBtn(false);
                Intent intentZxingScanActivity = new Intent(ReadActivity.this, ZxingScanActivity.class);
                startActivityForResult(intentZxingScanActivity, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("InpPersonActivity", "onActivityResult requestCode =>" + requestCode);
        switch (requestCode) {
            case 100:
                dispDebugLog("Zxing戻り", ":onActivityResult ZXing戻り");
                if (resultCode == RESULT_OK){
                    String strCode = data.getStringExtra("SCANDATA");
                    dispDebugLog("SCNAデータ",":onActivityResult ZXing戻り = " + strCode);

                    // At zero the code is dropped unsent, but the buttons are still restored. For
                    // example, with 500 left one scan shows "残り 499 送信" and writes 499 to "sct.b",
                    // so the count survives restarts.
                    if (sendCnt > 0){
                        sendSpp(strCode);

                        sendCnt --;
                        dispZan();
                        writeSendCnt();
                    }
                    dispScanRetBtn(true);
                }else{
                    dispScanRetBtn(true);
                }
                break;
            default:
                dispDebugLog("onActivityResult:","default:" + requestCode);
                break;
        }
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (mBtSocket != null) {
                mBtSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each code goes out as one line: non-ASCII characters become spaces, "\n" is appended, and
     * the text is encoded as Shift_JIS. A write failure opens ErrorActivity but leaves this screen
     * running, and the caller still decrements the count.
     */
    private void sendSpp(String sndStr){
        sndStr = filterNotChar(sndStr) + "\n";
        try{
            mOutput.write(sndStr.getBytes("SJIS"));
        }catch (IOException e){
            dispErrScreen( "送信失敗!");
            e.printStackTrace();
        }
    }

    /**
     * Keeps printable ASCII 0x20–0x7E and replaces every other char unit, including tabs and line
     * breaks, with one space. For example, "AB\té1" becomes "AB  1", so the output length equals
     * the input length, and empty input gives an empty string.
     */
    private String filterNotChar(String oldstr){
        String newstr = "";
        String dupChar;
        String asciiDef = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
        int strlen = oldstr.length() - 1;
        for (int i = 0;i <= strlen;  i++){
            dupChar = oldstr.substring(i,i+1);
            if (asciiDef.indexOf(dupChar) == -1){
                Log.d(">>>", dupChar);
                newstr += " ";
            }else{
                newstr += dupChar;
            }
        }
        return newstr;
    }


    private void dispScanRetBtn(boolean pDisp){
        Button btn2 = findViewById(R.id.button101);
        Button btn3 = findViewById(R.id.button102);
        if (pDisp){
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);

        }else{
            btn2.setVisibility(View.INVISIBLE);
            btn3.setVisibility(View.INVISIBLE);
        }
    }

    private void dispScanBtn(){
        Button btn3 = findViewById(R.id.button102);
        Button btn4 = findViewById(R.id.button103);
        btn3.setVisibility(View.VISIBLE);
        btn4.setVisibility(View.INVISIBLE);
    }

    /**
     * connect() blocks on the UI thread; only after it succeeds do mOutput and mInput hold the
     * socket streams. A failure shows a toast and returns false.
     */
    private boolean connectSpp(){
        dispDebugLog("","接続開始");
        boolean rc = true;
        try {
            mBtSocket.connect();
            mOutput = mBtSocket.getOutputStream();
            mInput = mBtSocket.getInputStream();
        } catch (IOException e) {
            Toast.makeText(getBaseContext(), "Connection failed", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    private boolean initBD() {
        boolean rc = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            rc = false;
        }
        return rc;
    }

    private void getBDAdr(){
        Intent inTnt = getIntent();
        bdAdr =  inTnt.getStringExtra("BDADR");
    }

    private void dispErrScreen(String msg){
        Intent intent = new Intent(ReadActivity.this, ErrorActivity.class);
        intent.putExtra("MSG", msg);
        startActivity(intent);
    }

    /**
     * Turns the 12-character bdAdr into the colon form that getRemoteDevice requires, e.g.
     * "0011223344AA" becomes "00:11:22:33:44:AA". bdAdr needs at least 12 characters, and
     * getRemoteDevice accepts only upper-case hex. Only a failure to create the socket returns
     * false; the socket is not connected here.
     */
    private boolean getBD() {
        boolean rc = true;
        String dupBdAdr;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        dupBdAdr = bdAdr.substring(0,2) + ":";
        dupBdAdr += bdAdr.substring(2,4);
        dupBdAdr += ":";
        dupBdAdr += bdAdr.substring(4,6);
        dupBdAdr += ":";
        dupBdAdr += bdAdr.substring(6,8);
        dupBdAdr += ":";
        dupBdAdr += bdAdr.substring(8,10);
        dupBdAdr += ":";
        dupBdAdr += bdAdr.substring(10,12);
        dispDebugLog("Bluetothアドレス=>",dupBdAdr);
        mBtDevice = mBluetoothAdapter.getRemoteDevice(dupBdAdr);
        try {
            mBtSocket = mBtDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            rc = false;
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Returns 500 when "sct.b" does not exist, otherwise the parsed first line. An empty,
     * unparsable or unreadable file gives 0, which blocks every later send.
     */
    private int readSendCnt() {
        int rtCnt = 0;
        int defCnt = 500;
        File lookfor=getFileStreamPath("sct.b");
        if (lookfor.exists()){
            dispDebugLog("ファイル読み込み","ファイル有り");
            try {
                FileInputStream fileIS = openFileInput("sct.b");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileIS, "UTF-8"));
                String lineBuffer = reader.readLine();
                if (lineBuffer != null){
                    try{
                        rtCnt = Integer.parseInt(lineBuffer);
                    }catch (Exception e){
                    }
                }
                reader.close();
                fileIS.close();
            } catch (IOException e) {
                dispDebugLog("ファイル読み込み","エラー");
                e.printStackTrace();
            }
        }else{
            dispDebugLog("ファイル読み込み", "ファイル無し");
            rtCnt = defCnt;
        }
        return rtCnt;
    }

    private void dispZan(){
        TextView tv = findViewById(R.id.textView102);
        tv.setText("残り " + sendCnt + " 送信");
    }

    /**
     * Overwrites "sct.b" with the count as decimal text and no line break, the format readSendCnt
     * parses.
     */
    private void writeSendCnt(){
        String strCnt = "" + sendCnt;
        dispDebugLog("ファイル書き込み",bdAdr);
        try{

            FileOutputStream out = openFileOutput("sct.b", MODE_PRIVATE);
            out.write(strCnt.getBytes());
            out.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    private void dispDebugLog(String title,String msg){
        Log.d(title, msg);
    }
}
