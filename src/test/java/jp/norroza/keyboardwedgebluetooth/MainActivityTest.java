/*
 * Drives MainActivity and SetBluetoothAdoressActivity under Robolectric, checking that the address
 * saved in setval.txt decides whether the notice textView002 shows and whether the Read button
 * button001 is enabled. openAddressScreen clicks button002, then builds the address screen from
 * the Intent that MainActivity started for a result. The test delivers that screen's result back
 * to MainActivity by hand with receiveResult, playing the part of the system.
 */
package jp.norroza.keyboardwedgebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setupActivity runs create, start and resume, so each call gives a new instance that reads
     * setval.txt again.
     */
    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsWhetherAnAddressIsSet() throws Exception {
        // No setval.txt has been written yet, so the notice shows and Read is disabled.
        MainActivity noAddress = start();
        assertEquals(View.VISIBLE, noAddress.findViewById(R.id.textView002).getVisibility());
        assertFalse(noAddress.findViewById(R.id.button001).isEnabled());

        // The file goes into the app's private files directory. Only the second start sees it,
        // because the first instance has already read its state.
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("setval.txt", Context.MODE_PRIVATE)) {
            out.write("00A0C914C8AB".getBytes());
        }
        MainActivity withAddress = start();
        assertEquals(View.INVISIBLE, withAddress.findViewById(R.id.textView002).getVisibility());
        assertTrue(withAddress.findViewById(R.id.button001).isEnabled());
    }

    /**
     * Holds the last for-result launch so its Intent can be passed back to receiveResult with the
     * screen's result.
     */
    private ShadowActivity.IntentForResult started;

    /** Plays the system: opens the address screen with the Intent MainActivity started. */
    private SetBluetoothAdoressActivity openAddressScreen(MainActivity main) {
        main.findViewById(R.id.button002).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        return Robolectric.buildActivity(SetBluetoothAdoressActivity.class, started.intent)
                .setup().get();
    }

    private static String savedAddress() throws Exception {
        return new String(Files.readAllBytes(RuntimeEnvironment.getApplication()
                .getFileStreamPath("setval.txt").toPath()));
    }

    @Test
    public void setAddressIsKeptAndCancelChangesNothing() throws Exception {
        MainActivity main = start();
        SetBluetoothAdoressActivity set = openAddressScreen(main);
        EditText field = set.findViewById(R.id.editText201);
        assertEquals("", field.getText().toString());
        // Lowercase input is accepted; it comes back uppercased, both in the BDADR extra and in
        // setval.txt.
        field.setText("00a0c914c8ab");
        set.findViewById(R.id.button201).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        Intent result = shadowOf(set).getResultIntent();
        assertEquals("00A0C914C8AB", result.getStringExtra("BDADR"));
        // Delivering RESULT_OK makes MainActivity save the address and update its screen straight
        // away, with no restart.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textView002).getVisibility());
        assertTrue(main.findViewById(R.id.button001).isEnabled());
        assertEquals("00A0C914C8AB", savedAddress());
        assertTrue(start().findViewById(R.id.button001).isEnabled());

        set = openAddressScreen(main);
        field = set.findViewById(R.id.editText201);
        // When the screen is reopened, the field is prefilled with the saved address.
        assertEquals("00A0C914C8AB", field.getText().toString());
        field.setText("112233445566");
        // button202 cancels, so the edited text is dropped and setval.txt keeps the earlier
        // address.
        set.findViewById(R.id.button202).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED,
                shadowOf(set).getResultIntent());
        assertEquals("00A0C914C8AB", savedAddress());
    }

    @Test
    public void invalidAddressesShowTheirMessageUntilTheNextEdit() {
        SetBluetoothAdoressActivity set = openAddressScreen(start());
        EditText field = set.findViewById(R.id.editText201);
        TextView message = set.findViewById(R.id.textView203);
        // Each row pairs an input with the message it should produce: an empty field, ten hex
        // digits where twelve are needed, and twelve characters including the non-hex G.
        String[][] cases = {
                {"", "未入力です!"},
                {"00a0c914c8", "桁数不足です!!"},
                {"00A0C914C8AG", "入力文字が誤りです[0-9、A-F以外]!!"},
        };
        for (String[] c : cases) {
            field.setText(c[0]);
            set.findViewById(R.id.button201).performClick();
            assertEquals(c[1], message.getText().toString());
            assertEquals(View.VISIBLE, message.getVisibility());
            // A rejected address leaves the screen open and sets no result Intent.
            assertFalse(set.isFinishing());
            assertNull(shadowOf(set).getResultIntent());
        }
        // Any edit hides the message again; here the edit appends a single character.
        field.append("0");
        assertEquals(View.INVISIBLE, message.getVisibility());
    }

    @Test
    public void linksOpenTheBrowserExitClosesAndBackIsIgnored() {
        MainActivity main = start();
        // button004 and button005 each start an ACTION_VIEW Intent for a web page rather than one
        // of the app's screens.
        main.findViewById(R.id.button004).performClick();
        Intent zxing = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, zxing.getAction());
        assertEquals("https://github.com/zxing", zxing.getDataString());
        main.findViewById(R.id.button005).performClick();
        Intent vendor = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals("http://www.vendor.example/", vendor.getDataString());

        // Back is ignored on both screens; only button003 finishes MainActivity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        SetBluetoothAdoressActivity set = openAddressScreen(main);
        set.onBackPressed();
        assertFalse(set.isFinishing());

        main.findViewById(R.id.button003).performClick();
        assertTrue(main.isFinishing());
    }
}
