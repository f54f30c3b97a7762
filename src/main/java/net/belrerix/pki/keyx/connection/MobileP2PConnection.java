/*
 * Keeps one shared connection to a PC peer through the mobile-key P2P comm object and answers the
 * PC's function calls. connect registers this instance as the comm notifier, asks comm to connect,
 * and starts a thread that loops a silent audio file at zero volume; CommConnected or disconnect
 * stops that playback. Requests arrive in RecvNotify as UTF-8 JSON, are routed by their Function
 * field to MobileKeyService, and go back as JSON followed by a zero byte. Connect and disconnect
 * events reach the optional handler as messages 1 and 2.
 */
package net.belrerix.pki.keyx.connection;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import net.belrerix.mobilekey.BelrerixMobileKeyMobileComm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.belrerix.mobilekey.MobileP2PComm;
import net.belrerix.mobilekey.MobileUINotifier;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.bean.mobilekey.ChangePwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.CreateDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataLengthRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.EmptyKeyReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.EmptyKeyRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.EnumDevicesRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.GetPwdRetryNumReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.RetryNumRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.VerifyPwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.WriteDataReqModel;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.MobileKeyService;

/**
 * 连接中维护的对象类
 */
@Deprecated
public class MobileP2PConnection implements MobileUINotifier, Connection {
	//自身实例
	private static MobileP2PConnection instance;
	//连接的设备地址
	private String deviceAddress = "";
	//最后一次连通时间，单位毫秒
	private long lastActiveTime = 0;
	//连接特征标志
	private boolean flag = false;
	//移动端连接P2P对象类
	private MobileP2PComm comm;
	//消息处理器
	private Handler handler;
	/**
	 * Created once in the constructor and reused; it is reset before each start and also serves as
	 * the lock for playbackStopped.
	 */
	private MediaPlayer player;
	// Set once playback has been asked to stop for the current connect; guarded by player.
	private boolean playbackStopped = false;
	/**
	 * Holds the most recently started playback thread; each connect replaces it.
	 */
	private Thread thread;

	/**
	 * Private so instances come only from getInstance; comm is the shared instance from
	 * BelrerixMobileKeyMobileComm.
	 */
	private MobileP2PConnection() {
		comm = BelrerixMobileKeyMobileComm.getInstance();
		player = new MediaPlayer();
	}

	//构造只含状态码的返回数据
	private byte[] buildStatusResponse(int status) {
		// Starts empty so that if serialization throws, dispatchRequest sends back only the
		// terminating zero byte.
		byte[] data = new byte[0];
		EmptyKeyRespModel resp = new EmptyKeyRespModel();
		resp.setStatus(status);
		try {
			data = JSON.toJSONString(resp).getBytes("utf-8");
		} catch (Exception error) {
			error.printStackTrace();
		}
		return data;
	}

