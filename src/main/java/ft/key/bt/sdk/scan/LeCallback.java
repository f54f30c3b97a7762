package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ft.key.bt.sdk.record.RecordFilter;
import ft.key.bt.sdk.record.ScanRecord;

import java.util.Iterator;

class LeCallback implements BluetoothAdapter.LeScanCallback {
	final LeScanner owner;
	
	LeCallback(LeScanner paramLeScanner) {
		owner = paramLeScanner;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if(this.owner.listener != null){
			String address = device.getAddress();
			// 已经通知过的设备不再重复通知
			Iterator iterator = this.owner.foundAddresses.iterator();
			// A linear search over the addresses reported so far, which ends the callback for a
			// device already announced.
			while(iterator.hasNext()){
				String next = (String)iterator.next();
				if(address.equals(next)){
					return;
				}
			}
			
			ScanRecord.ScanRecordData data = ScanRecord.parse(scanRecord);
			// The record is decoded before RecordFilter inspects it.
			data.decode();
			
			// Only matching devices are recorded, so a non-matching device is parsed again on
			// every advertisement.
			if(RecordFilter.matches(data)){
				owner.foundAddresses.add(address);
				owner.notifyFound(device, data);
			}
		}
	}
}
