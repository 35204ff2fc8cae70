package game;

import static game.Board.cards;
import static game.Board.humanTurn;
import static game.Board.ints;
import static game.Board.longs;
import static game.Board.text;
import static game.Board.waitBoard;
import static game.Board.waitHumanTurn;
import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.LEFT;
import static game.Harness.RIGHT;
import static game.Harness.RIGHT_SOFT;
import static game.Harness.UP;
import static game.Harness.get;
import static game.Harness.press;
import static game.Harness.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest
{
  /**
   * Skips the dealing with 5 (see Board.skipDeal) and checks the deal: 17 cards a seat and 3
   * bottom cards.
   */
  static void assertDealt()
  {
    Board.skipDeal();
    waitBoard(5);
    long[] m = longs("cardMasks");
    for (int s = 0; s < 3; s++) {
      assertEquals("seat " + s + " is dealt 17", 17, ints("cardCounts")[s]);
      assertEquals("seat " + s + "'s cards", 17, Long.bitCount(m[s]));
    }
    assertEquals("bottom cards", 3, Long.bitCount(((Long)get(Board.table(), "deckMask")).longValue()));
    assertEquals("seat 0's hand", 17, cards(false));
  }

  static int phase()
  {
    return Board.intOf(Board.view(), "phase");
  }

  @Test
  public void quickGameDealsBidsPlaysAndScores()
  {
    Board.mainMenu();
    press(DOWN);
    press(FIRE);
    Harness.waitState(16);
    int[] party = (int[])get(scene(), "party");
    boolean[] locked = (boolean[])get(scene(), "locked");
    for (int i = 0; i < 3; i++) {
      assertFalse("party member " + i + " is unlocked", locked[party[i]]);
      assertNotEquals("party members differ", party[i], party[(i + 1) % 3]);
    }

    // The first deal: seat 0 bids first. With every high card in seat 0's hand the others pass,
    // and so does seat 0 with the right soft key whatever the cursor shows: the cards are dealt
    // again.
    assertDealt();
    waitHumanTurn();
    assertEquals("the bid cursor starts at 3", 3, phase());
    Board.stackHighCards();
    press(LEFT);
    assertEquals("left moves the bid cursor", 2, phase());
    press(RIGHT_SOFT);
    assertEquals("the right soft key passes", 0, ints("bidValues")[0]);
    waitBoard(11);
    assertEquals("流局！按5重新发牌。", text("toastText"));
    press(53);
    waitBoard(2);
    // The new deal is stacked the same way while the cards fly out (board state 2).
    Board.stackHighCards();
    Harness.call(Board.table(), "backupHand");

    // The second deal: seats 1 and 2 pass, seat 0 bids 2 with the cursor and is the landlord.
    assertDealt();
    waitHumanTurn();
    assertEquals(0, ints("bidValues")[1]);
    assertEquals(0, ints("bidValues")[2]);
    press(LEFT);
    press(FIRE);
    assertEquals("fire bids the cursor's value", 2, ints("bidValues")[0]);
    waitBoard(7);
    waitHumanTurn();
    assertEquals("seat 0 is the landlord", 0, Board.intOf(Board.table(), "activeSeat"));
    assertEquals("the landlord takes the bottom cards", 20, ints("cardCounts")[0]);
    assertEquals(20, cards(false));

    // Leading: a pass and an illegal play (big joker with a 2) are refused, the joker alone is
    // played.
    press(FIRE);
    assertEquals("不能过牌！", text("toastText"));
    assertTrue(humanTurn());
    press(UP);
    press(RIGHT);
    press(RIGHT);
    press(UP);
    assertEquals(2, cards(true));
    press(FIRE);
    assertEquals("不能出此牌！", text("toastText"));
    assertEquals(20, ints("cardCounts")[0]);
    press(DOWN);
    assertEquals(1, cards(true));
    press(FIRE);
    assertEquals("the big joker is played", 19, ints("cardCounts")[0]);
    assertEquals(0L, longs("cardMasks")[0] & 1L << 53);
    assertTrue("the hand closes up under the cursor", ((byte[])get(Board.table(), "handBytes"))[0] != 0);

    Board.playRound();

    // 再试一次 deals again. Seat 0 passes the bids until a computer player is the landlord and
    // leads; seat 0 answers with fire, nothing selected, which asks before passing.
    press(FIRE);
    assertEquals("再试一次", text("dialogText"));
    press(FIRE);
    assertDealt();
    assertEquals(0, ints("scoreDeltas")[0]);
    for (int i = 0; i < 3000 && Board.state() != 7; i++) {
      if (humanTurn())
        press(RIGHT_SOFT);
      else if (Board.state() == 11 || Board.state() == 12)
        press(53);
      else
        Harness.waitFrames(1);
    }
    waitHumanTurn();
    assertFalse("seat 0 answers a play", Board.leading());
    press(FIRE);
    waitBoard(14);
    assertEquals("确定要PASS?", text("dialogText"));
    press(FIRE);
    assertEquals("the pass is shown", 0, ints("playCounts")[0]);
    Board.playRound();
    press(FIRE);
    assertEquals("回主菜单", text("secondChoiceText"));
    press(DOWN);
    press(FIRE);
    Harness.waitState(1);
  }
}
