/*
 * Bridges Android Bluetooth Classic to the game runner: it discovers nearby devices, pairs and
 * connects over RFCOMM as a client, or listens as a server, then exchanges fixed-size binary
 * frames. Every result goes back to the runner as an asynchronous event: a ds map whose "type" key
 * names what happened, posted through RunnerJNILib. Outgoing values are packed with BufferInit,
 * the BufferPut methods and BufferSend, and MessageReceiveThread rebuilds incoming frames and
 * decodes them in the same layout. The streams, sockets and IsConnectedVal are shared by the
 * caller's thread, the broadcast receivers and the worker threads. setContext must run before any
 * method that uses adapter, and the constructor runs it.
 */
package com.wellelio.madhillbt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yoyogames.runner.RunnerJNILib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothMain {
	/**
	 * Event kind passed to CreateAsynEventWithDSMap for every event this class raises.
	 */
	private static final int EVENT_OTHER_SOCIAL = 70;
	/**
	 * Request code for the enable-Bluetooth activity started in SetAdapter.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Every constructor call overwrites this, so instance() returns the object built most
	 * recently.
	 */
	private static BluetoothMain m_instance;

	static PluginCallback callback;

	//Bluetooth
	BluetoothAdapter adapter;
	/**
	 * Listening socket opened by RequestToDiscoverable. It is separate from the ServerSocket
	 * field, which holds the connection it accepts.
	 */
	BluetoothServerSocket serverSocket;

	//Bluetooth Buffer
	int BufferSize = 800;
	/**
	 * Frame being assembled by the receive thread. After a full frame arrives, it is shifted left
	 * one byte so that index 0 holds the value count.
	 */
	byte[] ReadBuffer;
	byte[] ReadBuffer2;
	/**
	 * True while a connection is up. BufferSend writes only when it is set, and the disconnect
	 * broadcasts clear it.
	 */
	boolean IsConnectedVal = false;
	/**
	 * Outgoing frame, always BufferSize bytes: the marker byte, then the packed payload, then zero
	 * padding.
	 */
	byte[] SendBuffer;
	/**
	 * Size of the next read, capped so that a read never runs past the end of the frame.
	 */
	int inStream_available;

	/**
	 * Named devices seen in the current discovery. It is null until StartFindBluetooth runs, and
	 * FindDeviceInList depends on it.
	 */
	List<BluetoothDevice> FindedDevicesList = null;
	/**
	 * Last named device found. unpairDevice removes the bond of this device.
	 */
	BluetoothDevice findedDevice;
	String ReceiveMess;
	String GameObjectName;

	Context context;
	/**
	 * Device chosen by pairDevice or just bonded. The pairing receiver gives a PIN only to it, and
	 * ConnectToBondedDevice connects to it.
	 */
	BluetoothDevice DeviceSelected = null;

	private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				Debug("ACTION_PAIRING_REQUEST");
				// A PIN is supplied only to the device that pairDevice has chosen.
				if(DeviceSelected != null && DeviceSelected.equals(device)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Answers the pairing request with a fixed PIN set in code. setPin is
						// public only from KitKat on, hence the version check.
						device.setPin("1234".getBytes());
						Debug("pin inputed");
					}
				}
			}

			// A link drop from any device, not only DeviceSelected, raises Bt_OnDisconnected and
			// clears the flag so BufferSend stops writing. The sockets themselves are left for
			// Disconnect to close.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				Debug("ACTION_ACL_DISCONNECTED");
				int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
				RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnDisconnected");
				RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
				IsConnectedVal = false;
			}

			if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
			{
				Debug("ACTION_ACL_DISCONNECT_REQUESTED");
				int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
				RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnDisconnected");
				RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
				IsConnectedVal = false;
			}

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

				// Only the BONDING to BONDED transition starts the automatic connect. This is the
				// transition that follows createBond in pairDevice.
				if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
					showToast("Paired");
					Debug("Paired");
					DeviceSelected = device;
					// The connect blocks, so it runs off the main thread.
					new Thread(() -> {
						try {
							ConnectToBondedDevice();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}).start();
				} else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
					showToast("Unpaired");
					Debug("Unpaired");
				} else if(state == BluetoothDevice.BOND_NONE){
					Debug("Pair error");
				}
			}
		}
	};

	//Bluetooth
	private final BroadcastReceiver FindedDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.e("Unity", action);

			// Forwards the start and end of discovery as Bt_OnFindStart and Bt_OnFindFinish, so
			// the game can follow the scan.
			if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
				RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnFindStart");
				RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
			}

			if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
				RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnFindFinish");
				RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
			}
			// Skips devices without a name. Each named device is appended and reported with its
			// address and name, and a device that discovery reports twice is appended twice.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(device != null) {
					Log.e("Unity", "Found device " + device.getName());
					if (!TextUtils.isEmpty(device.getName())) {
						FindedDevicesList.add(device);

						//Return data
						int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
						RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnDeviceFounded");
						RunnerJNILib.DsMapAddString(dsMapIndex, "device_address", device.getAddress());
						RunnerJNILib.DsMapAddString(dsMapIndex, "device_name", device.getName());

						RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);


						findedDevice = device;
						showToast("Found device " + device.getName());
					}
				}
			}
		}
	};
	/**
	 * Streams of the current connection. Whichever of ConnectToBondedDevice or ServerAcceptThread
	 * connected last sets them, and Disconnect sets them to null.
	 */
	private OutputStream outputStream;
	private InputStream inStream;

	// A singleton constructor
	public BluetoothMain()
	{
		m_instance = this;
		// Every construction runs setContext, which registers mPairReceiver again.
		setContext();
	}

	// Returns the singleton instance of this class
	public static BluetoothMain instance()
	{
		// Creates the instance lazily, with no locking.
		if(m_instance == null)
		{
			m_instance = new BluetoothMain();
		}
		return m_instance;
	}

	// Register the callback for Message events
	public static void registerMessageHandler(PluginCallback callback)
	{
		BluetoothMain.callback = callback;
	}

	public void setContext()
	{
		// The permission request below casts this context to Activity, so it works only when the
		// runner returns its activity here.
		Context context = RunnerJNILib.GetApplicationContext();

		// From Android 6 on, discovery results need a location permission. The request is
		// asynchronous and its answer is not awaited.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				// Permission is not granted, request it.
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

		context.registerReceiver(mPairReceiver, filter);

		// Buffers are allocated here so BufferSend never works on a null SendBuffer.
		adapter = BluetoothAdapter.getDefaultAdapter();
		ReadBuffer = new byte[BufferSize];
		SendBuffer = new byte[BufferSize];
		ReadBuffer2 = new byte[BufferSize];
	}

	/**
	 * Sets a fixed PIN and then confirms pairing, both through reflection. If setPin fails, the
	 * confirmation is not tried; if the confirmation fails, the PIN stays set.
	 */
	public void setBluetoothPairingPin(BluetoothDevice device) {
		byte[] pinBytes = convertPinToBytes("0000");
		try {
			Log.e("Unity", "Try to set the PIN");
			Method m = device.getClass().getMethod("setPin", byte[].class);
			m.invoke(device, pinBytes);
			Log.e("Unity", "Success to add the PIN.");
			try {
				Log.e("Unity", "setPairingConfirmation name " + device.getName());
				device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
				Log.e("Unity", "Success to setPairingConfirmation.");
			} catch (Exception e) {
				Log.e("Unity", e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.e("Unity", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the UTF-8 bytes of the PIN, or null for a null, empty or longer-than-16-byte PIN.
	 * For example, "0000" gives four bytes.
	 */
	public static byte[] convertPinToBytes(String pin) {
		byte[] pinBytes;
		if (pin == null) {
			return null;
		}
		try {
			pinBytes = pin.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e("ContentValues", "UTF-8 not supported?!?");  // this should not happen
			return null;
		}
		if (pinBytes.length <= 0 || pinBytes.length > 16) {
			return null;
		}
		return pinBytes;
	}

	public boolean IsBluetoothOn()
	{
		// Reads the default adapter directly rather than the adapter field.
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	public void Debug(String str)
	{
		Log.e("Unity",  str);
	}

	public void DebugToast(String str)
	{
		showToast(str);
	}


	void SetAdapter(){
		if (adapter == null){
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		// When Bluetooth is off, asks the user through the system dialog. The result of the dialog
		// is not awaited.
		if (!adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			RunnerActivity.CurrentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * A device that is already bonded is connected at once, on the caller's thread, which blocks.
	 * Otherwise bonding starts through reflection, and mPairReceiver connects on its own thread
	 * once the bond completes.
	 */
	public void pairDevice (String deviceName, String deviceAddress ) throws InvocationTargetException,
			NoSuchMethodException, IllegalAccessException, IOException {
		// Discovery is cancelled first, because a running scan competes with bonding and
		// connecting for the radio.
		StopFindBluetooth();
		if(CheckIfPaired(deviceName, deviceAddress)){
			DeviceSelected = ReturnPairedDevice(deviceName, deviceAddress);
			Log.e("Unity", "Paired early");
			ConnectToBondedDevice();
		}else {
			//New pair
			BluetoothDevice device = FindDeviceInList(deviceName, deviceAddress);
			if(device != null){
				DeviceSelected = device;
				Log.e("Unity", "Pairing");
				try {
					Method method = device.getClass().getMethod("createBond", (Class[]) null);
					method.invoke(device, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.e("Unity", "Fail to pair");
			}
		}
	}

	/**
	 * A device matches only when both its name and its address match.
	 */
	Boolean CheckIfPaired(String deviceName, String deviceAddress){
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for(BluetoothDevice bt : devices){
			if(bt.getName().equals(deviceName) && bt.getAddress().equals(deviceAddress)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same match as CheckIfPaired, but returns the device, or null when none matches.
	 */
	BluetoothDevice ReturnPairedDevice(String deviceName, String deviceAddress){
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for(BluetoothDevice bt : devices){
			if(bt.getName().equals(deviceName) && bt.getAddress().equals(deviceAddress)){
				return bt;
			}
		}
		return null;
	}

	BluetoothDevice FindDeviceInList(String deviceName, String deviceAddress){
		for(int i = 0; i < FindedDevicesList.size(); i++){
			if(deviceName.equals(FindedDevicesList.get(i).getName()) && deviceAddress.equals(FindedDevicesList.get(i).getAddress()))
			{
				return FindedDevicesList.get(i);
			}
		}
		return null;
	}

	//=============================================================================
	String UUIDown = "00001101-0000-1000-8000-00805f9b34fb";
	/**
	 * Set only when one of the two connect attempts succeeds.
	 */
	Boolean isNice = false;
	/**
	 * Connection accepted by ServerAcceptThread, while ClientSocket holds the outgoing one. The
	 * receive loop runs as long as either of these or serverSocket is non-null.
	 */
	BluetoothSocket ServerSocket = null;
	BluetoothSocket ClientSocket = null;
	/**
	 * Kept so StartReceiveThread starts a new reader only when none is alive.
	 */
	MessageReceiveThread ReceiveThread = null;

	/**
	 * Blocks until connected or until both attempts fail. It first tries a socket for the UUIDown
	 * service record, then a socket on fixed channel 2 through the hidden createRfcommSocket. On
	 * success it stores the streams, raises Bt_OnConnected and starts the reader; on failure
	 * ClientSocket ends up null and no event is raised.
	 */
	public void ConnectToBondedDevice() throws IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Log.e("Unity", "Trying connect to " + DeviceSelected.getName());
		Log.e("Unity", "UUID " + Arrays.toString(DeviceSelected.getUuids()));
		isNice = false;

		//HARDCODED UUID "00001101-0000-1000-8000-00805f9b34fb", NORMAL SOLUTION GET UUID FROM DEVICE.
		try {
			ClientSocket = DeviceSelected.createRfcommSocketToServiceRecord(UUID.fromString(UUIDown));
			ClientSocket.connect();
			isNice = true;
		} catch(Exception e) {
			Log.e("Unity", e.getMessage());
			try {
				// Closes the failed socket before the fallback socket is created; errors from the
				// close are ignored.
				ClientSocket.close();
			} catch (Exception c) {
			}

			//fallback
			try {
				ClientSocket = (BluetoothSocket)DeviceSelected.getClass().getMethod("createRfcommSocket", int.class ).invoke(DeviceSelected, 2 );
				ClientSocket.connect();
				isNice = true;
			}catch(Exception f){
				Log.e("Unity", f.getMessage());
				try {
					ClientSocket.close();
				} catch (Exception c) {
				}
				ClientSocket = null;
			}
			Log.e("Unity", "Error to connect");
		}
		if(isNice){
			outputStream = ClientSocket.getOutputStream();
			inStream = ClientSocket.getInputStream();
			Log.e("Unity", "Connected");
			int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
			RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnConnected");
			RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
			StartReceiveThread();
			// The flag is set only after the reader starts, so BufferSend sends nothing before
			// this point.
			IsConnectedVal = true;
		}
	}

	/**
	 * Clears the flag first so BufferSend stops writing, then closes both streams and every
	 * socket, ignoring close errors. Once all three socket fields are null, the receive loop
	 * exits, and closing serverSocket makes a pending accept throw. The two sleeps block the
	 * caller for about two seconds.
	 */
	public void Disconnect() throws InterruptedException {
		IsConnectedVal = false;
		Thread.sleep(1000);
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) {

			}
			outputStream = null;
		}

		if (inStream != null) {
			try {
				inStream.close();
			} catch (Exception e) {

			}
			inStream = null;
		}

		Thread.sleep(1000);
		if (ClientSocket != null) {
			try {
				ClientSocket.close();
			} catch (Exception e) {

			}
			ClientSocket = null;
		}

		if (ServerSocket != null) {
			try {
				ServerSocket.close();
			} catch (Exception e) {
			}
			ServerSocket = null;
		}


		if (serverSocket != null) {
			try {
				Log.e("Unity", "serverSocket не пустой");
				serverSocket.close();

				Log.e("Unity", "serverSocket отключен");
			} catch (Exception e) {
			}

			serverSocket = null;
		}
	}
	//=============================================================================

	public class ServerAcceptThread extends Thread {
		@Override
		public void run() {
			Log.e("Unity","M\u043e\u0439 поток запущен...");
			// accept blocks until one client connects. Only one client is taken, and serverSocket
			// stays open afterwards. Any failure, including the closing of serverSocket, tears
			// everything down through Disconnect.
			try {
				// The port is read only for this log line.
				Log.e("Unity", "Порт " + getBluetoothListeningPort(serverSocket));
				ServerSocket = serverSocket.accept();
				outputStream = ServerSocket.getOutputStream();
				inStream = ServerSocket.getInputStream();
				// Unlike the client path, here the reader starts before Bt_OnConnected is raised
				// and before the flag is set.
				StartReceiveThread();
				Log.e("Unity","Кто-то подключился");
				int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
				RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnConnected");
				RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
				IsConnectedVal = true;
			} catch (IOException e) {
				Log.e("Unity", e.getMessage());
				Log.e("Unity","Походу никто не подключился или сокет был закрыт");
				e.printStackTrace();
				try {
					Disconnect();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the private mSocket and mPort fields through reflection. Any failure, such as a field
	 * missing on this platform version, yields -1.
	 */
	private int getBluetoothListeningPort(BluetoothServerSocket socket) {
		try {
			Field socketField = BluetoothServerSocket.class.getDeclaredField("mSocket");
			socketField.setAccessible(true);
			BluetoothSocket btSocket = (BluetoothSocket) socketField.get(socket);
			Field portField = BluetoothSocket.class.getDeclaredField("mPort");
			portField.setAccessible(true);
			return (Integer) portField.get(btSocket);
		} catch (Exception e) {
			Log.d("ContentValues", "Error getting port from socket", e);
		}
		return -1;
	}

	// One reader serves every connection, since it reads whichever stream is current.
	void StartReceiveThread() {
		if (ReceiveThread == null || !ReceiveThread.isAlive()) {
			ReceiveThread = new MessageReceiveThread();
			ReceiveThread.start();
		}
	}

	public class MessageReceiveThread extends Thread {

		@Override
		public void run() {
			Log.e("Unity","Ждем пакеты");
			// count is how many bytes of the current frame ReadBuffer holds so far. A frame is the
			// BufferSize bytes that BufferSend writes, starting with the -2 marker, and it may
			// arrive over several reads.
			ReadBuffer = new byte[BufferSize];
			ReadBuffer2 = new byte[BufferSize];
			int count = 0;
			while (true) {
				// The loop ends only when all three socket fields are null, as after Disconnect. A
				// null stream alongside a live socket keeps it looping.
				if (serverSocket == null && ServerSocket == null && ClientSocket == null)
					break;
				try {
					// A local copy, since Disconnect may null the field on another thread meanwhile.
					InputStream inStream = BluetoothMain.this.inStream;
					if (inStream != null) {
						// With nothing pending, the loop goes around again at once, without
						// sleeping.
						if (inStream.available() > 0) {
							Log.e("Unity","Пришло пакетов "+inStream.available());
							inStream_available = inStream.available();
						}else{
							continue;
						}
						// A frame is exactly BufferSize (800) bytes. If more is pending than the
						// frame lacks, only the rest of the frame is read, and what follows stays
						// for the next frame.
						if(count +  Math.min(inStream.available(), BufferSize) > BufferSize){
							inStream_available = BufferSize - count;
						}
						// For example, with 700 bytes held and 300 pending, only 100 bytes are
						// read, which completes the frame; the other 200 begin the next frame.
						int read = inStream.read(ReadBuffer, count,   Math.min(inStream_available, BufferSize) );
						// A packet must start with the -2 marker; later chunks are appended to it
						if (ReadBuffer[0] == -2 || count > 0) {
							count += read;
							if (count < BufferSize) {
								continue;
							}

							// Drops the marker by shifting everything left one byte. ReadBuffer[0]
							// then becomes the value count, and the offsets below match those of
							// SubBufferForSend.
							System.arraycopy(ReadBuffer, 1, ReadBuffer, 0,  ReadBuffer.length - 1 );

							Log.e("Unity","Получен полный пакет "+count + " число - " + ReadBuffer[5]);

							int dsMapIndex = RunnerJNILib.jCreateDsMap( null, null, null );
							RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bt_OnReceive");
							// The count byte is signed, so 0 to 127 values can be read back; a
							// negative count adds no values.
							RunnerJNILib.DsMapAddDouble(dsMapIndex, "values", ReadBuffer[0] );
							IndexReceive = 1;

							// Each value is a type byte giving its width (2 for short, 4 for int,
							// 8 for double), followed by that many big-endian bytes. For example,
							// the bytes 1, 4, 0, 0, 0, 5 decode as values = 1 and value_0 = 5. A
							// type byte other than 2, 4 or 8 moves IndexReceive forward by one
							// byte only.
							for(int i = 0; i < ReadBuffer[0] && IndexReceive < ReadBuffer.length; i++) {
								type = ReadBuffer[IndexReceive];
								IndexReceive++;
								// Stops decoding when the declared width would run past the end of
								// the buffer.
								if (IndexReceive + type > ReadBuffer.length) {
									break;
								}

								if (type == 2) {
									System.arraycopy(ReadBuffer, IndexReceive, ShortArrayReceive, 0, type);
									RunnerJNILib.DsMapAddDouble(dsMapIndex, "value_" + i, ByteBuffer.wrap(ShortArrayReceive).getShort());
									Log.e("Unity"," п =" + ByteBuffer.wrap(ShortArrayReceive).getShort());
									IndexReceive += type;

								}
								if (type == 4) {
									System.arraycopy(ReadBuffer, IndexReceive, IntArrayReceive, 0, type);
									RunnerJNILib.DsMapAddDouble(dsMapIndex, "value_" + i, ByteBuffer.wrap(IntArrayReceive).getInt());
									Log.e("Unity"," п =" + ByteBuffer.wrap(IntArrayReceive).getInt());
									IndexReceive += type;

								}
								if (type == 8) {
									System.arraycopy(ReadBuffer, IndexReceive, DoubleArrayReceive, 0, type);
									RunnerJNILib.DsMapAddDouble(dsMapIndex, "value_" + i, ByteBuffer.wrap(DoubleArrayReceive).getDouble());
									Log.e("Unity"," п =" + ByteBuffer.wrap(DoubleArrayReceive).getDouble());
									IndexReceive += type;

								}
							}
							RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
							count = 0;
						}else{
							// A first chunk that does not start with the marker is discarded
							// whole.
							Log.e("Unity","Потерян пакет_______________________________________________________");
							count = 0;
						}
					}
				} catch (final IOException e) {
					Log.e("Unity","Ошибка в принятии пакета======================================================");
					e.printStackTrace();
				}
			}
			Log.e("Unity","Прием пакетов закрылся");
		}
	}

	//=============================================================================
	//BUFFER
	//=============================================================================
	byte[] DoubleArray = new byte[8];
	byte[] IntArray = new byte[4];
	byte[] ShortArray = new byte[2];
	byte[] SubBufferForSend;
	int SubBufferIndex = 1;

	/**
	 * Starts a new outgoing payload: byte 0 counts the values, and each BufferPut call appends
	 * after it. size must cover one count byte plus 1 + width for each value, and be at most
	 * BufferSize - 1 (799) so BufferSend can fit it after the marker. For example, one int and one
	 * double need 1 + 5 + 9 = 15 bytes.
	 */
	public void BufferInit( double size )
	{
		SubBufferForSend = new byte[(int)size];
		SubBufferIndex = 1;
		SubBufferForSend[0] = 0;
	}

	/**
	 * Appends type byte 8 and the big-endian double, then increments the count. Nothing checks
	 * bounds, so going past the size given to BufferInit throws.
	 */
	public void BufferPutDouble( double value)
	{
		SubBufferForSend[SubBufferIndex] = 8;
		SubBufferIndex++;
		ByteBuffer.wrap(DoubleArray).putDouble(value);

		System.arraycopy(DoubleArray, 0, SubBufferForSend, SubBufferIndex, 8);
		SubBufferIndex += 8 ;
		SubBufferForSend[ 0 ]++ ;
	}

	/**
	 * Works like BufferPutDouble with width 4. The value is truncated toward zero to an int, so
	 * 3.9 becomes 3.
	 */
	public void BufferPutInt( double value)
	{
		SubBufferForSend[SubBufferIndex] = 4;
		SubBufferIndex++;
		ByteBuffer.wrap(IntArray).putInt((int)value);

		System.arraycopy(IntArray, 0, SubBufferForSend, SubBufferIndex, 4);
		SubBufferIndex += 4 ;
		SubBufferForSend[ 0 ]++;
	}

	/**
	 * Width 2. The cast goes through int first, so 70000 wraps to 4464.
	 */
	public void BufferPutShort( double value)
	{
		SubBufferForSend[SubBufferIndex] = 2;
		SubBufferIndex++;
		ByteBuffer.wrap(ShortArray).putShort((short)value);

		System.arraycopy(ShortArray, 0, SubBufferForSend, SubBufferIndex, 2);
		SubBufferIndex += 2 ;
		SubBufferForSend[ 0 ]++ ;
	}

	/**
	 * Writes one full frame of BufferSize bytes: the -2 marker, the payload, then zeros. For
	 * example, after BufferInit(6) and BufferPutInt(5), the frame begins -2, 1, 4, 0, 0, 0, 5 and
	 * is zero up to byte 799. Nothing is sent unless a socket exists and IsConnectedVal is set,
	 * and write errors are only logged.
	 */
	public void BufferSend()
	{

		if ( (serverSocket != null || ServerSocket != null  || ClientSocket != null) && IsConnectedVal){

			// Zeroing first clears any bytes left over from a longer earlier payload.
			Arrays.fill(SendBuffer, (byte) 0);
			System.arraycopy(SubBufferForSend, 0, SendBuffer, 1, SubBufferForSend.length);
			SendBuffer[0] = -2;

			try {
				Log.e("Unity","Отправляем пакет");
				if (outputStream != null)
					outputStream.write(SendBuffer);
			} catch (IOException e) {
				Log.e("Unity","Отправка навернулась");
				e.printStackTrace();
			}
		}
	}

	//=============================================================================
	//---Receive

	int IndexReceive = 1;
	/**
	 * Width byte of the value being decoded, which is also how far IndexReceive moves past that
	 * value.
	 */
	int type = 0;
	/**
	 * Scratch arrays: each value's bytes are copied into one of these before ByteBuffer decodes
	 * them in big-endian order.
	 */
	byte[] DoubleArrayReceive = new byte[8];
	byte[] IntArrayReceive = new byte[4];
	byte[] ShortArrayReceive = new byte[2];
	byte[] MessBytes;


	//=============================================================================
	public void RequestToDiscoverable() throws IOException {
		// Makes this device reachable and waits for a single client. It turns Bluetooth on, asks
		// for 300 s of discoverability unless the device is already discoverable, then opens the
		// listening socket for UUIDown. Finally it starts ServerAcceptThread, which raises
		// Bt_OnConnected when a client joins. The discoverability request casts the context to
		// Activity.
		Context context = RunnerJNILib.GetApplicationContext();
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		//if bluetooth is not ON discoverable is also not ON
		//so we will first start bluetooth then ask for discoverability permission
		if(BluetoothAdapter.getDefaultAdapter().getScanMode() !=
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			Intent discoverableIntent = new
					Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			((Activity) context).startActivity(discoverableIntent);
		}

		// The adapter comes on asynchronously after enable, so it gets up to 5 s before listening.
		for (int i = 0; i < 50 && !BluetoothAdapter.getDefaultAdapter().isEnabled(); i++) {
			SystemClock.sleep(100);
		}
		serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord("NAME", UUID.fromString(UUIDown));
		Log.e("Unity", "Socket created " + serverSocket.toString());
		new ServerAcceptThread().start();
	}

	/**
	 * Removes the bond of the last device found by discovery. When findedDevice is null, the
	 * resulting exception is caught and only printed.
	 */
	public void unpairDevice() {
		try {
			Method m = findedDevice.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(findedDevice, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toast.makeText needs a thread with a Looper. The broadcast receivers call this on the main
	 * thread.
	 */
	public void showToast(String payload) {
		Context context = RunnerJNILib.GetApplicationContext();
		Toast.makeText(context, payload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a fresh scan only when none is running. The found list is replaced, and the receiver
	 * is unregistered before it is registered, so it is never registered twice. The error from
	 * unregistering on the first run is ignored.
	 */
	public void StartFindBluetooth(){
		Context context = RunnerJNILib.GetApplicationContext();
		SetAdapter();
		if(!adapter.isDiscovering()){
			FindedDevicesList = new ArrayList<>();
			Log.e("Unity", "Started finding");
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			try {
				context.unregisterReceiver(FindedDevices);
			} catch (IllegalArgumentException e) {
			}
			context.registerReceiver(FindedDevices, filter);
			adapter.startDiscovery();
		}
	}

	/**
	 * Uses the adapter field, so setContext must have run first.
	 */
	public void StopFindBluetooth(){
		if(adapter.isDiscovering()){
			adapter.cancelDiscovery();
		}
	}

	/**
	 * Removes every bond on the device, not just those this class created, each through the hidden
	 * removeBond. A failure is logged per device and does not stop the loop.
	 */
	public void RemoveBonds(){
		if(adapter.getBondedDevices().size() > 0){
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				try {
					Method m = device.getClass()
							.getMethod("removeBond", (Class[]) null);
					m.invoke(device, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void BluetoothEnable(){
		if(!adapter.isEnabled()){
			adapter.enable();
		}
	}
	public void BluetoothDisable(){
		// Turns the radio off only when no socket exists, so an open link or listener is never
		// cut; otherwise the call does nothing.
		if(adapter.isEnabled() && serverSocket == null && ServerSocket == null && ClientSocket == null ){
			adapter.disable();
		}
	}

	protected void onDestroy() {
	}

	protected void onStop()
	{
	}
}
