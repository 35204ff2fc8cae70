package game;

import static game.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: the save menu (state 7) from the hero list and from the board. */
public class SaveMenuTest
{
  /** The record store's version, which every write raises. */
  static int storeVersion() throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore("Lord_Update_v7", false);
    int v = rs.getVersion();
    rs.closeRecordStore();
    return v;
  }

  /** Waits for the save menu to rest in the middle (phase 1), when it takes keys, and picks item n. */
  static void pick(int n)
  {
    waitState(7);
    for (int i = 0; i < 50 && Board.intOf(scene(), "dialogPhase") != 1; i++)
      waitFrames(1);
    assertEquals("the save menu never settled", 1, Board.intOf(scene(), "dialogPhase"));
    for (int i = 0; i < 4 && Board.intOf(scene(), "menuSel") != n; i++)
      press(RIGHT);
    press(FIRE);
  }

  /** Picks 回上一级 and returns the question it asks. */
  static String leave()
  {
    pick(3);
    for (int i = 0; i < 20 && !(Boolean)get(scene(), "dialogShown"); i++)
      waitFrames(1);
    assertTrue("no question on leaving", (Boolean)get(scene(), "dialogShown"));
    return (String)get(scene(), "dialogText");
  }

  /** Deals, bids and waits until the player is to play on the board (board state 7). */
  static Object toPlayerTurn()
  {
    for (int i = 0; i < 500; i++) {
      Object b = get(scene(), "boardView");
      int s = Board.intOf(b, "state");
      boolean mine = Board.intOf(b, "currentPlayer") == 0 && Board.intOf(b, "subState") == 0;
      if (s == 7 && mine)
        return b;
      if (s == 3)
        press(53);
      else if (s == 5 && mine || s == 11 || s == 12)
        press(FIRE); // the bid cursor starts at 3
      else
        waitFrames(1);
    }
    fail("the player never got the turn on the board");
    return null;
  }

  @Test
  public void saveResumeOptionsHelpAndLeave() throws Exception
  {
    Screens.toMainMenu(true);
    Screens.turbo();
    press(FIRE); // 完整模式
    waitState(5);

    // From the hero list: 存储游戏 saves and toasts, staying in the menu.
    press(LEFT_SOFT);
    int before = storeVersion();
    pick(0);
    assertEquals("存储游戏", ((String[])get(scene(), "saveMenuItems"))[0]);
    assertEquals("保存成功！", get(scene(), "toastText"));
    assertTrue("no toast", Board.intOf(scene(), "toastTimer") > 0);
    assertTrue("nothing written to the record store", storeVersion() > before);
    assertEquals(7, state());

    // Options and help open from the menu; the right soft key comes back to it.
    pick(1);
    waitState(2);
    press(RIGHT_SOFT);
    pick(2);
    waitState(3);
    press(RIGHT_SOFT);

    // 回上一级 asks "保存记录？" with 是 preselected: 是 saves and goes to the main menu.
    assertEquals("保存记录？", leave());
    assertEquals(0, Board.intOf(scene(), "dialogChoice"));
    before = storeVersion();
    press(FIRE);
    waitState(1);
    assertTrue("leaving did not save", storeVersion() > before);

    // From the board: 继续游戏 resumes the board where it stopped.
    press(FIRE);
    waitState(5);
    press(FIRE);
    waitState(16);
    Object board = toPlayerTurn();
    Object table = get(board, "table");
    byte[] hand = ((byte[])get(table, "handBytes")).clone();
    int[] counts = ((int[])get(table, "cardCounts")).clone();
    press(LEFT_SOFT);
    pick(0);
    assertEquals("继续游戏", ((String[])get(scene(), "saveMenuItems"))[0]);
    waitState(16);
    assertEquals("board state", 7, Board.intOf(board, "state"));
    assertEquals(0, Board.intOf(board, "currentPlayer"));
    assertArrayEquals("hand changed", hand, (byte[])get(table, "handBytes"));
    assertArrayEquals("card counts changed", counts, (int[])get(table, "cardCounts"));

    // 回上一级 on the board asks "确定退出？" with 否 preselected: 否 stays, 是 leaves to the hero list.
    press(LEFT_SOFT);
    assertEquals("确定退出？", leave());
    assertEquals(1, Board.intOf(scene(), "dialogChoice"));
    press(FIRE);
    waitState(7);
    assertEquals(7, Board.intOf(board, "state"));
    leave();
    press(LEFT);
    press(FIRE);
    waitState(5);
    assertEquals("the board was not left", 10, Board.intOf(board, "state"));
  }
}
