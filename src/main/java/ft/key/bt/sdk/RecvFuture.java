/*
 * Collects reply fragments from a Transport and lets one thread wait for the outcome. The
 * transport side calls onDataReceived for each fragment, which is appended to a growing RecvResult
 * buffer, and the whole buffer is then passed to the DataAnalyzer. A complete reply, an analyzer
 * error, the buffer limit, onDisconnected or cancel counts down the single-count latch. The
 * waiting thread blocks in awaitResult or get until the latch opens. After that, further fragments
 * are ignored.
 */
package ft.key.bt.sdk;

import ft.key.bt.sdk.connection.Transport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** 接收数据的同步类 */
public class RecvFuture implements Transport.Listener, Future
{
    //是否已经取消请求
    private volatile boolean cancelled;
    
    //接收到数据的结果
    private volatile RecvResult result;
    
    //用于等待接收完成信号
    private final CountDownLatch latch;
    
    //用于筛选数据是否接收完毕
    private DataAnalyzer analyzer;

    /**
     * A null analyzer is rejected because onDataReceived calls it without a null check.
     */
    public RecvFuture(DataAnalyzer analyzer)
    {
        this.cancelled = false;
        this.result = null;
        this.latch = new CountDownLatch(1);
        this.analyzer = null;
        
        if(analyzer == null)
            throw new IllegalArgumentException("DataAnalyzer NULL!");
        
        this.analyzer = analyzer;
        this.result = new RecvResult();
    }

    public RecvResult awaitResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        // await returns false when the timeout passes with the count still at 1; that becomes a
        // TimeoutException, which sendAndRecvViaFuture maps to ERR_RECV_DATA_TIMEOUT.
        boolean success = latch.await(timeout, unit);
        if(!success)
        {//超时阻塞
            throw new TimeoutException();
        }
        else
        {
            return result;
        }
    }
    
    @Override
    public void onDisconnected()
    {
        result.resultCode = BluetoothKeyDevice.ERR_CONNECT_BROKEN;
        latch.countDown();//发送断开通知
    }

    @Override
    public synchronized void onDataReceived(byte[] data, int datalen)
    {
        // Once the latch reaches 0 the result is final, so late fragments change neither data nor
        // resultCode.
        if(this.isDone())
        {
            //有超时,有尝试取消的,也可能是因为结果已经出来的情况
            return;
        }
        
        //对数据进行组装
        if(result.append(data, datalen) == false)
        {
            //到了这里说明需要的缓冲区超过上限
            latch.countDown();
            // append has already set resultCode to ERR_BUF_SMALL, so the latch opened above
            // reports that code to the waiter.
            return;
        }
        
        //交由数据分析器进行数据分析
        int analyResult = analyzer.analyze(result.data, result.length);
        switch(analyResult)
        {
        //接收数据未完成
        case DataAnalyzer.DATA_TOO_FEW:
            // More fragments are expected; the latch stays closed and the waiter keeps waiting
            // until its timeout.
            break;
            
        //接收结束
        case DataAnalyzer.DATA_FULL:
            // resultCode is written before countDown, so a waiter released by the latch sees the
            // final code.
            result.resultCode = 0;
            latch.countDown();
            break;
            
        //分析错误
        case DataAnalyzer.DATA_ERROR:
            result.resultCode = BluetoothKeyDevice.ERR_RECV_DATA_ERR;
            latch.countDown();
            break;
        }
    }

    public RecvResult waitResult() throws InterruptedException
    {
        latch.await();
        return result;
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        if(this.isDone())
        {
            //已完成的请求无法再取消
            return false;
        }
        
        // Opening the latch wakes any waiter, which then gets the RecvResult as it stands, and
        // makes later fragments be ignored.
        latch.countDown();
        
        cancelled = true;
        
        return !isDone();
    }

    @Override
    public Object get() throws InterruptedException
    {
        return waitResult();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        return awaitResult(timeout, unit);
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public boolean isDone()
    {
        // Done means the latch has been counted down for any reason: reply, error, disconnect or
        // cancel.
        return latch.getCount() == 0;
    }
    
    /**
     * Mutable reply accumulator shared by the receiving side and the waiter; the first length
     * bytes of data are valid.
     */
    public static class RecvResult
    {
        //当前接收数据长度
        public int length;
        
        //缓存
        public byte[] data;
        
        //结果
        public int resultCode;
        
        //默认256字节
        public RecvResult()
        {
            this.length = 0;
            this.data = new byte[256];
            this.resultCode = 0;
        }
        
        public boolean append(byte[] newData,int newLength)
        {
            // The capacity doubles from its current value until the bytes fit, and the append
            // fails if that exceeds 10240. Starting from 256, capacities run 256, 512 and so on up
            // to 8192, and the next doubling is 16384, so replies larger than 8192 bytes end with
            // ERR_BUF_SMALL. For example, 200 stored bytes plus 100 new bytes need 300 and grow
            // the buffer to 512.
            int neededLength = this.length+newLength;
            //当缓存小于当前接收数据时，尝试对内存进行扩容
            if(this.data.length < neededLength) 
            {
                //对当前缓存进行2倍扩容
                int newCacheLength = data.length;
                while(newCacheLength < neededLength)
                        newCacheLength *= 2;
                
                //缓冲区上限为10240字节
                if(newCacheLength > 10240)
                {
                    this.resultCode = BluetoothKeyDevice.ERR_BUF_SMALL;
                    return false;
                }
                
                byte[] newBuffer = new byte[newCacheLength];
                // Only the length valid bytes are carried over into the new buffer.
                System.arraycopy(data, 0, newBuffer, 0, length);
                
                data = newBuffer;
            }
            
            //对于新的数据进行组装
            System.arraycopy(newData, 0, data, this.length, newLength);
            this.length += newLength;
            return true;
        }
    }
}
