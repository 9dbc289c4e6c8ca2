package com.brabevel.core.interaction.ble;

import static org.junit.Assert.assertEquals;

import com.brabevel.core.configuration.InteractionManagerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The thresholds: cycles in a row without a result or a successful start, reset by one. */
public class BluetoothSanityCoordinatorTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Only the two threshold arguments vary; bad-state and restored events are recorded in order.
     */
    private BluetoothSanityCoordinator coordinator(int scannerThreshold, int advertiserThreshold) {
        BluetoothSanityCoordinator coordinator = new BluetoothSanityCoordinator(new InteractionManagerConfiguration("b", "i", "a", "d", "r",
                10f, 20f, scannerThreshold, 3, 3, 10f, 20f, advertiserThreshold, true));
        coordinator.addListener(new BluetoothSanityCoordinator.Listener() {
            public void onBluetoothEnteredBadState() { events.add("bad"); }
            public void onBluetoothBadStateRestored() { events.add("restored"); }
            public void onBluetoothDisabled() { }
            public void onBluetoothEnabled() { }
        });
        return coordinator;
    }

    /**
     * One scan cycle, with or without a result in it.
     */
    private void scanCycle(BluetoothSanityCoordinator coordinator, boolean result) {
        coordinator.onScanStart();
        if (result) coordinator.onScan();
        coordinator.onScanStop();
    }

    @Test
    public void aResultBetweenIdleScanCyclesStartsTheCountAgain() {
        BluetoothSanityCoordinator coordinator = coordinator(2, 2);
        // Threshold 2: the result in the second cycle resets the count, so only two idle cycles in
        // a row trip it.
        scanCycle(coordinator, false);
        scanCycle(coordinator, true);
        scanCycle(coordinator, false);
        assertEquals(List.of(), events);
        scanCycle(coordinator, false);
        assertEquals(List.of("bad"), events);
        // A connection success also restores the bad state.
        coordinator.onConnectionSuccess();
        assertEquals(List.of("bad", "restored"), events);
    }

    @Test
    public void advertiseCyclesWithoutSuccessTripTheAdvertiserThreshold() {
        BluetoothSanityCoordinator coordinator = coordinator(0, 2);
        // Two failing advertise cycles in a row reach threshold 2, and a single "bad" is reported.
        for (int i = 0; i < 2; i++) {
            coordinator.onAdvertiserStart();
            coordinator.onAdvertiseError();
            coordinator.onAdvertiserStop();
            scanCycle(coordinator, false);
        }
        assertEquals(List.of("bad"), events);
        coordinator.onAdvertiseSuccess();
        assertEquals(List.of("bad", "restored"), events);
    }
}
