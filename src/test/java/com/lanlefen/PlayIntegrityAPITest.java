package com.lanlefen;

import static org.junit.Assert.assertEquals;

import com.dorbeno.comfy.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityAPITest {

    @Test
    public void checkAppVerificationWithoutPlayServicesFails() {
        CordovaHost host = new CordovaHost();
        // The arguments go as JSON array text; the single entry is the nonce.
        String call = host.exec("PlayIntegrityAPI", "checkAppVerification", "[\"nonce\"]");
        // The test environment has no Play services, so the first result must be this error rather
        // than a verdict.
        assertEquals("ERROR", host.results(call).get(0).status());
        assertEquals("PLAY_SERVICES_NOT_FOUND", host.results(call).get(0).message());
    }
}
