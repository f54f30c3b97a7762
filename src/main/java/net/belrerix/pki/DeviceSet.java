/*
 * Lists devices through native calls. Each constructor builds a native device set by type, by USB
 * vendor and product id, or by a list of types, and init wraps every device in it as a Java
 * Device. The native set is then freed at once, so the object keeps only its Java list. get hands
 * out duplicates that callers must free, and free releases the held devices. The static
 * getDeviceInfo maps type codes to UTF-8 display names, optionally limited to server types, plus a
 * "Software" entry under key 0 when a system property enables it.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DeviceSet implements Freeable{
	/**
	 * Owned Device objects, filled once by init and emptied by free.
	 */
	private ArrayList<Device> list=new ArrayList<Device>();
	private final Logger logger=LoggerFactory.getLogger(DeviceSet.class);

	private static native long newUsbDeviceSet(int usb_vid,int usb_pid,int tag);
	private static native long newDeviceSet(int device_type,int tag);
	private static native long newDeviceSetByTypeArray(int device_types[],int tag);
	private static native void freeDeviceSet(long handle_device_set);
	private static native int getDeviceCount(long handle_device_set);
	private static native long getDevice(long handle_device_set, int nDev);
	private static native boolean isServerType(int device_type);
	private static native byte[] getDeviceDisplayName(int device_type);
	private static native int[] getAllDeviceType();
	static{
		// Native methods are bound before any constructor or static call can reach them.
		Util.loadNativeLibrary();
	}
	
	public DeviceSet(int device_type,int tag) throws JniException {
		long handle;
		logger.debug("Enter DeviceSet(int type,int flag),type={},flag={}",new Integer(device_type),new Integer(tag));
		handle=newDeviceSet(device_type,tag);
		if(handle==0){
			logger.warn("newDeviceSet Fail,Return null");
			logger.debug("Leave DeviceSet(int type,int flag)");
			throw new JniException("DeviceSet is null");
		}
		init(handle);
		// Only the set handle is released here; the device handles now belong to their Device
		// objects.
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int type,int flag)");
	}

	public DeviceSet(int usb_vid,int usb_pid,int tag) throws JniException{
		long handle;
		logger.debug("Enter DeviceSet(int vid,int pid,int flag),vid={},pid={},flag={}",new Object[]{new Integer(usb_vid),new Integer(usb_pid),new Integer(tag)});
		handle=newUsbDeviceSet(usb_vid,usb_pid,tag);
		if(handle==0){
			logger.warn("newDeviceSet Fail,Return null");
			logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
			throw new JniException("DeviceSet is null");
		}
		init(handle);
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
	} 
	
	public DeviceSet(int device_types[],int tag) throws PkiException{
		long handle;
		logger.debug("Enter DeviceSet(int[] types,int flag),types count={},flag={}",new Integer(device_types==null?0:device_types.length),new Integer(tag));
		// A null or empty array is rejected before the native call, with PkiException rather than
		// JniException.
		if(device_types==null||device_types.length==0){
			logger.warn("no types");
			logger.debug("Leave DeviceSet(int[] types,int flag)");
			throw new PkiException("no types");
		}
		handle=newDeviceSetByTypeArray(device_types,tag);
		if(handle==0){
			logger.warn("newDeviceSetByTypeArray Fail,Return null");
			logger.debug("Leave DeviceSet(int[] types,int flag)");
			throw new JniException("DeviceSet is null");
		}
		init(handle);
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int[] types,int flag)");
	}
	
	/**
	 * Adds the entry only when the property equals "true" in any case; an exception while reading
	 * the property is ignored and leaves the map unchanged.
	 */
	private static void addPseudoDevice(Map devs){
		String usesd;
		try{
			usesd=System.getProperty("net.belrerix.pki.usesoftewaredevice");
			if(usesd==null)
				return;
			if(usesd.equalsIgnoreCase("true")){
				devs.put(new Integer(0),"Software");
			}
			
		}catch(Exception e){
			return;
		}
	}
	
	public static Map getDeviceInfo()throws PkiException{
		return getDeviceInfo(true);
	}
	public static Map getDeviceInfo(boolean onlyServerDevice)throws PkiException{
		int supportType[];
		Logger logger=LoggerFactory.getLogger(DeviceSet.class);
		logger.debug("Enter getDeviceInfo(boolean onlyServer),onlyServer={}",new Boolean(onlyServerDevice));
		supportType=getAllDeviceType();
		Map info=new HashMap();
		// A null or empty type list is logged as an error but still returns a map, which can then
		// hold at most the pseudo device.
		if (supportType == null ) {
			addPseudoDevice(info);
			logger.error("getAllDeviceType Fail,return null");
			logger.debug("Leave getDeviceInfo(boolean onlyServer)");
			return info;
		}else if(supportType.length==0){
			addPseudoDevice(info);
			logger.error("getAllDeviceType Fail,return empty int[]");
			logger.debug("Leave getDeviceInfo(boolean onlyServer)");
			return info;
		}
		for(int i=0;i<supportType.length;i++){
			byte name[];
			// When onlyServerDevice is true, types that isServerType rejects are left out; the
			// no-argument overload passes true.
			if(onlyServerDevice==true&&!isServerType(supportType[i]))
				continue;
			name=getDeviceDisplayName(supportType[i]);
			try {
				String nameStr=new String(name,"UTF-8");
				logger.debug("type={},name={}",new Integer(supportType[i]),nameStr);
				info.put(new Integer(supportType[i]),nameStr);
			} catch (UnsupportedEncodingException e) {
				logger.warn("getDeviceInfo(boolean onlyServer) throw exception",e);
				logger.debug("Leave getDeviceInfo(boolean onlyServer)");
				// One undecodable name aborts the whole call rather than skipping that type.
				throw new PkiException("Bad DisplayName int Type("+supportType[i]+")");
			}
		}
		// The pseudo entry is added last, so a real type 0 would be replaced by "Software".
		addPseudoDevice(info);
		logger.debug("Leave getDeviceInfo(boolean onlyServer)");
		return info;
	}
	
	/**
	 * Zero handles are skipped, and a handle whose Device construction fails is freed here because
	 * no Device took it.
	 */
	private void init(long handle_dev_set){
		int devCount=getDeviceCount(handle_dev_set);
		for(int nDev=0;nDev<devCount;nDev++){
			long dev=getDevice(handle_dev_set, nDev);
			if(dev==0)
				continue;
			Device device;
			try {
				device=new Device(dev);
			} catch (PkiException e) {
				Device.freeDevice(dev);
				continue;
			}
			list.add(device);
		}
	}

	public int count() {
		logger.debug("Enter count()");
		int rv=list.size();
		logger.debug("Leave count(),count={}",new Integer(rv));
		return rv;
	}

	/**
	 * Clearing the list after freeing means a second call frees nothing.
	 */
	public void free() {
		logger.debug("Enter free()");
		for (int i = 0; i < list.size(); i++) {
			Device dev = list.get(i);
			dev.free();
		}
		list.clear();
		logger.debug("Leave free()");
	}

	public Device get(int nDev) {
		logger.debug("Enter get(int index),index={}",new Integer(nDev));
		// An index out of range returns null rather than throwing.
		if (nDev < 0 || nDev >= list.size()) {
			logger.debug("Leave get(int index),index out of range,return null");
			return null;
		}
		Device rv;
		try {
			// The caller owns the returned duplicate and must free it; if dup fails, the method
			// also returns null.
			rv = list.get(nDev).dup();
		} catch (PkiException e) {
			logger.error("Leave get(int index),return null",e);
			return null;
		}
		// The guard avoids the getType and getSerialNumber calls when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug("Leave get(int index),device type={},sn={}",new Integer(rv.getType()),rv.getSerialNumber());
		}
		return rv;
	}
}
