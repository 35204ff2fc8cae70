/*
 * Checks, from the hero list (scene state 5), that key 0 asks to clear the shown hero's record:
 * the prompt starts on 否, which keeps it, while 是 resets hero 0's six stats in memory and in the
 * saved record and leaves hero 1's untouched.
 */
package game;

import static game.Board.intOf;
import static game.Board.stored;
import static game.Board.text;
import static game.Harness.FIRE;
import static game.Harness.LEFT;
import static game.Harness.get;
import static game.Harness.press;
import static game.Harness.scene;
import static game.Harness.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ClearRecordTest
{
  /**
   * Per-hero stat arrays; the saved record holds stat i's block at byte 32 * i, hero 0's value
   * there and hero 1's four bytes later.
   */
  static final String[] STATS = { "coins", "landlordGames", "landlordWins", "farmerGames", "farmerWins", "lockCount" };

  static int[] stat(int i)
  {
    return (int[])get(scene(), STATS[i]);
  }

  @Test
  public void zeroInTheHeroListClearsTheHerosRecordAfterYes() throws Exception
  {
    Board.mainMenu();
    press(FIRE);
    waitState(5);
    Object game = scene();
    assertEquals(0, intOf(game, "heroIndex"));
    // Heroes 0 and 1 have saved records.
    for (int i = 0; i < 6; i++) {
      // Hero 0 gets 7 + i and hero 1 gets 20 + i, so coins are 7 and 20.
      stat(i)[0] = 7 + i;
      stat(i)[1] = 20 + i;
    }
    Harness.call(game, "saveProgress");

    press(48);
    assertEquals("清除记录？", text("dialogText"));
    assertEquals("the prompt starts on 否", 1, intOf(game, "dialogChoice"));
    press(FIRE);
    assertFalse(((Boolean)get(game, "dialogShown")).booleanValue());
    assertEquals("否 keeps the record", 8, stat(1)[0]);

    press(48);
    press(LEFT);
    assertEquals(0, intOf(game, "dialogChoice"));
    press(FIRE);
    assertEquals("记录已清除！", text("toastText"));
    for (int i = 0; i < 6; i++) {
      // Clearing sets coins back to 100 and every other stat to 0.
      int cleared = i == 0 ? 100 : 0;
      assertEquals(STATS[i] + " cleared", cleared, stat(i)[0]);
      assertEquals(STATS[i] + " saved cleared", cleared, stored(32 * i));
      assertEquals(STATS[i] + " of hero 1 kept", 20 + i, stat(i)[1]);
      assertEquals(STATS[i] + " of hero 1 still saved", 20 + i, stored(32 * i + 4));
    }
  }
}
