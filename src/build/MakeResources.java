// Build-time resource generator, not part of the game: java src/build/MakeResources.java <dataDir> <outDir>
// Writes the image banks /r /s /p /e, /logo/*.png and the sounds /a* into outDir. Art and sound
// are blank placeholders; the hero records and help pages are encoded from the UTF-8 text files
// in dataDir (heroes.txt, rules.txt, combos.txt, keys.txt, about.txt). Formats follow
// ResourceImages, DialogText and StringTable (big-endian, DataInputStream).

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
  static final String[] HERO_KEYS = { "name", "type", "desc", "tip", "body", "note", "level", "count" };
  static final String[] HELP_PAGES = { "rules.txt", "combos.txt", "keys.txt", "about.txt" };

  public static void main(String[] args) throws IOException {
    Path data = Path.of(args[0]), out = Path.of(args[1]);
    Files.createDirectories(out.resolve("logo"));

    // One transparent frame serves every sprite: larger than any region the code cuts (the
    // widest is 123 px, /s 5; the tallest 160 px, four 40-px rows of a /p portrait).
    byte[] clear = png(128, 160, 0x00000000);
    byte[][] r = new byte[13][];
    Arrays.fill(r, clear);
    r[0] = png(240, 320, 0xFF1E6B3A);         // board background
    r[2] = png(14 * 21, 4 * 28, 0xFFFFFFFF);  // large cards: 14 columns by 4 suit rows
    r[3] = png(14 * 17, 4 * 24, 0xFFFFFFFF);  // small cards
    r[4] = png(240, 320, 0xFF0B3D6B);         // title banner
    r[11] = png(240, 320, 0xFF0B3D6B);        // hero screen
    r[12] = heroes(data.resolve("heroes.txt"));
    ByteArrayOutputStream help = new ByteArrayOutputStream();
    for (String page : HELP_PAGES)
      help.write(stringTable(Files.readAllLines(data.resolve(page), StandardCharsets.UTF_8)));

    Files.write(out.resolve("r"), bank(r, help.toByteArray()));
    Files.write(out.resolve("s"), bank(copies(clear, 48), new byte[0]));
    Files.write(out.resolve("p"), bank(copies(clear, 81), new byte[0]));
    Files.write(out.resolve("e"), bank(copies(clear, 42), new byte[0]));
    Files.write(out.resolve("logo/hotG.png"), clear);
    Files.write(out.resolve("logo/last.png"), clear);

    for (int id : new int[] { 0, 1, 2 })
      Files.write(out.resolve("a" + id), silentMidi());
    for (int id : new int[] { 101, 102, 103, 105, 106, 107, 108, 109 })
      Files.write(out.resolve("a" + id), silentWav());
  }

  static byte[][] copies(byte[] entry, int n) {
    byte[][] entries = new byte[n][];
    Arrays.fill(entries, entry);
    return entries;
  }

  // One byte N = entries + 1, N offsets from the end of the header (fence posts), the entries,
  // then any trailing bytes (the help tables of /r).
  static byte[] bank(byte[][] entries, byte[] tail) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeByte(entries.length + 1);
    int offset = 0;
    out.writeInt(offset);
    for (byte[] e : entries)
      out.writeInt(offset += e.length);
    for (byte[] e : entries)
      out.write(e);
    out.write(tail);
    return buf.toByteArray();
  }

  static byte[] png(int w, int h, int argb) throws IOException {
    boolean opaque = (argb >>> 24) == 0xFF;
    BufferedImage img = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    if (argb != 0) {
      int[] row = new int[w];
      Arrays.fill(row, argb);
      for (int y = 0; y < h; y++)
        img.setRGB(0, y, w, 1, row, 0, w);
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ImageIO.write(img, "png", buf);
    return buf.toByteArray();
  }

  // Unsigned short count, count+1 short start positions (in chars), int byte length, UTF-8 text.
  static byte[] stringTable(List<String> lines) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    StringBuffer text = new StringBuffer();
    out.writeShort(lines.size());
    out.writeShort(0);
    for (String line : lines)
      out.writeShort(text.append(line).length());
    byte[] utf8 = text.toString().getBytes(StandardCharsets.UTF_8);
    out.writeInt(utf8.length);
    out.write(utf8);
    return buf.toByteArray();
  }

  // heroes.txt: records separated by blank lines, one "key: value" a line ('#' lines are
  // comments); 9 "option" and 3 "choice" lines each. Written in DialogText.read's order after
  // one ignored byte.
  static byte[] heroes(Path file) throws IOException {
    List<List<String[]>> records = new ArrayList<>();
    List<String[]> rec = null;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      if (line.isBlank()) {
        rec = null;
      } else if (!line.startsWith("#")) {
        if (rec == null)
          records.add(rec = new ArrayList<>());
        int colon = line.indexOf(':');
        if (colon < 0)
          throw new IOException(file + ": no ':' in " + line);
        rec.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
      }
    }
    if (records.size() != 8)
      throw new IOException(file + ": expected 8 heroes, found " + records.size());

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeByte(8);
    for (List<String[]> hero : records) {
      for (String key : HERO_KEYS) {
        String value = values(hero, key, 1).get(0);
        if (key.equals("type") || key.equals("level") || key.equals("count"))
          out.writeByte(Integer.parseInt(value));
        else
          string(out, value, key.equals("body") || key.equals("note") ? 2 : 1);
      }
      for (String option : values(hero, "option", 9))
        string(out, option, 1);
      for (String choice : values(hero, "choice", 3))
        string(out, choice, 1);
    }
    return buf.toByteArray();
  }

  static List<String> values(List<String[]> hero, String key, int count) throws IOException {
    List<String> found = new ArrayList<>();
    for (String[] kv : hero)
      if (kv[0].equals(key))
        found.add(kv[1]);
    if (found.size() != count)
      throw new IOException("hero " + hero.get(0)[1] + ": expected " + count + " '" + key + "', found " + found.size());
    return found;
  }

  // Length prefix of 1 or 2 bytes (the UTF-8 byte count), then the UTF-8 bytes.
  static void string(DataOutputStream out, String s, int lengthSize) throws IOException {
    byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
    if (utf8.length >= 1 << (8 * lengthSize))
      throw new IOException("too long: " + s);
    if (lengthSize == 1)
      out.writeByte(utf8.length);
    else
      out.writeShort(utf8.length);
    out.write(utf8);
  }

  // Format 0, one track, 96 ticks a quarter at the default 120 bpm: a 192-tick (one second)
  // rest, then end of track. A track that ends at once deadlocks the host's looped MIDI player.
  static byte[] silentMidi() {
    return new byte[] {
      'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
      'M', 'T', 'r', 'k', 0, 0, 0, 5,
      (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0 };
  }

  // 0.1 s of silence: PCM, mono, 8000 Hz, 8-bit (unsigned, so silence is 0x80).
  static byte[] silentWav() throws IOException {
    byte[] samples = new byte[800];
    Arrays.fill(samples, (byte) 0x80);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeBytes("RIFF");
    out.writeInt(Integer.reverseBytes(36 + samples.length));
    out.writeBytes("WAVEfmt ");
    out.writeInt(Integer.reverseBytes(16));
    out.writeShort(Short.reverseBytes((short) 1));      // PCM
    out.writeShort(Short.reverseBytes((short) 1));      // mono
    out.writeInt(Integer.reverseBytes(8000));           // sample rate
    out.writeInt(Integer.reverseBytes(8000));           // byte rate
    out.writeShort(Short.reverseBytes((short) 1));      // block align
    out.writeShort(Short.reverseBytes((short) 8));      // bits per sample
    out.writeBytes("data");
    out.writeInt(Integer.reverseBytes(samples.length));
    out.write(samples);
    return buf.toByteArray();
  }
}
