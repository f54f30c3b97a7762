/*
 * Accumulates reply fragments for the wait/notify form of BluetoothKeyDevice.sendAndRecv. Each
 * fragment is appended to an internal growing buffer, and the whole buffer is checked by the
 * analyzer. On a complete reply the buffer is copied into the caller's out array with its length
 * in outLength. The outcome goes into the shared resultCode array, and the waiting thread is woken
 * by notify on the shared lock; a disconnect sets ERR_CONNECT_BROKEN and wakes it the same way.
 */
package ft.key.bt.sdk;

import ft.key.bt.sdk.connection.Transport;

/** 用于处理Transport接收数据时的回调 */
public class SyncRecvCallback implements Transport.Listener
{
    private DataAnalyzer analyzer;
    private Object lock;
    private byte[] out;
    private int[] outLength;
    private int[] resultCode; // 结果码,与等待线程共享
    private int length;//缓存长度
    private byte[] buffer;

    public SyncRecvCallback(DataAnalyzer analyzer,Object lock,byte[] out,int[] length,int[] resultCode)
    {
        this.length = 0;
        this.buffer = new byte[256];//先提供一个默认值
        this.analyzer = analyzer;
        this.lock = lock;
        this.out = out;
        this.outLength = length;
        this.resultCode = resultCode;
    }
    
    @Override
    public void onDisconnected()
    {
        resultCode[0] = BluetoothKeyDevice.ERR_CONNECT_BROKEN;
        synchronized (lock)
        {
            lock.notify();//发送断开通知
        }
    }

    @Override
    public synchronized void onDataReceived(byte[] redata, int datalen)
    {
        //每次新的数据进来,尝试对缓存进行扩容
        if((buffer.length - length) < datalen)
        {
            // Doubles until the free space fits the fragment; for example, capacity 256 holding
            // 250 bytes with 20 arriving grows to 512.
            int newSize = buffer.length*2;
            while((newSize - length) < datalen)
                newSize *= 2;
            byte[] newBuffer = new byte[newSize];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }
        //继续保存新的数据
        System.arraycopy(redata, 0, buffer, length, datalen); 
        length += datalen;
        
        if(analyzer == null)
            return;//没有分析器时只缓存数据
        
        // Checked on every fragment before the analyzer runs, so a partial reply that is already
        // longer than out ends the wait with ERR_BUF_SMALL even if more data was expected.
        if(out == null || out.length < length)
        {
            //当此时的缓存区已经小于响应数据时,直接向上层返回错误
            resultCode[0] = BluetoothKeyDevice.ERR_BUF_SMALL;
            synchronized (lock)
            {
                lock.notify();//通知等待线程
            }
            return;
        }
        
        //否则继续分析这些数据
        switch(analyzer.analyze(buffer, length))
        {
            case DataAnalyzer.DATA_FULL:// 数据接收完全
                // out and outLength are written only when the analyzer reports a complete reply.
                System.arraycopy(buffer, 0, out, 0, length); // 复制数据
                
                outLength[0] = length;
                resultCode[0] = 0;
                // notify requires holding lock; this blocks until the waiting thread, which holds
                // lock while sending, has entered wait.
                synchronized (lock)
                {
                    lock.notify();//通知等待线程
                }
                break;
                
            case DataAnalyzer.DATA_TOO_FEW: //数据未接收完成
                break;
                
            case DataAnalyzer.DATA_ERROR:// 数据出错
                resultCode[0] = BluetoothKeyDevice.ERR_RECV_DATA_ERR;
                synchronized (lock)
                {
                    lock.notify();//通知等待线程
                }
                break;
        }
    }

}
