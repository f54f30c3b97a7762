package net.belrerix.pki.keyx.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * disconnectTask sends the disconnect message only when handler is set; the socket is closed
 * either way.
 */
public class BluetoothConnection implements Connection {
	//保存的蓝牙Key，非空表示有蓝牙Key
	private String key = "";
	//最后一次连通时间，单位毫秒
	private long lastActiveTime = 0;
	//连接特征标志
	private boolean ready = false;
	//协议名称(bluetoothkey://)
	private String scheme = "bluetoothkey://";
	//蓝牙设备对象
	private BluetoothDevice device = null;
	//蓝牙Socket对象
	private BluetoothSocket socket = null;
	//单线程任务执行器
	ExecutorService executor = Executors.newSingleThreadExecutor();
	//消息处理器
	private Handler handler;

	//发送断开消息并关闭Socket
	public Runnable disconnectTask = new Runnable() {
		@Override
		public void run() {
			// The disconnect message is sent before the socket is closed. The value 2 is the same
			// one MobileP2PConnection sends on disconnect.
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
			closeSocket();
		}
	};

	public BluetoothConnection() {
	}

	/**
	 * 判断连接是否过期（超过8小时未活动）
	 *
	 * @return 是否过期
	 */
	@Override
	public boolean isExpired() {
		// 8 * 60 * 60 * 1000 = 28,800,000 ms, which fits in int. While lastActiveTime is 0 this is
		// always true.
		return (System.currentTimeMillis() - lastActiveTime) > 8 * 60 * 60 * 1000;
	}

	@Override
	public boolean hasKey() {
		return !TextUtils.isEmpty(key);
	}

	@Override
	public boolean isFlagged() {
		return ready;
	}

	/**
	 * 判断连接是连通状态
	 * 当socket不为空，并且其连接状态为connected时，才能确定为连接状态
	 * @return 是否连接成功
	 */
	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	/**
	 * 断开连接并释放Socket
	 */
	public void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
				// Clearing the field makes isConnected false and repeated calls no-ops. If close
				// throws, socket stays set.
				socket = null;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
