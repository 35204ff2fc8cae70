/*
 * Keeps a 200-byte block in record 1 of a record store, loading it on construction and writing it
 * back with saveRecord. readField and writeField treat the block as fields of a few bytes each,
 * addressed by a combined offset-and-size code.
 */
package game;

import javax.microedition.rms.RecordStore;

public class UpdateStore
{
  private byte[] data = new byte[200];

  public UpdateStore()
  {
    loadRecord();
  }

  public void saveRecord()
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("Lord_Update_v7", true);
      if (rs == null)
        return;
      // Replaces the whole record with the current block; errors are printed and the store is
      // still closed.
      rs.setRecord(1, this.data, 0, this.data.length);
      if (rs != null)
        rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    rs = null;
  }

  private void loadRecord() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("Lord_Update_v7", true);
      if (rs == null)
        return;
      // A new store gets a zero-filled record, which becomes record 1 as the first record added.
      if (rs.getNumRecords() == 0) {
        this.data = null;
        this.data = new byte[200];
        rs.addRecord(this.data, 0, 200);
      } else {
        this.data = null;
        this.data = rs.getRecord(1);
      }
      if (rs != null)
        rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    rs = null;
  }

  // sizeId: low 4 bits hold the byte count, the rest the base offset
  public int readField(int sizeId, int index)
  {
    int size = sizeId & 0xF;
    // Fields are little-endian. For example, sizeId 0x52 at index 3 reads 2 bytes starting at
    // offset 5 + 3*2 = 11.
    int offset = (sizeId >> 4) + index * size;
    // Offsets beyond the block read as 0, and a field running past byte 199 is cut short there.
    if (offset >= 200)
      return 0;
    int value = 0;
    for (int i = 0; (offset < 200) && (i < size); offset++) {
      // Each byte is shifted into place, so a 4-byte field with its top bit set comes back
      // negative.
      value |= (0xFF & this.data[offset]) << (i << 3);
      i++;
    }
    return value;
  }

  public void writeField(int value, int sizeId, int index) {
    int size = sizeId & 0xF;
    int offset = (sizeId >> 4) + index * size;
    if (offset >= 200)
      return;
    for (int i = 0; (offset < 200) && (i < size); offset++) {
    	// Stores the low byte first and drops bits beyond size bytes; value 0x1234 with sizeId
    	// 0x52 and index 0 writes 0x34 at offset 5 and 0x12 at offset 6.
    	this.data[offset] = (byte)(0xFF & value);
      value >>= 8;
      i++;
    }
  }
}
