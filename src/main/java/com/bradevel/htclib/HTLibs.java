/*
 * Routes device calls to one of two transport libraries, chosen by a four-digit tag that Connect
 * parses into the static tags array. DisConnect, Transmit, AsynTramit and AsynGetResult read that
 * array: digits 0,0 select BlueLib and 0,1 select BleBlueLib. Before a tag is parsed, or for other
 * digits, they return 0 or null.
 */
package com.bradevel.htclib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

public class HTLibs {
	private static int[] tags;
	
	public static int getErrorCode()
	{
		return -1;

	}
	
	/**
	 * Joins, with semicolons, the addresses of bonded devices whose name starts with HT in any
	 * case, so two matches give "addr1;addr2". Names shorter than two characters are skipped, and
	 * no match yields an empty string.
	 */
	public static String List()
	{
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();  
		String devices = "";
	    for (BluetoothDevice device : pairedDevices)
	    {
	    	String strName = device.getName();
	    	if(strName == null || strName.length() < 2)
	    		continue;
	    	String prefix = strName.substring(0,2);
	    	
	    	if(prefix.equalsIgnoreCase("HT"))
	    	{
	    		if(!devices.equals(""))
	    			devices+=";";

	    		devices+=device.getAddress();
	    	}
	    } 
	    return devices;
	}
	
	public static String DeviceList()
	{
		return List();
	}
	
	/**
	 * strInfo is "DDDD#target": "0100#x" stores tags {0,1,0,0} and passes "x" to
	 * BleBlueLib.Connect. A short prefix, a non-digit or a missing '#' returns -1 and keeps the
	 * old tags, because tags is replaced only after all parsing succeeds. A null strInfo reuses
	 * the stored tags.
	 */
	public static int Connect(String strInfo)
	{
		int iRet = 0;
		
		if(null != strInfo)
		{
			try
			{
				int[] newTags = new int[4];
				String[] tag = strInfo.split("#");
				String strTag = tag[0];
				
				for(int i = 0; i < 4; i++)
				{
					String strSubTag = strTag.substring(i, i + 1);
					newTags[i] = Integer.parseInt(strSubTag);
				}
	
				strInfo = tag[1];
				tags = newTags;
			}
			catch(Exception e){
				return -1;
			}
		}
		else if(tags == null)
			return -1;
		
		if(tags[0] == 0)
		{
			if(tags[1] == 0){
				iRet = BlueLib.Connect(strInfo);
			}
			else if(tags[1] == 1){
				iRet = BleBlueLib.Connect(strInfo);
			}
		}

		return iRet;
	}	

	public static int DisConnect()
	{
		int iRet = 0;

		if(tags != null && tags[0] == 0)
		{
			if(tags[1] == 0){
				iRet = BlueLib.DisConnect();
			}
			else if(tags[1] == 1){
				iRet = BleBlueLib.DisConnect();
			}
		}

		return iRet;
	}

	public static byte[] Transmit(byte[] CmdBuff)
	{
		byte[] RespBuff = null;

		if(tags != null && tags[0] == 0)
		{
			if(tags[1] == 0){
				RespBuff = BlueLib.Transmit(CmdBuff);
			}
			else if(tags[1] == 1){
				RespBuff = BleBlueLib.Transmit(CmdBuff);
			}
		}

		return RespBuff;
	}

	public static void Init(Context context)
	{
	      BleBlueLib.initBle(context);
	}
	
	public static void SetLogFile(String FileName)
	{
		HTCLibJni.SetLogFile(FileName);
	}
	
	public static byte[] AsynGetResult()
	{
		byte[] RespBuff = null;
		
		if(tags != null && tags[0] == 0)
		{
			if(tags[1] == 0){
				RespBuff = BlueLib.AsynGetResult();
			}
			else if(tags[1] == 1){
				RespBuff = BleBlueLib.AsynGetResult();
			}
		}
		
		return RespBuff;
	}
	
	public static int AsynTramit(byte[] CmdBuff)
	{
		int iRet = 0;
		
		if(tags != null && tags[0] == 0)
		{
			if(tags[1] == 0){
				iRet = BlueLib.AsynTramit(CmdBuff);
			}
			else if(tags[1] == 1){
				iRet = BleBlueLib.AsynTramit(CmdBuff);
			}
		}
		
		return iRet;
	}

}
