/*
 * Reads one resource file, named by a single character, that starts with an unsigned-byte entry
 * count and that many int offsets, followed by image data. The constructor keeps in memory the
 * data up to the start of a chosen entry. selectFrame decodes entries from that data, either
 * directly or through a small least-recently-used cache of decoded images, and can patch a palette
 * first. seekFrame and getStream instead give stream access to an entry by reopening the file.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceImages
{
  private char resourceId;
  public int frameCount = 0;
  private int frame = 0;
  /**
   * Bytes from the data start up to frameOffsets[frame]; entries lying past that cannot be
   * decoded.
   */
  private byte[] frameData;
  private int[] frameOffsets;
  public Image image;
  private DataInputStream stream;
  private int position;
  private short cacheSize = 0;
  private Image[] cachedImages;
  private short[] cacheKeys;
  /**
   * Recency rank per slot: 0 is the least recently used and cacheSize - 1 the latest; the ranks
   * always form a permutation of 0..cacheSize-1.
   */
  private short[] cacheOrder;
  /**
   * Palette index each slot was decoded with, -1 when none; stored as a byte.
   */
  private byte[] cacheParams;

  public ResourceImages(char resourceId, int frame, int cacheSize)
  {
    this.resourceId = resourceId;
    this.frame = frame;
    this.position = 0;
    try {
      this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceId));
      this.frameCount = this.stream.readUnsignedByte();
      this.frameOffsets = new int[this.frameCount];
      for (int i = 0; i < this.frameCount; i++)
        this.frameOffsets[i] = this.stream.readInt();
    }
    catch (Exception e)
    {
    }
    this.cacheSize = (short)cacheSize;
    loadFrameData();
    // position counts stream reads from here on; seekFrame resets it and getStream advances it.
    this.position = this.frame;
  }

  private void loadFrameData() {
    // With frame 0 or less, nothing is buffered and the cache arrays are not created.
    if (this.frame <= 0)
      return;
    try {
      // Offsets are relative to the data start, so this reads every entry before frame; frame 3
      // with offsets 0, 100, 250, 400 reads 400 bytes.
      this.frameData = new byte[this.frameOffsets[this.frame]];
      this.stream.readFully(this.frameData);
    }
    catch (Exception e)
    {
    }

    if (this.cacheSize > 0) {
      this.cachedImages = new Image[this.cacheSize];
      this.cacheKeys = new short[this.cacheSize];
      this.cacheOrder = new short[this.cacheSize];
      this.cacheParams = new byte[this.cacheSize];
      clearCache();
    }
  }

  public DataInputStream seekFrame(int index)
  {
    closeQuietly(this.stream);
    try {
      this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceId));
      // Skips the count byte, then four bytes per table entry, then the entry's offset; with 5
      // entries and offset 100 that is 1 + 20 + 100 = 121 bytes.
      this.stream.skip(1 + (this.frameCount << 2) + this.frameOffsets[index]);
    } catch (Exception e) {
      closeQuietly(this.stream);
    }
    this.position = index;
    return this.stream;
  }

  public void close() {
    closeQuietly(this.stream);
    this.stream = null;
  }

  public static void closeQuietly(DataInputStream stream)
  {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    stream = null;
  }

  public DataInputStream getStream()
  {
    this.position += 1;
    return this.stream;
  }

  private short findCacheSlot(int frame, byte[] paletteData, int paletteIndex) {
    short slot = 0;
    for (short i = 0; i < this.cacheSize; i++) {
      if ((this.cacheKeys[i] == frame) && (
        (paletteData == null) || (this.cacheParams[i] == paletteIndex)))
      {
        return i;
      }
    }

    // reuse the least recently used slot
    for (short i = 0; i < this.cacheSize; i++) {
      // Rank 0 marks the least recently used slot, whose image is replaced on a miss.
      if (this.cacheOrder[i] == 0) {
        slot = i;
        break;
      }
    }
    this.cachedImages[slot] = createImage(frame, paletteData, paletteIndex);
    this.cacheKeys[slot] = (short)frame;
    this.cacheParams[slot] = (byte)paletteIndex;
    return slot;
  }

  public void clearCache() {
    this.image = null;
    for (short i = 0; i < this.cacheSize; i++) {
      this.cacheKeys[i] = -1;
      this.cacheOrder[i] = i;
      this.cachedImages[i] = null;
      this.cacheParams[i] = -1;
    }
  }

  public void loadFrame(int frame) {
    selectFrame(frame, null, -1);
  }

  public void selectFrame(int frame, byte[] paletteData, int paletteIndex)
  {
    this.image = null;
    if (this.cacheSize > 0) {
      short slot = findCacheSlot(frame, paletteData, paletteIndex);
      short order = this.cacheOrder[slot];
      // Moves the used slot to the newest rank and shifts down every slot that was newer; ranks 0,
      // 1, 2 with slot 0 selected become 2, 0, 1.
      this.cacheOrder[slot] = this.cacheSize;
      for (short i = 0; i < this.cacheSize; i++) {
        if (this.cacheOrder[i] > order) {
          this.cacheOrder[i] -= 1;
        }
      }
      this.image = this.cachedImages[slot];
    } else {
      this.image = createImage(frame, paletteData, paletteIndex);
    }
  }

  Image getImage(int frame)
  {
    Image image = null;
    try {
      int offset = this.frameOffsets[frame];
      // Length comes from the next offset, so the last table entry has no decodable frame, and an
      // empty entry yields null.
      int len = this.frameOffsets[(frame + 1)] - this.frameOffsets[frame];
      if (len == 0)
        return null;
      image = Image.createImage(this.frameData, offset, len);
    }
    catch (Exception e)
    {
    }
    return image;
  }

  public Image createImage(int frame, byte[] paletteData, int paletteIndex)
  {
    Image image = null;
    try {
      int offset = this.frameOffsets[frame];
      int len = this.frameOffsets[(frame + 1)] - this.frameOffsets[frame];
      if (len == 0)
        return null;
      if (paletteData != null) {
        // patch the palette chunk inside the PNG data
        int size = paletteData[0] * 3 + 4;
        // This changes frameData itself, so later decodes of this frame use the last palette
        // written, while images already cached keep their colours.
        System.arraycopy(paletteData, paletteIndex * size + 1, this.frameData, offset + 41, size);
      }
      image = Image.createImage(this.frameData, offset, len);
    }
    catch (Exception e)
    {
    }
    // Any decoding failure or bad index leaves null.
    return image;
  }
}
