/*
 * Logging entry point whose print methods take a tag and a message but produce no output.
 */
package ft.key.bt.sdk.log;

/** 日志类 */
@SuppressWarnings("all")
public class Log2
{
    public static void print(String tag, String mes)
    {
        printEnabled(true, tag, mes);
    }
    
    public static void printEnabled(boolean enabled, String tag, String mes)
    {
        // 日志输出已关闭
    }
}
