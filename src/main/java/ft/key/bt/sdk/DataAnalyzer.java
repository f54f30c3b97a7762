package ft.key.bt.sdk;

/** 数据分析器 */
public interface DataAnalyzer
{
    /**
     * 返回数据未接收完全
     */
    public static final int DATA_TOO_FEW = 0x01;
    
    /**
     * 返回数据已接收完全并且符合规则
     */
    public static final int DATA_FULL = 0x00;
    
    /**
     * 返回数据长度不合法
     * 
     * 就是说不满足规则
     */
    public static final int DATA_ERROR = 0x02;
    
    /**
     * @param data 当前已接收的数据
     * @param datalen 当前接收数据的长度
     * @return 当前数据的分析状态
     */
    public int analyze(byte[] data, int datalen);
}
