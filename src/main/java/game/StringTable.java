/*
 * Loads a table of strings from a stream as one UTF-8 block plus character offsets, and returns
 * each string as a substring of that block. wrapText measures text with the shared small font to
 * split it into lines.
 */
package game;

import java.io.DataInputStream;

public class StringTable
{
  public int count;
  private String text;
  private short[] offsets;

  public StringTable(DataInputStream stream)
  {
    try {
      this.count = stream.readUnsignedShort();
      // There are count + 1 offsets, so string i spans offsets[i] to offsets[i + 1] in the decoded
      // text.
      this.offsets = new short[this.count + 1];
      for (int i = 0; i <= this.count; i++) {
        this.offsets[i] = stream.readShort();
      }
      int length = stream.readInt();
      byte[] buffer = new byte[length];
      stream.readFully(buffer, 0, length);
      this.text = new String(buffer, 0, length, "UTF-8");
      buffer = null;
    } catch (Exception e) {
    }
    System.gc();
  }

  public String getString(int index)
  {
    if ((index >= 0) && (index < this.count))
      return this.text.substring(this.offsets[index], this.offsets[(index + 1)]);
    // Out-of-range indexes yield the empty string. If loading failed before count was read, count
    // stays 0, so every index does.
    return "";
  }

  // returns line count at [0], followed by the length of each line
  public static byte[] wrapText(String text, int width, int charCount)
  {
    int len = text.length();
    int wrappedIndex = 0;
    int wrapCount = 0;
    int chars = charCount;
    // Leaves room for the count byte plus the most lines possible, since every line but the last
    // has at least charCount characters; charCount must be positive.
    byte[] wrapData = new byte[len / charCount + 2];

    while (true) {
      if (len <= wrappedIndex + chars) {
        wrapCount++;
        wrapData[wrapCount] = (byte)(len - wrappedIndex);
        break;
      }

      // A line grows one character at a time from charCount until adding the next would exceed
      // width. With length 10, charCount 4 and six characters fitting, the result is 2, 6, 4.
      if (GameCanvas2.font.substringWidth(text, wrappedIndex, chars + 1) > width) {
        if (len <= wrappedIndex + chars) {
          wrapCount++;
          wrapData[wrapCount] = (byte)(len - wrappedIndex);
          break;
        }
        wrapCount++;
        wrapData[wrapCount] = (byte)chars;
        wrappedIndex += chars;
        chars = charCount;
      } else {
        chars++;
      }
    }
    wrapData[0] = (byte)wrapCount;
    return wrapData;
  }
}
