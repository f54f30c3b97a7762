/*
 * BLE scan callback for LeScanner. Each advertisement from a device not yet reported is decoded
 * with ScanRecord and checked by RecordFilter; on a match, its address is recorded and the device
 * is passed to LeScanner.notifyFound.
 */
package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ft.key.bt.sdk.gatt.RecordFilter;
import ft.key.bt.sdk.gatt.ScanRecord;

import java.util.Iterator;

class LeCallback implements BluetoothAdapter.LeScanCallback {
	final LeScanner owner;
	
	LeCallback(LeScanner scanner) {
		owner = scanner;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if(this.owner.listener != null){
			String address = device.getAddress();
			// 已经通知过的设备不再重复通知
			Iterator<String> iterator = this.owner.foundAddresses.iterator();
			// Linear check against the addresses already reported; startScan and stopScan clear
			// this list, so each scan starts fresh.
			while(iterator.hasNext()){
				String next = iterator.next();
				if(address.equals(next)){
					return;
				}
			}
			
			// parseScanRecord decodes the record before RecordFilter inspects it.
			ScanRecord.ScanRecordData data = ScanRecord.parseScanRecord(scanRecord);
			
			if(RecordFilter.matchesScanRecord(data)){
				// The address is recorded only on a match, so a device whose earlier advertisement
				// was rejected is checked again on later ones.
				owner.foundAddresses.add(address);
				owner.notifyFound(device, data);
			}
		}
	}
}
