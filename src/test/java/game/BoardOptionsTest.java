package game;

import static game.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options' three flags as the board reads them: zoomed card (row 1), chat (row 2), hint (row 3). */
public class BoardOptionsTest
{
  static int msgIdx(Object board, int seat)
  {
    return ((int[])get(board, "msgIdx"))[seat];
  }

  @Test
  public void boardFollowsZoomChatAndHintFlags()
  {
    Board.mainMenu();
    press(DOWN, 2); // 游戏设置
    press(FIRE);
    waitState(2);
    press(DOWN, 2);
    press(FIRE); // row 2: chat off
    press(DOWN);
    press(FIRE); // row 3: hint off
    press(RIGHT_SOFT);
    waitState(1);
    press(UP); // 快速游戏
    press(FIRE);
    waitState(16);
    Object board = SaveMenuTest.toPlayerTurn();

    press(48);
    assertEquals("提示未开启！", get(scene(), "toastText"));
    press(RIGHT);
    assertTrue("moving the cursor zooms the card", ((Integer)get(scene(), "zoomTimer")).intValue() > 0);
    Harness.call(board, "sayRandPhrases", 1, 10);
    assertEquals("a bubble with chat off", -1, msgIdx(board, 1));

    // Chat and hint on again from the board's save menu: bubbles speak the party member's own
    // phrases, and the hint marks cards or suggests a pass.
    press(LEFT_SOFT);
    SaveMenuTest.pick(1);
    waitState(2);
    press(DOWN, 2);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    press(RIGHT_SOFT);
    waitState(7);
    for (int i = 0; i < 50 && ((Integer)get(scene(), "dialogPhase")).intValue() != 1; i++)
      waitFrames(1);
    press(RIGHT_SOFT); // back to the board
    waitState(16);
    Harness.call(board, "sayRandPhrases", 1, 10);
    assertEquals(10, msgIdx(board, 1));
    Object hero = ((Object[])get(scene(), "heroes"))[((int[])get(scene(), "party"))[1]];
    assertEquals(((String[])get(hero, "options"))[0], get(board, "bubbleText"));
    press(48);
    assertTrue("the hint did nothing", Board.cards(true) > 0 || "建议PASS！".equals(get(scene(), "toastText")));
  }
}
