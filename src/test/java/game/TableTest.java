/*
 * Tests Table's rules directly, without screens: classifying combinations, canBeat, scoring,
 * dealing modes, seat 0's hand bytes, bid choice and attached pairs. Cards are 54-bit masks built
 * by h, and each case uses a new Table; where Table draws random numbers, seed first replaces
 * GameCanvas's shared random so a seed repeats its draws.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableTest
{
  @BeforeClass
  public static void start()
  {
    Harness.start();
  }

  static void seed(long seed)
  {
    // Table draws from this static field, so two Tables dealt after the same seed get the same
    // cards, as the dealing test checks.
    Harness.set(GameCanvas.class, "random", new Random(seed));
  }

  /** Cards by rank 0..12 (3 up to 2), 13 and 14 the two jokers; a repeated rank takes the next suit. */
  static long h(int... ranks)
  {
    // Rank r below 13 owns bits 4r to 4r+3 and a repeat takes the next bit up, so h(5, 5) sets
    // bits 20 and 21; ranks 13 and 14 land on bits 52 and 53.
    long mask = 0L;
    for (int r : ranks) {
      int bit = r < 13 ? r * 4 : 39 + r;
      while ((mask >> bit & 1L) != 0L)
        bit++;
      mask |= 1L << bit;
    }
    return mask;
  }

  @Test
  public void classifyHandEncodesEveryKindAndRejectsTheRest()
  {
    Table t = new Table();
    long[] hands = {
      h(5), h(13), h(14), h(5, 5), h(13, 14), h(2, 2, 2), h(7, 7, 7, 2), h(4, 4, 4, 9, 9),
      h(0, 1, 2, 3, 4), h(7, 8, 9, 10, 11), h(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), h(3, 3, 4, 4, 5, 5),
      h(2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11), h(5, 5, 5, 6, 6, 6),
      h(0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5), h(5, 5, 5, 6, 6, 6, 0, 9),
      h(0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 7, 8, 9, 12, 13), h(5, 5, 5, 6, 6, 6, 0, 0, 9, 9),
      h(1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0, 7, 7, 9, 9), h(8, 8, 8, 8, 0, 1), h(8, 8, 8, 8, 0, 0, 1, 1),
      h(7, 7, 7, 7), h(12, 12, 12, 12),
      // invalid: nothing, two singles, a rocket with a card, pair-chains and runs that are too
      // short, reach the 2s, or are broken, a triple with two singles, a quad with one card,
      // wings that do not match the triples, 13 cards
      0L, h(0, 1), h(13, 14, 5), h(2, 2, 3), h(3, 3, 4, 4), h(3, 4, 5, 6), h(8, 9, 10, 11, 12),
      h(5, 5, 5, 7, 7, 7), h(11, 11, 11, 12, 12, 12), h(3, 3, 4, 4, 6, 6), h(4, 4, 4, 9, 10),
      h(8, 8, 8, 8, 0), h(5, 5, 5, 6, 6, 6, 0, 0, 9, 10), h(5, 5, 5, 6, 6, 6, 0, 2, 4, 8, 10, 12),
      h(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12) };
    // A valid code holds the kind in its low 4 bits, the lowest main rank plus one in the next 4,
    // as SeatTest.beats reads them, and the run length above: h(3, 3, 4, 4, 5, 5) gives 0x347,
    // kind 7, rank 3 stored as 4, three pairs.
    int[] codes = {
      0x61, 0xE1, 0xF1, 0x62, 0x0E, 0x33, 0x84, 0x55,
      0x516, 0x586, 0xC16, 0x347,
      0xA37, 0x268,
      0x618, 0x269,
      0x519, 0x26A,
      0x32A, 0x9B, 0x9C,
      0x8D, 0xDD,
      -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1,
      -1, -1, -1, -1 };
    int[] got = new int[hands.length];
    for (int i = 0; i < hands.length; i++)
      got[i] = t.classifyHand(hands[i]);
    assertEquals(Arrays.toString(codes), Arrays.toString(got));
  }

  /**
   * Seat 0 plays own after seat 1's prev1 and seat 2's prev2; a zero mask is a pass, and with both
   * zero seat 0 leads.
   */
  static boolean beats(long own, long prev1, long prev2)
  {
    Table t = new Table();
    t.pendingMasks[0] = own;
    t.pendingMasks[1] = prev1;
    t.pendingMasks[2] = prev2;
    int before = t.multiplier;
    boolean result = t.canBeat();
    int kind = t.classifyHand(own) & 15;
    // A bomb or rocket that is accepted doubles the multiplier; nothing else does.
    assertEquals(result && (kind == 13 || kind == 14) ? 2 * before : before, t.multiplier);
    return result;
  }

  @Test
  public void canBeatLeadsAnyValidPlayAndAnswersOnlyWithSameKindHigherBombOrRocket()
  {
    // leading: any valid combination, bombs and rockets doubling
    assertTrue(beats(h(0, 1, 2, 3, 4), 0L, 0L));
    assertTrue(beats(h(5, 5, 5, 5), 0L, 0L));
    assertTrue(beats(h(13, 14), 0L, 0L));
    assertFalse(beats(h(0, 1), 0L, 0L));
    // answering seat 2, or seat 1 when seat 2 passed
    assertTrue(beats(h(6), 0L, h(5)));
    assertFalse(beats(h(5), 0L, h(5)));
    assertFalse(beats(h(4), h(9), 0L));
    assertTrue(beats(h(10), h(9), 0L));
    assertFalse(beats(h(6, 6), 0L, h(5)));
    // Kind and length must match: a six-card straight does not answer a five-card one.
    assertFalse(beats(h(1, 2, 3, 4, 5, 6), 0L, h(0, 1, 2, 3, 4)));
    assertTrue(beats(h(1, 2, 3, 4, 5), 0L, h(0, 1, 2, 3, 4)));
    assertFalse(beats(h(0, 1), 0L, h(5)));
    // bombs and rockets
    assertTrue(beats(h(0, 0, 0, 0), 0L, h(12, 12)));
    assertTrue(beats(h(1, 1, 1, 1), 0L, h(0, 0, 0, 0)));
    assertFalse(beats(h(1, 1, 1, 1), 0L, h(2, 2, 2, 2)));
    assertTrue(beats(h(13, 14), 0L, h(12, 12, 12, 12)));
    assertFalse(beats(h(12, 12, 12, 12), 0L, h(13, 14)));
  }

  /**
   * Seat active is the landlord with the given bid; counts say how often each seat played, which
   * the spring rules read.
   */
  static Table played(int active, int bid, int... counts)
  {
    Table t = new Table();
    t.activeSeat = active;
    t.bidValues[active] = bid;
    t.playedCounts = counts;
    return t;
  }

  /**
   * Scores start at 100 in a new Table, so each score must equal 100 plus its delta; messages[3]
   * holds the spring note.
   */
  static void assertScores(Table t, int mult, String note, int... deltas)
  {
    assertEquals(mult, t.multiplier);
    assertEquals(note, t.messages[3]);
    assertArrayEquals(deltas, t.scoreDeltas);
    assertArrayEquals(new int[] { 100 + deltas[0], 100 + deltas[1], 100 + deltas[2] }, t.scores);
  }

  @Test
  public void applyPlayScoresZeroSumWithSpringAntiSpringBombsAndRockets()
  {
    Table t = played(1, 3, 2, 5, 1);
    t.scoreRound(1);
    // Landlord seat 1 wins with bid 3: each farmer pays 3 and the landlord gets 6, the deltas
    // summing to zero.
    assertScores(t, 1, "", -3, 6, -3);
    t = played(1, 3, 3, 6, 2);
    t.scoreRound(2);
    assertScores(t, 1, "", 3, -6, 3);
    // spring: the landlord wins while neither farmer played
    t = played(1, 3, 0, 3, 0);
    t.scoreRound(1);
    // The spring doubles the multiplier: 3 × 2 = 6 from each farmer, 12 to the landlord.
    assertScores(t, 2, "春天", -6, 12, -6);
    t = played(1, 3, 1, 3, 0);
    t.scoreRound(1);
    assertScores(t, 1, "", -3, 6, -3);
    // anti-spring: the farmers win while the landlord played once; a bid of 0 counts as 1
    t = played(2, 0, 4, 2, 1);
    t.scoreRound(0);
    // Bid 0 is taken as 1 and doubled: the landlord pays 2 to each farmer, -4 in all.
    assertScores(t, 2, "反春", 2, 2, -4);
    assertEquals(1, t.stats[0]);
    // no landlord: nothing scores
    t = played(0, 2, 0, 0, 0);
    t.activeSeat = -1;
    t.scoreRound(0);
    assertArrayEquals(new int[] { 100, 100, 100 }, t.scores);

    // bombs and rockets played through playAction double the multiplier; a triple with one card
    // does not
    t = played(2, 2, 1, 1, 3);
    t.cardMasks[0] = h(3, 3, 3, 4);
    t.cardMasks[1] = h(9, 9, 9, 9);
    t.cardMasks[2] = h(13, 14);
    // Each seat's first two actions choose its whole hand: the triple with one card, then the bomb
    // and the rocket, which double the multiplier from 1 to 2 to 4.
    for (byte seat = 0; seat < 3; seat++) {
      t.playAction(seat, 0);
      t.playAction(seat, 1);
      assertEquals(t.cardMasks[seat], t.players[seat].chosenTiles);
    }
    assertEquals(4, t.multiplier);
    t.scoreRound(2);
    // Landlord seat 2 wins with bid 2 at multiplier 4: 8 from each farmer, 16 to the landlord.
    assertScores(t, 4, "", -8, -8, 16);
    assertArrayEquals(new int[] { 2, 1, 1 }, t.stats);
  }

  static void assertDealt(Table t)
  {
    // Starting from the bottom cards, every seat must add 17 cards that overlap nothing taken so
    // far, and the union must cover all 54 bits.
    long all = t.deckMask;
    assertEquals(3, Long.bitCount(t.deckMask));
    for (int seat = 0; seat < 3; seat++) {
      assertEquals(17, Long.bitCount(t.cardMasks[seat]));
      assertEquals(0L, all & t.cardMasks[seat]);
      all |= t.cardMasks[seat];
    }
    assertEquals((1L << 54) - 1, all);
  }

  @Test
  public void dealGives17CardsEachAnd3BottomAndModesMoveHighCardsToOrFromSeat0()
  {
    int[] moved = new int[8];
    for (int seed = 0; seed < 200; seed++) {
      Table[] t = new Table[8];
      for (int mode = 0; mode < 8; mode++) {
        seed(seed);
        t[mode] = new Table();
        t[mode].deal(mode);
        assertDealt(t[mode]);
      }
      // The same seed deals the same cards; only modes 0, 1, 6 and 7 then swap high cards (2s and
      // jokers from bit 48, jokers only in modes 1 and 6) for low ones.
      for (int mode = 0; mode < 8; mode++) {
        // Counts seat 0's cards from bit 48 up, the 2s and jokers, against mode 2: holding 3 such
        // cards in mode 2 and 5 in mode 0 gives mode 0 a diff of 2.
        int diff = Long.bitCount(t[mode].cardMasks[0] >> 48) - Long.bitCount(t[2].cardMasks[0] >> 48);
        moved[mode] += diff;
        assertEquals(t[2].deckMask, t[mode].deckMask);
        assertTrue(mode < 2 ? diff >= 0 : mode > 5 ? diff <= 0 : diff == 0);
        if (mode == 1 || mode == 6)
          assertEquals(t[2].cardMasks[0] >> 48 & 15L, t[mode].cardMasks[0] >> 48 & 15L);
      }
    }
    // Summed over 200 seeds, modes 0 and 1 give seat 0 more high cards and 6 and 7 fewer, with 0
    // and 7 moving more than 1 and 6.
    assertTrue(moved[0] > 0 && moved[1] > 0 && moved[6] < 0 && moved[7] < 0);
    assertTrue(moved[0] > moved[1] && moved[7] < moved[6]);

    for (int active = 0; active < 3; active++) {
      Table t = new Table();
      t.deal(3);
      t.encodeHand();
      long bottom = t.deckMask, hand = t.cardMasks[active];
      t.activeSeat = active;
      t.giveBottomCards();
      assertEquals(hand | bottom, t.cardMasks[active]);
      for (int seat = 0; seat < 3; seat++)
        assertEquals(seat == active ? 20 : 17, t.cardCounts[seat]);
      // handBytes covers seat 0 alone; 20 filled slots after giveBottomCards show that it
      // refreshes them when seat 0 takes the bottom cards.
      assertEquals(active == 0 ? 20 : 17, countSlots(t.handBytes));
    }
  }

  static int countSlots(byte[] bytes)
  {
    int n = 0;
    for (byte b : bytes)
      n += b != 0 ? 1 : 0;
    return n;
  }

  @Test
  public void encodeHandSortsSeat0DescendingAndDecodeHandReturnsTheSelection()
  {
    Table t = new Table();
    // Seven cards: both jokers, a 2 at bit 48, two 8s at bits 20 and 21, and two 3s at bits 0 and
    // 1.
    t.cardMasks[0] = h(13, 14, 12, 5, 0, 0) | 1L << 21;
    t.encodeHand();
    // Slots run from high to low and end in zeros; a non-joker at bit b becomes (b / 4 + 1) × 8 +
    // b % 4, so bit 21 gives 6 × 8 + 1 = 49.
    assertArrayEquals(new byte[] { 125, 116, 13 * 8, 6 * 8 + 1, 6 * 8, 8 + 1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, t.handBytes);
    t.decodeHand();
    assertEquals(0L, t.pendingMasks[0]);
    // Marking slots 0, 3 and 6 selects the cards at bits 53, 21 and 0.
    for (int slot : new int[] { 0, 3, 6 })
      t.handBytes[slot] = t.setHighBit(t.handBytes[slot]);
    t.decodeHand();
    assertEquals(1L << 53 | 1L << 21 | 1L, t.pendingMasks[0]);
    for (int slot = 0; slot < 7; slot++)
      t.handBytes[slot] = t.setHighBit(t.handBytes[slot]);
    t.decodeHand();
    assertEquals(t.cardMasks[0], t.pendingMasks[0]);
  }

  /**
   * Collects every bid chooseBid makes over 60 seeds. The hand's cards in bits 48 to 51 go into
   * deckMask and the rest to the seat; before gives the other two seats' bids in seat order.
   */
  static Set<Integer> bids(int seat, int dealer, long hand, int... before)
  {
    Set<Integer> seen = new HashSet<Integer>();
    for (int seed = 0; seed < 60; seed++) {
      seed(seed);
      Table t = new Table();
      t.dealerSeat = dealer;
      t.deckMask = hand & 0xFL << 48;
      t.cardMasks[seat] = hand & ~t.deckMask;
      for (int i = 0; i < 3; i++)
        if (i != seat)
          t.bidValues[i] = before[i < seat ? i : i - 1];
      t.chooseBid(seat);
      seen.add(t.bidValues[seat]);
    }
    return seen;
  }

  static Set<Integer> set(Integer... values)
  {
    return new HashSet<Integer>(Arrays.asList(values));
  }

  @Test
  public void chooseBidFollowsTheHighCardsAndOnlyOutbidsEarlierBids()
  {
    assertEquals(set(0), bids(1, 2, h(0, 1, 11, 11), -1, -1));
    assertEquals(set(0, 1), bids(1, 2, h(0, 12), -1, -1));
    assertEquals(set(0, 1, 2), bids(1, 2, h(0, 12, 13), -1, -1));
    assertEquals(set(1, 2), bids(1, 2, h(12, 13, 14), -1, -1));
    assertEquals(set(0, 1, 2), bids(2, 2, h(12, 12, 14), -1, -1));
    // An earlier bid of 1 drops 1 from the choices, so the seat either passes or bids higher.
    assertEquals(set(0, 2), bids(1, 2, h(12, 13, 14), 1, -1));
    assertEquals(set(3), bids(0, 2, h(12, 12, 12, 13), -1, -1));
    assertEquals(set(3), bids(2, 2, h(12, 12, 12, 12, 13, 14), 2, 1));
    assertEquals(set(0), bids(2, 2, h(12, 13, 14, 12, 12), -1, 3));
  }

  /** A triple or a quad takes its pairs from whatever suits they are in. */
  @Test
  public void attachedPairsAreFoundInAnySuits()
  {
    Table t = new Table();
    // SeatTest.cards with 3 fills each rank from its top suit bit down, so these pairs sit in
    // other bits than h would give.
    long pairs = SeatTest.cards(3, 9, 9, 11, 11);
    t.cardMasks[0] = h(5, 5, 5) | pairs;
    assertEquals(h(5, 5, 5) | SeatTest.cards(3, 9, 9), t.tripleWithPairs((byte)0, 0, 1));
    t.cardMasks[0] = h(7, 7, 7, 7) | pairs;
    assertEquals(t.cardMasks[0], t.quadWithTwoPairs((byte)0, 0));
  }
}
