/*
 * Checks BluetoothMain against Robolectric's Bluetooth shadows, while the runner bridge stub
 * records every async event. Each test builds a fresh RunnerActivity so that CurrentActivity is
 * set, then drives the extension through its public calls. System broadcasts go through broadcast,
 * which idles the main looper so the receivers have run before any assert. Work on the connect,
 * accept or reader threads is waited for with await, which sleeps on the shared events list until
 * the stub calls notifyAll. BluetoothExample reuses the static helpers.
 */
package com.wellelio.madhillbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMainTest {
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * events is static and outlives each test, so it is emptied first. Building the activity sets
	 * RunnerActivity.CurrentActivity, which broadcast and the bridge's GetApplicationContext use.
	 */
	@Before
	public void startRunner() {
		RunnerJNILib.events.clear();
		Robolectric.buildActivity(RunnerActivity.class).setup();
	}

	// The remote device, a system broadcast about it, and the events the game got.

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		// Gives the device one service UUID; the pairing test clears it to try a device that has
		// none cached.
		shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
		return device;
	}

	static Intent intent(String action, BluetoothDevice device) {
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	static Intent bond(BluetoothDevice device, int previous, int state) {
		return intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
	}

	static void broadcast(Intent intent) {
		RunnerActivity.CurrentActivity.sendBroadcast(intent);
		// Receivers run on the main looper, so idling it makes them finish before this returns,
		// and the caller can assert on events at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reports the device during a discovery, which makes it one that pairDevice and unpairDevice
	 * can pick.
	 */
	static void found(BluetoothMain bluetooth, BluetoothDevice device) {
		bluetooth.StartFindBluetooth();
		broadcast(intent(BluetoothDevice.ACTION_FOUND, device));
	}

	static List<Object> types() {
		// The reader and accept threads add to events, so it is read under its lock.
		synchronized (RunnerJNILib.events) {
			return RunnerJNILib.events.stream().map(event -> event.get("type")).collect(Collectors.toList());
		}
	}

	static Map<String, Object> await(String type) throws InterruptedException {
		// Gives up after ten seconds. Each wake rescans the whole list, so an event that came
		// before the call is found at once, and an unrelated event just waits out the rest of the
		// time.
		long end = System.currentTimeMillis() + 10000;
		synchronized (RunnerJNILib.events) {
			while (true) {
				for (Map<String, Object> event : RunnerJNILib.events) {
					if (type.equals(event.get("type"))) return event;
				}
				long left = end - System.currentTimeMillis();
				assertTrue("no " + type + " in " + RunnerJNILib.events, left > 0);
				// wait releases the lock; CreateAsynEventWithDSMap adds under the same lock and
				// then calls notifyAll.
				RunnerJNILib.events.wait(left);
			}
		}
	}

	/**
	 * The device is already bonded, so pairDevice connects on the calling thread and
	 * Bt_OnConnected is there when it returns, with no await needed.
	 */
	static BluetoothMain connected() throws Exception {
		BluetoothMain bluetooth = new BluetoothMain();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device(ADDRESS, "Peer")));
		bluetooth.pairDevice("Peer", ADDRESS);
		assertEquals(List.of("Bt_OnConnected"), types());
		return bluetooth;
	}

	static byte[] sent(BluetoothMain bluetooth) throws Exception {
		InputStream sink = shadowOf(bluetooth.ClientSocket).getOutputStreamSink();
		// One frame is 800 bytes. Checking available first returns an empty array when nothing was
		// written, instead of blocking on the read.
		return sink.available() == 0 ? new byte[0] : sink.readNBytes(800);
	}

	static void feed(BluetoothMain bluetooth, byte[] frame) throws Exception {
		// Bytes written here become readable from the client socket's input stream, where the
		// extension's reader takes them.
		shadowOf(bluetooth.ClientSocket).getInputStreamFeeder().write(frame);
	}

	@Test
	public void startAsksForLocationRegistersAndTakesTheAdapter() {
		// With coarse location granted, the constructor asks for nothing; with it denied, it
		// requests it from the current activity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		new BluetoothMain();
		ShadowActivity activity = shadowOf(RunnerActivity.CurrentActivity);
		assertNull(activity.getLastRequestedPermission());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothMain bluetooth = new BluetoothMain();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				activity.getLastRequestedPermission().requestedPermissions);
		assertSame(bluetooth, BluetoothMain.instance());
		assertSame(BluetoothAdapter.getDefaultAdapter(), bluetooth.adapter);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
	}

	@Test
	public void powerRequestsEnablesAndDisables() {
		BluetoothMain bluetooth = new BluetoothMain();
		bluetooth.SetAdapter();
		// Turning Bluetooth on goes through the system dialog, which is started for a result with
		// request code 1.
		ShadowActivity.IntentForResult request = shadowOf(RunnerActivity.CurrentActivity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);

		assertFalse(bluetooth.IsBluetoothOn());
		bluetooth.BluetoothEnable();
		assertTrue(bluetooth.IsBluetoothOn());
		bluetooth.BluetoothDisable();
		assertFalse(bluetooth.IsBluetoothOn());
	}

	@Test
	public void findReportsStartNamedDevicesAndFinish() {
		BluetoothMain bluetooth = new BluetoothMain();
		bluetooth.StartFindBluetooth();
		assertTrue(bluetooth.adapter.isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(intent(BluetoothDevice.ACTION_FOUND, device(ADDRESS, "Peer")));
		// A found device with no name gives no Bt_OnDeviceFounded, so only one such event appears.
		broadcast(intent(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", null)));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		assertEquals(List.of("Bt_OnFindStart", "Bt_OnDeviceFounded", "Bt_OnFindFinish"), types());
		Map<String, Object> founded = RunnerJNILib.events.get(1);
		assertEquals(ADDRESS, founded.get("device_address"));
		assertEquals("Peer", founded.get("device_name"));
		bluetooth.StopFindBluetooth();
		assertFalse(bluetooth.adapter.isDiscovering());
	}

	@Test
	public void pairBondsAMatchingFoundDeviceThenConnects() throws Exception {
		BluetoothMain bluetooth = new BluetoothMain();
		BluetoothDevice device = device(ADDRESS, "Peer");
		shadowOf(device).setCreatedBond(true);
		found(bluetooth, device);
		// pairDevice needs both the name and the address to match a found device; if either is
		// wrong, nothing is selected and no bond is made.
		bluetooth.pairDevice("Other", ADDRESS);
		bluetooth.pairDevice("Peer", "00:11:22:33:44:66");
		assertNull(bluetooth.DeviceSelected);
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

		// A match creates the bond, but the connect waits for the bond-state broadcast.
		bluetooth.pairDevice("Peer", ADDRESS);
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		assertEquals(List.of("Bt_OnDeviceFounded"), types());

		// A new bond may have no service records cached yet, and its connect blocks for a second.
		shadowOf(device).setUuids(null);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Holds the connect for a second: the bond broadcast returns with no new event, and
		// Bt_OnConnected comes only through await.
		shadowOf(socket).blockConnect();
		CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> shadowOf(socket).unblockConnect());
		broadcast(bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
		assertEquals(List.of("Bt_OnDeviceFounded"), types());
		await("Bt_OnConnected");
		assertTrue(bluetooth.ClientSocket.isConnected());
		bluetooth.Disconnect();
	}

	@Test
	public void hostListensAndAcceptsAPeer() throws Exception {
		BluetoothMain bluetooth = new BluetoothMain();
		bluetooth.RequestToDiscoverable();
		Intent discoverable = shadowOf(RunnerActivity.CurrentActivity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// Asks to stay visible for 300 seconds; the accept on serverSocket reports an incoming
		// peer as Bt_OnConnected.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		shadowOf(bluetooth.serverSocket).deviceConnected(device(ADDRESS, "Peer"));
		await("Bt_OnConnected");
		bluetooth.Disconnect();
	}

	@Test
	public void sendWritesOneFrame() throws Exception {
		BluetoothMain bluetooth = connected();
		bluetooth.BufferInit(18);
		bluetooth.BufferPutDouble(1.5);
		bluetooth.BufferPutInt(-7);
		bluetooth.BufferPutShort(300);
		bluetooth.BufferSend();

		// Expected frame: marker -2, count 3, then widths 8, 4 and 2, each followed by its
		// big-endian value, zero-padded to 800 bytes by allocate.
		ByteBuffer frame = ByteBuffer.allocate(800).put((byte) -2).put((byte) 3);
		frame.put((byte) 8).putDouble(1.5).put((byte) 4).putInt(-7).put((byte) 2).putShort((short) 300);
		assertArrayEquals(frame.array(), sent(bluetooth));
		bluetooth.Disconnect();
	}

	@Test
	public void receiveDecodesAFullFrame() throws Exception {
		BluetoothMain bluetooth = connected();
		// A second pairDevice on the connected device; the log count below checks that it did not
		// start a second reader.
		bluetooth.pairDevice("Peer", ADDRESS);
		// 799 = 1 count byte + 88 doubles × 9 + 2 shorts × 3, so with the marker the frame fills
		// all 800 bytes and the count byte holds 90.
		bluetooth.BufferInit(799);
		for (int i = 0; i < 88; i++) bluetooth.BufferPutDouble(i + 0.5);
		bluetooth.BufferPutShort(300);
		bluetooth.BufferPutShort(258);
		bluetooth.BufferSend();
		byte[] frame = sent(bluetooth);
		// The tail of one frame can come with the head of the next.
		feed(bluetooth, Arrays.copyOf(frame, 400));
		InputStream in = bluetooth.ClientSocket.getInputStream();
		while (in.available() > 0) Thread.sleep(10);
		// Waiting above until the first 400 bytes were taken makes this a separate read, carrying
		// bytes 400 to 799 and then bytes 0 to 99 of a second copy.
		feed(bluetooth, ByteBuffer.allocate(500).put(frame, 400, 400).put(frame, 0, 100).array());

		Map<String, Object> received = await("Bt_OnReceive");
		RunnerJNILib.events.clear();
		// The last 700 bytes complete the second copy, and it must decode to the same event, which
		// shows the 100 leftover bytes were kept.
		feed(bluetooth, Arrays.copyOfRange(frame, 100, 800));
		assertEquals(received, await("Bt_OnReceive"));
		// Connecting again left one reader on the stream.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals("Ждем пакеты")).count());
		// values is the count byte; value_i holds each value in order, shorts as well as doubles,
		// all given as doubles.
		assertEquals(90.0, received.get("values"));
		assertEquals(0.5, received.get("value_0"));
		assertEquals(87.5, received.get("value_87"));
		assertEquals(300.0, received.get("value_88"));
		assertEquals(258.0, received.get("value_89"));
		bluetooth.Disconnect();
	}

	@Test
	public void disconnectIsHeardAndClosesTheSocket() throws Exception {
		BluetoothMain bluetooth = connected();
		// A disconnect request already counts as disconnected and clears IsConnectedVal; the later
		// ACL_DISCONNECTED reports again, even with no device.
		broadcast(intent(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, bluetooth.ClientSocket.getRemoteDevice()));
		assertEquals(List.of("Bt_OnConnected", "Bt_OnDisconnected"), types());
		assertFalse(bluetooth.IsConnectedVal);
		broadcast(intent(BluetoothDevice.ACTION_ACL_DISCONNECTED, null));
		assertEquals(List.of("Bt_OnConnected", "Bt_OnDisconnected", "Bt_OnDisconnected"), types());

		BluetoothSocket socket = bluetooth.ClientSocket;
		// Disconnect closes the socket and clears the field.
		bluetooth.Disconnect();
		assertNull(bluetooth.ClientSocket);
		assertFalse(socket.isConnected());
	}

	@Test
	public void pinIsGivenOnlyToTheChosenDevice() throws Exception {
		BluetoothMain bluetooth = new BluetoothMain();
		BluetoothDevice device = device(ADDRESS, "Peer");
		// No device has been chosen yet, so this pairing request sets no PIN.
		broadcast(intent(BluetoothDevice.ACTION_PAIRING_REQUEST, device));
		assertNull(shadowOf(device).getPin());

		found(bluetooth, device);
		bluetooth.pairDevice("Peer", ADDRESS);
		// Once pairDevice has selected this device, its pairing request gets PIN 1234, while
		// another device's request still gets none.
		broadcast(intent(BluetoothDevice.ACTION_PAIRING_REQUEST, device));
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		BluetoothDevice other = device("00:11:22:33:44:66", "Other");
		broadcast(intent(BluetoothDevice.ACTION_PAIRING_REQUEST, other));
		assertNull(shadowOf(other).getPin());

		// Called directly, setBluetoothPairingPin sets 0000 and confirms the pairing.
		bluetooth.setBluetoothPairingPin(device);
		assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
		assertTrue(shadowOf(device).getPairingConfirmation());
	}

	@Test
	public void unpairRemovesBonds() {
		BluetoothMain bluetooth = new BluetoothMain();
		BluetoothDevice found = device(ADDRESS, "Peer");
		BluetoothDevice other = device("00:11:22:33:44:66", "Other");
		for (BluetoothDevice device : List.of(found, other)) {
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			shadowOf(device).setCreatedBond(true);
		}
		found(bluetooth, found);
		// unpairDevice removes the bond of the device found by discovery, with no pairDevice call
		// before it.
		bluetooth.unpairDevice();
		assertEquals(BluetoothDevice.BOND_NONE, found.getBondState());

		shadowOf(bluetooth.adapter).setBondedDevices(Set.of(other));
		// RemoveBonds removes every bond the adapter lists, and the BONDED to NONE broadcast then
		// shows the Unpaired toast.
		bluetooth.RemoveBonds();
		assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
		broadcast(bond(other, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
		assertEquals("Unpaired", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesAreLoggedAndToasted() {
		BluetoothMain bluetooth = new BluetoothMain();
		// Debug writes to the log under the tag Unity.
		bluetooth.Debug("logged");
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals("logged")));
		bluetooth.DebugToast("toasted");
		assertEquals("toasted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerMessageHandlerKeepsIt() {
		PluginCallback handler = new PluginCallback() {};
		BluetoothMain.registerMessageHandler(handler);
		assertSame(handler, BluetoothMain.callback);
	}

	@Test
	public void receiveDropsForeignFramesAndUnknownWidths() throws Exception {
		BluetoothMain bluetooth = connected();
		// All zeros: the first byte is not the -2 marker, so these 800 bytes give no event, as the
		// types check shows.
		feed(bluetooth, new byte[800]);
		InputStream in = bluetooth.ClientSocket.getInputStream();
		while (in.available() > 0) Thread.sleep(10);
		// Marker, count 2, then width 3, which no value has. Only that width byte is skipped, so
		// the 4 read next is the width of value_1, the int 9, and value_0 is left out.
		feed(bluetooth, ByteBuffer.allocate(800).put(new byte[] {-2, 2, 3, 4, 0, 0, 0, 9}).array());

		Map<String, Object> received = await("Bt_OnReceive");
		assertEquals(List.of("Bt_OnConnected", "Bt_OnReceive"), types());
		assertFalse(received.containsKey("value_0"));
		assertEquals(9.0, received.get("value_1"));
		bluetooth.Disconnect();
	}

	@Test
	public void putIntAndPutShortTruncate() {
		BluetoothMain bluetooth = new BluetoothMain();
		bluetooth.BufferInit(9);
		// 3.9 becomes 3, and 70000 (0x11170) keeps its low 16 bits, 0x1170; the leading 2 counts
		// the puts.
		bluetooth.BufferPutInt(3.9);
		bluetooth.BufferPutShort(70000);
		assertArrayEquals(new byte[] {2, 4, 0, 0, 0, 3, 2, 0x11, 0x70}, bluetooth.SubBufferForSend);
	}

	@Test
	public void sendNeedsAConnectionAndDisableNeedsNoSocket() throws Exception {
		BluetoothMain bluetooth = connected();
		// While connected, disabling leaves Bluetooth on.
		bluetooth.BluetoothEnable();
		bluetooth.BluetoothDisable();
		assertTrue(bluetooth.IsBluetoothOn());

		// After the link drops, BufferSend writes nothing even though ClientSocket is still set;
		// disabling works only after Disconnect has dropped the socket.
		broadcast(intent(BluetoothDevice.ACTION_ACL_DISCONNECTED, null));
		bluetooth.BufferInit(1);
		bluetooth.BufferSend();
		assertEquals(0, sent(bluetooth).length);

		bluetooth.Disconnect();
		bluetooth.BluetoothDisable();
		assertFalse(bluetooth.IsBluetoothOn());
	}

	@Test
	public void convertPinToBytesRefusesBadPins() {
		assertNull(BluetoothMain.convertPinToBytes(null));
		assertNull(BluetoothMain.convertPinToBytes(""));
		// Null, empty and 17-character PINs give null; 16 characters is the longest accepted.
		assertNull(BluetoothMain.convertPinToBytes("12345678901234567"));
		assertArrayEquals("1234567890123456".getBytes(), BluetoothMain.convertPinToBytes("1234567890123456"));
	}
}
