/*
 * Shows the error text passed in the "MSG" extra by ReadActivity and closes itself when its single
 * button is pressed; the back key does nothing, so that button is the only way out.
 */
package jp.norroza.keyboardwedgebluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setListeners();
        dispMsg();
    }

    @Override
    public void onBackPressed() {

    }

    private void setListeners(){
        Button btn01 = findViewById(R.id.button999);
        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dispMsg(){
        Intent inTnt = getIntent();
        // A missing extra gives null here, which the TextView shows as empty text.
        String errMsg = inTnt.getStringExtra("MSG");
        ((TextView) findViewById(R.id.textView999)).setText(errMsg);
    }
}
