/*
 * Stores named seal images on a DataDevice, using one index record plus one data record per seal.
 * The index at id 8127 holds a little-endian length, one byte set to 0x01 and GBK text of
 * "name&id" pairs joined by "||". Each pair points to the record holding that seal's bytes. Reads
 * parse the index into SealData lists and look up by position. setSeal writes the seal blob first
 * and then rewrites the whole index.
 */
package net.belrerix.pki.crypto.android.device;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.DataDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.crypto.android.bean.seal.SealData;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.StreamUtil;

public class SealManager {
   private DataDevice store;
   /**
    * Fixed record id of the seal index. Seal blobs use ids from 8130 upward.
    */
   private static final int SealBaseDataId = 8127;

   public SealManager(DataDevice store) {
      this.store = store;
   }

   /**
    * For example, "A&8130||B&8131" gives [(A,8130),(B,8131)]. Pieces that don't split into exactly
    * two parts are skipped, and a non-numeric id throws NumberFormatException.
    */
   private List<SealData> parseSeals(String sealData) {
      List<SealData> list = new ArrayList<>();
      String[] lines = sealData.split("\\|\\|");
      for (String line : lines) {
         String[] group = line.split("&");
         if (group.length == 2) {
            String name = group[0].trim();
            int id = Integer.parseInt(group[1].trim());
            list.add(new SealData(name, id));
         }
      }
      return list;
   }

   /**
    * The old index is deleted first and failure is ignored, since it may not exist. An empty or
    * null list leaves no index record at all.
    */
   private void saveSeals(List<SealData> list) throws PkiException {
      try {
         store.deleteData(SealBaseDataId);
      } catch (Exception e) {
         LogUtil2.logError("SealManager", e.getMessage());
         e.printStackTrace();
      }
      if (list == null || list.isEmpty()) {
         return;
      }
      try {
         String seals = formatSeals(list);
         byte[] sealBytes = seals.getBytes("gbk");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // The length field counts its own 4 bytes and the flag byte. "A&8130||B&8131" is 14 GBK
         // bytes, so 19 is written, and the record is created with that same size.
         baos.write(StreamUtil.intToLittleEndianBytes(sealBytes.length + 5));
         baos.write(new byte[]{0x01});
         baos.write(sealBytes);
         store.createData(SealBaseDataId, "04070707", sealBytes.length + 5);
         store.writeData(SealBaseDataId, 0, baos.toByteArray());
         baos.close();
      } catch (IOException e) {
         throw ErrorMessages.errorFromMessage(e.getMessage());
      }
   }

   private void checkIndex(List<SealData> all, int index) throws PkiException {
      if (all == null || index < 0 || all.size() < index + 1) {
         throw ErrorMessages.errorFromMessage("签章数据不存在");
      }
   }

   /**
    * Any failure other than UnsupportedException is logged and yields "", so callers cannot tell
    * an unreadable index from a missing one by the text alone.
    */
   private String readSealText() throws UnsupportedException {
      ByteArrayInputStream bais = null;
      byte[] buffer = null;
      String sealData = "";
      try {
         int size = store.getDataLength(SealBaseDataId);
         buffer = new byte[size];
         store.readData(SealBaseDataId, 0, buffer, 0, buffer.length);
         bais = new ByteArrayInputStream(buffer);
         long sealDataLength = StreamUtil.readUInt32LittleEndian(bais);
         StreamUtil.readUnsignedByte(bais);
         // The 5 header bytes are subtracted to get the text length, which mirrors the +5 in
         // saveSeals.
         sealData = StreamUtil.readString(bais, (int) (sealDataLength - 5), "gbk");
      } catch (UnsupportedException e) {
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
         LogUtil2.logThrowable("SealManager", e);
      } finally {
         StreamUtil.closeQuietly(bais);
      }
      return sealData;
   }

   private String formatSeals(List<SealData> all) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < all.size(); i++) {
         if (i != 0) {
            builder.append("||");
         }
         SealData seal = all.get(i);
         builder.append(seal.getSealName()).append("&").append(seal.getSealId());
      }
      return builder.toString();
   }

   /**
    * Treats an empty index as an error. Reading methods use this one, while setSeal uses
    * loadSealsOrEmpty so that the first seal can be created.
    */
   private List<SealData> loadSeals() throws PkiException {
      String sealData = readSealText();
      LogUtil2.logDebug("SealManager", "签章数据" + sealData);
      if (TextUtils.isEmpty(sealData)) {
         throw ErrorMessages.errorFromMessage("签章不存在");
      }
      return parseSeals(sealData);
   }

   private List<SealData> loadSealsOrEmpty() throws UnsupportedException {
      String sealData = readSealText();
      LogUtil2.logDebug("SealManager", "签章数据" + sealData);
      List<SealData> list = new ArrayList<>();
      if (TextUtils.isEmpty(sealData)) {
         return list;
      }
      return parseSeals(sealData);
   }

   public int count() throws PkiException {
      return loadSeals().size();
   }

   /**
    * A read error counts as absent.
    */
   private boolean sealIndexPresent() {
      try {
         return store.getDataLength(SealBaseDataId) > 0;
      } catch (Exception e) {
         return false;
      }
   }

   public void setSeal(int index, String name, byte[] dataValue) throws PkiException {
      List<SealData> all = loadSealsOrEmpty();
      // An empty parse while the index record still has content means the read failed. Stopping
      // here keeps the existing index from being overwritten with a one-entry list.
      if (all.isEmpty() && sealIndexPresent()) {
         throw ErrorMessages.errorFromMessage("签章数据读取失败");
      }
      // The index may equal size, which appends a seal. Names containing the separators "&" or
      // "||" would corrupt the index text, so they are rejected.
      if (index < 0 || index > all.size() || TextUtils.isEmpty(name) || name.contains("&") || name.contains("||") || dataValue == null) {
         throw ErrorMessages.errorFromMessage("参数错误");
      }
      int sealDataId;
      if (index == all.size()) {
         String sealText = formatSeals(all);
         // Takes the first id from 8130 whose "&id" text does not already appear in the index.
         // With 8130 and 8131 used, the new seal gets 8132.
         int dataId = 8130;
         while (sealText.contains("&" + dataId)) {
            dataId++;
         }
         all.add(new SealData(name, dataId));
         sealDataId = dataId;
      } else {
         SealData seal = all.get(index);
         seal.setSealName(name);
         sealDataId = seal.getSealId();
      }
      try {
         // Clears any stale record at this id. Failure is expected when the id is new, and it is
         // only logged.
         store.deleteData(sealDataId);
      } catch (Exception e) {
         e.printStackTrace();
         LogUtil2.logError("SealManager", e.getMessage());
      }
      // The blob is written before the index is saved, so the index never points at a record that
      // was not written.
      store.createData(sealDataId, "04070707", dataValue.length);
      store.writeData(sealDataId, 0, dataValue);
      saveSeals(all);
   }

   public byte[] getSealData(int index) throws PkiException {
      List<SealData> all = loadSeals();
      checkIndex(all, index);
      SealData seal = all.get(index);
      // The buffer is sized from the record's current length, so the whole blob is returned.
      int sealLength = store.getDataLength(seal.getSealId());
      byte[] data = new byte[sealLength];
      store.readData(seal.getSealId(), 0, data, 0, data.length);
      return data;
   }

   public String getSealName(int index) throws PkiException {
      List<SealData> all = loadSeals();
      checkIndex(all, index);
      return all.get(index).getSealName();
   }
}
