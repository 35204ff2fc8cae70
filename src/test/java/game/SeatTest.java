package game;

import static game.TableTest.h;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class SeatTest
{
  @BeforeClass
  public static void start()
  {
    Harness.start();
  }

  /**
   * canBeat's rule for an answer: a rocket, a bomb over a non-bomb or a lower bomb, or the same
   * kind and length with a higher rank.
   */
  static boolean beats(int own, int prev)
  {
    if ((own & 15) == 14)
      return true;
    if ((prev & 15) == 14)
      return false;
    if ((own & 15) == 13)
      return (prev & 15) != 13 || (own >> 4 & 15) > (prev >> 4 & 15);
    return (own & 0xF0F) == (prev & 0xF0F) && (own >> 4 & 15) > (prev >> 4 & 15);
  }

  /**
   * Plays whole rounds between three computer seats as BattleScreen does (analyze, decide,
   * evaluate), at every stage, and checks each choice: a lead is a valid combination from the
   * hand, an answer is a pass or a combination from the hand that beats the play on the table.
   */
  @Test
  public void seatsLeadValidPlaysAndAnswerOnlyWithPlaysThatBeatTheLead()
  {
    int answers = 0, passes = 0;
    for (int seed = 0; seed < 120; seed++) {
      Harness.set(GameCanvas.class, "random", new Random(seed));
      Table t = new Table();
      t.reset();
      t.deal(seed % 8);
      t.activeSeat = seed % 3;
      t.giveBottomCards();
      for (int s = 0; s < 3; s++) {
        t.players[s].reset();
        t.players[s].load();
        t.players[s].evaluate();
        t.players[s].stage = (seed / 3 + s) % 9;
      }
      int p = t.activeSeat;
      for (int turn = 0; ; turn++) {
        long before = t.pendingMasks[(p + 2) % 3], after = t.pendingMasks[(p + 1) % 3];
        long prev = before != 0L ? before : after, hand = t.cardMasks[p];
        t.playAction((byte)p, 0);
        t.playAction((byte)p, 1);
        long chosen = t.players[p].chosenTiles;
        String what = "seed " + seed + " turn " + turn + " seat " + p + " stage " + t.players[p].stage
          + ": hand " + Long.toHexString(hand) + ", lead " + Long.toHexString(prev) + ", chose " + Long.toHexString(chosen);
        assertTrue(what, (chosen & ~hand) == 0L);
        if (prev == 0L) {
          assertTrue(what, chosen != 0L && t.classifyHand(chosen) > 0);
        } else if (chosen == 0L) {
          passes++;
        } else {
          answers++;
          assertTrue(what, beats(t.classifyHand(chosen), t.classifyHand(prev)));
        }
        t.pendingMasks[p] = chosen;
        t.playAction((byte)p, 2);
        if (t.cardMasks[p] == 0L)
          break;
        assertTrue(what, turn < 300);
        p = (p + 1) % 3;
      }
    }
    assertTrue(answers > 500 && passes > 500);
  }

  static long cards(int from, int... ranks)
  {
    long mask = 0L;
    for (int r : ranks) {
      int bit = r < 13 ? r * 4 + from : 39 + r;
      while ((mask >> bit & 1L) != 0L)
        bit += from == 0 ? 1 : -1;
      mask |= 1L << bit;
    }
    return mask;
  }

  /**
   * Every kind of lead, answered at every stage by a hand holding triples, a triple run, a bomb,
   * a straight, pairs and a joker.
   */
  @Test
  public void seatAnswersEveryKindOfLeadOnlyWithAPlayThatBeatsIt()
  {
    long hand = cards(0, 2, 3, 4, 5, 6, 6, 6, 6, 7, 7, 7, 9, 9, 9, 10, 10, 10, 11, 11, 13);
    int[][] leads = { { 8 }, { 12 }, { 14 }, { 8, 8 }, { 8, 8, 8 }, { 8, 8, 8, 0 }, { 8, 8, 8, 0, 0 }, { 1, 2, 3, 4, 5 },
      { 0, 0, 1, 1, 2, 2 }, { 1, 1, 1, 2, 2, 2 }, { 1, 1, 1, 2, 2, 2, 0, 12 }, { 1, 1, 1, 2, 2, 2, 0, 0, 12, 12 },
      { 8, 8, 8, 8, 0, 1 }, { 8, 8, 8, 8, 0, 0, 1, 1 }, { 1, 1, 1, 1 }, { 8, 8, 8, 8 } };
    int answers = 0;
    for (int[] ranks : leads)
      for (int stage = 0; stage < 9; stage++)
        for (int active = 0; active < 6; active++) {
          Harness.set(GameCanvas.class, "random", new Random(stage));
          long lead = cards(3, ranks), rest = (1L << 54) - 1 & ~hand & ~lead;
          Table t = new Table();
          t.cardMasks[1] = hand;
          // the leader keeps 10 cards, or 2 (which makes the seat bomb or break groups)
          for (int s = 0; s < 3; s += 2)
            for (int n = 0; n < (s == 0 && active > 2 ? 2 : 10); n++) {
              t.cardMasks[s] |= Long.lowestOneBit(rest);
              rest &= rest - 1;
            }
          t.activeSeat = active % 3;
          for (int s = 0; s < 3; s++) {
            t.players[s].reset();
            t.players[s].load();
            t.players[s].evaluate();
            t.players[s].stage = stage;
          }
          t.pendingMasks[0] = lead;
          t.playAction((byte)1, 0);
          t.playAction((byte)1, 1);
          long chosen = t.players[1].chosenTiles;
          String what = "stage " + stage + " active " + active + " lead " + Long.toHexString(lead) + " chose " + Long.toHexString(chosen);
          assertTrue(what, (chosen & ~hand) == 0L);
          if (chosen != 0L) {
            answers++;
            assertTrue(what, beats(t.classifyHand(chosen), t.classifyHand(lead)));
          }
        }
    assertTrue(answers > 100);
  }

  /** Seat p's free lead (lead 0) or its answer to the seat before it, as BattleScreen asks for it. */
  static long decide(int active, int p, long lead, long... hands)
  {
    Harness.set(GameCanvas.class, "random", new Random(0));
    Table t = new Table();
    for (int s = 0; s < 3; s++)
      t.cardMasks[s] = hands[s];
    t.activeSeat = active;
    for (int s = 0; s < 3; s++) {
      t.players[s].reset();
      t.players[s].load();
      t.players[s].evaluate();
    }
    t.pendingMasks[(p + 2) % 3] = lead;
    t.playAction((byte)p, 0);
    t.playAction((byte)p, 1);
    return t.players[p].chosenTiles;
  }

  /**
   * Plays that rest on what the other seats hold: feeding a partner down to one group, leading
   * above the landlord's cards before its turn, judging a group safe only when no watched group
   * beats it, and bombing with two groups left.
   */
  @Test
  public void seatsPlayAroundWhatTheOtherSeatsHold()
  {
    long landlord = h(8, 8, 9, 9, 10, 10, 11, 11);
    // the partner's last group is a straight, which cannot be fed; a single or a pair is fed
    // with one or two cards of the lowest rank, not with the whole rank
    assertTrue(decide(0, 1, 0L, landlord, h(0, 0, 6, 7, 12, 13), h(1, 2, 3, 4, 5)) != 0L);
    assertEquals(h(0), decide(0, 1, 0L, landlord, h(0, 0, 6, 7, 12, 13), h(5)));
    assertEquals(h(0, 0), decide(0, 1, 0L, landlord, h(0, 0, 0, 6, 7, 12, 13), h(5, 5)));
    // seat 2 plays before the landlord, whose highest single is a 5: it leads the 7 above it
    assertEquals(h(4), decide(0, 2, 0L, h(2, 3, 3, 8, 8), h(5, 6, 7, 10, 10, 12, 13), h(0, 1, 1, 4, 9, 11)));
    // against the landlord's lone 7 the Q is safe, and with the 2 that leaves one group
    assertEquals(h(9), decide(1, 2, 0L, h(11), h(4), h(2, 9, 12)));
    // the small joker is not safe against the big one
    assertEquals(h(6, 6), decide(2, 1, 0L, h(0, 8), h(6, 6, 13), h(14, 12, 12, 1)));
    // a quad and one card left: the quad beats a straight
    assertEquals(h(8, 8, 8, 8), decide(0, 1, h(1, 2, 3, 4, 5), h(9, 10, 11), h(8, 8, 8, 8, 0), h(7, 7)));
  }
}
