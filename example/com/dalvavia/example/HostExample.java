package com.dalvavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.print.PdfPrintHelper;

import com.dalvavia.ble.BluetoothWorker;
import com.dalvavia.stubs.StandInPeripheral;
import com.dalvavia.stubs.StandInWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What a host app does with the library, under Robolectric, against the stand-in peripheral and
 * the stand-in WebView renderer. Start it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInPeripheral peripheral = new StandInPeripheral("C0:FF:EE:00:00:01", StandInPeripheral.SUPPORT);
        peripheral.characteristic(StandInPeripheral.MEASUREMENT_DATA).setValue(new byte[] { 0x12, 0x34 });

        Host host = new Host() {
            @Override
            public void onMessage(String method, String message) {
                System.out.println("host <- " + method + ": " + message.trim());
                super.onMessage(method, message);
            }
        };
        BluetoothWorker worker = new BluetoothWorker(app, host);
        worker.DalvaViaStartBluetooth();
        worker.onResume();
        worker.StartScanning();

        // The peripheral advertises until the scan finds it.
        String[] found;
        // advertise delivers only to scans that are live at that moment, so the record is sent
        // again every 100 ms until some message reaches the host.
        while ((found = host.messages.poll(100, TimeUnit.MILLISECONDS)) == null) {
            peripheral.advertise(StandInPeripheral.ADVERTISEMENT);
        }
        // The discovery text starts with the MAC, which is 17 characters in the form
        // C0:FF:EE:00:00:01; the Base64 record follows it.
        String mac = found[1].substring(0, 17);

        System.out.println("host: ConnectPeripheral(" + mac + ") = " + worker.ConnectPeripheral(mac));
        host.await("OnPeripheralConnected");

        byte[] data = new byte[50];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // 50 bytes with values 0 to 49; at the default MTU the tests expect these to reach the
        // fifo as pieces of 20, 20 and 10.
        worker.WritePeripheralData(mac, data, data.length);
        String measurement = StandInPeripheral.MEASUREMENT_DATA.toString();
        worker.ReadCharacteristicValue(mac, measurement);
        host.await("OnPeripheralData");
        worker.WriteCharacteristicValue(mac, measurement, new byte[] { 0x56, 0x78 });
        // sendNotification sends only once the client has enabled notifications on SUPPORT;
        // otherwise it returns false and the next await times out after ten seconds.
        peripheral.sendNotification(StandInPeripheral.SUPPORT, new byte[] { (byte) 0xCA, (byte) 0xFE });
        host.await("OnPeripheralData");
        worker.DisconnectPeripheral(mac);
        host.await("OnPeripheralDisconnected");

        worker.StopScanning();
        worker.onPause();
        worker.onDestroy();
        for (Map.Entry<?, byte[]> write : peripheral.received) {
            System.out.println("peripheral <- " + write.getKey() + ": " + write.getValue().length + " bytes");
        }

        StandInWebView webView = new StandInWebView(app);
        webView.loadDataWithBaseURL(null, "<html><body><h1>Hello from the host</h1>"
            + "<p>Printed by PdfPrintHelper.</p></body></html>", "text/html", "utf-8", null);
        CountDownLatch printed = new CountDownLatch(1);
        // The callback counts the latch down, and await blocks until it does, so the two static
        // result fields are read only after printing has ended.
        PdfPrintHelper.print(webView, "target/example.pdf", printed::countDown);
        printed.await();
        System.out.println("print: lastResultPath = " + PdfPrintHelper.lastResultPath
            + ", lastError = " + PdfPrintHelper.lastError);
    }
}
