package game;

import static game.Harness.FIRE;
import static game.Harness.get;
import static game.Harness.press;
import static game.Harness.scene;
import static game.Harness.waitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** The running game's board (BattleScreen) and its Table, and the human's (seat 0) turns on it. */
class Board
{
  /** Starts the game, picks sound off, reaches the main menu and paints fast (turbo). */
  static void mainMenu()
  {
    Screens.toMainMenu(false);
    Screens.turbo();
  }

  static Object view()
  {
    return get(scene(), "boardView");
  }

  static Object table()
  {
    return get(view(), "table");
  }

  static int state()
  {
    return ((Integer)get(view(), "state")).intValue();
  }

  static int intOf(Object o, String name)
  {
    return ((Integer)get(o, name)).intValue();
  }

  static int[] ints(String name)
  {
    return (int[])get(table(), name);
  }

  static long[] longs(String name)
  {
    return (long[])get(table(), name);
  }

  static String text(String name)
  {
    return (String)get(scene(), name);
  }

  /**
   * Skips the dealing (board state 3) with 5, the key landing between two frames where a seat's
   * card slide is at its last step (timer 2), as a player's key can: that frame's paint still
   * deals that seat a card after the key set every count to 17.
   */
  static void skipDeal()
  {
    final Object canvas = get(scene(), "canvas");
    final boolean[] pressed = new boolean[1];
    Runnable press5 = new Runnable() {
      public void run()
      {
        if (!pressed[0] && state() == 3 && intOf(view(), "timer") == 2) {
          Harness.call(canvas, "keyPressed", Integer.valueOf(53));
          pressed[0] = true;
        }
      }
    };
    for (int i = 0; i < 400 && !pressed[0]; i++) {
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(press5);
      waitFrames(1);
    }
    assertTrue("the dealing (board state 3) never came", pressed[0]);
  }

  static void waitBoard(int s)
  {
    for (int i = 0; i < 600 && state() != s; i++)
      waitFrames(1);
    assertEquals("board state", s, state());
    waitFrames(1);
  }

  /** The 4-byte little-endian field at offset in the saved record (store Lord_Update_v7). */
  static int stored(int offset) throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore("Lord_Update_v7", false);
    byte[] d = rs.getRecord(1);
    rs.closeRecordStore();
    return d[offset] & 255 | (d[offset + 1] & 255) << 8 | (d[offset + 2] & 255) << 16 | d[offset + 3] << 24;
  }

  /** Seat 0 is to bid (board state 5) or to play (7). */
  static boolean humanTurn()
  {
    Object v = view();
    int s = state();
    return (s == 5 || s == 7) && intOf(v, "currentPlayer") == 0 && intOf(v, "subState") == 0
      && !((Boolean)get(scene(), "dialogShown")).booleanValue();
  }

  static void waitHumanTurn()
  {
    for (int i = 0; i < 400 && !humanTurn(); i++)
      waitFrames(1);
    assertTrue("seat 0's turn never came (board state " + state() + ")", humanTurn());
  }

  /** Seat 0 has to lead: neither other seat has a play on the table. */
  static boolean leading()
  {
    long[] p = longs("pendingMasks");
    return p[1] == 0L && p[2] == 0L;
  }

  /** How many cards seat 0 holds, or how many of them are selected. */
  static int cards(boolean selectedOnly)
  {
    int n = 0;
    for (byte b : (byte[])get(table(), "handBytes"))
      if (selectedOnly ? b < 0 : b != 0)
        n++;
    return n;
  }

  /**
   * Swaps the six cards from bit 48 up (the 2s and jokers) into seat 0's hand for its lowest
   * ones, so seats 1 and 2 bid 0 (Table.chooseBid counts those cards).
   */
  static void stackHighCards()
  {
    Object t = table();
    long[] m = longs("cardMasks");
    long deck = ((Long)get(t, "deckMask")).longValue();
    for (int b = 48; b < 54; b++) {
      long high = 1L << b;
      if ((m[0] & high) != 0L)
        continue;
      long low = Long.lowestOneBit(m[0]);
      m[0] = m[0] & ~low | high;
      if ((deck & high) != 0L)
        deck = deck & ~high | low;
      else {
        int s = (m[1] & high) != 0L ? 1 : 2;
        m[s] = m[s] & ~high | low;
      }
    }
    Harness.set(t, "deckMask", Long.valueOf(deck));
    Harness.call(t, "encodeHand");
  }

  /** Seat 0's turn in play: the hint (0), then fire (a pass then asks, see playRound). */
  static void play()
  {
    boolean lead = leading();
    press(48);
    assertTrue("the hint (0) selects no cards for a lead", !lead || cards(true) > 0);
    press(FIRE);
  }

  /**
   * Plays seat 0's turns up to the result screen (board state 9): bids from the cursor's start (3),
   * confirms its passes, shows the bottom cards, deals again after all passed.
   */
  static void playRound()
  {
    long end = System.currentTimeMillis() + 90000L;
    while (state() != 9 && System.currentTimeMillis() < end) {
      int s = state();
      if (s == 11 || s == 12 || s == 14)
        press(s == 14 ? FIRE : 53);
      else if (!humanTurn())
        waitFrames(1);
      else if (s == 5)
        press(FIRE);
      else
        play();
    }
    assertEquals("the round never reached the result screen", 9, state());
    int[] d = ints("scoreDeltas");
    assertEquals("score changes are zero-sum", 0, d[0] + d[1] + d[2]);
    assertTrue("the round scored", d[0] != 0);
  }
}
