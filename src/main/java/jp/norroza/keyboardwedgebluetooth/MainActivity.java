/*
 * Home screen that keeps the Bluetooth address and launches the other screens. On creation it
 * loads the address from the private file "setval.txt", wires the buttons, then enables the read
 * button only when an address is present. The address screen is started for result with request
 * code 102, and a non-empty returned address replaces bdAdr, refreshes the button state and is
 * written back to the file. The read screen gets the current address in the "BDADR" extra. The
 * back key is ignored, and a dedicated button finishes the activity.
 */
package jp.norroza.keyboardwedgebluetooth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity {
    /**
     * Address as typed, without separators; empty means none is set, which disables the read
     * button. It is shared by readSetting, onActivityResult, setErrAndBtn, writeTxtFile and both
     * launch methods.
     */
    private String bdAdr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // readSetting has to run before setErrAndBtn, because the read button state is decided
        // from bdAdr.
        readSetting();
        setListeners();
        setErrAndBtn();
    }

    @Override
    public void onBackPressed() {

    }

    private void setListeners(){
        Button btn01 = findViewById(R.id.button001);
        Button btn02 = findViewById(R.id.button002);
        Button btn03 = findViewById(R.id.button003);
        Button btn04 = findViewById(R.id.button004);
        Button btn05 = findViewById(R.id.button005);

        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispRead();
            }
        });

        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispSetBluetoothAddress();
            }
        });

        btn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/zxing"));
                startActivity(intent);
            }
        });

        btn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the address screen's request code 102 is handled, and a cancelled result leaves the
        // stored address unchanged.
        switch (requestCode) {
            case 102:
                if (resultCode == RESULT_OK){
                    bdAdr = data.getStringExtra("BDADR");
                    dispDebugLog("onActivityResult ADR:",bdAdr);
                    // Skipping an empty value keeps a blank result from overwriting the saved file
                    // and disabling the read button.
                    if (!bdAdr.equals("")){
                        setErrAndBtn();
                        writeTxtFile();
                    }
                }
                break;
            default:
                dispDebugLog("Main",":onActivityResult default:" + requestCode);
        }
    }


    private void dispRead(){
        Intent intent = new Intent(MainActivity.this, ReadActivity.class);
        intent.putExtra("BDADR", bdAdr);
        startActivity(intent);
    }

    private void dispSetBluetoothAddress(){
        Intent intent = new Intent(MainActivity.this, SetBluetoothAdoressActivity.class);
        intent.putExtra("BDADR", bdAdr);
        startActivityForResult(intent,102);
    }

    private void readSetting() {

        // Only the first line of the file is used, so a missing or empty file leaves bdAdr as the
        // empty string.
        File lookfor=getFileStreamPath("setval.txt");
        if (lookfor.exists()){
            dispDebugLog("ファイル読み込み","ファイル有り");
            try {
                FileInputStream fileIS = openFileInput("setval.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileIS, "UTF-8"));
                String lineBuffer = reader.readLine();
                if (lineBuffer != null){
                    bdAdr = lineBuffer;
                }
                reader.close();
                fileIS.close();
            } catch (IOException e) {
                dispDebugLog("ファイル読み込み","エラー");
                e.printStackTrace();
            }
        }else{
            dispDebugLog("ファイル読み込み", "ファイル無し");
        }
    }

    private void writeTxtFile(){
        dispDebugLog("ファイル書き込み",bdAdr);
        try{

            // MODE_PRIVATE truncates the file, so it holds only the latest address with no line
            // break, which readSetting reads back as one line.
            FileOutputStream out = openFileOutput("setval.txt", MODE_PRIVATE);
            out.write(bdAdr.getBytes());
            out.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * With an empty bdAdr, shows the missing-address message and disables the read button;
     * otherwise hides the message and enables the button. INVISIBLE keeps the layout space of the
     * hidden message.
     */
    private void setErrAndBtn(){
        TextView tv = findViewById(R.id.textView002);
        Button btn = findViewById(R.id.button001);
        if (bdAdr.equals("")){
            tv.setVisibility(View.VISIBLE);
            btn.setEnabled(false);
        }else{
            tv.setVisibility(View.INVISIBLE);
            btn.setEnabled(true);
        }
    }

    private void dispDebugLog(String title,String msg){
        Log.d(title, msg);
    }
}
