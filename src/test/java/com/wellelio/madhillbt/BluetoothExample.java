/*
 * Drives one whole session in the order a game would: power on, discover, pair, send, read the
 * frame back and disconnect. Each broadcast helper idles the main looper, so its receiver has run
 * before the next step. The connect and the reader run on their own threads, so the example waits
 * for their events on the shared event list.
 */
package com.wellelio.madhillbt;

import static com.wellelio.madhillbt.BluetoothMainTest.await;
import static com.wellelio.madhillbt.BluetoothMainTest.bond;
import static com.wellelio.madhillbt.BluetoothMainTest.broadcast;
import static com.wellelio.madhillbt.BluetoothMainTest.device;
import static com.wellelio.madhillbt.BluetoothMainTest.feed;
import static com.wellelio.madhillbt.BluetoothMainTest.intent;
import static com.wellelio.madhillbt.BluetoothMainTest.sent;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The example, run by the README's start command and not by the tests: it does the runner's part
 * as a game would, while Robolectric's shadows play the remote device. The runner stand-in prints
 * each async event.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(RunnerActivity.class).setup();
		BluetoothMain bluetooth = BluetoothMain.instance();
		bluetooth.BluetoothEnable();
		System.out.println("Bluetooth on: " + bluetooth.IsBluetoothOn());

		BluetoothDevice device = device("00:11:22:33:44:55", "Peer");
		// Makes the bond request that pairDevice sends succeed under Robolectric.
		shadowOf(device).setCreatedBond(true);
		bluetooth.StartFindBluetooth();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(intent(BluetoothDevice.ACTION_FOUND, device));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		bluetooth.pairDevice("Peer", "00:11:22:33:44:55");
		broadcast(bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
		// The connect runs on its own thread; a game sends once it has handled Bt_OnConnected.
		await("Bt_OnConnected");
		while (!bluetooth.IsConnectedVal) Thread.sleep(10);

		// 18 bytes: one count byte, then a width byte and the value for each put, so 1 + 9 + 5 +
		// 3.
		bluetooth.BufferInit(18);
		bluetooth.BufferPutDouble(3.25);
		bluetooth.BufferPutInt(42);
		bluetooth.BufferPutShort(-5);
		bluetooth.BufferSend();
		byte[] frame = sent(bluetooth);
		// The first 19 bytes are the -2 marker and the 18-byte buffer; the rest of the 800-byte
		// frame is zeros.
		System.out.println("The device got: " + Arrays.toString(Arrays.copyOf(frame, 19)) + " and zeros");

		// Echoes the sent frame back as the device's reply, and the reader decodes it into
		// Bt_OnReceive.
		feed(bluetooth, frame);
		await("Bt_OnReceive");
		bluetooth.Disconnect();
		broadcast(intent(BluetoothDevice.ACTION_ACL_DISCONNECTED, device));
	}
}
