/*
 * Static entry point that holds one Transport chosen by init and runs request/response exchanges
 * over it. A caller calls init, then connectDevice, then a sendAndRecv variant. Each variant
 * installs a Transport.Listener through sendAndRecvAsync, writes the request, and blocks until the
 * listener reports a complete reply, an error, a disconnect or the timeout. mBTService and
 * mListener are shared by all callers; sendAndRecvAsync and detachListener both synchronize on the
 * class, so installing and removing a listener cannot interleave. Results are int codes: 0 for
 * success or one of the ERR_ constants.
 */
package ft.key.bt.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import ft.key.bt.sdk.log.Log2;
import ft.key.bt.sdk.connection.Bt3Transport;
import ft.key.bt.sdk.connection.Bt4Transport;
import ft.key.bt.sdk.connection.Transport;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothKeyDevice
{
    private static final boolean D = true; // log开关
    public static final String SDK_VERSION = "2017.10.26"; // SDK版本
    
    /** 蓝牙版本 */
    public static final int TYPE_BT3 = 1; // 蓝牙3.0
    public static final int TYPE_BT4 = 2; // 蓝牙4.0
    
    
    /**
     * 函数返回值error code <br>
     */
    private static final int error_offset = 0x60060000;
    /**
     * Each error code is this base plus a small index, so all are nonzero and distinct from the
     * success value 0; for example ERR_BUF_SMALL is 0x60060001.
     */
    public static final int ERR_BUF_SMALL = error_offset + 0x0001;// 缓冲太小
    public static final int ERR_RECV_DATA_ERR = error_offset + 0x0002;// 接收数据有问题
    public static final int ERR_SEND_ERR = error_offset + 0x0003;// 发送数据失败
    public static final int ERR_RECV_DATA_TIMEOUT = error_offset + 0x0004;// 接收数据超时
    public static final int ERR_INIT_BLUETOOTH = error_offset + 0x0005;// 初始化蓝牙失败
    public static final int ERR_INIT_CONNECT = error_offset + 0x0006;// 初始化连接失败
    public static final int ERR_CONNECT_BROKEN = error_offset + 0x0007;// 连接断开
    public static final int ERR_IN_DISCONNECT_STATE = error_offset + 0x0008;// 未连接状态
    public static final int ERR_BOND_FAIL = error_offset + 0x0009;// 配对失败
    /**
     * Returned by sendAndRecvViaFuture when the waiting thread is interrupted.
     */
    public static final int ERR_CONCURRENT_EXCEPTION = error_offset + 0x000F;
    
    
    /** 默认的超时时间(1000ms) */
    public static final int DEFAULT_TIMEOUT_MILLISECONDS = 1000;

    
    /**
     * Null before init, after destroy, or when init got an unknown type; in those cases the
     * operations report not connected or connect failure.
     */
    private static Transport mBTService = null;
    
    /**
     * Listener last installed by sendAndRecvAsync; detachListener compares against it so that
     * cleanup of a finished request clears the transport's listener only if no newer request has
     * replaced it.
     */
    private static Transport.Listener mListener = null;
    
    /**
     * Sdk初始化
     * 
     * @param type 蓝牙版本
     */
    public static void init(int type)
    {
        // The previous transport is closed first, so re-initialising does not leave the old one
        // open.
        if (mBTService != null)
        {
            mBTService.close();
            mBTService = null;
        }
        
        // A type other than TYPE_BT3 or TYPE_BT4 leaves mBTService null.
        if (type == TYPE_BT3)
        {
            mBTService = new Bt3Transport();
        }
        else if (type == TYPE_BT4)
        {
            mBTService = new Bt4Transport();
        }
    }
    
    /**
     * 销毁 Sdk
     */
    public static void destroy()
    {
        if (mBTService != null)
        {
            mBTService.close();
            mBTService = null;
        }
    }
    
    /**
     * send data and receive,用于密钥与app交互数据
     * 
     * @param data 发送的数据
     * @param datalen 数据长度
     * @param Recv 接收到的数据
     * @param recvLenPtr [0]为接收数据长度
     * @param timeout 超时时间
     * @return error code(0:went well),see ERR_BUF_SMALL,ERR_RECV_DATA_ERR,ERR_RECV_DATA_TIMEOUT,ERR_INIT_BLUETOOTH,
     *         ERR_INIT_CONNECT,ERR_CONNECT_BROKEN
     */
    public static int sendAndRecv(
            byte[] data,
            int datalen,
            byte[] Recv,
            int[] recvLenPtr,
            int timeout)
    {
        int nRet = 0;
        
        // A state of 0 is treated as disconnected; getState also returns 0 when no transport
        // exists.
        nRet = getState();
        if (nRet == 0)
        {
            return ERR_IN_DISCONNECT_STATE;
        }
        
        // Delegates to the future-based path with the native-backed default analyzer;
        // sendAndRecvAsync repeats the state check under the class lock.
        return sendAndRecvViaFuture(data, datalen, Recv, recvLenPtr,
                new DefaultRecvDataAnalyzer(), timeout);
    }
    
    /**
     * send data and receive,用于密钥与app交互数据
     * 
     * @param data 发送的数据
     * @param datalen 数据长度
     * @param Recv 接收到的数据
     * @param recvLenPtr [0]为接收数据长度
     * @param analyzer 接收数据时的分析器，用于判断当前是否接收完毕
     * @param timeout 超时时间
     * @return error code(0:went well),see ERR_BUF_SMALL,ERR_RECV_DATA_ERR,ERR_RECV_DATA_TIMEOUT,ERR_INIT_BLUETOOTH,
     *         ERR_INIT_CONNECT,ERR_CONNECT_BROKEN
     */
    public static int sendAndRecv(
            byte[] data,
            int datalen,
            byte[] Recv,
            int[] recvLenPtr,
            DataAnalyzer analyzer,
            int timeout)
    {
        // lock pairs this thread's wait with SyncRecvCallback's notify calls; resultCode is a
        // one-element array so the callback can hand its code back.
        Object lock = new Object();
        int[] resultCode = new int[1];
        
        // A zero or negative timeout becomes 1000 ms, since wait(0) would block with no limit and
        // a negative value is rejected by wait.
        if(timeout <= 0)
            timeout = DEFAULT_TIMEOUT_MILLISECONDS;
        
        /** 定义接收数据的处理类 */
        Transport.Listener callback_notifyRecvData = new SyncRecvCallback(
                analyzer,
                lock,
                Recv,
                recvLenPtr,
                resultCode);
        
        // The request is sent while this thread holds lock, so a callback trying to notify blocks
        // until this thread enters lock.wait and releases it; a reply arriving between the write
        // and the wait is therefore not lost.
        synchronized (lock)
        {
            // Preset so that if the wait ends by timeout with no callback having written a code,
            // the caller gets ERR_RECV_DATA_TIMEOUT.
            resultCode[0] = ERR_RECV_DATA_TIMEOUT; // 设置超时返回值
            int resultcode = sendAndRecvAsync(data, datalen,
                    callback_notifyRecvData);
            if (resultcode != 0)
                return resultcode;
            
            log("send success, wait(" + timeout + "ms)");
            
            try
            {
                // wait releases lock and returns on notify, on timeout or spuriously; the method
                // returns whatever resultCode holds at that moment.
                lock.wait(timeout);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            log("wait end... ResultCode=" + resultCode[0]);
        }
        
        if (mBTService != null)
        {
            // Removes the listener only if it is still the current one, so a later request's
            // listener stays in place.
            detachListener(callback_notifyRecvData);
        }
        
        return resultCode[0];
    }
    
    /**
     * send data and receive,用于密钥与app交互数据
     * 
     * @param data 发送的数据
     * @param datalen 数据长度
     * @param Recv 接收到的数据
     * @param recvLenPtr [0]为接收数据长度
     * @param analyzer 接收数据时的分析器，用于判断当前是否接收完毕
     * @param timeout 超时时间
     * @return error code(0:went well),see ERR_BUF_SMALL,ERR_RECV_DATA_ERR,ERR_RECV_DATA_TIMEOUT,ERR_INIT_BLUETOOTH,
     *         ERR_INIT_CONNECT,ERR_CONNECT_BROKEN
     */
    public static int sendAndRecvViaFuture(
            byte[] data,
            int datalen,
            byte[] Recv,
            int[] recvLenPtr,
            DataAnalyzer analyzer,
            int timeout)
    {
        // Non-positive timeouts are defaulted to 1000 ms here as well before being passed to
        // CountDownLatch.await.
        if(timeout <= 0)
            timeout = DEFAULT_TIMEOUT_MILLISECONDS;
        
        int resultcode = 0;
        RecvFuture future = new RecvFuture(analyzer);
        
        
        // sendAndRecvAsync installs the listener before writing, so on a send failure it may
        // already be in place and is detached before returning.
        resultcode = sendAndRecvAsync(data, datalen, future);
        if (resultcode != 0)
        {
            detachListener(future);
            return resultcode;
        }
        
        try
        {
            RecvFuture.RecvResult result = future.awaitResult(timeout, TimeUnit.MILLISECONDS);
            // A nonzero code from disconnect, analyzer error or the buffer limit is passed through
            // without copying any data.
            if (result.resultCode == 0)
            {
                // Recv must hold the whole reply; for example, a 300-byte reply with a 256-byte
                // Recv returns ERR_BUF_SMALL and leaves recvLenPtr untouched, while the finally
                // block still detaches the listener.
                if (Recv.length < result.length)
                {
                    return ERR_BUF_SMALL; // 缓存小
                }
                System.arraycopy(result.data, 0, Recv, 0, result.length);
                recvLenPtr[0] = result.length;
            }
            
            resultcode = result.resultCode;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            resultcode = ERR_CONCURRENT_EXCEPTION;
        }
        catch (TimeoutException e)
        {
            e.printStackTrace();
            resultcode = ERR_RECV_DATA_TIMEOUT;
        }
        finally
        {
            // Runs on every exit, including the early ERR_BUF_SMALL return, so the future is
            // removed whenever it is still the current listener.
            detachListener(future);
        }
        
        return resultcode;
    }
    
    /**
     * Synchronized on the class together with detachListener. It installs recv before writing so
     * that a reply arriving right after the write reaches it, records recv in mListener, and maps
     * the transport's write result to 0 or ERR_SEND_ERR. It does not wait; replies arrive through
     * recv's callbacks.
     */
    public synchronized static int sendAndRecvAsync(
            byte[] sendData,
            int datalen,
            Transport.Listener recv)
    {
        int resultcode = 0;
        int nRet = getState();
        if (nRet == 0)
        {
            return ERR_IN_DISCONNECT_STATE;
        }
        
        if (mBTService != null)
        {
            mBTService.setListener(recv);
            mListener = recv;
            boolean status = mBTService.write(sendData, datalen);
            
            log("== Write Data Success ? : " + status);
            
            resultcode = status ? 0 : ERR_SEND_ERR;
        }
        else
        {
            resultcode = ERR_IN_DISCONNECT_STATE;
        }
        
        return resultcode;
    }
    
    /**
     * 设置消息处理器
     * 
     * @param handle
     */
    public static void setHandler(Handler handle)
    {
        // Has no effect before init, so call it after init and again after each re-init.
        if (mBTService != null)
        {
            mBTService.setHandler(handle);
        }
    }
    
    /**
     * 连接设备
     * 
     * @param context Context
     * @param device 远程蓝牙设备
     */
    public static int connectDevice(Context context, BluetoothDevice device)
    {
        // initialize must succeed before connect is tried; if either fails, or there is no
        // transport, the result is ERR_INIT_CONNECT.
        boolean result = false;
        if (mBTService != null)
        {
            result = mBTService.initialize(context);
            if (result == true)
            {
                result = mBTService.connect(context, device);
            }
            if (result == true)
            {
                return 0;
            }
        }
        return ERR_INIT_CONNECT;
    }
    
    /**
     * 断开设备<br>
     * 断开蓝牙
     */
    public static int disconnectDevice()
    {
        if (mBTService != null)
        {
            mBTService.disconnect();
        }
        
        // Returns 0 whether or not a transport existed.
        return 0;
    }
    
    public static int getState()
    {
        if (mBTService != null)
        {
            return mBTService.getState();
        }
        return 0;
    }
    
    /**
     * Compares by identity, so the cleanup of an older request that runs after a newer request has
     * started leaves the newer listener installed.
     */
    private synchronized static void detachListener(Transport.Listener recv)
    {
        if (mBTService != null && mListener == recv)
        {
            mBTService.setListener(null);
            mListener = null;
        }
    }
    
    /**
     * Forwards to Log2, whose output method has an empty body, so these messages produce no
     * output.
     */
    private static void log(String str)
    {
        Log2.print(TAG, str);
    }
    
    private static final String TAG = BluetoothKeyDevice.class.getSimpleName();
}
