package com.dalvavia.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.dalvavia.example.Host;
import com.dalvavia.stubs.StandInPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothWorkerTest {
    static final String MAC = "C0:FF:EE:00:00:01";
    /** A device that is never in range: nothing answers a connection to it. */
    static final String ABSENT = "C0:FF:EE:00:00:02";
    static final String SUPPORT = StandInPeripheral.SUPPORT.toString();
    static final String MEASUREMENT = StandInPeripheral.MEASUREMENT_DATA.toString();

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * JUnit makes a new Host for each test, so no message left in the queue reaches a later test.
     */
    final Host host = new Host();
    StandInPeripheral peripheral;
    BluetoothWorker worker;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // Building the peripheral installs it as the connection interceptor for MAC's device, so a
        // connectGatt to MAC is answered by it.
        peripheral = new StandInPeripheral(MAC, StandInPeripheral.SUPPORT);
    }

    @After
    public void tearDown() throws InterruptedException {
        // worker stays null when a test fails before building one.
        if (worker != null) {
            worker.onDestroy();
        }
        assertWorkerThreadsEnd();
    }

    /** Every worker's thread ends once its destroy step has run. */
    static void assertWorkerThreadsEnd() throws InterruptedException {
        // Threads are matched by the name BluetoothWorker, so this covers every worker's thread,
        // not only the last one's. Each gets five seconds to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BluetoothWorker")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** The host's start: a worker that watches the adapter, resumed and scanning. */
    void start() {
        worker = new BluetoothWorker(app, host);
        worker.DalvaViaStartBluetooth();
        worker.onResume();
        worker.StartScanning();
        // Runs what starting queued, so the scanner holds the worker's scan before a test inspects
        // it.
        settle();
    }

    void connect() throws InterruptedException {
        assertTrue(worker.ConnectPeripheral(MAC));
        settle();
        // The message must carry the MAC alone. connectReportsConnectedOnceTheFifoIsReady shows
        // that notifications on the fifo are already on by then.
        assertEquals(MAC, host.await("OnPeripheralConnected"));
    }

    /** Runs what is due on the main looper, then on every worker's thread. */
    static void settle() {
        // The main looper runs first, then every other looper whose thread is still alive, so
        // loopers of workers that have already ended are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    static void advance(Duration time) {
        // Moving the shadow clock makes delayed posts up to the new time due, and settle then runs
        // them.
        ShadowSystemClock.advanceBy(time);
        settle();
    }

    BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    Set<ScanCallback> scans() {
        return shadowOf(scanner()).getScanCallbacks();
    }

    /** Turns the adapter off or on as the system does: scans end with it and the state change is broadcast. */
    void setAdapter(boolean on) {
        // The scans end before the broadcast, as they do when the radio goes off. Any scan seen
        // after turning the adapter back on must therefore be one the worker started again.
        if (!on) {
            for (ScanCallback scan : scans()) {
                scanner().stopScan(scan);
            }
        }
        shadowOf(adapter).setEnabled(on);
        // The broadcast carries only EXTRA_STATE, STATE_ON or STATE_OFF; the first test expects
        // the worker to restart its scan from this alone.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /**
     * bytes(n) holds 0, 1, 2 and so on, so a piece's contents can be checked by position; values
     * from 128 on wrap to negative bytes.
     */
    static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    /** The sizes of the pieces the peripheral received on a characteristic. */
    List<Integer> pieces(StandInPeripheral target, UUID uuid) {
        List<Integer> sizes = new ArrayList<>();
        // received holds the writes for all characteristics in order, and the filter keeps that
        // order, so List.of(20, 20, 10) checks both the sizes and their order.
        for (Map.Entry<UUID, byte[]> write : target.received) {
            if (write.getKey().equals(uuid)) {
                sizes.add(write.getValue().length);
            }
        }
        return sizes;
    }

    @Test
    public void adapterTurnedOffStopsTheScanAndTurnedOnStartsItAgain() throws InterruptedException {
        start();
        // After off and on there must again be exactly one scan, the one the worker started once
        // the adapter was back.
        assertEquals(1, scans().size());
        setAdapter(false);
        setAdapter(true);
        assertEquals(1, scans().size());
        peripheral.advertise(StandInPeripheral.ADVERTISEMENT);
        assertTrue(host.await("OnPeripheralDiscovered").startsWith(MAC));
    }

    @Test
    public void scanWithTheManufacturerFilterReportsMacAndRecord() throws InterruptedException {
        start();
        assertEquals(0x4C45, shadowOf(scanner()).getActiveScans().get(0).scanFilters().get(0).getManufacturerId());
        peripheral.advertise(StandInPeripheral.ADVERTISEMENT);
        // The message is the MAC followed at once by the whole raw record in Base64 DEFAULT, which
        // ends with a newline; the example trims it before printing.
        assertEquals(MAC + Base64.encodeToString(StandInPeripheral.ADVERTISEMENT, Base64.DEFAULT),
            host.await("OnPeripheralDiscovered"));
    }

    @Test
    public void recordsWithoutThePrefixAreDropped() {
        start();
        // Manufacturer 0x4C45 passes the scanner's filter, but with six bytes of data its length
        // byte is 9, not the 8 of the prefix.
        peripheral.advertise(new byte[] { 0x09, (byte) 0xFF, 0x45, 0x4C, 1, 2, 3, 4, 5, 6 });
        assertTrue(host.messages.isEmpty());
    }

    @Test
    public void stopScanningKeepsTheScanSixSecondsThenStopsIt() {
        start();
        ScanCallback scan = scans().iterator().next();
        worker.StopScanning();
        settle();
        // StopScanning leaves a six-second grace. At 5999 ms the same callback is still live, and
        // at 6000 ms it is gone.
        advance(Duration.ofMillis(5999));
        assertEquals(Set.of(scan), scans());
        advance(Duration.ofMillis(1));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void aResumeWithinTheGraceAfterPauseKeepsTheSameScan() {
        start();
        ScanCallback scan = scans().iterator().next();
        worker.onPause();
        settle();
        // Pausing starts the same grace. Resuming at 5 s, and then going on 5 s past the 6 s mark,
        // leaves the same callback live, so the pending stop was dropped.
        advance(Duration.ofSeconds(5));
        worker.onResume();
        settle();
        advance(Duration.ofSeconds(5));
        assertEquals(Set.of(scan), scans());
    }

    @Test
    public void theScanIsRestartedEveryThirtyMinutes() {
        start();
        ScanCallback first = scans().iterator().next();
        // At 30 minutes less 1 ms the first scan remains. At exactly 30 minutes a new callback
        // replaces it, still the only one, and 30 minutes more replaces that one too.
        advance(Duration.ofMinutes(30).minusMillis(1));
        assertEquals(Set.of(first), scans());
        advance(Duration.ofMillis(1));
        ScanCallback second = scans().iterator().next();
        assertEquals(1, scans().size());
        assertNotEquals(first, second);
        advance(Duration.ofMinutes(30));
        assertFalse(scans().contains(second));
    }

    @Test
    public void connectReportsConnectedOnceTheFifoIsReady() throws InterruptedException {
        start();
        connect();
        assertTrue(peripheral.sendNotification(StandInPeripheral.SUPPORT, new byte[] { 1 }));
    }

    @Test
    public void connectRefusesBadMacsAnOffAdapterAndAKnownMac() throws InterruptedException {
        start();
        // Both are refused before any connection starts: BluetoothAdapter's address check wants
        // upper-case hex and six octets.
        assertFalse(worker.ConnectPeripheral("c0:ff:ee:00:00:01"));
        assertFalse(worker.ConnectPeripheral("C0:FF:EE:00:00"));
        connect();
        // A repeat drops the known connection without a message; a later call starts over.
        assertFalse(worker.ConnectPeripheral(MAC));
        settle();
        assertTrue(host.messages.isEmpty());
        connect();
        setAdapter(false);
        // With the adapter off, even an address with no known connection is refused.
        assertFalse(worker.ConnectPeripheral(ABSENT));
    }

    @Test
    public void connectFailsWhenTheLinkFailsOrNoFifoExists() throws InterruptedException {
        start();
        assertTrue(worker.ConnectPeripheral(ABSENT));
        settle();
        // The shadow ends the attempt with a non-zero status and STATE_DISCONNECTED, which must
        // reach the host as ConnectFail, not as Disconnected.
        shadowOf(adapter.getRemoteDevice(ABSENT)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertEquals(ABSENT, host.await("OnPeripheralConnectFail"));

        String bare = "C0:FF:EE:00:00:03";
        // Built with no fifo, so the link comes up with only MEASUREMENT_DATA in the table. The
        // connect then fails, and the later settle and empty queue show that no second message
        // follows it.
        new StandInPeripheral(bare);
        assertTrue(worker.ConnectPeripheral(bare));
        settle();
        assertEquals(bare, host.await("OnPeripheralConnectFail"));
        settle();
        assertTrue(host.messages.isEmpty());
    }

    @Test
    public void theFifoIsSupportAt20OrWithCodedPhySupportLongFittedToTheMtu() throws InterruptedException {
        // Without coded PHY the fifo is SUPPORT even though SUPPORT_LONG exists, and the MTU stays
        // 23, so 50 bytes go as 20, 20 and 10: 23 less the 3-byte ATT write header.
        shadowOf(adapter).setIsLeCodedPhySupported(false);
        peripheral = new StandInPeripheral(MAC, StandInPeripheral.SUPPORT, StandInPeripheral.SUPPORT_LONG);
        start();
        connect();
        worker.WritePeripheralData(MAC, bytes(50), 50);
        settle();
        assertEquals(List.of(20, 20, 10), pieces(peripheral, StandInPeripheral.SUPPORT));
        assertEquals(23, peripheral.mtu);
        // Each worker is destroyed before the next one replaces it, because tearDown destroys only
        // the one left in worker.
        worker.onDestroy();

        shadowOf(adapter).setIsLeCodedPhySupported(true);
        String coded = "C0:FF:EE:00:00:04";
        peripheral = new StandInPeripheral(coded, StandInPeripheral.SUPPORT, StandInPeripheral.SUPPORT_LONG);
        // No start and no scan this time; connecting by MAC needs neither.
        worker = new BluetoothWorker(app, host);
        assertTrue(worker.ConnectPeripheral(coded));
        settle();
        host.await("OnPeripheralConnected");
        assertEquals(247, peripheral.mtu);
        worker.WritePeripheralData(coded, bytes(300), 300);
        settle();
        assertEquals(List.of(244, 56), pieces(peripheral, StandInPeripheral.SUPPORT_LONG));
        worker.onDestroy();

        String refusing = "C0:FF:EE:00:00:05";
        peripheral = new StandInPeripheral(refusing, StandInPeripheral.SUPPORT_LONG);
        // Refusing keeps the MTU at 23, so even on SUPPORT_LONG the pieces fall back to 20 bytes.
        peripheral.refusesMtuExchange = true;
        worker = new BluetoothWorker(app, host);
        assertTrue(worker.ConnectPeripheral(refusing));
        settle();
        host.await("OnPeripheralConnected");
        worker.WritePeripheralData(refusing, bytes(50), 50);
        settle();
        assertEquals(List.of(20, 20, 10), pieces(peripheral, StandInPeripheral.SUPPORT_LONG));
    }

    @Test
    public void disconnectReportsDisconnectedWhenTheLinkGoesDown() throws InterruptedException {
        start();
        connect();
        worker.DisconnectPeripheral(MAC);
        settle();
        assertEquals(MAC, host.await("OnPeripheralDisconnected"));
    }

    @Test
    public void cancelReportsDisconnectedAtOnce() throws InterruptedException {
        start();
        assertTrue(worker.ConnectPeripheral(ABSENT));
        settle();
        // ABSENT never answers, so the Disconnected message can come only from the cancel.
        worker.CancelConnectPeripheral(ABSENT);
        settle();
        assertEquals(ABSENT, host.await("OnPeripheralDisconnected"));
    }

    @Test
    public void dataIsWrittenToTheFifoInFifoSizePieces() throws InterruptedException {
        start();
        connect();
        byte[] data = bytes(50);
        worker.WritePeripheralData(MAC, data, data.length);
        settle();
        assertEquals(List.of(20, 20, 10), pieces(peripheral, StandInPeripheral.SUPPORT));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Arrays.copyOfRange(data, 20 * i, Math.min(50, 20 * i + 20)),
                peripheral.received.get(i).getValue());
        }

        // Requests the platform refuses to start end their step, so later writes still go out.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        worker.WritePeripheralData(MAC, bytes(5), 5);
        worker.WriteCharacteristicValue(MAC, MEASUREMENT, new byte[] { 1 });
        // The fifo has no read property.
        worker.ReadCharacteristicValue(MAC, SUPPORT);
        settle();
        // Only the 5 bytes written after SUCCESS reach the peripheral. The refused fifo write and
        // the refused value write are not retried, so the list ends 20, 20, 10, 5.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        worker.WritePeripheralData(MAC, bytes(5), 5);
        settle();
        assertEquals(List.of(20, 20, 10, 5), pieces(peripheral, StandInPeripheral.SUPPORT));
    }

    @Test
    public void dataUpToOneFifoSizeIsOnePieceAndWritesWithoutAFifoAreDropped() throws InterruptedException {
        start();
        assertTrue(worker.ConnectPeripheral(ABSENT));
        settle();
        // ABSENT is still connecting and has no fifo yet, and address 09 was never connected to,
        // so both writes are dropped.
        worker.WritePeripheralData(ABSENT, bytes(5), 5);
        worker.WritePeripheralData("C0:FF:EE:00:00:09", bytes(5), 5);
        connect();
        // Exactly 20 bytes makes one full piece with no empty piece after it.
        worker.WritePeripheralData(MAC, bytes(20), 20);
        worker.WritePeripheralData(MAC, bytes(5), 5);
        settle();
        assertEquals(List.of(20, 5), pieces(peripheral, StandInPeripheral.SUPPORT));
    }

    @Test
    public void readReportsMacUuidAndLowercaseHex() throws InterruptedException {
        start();
        connect();
        peripheral.characteristic(StandInPeripheral.MEASUREMENT_DATA).setValue(new byte[] { 0x0A, (byte) 0xFF });
        worker.ReadCharacteristicValue(MAC, MEASUREMENT);
        settle();
        assertEquals(MAC + MEASUREMENT + "0aff", host.await("OnPeripheralData"));
    }

    @Test
    public void unknownMacsAndUuidsAreIgnored() throws InterruptedException {
        start();
        connect();
        String unknown = UUID.randomUUID().toString();
        worker.ReadCharacteristicValue(MAC, unknown);
        worker.WriteCharacteristicValue(MAC, unknown, new byte[] { 1 });
        worker.ReadCharacteristicValue(ABSENT, MEASUREMENT);
        worker.WriteCharacteristicValue(ABSENT, MEASUREMENT, new byte[] { 1 });
        worker.DisconnectPeripheral(ABSENT);
        worker.CancelConnectPeripheral(ABSENT);
        peripheral.characteristic(StandInPeripheral.MEASUREMENT_DATA).setValue(new byte[] { 7 });
        worker.ReadCharacteristicValue(MAC, MEASUREMENT);
        settle();
        // The one valid read still answers after all the ignored calls, and the empty received
        // list shows that none of them wrote anything.
        assertEquals(MAC + MEASUREMENT + "07", host.await("OnPeripheralData"));
        assertTrue(peripheral.received.isEmpty());
    }

    @Test
    public void writtenCharacteristicValuesReachThePeripheral() throws InterruptedException {
        start();
        connect();
        worker.WriteCharacteristicValue(MAC, MEASUREMENT, new byte[] { 1, 2, 3 });
        settle();
        assertEquals(StandInPeripheral.MEASUREMENT_DATA, peripheral.received.get(0).getKey());
        assertArrayEquals(new byte[] { 1, 2, 3 }, peripheral.received.get(0).getValue());
    }

    @Test
    public void notificationsAreReportedAsData() throws InterruptedException {
        start();
        connect();
        // true shows that the worker enabled notifications on SUPPORT while connecting. The value
        // reaches the host as MAC, UUID and lower-case hex.
        assertTrue(peripheral.sendNotification(StandInPeripheral.SUPPORT, new byte[] { 0x42, 0x00 }));
        assertEquals(MAC + SUPPORT + "4200", host.await("OnPeripheralData"));
    }

    @Test
    public void onDestroyStopsTheScanClosesTheLinksAndEndsTheThread() throws InterruptedException {
        start();
        connect();
        worker.onDestroy();
        assertWorkerThreadsEnd();
        assertTrue(scans().isEmpty());
        // The GATT the worker opened must be closed, not just disconnected.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).isClosed());
    }
}
