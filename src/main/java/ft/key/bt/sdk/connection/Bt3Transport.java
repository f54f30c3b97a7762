package ft.key.bt.sdk.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

import ft.key.bt.sdk.log.Log2;

/**
 * Classic Bluetooth transport using the SPP UUID. One thread opens the socket, a second one reads
 * from it. The states used are 0 (idle), 2 (connecting) and 3 (connected).
 */
public class Bt3Transport implements Transport{

	private static final String TAG = Bt3Transport.class.getSimpleName();
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //SPP
	/**
	 * Read once when a ConnectedThread starts its loop. Each onDataReceived call therefore carries
	 * at most this many bytes.
	 */
	public static int bufferSize = 1024;
	
	private BluetoothDevice device;
	private BluetoothAdapter bluetoothAdapter;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private Listener listener;
	private Handler handler;
	
	private int state; // current state of THIS connection.
	/**
	 * Never reassigned in this class, so every state message sent from here carries 9 in arg1.
	 */
	private int statusCode = 9; // status code sent along with state changes
	
	// Set the current state of THIS connection.
	//this method is synchronized  
	private synchronized void setState(int state){
		// A repeated state returns before posting, so the handler sees one message per transition.
		// On a fresh object, initialize's setState(0) posts nothing. The handler must be set
		// before the first real change.
		if (this.state == state) return;
		this.state = state;
		
		//notify the UI Activity of the change (what = 2: state change)
		Message msg = handler.obtainMessage(2);
		//set some value to msg
		msg.arg1 = statusCode;
		msg.arg2 = state;
		// This is the device stored by connected, so it stays null until the first connection
		// succeeds.
		msg.obj = device;
		msg.sendToTarget();
	}
	
	private static void log(String msg) {
		Log2.print(TAG, msg);
	}
	
	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private synchronized void connectionLost() {
		// cancel the threads that maintain the connection
		stop();
		
		// Runs after stop, so the state is already 0 when the listener hears of the disconnect.
		if (listener != null) listener.onDisconnected();
	}
	
	//=============================================================
	/**
	 * This thread runs while attempting to make an outgoing connection with a device. 
	 * It runs straight through; the connection either succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket socket;
		private BluetoothDevice device;
		private volatile boolean cancelled = false;
		
		/**
		 * The insecure socket on SDK 10 and above does not require an authenticated link.
		 */
		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) throws IOException {
			this.device = device;
			BluetoothSocket tempSocket = null;
			//get a BluetoothSocket for a connection with the given BluetoothDevice
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				tempSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
			}else {
				tempSocket = device.createRfcommSocketToServiceRecord(sppUuid);
			}
			this.socket = tempSocket;
			return;
		}
		
		@Override
		public void run() {
			log("BEGIN mConnectThread");
			
			//cancel discovery because it will slow down a connection
			bluetoothAdapter.cancelDiscovery();
			
			//make a connection to the BluetoothSocket
			try {
				log("mSocket.connect() --- 1");
				//This is a blocking call and will only return on a successful connection or an exception
				socket.connect();	
				log("mSocket.connect() --- 2");
			} catch (Exception e) {
                // Any failure of the first connect other than cancel closing the socket falls
                // through to a second attempt on RFCOMM channel 5.
                if (cancelled) return;
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

				// fall back to a socket on RFCOMM channel 5 through the hidden createRfcommSocket()
				try {
					Method method = device.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                    socket = (BluetoothSocket)method.invoke(device, new Object[]{Integer.valueOf(5)});
                    log("mSocket.connect() --- 3");
                    socket.connect();
                    log("mSocket.connect() --- 4");
                }
                catch(Exception e1)
                {
                	 e1.printStackTrace();
                	 //connection failed
                     if (!cancelled) connectionLost();
                     return;
                }
			}

            //Start the ConnectedThread
			connected(socket, device);
		}//run()
		
		/**
		 * Closing the socket makes a connect() blocked in run throw.
		 */
		public void cancel() {
			log("== cancel()");
			cancelled = true;
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//ConnectThread
	
	//=============================================================
	/**
	 * This thread runs during a connection with a remote device. It handles all incoming 
	 * and outgoing data.
	 */
	private class ConnectedThread extends Thread {
		private BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;
		
		public ConnectedThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			return;
		}

        /**
         * Call this from the main activity to shutdown the connection
         */
		public void cancel() {
			// Closing the input stream makes a pending read throw. run then calls connectionLost,
			// so onDisconnected fires even after a requested stop.
			log("+++ cancel()");
			try {
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			log("ConnectedThread run()");
			// One buffer is reused for every read, so listeners must copy any bytes they keep
			// beyond the callback.
			byte[] buffer = new byte[bufferSize]; //buffer store for the stream
			int bytesRead = 0; // bytes returned from read()
			//keep listening to the InputStream while connected
	        while (true) {
	       	 	try {
					bytesRead = inputStream.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					log("mSocket.connect() failed--- 2");
					Bt3Transport.this.connectionLost();
					break;
				}
			
				if (listener != null) listener.onDataReceived(buffer, bytesRead);
	        }//while
		}//run
		
		/**
		 * Runs on the caller's thread. An exception only returns false and leaves the connection
		 * as it is.
		 */
		public boolean write(byte[] data, int length) {
			log("BEGIN write()");  
			try {
				outputStream.write(data, 0, length);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}//ConnectedThread

	@Override
	public boolean initialize(Context context) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) return false;
		setState(0);
		return true;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
		return;
	}
	
	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
		return;
	}

	@Override
	public synchronized int getState() {
		return state;
	}
	
	/**
	 * Any earlier attempt or connection is cancelled first. Returning true only means the thread
	 * started; the outcome arrives as a state 3 or 0 message.
	 */
	@Override
	public synchronized boolean connect(Context context, BluetoothDevice device) {
		log("connect to: " + device);
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		
        // Start the thread to connect with the given device
		try {
			connectThread = new ConnectThread(device);
		} catch (IOException e) {
			e.printStackTrace();
			// Reached when the socket cannot be created; no thread is started in that case.
			setState(0);
			return false;
		}
		connectThread.start();
		setState(2); // connecting
		return true;
	}

	@Override
	public void disconnect() {
		stop();
	}

	@Override
	public void close() {
		stop();
	}

	@Override
	public boolean write(byte[] data, int length) {
		// state is 3 only after connected has started a ConnectedThread.
		if (state != 3 || connectedThread == null) return false;
		return connectedThread.write(data, length);
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		// The connected thread is cancelled before the connecting one, and the method always ends
		// in state 0.
		log("stop()");
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		
		setState(0);
	}

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket	The BluetoothSocket on which the connection was made 
     * @param device	The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Replaces any running ConnectedThread. This is the only place the device field is
        // updated.
        log("connected()");

        if (connectedThread != null) {
        	connectedThread.cancel();
        	connectedThread = null;
        }
        //Start the thread to manage the connection and perform transmissions
        try {
			connectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			e.printStackTrace();
			setState(0);
			return;
		}
        connectedThread.start();

        // device is set before setState(3), so the connected message carries it.
        this.device = device;

        setState(3); // connected
    }    

}
