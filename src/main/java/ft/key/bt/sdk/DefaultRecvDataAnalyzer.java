/*
 * Adapts a native routine to DataAnalyzer by mapping its results 0, 1 and 2 to DATA_FULL,
 * DATA_TOO_FEW and DATA_ERROR.
 */
package ft.key.bt.sdk;

/** 默认的数据分析器 */
public class DefaultRecvDataAnalyzer implements DataAnalyzer
{
    @Override
    public int analyze(byte[] data, int datalen)
    {
        switch (native_method_1(data, datalen))
        {
            case 0: // 成功
                return DATA_FULL;
                
            case 1:// 还没接收完
                return DATA_TOO_FEW;
                
            case 2: // 分析出错
                return DATA_ERROR;
        }
        
        // Any other native result throws a RuntimeException instead of being returned as a status.
        throw new RuntimeException("err8");
    }
    
    public static native int native_method_1(byte[] data, int len);
}
