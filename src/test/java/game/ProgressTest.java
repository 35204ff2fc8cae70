package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest
{
  @BeforeClass
  public static void start()
  {
    Harness.start();
  }

  /** canUnlock for the player's hero with the given landlord games and wins, farmer games and wins. */
  static boolean unlock(GameCanvas game, int hero, int lg, int lw, int fg, int fw)
  {
    game.party[0] = hero;
    ((int[])Harness.get(game, "landlordGames"))[hero] = lg;
    ((int[])Harness.get(game, "landlordWins"))[hero] = lw;
    ((int[])Harness.get(game, "farmerGames"))[hero] = fg;
    ((int[])Harness.get(game, "farmerWins"))[hero] = fw;
    return game.canUnlock();
  }

  @Test
  public void canUnlockAppliesEachHerosRuleAtItsBoundaries()
  {
    GameCanvas game = new GameCanvas(null);
    // heroes 0-2: each of the three has at least 5 wins, as landlord or farmer
    unlock(game, 0, 9, 5, 0, 0);
    unlock(game, 1, 5, 2, 5, 3);
    assertEquals(false, unlock(game, 2, 9, 0, 9, 4));
    assertEquals(true, unlock(game, 2, 9, 0, 9, 5));
    assertEquals(true, unlock(game, 0, 9, 5, 0, 0));
    assertEquals(true, unlock(game, 1, 5, 2, 5, 3));
    assertEquals(false, unlock(game, 1, 5, 1, 5, 3));
    // hero 3: 15 landlord games, landlord win rate 60% (truncated)
    assertEquals(true, unlock(game, 3, 15, 9, 0, 0));
    assertEquals(false, unlock(game, 3, 14, 14, 30, 30));
    assertEquals(false, unlock(game, 3, 15, 8, 30, 30));
    assertEquals(false, unlock(game, 3, 0, 0, 30, 30));
    // hero 4: 15 farmer games, farmer win rate 60%
    assertEquals(true, unlock(game, 4, 0, 0, 15, 9));
    assertEquals(false, unlock(game, 4, 30, 30, 14, 14));
    assertEquals(false, unlock(game, 4, 30, 30, 15, 8));
    // hero 5: 30 wins in all, win rate 70%
    assertEquals(true, unlock(game, 5, 12, 10, 30, 20));
    assertEquals(false, unlock(game, 5, 13, 10, 30, 20));
    assertEquals(false, unlock(game, 5, 10, 10, 19, 19));
    // hero 6: 15 landlord wins, 15 farmer wins, win rate 60%
    assertEquals(true, unlock(game, 6, 25, 15, 25, 15));
    assertEquals(false, unlock(game, 6, 26, 15, 25, 15));
    assertEquals(false, unlock(game, 6, 14, 14, 16, 16));
    assertEquals(false, unlock(game, 6, 16, 16, 14, 14));
    // hero 7 is the last one
    assertEquals(false, unlock(game, 7, 50, 50, 50, 50));
  }

  @Test
  public void updateStorePacksLittleEndianFieldsAndTheRecordSurvivesAReload()
  {
    UpdateStore store = new UpdateStore();
    // sizeId: base offset above the low 4 bits, which give the size; index steps by the size
    store.writeField(0x12345678, 0x804, 3);
    store.writeField(0x1FFFF, 0x52, 3);
    store.writeField(-2, 0x4, 0);
    store.writeField(-1, 0xC64, 0);
    store.writeField(-1, 0xC44, 1);
    assertEquals(0x12345678, store.readField(0x804, 3));
    assertEquals(0x78, store.readField(0x8C1, 0));
    assertEquals(0x3456, store.readField(0x8D2, 0));
    assertEquals(0x12, store.readField(0x801, 15));
    assertEquals(0, store.readField(0x804, 2) | store.readField(0x804, 4));
    assertEquals(0xFFFF, store.readField(0x52, 3));
    assertEquals(0, store.readField(0x52, 2) | store.readField(0x52, 4));
    assertEquals(-2, store.readField(0x4, 0));
    // fields that run past byte 199 keep their low bytes; those that start past it hold nothing
    assertEquals(0xFFFF, store.readField(0xC64, 0));
    assertEquals(0xFFFF0000, store.readField(0xC44, 0));
    assertEquals(0, store.readField(0xC44, 1));
    store.saveRecord();

    store.writeField(7, 0x804, 3);
    UpdateStore reloaded = new UpdateStore();
    assertEquals(0x12345678, reloaded.readField(0x804, 3));
    assertEquals(0xFFFF, reloaded.readField(0x52, 3));
    assertEquals(-2, reloaded.readField(0x4, 0));
    assertEquals(0xFFFF, reloaded.readField(0xC64, 0));
  }

  /** The hero list's stats pages and the hero texts (winRateText) show the hundredths with two digits. */
  @Test
  public void winRatesShowTwoDigitsOfHundredths()
  {
    GameCanvas game = new GameCanvas(null);
    game.heroes[0] = new DialogText();
    for (String games : new String[] { "landlordGames", "farmerGames" })
      ((int[])Harness.get(game, games))[0] = 99;
    for (String wins : new String[] { "landlordWins", "farmerWins" })
      ((int[])Harness.get(game, wins))[0] = 1;
    final List<String> drawn = new ArrayList<String>();
    Graphics g = new Graphics() {
      public void drawString(String s, int x, int y, int anchor)
      {
        drawn.add(s);
      }
    };
    for (int page = 2; page <= 4; page++)
      Harness.call(game, "renderHeroStats", g, 0, page);
    assertEquals(drawn.toString(), 3, Collections.frequency(drawn, "胜率：1.01%"));
    assertEquals("1.01%", game.winRateText(1, 99));
  }
}
