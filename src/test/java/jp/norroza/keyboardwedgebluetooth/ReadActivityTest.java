/*
 * Drives ReadActivity against Robolectric's shadow Bluetooth adapter and socket. Each test opens
 * the read screen through MainActivity's Read button, connects with button103, and scans by
 * playing out the ZxingScanActivity round trip. It then checks which bytes reached the socket.
 * Each successful scan sends the code as one line and lowers a remaining-send count that starts at
 * 500 and is kept as text in sct.b. Failures such as Bluetooth being off or a failed connect are
 * expected to start ErrorActivity with a message in the MSG extra.
 */
package jp.norroza.keyboardwedgebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
    /**
     * This is the same address as the colon form passed to getRemoteDevice in socket();
     * MainActivity hands it on as the BDADR extra.
     */
    private static final String ADDRESS = "00A0C914C8AB";

    /**
     * Kept so a test can carry the lifecycle on to destroy.
     */
    private ActivityController<ReadActivity> controller;

    @Before
    public void bluetoothOn() {
        // Runs before every test; errorsOpenTheErrorScreen switches the adapter off again for its
        // first half.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The socket the app made for the paired computer; the shadow hands out the same one. */
    private static BluetoothSocket socket() throws Exception {
        // The UUID is the well-known Serial Port Profile id, so the socket is an RFCOMM serial
        // link.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:A0:C9:14:C8:AB")
                .createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    /** Opens the read screen as MainActivity's Read button does, with the address set. */
    private ReadActivity open() throws Exception {
        // The address is written first because without setval.txt the Read button is disabled.
        writeFile("setval.txt", ADDRESS);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.button001).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ADDRESS, intent.getStringExtra("BDADR"));
        // By the time setup returns, the adapter check and the reading of sct.b have already
        // happened.
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        return controller.get();
    }

    private static String remaining(ReadActivity read) {
        return ((TextView) read.findViewById(R.id.textView102)).getText().toString();
    }

    /**
     * Presses Scan and plays the system: starts ZxingScanActivity, hands it the Intent that
     * CaptureActivity would return (no scan when code is null), and hands its result back.
     */
    private static void scan(ReadActivity read, String code) {
        read.findViewById(R.id.button102).performClick();
        // button101 and button102 are hidden while a scan is pending and are shown again once its
        // result is delivered.
        assertEquals(View.INVISIBLE, read.findViewById(R.id.button101).getVisibility());
        assertEquals(View.INVISIBLE, read.findViewById(R.id.button102).getVisibility());
        ShadowActivity.IntentForResult toScan = shadowOf(read).getNextStartedActivityForResult();
        assertEquals(100, toScan.requestCode);
        ZxingScanActivity scanner =
                Robolectric.buildActivity(ZxingScanActivity.class, toScan.intent).setup().get();
        ShadowActivity.IntentForResult capture =
                shadowOf(scanner).getNextStartedActivityForResult();
        // ZxingScanActivity starts CaptureActivity with the integrator's request code and a
        // prompt, then finishes with the result it gets back.
        assertEquals(IntentIntegrator.REQUEST_CODE, capture.requestCode);
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("画面の読取範囲内に写すとスキャンします",
                capture.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        if (code == null) {
            // A cancelled capture carries no Intent.
            shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK,
                    new Intent().putExtra(Intents.Scan.RESULT, code));
        }
        assertTrue(scanner.isFinishing());
        // The scanner's result code and Intent are passed on unchanged, so ReadActivity sees
        // exactly what ZxingScanActivity set.
        shadowOf(read).receiveResult(toScan.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        assertEquals(View.VISIBLE, read.findViewById(R.id.button101).getVisibility());
        assertEquals(View.VISIBLE, read.findViewById(R.id.button102).getVisibility());
    }

    private static String sent() throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Each call reads all available bytes, so it returns only what was written since the
        // previous call and leaves the sink empty.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // The bytes are decoded as Shift_JIS, the encoding these assertions assume for what
        // ReadActivity writes.
        return new String(bytes, "SJIS");
    }

    private static String savedCount() throws Exception {
        return new String(Files.readAllBytes(
                RuntimeEnvironment.getApplication().getFileStreamPath("sct.b").toPath()));
    }

    @Test
    public void openAndConnect() throws Exception {
        ReadActivity read = open();
        // With no sct.b present, 500 sends remain, and Scan stays hidden until a connection is
        // made.
        assertEquals("残り 500 送信", remaining(read));
        assertEquals(View.INVISIBLE, read.findViewById(R.id.button102).getVisibility());
        read.findViewById(R.id.button103).performClick();
        assertTrue(socket().isConnected());
        assertEquals(View.VISIBLE, read.findViewById(R.id.button102).getVisibility());
        assertEquals(View.INVISIBLE, read.findViewById(R.id.button103).getVisibility());
    }

    @Test
    public void scansAreSentAsLinesAndCounted() throws Exception {
        ReadActivity read = open();
        read.findViewById(R.id.button103).performClick();
        scan(read, "ABC123");
        // Each scan is sent followed by a newline, and the count drops by one both on screen and
        // in sct.b.
        assertEquals("ABC123\n", sent());
        assertEquals("残り 499 送信", remaining(read));
        assertEquals("499", savedCount());

        // The tab and the accented é each arrive as a single space, so the socket receives A,
        // space, B, space, then a newline.
        scan(read, "A\tBé");
        assertEquals("A B \n", sent());
        // A cancelled scan sends nothing, so the count stays at 498 after the two sends.
        scan(read, null);
        assertEquals("", sent());
        assertEquals("残り 498 送信", remaining(read));
    }

    @Test
    public void theSendLimitHolds() throws Exception {
        // With zero left, the scan still completes, but nothing is written and the count stays at
        // zero instead of going negative.
        writeFile("sct.b", "0");
        ReadActivity read = open();
        read.findViewById(R.id.button103).performClick();
        scan(read, "ABC123");
        assertEquals("", sent());
        assertEquals("残り 0 送信", remaining(read));
        assertEquals("0", savedCount());

        // An empty or non-numeric sct.b counts as no sends left, unlike a missing file, which
        // gives 500.
        writeFile("sct.b", "");
        assertEquals("残り 0 送信", remaining(open()));
        writeFile("sct.b", "many");
        assertEquals("残り 0 送信", remaining(open()));
    }

    @Test
    public void errorsOpenTheErrorScreen() throws Exception {
        // With the adapter off, opening starts ErrorActivity, then asks the system to enable
        // Bluetooth, and the read screen finishes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ReadActivity off = open();
        Intent error = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Bluetuuthが利用できませんでした!", error.getStringExtra("MSG"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(off).getNextStartedActivityForResult().intent.getAction());
        assertTrue(off.isFinishing());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReadActivity read = open();
        // Closing the shadow socket first makes the connect on button103 fail.
        socket().close();
        read.findViewById(R.id.button103).performClick();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        // Here the error screen is started without asking for a result, and the connect button
        // stays visible.
        error = shadowOf(read).getNextStartedActivity();
        assertEquals("接続失敗!", error.getStringExtra("MSG"));
        assertEquals(View.VISIBLE, read.findViewById(R.id.button103).getVisibility());

        // ErrorActivity shows the MSG text, ignores Back and finishes on button999.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals("接続失敗!",
                ((TextView) screen.findViewById(R.id.textView999)).getText().toString());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.button999).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheReadScreenAndItsSocket() throws Exception {
        ReadActivity read = open();
        read.findViewById(R.id.button103).performClick();
        // Back is ignored; button101 closes the screen.
        read.onBackPressed();
        assertFalse(read.isFinishing());
        read.findViewById(R.id.button101).performClick();
        assertTrue(read.isFinishing());
        // The socket is closed once the activity is destroyed.
        controller.destroy();
        assertFalse(socket().isConnected());
    }
}
