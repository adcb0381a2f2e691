/*
 * Stand-in for a Bluetooth LE peripheral: a device, not rebuilt. It is played on Robolectric's
 * Bluetooth shadows, so that BluetoothWorker can scan for it, connect to it and exchange GATT
 * traffic with it under Robolectric.
 */
package com.dalvavia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One peripheral at one MAC. Its GATT table is one service holding MEASUREMENT_DATA (read, write)
 * and each fifo characteristic it is given (notify, write, with the client-config descriptor).
 */
public class StandInPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SERVICE = UUID.fromString("b9666cfa-52fd-11e5-885d-feff819cdc9f");
    public static final UUID SUPPORT = UUID.fromString("b9667132-52fd-11e5-885d-feff819cdc9f");
    public static final UUID SUPPORT_LONG = UUID.fromString("b96670ed-52fd-11e5-885d-feff819cdc9f");
    public static final UUID MEASUREMENT_DATA = UUID.fromString("b9666f98-52fd-11e5-885d-feff819cdc9f");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Flags, then manufacturer-specific data of company 0x4C45 (little-endian) with five bytes. */
    public static final byte[] ADVERTISEMENT = {
        0x02, 0x01, 0x06, 0x08, (byte) 0xFF, 0x45, 0x4C, 0x01, 0x02, 0x03, 0x04, 0x05 };

    /** Every characteristic value written to the peripheral, in order. */
    public final List<Map.Entry<UUID, byte[]>> received = Collections.synchronizedList(new ArrayList<>());
    /** The ATT MTU of the link: 23 until the client asks for more. */
    public volatile int mtu = 23;
    /** When set, an MTU request is answered as not supported and the MTU stays as it is. */
    public volatile boolean refusesMtuExchange;

    private final BluetoothDevice device;
    private final BluetoothGattService service =
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;

    public StandInPeripheral(String mac, UUID... fifos) {
        for (UUID uuid : fifos) {
            BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
            fifo.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(fifo);
        }
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(MEASUREMENT_DATA,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.setValue(new byte[0]);
        service.addCharacteristic(data);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** Delivers the record to every live scan whose filters it passes, as the system's scanner does. */
    public void advertise(byte[] record) {
        // The RSSI is always -60, and every match is delivered as CALLBACK_TYPE_ALL_MATCHES
        // whatever the scan's settings ask for. The system scanner instead reports the measured
        // signal and honours the requested callback type.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60,
            SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sends the value as a notification; false when the client has not enabled notifications on it. */
    public boolean sendNotification(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(value);
        client.onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    /** Answers the client's connectGatt: the link comes up and the GATT table can be discovered. */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
    }

    /** Stands between the shadow and the client's callback, as the radio link does: the peripheral sees what crosses it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            if (refusesMtuExchange) {
                client.onMtuChanged(g, mtu, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            } else {
                mtu = requested;
                client.onMtuChanged(g, requested, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            client.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            received.add(new AbstractMap.SimpleImmutableEntry<>(characteristic.getUuid(), characteristic.getValue().clone()));
            client.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
