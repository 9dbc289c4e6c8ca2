package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorbeno.comfy.CordovaHost;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class BeaconPacketParserTest {
    private static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    @Test
    public void readsTheIBeaconFrame() {
        Map<String, Object> frame = BeaconPacketParser.parseAdvertisement(CordovaHost.iBeaconRecord(BEACON, 100, 40000));
        assertEquals("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", frame.get("kPTRUuidKey"));
        // Major and minor come back as shorts.
        assertEquals((short) 100, frame.get("kPTRMajorKey"));
        // 40000 does not fit a short, so it reads back as 40000 − 65536 = −25536.
        assertEquals((short) 40000, frame.get("kPTRMinorKey"));
        assertEquals("-59", frame.get("kPTRTxPowerKey"));
    }

    @Test
    public void aRecordCutShortIsNoIBeacon() {
        // Cut to 29 bytes, the record is too short and parses to null.
        assertNull(BeaconPacketParser.parseAdvertisement(Arrays.copyOf(CordovaHost.iBeaconRecord(BEACON, 100, 1), 29)));
    }

    @Test
    public void anotherMakersDataIsNoIBeacon() {
        byte[] record = CordovaHost.iBeaconRecord(BEACON, 100, 1);
        // With byte 5 altered, the record no longer matches and parses to null.
        record[5] = 0x59;
        assertNull(BeaconPacketParser.parseAdvertisement(record));
    }
}
