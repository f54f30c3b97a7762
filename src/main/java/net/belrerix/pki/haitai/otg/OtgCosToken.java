/*
 * Exchanges APDUs with a USB token over bulk endpoints in 64-byte packets. Each frame is 0xA1, a
 * two-byte big-endian length, the payload and an XOR check byte. HaikeyTransimtApdu sends a frame
 * through HaikeySend and reads the reply through HaikeyReceive. Both use the connection and
 * endpoints given to the constructor, and free closes that connection.
 */
package net.belrerix.pki.haitai.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

public class OtgCosToken
  {
    public int vid=0;
    public int pid=0;
    private UsbEndpoint epIn = null;                 //输入端点
    private UsbEndpoint epOut = null;                //输出端点
    private UsbDeviceConnection usbDeviceConnection = null; //设备当前连接对象

    public OtgCosToken(UsbDeviceConnection usbDeviceConnection, UsbEndpoint epIn, UsbEndpoint epOut, int vid, int pid)
      {
        this.usbDeviceConnection = usbDeviceConnection;
        this.epIn = epIn;
        this.epOut = epOut;
        this.vid=vid;
        this.pid=pid;
      }

    // 接收函数
    private final byte[] HaikeyReceive(int time)
      {
        // 回复[1]=Flag [2][3]Len [4]Data_1
        byte recData[] = new byte[64];
        byte recOut[] = null;

        if (usbDeviceConnection.bulkTransfer(epIn, recData, 64, time) < 0)
          {
            return null;
          }

        // The masks undo byte sign extension. The length counts the payload plus the check byte,
        // and 3 header bytes are added, so a field of 0x0005 gives an 8-byte frame.
        int OutLen = ((recData[1] << 8) & 0xFF00) | (recData[2] & 0xFF);
        OutLen += 3;

        // 返回的长度小于4，证明返回数据不正常
        if (OutLen < 4)
          {
            return null;
          }

        recOut = new byte[OutLen];

        int minLen = (recOut.length < 64) ? recOut.length : 64;
        System.arraycopy(recData, 0, recOut, 0, minLen);

        int pos = 0;
        pos += minLen;

        // 继续接收剩余报文
        while (OutLen > pos)
          {
            // Each further packet is a full 64-byte read, but only the bytes still missing are
            // copied, so a 100-byte frame takes 64 bytes and then 36.
            Arrays.fill(recData, (byte) 0);
            if (usbDeviceConnection.bulkTransfer(epIn, recData, 64, time) < 0)
              {
                return null;
              }
            minLen = ((OutLen - pos) >= 64) ? 64 : (OutLen - pos);
            System.arraycopy(recData, 0, recOut, pos, minLen);
            pos += minLen;
          }

        // 检测校验和XOR
        if (HaikeyXor(recOut, recOut.length - 1) != recOut[recOut.length - 1])
          {
            // 校验和不匹配
            return null;
          }

        // 去除3字节报文头和1字节校验值,返回Apdu返回值
        byte Ret[] = new byte[recOut.length - 4];
        // The check byte is the XOR of every earlier frame byte, header included. The result drops
        // the header and the check byte, so an 8-byte frame yields 4 bytes.
        System.arraycopy(recOut, 3, Ret, 0, (recOut.length - 4));
        return Ret;
      }

    private final int HaikeySend(byte[] Apdu, int time)
      {
        //通过OTG发送,带3个字节的头,最后是1个字节的校验异或。一次只发送64字节的数据，不足的填充0
        byte[] OtgCmd = new byte[Apdu.length + 4];
        byte[] CmdSend = new byte[64];

        //长度字段包含APDU和校验字节
        OtgCmd[0] = (byte) 0xA1;
        OtgCmd[1] = (byte) (((Apdu.length + 1) >> 8) & 0xFF);
        OtgCmd[2] = (byte) ((Apdu.length + 1) & 0xFF);

        // Unlike on receive, the check byte here covers only the APDU, not the header.
        System.arraycopy(Apdu, 0, OtgCmd, 3, Apdu.length);
        //检验值
        OtgCmd[OtgCmd.length - 1] = HaikeyXor(Apdu, Apdu.length);

        int pos = 0;

        // 开始拆包
        while (OtgCmd.length > pos)
          {
            int minLen = ((OtgCmd.length - pos) < 64) ? (OtgCmd.length - pos) : 64;
            Arrays.fill(CmdSend, (byte) 0);
            System.arraycopy(OtgCmd, pos, CmdSend, 0, minLen);
            // Stepping by 64 ends the loop after the last, shorter chunk. A 70-byte APDU gives a
            // 74-byte frame, sent as 64 bytes and then as 10 bytes followed by 54 zeros.
            pos += 64;
            // The first negative transfer result is returned; 0 means every packet went out.
            int Ret = usbDeviceConnection.bulkTransfer(epOut, CmdSend, 64, time);
            if (Ret < 0)
              {
                //发送数据失败
                return Ret;
              }
          }
        return 0;
      }

    private final byte HaikeyXor(byte[] pData, int nLen)
      {
        byte b = 0;
        for (int i = 0; i < nLen; i++)
          {
            b ^= pData[i];
          }

        return b;
      }


    public byte[] HaikeyTransimtApdu(byte[] Apdu, int time)
      {
        byte[] Ret = null;
        if (0 != HaikeySend(Apdu, time))
          {
            return null;
          }
        Ret = HaikeyReceive(time);
        return Ret;
      }

    public int ResetToken(int time)
      {
        // Sends one zero-padded packet starting with 0xA0 and reads one packet back without
        // checking its contents. Returns 1 when both transfers succeed and 0 otherwise.
        byte[] Cmd = new byte[64];
        Arrays.fill(Cmd, (byte) 0);
        Cmd[0] = (byte) 0xA0;

        int Ret = usbDeviceConnection.bulkTransfer(epOut, Cmd, 64, time);
        if (Ret < 0)
          {
            return 0;
          }

        Arrays.fill(Cmd, (byte) 0);
        Cmd[0] = (byte) 0xA1;

        Ret = usbDeviceConnection.bulkTransfer(epIn, Cmd, 64, time);
        if (Ret < 0)
          {
            return 0;
          }

        return 1;
      }

    public void free()
      {
        if (usbDeviceConnection != null)
          {
            usbDeviceConnection.close();
          }
      }
  }
