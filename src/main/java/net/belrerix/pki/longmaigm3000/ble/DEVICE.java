/*
 * Wraps a token reached through SOF_DeviceLib and a per-application SOF_AppLib handle. DeviceInit
 * loads the library. DeviceConnectDevice connects, reads the label and serial, opens the first
 * application and caches each container's keys and certificates as Container objects.
 * DeviceGetAllKeypair turns that cache into KEYPAIR entries, while the PIN, data-file, decrypt and
 * sign methods call straight through m_appLib, which only a successful connect sets. Connection
 * state lives in m_isConnect and m_containers, which DeviceFreeDevice resets; most failures become
 * a PkiException carrying the library error code.
 */
package net.belrerix.pki.longmaigm3000.ble;

import android.content.Context;
import android.util.Log;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;
import com.talbevel.security.plugin.device.Device;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class DEVICE {
	private Context m_ctx;
	private String m_name;
	private SOF_AppLib m_appLib;                      //设备应用句柄
	private List<String> m_appNames = new ArrayList<String>();            //应用名列表
	private List<String> m_containerNames = new ArrayList<String>();   //容器名列表
	
	/**
	 * Holds 0 or 1. It becomes 1 right after SOF_ConnectEx succeeds and goes back to 0 on
	 * disconnect or when the application or container step fails.
	 */
	private int m_isConnect;                          //是否连接设备
	
	private String m_sn;
	private String m_label;
	
	/**
	 * Filled by GetContainers during connect and cleared on disconnect; DeviceGetAllKeypair reads
	 * only this cache, not the device.
	 */
	private List<Container> m_containers;              //设备容器列表
	
	public DEVICE(Context ctx, String name){
		m_appLib = null;
		m_containers = new ArrayList<Container>();
		
		m_isConnect = 0;
		m_sn = null;
		m_label = null;

		m_ctx = ctx;
		m_name = name ;
	}
	
	/**
	 * Enumerates applications into m_appNames and binds m_appLib to the first one. An empty list
	 * or a null handle throws; every path that does not throw returns 1.
	 */
	private int OpenApplication() throws PkiException{
		int rv = 0;
		
		rv = SOF_DeviceLib.SOF_EnumApplication(m_appNames);
		if(rv != 0){
			throw new PkiException("SOF_EnumApplication Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		if(m_appNames.size()==0){
			throw new PkiException("no application.");
		}
		m_appLib = SOF_DeviceLib.SOF_GetInstance(m_appNames.get(0));
		if( m_appLib == null ){
			throw new PkiException("SOF_GetInstance Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		return 1;
	}
	
	/**
	 * Reads the label and serial into 128-byte buffers and keeps each up to its first zero byte,
	 * decoded as UTF-8. If a buffer holds no zero byte, the index runs past 128 and the exception
	 * is caught. It then returns 0, possibly with m_label already updated.
	 */
	private int GetDeviceInfo() throws PkiException{
		int rv = 0 ;
		
		// Only reached from DeviceConnectDevice after m_isConnect is set, so this check passes on
		// that path.
		if (0 == m_isConnect){
			throw new PkiException("not connect device.");
	    }
		byte[] label = new byte[128];                      
		byte[] sn = new byte[128];                      
		int[] free = new int[1];
		rv = SOF_DeviceLib.SOF_GetDeviceInfo(label, sn, free);
		if(rv != 0){
			throw new PkiException("SOF_GetDeviceInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		try {
			int length = 0 ;
			for (; ; length++)
			{
				if (label[length] == 0)   
				{
					break;
				}
			}
			byte[] label_1 = new byte[length];
			System.arraycopy(label, 0, label_1, 0, length);
			m_label = new String(label_1, "utf-8");
			
			for (length = 0; ; length++)
			{
				if (sn[length] == 0)   
					break;
			}
			byte[] sn_1 = new byte[length];
			System.arraycopy(sn, 0, sn_1, 0, length);
			m_sn = new String(sn_1, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return 0 ;
		}

		return 1;
	}
	
	/**
	 * Exports the certificate for slot type (1 = signing, anything else = exchange) into a
	 * 4096-byte buffer and copies certLen bytes out. On failure the matching flag is set back to
	 * 0, so DeviceGetAllKeypair does not copy a null certificate for that slot.
	 */
	private void GetCertificateEncode(Container container, int type	){
		int rv = 0;
		byte[] cert = new byte[4096];
		int[] certLen = new int[1];
		
		rv = m_appLib.SOF_ExportUserCert(container.m_name,type,cert,certLen);
		if( rv == 0 ){
			if( type == 1 ){
				container.m_signCert = new byte[certLen[0]];
				System.arraycopy(cert, 0, container.m_signCert, 0, certLen[0]);
			}else{
				container.m_exchCert = new byte[certLen[0]];
				System.arraycopy(cert, 0, container.m_exchCert, 0, certLen[0]);
			}
		}else{
			if( type == 1 ){
				container.m_signCertFlag = 0;
			}else{
				container.m_exchCertFlag = 0;
			}
		}
	}

	/**
	 * Same pattern for public keys with a 512-byte buffer; a failed export zeroes the key length,
	 * which makes DeviceGetAllKeypair skip that slot.
	 */
	private void GetPublicKeyEncode(Container container, int type)
	{
		int rv = 0;
		byte[] pubKey = new byte[512];
		int[] pubKeyLen = new int[1];
		
		rv = m_appLib.SOF_ExportPublicKeyBlob(container.m_name,type,pubKey,pubKeyLen);
		if( rv == 0 ){
			if( type == 1 ){
				container.m_signKey = new byte[pubKeyLen[0]];
				System.arraycopy(pubKey, 0, container.m_signKey, 0, pubKeyLen[0]);
			}else{
				container.m_exchKey = new byte[pubKeyLen[0]];
				System.arraycopy(pubKey, 0, container.m_exchKey, 0, pubKeyLen[0]);
			}
		}else{
			if( type == 1 ){
				container.m_signKeyLen = 0;
			}else{
				container.m_exchKeyLen = 0;
			}
		}
	}

	/**
	 * Queries a container's type, key lengths and certificate flags, then fetches only what those
	 * values report. Type 0 returns early with just the name set; DeviceGetAllKeypair lists only
	 * types 1 and 2, so such a container yields no key pairs.
	 */
	private Container GetContainerInfo(String name) throws PkiException{
		int rv = 0;
		
		int[] type = new int[1];
		int[] signKeyLen = new int[1];
		int[] exchKeyLen = new int[1];
		int[] signCertFlag = new int[1];
		int[] exchCertFlag = new int[1];
		
		rv = m_appLib.SOF_GetContainerInfo(name, type, signKeyLen, exchKeyLen, signCertFlag, exchCertFlag);
		if( rv != 0 ){
			throw new PkiException("SOF_GetContainerInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		Container container = new Container();
		container.m_name = name;
		container.m_type = type[0];
		if(container.m_type==0){
			return container;
		}

		if( signKeyLen[0]!=0  ){
			container.m_signKeyLen = signKeyLen[0];
			GetPublicKeyEncode(container,1);
		}
		if( exchKeyLen[0]!=0 ){
			container.m_exchKeyLen = exchKeyLen[0];
			GetPublicKeyEncode(container,0);
		}
		
		// The flag is set to 1 before export, and GetCertificateEncode resets it to 0 if the
		// export fails.
		if( signCertFlag[0] != 0){
			container.m_signCertFlag = 1;
			GetCertificateEncode(container,1);
		}
		if( exchCertFlag[0] != 0 ){
			container.m_exchCertFlag = 1;
			GetCertificateEncode(container,0);
		}
		return container;
	}
	
	/**
	 * Clears the name list but appends to m_containers, so m_containers must already have been
	 * emptied by DeviceFreeDevice or the connect failure path. A failed info query on any one
	 * container aborts the whole enumeration.
	 */
	private int GetContainers() throws PkiException {
		int rv = 0;
		
		m_containerNames.clear();
		rv = m_appLib.SOF_EnumContainers(m_containerNames);
		Log.e("talbevel","SOF_EnumContainers  rv = "+rv);
		if( rv != 0 ){
			throw new PkiException("SOF_EnumContainers Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		for (int i = 0;i < m_containerNames.size();i++){
			Container container = GetContainerInfo(m_containerNames.get(i));
			m_containers.add(container);
		}
		return 1;
	}

	/**
	 * Throws when InitialSingleton.getInstance returns null for the context; DeviceConnectDevice
	 * does not call this itself.
	 */
	public int DeviceInit() throws PkiException {
		if (InitialSingleton.getInstance(m_ctx) == null)
		{
			throw new PkiException("SOF_LoadLibrary Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		return 1;
	}
	
	/**
	 * Runs in a fixed order: connect, read device info, open the first application, enumerate
	 * containers. If the application or container step throws, the session is disconnected and the
	 * cache emptied before rethrowing, so a later call starts over. A GetDeviceInfo result of 0
	 * returns 0 without that cleanup.
	 */
	public int DeviceConnectDevice() throws PkiException{
		int rv = 0;
		
		if( m_ctx==null ){
			throw new PkiException("Get app context fail.");
		}
		
		// A repeated connect returns early while connected, so containers are enumerated once per
		// connection.
		if( m_isConnect == 1 ){
			return 1;
		}
		
		Log.e("++","SOF_ConnectEx begin. name = "+m_name);
		rv = SOF_DeviceLib.SOF_ConnectEx(new Device(0,m_name,128),"12345678".getBytes());
		Log.e("++","SOF_ConnectEx end. rv="+rv);
		if( rv != 0){
			Log.e("++","SOF_ConnectEx Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
			throw new PkiException("SOF_ConnectEx Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		Log.e("++","SOF_Connect Success.");
		m_isConnect = 1;

		if (GetDeviceInfo() != 1){
			return 0;
		}
		
		try {
			OpenApplication();

			GetContainers();
		} catch (PkiException e) {
			SOF_DeviceLib.SOF_Disconnect();
			m_isConnect = 0;
			m_containers.clear();
			throw e;
		}
		
		return 1;
	}
	
	/**
	 * Acts only while connected; m_appLib, m_appNames, m_label and m_sn keep their values.
	 */
	public void DeviceFreeDevice(){
		if( m_isConnect == 1 ){
			SOF_DeviceLib.SOF_Disconnect();
			m_isConnect = 0;
			m_containers.clear();
		}
	}	
	
	/**
	 * Reads the first enumerated name; while m_appNames is still empty, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public String DeviceGetApplicationName(){
		return m_appNames.get(0);
	}	
	
	public String DeviceGetLabel(){
		return m_label;
	}
	
	public String DeviceGetSerialNumber(){
		return m_sn;
	}

	/**
	 * Builds one KEYPAIR per non-zero key slot of each cached RSA (type 1) or SM2 (type 2)
	 * container, signing slot first. Key type 2 marks signing and 1 exchange; algo is 1 for RSA
	 * and 4 for SM2. A certificate is attached as a fresh copy only when its flag is set. For
	 * example, container "c1" of type 1 with signing length 2048 gives label "c1#RSA_2048#S"; SM2
	 * labels carry a fixed "SM2_256" whatever the length.
	 */
	public List<KEYPAIR> DeviceGetAllKeypair() throws PkiException{
		
		List<KEYPAIR> allKeypair = new ArrayList<KEYPAIR>();
		
		if (0 == m_isConnect) {
			throw new PkiException("not connect device.");
		}
	
		for(int i = 0 ; i< m_containers.size();i++){
			Container container = m_containers.get(i);
			KEYPAIR keypair;
			if(container.m_type == 1){
				if (container.m_signKeyLen != 0)
				{
					keypair = new KEYPAIR ();
					keypair.m_containerName= container.m_name;   
					keypair.m_label = container.m_name + "#RSA_" + container.m_signKeyLen + "#S";;
					keypair.m_keytype = 2;
					keypair.m_algo = 1;
					keypair.m_keybits = container.m_signKeyLen;
					if( container.m_signCertFlag != 0 ){
						keypair.m_cert = new byte[container.m_signCert.length];
						System.arraycopy(container.m_signCert,0,keypair.m_cert,0,container.m_signCert.length);
					}
					allKeypair.add(keypair);
				}
				
				if (container.m_exchKeyLen != 0)
				{
					keypair = new KEYPAIR ();
					keypair.m_containerName= container.m_name;   
					keypair.m_label = container.m_name + "#RSA_" + container.m_exchKeyLen + "#E";;
					keypair.m_keytype = 1;
					keypair.m_algo = 1;
					keypair.m_keybits = container.m_exchKeyLen;
					if( container.m_exchCertFlag != 0 ){
						keypair.m_cert = new byte[container.m_exchCert.length];
						System.arraycopy(container.m_exchCert,0,keypair.m_cert,0,container.m_exchCert.length);
					}
					allKeypair.add(keypair);
				}
			}else{
				if(container.m_type == 2){
					if (container.m_signKeyLen != 0)
					{
						keypair = new KEYPAIR ();
						keypair.m_containerName= container.m_name;   
						keypair.m_label = container.m_name + "#SM2_256" + "#S";
						keypair.m_keytype = 2;
						keypair.m_algo = 4;
						keypair.m_keybits = container.m_signKeyLen;
						if( container.m_signCertFlag != 0 ){
							keypair.m_cert = new byte[container.m_signCert.length];
							System.arraycopy(container.m_signCert,0,keypair.m_cert,0,container.m_signCert.length);
						}
						allKeypair.add(keypair);
					}
					
					if (container.m_exchKeyLen != 0)
					{
						keypair = new KEYPAIR ();
						keypair.m_containerName= container.m_name;   
						keypair.m_label = container.m_name + "#SM2_256" + "#E";
						keypair.m_keytype = 1;
						keypair.m_algo = 4;
						keypair.m_keybits = container.m_exchKeyLen;
						if( container.m_exchCertFlag != 0 ){
							keypair.m_cert = new byte[container.m_exchCert.length];
							System.arraycopy(container.m_exchCert,0,keypair.m_cert,0,container.m_exchCert.length);
						}
						allKeypair.add(keypair);
					}
				}
			}
		}
		
		return allKeypair;
	}			
	
	/**
	 * Success returns true and every failure throws. Codes 0x63C0 to 0x63CF report a wrong admin
	 * PIN with the retry count from the call, and 0x6983 a locked one.
	 */
	public boolean DeviceUnlockPwd(String oldPwd, String newPwd) throws PkiException{
		int rv = 0;
			
		int[] retryCount = new int[1];
		
		rv = m_appLib.SOF_UnblockPIN(oldPwd,newPwd,retryCount);
		if( rv == 0 ){
			return true;
		}
		
		int errorCode = SOF_DeviceLib.SOF_GetLastError();
		if( errorCode >= 0x63C0 && errorCode <= 0x63CF ){
			throw new PkiException("amdin password error. retryCount = "+retryCount[0]);
		}else if( errorCode == 0x6983 ){ 
			throw new PkiException("amdin password is locked.");
		}else{
			throw new PkiException("SOF_Login Fail. error code = "+errorCode);
		}
	}	

	/**
	 * Caller type 2 maps to application type 0 and 1 to 1; any other value throws before the
	 * device is touched. Unlike DeviceVerifyPwd, a wrong old PIN throws rather than returning
	 * false.
	 */
	public boolean DeviceChangePwd(int type, String oldPwd, String newPwd) throws PkiException{
			int rv = 0;
			int appType = 1;
			
			if( type==2 ){
				appType = 0;
			}else if( type==1 ){
				appType = 1;
			}else{
				throw new PkiException("password type error. type = "+type);
			}
			int[] retryCount = new int[1];
			
			rv = m_appLib.SOF_ChanegPassWd(appType,oldPwd,newPwd,retryCount);
			if( rv == 0 ){
				return true;
			}
			
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode >= 0x63C0 && errorCode <= 0x63CF ){
				throw new PkiException("password error. retryCount = "+retryCount[0]);
			}else if( errorCode == 0x6983 ){ 
				throw new PkiException("password is locked.");
			}else{
				throw new PkiException("SOF_Login Fail. error code = "+errorCode);
			}
	}	
	
	/**
	 * Uses the same type mapping. A wrong PIN (0x63C0 to 0x63CF) returns false and discards the
	 * retry count, while a lock or any other error throws.
	 */
	public boolean DeviceVerifyPwd(int type, String pin) throws PkiException{
		int rv = 0;
		int appType = 1;
			
		if( type==2 ){
			appType = 0;
		}else if( type==1 ){
			appType = 1;
		}else{
			throw new PkiException("password type error. type = "+type);
		}
		int[] retryCount = new int[1];
		
		rv = m_appLib.SOF_Login(appType,pin, retryCount);
		if( rv == 0 ){
			return true;
		}
		
		int errorCode = SOF_DeviceLib.SOF_GetLastError();
		if( errorCode >= 0x63C0 && errorCode <= 0x63CF ){
			return false;
		}else if( errorCode == 0x6983 ){ 
			throw new PkiException("password is locked.");
		}else{
			throw new PkiException("SOF_Login Fail. error code = "+errorCode);
		}
	}	

	/**
	 * Returns the remaining retry count from SOF_GetPINInfo; status and maximum are read but not
	 * returned.
	 */
	public int DeviceGetPwdRetryNumber(int type)throws PkiException{
		int rv = 0;
		int appType = 1;
			
		if( type==2 ){
			appType = 0;
		}else if( type==1 ){
			appType = 1;
		}else{
			throw new PkiException("password type error. type = "+type);
		}
		int[] retryCount = new int[1];
		int[] status = new int[1];
		int[] maxRetryCount = new int[1];
		rv = m_appLib.SOF_GetPINInfo(appType,status,retryCount,maxRetryCount);
		if( rv != 0 ){
			throw new PkiException("SOF_GetPINInfo Fail. error code = "+SOF_DeviceLib.SOF_GetLastError());
		} 
		return retryCount[0];
	}	
	
	/**
	 * Data files are named by the decimal string of their id. This enumerates all files and
	 * compares names exactly, returning 1 on a match and 0 otherwise; each data method below pays
	 * one enumeration for this check.
	 */
	private int isFileExist(String fileName) throws PkiException{
		int rv = 0;
		
		List<String> fileNames = new ArrayList<String>();
		rv = m_appLib.SOF_EnumFiles(fileNames);
		if( rv != 0 ){
			throw new PkiException("SOF_EnumFiles Fail. error code = "+SOF_DeviceLib.SOF_GetLastError());
		}
		for (int i=0;i<fileNames.size();i++){
			if (fileName.equals(fileNames.get(i))){
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Refuses an id that already exists, then turns mode into read and write rights with
	 * GetFileRight. Error 0x6982 from creation is reported as a missing PIN verification.
	 */
	public void DeviceCreateData(int id,String mode,int size) throws PkiException{
		int rv = 0;
		
		String fileID = ""+id;
		
		if( isFileExist(fileID) == 1 ){
			throw new PkiException("file is exist. id = "+id);
		}
		
		int[] read = new int[1];
		int[] write = new int[1];
		if( GetFileRight(mode,read,write) != 1 ){
			throw new PkiException("data mode error. mode = "+mode);
		}
		rv = m_appLib.SOF_CreaterFile(fileID,size,read[0],write[0]);
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new PkiException("not verify pin." );
			}
			throw new PkiException("SOF_CreaterFile Fail. error code = "+errorCode);
		}
	}	

	public void DeviceDeleteData(int id) throws PkiException{
		int rv = 0;
		
		String fileID = ""+id;
		
		if( isFileExist(fileID) == 0 ){
			throw new PkiException("file is not exist. id = "+id);
		}
		rv = m_appLib.SOF_DeleteFile(fileID);
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new PkiException("not verify pin." );
			}
			throw new PkiException("SOF_DeleteFile Fail. error code = "+errorCode);
		}
	}	

	public int DeviceGetDataLength(int id) throws PkiException{
		int rv = 0;
		
		String fileID = ""+id;
		
		if( isFileExist(fileID) == 0 ){
			throw new PkiException("file is not exist. id = "+id);
		}
		
		int[] size = new int[1];
		int[] read = new int[1];
		int[] write = new int[1];
		rv = m_appLib.SOF_GetFileInfo(fileID, size, read, write);
		if( rv != 0 ){
			throw new PkiException("SOF_GetFileInfo Fail. error code = "+SOF_DeviceLib.SOF_GetLastError());
		}
		return size[0];
	}	

	/**
	 * A write must fit entirely inside the file: the offset must be below the size, and offset
	 * plus length at most the size. With size 100 and offset 90, 10 bytes are accepted and 11
	 * rejected; offset 100 is rejected even for empty data.
	 */
	public void DeviceWriteData(int id,int offset,byte[] data) throws PkiException{
		int rv = 0;
		
		String fileID = ""+id;
		
		if( isFileExist(fileID) == 0 ){
			throw new PkiException("file is not exist. id = "+id);
		}
		
		int[] size = new int[1];
		int[] read = new int[1];
		int[] write = new int[1];
		rv = m_appLib.SOF_GetFileInfo(fileID, size, read, write);
		if( rv != 0 ){
			throw new PkiException("SOF_GetFileInfo Fail. error code = "+SOF_DeviceLib.SOF_GetLastError());
		}
		
		if( !(offset < size[0] ) ){
			throw new PkiException("offset = "+offset+" , fileSize = "+size[0]);
		}
		
		if( (data.length + offset) > size[0] ){
			throw new PkiException("data is too long.");
		}
		
		rv = m_appLib.SOF_WriteFile(fileID, offset, data,data.length );
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new PkiException("not verify pin." );
			}
			throw new PkiException("SOF_WriteFile Fail. error code = "+errorCode);
		}
	}	

	/**
	 * Reads are clamped instead of rejected. With size 100, offset 90 and want 20, only 10 bytes
	 * are requested and 10 is returned; the offset must still be below the size.
	 */
	public int DeviceReadData(int id,int offset,byte[] data,int want) throws PkiException{
		int rv = 0;
		
		String fileID = ""+id;
		
		if( isFileExist(fileID) == 0 ){
			throw new PkiException("file is not exist. id = "+id);
		}
		
		int[] size = new int[1];
		int[] read = new int[1];
		int[] write = new int[1];
		rv = m_appLib.SOF_GetFileInfo(fileID, size, read, write);
		if( rv != 0 ){
			throw new PkiException("SOF_GetFileInfo Fail. error code = "+SOF_DeviceLib.SOF_GetLastError());
		}
		
		if( !(offset < size[0] ) ){
			throw new PkiException("offset = "+offset+" , fileSize = "+size[0]);
		}
		
		if( !( offset + want <= size[0] ) ){
			want = size[0] - offset ;
		}
		
		rv = m_appLib.SOF_ReadFile(fileID, offset, want,data);
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new PkiException("not verify pin." );
			}
			throw new PkiException("SOF_ReadFile Fail. error code = "+errorCode);
		}
		return want;
	}	

	/**
	 * With pad 1, cipher is treated as a DER SM2 ciphertext and repacked; any other pad passes
	 * cipher unchanged. The plaintext is cut to the length the device reports from a 1024-byte
	 * buffer. Error 0x6982 throws AccessDeniedException rather than a plain PkiException.
	 */
	public byte[] Decrypt(String containerName,int pad,int keyType,byte[] cipher) throws PkiException{
		int rv = 0 ;
		byte[] plain = null;
		byte[] p = new byte[1024];
		int[] want = new int[1];
		
		byte[] te_cipher ;
		if( pad == 1 ){
			//转换为设备所需的ECC密文结构
			byte[] cipher_t = Util.sm2CipherFromDer(cipher);
			// Bytes 1-32 of cipher_t go to offset 32 and bytes 33-64 to offset 96, each in the
			// second half of a 64-byte slot whose first 32 bytes stay zero. The last 32 bytes go
			// to 128, a 4-byte little-endian length of the middle part to 160, and the middle part
			// itself from 164. For a 113-byte cipher_t the middle is 16 bytes and te_cipher is
			// 113+67 = 180 bytes.
			te_cipher = new byte[cipher_t.length+67];
			
			System.arraycopy(cipher_t,1,te_cipher,32,32);
			System.arraycopy(cipher_t,33,te_cipher,96,32);
			System.arraycopy(cipher_t,cipher_t.length-32,te_cipher,128,32);
			byte[] len_t = Num2LittleEndian(cipher_t.length-97);
			System.arraycopy(len_t,0,te_cipher,160,4);
			System.arraycopy(cipher_t,65,te_cipher,164,cipher_t.length-97);
			
			rv = m_appLib.SOF_PrivateDecrypt(containerName, keyType, te_cipher, te_cipher.length, p, want);
		}else{
			rv = m_appLib.SOF_PrivateDecrypt(containerName, keyType, cipher, cipher.length, p, want);
		}
		
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new AccessDeniedException("not verify pin." );
			}
			throw new PkiException("SOF_PrivateDecrypt Fail. error code = "+errorCode);
		}
		
		plain = new byte[want[0]];
		System.arraycopy(p, 0, plain, 0, want[0]);
		return plain;
	}
	
	/**
	 * Lowest byte first: 300 (0x012C) gives 2C 01 00 00.
	 */
	private byte[] Num2LittleEndian(int num){//24 25 26 27->	27 26 25 24
		byte[] bPasswd = new byte[4];
		bPasswd[0] = (byte) ((num) & 0xFF);
		bPasswd[1] = (byte) ((num >> 8) & 0xFF);
		bPasswd[2] = (byte) ((num >> 16) & 0xFF);
		bPasswd[3] = (byte) ((num >> 24) & 0xFF);
		return bPasswd;
	}
	
	/**
	 * Maps the caller's signature algorithm code to the hash code passed to SOF_SignData; unlisted
	 * codes return -1, which SignHash rejects.
	 */
	private int GetHashAlgoFromSignAlgo(int signAlgo){	
		int rv = -1;
		switch( signAlgo ){
		case 25:
			rv = 1;
			break;
		case 1:
			rv = 129;
			break;
		case 2:
			rv = 2;
			break;
		case 4:
			rv = 4;
			break;
		case 5:
			rv = 130;
			break;
		case 6:
			rv = 131;
			break;
		default:
			rv = -1;
		}
		return rv;
	}
	
	/**
	 * Signs the given digest with the mapped hash code. For hash code 1 (from signAlgo 25), r and
	 * s are read from offsets 32 and 96, the second halves of two 64-byte slots, and DER-encoded.
	 * Other codes return the first want bytes unchanged.
	 */
	public byte[] SignHash(String containerName,int keyType,int signAlgo,byte[]digest	) throws PkiException{
		int rv = 0;
		int hashAlgo = GetHashAlgoFromSignAlgo(signAlgo);
		if( hashAlgo == -1 ){
			throw new PkiException("signature algothrim error. algo = "+signAlgo);
		}
			
		byte[] signed = new byte[1024];
		int[] want = new int[1];
		rv =  m_appLib.SOF_SignData(containerName, keyType, hashAlgo, digest, digest.length, signed, want);
		if( rv != 0 ){
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if( errorCode == 0x6982 ) {   
				throw new AccessDeniedException("not verify pin." );
			}
			throw new PkiException("SOF_SignData Fail. error code = "+errorCode);
		}
		if( hashAlgo == 1 ){
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(signed, 32, r, 0, 32);
			System.arraycopy(signed, 96, s, 0, 32);
			return encodeECCSignature(r,s);
		}
		byte[] sigv = new byte[want[0]];
		System.arraycopy(signed, 0, sigv, 0, want[0]);
		return sigv;
	}
	
	/**
	 * Mode must be 8 characters whose first byte from Util.fromHex is 4; otherwise 0 is returned
	 * and DeviceCreateData throws. Bit 0 of bytes 1, 2 and 3 selects read right 0xFF, 0x10 or
	 * 0x01, and bit 1 the write right; the first set byte wins and none gives 0. For bytes 04 01
	 * 00 02, read is 0xFF and write 0x01.
	 */
	private int GetFileRight(String szRight, int[] read, int[] write) throws PkiException
	{
		if( 8 != szRight.length() )
		{
			return 0;
		}
		
		byte[] right = Util.fromHex(szRight);
		if( 4 != right[0] )
		{
			return 0;
		}
		if((right[1] & 1) != 0){
			read[0] = 0xFF;
		}else if((right[2] & 1) != 0){
			read[0] = 0x10;
		}else if((right[3] & 1) != 0){
			read[0] = 0x01;
		}else{
			read[0] = 0x00;
		}
		
		if((right[1] & 2) != 0){
			write[0] = 0xFF;
		}else if((right[2] & 2) != 0){
			write[0] = 0x10;
		}else if((right[3] & 2) != 0){
			write[0] = 0x01;
		}else{
			write[0] = 0x00;
		}
		return 1;
	}
	
	//DER编码 SEQUENCE { INTEGER r, INTEGER s }
	private byte[] encodeECCSignature(byte random_R[], byte random_S[])
	{
		// toByteArray of a non-negative value gives the shortest two's-complement form. A 32-byte
		// value with its top bit set becomes 33 bytes with a leading zero, and one with leading
		// zero bytes becomes shorter.
		random_R = new java.math.BigInteger(1, random_R).toByteArray();
		random_S = new java.math.BigInteger(1, random_S).toByteArray();
		byte data[] = new byte[128];
		data[0] = 0x30;
		data[2] = 0x02;
		int lenOff;
		if( 0 == (random_R[0]&0x80) )
		{
			data[3] = (byte)(random_R.length&0xff);
			lenOff = 4;
		}
		else
		{
			data[3] = (byte)((random_R.length+1)&0xff);
			data[4] =  0 ;
			lenOff = 5;
		}
		System.arraycopy(random_R,0,data,lenOff,random_R.length);
		lenOff += random_R.length;
		
		data[lenOff++] = 0x02;
		if( 0 == (random_S[0]&0x80) )
		{
			data[lenOff] = (byte)(random_S.length&0xff);
			lenOff++;
		}
		else
		{
			data[lenOff++] = (byte)((random_S.length+1)&0xff);
			data[lenOff++] = 0;
		}
		System.arraycopy(random_S,0,data,lenOff,random_S.length);
		lenOff += random_S.length;
		// The outer length counts everything after the two header bytes. One length byte suffices
		// because each integer is at most 33 bytes, 70 content bytes at most. Example: r of 33
		// bytes and s of 32 gives 2+33+2+32 = 69 in data[1] and 71 bytes in total.
		data[1] = (byte)((lenOff-2)&0xff);
		byte[] derData = new byte[lenOff];
		System.arraycopy(data,0,derData,0,lenOff);
		return derData;
	}
}
