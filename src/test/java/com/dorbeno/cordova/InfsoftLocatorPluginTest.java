package com.dorbeno.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dorbeno.comfy.CordovaHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfsoftLocatorPluginTest {

    @Test
    public void streamsFixesOfTheLocationServiceUntilStopped() throws Exception {
        CordovaHost host = new CordovaHost();
        String stream = host.exec("InfsoftLocatorPlugin", "onReceiveLocationData", "[]");
        String init = host.exec("InfsoftLocatorPlugin", "initialize", "[{\"apiKey\":\"key\",\"locationId\":\"42\"}]");
        assertEquals("OK", host.results(init).get(0).status());

        host.location(52.37, 4.89, 5f);
        host.waitFor(1000);
        host.location(52.38, 4.90, 4f);
        assertEquals(2, host.results(stream).size());
        CordovaHost.Result last = host.results(stream).get(1);
        assertTrue(last.result.getKeepCallback());
        JSONObject fix = new JSONObject(last.message());
        assertEquals(52.38, fix.getDouble("latitude"), 1e-9);
        assertEquals(4.90, fix.getDouble("longitude"), 1e-9);
        assertEquals(4.0, fix.getDouble("accuracyInMeters"), 1e-6);
        assertEquals(0, fix.getInt("level"));

        String get = host.exec("InfsoftLocatorPlugin", "getLocation", "[]");
        assertEquals(52.38, new JSONObject(host.results(get).get(0).message()).getDouble("latitude"), 1e-9);

        host.exec("InfsoftLocatorPlugin", "stopScan", "[]");
        host.waitFor(1000);
        host.location(52.39, 4.91, 5f);
        assertEquals(2, host.results(stream).size());
    }

    @Test
    public void getLocationBeforeAnyFixAnswersTheInvalidLocation() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("InfsoftLocatorPlugin", "initialize", "[{\"apiKey\":\"key\",\"locationId\":\"7\"}]");
        String get = host.exec("InfsoftLocatorPlugin", "getLocation", "[]");
        assertEquals(0.0, new JSONObject(host.results(get).get(0).message()).getDouble("latitude"), 0);
    }

    @Test
    public void aLocationIdThatIsNotANumberFails() {
        CordovaHost host = new CordovaHost();
        String init = host.exec("InfsoftLocatorPlugin", "initialize", "[{\"apiKey\":\"key\",\"locationId\":\"abc\"}]");
        assertEquals("ERROR", host.results(init).get(0).status());
        String missing = host.exec("InfsoftLocatorPlugin", "initialize", "[{\"apiKey\":\"key\"}]");
        assertEquals("JSON_EXCEPTION", host.results(missing).get(0).status());
    }

    @Test
    public void showDialogShowsTheFixedGreeting() {
        CordovaHost host = new CordovaHost();
        String call = host.exec("InfsoftLocatorPlugin", "showDialog", "[\"ignored\"]");
        assertEquals("OK", host.results(call).get(0).status());
        Dialog dialog = ((LocationDialogFragment) host.activity.getFragmentManager()
                .findFragmentByTag("locationDialog")).getDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("LOCATION:\nHello Comfy...", message.getText().toString());
    }
}
