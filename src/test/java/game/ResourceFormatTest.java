/*
 * Checks the resources the running game loaded against their text sources under src/main/data, and
 * tests the stream readers with a stream that gives one byte per read. The harness starts once and
 * keeps the scene in game; each test then reads the scene's fields and calls its methods by
 * reflection through Harness, so the names passed as strings must match the game's members.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the built resources through the running game's own objects (its class loader finds them
 * beside the classes): the help tables initResources read, the hero records loadHeroes reads and
 * the image banks loadBanks opened.
 */
public class ResourceFormatTest
{
  /**
   * The scene at state 4, shared by every test and set once in start.
   */
  static Object game;

  @BeforeClass
  public static void start()
  {
    Harness.start();
    // The scene is taken only at state 4, the same point StartTest and Screens wait for.
    Harness.waitState(4);
    game = Harness.scene();
  }

  /** A stream that hands over one byte a read, as a network or a packed one may. */
  static InputStream trickle(byte[] bytes)
  {
    // Caps each bulk read at one byte, so a reader that expects one read to fill its buffer gets
    // short data, while one that loops, as DataInputStream.readFully does, still gets every byte.
    return new ByteArrayInputStream(bytes) {
      public synchronized int read(byte[] b, int off, int len)
      {
        return super.read(b, off, Math.min(len, 1));
      }
    };
  }

  static List<String> lines(String file) throws Exception
  {
    return Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8);
  }

  @Test
  public void helpTablesHoldTheLinesOfTheFourHelpPages() throws Throwable
  {
    Object[] pages = (Object[])Harness.get(game, "pages");
    int[] pageCount = (int[])Harness.get(game, "pageCount");
    String[] files = { "rules.txt", "combos.txt", "keys.txt", "about.txt" };
    for (int i = 0; i < 4; i++) {
      List<String> expected = lines(files[i]), got = new ArrayList<String>();
      int count = ((Integer)Harness.get(pages[i], "count")).intValue();
      for (int line = 0; line < count; line++)
        got.add((String)Harness.call(pages[i], "getString", line));
      assertEquals(expected, got);
      // Indexes past either end, count and -1, give the empty string rather than an exception.
      assertEquals("", Harness.call(pages[i], "getString", count));
      assertEquals("", Harness.call(pages[i], "getString", -1));
      // Thirteen lines a page, rounded up: 27 lines give (27 + 12) / 13 = 3 pages, and 26 give 2.
      assertEquals((count + 12) / 13, pageCount[i]);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(1);
    out.writeShort(0);
    out.writeShort(2);
    out.writeInt(2);
    out.writeBytes("ok");
    // A small table built by hand and read through trickle must still give "ok" as entry 0.
    assertEquals("ok", new StringTable(new DataInputStream(trickle(bytes.toByteArray()))).getString(0));
  }

  @Test
  public void heroBlockHoldsTheEightHeroRecords() throws Exception
  {
    List<List<String>> records = new ArrayList<List<String>>();
    List<String> record = null;
    for (String line : lines("heroes.txt")) {
      // A blank line closes the current record, lines starting with # are skipped, and each kept
      // line contributes the text after its first colon, trimmed.
      if (line.trim().isEmpty())
        record = null;
      else if (!line.startsWith("#")) {
        if (record == null)
          records.add(record = new ArrayList<String>());
        record.add(line.substring(line.indexOf(':') + 1).trim());
      }
    }
    Harness.call(game, "loadHeroes");
    Object[] heroes = (Object[])Harness.get(game, "heroes");
    assertEquals(8, records.size());
    for (int i = 0; i < 8; i++) {
      List<String> got = new ArrayList<String>();
      // String.valueOf lets numeric fields compare with the file's text; options and choices are
      // then appended in array order.
      for (String field : new String[] { "name", "type", "desc", "tip", "body", "note", "level", "count" })
        got.add(String.valueOf(Harness.get(heroes[i], field)));
      for (String field : new String[] { "options", "choices" })
        for (String s : (String[])Harness.get(heroes[i], field))
          got.add(s);
      assertEquals(records.get(i), got);
    }
    // a short stream gives "error", an unknown prefix size the empty string
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 2, 'o', 'k' }));
    // Size 3 must consume nothing, since the next call still reads the length 2 and then "ok";
    // size 1 then finds the stream at its end.
    assertEquals("", DialogText.readString(in, 3));
    assertEquals("ok", DialogText.readString(in, 2));
    assertEquals("error", DialogText.readString(in, 1));
    assertEquals("ok", DialogText.readString(new DataInputStream(trickle(new byte[] { 0, 2, 'o', 'k' })), 2));
  }

  @Test
  public void everyBankFrameDecodesAsAnImage() throws Throwable
  {
    String[] banks = { "bankA", "bankB", "bankC", "effectSheet" };
    // /r's entry 12 is the hero block, not an image
    int[] frames = { 12, 48, 81, 42 };
    for (int b = 0; b < 4; b++) {
      Object bank = Harness.get(game, banks[b]);
      // frameCount has one entry more than the images checked, and two more in bankA for the hero
      // block.
      assertEquals(frames[b] + (b == 0 ? 2 : 1), ((Integer)Harness.get(bank, "frameCount")).intValue());
      for (int i = 0; i < frames[b]; i++) {
        assertNotNull(banks[b] + " " + i, Harness.call(bank, "getImage", i));
        Harness.call(bank, "loadFrame", i);
        assertNotNull(banks[b] + " " + i, Harness.get(bank, "image"));
      }
    }
  }
}
