package game;

import static game.Board.intOf;
import static game.Board.stored;
import static game.Board.text;
import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.LEFT;
import static game.Harness.LEFT_SOFT;
import static game.Harness.RIGHT;
import static game.Harness.UP;
import static game.Harness.get;
import static game.Harness.press;
import static game.Harness.scene;
import static game.Harness.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FullModeTest
{
  static int[] stat(String name)
  {
    return (int[])get(scene(), name);
  }

  @Test
  public void heroListStartsTheBoardRecordsSavesAndUnlocks() throws Exception
  {
    Board.mainMenu();
    press(FIRE);
    waitState(5);

    // Six pages for an unlocked hero, eight heroes, only page 0 for a locked one.
    Object game = scene();
    press(DOWN, 6);
    assertEquals("down stops at the last page", 5, intOf(game, "cursor"));
    press(UP);
    assertEquals(4, intOf(game, "cursor"));
    press(RIGHT, 8);
    assertEquals("right stops at the last hero", 7, intOf(game, "heroIndex"));
    press(DOWN);
    assertEquals("a locked hero has one page", 0, intOf(game, "cursor"));
    press(FIRE);
    assertEquals("角色被锁定！", text("toastText"));
    Harness.waitFrames(2);
    assertEquals("a locked hero does not start", 5, Harness.state());
    press(LEFT, 5);
    assertEquals(2, intOf(game, "heroIndex"));
    press(FIRE);
    waitState(16);
    assertEquals("the chosen hero plays seat 0", 2, ((int[])get(game, "party"))[0]);

    // The round is recorded for hero 2, and saved when the player picks 保存退出.
    Board.playRound();
    int delta = Board.ints("scoreDeltas")[0];
    int wins = delta > 0 ? 1 : 0;
    assertEquals("games as landlord", 1, stat("landlordGames")[2]);
    assertEquals(wins, stat("landlordWins")[2]);
    assertEquals("coins", 100 + delta, stat("coins")[2]);
    press(FIRE);
    assertEquals("保存退出", text("secondChoiceText"));
    press(DOWN);
    press(FIRE);
    waitState(5);
    assertEquals(1, stored(32 + 8));
    assertEquals(wins, stored(64 + 8));
    assertEquals(100 + delta, stored(8));

    // With heroes 0 to 2 at five wins each (just what canUnlock asks of them), the next round
    // ends on the promotion screen and hero 3 is unlocked. The promotion saves nothing itself;
    // 存储游戏 in the save menu saves it.
    for (int h = 0; h < 3; h++) {
      stat("landlordGames")[h] = 5;
      stat("landlordWins")[h] = 5;
      stat("farmerWins")[h] = 0;
    }
    press(FIRE);
    waitState(16);
    Board.playRound();
    press(FIRE);
    Board.waitBoard(16);
    assertFalse("hero 3 is unlocked", ((boolean[])get(game, "locked"))[3]);
    press(FIRE);
    waitState(5);
    assertEquals("the list shows the new hero", 3, intOf(game, "heroIndex"));
    press(LEFT_SOFT);
    waitState(7);
    for (int i = 0; i < 50 && intOf(game, "dialogPhase") != 1; i++)
      Harness.waitFrames(1);
    press(FIRE);
    assertEquals("保存成功！", text("toastText"));
    assertTrue("the unlock is saved", (stored(196) & 8) != 0);
    assertEquals("hero 2's games are saved too", 6, stored(32 + 8) + stored(96 + 8));
  }
}
