package jp.norroza.keyboardwedgebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsWhetherAnAddressIsSet() throws Exception {
        MainActivity noAddress = start();
        assertEquals(View.VISIBLE, noAddress.findViewById(R.id.textView002).getVisibility());
        assertFalse(noAddress.findViewById(R.id.button001).isEnabled());

        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("setval.txt", Context.MODE_PRIVATE)) {
            out.write("00A0C914C8AB".getBytes());
        }
        MainActivity withAddress = start();
        assertEquals(View.INVISIBLE, withAddress.findViewById(R.id.textView002).getVisibility());
        assertTrue(withAddress.findViewById(R.id.button001).isEnabled());
    }
}