	/**
	 * 根据Function字段的值来判断请求类型，分发给业务层处理
	 * 将业务层返回的结果采取封装成字节数组返回
	 *
	 * @param json 请求JSON
	 * @return 以\0结尾的JSON字节数组
	 */
	private byte[] dispatchRequest(String json) {
		// If parsing throws, function stays null, no named branch matches, and the final branch
		// answers with status -9.
		String function = null;
		byte[] data = new byte[0];
		try {
			EmptyKeyReqModel request = JSON.parseObject(json, EmptyKeyReqModel.class);
			function = request.getFunction();
		} catch (Exception error) {
			error.getMessage();
		}

		// Each named branch parses the same JSON again into its own request type, calls
		// MobileKeyService, and serializes the result as UTF-8.
		if ("EnumDevices".equals(function)) {
			EnumDevicesRespModel resp = MobileKeyService.enumDevices();
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("GetCerts".equals(function)) {
			MobileGetCertsRespModel resp = MobileKeyService.getCertificates(JSON.parseObject(json, MobileGetCertsReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("ChangePwd".equals(function)) {
			RetryNumRespModel resp = MobileKeyService.changePassword(JSON.parseObject(json, ChangePwdReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("Cipher".equals(function)) {
			// Cipher gets the same -9 status as UnlockUserPwd, which is marked unsupported, and as
			// unknown functions.
			data = buildStatusResponse(-9);
		} else if ("CreateData".equals(function)) {
			EmptyKeyRespModel resp = MobileKeyService.createData(JSON.parseObject(json, CreateDataReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("DeleteData".equals(function)) {
			EmptyKeyRespModel resp = MobileKeyService.deleteData(JSON.parseObject(json, DataReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("GetDataLength".equals(function)) {
			DataLengthRespModel resp = MobileKeyService.getDataLength(JSON.parseObject(json, DataReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("ReadData".equals(function)) {
			ReadDataRespModel resp = MobileKeyService.readData(JSON.parseObject(json, ReadDataReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("WriteData".equals(function)) {
			EmptyKeyRespModel resp = MobileKeyService.writeData(JSON.parseObject(json, WriteDataReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("KeyPairSign".equals(function)) {
			KeyPairSignRespModel resp = MobileKeyService.sign(JSON.parseObject(json, KeyPairSignReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("KeyPairDecrypt".equals(function)) {
			KeyPairDecryptRespModel resp = MobileKeyService.decrypt(JSON.parseObject(json, KeyPairDecryptReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("VerifyPwd".equals(function)) {
			RetryNumRespModel resp = MobileKeyService.verifyPassword(JSON.parseObject(json, VerifyPwdReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("GetPwdRetryNumber".equals(function)) {
			RetryNumRespModel resp = MobileKeyService.getRetryNum(JSON.parseObject(json, GetPwdRetryNumReqModel.class));
			try {
				data = JSON.toJSONString(resp).getBytes("utf-8");
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else if ("UnlockUserPwd".equals(function)) {
			//不支持该功能
			data = buildStatusResponse(-9);
		} else {
			// Reached for unknown or missing Function values.
			data = buildStatusResponse(-9);
		}

		//将结果尾部添加\0
		byte[] response = new byte[data.length + 1];
		// The zero byte ends the reply; for example, 10 bytes of JSON give an 11-byte array whose
		// index 10 is 0.
		response[data.length] = 0;
		System.arraycopy(data, 0, response, 0, data.length);

		return response;
	}

	/**
	 * 获取实例
	 * 同步处理避免多线程同时出现多个实例
	 *
	 * @return 本实例
	 */
	public static synchronized MobileP2PConnection getInstance() {
		// The synchronized method keeps two threads from each creating an instance.
		if (instance == null) {
			instance = new MobileP2PConnection();
		}
		return instance;
	}

	/**
	 * 启动静默播放
	 *
	 * @throws IOException 异常
	 */
	private void startSilentPlayback() throws IOException {
		// reset brings the player back to its idle state so that setDataSource can be called again
		// on the reused player.
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
		player.setLooping(true);
		player.setVolume(0f, 0f);
		Context context = BelrerixApplication.getInstance().getApplicationContext();
		// The bundled raw resource is copied to a file in the app files directory so its file
		// descriptor can be handed to the player.
		File file = new File(context.getFilesDir(), "silent.mp3");
		FileUtils.copyStreamToFile(context.getResources().openRawResource(R.raw.silent), file.getAbsolutePath());
		FileInputStream input = new FileInputStream(file);
		try {
			player.setDataSource(input.getFD());
		} finally {
			// Closed in finally so the stream is released even when setDataSource throws.
			input.close();
		}
		// prepare is synchronous; playback then loops forever at zero volume until
		// stopSilentPlayback.
		player.prepare();
		player.start();
	}

	/**
	 * 停止静默播放
	 */
	private void stopSilentPlayback() {
		// Setting the flag under the player lock means a playback thread that has not yet taken
		// the lock will see it and skip starting.
		synchronized (player) {
			playbackStopped = true;
			if (player.isPlaying()) {
				player.stop();
			}
		}
	}

	/**
	 * 连接建立成功会触发到此方法
	 *
	 * @param Info 连接成功后返回的连接信息
	 */
	@Override
	public void CommConnected(String Info) {
		// Refreshes the idle clock, tells the handler with message 1, and stops the silent
		// playback that was started during connect.
		lastActiveTime = System.currentTimeMillis();
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}
		stopSilentPlayback();
	}

	/**
	 * 连接断开时会触发到此方法
	 *
	 * @param status 断开类型
	 */
	@Override
	public void CommDisConnected(int status, String Info) {
		// Sends message 2 to the handler; playback is not stopped here.
		lastActiveTime = System.currentTimeMillis();
		if (handler != null) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * 收到PC端发送过来的函数调用请求
	 *
	 * @param request PC端发送过来的数据，是JSON数据的字节数组
	 * @return 返回调用后的结果                返回的数据，必须是JSON数据的字节数组
	 */
	@Override
	public byte[] RecvNotify(byte[] request) {
		// If decoding throws, json stays empty and dispatchRequest treats it as a request without
		// a usable Function.
		lastActiveTime = System.currentTimeMillis();
		String json = "";
		try {
			json = new String(request, "utf-8");
		} catch (Exception error) {
			error.printStackTrace();
		}
		return dispatchRequest(json);
	}

	/**
	 * 连接设备连接入口
	 *
	 * @param deviceAddress 设备地址
	 * @return 连接结果，0 表示成功
	 */
	public long connect(String deviceAddress) {
		// Clears the stop request left from any earlier connect so this connect's playback can
		// start.
		synchronized (player) {
			playbackStopped = false;
		}
		// The notifier is registered before ConnectToPC so that connection callbacks reach this
		// instance.
		comm.SetUINotifier(this);
		long result = comm.ConnectToPC(deviceAddress);
		// The address and time are stored only when the result is 0; on failure the previous
		// address is kept. The playback thread starts whatever the result.
		if (result == 0) {
			this.deviceAddress = deviceAddress;
			lastActiveTime = System.currentTimeMillis();
		}
		//在线程中启动静默播放
		thread = new Thread() {
			@Override
			public void run() {
				// The thread holds the lock for the whole startup, so a concurrent
				// stopSilentPlayback waits until start has finished and then stops the player.
				synchronized (player) {
					try {
						if (!playbackStopped) {
							startSilentPlayback();
						}
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
			}
		};
		thread.start();

		return result;
	}

	/**
	 * The handler receives message 1 on connect and message 2 on disconnect; while it is null,
	 * those events are not forwarded.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * 判断连接是否过期（超过8小时未活动）
	 *
	 * @return 是否过期
	 */
	@Override
	public boolean isExpired() {
		// 8 h is 28,800,000 ms, which still fits in an int; while lastActiveTime is 0 the
		// connection counts as expired.
		return (System.currentTimeMillis() - lastActiveTime) > 8 * 60 * 60 * 1000;
	}

	@Override
	public boolean hasKey() {
		// True once a connect has returned 0; disconnect does not clear the address.
		return !TextUtils.isEmpty(deviceAddress);
	}

	@Override
	public boolean isFlagged() {
		return flag;
	}

	@Override
	public boolean isConnected() {
		// Only comm status 1 counts as connected; any other value counts as not connected.
		return comm.GetConnectStatus() == 1;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * Refreshes lastActiveTime, so isExpired stays false for 8 hours after a disconnect.
	 */
	public void disconnect() {
		lastActiveTime = System.currentTimeMillis();
		comm.CloseConnect();
		stopSilentPlayback();
	}
}
