/*
 * Lets the user edit the Bluetooth address and return it to MainActivity. The field starts with
 * the "BDADR" extra. The OK button upper-cases and validates the text, returning it with RESULT_OK
 * only when it is valid, while the cancel button returns RESULT_CANCELED. Typing hides the error
 * label, and the back key is ignored, so one of the two buttons must be used to leave.
 */
package jp.norroza.keyboardwedgebluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SetBluetoothAdoressActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_bluetooth_adoress);
        dispBdAdr();
        setListeners();
    }

    @Override
    public void onBackPressed() {

    }

    private void setListeners(){
        Button btn01 = findViewById(R.id.button201);
        Button btn02 = findViewById(R.id.button202);
        EditText et01 = findViewById(R.id.editText201);

        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAdr()){
                    EditText et02 = findViewById(R.id.editText201);
                    Intent intent = new Intent();
                    // checkAdr already replaced the field with upper-cased text, so the returned
                    // value is upper case.
                    intent.putExtra("BDADR",et02.getText().toString());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        et01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing the message before each edit means a shown error lasts only until the
                // user changes the text.
                dispErrMsg(false,"");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Checks in order for empty, length not 12, then any character outside 0-9/A-F, and shows the
     * first failing message. For example, "0011aabbcc" has 10 characters and fails on length,
     * while "0011223344aa" becomes "0011223344AA" and passes. The field is overwritten with the
     * upper-cased text even when a check fails.
     */
    private boolean checkAdr(){
        boolean rc = true;
        EditText et200 = findViewById(R.id.editText201);

        String strAddr = et200.getText().toString();
        dispDebugLog("checkAdr","1");
        String strAddr2 = strAddr.toUpperCase();//大文字へ
        dispDebugLog("checkAdr","2");
        dispDebugLog("checkAdr","21");
        // Setting the text fires the watcher, which hides the error label, so any error message
        // has to be shown after this line.
        et200.setText(strAddr2);
        dispDebugLog("checkAdr","22");
        if (strAddr2.equals("")){
            dispDebugLog("checkAdr","31");
            dispErrMsg(true, "未入力です!");
            dispDebugLog("checkAdr","32");
            rc = false;

        }else if(strAddr2.length() != 12){
            dispDebugLog("checkAdr","41");
            dispErrMsg(true, "桁数不足です!!");
            dispDebugLog("checkAdr","42");
            rc = false;

        }else if(!af09(strAddr2)){
            dispDebugLog("checkAdr","51");
            dispErrMsg(true, "入力文字が誤りです[0-9、A-F以外]!!");
            dispDebugLog("checkAdr","52");
            rc = false;
        }else{
            dispDebugLog("checkAdr","6");
        }
        return rc;
    }

    /**
     * Reads exactly 12 characters, so callers must check the length first. It tests every position
     * rather than stopping at the first bad one.
     */
    private boolean af09(String narrowStr){
        boolean rc = true;
        String c;
        for(int i = 0;i < 12;i ++){
            dispDebugLog("af09","=>"+i);
            c = narrowStr.substring(i , i + 1);
            dispDebugLog("af09","c=>"+c);
            if ("0123456789ABCDEF".indexOf(c) == -1){
                dispDebugLog("af09","見つからない");
                rc =false;
            }
        }
        return rc;
    }

    private void dispBdAdr (){
        Intent inTnt = getIntent();
        String strAddr =  inTnt.getStringExtra("BDADR");
        ((EditText) findViewById(R.id.editText201)).setText(strAddr);
    }

    private void dispErrMsg(boolean dspFlg, String msg) {
        TextView tv = findViewById(R.id.textView203);
        tv.setText(msg);
        if (dspFlg) {
            tv.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.INVISIBLE);
        }
    }

    private void dispDebugLog(String title,String msg){
    }
}
