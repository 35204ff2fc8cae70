/*
 * Chooses the cards one seat of a three-seat card game plays, working on 64-bit hand masks with
 * four bits per rank. load or evaluate reads the seat's cards from the shared Table, and
 * buildGroups splits them into runs, quads, triples, pairs, singles, the top rank and the jokers
 * in tileSlots, with group counts and rank weights derived from that split. evaluate also fills
 * levels, the per-kind strength that the other seats' Seat objects read through table.players, so
 * every seat should be evaluated before any of them decides. decide then either opens a trick
 * through an ordered chain of check strategies or answers a lead code that packs the play type in
 * bits 0-3, its rank in bits 4-7 and its length in bits 8-11. The chosen cards end up in
 * chosenTiles, where 0 means pass, and the next evaluate removes them from the hand and writes the
 * new masks and counts back to the table.
 */
package game;

public class Seat {
    /**
     * Cards still in hand: ranks 0-11 four bits each in bits 0-47, the top rank in bits 48-51 and
     * the two jokers in bits 52-53, the same layout as the table's masks.
     */
    public long handBits = 0L;
    /**
     * Cards picked for the next play; decide writes it, evaluate removes it from handBits, and 0
     * stands for passing.
     */
    public long chosenTiles = 0L;
    /**
     * Number of set card bits in handBits, refreshed by load and evaluate through countTiles.
     */
    public int tileCount = 0;
    public int chosenCount = 0;
    /**
     * Hand split by buildGroups: 0 jokers, 1 top rank, 2 ranks holding four cards, 3 three, 4 two,
     * 5 one, 6-8 triple runs, 9-11 pair runs and 12-15 straights; no card appears in two slots.
     */
    public long[] tileSlots = new long[16];
    /**
     * Per-rank cost of breaking up ranks 0-11 under the current split, set by computeRankWeights
     * and summed by countWeight when straights and pair runs are scored.
     */
    public int[] rankWeights = new int[12];
    /**
     * Indexed like tileSlots for 0-5, with jokers and top rank as 0 or 1 and the other slots as
     * cards divided by group size, then triple runs, pair runs and straights at 6-8.
     */
    public int[] groupCounts = new int[9];
    /**
     * Highest comparable rank per kind from groupKind (0 quads or both jokers, 1 triple runs, 2
     * triples, 3 pair runs, 4 pairs, 5 straights, 6 singles); -1 after reset, and read by other
     * seats in canTake and takeTwoFromSeat.
     */
    public int[] levels = new int[7];
    /**
     * Sum of groupCounts: how many separate plays the hand needs when no kickers are attached.
     */
    public int groupTotal = 0;
    /**
     * groupTotal reduced for each triple or triple run that can carry pairs or singles as kickers;
     * see computeGroupCounts.
     */
    public int pendingGroups = 0;
    /**
     * Play mode read, never written, by this class; the answer branches test the values 2 to 8.
     */
    public int stage = 0;
    /**
     * Shared game state: every seat's card masks and counts, the active seat, the other Seat
     * objects and the table-side group finders.
     */
    Table table;
    /**
     * This seat's index 0-2; the other seats are reached as (seat + 1) % 3 and (seat + 2) % 3.
     */
    private int seat;

    public Seat(Table table, int seat) {
        this.table = table;
        this.seat = seat;
    }

    public void reset() {
        // levels go to -1, the same no-group value scoreSlot and levelOf return; chosenTiles,
        // tileCount, chosenCount and stage are left as they were.
        fillLongs(tileSlots, 0);
        fillInts(rankWeights, 0);
        fillInts(groupCounts, 0);
        fillInts(levels, -1);
        handBits = 0L;
        groupTotal = 0;
        pendingGroups = 0;
    }

    public void analyze() {
        // buildGroups works on handBits, so load has to run first; levels are not refreshed here,
        // only in evaluate.
        load();
        buildGroups();
    }

    public void load() {
        handBits = table.cardMasks[seat];
        tileCount = countTiles(handBits);
        // A fresh load starts with nothing chosen, so a pick from an earlier round is not removed
        // again.
        chosenTiles = 0L;
        chosenCount = 0;
    }

    public void evaluate() {
        // Seat 0 takes its pick and its hand from the table instead of from decide, so whatever
        // sits in pendingMasks[0] is what gets removed.
        if (seat == 0) {
            chosenTiles = table.pendingMasks[0];
        }
        if (seat == 0) {
            handBits = table.cardMasks[0];
        }
        // Subtraction removes the chosen cards as long as each of them is present in handBits; a
        // pass (0) leaves the hand unchanged.
        handBits -= chosenTiles;
        // Writes the smaller hand and the play back to the table, where other seats pick them up
        // on their next load.
        table.cardMasks[seat] = handBits;
        table.pendingMasks[seat] = chosenTiles;
        tileCount = countTiles(handBits);
        chosenCount = countTiles(chosenTiles);
        table.cardCounts[seat] = tileCount;
        table.playCounts[seat] = chosenCount;
        // Regroups the remaining cards so tileSlots and groupCounts match the new hand before
        // levels are taken from them.
        buildGroups();
        // Both jokers held: every kind is set to 16, above the 15 used for quads, so in another
        // seat's canTake only another 16 keeps up with this hand.
        if (tileSlots[0] >> 52 == 3L) {
            levels[0] = 16;
            levels[1] = 16;
            levels[2] = 16;
            levels[3] = 16;
            levels[4] = 16;
            levels[5] = 16;
            levels[6] = 16;
            return;
        }
        // Any four-card rank sets every kind to 15, above the 0-14 that ordinary groups reach
        // through levelOf.
        levels[0] = scoreSlot(tileSlots[2], 4);
        if (levels[0] > -1) {
            levels[0] = 15;
            levels[1] = 15;
            levels[2] = 15;
            levels[3] = 15;
            levels[4] = 15;
            levels[5] = 15;
            levels[6] = 15;
            return;
        }
        // Triple runs only; scoreSlot gives the highest rank in them holding three cards, or -1.
        levels[1] = scoreSlot(tileSlots[6] + tileSlots[7] + tileSlots[8], 3);
        // Triples may also come from runs or three top-rank cards, so those slots join the search.
        levels[2] = scoreSlot(
                tileSlots[6] + tileSlots[7] + tileSlots[8] + tileSlots[3] + tileSlots[1], 3);
        levels[3] = scoreSlot(tileSlots[9] + tileSlots[10] + tileSlots[11], 2);
        // Pairs are looked for across the whole hand minus jokers, so a pair inside a triple, run
        // or quad counts too; e.g. three cards at rank 9 give level 9.
        levels[4] = scoreSlot(handBits - tileSlots[0], 2);
        levels[5] = scoreSlot(tileSlots[12] + tileSlots[13] + tileSlots[14] + tileSlots[15], 1);
        // A lone joker sets the single level: 13 for bit 52 alone, 14 for bit 53 alone; both
        // jokers returned earlier.
        if ((tileSlots[0] >> 52 & 3L) > 0L) {
            levels[6] = 12 + (int) (tileSlots[0] >> 52 & 3L);
            return;
        }
        // Without jokers the single level is the highest rank holding any card, top rank included.
        levels[6] = scoreSlot(handBits - tileSlots[0], 1);
    }

    public void buildGroups() {
        // extractGroups fills tileSlots and computeGroupCounts reads them, so this order is fixed.
        extractGroups();
        computeGroupCounts();
    }

    public void decide(int lead, int leader) {
        // A leader of -1 means this seat opens the trick; otherwise lead is the code of the play
        // to beat.
        if (leader == -1) {
            tryStrategies();
            return;
        }
        answerLead(lead, leader);
    }

    private void tryStrategies() {
        // Strategies run in priority order and the first that returns true owns chosenTiles; a
        // failing one either leaves chosenTiles alone or clears it, and fallbackPick is the last
        // resort.
        if (checkFinish()) return;
        if (checkDoubleWin()) return;
        if (checkAllSafe()) return;
        if (checkEndgame()) return;
        if (checkBlockPrev()) return;
        if (checkWaitingOpponent()) return;
        if (checkMissingKind()) return;
        if (checkSequenceAttack()) return;
        if (checkPairsAndSingles()) return;
        if (checkFollowup()) return;
        fallbackPick();
    }

    private void answerLead(int lead, int leader) {
        // Answers go from winning outright, through jokers and bombs with two groups left, then
        // stage rules that may pass, then type-by-type matches; any branch that sets chosenTiles
        // returns, and falling out of the switch passes.
        if (tryWinWith(lead)) return;
        if (tryJokersOnTwoLeft(leader, lead)) return;
        if (tryBombOnTwoLeft(leader, lead)) return;
        // Stage 5 truth table: the active seat passes on any lead by another seat and a non-active
        // seat passes on the active seat's lead, so only a non-active seat answering the other
        // non-active seat goes on.
        if (stage == 5 && ((leader != table.activeSeat) == (seat == table.activeSeat))) {
            chosenTiles = 0L;
            return;
        }
        // Stage 6 passes while the relevant opponents still hold more than five groups: both other
        // seats for the active seat, the active seat for everyone else.
        if (stage == 6) {
            if (table.activeSeat == seat) {
                if (table.players[(seat + 1) % 3].groupTotal > 5
                        && table.players[(seat + 2) % 3].groupTotal > 5) {
                    chosenTiles = 0L;
                    return;
                }
            } else if (table.players[table.activeSeat].groupTotal > 5) {
                chosenTiles = 0L;
                return;
            }
        }
        // Stage 7 passes only when a non-active seat answers the other non-active seat; every
        // other answer goes to the table finders or a bomb first.
        if (stage == 7) {
            if ((leader != table.activeSeat) == (seat != table.activeSeat)) {
                chosenTiles = 0L;
                return;
            }
            if (tryTableGroupOrBomb(lead)) return;
        }
        // Stage 8 tries the table finders or a bomb for any leader and falls through to the common
        // answers when they find nothing.
        if (stage == 8 && tryTableGroupOrBomb(lead)) return;
        if (tryDefense(leader, lead)) return;
        if (tryBlockNextSeat(lead)) return;
        // Example: lead 0x538 decodes as type 8, rank 3 and length 5.
        int mainRank = lead >> 4 & 0xf;
        int mainLen = lead >> 8 & 0xf;
        // offset is 1 or 2, the seat distance to the first following seat that is not active;
        // tryPlayMatch, tryCallBranch and tryCall compare it with leader.
        int offset = -1;
        for (int i = 1; i < 3; i++) {
            if ((seat + i) % 3 != table.activeSeat) {
                offset = i;
                break;
            }
        }
        switch (lead & 0xf) {
            case 1:
                if (answerSingle(mainRank, leader, offset)) return;
                break;
            case 2:
                if (answerPair(mainRank, leader, offset)) return;
                break;
            case 3: {
                // A rank with exactly three cards from mainRank up to 11; only when there is none
                // is a triple taken out of a triple run.
                long slot3 = findSlot(tileSlots[3], 3, mainRank, 12, false, 0);
                if (slot3 == -1L) {
                    slot3 = findSlot(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainRank, 12, false, 0);
                }
                if (tryCallBranch(slot3, leader, offset, 7, lead)) return;
                break;
            }
            case 4: {
                long slot3 = findSlot(tileSlots[3], 3, mainRank, 12, false, 0);
                if (slot3 == -1L) {
                    slot3 = findSlot(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainRank, 12, false, 0);
                }
                // The kicker is the lowest single rank from slot 5, taken whole, whatever the
                // lead's own kicker was.
                long slot2 = scanSlots(tileSlots[5], 0, 12, 0, 1);
                // A missing part makes the whole attempt -1, which leaves tryCallBranch with bombs
                // and table groups.
                long attempt = slot3 == -1L || slot2 == -1L ? -1L : slot3 + slot2;
                if (tryCallBranch(attempt, leader, offset, 7, lead)) return;
                break;
            }
            case 5: {
                long slot3 = findSlot(tileSlots[3], 3, mainRank, 12, false, 0);
                if (slot3 == -1L) {
                    slot3 = findSlot(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainRank, 12, false, 0);
                }
                long slot2 = scanSlots(tileSlots[4], 0, 12, 0, 1);
                long attempt = slot3 == -1L || slot2 == -1L ? -1L : slot3 + slot2;
                if (tryCallBranch(attempt, leader, offset, 7, lead)) return;
                break;
            }
            case 6: {
                // A straight of mainLen ranks starting at mainRank or above and ending by rank 11,
                // cut from the hand's straights only.
                long slot1 = findCombo(tileSlots[12] + tileSlots[13] + tileSlots[14] + tileSlots[15], 1, mainLen, mainRank, 12, 0);
                if (tryCallBranch(slot1, leader, offset, 7, lead)) return;
                break;
            }
            case 7: {
                long slot2 = findCombo(tileSlots[9] + tileSlots[10] + tileSlots[11], 2, mainLen, mainRank, 12, 0);
                if (tryCallBranch(slot2, leader, offset, 7, lead)) return;
                break;
            }
            case 8: {
                long slot3 = findCombo(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainLen, mainRank, 12, 0);
                if (tryCallBranch(slot3, leader, offset, 7, lead)) return;
                break;
            }
            case 9: {
                long slot3 = findCombo(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainLen, mainRank, 12, 0);
                // mainLen single ranks, lowest first, to ride with a triple run of mainLen ranks.
                long slot1 = scanSlots(tileSlots[5], 0, 12, 0, mainLen);
                long attempt = slot3 == -1L || slot1 == -1L ? -1L : slot3 + slot1;
                if (tryCallBranch(attempt, leader, offset, 7, lead)) return;
                break;
            }
            case 10: {
                long slot3 = findCombo(tileSlots[6] + tileSlots[7] + tileSlots[8], 3, mainLen, mainRank, 12, 0);
                // mainLen pair ranks, lowest first, for the same triple run.
                long slot2 = scanSlots(tileSlots[4], 0, 12, 0, mainLen);
                long attempt = slot3 == -1L || slot2 == -1L ? -1L : slot3 + slot2;
                if (tryCallBranch(attempt, leader, offset, 7, lead)) return;
                break;
            }
            case 11:
            case 12:
                // No shaped answer is searched for these two types; -1 leaves tryCall with bombs
                // only.
                if (tryCall(-1L, leader, offset, 7)) return;
                break;
            case 13: {
                // Exactly four cards of one rank from mainRank up to 12, top rank included; flags
                // 4 lets tryCall fall back only on both jokers.
                long slot4 = findSlot(tileSlots[2] + tileSlots[1], 4, mainRank, 13, false, 0);
                if (tryCall(slot4, leader, offset, 4)) return;
                break;
            }
        }
        // Nothing matched, so this seat passes.
        chosenTiles = 0L;
    }

    private void fallbackPick() {
        // Leads in order: any run or triple with kickers, then the lowest single or pair by rank
        // band, then top cards; if all three fail chosenTiles keeps its old value.
        if (pickTriplet()) {
            return;
        }
        long slot1 = findRunFrom(0, 0, true, true);
        if (slot1 != -1L) {
            chosenTiles = slot1;
            return;
        }
        if (pickTopCards()) {
            return;
        }
    }

    private boolean pickTopCards() {
        if (tileSlots[1] != 0L) {
            chosenTiles = tileSlots[1];
            return true;
        }
        // A single joker may be led here, but both jokers are held back until the quad branch
        // below has had its turn.
        if (tileSlots[0] > 0L && (tileSlots[0] >> 52 & 3L) != 3L) {
            chosenTiles = tileSlots[0];
            return true;
        }
        if (tileSlots[2] > 0L) {
            // Lowest four-card rank, as one nibble.
            chosenTiles = scanSlots(tileSlots[2], 0, 12, 0, 1);
            return true;
        }
        if (tileSlots[0] > 0L) {
            chosenTiles = tileSlots[0];
            return true;
        }
        return false;
    }

    private boolean pickTriplet() {
        // Straights first, then pair runs, then triple runs, each led whole in slot order.
        for (int i = 12; i < 16; i++) {
            if (tileSlots[i] > 0L) {
                chosenTiles = tileSlots[i];
                return true;
            }
        }
        for (int i = 9; i < 12; i++) {
            if (tileSlots[i] > 0L) {
                chosenTiles = tileSlots[i];
                return true;
            }
        }
        for (int i = 6; i < 9; i++) {
            if (tileSlots[i] > 0L) {
                chosenTiles = tileSlots[i];
                // A run of n triples asks for n kickers and goes out bare when none are found;
                // e.g. a 9-card run gives 9 / 3 = 3.
                long add = findKickers(countTiles(tileSlots[i]) / 3);
                if (add != -1L) {
                    chosenTiles += add;
                }
                return true;
            }
        }
        // A lone triple comes from the lowest rank in slot 3 with one kicker; |= here and += above
        // give the same result because kickers lie in other slots.
        if (tileSlots[3] != 0L) {
            chosenTiles = scanSlots(tileSlots[3], 0, 12, 0, 1);
            long add = findKickers(1);
            if (add != -1L) {
                chosenTiles |= add;
            }
            return true;
        }
        return false;
    }

    private long findKickers(int need) {
        // Bands alternate singles and pairs with rising limits, so a low pair beats a high single;
        // need counts ranks, so a pair band returns two cards per rank. Example, need 1, a single
        // at rank 8 and a pair at 3: singles [0,7) find nothing, pairs [0,5) return both rank-3
        // cards.
        long slot1 = -1L;
        slot1 = scanSlots(tileSlots[5], 0, 7, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        slot1 = scanSlots(tileSlots[4], 0, 5, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        slot1 = scanSlots(tileSlots[5], 0, 10, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        slot1 = scanSlots(tileSlots[4], 0, 8, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        slot1 = scanSlots(tileSlots[5], 0, 12, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        slot1 = scanSlots(tileSlots[4], 0, 12, 0, need);
        if (slot1 != -1L) {
            return slot1;
        }
        return -1L;
    }

    /**
     * Alternates singles (withSingles, floor singleFloor) and pairs (withPairs, floor pairFloor) in
     * rising rank bands, so low cards go first. Floors are inclusive, -1 acts as 0, and the result
     * is one rank's nibble.
     */
    private long findRunFrom(int singleFloor, int pairFloor, boolean withSingles, boolean withPairs) {
        long slot = 0L;
        int startRank;
        if (withSingles) {
            // Example with singleFloor 9: the first single band [9,7) is empty, the second scans
            // [9,11) and the third [11,12).
            startRank = 0 > singleFloor ? 0 : singleFloor;
            slot = scanSlots(tileSlots[5], startRank, 7, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        if (withPairs) {
            startRank = 0 > pairFloor ? 0 : pairFloor;
            slot = scanSlots(tileSlots[4], startRank, 5, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        if (withSingles) {
            startRank = 7 > singleFloor ? 7 : singleFloor;
            slot = scanSlots(tileSlots[5], startRank, 11, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        if (withPairs) {
            startRank = 5 > pairFloor ? 5 : pairFloor;
            slot = scanSlots(tileSlots[4], startRank, 8, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        if (withSingles) {
            startRank = 11 > singleFloor ? 11 : singleFloor;
            slot = scanSlots(tileSlots[5], startRank, 12, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        if (withPairs) {
            startRank = 8 > pairFloor ? 8 : pairFloor;
            slot = scanSlots(tileSlots[4], startRank, 12, 0, 1);
            if (slot != -1L) {
                return slot;
            }
        }
        return -1L;
    }

    private long scanSlots(long mask, int lo, int hi, int k, int need) {
        // Gathers the first need non-empty nibbles of mask inside [lo, hi), upward for k 0 and
        // downward for k 1, ORed together; fewer than need, an empty mask or another k give -1.
        // Example: ranks 2 and 5 set, need 2, k 0 returns both nibbles.
        if (mask == 0L) {
            return -1L;
        } else {
            int counter = 0;
            long slot = 0L;
            int direction;
            if (k == 0) {
                for (direction = lo; direction < hi; ++direction) {
                    if ((mask >> (direction * 4) & 15L) > 0L) {
                        slot |= mask & 15L << direction * 4;
                        ++counter;
                        // The count is compared only after it is raised, so a need of 0 never
                        // matches and ends in -1.
                        if (counter == need) {
                            return slot;
                        }
                    }
                }
            } else if (k == 1) {
                for (direction = hi - 1; direction >= lo; --direction) {
                    if ((mask >> (direction * 4) & 15L) > 0L) {
                        slot |= mask & 15L << direction * 4;
                        ++counter;
                        if (counter == need) {
                            return slot;
                        }
                    }
                }
            }

            return -1L;
        }
    }

    private void fillLongs(long[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    private void fillLongRange(long[] values, long value, int from, int to) {
        for (int i = from; i < to; i++) {
            values[i] = value;
        }
    }

    private void fillInts(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    // weight of a rank that belongs to no longer run
    private int powerOf(int rank, int cardsPer) {
        // Bands 0-4, 5-7, 8-10 and 11 weigh 3, 4, 5 and 9 for a triple and 2, 3, 4 and 5
        // otherwise; e.g. a lone triple at rank 6 weighs 4.
        if (rank <= 4) {
            return cardsPer == 3 ? 3 : 2;
        }
        if (rank <= 7) {
            return cardsPer == 3 ? 4 : 3;
        }
        if (rank <= 10) {
            return cardsPer == 3 ? 5 : 4;
        }
        return cardsPer == 3 ? 9 : 5;
    }

    // sums the rank weights of the ranks in mask whose card count in bits is one of the sizes set in sizeFlags
    private int countWeight(long mask, int sizeFlags, long bits) {
        // -1, the nothing-found value of findCombo, weighs 0.
        if (mask == -1L) {
            return 0;
        }
        int total = 0;
        int unused = 0;
        for (int rank = 0; rank < 12; rank++) {
            if ((mask >> (rank << 2) & 0xfL) > 0L) {
                int count = 0;
                for (int i = 0; i < 4; i++) {
                    if ((bits >> rank * 4 + i & 1L) > 0L) {
                        count++;
                    }
                }
                // Each set bit of sizeFlags admits one card count: 12 matches ranks holding two or
                // three cards, 8 only three, 4 only two.
                if ((1 << count & sizeFlags) > 0) {
                    total += rankWeights[rank];
                }
            }
        }
        return total;
    }

    private long findCombo(long hand, int cardsPer, int groupLen, int lo, int hi, int order) {
        // cardsPer outside 1-4, or a window [lo, hi) narrower than groupLen, gives -1.
        if (cardsPer > 0 && cardsPer <= 4) {
            if (hi - lo < groupLen) {
                return -1L;
            } else {
                // Each nibble becomes its card count as low bits, so matching cardsPer low bits
                // tests for at least cardsPer cards whatever bits are set.
                long handCount = toCountMask(hand);
                long mask2 = 0L;

                int startBit;
                for (startBit = 0; startBit < cardsPer; ++startBit) {
                    mask2 |= 1L << startBit;
                }

                startBit = 0;

                long packed;
                // packed repeats the cardsPer-bit pattern in groupLen nibbles; e.g. cardsPer 2 and
                // groupLen 3 give 0x333.
                for (packed = 0L; startBit < groupLen; ++startBit) {
                    packed |= mask2 << (startBit << 2);
                }

                long found = -1L;
                int pos;
                if (order == 0) {
                    // Start positions keep the whole group below hi; when hi - lo equals groupLen
                    // only lo is tried, which the group pickers use to test one exact window.
                    for (pos = lo; pos < hi + 1 - groupLen; ++pos) {
                        if ((handCount >> (pos << 2) & packed) == packed) {
                            found = packed << (pos << 2);
                            break;
                        }
                    }
                } else {
                    for (pos = hi - groupLen; pos >= lo; --pos) {
                        if ((handCount >> (pos << 2) & packed) == packed) {
                            found = packed << (pos << 2);
                            break;
                        }
                    }
                }

                // Turns the rank pattern back into real cards: at each matched rank, the lowest
                // cardsPer bits set in hand.
                return filterMask(found, hand);
            }
        } else {
            return -1L;
        }
    }

    private void splitHand(long hand) {
        // Only slots 0-5 are cleared, so runs already stored in 6-15 stay put.
        fillLongRange(tileSlots, 0L, 0, 6);
        long remaining = hand;
        // bits 52-53 hold the two jokers, bits 48-51 the highest rank
        tileSlots[0] = hand & 3L << 52;
        tileSlots[1] = hand & 15L << 48;
        remaining = hand & ~(63L << 48);

        int cardsPer;
        long slot;
        for (cardsPer = 4; cardsPer > 1; --cardsPer) {
            // Each pass takes the lowest rank holding exactly cardsPer cards until none is left:
            // four cards go to slot 2, three to slot 3, two to slot 4.
            for (slot = findSlot(remaining, cardsPer, 0, 12, false, 0); slot != -1L; slot = findSlot(remaining, cardsPer, 0, 12, false, 0)) {
                tileSlots[2 + 4 - cardsPer] |= slot;
                remaining &= ~slot;
            }
        }

        // Every rank still here holds one card, so slot 5 ends up as the singles.
        tileSlots[5] = remaining;
    }

    private int scoreSlot(long mask, int need) {
        // Returns the highest rank from 12 down whose nibble holds at least need cards, or -1;
        // joker bits are never looked at. Example: two cards at rank 4 and one at rank 9 give 4
        // for need 2 and 9 for need 1.
        if (mask == 0L) {
            return -1;
        } else {
            for (int rank = 12; rank >= 0; --rank) {
                int total = countBits(mask, rank << 2, (rank << 2) + 4);
                if (total >= need) {
                    return rank;
                }
            }

            return -1;
        }
    }

    private void computeGroupCounts() {
        // A run slot counts as one group however long the run is.
        int triples = 0;
        for (int i = 6; i < 9; ++i) {
            if (tileSlots[i] != 0L) {
                ++triples;
            }
        }

        groupCounts[6] = triples;

        int pairRuns = 0;
        for (int i = 9; i < 12; ++i) {
            if (tileSlots[i] != 0L) {
                ++pairRuns;
            }
        }

        groupCounts[7] = pairRuns;

        int straights = 0;
        for (int i = 12; i < 16; ++i) {
            if (tileSlots[i] != 0L) {
                ++straights;
            }
        }

        groupCounts[8] = straights;
        // Ordinary slots count cards and divide by group size: 6 cards in slot 4 are 3 pairs, 9
        // cards in slot 3 are 3 triples.
        groupCounts[5] = countBits(tileSlots[5], 0, 48);
        groupCounts[4] = countBits(tileSlots[4], 0, 48) >> 1;
        groupCounts[3] = countBits(tileSlots[3], 0, 48) / 3;
        groupCounts[2] = countBits(tileSlots[2], 0, 48) >> 2;
        // Top rank and jokers count as one group each whatever their size, so both jokers together
        // are a single group.
        groupCounts[1] = tileSlots[1] == 0L ? 0 : 1;
        groupCounts[0] = tileSlots[0] == 0L ? 0 : 1;
        groupTotal = 0;

        for (int i = 0; i < 9; ++i) {
            groupTotal += groupCounts[i];
        }

        // groups still to play once singles and pairs ride along with triples
        pendingGroups = groupTotal;
        // flexCount is the single kickers on offer: plain singles plus a lone joker; both jokers
        // stay together and are not offered.
        int flexCount = groupCounts[5];
        int pairs = groupCounts[4];
        if (countBits(tileSlots[0], 52, 54) == 1) {
            ++flexCount;
        }

        // One top-rank card serves as a single kicker and two as a pair kicker, while three act as
        // a triple that takes a kicker, a pair before a single.
        switch (countBits(tileSlots[1], 48, 52)) {
            case 1:
                ++flexCount;
                break;
            case 2:
                ++pairs;
                break;
            case 3:
                if (pairs > 0) {
                    --pairs;
                    --pendingGroups;
                } else if (flexCount > 0) {
                    --flexCount;
                    --pendingGroups;
                }
                break;
            default:
                break;
        }

        int i;
        // Each run of len triples takes len pairs, or else len singles, never a mix, and lowers
        // pendingGroups by one; e.g. a 2-triple run facing 1 pair and 3 singles takes 2 singles.
        for (i = 0; i < groupCounts[6]; ++i) {
            int len = countBits(tileSlots[6 + i], 0, 48) / 3;
            if (pairs >= len) {
                pairs -= len;
                --pendingGroups;
            } else if (flexCount >= len) {
                flexCount -= len;
                --pendingGroups;
            }
        }

        // Each plain triple then takes one pair, or else one single.
        for (i = 0; i < groupCounts[3]; ++i) {
            if (pairs > 0) {
                --pairs;
                --pendingGroups;
            } else if (flexCount > 0) {
                --flexCount;
                --pendingGroups;
            }
        }

    }

    private boolean canFinishInOnePlay() {
        // Recognised shapes: one group, a triple (slot 3 or three top-rank cards) with one spare
        // card or a spare pair, or a run of k triples with k spare cards or k spare pairs.
        if (groupTotal == 1) {
            return true;
        } else if (groupCounts[3] == 1) {
            // Example: tileCount 5 with one triple leaves 2 cards, accepted only as a slot-4 pair
            // or two top-rank cards.
            if (tileCount - 3 == 1) {
                return true;
            } else if (tileCount - 3 == 2) {
                if (groupCounts[4] == 1 || countBits(tileSlots[1], 48, 52) == 2)
                {
                    return true;
                }
            }
        }
        if (countBits(tileSlots[1], 48, 52) == 3) {
            if (tileCount - 3 == 1) {
                return true;
            } else if (tileCount - 3 == 2) {
                if (groupCounts[4] == 1)
                {
                    return true;
                }
            }
        }
        // Only the first non-empty triple-run slot is tested; if its shape fails the answer is
        // false without looking further.
        for (int i = 6; i < 9; ++i) {
            int k = countBits(tileSlots[i], 0, 48) / 3;
            if (k != 0) {
                // Example: an 8-card hand with a 2-triple run leaves 8 - 6 = 2 cards, equal to k,
                // so it goes out as run plus two singles.
                if (tileCount - k * 3 == k) {
                    return true;
                } else {
                    if (tileCount - k * 3 == k * 2) {
                        if (groupCounts[4]
                                + (countBits(tileSlots[1], 48, 52) == 2 ? 1 : 0) == k)
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    private void computeRankWeights() {
        // Weights depend on the current split, so extractGroups calls this after every splitHand.
        fillInts(rankWeights, 0);

        for (int rank = 0; rank < 12; ++rank) {
            long run;
            // For a triple rank, r is 1 plus each triple run of length 2 or more in slot 3 that
            // starts or ends at this rank.
            if ((tileSlots[3] >> (rank << 2) & 15L) > 0L) {
                int r = 1;

                for (int i = 2; i < 13 - rank; ++i) {
                    // The window equals the run length, so findCombo tests only a run starting
                    // exactly at rank.
                    run = findCombo(tileSlots[3], 3, i, rank, rank + i, 0);
                    if (run != -1L) {
                        ++r;
                    }
                }

                for (int i = 2; i < rank + 1; ++i) {
                    run = findCombo(tileSlots[3], 3, i, rank - i + 1, rank + 1, 0);
                    if (run != -1L) {
                        ++r;
                    }
                }

                // A triple in no run weighs powerOf; one in runs weighs 12 plus 10 per run beyond
                // the first. Example: triples at ranks 3, 4 and 5 give rank 3 runs 3-4 and 3-5, so
                // r = 3 and 12 + 10 = 22.
                if (r == 1) {
                    rankWeights[rank] = powerOf(rank, 3);
                } else {
                    rankWeights[rank] = 12;
                    rankWeights[rank] += (r - 2) * 10;
                }
            }

            if ((tileSlots[4] >> (rank << 2) & 15L) > 0L) {
                int r = 1;

                // Pair runs need three ranks, so lengths start at 3; a paired rank in runs weighs
                // 10 plus 5 per extra run.
                for (int i = 3; i < 13 - rank; ++i) {
                    run = findCombo(tileSlots[4], 2, i, rank, rank + i, 0);
                    if (run != -1L) {
                        ++r;
                    }
                }

                for (int i = 3; i < rank + 1; ++i) {
                    run = findCombo(tileSlots[4], 2, i, rank - i + 1, rank + 1, 0);
                    if (run != -1L) {
                        ++r;
                    }
                }

                if (r == 1) {
                    rankWeights[rank] = powerOf(rank, 2);
                } else {
                    rankWeights[rank] = 10;
                    rankWeights[rank] += (r - 2) * 5;
                }
            }

            if ((tileSlots[5] >> (rank << 2) & 15L) > 0L) {
                // A single weighs 1, the cheapest to use; each rank sits in just one of slots 3-5,
                // so these assignments never overwrite each other.
                rankWeights[rank] = 1;
            }
        }

    }

    // first rank in [lo, hi) holding exactly cardsPer cards (or at least, if atLeast), scanned upwards for order 0
    private long findSlot(long hand, int cardsPer, int lo, int hi, boolean atLeast, int order) {
        if (order == 0) {
            for (int rank = lo; rank < hi; rank++) {
                int count = 0;
                for (int bit = 0; bit < 4; bit++) {
                    if ((hand >> rank * 4 + bit & 1L) > 0L) {
                        count++;
                    }
                }
                if (atLeast) {
                    if (count >= cardsPer) {
                        return 15L << rank * 4 & hand;
                    }
                } else if (count == cardsPer) {
                    return 15L << rank * 4 & hand;
                }
            }
        } else {
            // Any order other than 0 scans downward and returns the highest matching rank; the
            // result is that rank's whole nibble, so with atLeast a four-card rank comes back as
            // four cards, and -1 means no rank fits.
            for (int rank = hi - 1; rank >= lo; rank--) {
                int count = 0;
                for (int bit = 0; bit < 4; bit++) {
                    if ((hand >> rank * 4 + bit & 1L) > 0L) {
                        count++;
                    }
                }
                if (atLeast) {
                    if (count >= cardsPer) {
                        return 15L << rank * 4 & hand;
                    }
                } else if (count == cardsPer) {
                    return 15L << rank * 4 & hand;
                }
            }
        }
        return -1L;
    }

    private long toCountMask(long bits) {
        long countMask = 0L;
        long run = 0L;
        int count = 0;
        int offset = 0;

        // Nibbles at bits 0 through 52 are covered, so the joker bits get a count too; e.g. a
        // nibble 1010 becomes 0011.
        while (offset < 54) {
            int total = 0;

            int i;
            for (i = 0; i < 4; ++i) {
                if ((bits >> offset + i & 1L) > 0L) {
                    ++total;
                }
            }

            run = 0L;

            for (i = 0; i < total; ++i) {
                run |= 1L << i;
            }

            countMask |= run << offset;
            offset += 4;
        }

        return countMask;
    }

    private long filterMask(long rankMask, long bits) {
        // -1 on either side stays -1; ranks 0-13 are visited, so the joker nibble is handled like
        // any rank. Example: pattern 0011 against hand bits 1101 picks 0101.
        if (bits != -1L && rankMask != -1L) {
            long result = 0L;

            for (int rank = 0; rank < 14; ++rank) {
                if ((rankMask >> (rank << 2) & 15L) != 0L) {
                    int total = 0;
                    int selected = 0;

                    int i;
                    for (i = 0; i < 4; ++i) {
                        if ((rankMask >> rank * 4 + i & 1L) > 0L) {
                            ++total;
                        }
                    }

                    for (i = 0; i < 4; ++i) {
                        if ((bits >> rank * 4 + i & 1L) != 0L) {
                            result |= 1L << rank * 4 + i;
                            ++selected;
                            if (selected >= total) {
                                break;
                            }
                        }
                    }
                }
            }

            return result;
        } else {
            return -1L;
        }
    }

    private long bestStraight(long weightMask, long bits) {
        // Scores every straight of 12 down to 5 ranks in weightMask as its length minus the
        // weights of ranks where bits holds two or three cards, which is what breaking those pairs
        // and triples costs.
        long candidate = 0L;
        long result = 0L;
        int bestScore = 0;

        for (int len = 12; len >= 5; --len) {
            candidate = 0L;

            for (int start = 0; start < 13 - len; ++start) {
                candidate = findCombo(weightMask, 1, len, start, start + len, 0);
                if (candidate != -1L) {
                    int before = countWeight(candidate, 12, bits);
                    int score = len - before;
                    // Strict > keeps the first best, so ties favour longer and then lower
                    // straights, and with no positive score the result stays 0. Example: ranks 0-4
                    // where rank 2 is a lone pair of weight 2 score 5 - 2 = 3.
                    if (score > bestScore) {
                        result = candidate;
                        bestScore = score;
                    }
                }
            }
        }

        return result;
    }

    private long bestPairRun(long weightMask, long bits) {
        long candidate = 0L;
        long result = 0L;
        int bestScore = 0;

        // Score is the weight of ranks holding exactly two cards in bits minus those holding
        // three, so runs made of real pairs beat runs that split triples. Example: pairs only at
        // ranks 4, 5 and 6: ranks 4 and 6 end a run and weigh 10, rank 5 weighs 3, so 23.
        for (int len = 10; len >= 3; --len) {
            candidate = 0L;

            for (int start = 0; start < 13 - len; ++start) {
                candidate = findCombo(weightMask, 2, len, start, start + len, 0);
                if (candidate != -1L) {
                    int before = countWeight(candidate, 8, bits);
                    int after = countWeight(candidate, 4, bits);
                    int score = after - before;
                    if (score > bestScore) {
                        result = candidate;
                        bestScore = score;
                    }
                }
            }
        }

        return result;
    }

    private void extractGroups() {
        long remaining = handBits;
        // All sixteen slots are cleared, then groups are peeled off a working copy in a fixed
        // order: straights, pair runs, triple runs, then the plain split of what is left.
        fillLongRange(tileSlots, 0L, 0, tileSlots.length);
        long candidate = 0L;

        int i;
        for (i = 0; i < 4; ++i) {
            // Re-splitting before each pick keeps rankWeights in step with the cards still
            // unclaimed; a 0 result stores an empty slot and subtracts nothing.
            splitHand(remaining);
            computeRankWeights();
            // Straights are drawn from triples, pairs and singles only, so quads, top rank and
            // jokers never enter one.
            candidate = bestStraight(tileSlots[3] + tileSlots[4] + tileSlots[5], remaining);
            if (candidate == -1L) {
                break;
            }

            tileSlots[12 + i] = candidate;
            remaining -= candidate;
        }

        for (i = 0; i < 3; ++i) {
            splitHand(remaining);
            computeRankWeights();
            // Pair runs may split triples but not singles; quads stay whole.
            candidate = bestPairRun(tileSlots[3] + tileSlots[4], remaining);
            if (candidate == -1L) {
                break;
            }

            tileSlots[9 + i] = candidate;
            remaining -= candidate;
        }

        int idx = 0;

        for (i = 6; i >= 2; --i) {
            for (int start = 0; start < 13 - i; ++start) {
                // Triple runs of 6 ranks down to 2 are cut from what is left minus jokers, top
                // rank and quads, so no quad is broken into a run; each window is tried once,
                // lowest start first.
                candidate = findCombo(remaining - tileSlots[0] - tileSlots[1] - tileSlots[2], 3, i, start, start + i, 0);
                if (candidate != -1L) {
                    tileSlots[6 + idx] = candidate;
                    remaining -= candidate;
                    ++idx;
                }
            }
        }

        // The leftovers fill slots 0-5 as plain groups.
        splitHand(remaining);
    }

    private int groupKind(int index, long mask) {
        // Maps a slot index to the kind that indexes levels; the top rank maps by how many cards
        // it holds, and an empty mask gives -1.
        int len = 0;
        if (mask == 0L) {
            return -1;
        } else {
            switch (index) {
                case 0:
                    if (mask >> 52 == 3L) {
                        return 0;
                    }

                    return 6;
                case 1:
                    len = countBits(mask, 48, 52);
                    switch (len) {
                        case 1:
                            return 6;
                        case 2:
                            return 4;
                        case 3:
                            return 2;
                        case 4:
                            return 0;
                    }

                case 2:
                    return 0;
                case 3:
                    return 2;
                case 4:
                    return 4;
                case 5:
                    return 6;
                case 6:
                case 7:
                case 8:
                    return 1;
                case 9:
                case 10:
                case 11:
                    return 3;
                case 12:
                case 13:
                case 14:
                case 15:
                    return 5;
            }

            return -1;
        }
    }

    /**
     * Comparison rank of a group: the highest rank with the kind's card count, 16 for both jokers,
     * and 13 or 14 for one joker among singles, as in evaluate.
     */
    private int levelOf(int kind, long mask) {
        if (mask == 0L) {
            return -1;
        } else {
            switch (kind) {
                case 0:
                    if ((mask >> 52 & 3L) == 3L) {
                        return 16;
                    }

                    return scoreSlot(mask, 4);
                case 1:
                case 2:
                    return scoreSlot(mask, 3);
                case 3:
                case 4:
                    return scoreSlot(mask, 2);
                case 5:
                case 6:
                    if ((mask >> 52 & 3L) > 0L) {
                        return 12 + (int) (mask >> 52 & 3L);
                    }

                    return scoreSlot(mask, 1);
                default:
                    return -1;
            }
        }
    }

    /**
     * True when no watched seat holds a higher level of this kind, and ties count as takeable. A
     * non-active seat watches only the active seat; the active seat watches both others. A whole
     * slot 2-5 holding more than one group is refused outright.
     */
    private boolean canTake(int index, long mask) {
        if (mask == 0L) {
            return false;
        } else if (index >= 2 && index <= 5 && groupCounts[index] > 1 && mask == tileSlots[index]) {
            return false;
        } else {
            int kind = groupKind(index, mask);
            int level = levelOf(kind, mask);
            // Other seats' levels come from their last evaluate; a seat whose levels still hold
            // the -1 from reset is beaten by any group.
            if (table.activeSeat != seat) {
                return level >= table.players[table.activeSeat].levels[kind];
            } else {
                return level >= table.players[(seat + 2) % 3].levels[kind]
                        && level >= table.players[(seat + 1) % 3].levels[kind];
            }
        }
    }

    private long findSlotFor(int kind, long hand, int lo, int hi, int order) {
        if (kind >= 2 && kind <= 5) {
            // The slot index 2-5 gives the card count 6 - kind: 4, 3, 2 or 1; e.g. 4 finds a rank
            // with exactly two cards. Other values give -1.
            long newTiles = findSlot(hand, 6 - kind, lo, hi, false, order);
            return newTiles > 0L ? newTiles : -1L;
        } else {
            return -1L;
        }
    }

    /**
     * Feeds a seat that has one group left by playing something of its size below its lowest rank,
     * so that seat can beat it. level is that seat's first non-empty slot; only slots 0-5 are fed.
     */
    private boolean takeFromSeat(int seat) {
        int level = -1;
        long newTiles = 0L;

        int i;
        // The seat parameter hides the field: the reads below use the other seat's slots, while
        // handBits and chosenTiles are this seat's.
        for (i = 0; i < 16; ++i) {
            if (table.players[seat].tileSlots[i] > 0L) {
                level = i;
                break;
            }
        }

        int lowestRank = 0;

        // lowestRank is the first non-empty nibble of that slot, the rank a fed group has to stay
        // under.
        for (i = 0; i < 12; ++i) {
            if ((table.players[seat].tileSlots[level] >> i * 4 & 15L)
                    > 0L) {
                lowestRank = i;
                break;
            }
        }

        switch (level) {
            case 0:
                // Both jokers cannot be fed; against one joker, the lowest card of any rank 0-12
                // is led.
                if ((table.players[seat].tileSlots[0] >> 52 & 3L) == 3L) {
                    return false;
                }

                newTiles = findTileMask(handBits, 0, 13, 1, 0);
                if (newTiles != -1L) {
                    chosenTiles = newTiles;
                    return true;
                }
                break;
            case 1:
                int single = countBits(table.players[seat].tileSlots[1], 48, 52);
                switch (single) {
                    case 1:
                    case 2:
                    case 3:
                            // One to three top-rank cards are fed with the same number of cards
                            // from the lowest rank 0-11 that holds that many; four are not fed.
                            newTiles = findTileMask(handBits, 0, 12, single, 0);
                            if (newTiles != -1L) {
                                chosenTiles = newTiles;
                                return true;
                            }

                }
                return false;
            case 2:
            default:
                break;
            case 3:
                // A triple below lowestRank; when none exists control continues into the pair
                // search of case 4 with the same bound.
                newTiles = findTileMask(handBits, 0, lowestRank, 3, 0);
                if (newTiles != -1L) {
                    chosenTiles = newTiles;
                    return true;
                }
            case 4:
                newTiles = findTileMask(handBits, 0, lowestRank, 2, 0);
                if (newTiles != -1L) {
                    chosenTiles = newTiles;
                    return true;
                }
                break;
            case 5:
                newTiles = findTileMask(handBits, 0, lowestRank, 1, 0);
                if (newTiles != -1L) {
                    chosenTiles = newTiles;
                    return true;
                }
        }

        return false;
    }

    private boolean takeTwoFromSeat(int seat) {
        int level = 0;
        int limit = 0;
        long slot = 0L;

        // The opponent's first non-empty slot gives its group kind, and limit is its level for
        // that kind.
        for (int i = 0; i < 16; ++i) {
            if (table.players[seat].tileSlots[i] > 0L) {
                level = groupKind(i, table.players[seat].tileSlots[i]);
                limit = table.players[seat].levels[level];
                break;
            }
        }

        // Only an opponent whose first group is of the pair or single kind is handled.
        if (level != 4 && level != 6) {
            return false;
        } else {
            // Against a last single card: runs and triples first, then singles from limit up and
            // pairs from the bottom, then top cards.
            if (table.players[seat].tileCount == 1) {
                if (pickTriplet()) {
                    return true;
                }

                slot = findRunFrom(limit, 0, true, true);
                if (slot != -1L) {
                    chosenTiles = slot;
                    return true;
                }

                if (pickTopCards()) {
                    return true;
                }
            }

            // Against two cards: pairs start at limit, then the whole lowest rank under limit is
            // led, then top cards.
            if (table.players[seat].tileCount == 2) {
                if (pickTriplet()) {
                    return true;
                }

                slot = findRunFrom(0, limit, true, true);
                if (slot != -1L) {
                    chosenTiles = slot;
                    return true;
                }

                slot = findSlot(handBits, 1, 0, limit, true, 0);
                if (slot != -1L) {
                    chosenTiles = slot;
                    return true;
                }

                if (pickTopCards()) {
                    return true;
                }
            }

        return false;
        }
    }

    /**
     * Plays the whole hand when it is one group, or when one group is pending and
     * canFinishInOnePlay says it goes out at once.
     */
    private boolean checkFinish() {
        if (groupTotal == 1) {
            chosenTiles = handBits;
            return true;
        } else if (pendingGroups == 1 && canFinishInOnePlay()) {
            chosenTiles = handBits;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkDoubleWin() {
        // Goes on when either groupTotal or pendingGroups is 2, leading both jokers first so one
        // group is left for the next lead.
        if (groupTotal != 2 && pendingGroups != 2) {
            return false;
        } else if ((tileSlots[0] >> 52 & 3L) == 3L) {
            chosenTiles = tileSlots[0];
            return true;
        } else {
            return false;
        }
    }

    private boolean checkAllSafe() {
        long newTiles = 0L;
        int idx = 0;

        // Counts slots holding a group canTake accepts, leaving the last one found in chosenTiles.
        for (int i = 0; i < 16; ++i) {
            long tmp;
            if (i >= 2 && i <= 5 && groupCounts[i] > 1) {
                tmp = tileSlots[i];

                // Multi-group slots are searched from the highest rank down, dropping each refused
                // rank, until one passes canTake or none is left.
                for (newTiles = findSlotFor(i, tmp, 0, 12, 1); newTiles > 0L && !canTake(i, newTiles); newTiles = findSlotFor(i, tmp, 0, 12, 1)) {
                    tmp -= newTiles;
                }

                if (newTiles > 0L) {
                    chosenTiles = newTiles;
                    ++idx;
                }
            } else if (tileSlots[i] != 0L && canTake(i, tileSlots[i])) {
                chosenTiles = tileSlots[i];
                ++idx;
            }
        }

        // With at most one group not takeable the last takeable one is led; e.g. groupTotal 3 with
        // two takeable slots gives 2 + 1 >= 3. Otherwise the pick is cleared for the next
        // strategy.
        if (idx + 1 >= groupTotal) {
            return true;
        } else {
            chosenTiles = 0L;
            return false;
        }
    }

    private boolean checkEndgame() {
        // Three groups only; holding both jokers, something else is led through fallbackPick and
        // the jokers kept.
        if (groupTotal != 3) {
            return false;
        } else if ((tileSlots[0] >> 52 & 3L) == 3L) {
            fallbackPick();
            return true;
        } else if (groupCounts[2] != 1) {
            return false;
        } else {
            boolean ok = false;
            // With one quad, the other cards must be two cards, two pairs, or a top-rank group
            // plus one pair in four cards.
            if (tileCount - 4 == 2) {
                ok = true;
            } else if (tileCount - 4 == 4 && groupCounts[4] == 2) {
                ok = true;
            } else if (tileCount - 4 == 4 && groupCounts[1] == 1 && groupCounts[4] == 1) {
                ok = true;
            }

            if (!ok) {
                return false;
            } else if (canTake(2, tileSlots[2])) {
                fallbackPick();
                return true;
            } else {
                chosenTiles = handBits;
                return true;
            }
        }
    }

    private boolean checkBlockPrev() {
        // The active seat never feeds; the others look for the first following seat that is not
        // active.
        if (seat == table.activeSeat) {
            return false;
        } else {
            int partner = 0;

            for (int i = 1; i < 3; ++i) {
                if ((seat + i) % 3 != table.activeSeat) {
                    partner = (seat + i) % 3;
                    break;
                }
            }

            // That seat is fed when it has one group left, unless the active seat sits between the
            // two and has only one group itself.
            if (table.players[partner].groupTotal == 1) {
                if ((seat + 1) % 3 != table.activeSeat || table.players[table.activeSeat].groupTotal > 1) {
                    return takeFromSeat(partner);
                }
            }

            return false;
        }
    }

    private boolean checkWaitingOpponent() {
        int waiting = -1;

        // Takes the first of the next two seats that has one group left.
        for (int i = 1; i < 3; ++i) {
            if (table.players[(seat + i) % 3].groupTotal == 1) {
                waiting = (seat + i) % 3;
                break;
            }
        }

        // Acts only when that seat is an opponent: it is the active seat, or this seat is active.
        if (waiting != -1 && (table.activeSeat == waiting || seat == table.activeSeat)) {
            return takeTwoFromSeat(waiting);
        } else {
            return false;
        }
    }

    private boolean checkMissingKind() {
        long newTiles = 0L;
        // Non-active seats lead a run or triple first, otherwise a kind the active seat lacks.
        if (seat == table.activeSeat) {
            return false;
        } else if (pickTriplet()) {
            return true;
        } else {
            if (table.players[table.activeSeat].tileSlots[4] == 0L) {
                newTiles = findRunFrom(0, 0, false, true);
            }

            // The single check runs second and overwrites the pair result, so when the active seat
            // has no singles the outcome is a single or nothing.
            if (table.players[table.activeSeat].tileSlots[5] == 0L) {
                newTiles = findRunFrom(0, 0, true, false);
            }

            if (newTiles > 0L) {
                chosenTiles = newTiles;
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean checkSequenceAttack() {
        long newTile = 0L;
        // With two groups left, groups lead in this order: runs and triples, jokers, top rank,
        // then the highest quad, pair and single.
        if (groupTotal != 2) {
            return false;
        } else if (pickTriplet()) {
            return true;
        } else {
            if (tileSlots[0] != 0L) {
                chosenTiles = tileSlots[0];
                return true;
            }

            if (tileSlots[1] != 0L) {
                chosenTiles = tileSlots[1];
                return true;
            }

            if (tileSlots[2] != 0L) {
                newTile = findSlotFor(2, tileSlots[2], 0, 12, 1);
                if (newTile != -1L) {
                    chosenTiles = newTile;
                    return true;
                }
            }

            if (tileSlots[4] != 0L) {
                newTile = findSlotFor(4, tileSlots[4], 0, 12, 1);
                if (newTile != -1L) {
                    chosenTiles = newTile;
                    return true;
                }
            }

            if (tileSlots[5] != 0L) {
                newTile = findSlotFor(5, tileSlots[5], 0, 12, 1);
                if (newTile != -1L) {
                    chosenTiles = newTile;
                    return true;
                }
            }

            return false;
        }
    }

    private boolean checkPairsAndSingles() {
        if (groupTotal != 3) {
            return false;
        } else {
            int pairs;
            int singles;
            // Without jokers or top rank, one pair and two singles lead the lowest single, and two
            // pairs with one single lead the lowest pair.
            if (tileSlots[0] == 0L && tileSlots[1] == 0L) {
                if (groupCounts[4] == 1 && groupCounts[5] == 2) {
                    chosenTiles = findSlotFor(5, tileSlots[5], 0, 12, 0);
                    return true;
                }

                if (groupCounts[4] == 2 && groupCounts[5] == 1) {
                    chosenTiles = findSlotFor(4, tileSlots[4], 0, 12, 0);
                    return true;
                }
            } else {
                // Here pairs holds the number of top-rank cards and singles the number of jokers.
                pairs = countBits(tileSlots[1], 48, 52);
                singles = countBits(tileSlots[0], 52, 54);
                // With one pair and one single beside them, the lowest pair leads when the top
                // rank has two or more cards, else the lowest single.
                if (groupCounts[4] == 1 && groupCounts[5] == 1) {
                    if (pairs >= 2) {
                        chosenTiles = findSlotFor(4, tileSlots[4], 0, 12, 0);
                        return true;
                    }

                    chosenTiles = findSlotFor(5, tileSlots[5], 0, 12, 0);
                    return true;
                }

                if (groupCounts[4] == 1 && pairs > 0 && singles > 0) {
                    chosenTiles = tileSlots[1];
                    return true;
                }
            }

            return false;
        }
    }

    private boolean checkFollowup() {
        // Only the seat just before the active seat, so the active seat plays next.
        if ((seat + 1) % 3 != table.activeSeat) {
            return false;
        } else {
            long newTile = 0L;
            if (pickTriplet()) {
                return true;
            } else {
                // Leads a kind the active seat has no plain group of, singles before pairs; when
                // it has both, a single or pair at or above its highest is led.
                if (table.players[table.activeSeat].tileSlots[5] == 0L) {
                    newTile = findSlotFor(5, tileSlots[5], 0, 12, 0);
                    if (newTile != -1L) {
                        chosenTiles = newTile;
                        return true;
                    }
                } else {
                    if (table.players[table.activeSeat].tileSlots[4] == 0L) {
                        newTile = findSlotFor(4, tileSlots[4], 0, 12, 0);
                        if (newTile != -1L) {
                            chosenTiles = newTile;
                            return true;
                        }
                    } else {
                        int topSingle = scoreSlot(table.players[table.activeSeat].tileSlots[5], 1);
                        int topPair = scoreSlot(table.players[table.activeSeat].tileSlots[4], 2);
                        newTile = findRunFrom(topSingle, topPair, true, true);
                        if (newTile != -1L) {
                            chosenTiles = newTile;
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    private boolean tryJokersOnTwoLeft(int publisher, int lead) {
        // The same test as checkDoubleWin, used while answering; publisher and lead do not change
        // the outcome.
        if (groupTotal != 2 && pendingGroups != 2) {
            return false;
        } else if ((tileSlots[0] >> 52 & 3L) == 3L) {
            chosenTiles = tileSlots[0];
            return true;
        } else {
            return false;
        }
    }

    private boolean tryBombOnTwoLeft(int publisher, int lead) {
        long attempt = 0L;
        if (groupTotal != 2 && pendingGroups != 2) {
            return false;
        } else if (countBits(tileSlots[1], 48, 52) == 4 && (lead & 0xf) != 14) {
            chosenTiles = tileSlots[1];
            return true;
        } else {
            if (tileSlots[2] > 0L && (lead & 0xf) != 14) {
                attempt = findSlotFor(2, tileSlots[2], 0, 12, 1);
                // The highest quad answers when its rank is at least the lead's rank; e.g. a quad
                // at 5 against lead rank 5 passes because 5 + 1 > 5.
                if (attempt != -1L && scoreSlot(attempt, 1) + 1 > (lead >> 4 & 0xf)) {
                    chosenTiles = attempt;
                    return true;
                }
            }

            return false;
        }
    }

    private boolean tryBomb(int flags) {
        // flags bit 0 allows the lowest quad from slot 2, bit 1 four top-rank cards, bit 2 both
        // jokers, tried in that order; 7 allows all three.
        long bomb = 0L;
        if ((flags & 1) == 1) {
            bomb = findSlot(tileSlots[2], 4, 0, 12, false, 0);
            if (bomb != -1L) {
                chosenTiles = bomb;
                return true;
            }
        }

        if ((flags >> 1 & 1) == 1 && countBits(tileSlots[1], 48, 52) == 4) {
            chosenTiles = tileSlots[1];
            return true;
        } else if ((flags >> 2 & 1) == 1 && (tileSlots[0] >> 52 & 3L) == 3L) {
            chosenTiles = tileSlots[0];
            return true;
        } else {
            return false;
        }
    }

    private boolean tryDefense(int publisher, int lead) {
        // Outside stage 2, a non-active seat passes on the other non-active seat's lead above type
        // 2 while it holds more than two groups; true with chosenTiles 0 ends answerLead.
        if (stage == 2) {
            return false;
        } else if (seat != table.activeSeat && publisher != table.activeSeat && (lead & 0xf) > 2
                && groupTotal > 2) {
            chosenTiles = 0L;
            return true;
        } else {
            return false;
        }
    }

    private boolean tryTableGroup(int lead) {
        long found = 0L;
        // Asks the table for a matching group, passing the lead rank plus 2 and, for runs, the
        // length; -1 means none. Types the switch does not list leave found at 0, which is
        // returned as a pass.
        byte current = (byte)seat;
        switch(lead & 0xf) {
            case 3:
                found = table.lowestTriple(current, (lead >> 4 & 0xf) + 2);
                break;
            case 4:
                found = table.tripleWithSingle(current, (lead >> 4 & 0xf) + 2);
                break;
            case 5:
                found = table.tripleWithPair(current, (lead >> 4 & 0xf) + 2);
                break;
            case 6:
                found = table.lowestSingles(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 7:
                found = table.lowestPairs(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 8:
                found = table.lowestTriples(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 9:
                found = table.tripleWithSingles(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 10:
                found = table.tripleWithPairs(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
        }

        if (found != -1L) {
            chosenTiles = found;
            return true;
        } else {
            return false;
        }
    }

    private boolean tryTableGroupOrBomb(int lead) {
        long found = 0L;
        byte current = (byte)seat;
        // Adds single, pair and four-with-kickers leads to tryTableGroup's list; a type-13 lead is
        // answered by a higher table bomb, else table.rocketMask, and a type-14 lead is never
        // answered.
        switch(lead & 0xf) {
            case 1:
                found = table.lowestSingle(current, (lead >> 4 & 0xf) + 2);
                break;
            case 2:
                found = table.lowestPair(current, (lead >> 4 & 0xf) + 2);
                break;
            case 3:
                found = table.lowestTriple(current, (lead >> 4 & 0xf) + 2);
                break;
            case 4:
                found = table.tripleWithSingle(current, (lead >> 4 & 0xf) + 2);
                break;
            case 5:
                found = table.tripleWithPair(current, (lead >> 4 & 0xf) + 2);
                break;
            case 6:
                found = table.lowestSingles(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 7:
                found = table.lowestPairs(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 8:
                found = table.lowestTriples(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 9:
                found = table.tripleWithSingles(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 10:
                found = table.tripleWithPairs(current, (lead >> 4 & 0xf) + 2, lead >> 8 & 0xf);
                break;
            case 11:
                found = table.quadWithTwoSingles(current, (lead >> 4 & 0xf) + 2);
                break;
            case 12:
                found = table.quadWithTwoPairs(current, (lead >> 4 & 0xf) + 2);
                break;
            case 13:
                found = table.bomb(current, (lead >> 4 & 0xf) + 2);
                if (found == -1L) {
                    found = table.rocketMask(current);
                }
                // With neither found, control continues into case 14 and returns false.
                if (found != -1L) {
                    chosenTiles = found;
                    return true;
                }
            case 14:
                return false;
        }


        // A failed ordinary search falls back to table.bomb from the value rank 0 maps to (0 + 2),
        // then table.rocketMask; unlisted types leave found at 0 and are played as a pass.
        if (found == -1L) {
            found = table.bomb(current, 2);
            if (found == -1L) {
                found = table.rocketMask(current);
            }
            if (found != -1L) {
                chosenTiles = found;
                return true;
            }
        } else {
            chosenTiles = found;
            return true;
        }
        return false;
    }

    private boolean tryBlockNextSeat(int lead) {
        // When neither this seat nor the next one is active, false is returned.
        if ((seat + 1) % 3 != table.activeSeat && seat != table.activeSeat) {
            if (table.players[(seat + 1) % 3].groupTotal == 1) {
                int last = table.classifyHand(table.cardMasks[(seat + 1) % 3]);
                if ((last & 0xf) == (lead & 0xf) && (last >> 4 & 0xf) > (lead >> 4 & 0xf)) {
                    return false;
                }
            }
            return false;
        } else if (table.players[(seat + 1) % 3].groupTotal == 1) {
            if ((lead & 0xf) != 1 && (lead & 0xf) != 2 && (lead & 0xf) != 3) {
                return false;
            } else {
                int last = table.classifyHand(table.cardMasks[(seat + 1) % 3]);
                // A last group of the same type and higher rank could go out on this lead, so a
                // single or pair from its rank up, or any bomb, is played over it; triple leads
                // get no such answer.
                if ((last & 0xf) == (lead & 0xf) && (last >> 4 & 0xf) > (lead >> 4 & 0xf)) {
                    long found;
                    if ((lead & 0xf) == 1) {
                        found = findGroupAfter(handBits, last >> 4 & 0xf, 1, 0);
                        if (found != -1L) {
                            chosenTiles = found;
                            return true;
                        }

                        if (tryBomb(7)) {
                            return true;
                        }
                    }

                    if ((lead & 0xf) == 2) {
                        found = findGroupAfter(handBits, last >> 4 & 0xf, 2, 0);
                        if (found != -1L) {
                            chosenTiles = found;
                            return true;
                        }

                        if (tryBomb(7)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public static int countTiles(long v) {
        int result = 0;

        // Counts set bits in nibbles 0-13, that is bits 0-55.
        for (int rank = 0; rank < 14; ++rank) {
            if ((v >> (rank << 2) & 15L) != 0L) {
                for (int i = 0; i < 4; ++i) {
                    if ((v >> rank * 4 + i & 1L) > 0L) {
                        ++result;
                    }
                }
            }
        }

        return result;
    }

    public static int countBits(long v, int i, int j) {
        int result = 0;

        // Counts set bits in [i, j); e.g. countBits(v, 48, 52) is the number of top-rank cards.
        for (int k = i; k < j; ++k) {
            if ((v >> k & 1L) > 0L) {
                ++result;
            }
        }

        return result;
    }

    private long findTileMask(long bits, int startRank, int endRank, int amount, int mode) {
        int rank;
        // Walks ranks up from startRank (mode 0) or down from endRank - 1 (mode 1) and returns the
        // lowest amount cards of the first rank holding that many, or -1; unlike findSlot it
        // returns part of a rank, and rank 13 is the joker nibble.
        if (mode == 0) {
            for (rank = startRank; rank < endRank; ++rank) {
                int found = 0;
                long digit = 0L;
                if ((bits >> (rank << 2) & 15L) <= 0L) {
                    continue;
                }

                for (int offset = 0; offset < 4; ++offset) {
                    if ((bits >> rank * 4 + offset & 1L) > 0L) {
                        ++found;
                        digit |= 1L << rank * 4 + offset;
                        if (found == amount) {
                            return digit;
                        }
                    }
                }
            }
        }

        if (mode == 1) {
            for (rank = endRank - 1; rank >= startRank; --rank) {
                int found = 0;
                long digit = 0L;
                if ((bits >> (rank << 2) & 15L) <= 0L) {
                    continue;
                }

                for (int offset = 0; offset < 4; ++offset) {
                    if ((bits >> rank * 4 + offset & 1L) > 0L) {
                        ++found;
                        digit |= 1L << rank * 4 + offset;
                        if (found == amount) {
                            return digit;
                        }
                    }
                }
            }
        }

        return -1L;
    }

    private long findGroupAfter(long bits, int idx, int count, int mode) {
        // First tries count cards at idx or above through rank 12, top rank included.
        long newTiles = findTileMask(bits, idx, 13, count, mode);
        if (newTiles != -1L) {
            return newTiles;
        } else {
            int i;
            // Singles may fall back to a joker, but not when both are held; any idx below 14 gets
            // the lowest joker bit held.
            if (count == 1 && (tileSlots[0] >> 52 & 3L) > 0L) {
                if ((tileSlots[0] >> 52 & 3L) == 3L) {
                    return -1L;
                }

                if (idx < 14) {
                    for (i = 52; i < 54; ++i) {
                        if ((tileSlots[0] >> i & 1L) > 0L) {
                            return 1L << i;
                        }
                    }
                }

                if (idx == 14 && (tileSlots[0] >> 53 & 1L) != 0L) {
                    // 1L << 53: joker bit 53 answers an idx of 14.
                    return 9007199254740992L;
                }
            }

            return -1L;
        }
    }

    private boolean tryPlayMatch(long newTiles, int leader, int offset) {
        // Stage 2 plays any find; otherwise only a non-active seat whose leader equals offset
        // plays it, and only with two groups or fewer left.
        if (stage == 2 && newTiles != -1L) {
            chosenTiles = newTiles;
            return true;
        } else if (seat != table.activeSeat && leader == offset && groupTotal <= 2 && newTiles != -1L) {
            chosenTiles = newTiles;
            return true;
        } else {
            return false;
        }
    }

    private boolean tryCallBranch(long newTiles, int leader, int offset, int flags, int lead) {
        // Stage 2 plays the find, or a bomb or table group when the leader has under two pending
        // groups; if all fail the checks below still run.
        if (stage == 2) {
            if (newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }

            if (table.players[leader].pendingGroups < 2) {
                if (tryBomb(flags)) {
                    return true;
                }

                if (tryTableGroup(lead)) {
                    return true;
                }
            }
        }

        // A non-active seat with leader equal to offset plays only with two groups or fewer; any
        // other seat plays the find, else a bomb or table group when the leader is under two
        // pending groups.
        if (seat != table.activeSeat && leader == offset) {
            if (groupTotal <= 2 && newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }
        } else {
            if (newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }

            if (table.players[leader].pendingGroups < 2) {
                if (tryBomb(flags)) {
                    return true;
                }

                if (tryTableGroup(lead)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean tryCall(long newTiles, int leader, int offset, int flags) {
        // Same shape as tryCallBranch without table lookups, and the general case accepts bombs
        // while the leader has fewer than three pending groups.
        if (table.players[leader].pendingGroups < 2 && stage == 2) {
            if (newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }

            if (tryBomb(flags)) {
                return true;
            }
        } else if (seat != table.activeSeat && leader == offset) {
            if (groupTotal <= 2 && newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }
        } else if (table.players[leader].pendingGroups < 3) {
            if (newTiles != -1L) {
                chosenTiles = newTiles;
                return true;
            }

            if (tryBomb(flags)) {
                return true;
            }
        }

        return false;
    }

    private boolean tryPick(long newTiles, int mainRank, int leader, int count) {
        // Plays the find if there is one, else a bomb or cards split from mainRank up through
        // tryBombOrSplit.
        if (newTiles != -1L) {
            chosenTiles = newTiles;
            return true;
        } else if (tryBombOrSplit(leader, 7, mainRank, count)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only when the leader is under two pending groups: a bomb, else count cards split from any
     * rank at fromRank or above.
     */
    private boolean tryBombOrSplit(int leader, int flags, int fromRank, int count) {
        if (table.players[leader].pendingGroups < 2) {
            if (tryBomb(flags)) {
                return true;
            } else {
                // End rank 14 lets the search reach the joker nibble at 13; fromRank 14 with a
                // single asks for joker bit 53 (1L << 53).
                long newTiles = findTileMask(handBits, fromRank, 14, count, 0);
                if (fromRank == 14 && count == 1 && (tileSlots[0] >> 53 & 1L) > 0L) {
                    newTiles = 9007199254740992L;
                }

                if (newTiles != -1L) {
                    chosenTiles = newTiles;
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private boolean answerSingle(int mainRank, int leader, int offset) {
        // Candidates come from singles, top rank and jokers only, so pairs and runs stay whole;
        // the find starts at mainRank.
        long newTiles = findGroupAfter(tileSlots[5] + tileSlots[1] + tileSlots[0], mainRank, 1, 0);
        long index = 0L;
        // Stage 2 ignores seat roles and plays or bombs through tryPick.
        if (stage == 2) {
            return !tryPick(newTiles, mainRank, leader, 1) ? false : true;
        } else {
            // The remaining cases split by the leader's position relative to the active seat, then
            // by this seat's position.
            if (leader == table.activeSeat) {
                if (seat == (leader + 1) % 3) {
                    // In stage 4 the highest candidate is taken instead of the lowest.
                    if (stage == 4) {
                        newTiles = findGroupAfter(tileSlots[5] + tileSlots[1] + tileSlots[0], mainRank, 1, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 1)) {
                        return true;
                    }
                }

                if (seat == (leader + 2) % 3) {
                    // The seat two after an active leader prefers a single of rank 7 or more and
                    // at least mainRank; e.g. mainRank 3 looks from 7 up, mainRank 9 from 9 up.
                    index = findTileMask(tileSlots[5], mainRank > 7 ? mainRank : 7, 12, 1, 0);
                    if (stage != 3) {
                        if (index != -1L) {
                            chosenTiles = index;
                            return true;
                        }

                        // Next comes the highest single at mainRank or above, then the general
                        // find.
                        index = findTileMask(tileSlots[5], mainRank, 12, 1, 1);
                        if (index != -1L) {
                            chosenTiles = index;
                            return true;
                        }

                        if (newTiles != -1L) {
                            chosenTiles = newTiles;
                            return true;
                        }
                    } else {
                        // Stage 3 plays only the general find.
                        if (newTiles != -1L) {
                            chosenTiles = newTiles;
                            return true;
                        }

                        return false;
                    }
                }
            }

            if (leader == (table.activeSeat + 1) % 3) {
                if (seat == table.activeSeat) {
                    if (stage == 4) {
                        newTiles = findGroupAfter(tileSlots[5] + tileSlots[1] + tileSlots[0], mainRank, 1, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 1)) {
                        return true;
                    }
                }

                if (seat == (table.activeSeat + 2) % 3) {
                    if (tryPlayMatch(newTiles, leader, offset)) {
                        return true;
                    }

                    // activeTop holds the active seat's highest single rank, and this seat tries to
                    // top it.
                    int activeTop = levelOf(6, table.players[table.activeSeat].tileSlots[5]);
                    // Acts only when the active seat's top single is at least the lead's rank.
                    if (activeTop >= mainRank) {
                        if (stage != 3) {
                            // Leads the lowest single at or above that top single.
                            index = findTileMask(tileSlots[5], activeTop, 12, 1, 0);
                            if (index != -1L) {
                                chosenTiles = index;
                                return true;
                            }

                            // With mainRank under 8 the floor works out to 7, so this is the
                            // highest single from rank 7 up.
                            if (mainRank < 8) {
                                index = findTileMask(tileSlots[5], mainRank > 7 ? mainRank : 7, 12, 1, 1);
                                if (index != -1L) {
                                    chosenTiles = index;
                                    return true;
                                }
                            }
                        } else {
                            index = findTileMask(tileSlots[5], mainRank, 12, 1, 0);
                            if (index != -1L) {
                                chosenTiles = index;
                                return true;
                            }

                            return false;
                        }
                    }
                }
            }

            // Against a lead from the seat two after the active one, the active seat tries to beat
            // it and the seat after the active one plays only through tryPlayMatch.
            if (leader == (table.activeSeat + 2) % 3) {
                if (seat == table.activeSeat) {
                    if (stage == 4) {
                        newTiles = findGroupAfter(tileSlots[5] + tileSlots[1] + tileSlots[0], mainRank, 1, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 1)) {
                        return true;
                    }
                }

                if (seat == (table.activeSeat + 1) % 3 && tryPlayMatch(newTiles, leader, offset)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Pair-lead counterpart of answerSingle. w holds pairs and pair runs, so two cards may be
     * split from a pair run.
     */
    private boolean answerPair(int mainRank, int leader, int offset) {
        long w = tileSlots[4] + tileSlots[9] + tileSlots[10] + tileSlots[11];
        // The find takes two cards at mainRank or above from pairs, pair runs and the top rank;
        // with count 2 findGroupAfter never falls back to jokers.
        long newTiles = findGroupAfter(w + tileSlots[1], mainRank, 2, 0);
        long index;
        if (stage == 2) {
            return !tryPick(newTiles, mainRank, leader, 2) ? false : true;
        } else {
            if (leader == table.activeSeat) {
                if (seat == (leader + 1) % 3) {
                    if (stage == 4) {
                        newTiles = findGroupAfter(w + tileSlots[1], mainRank, 2, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 2)) {
                        return true;
                    }
                }

                if (seat == (leader + 2) % 3) {
                    // In stage 3 only the general find is played.
                    if (stage == 3) {
                        if (newTiles != -1L) {
                            chosenTiles = newTiles;
                            return true;
                        }

                        return false;
                    }

                    // Otherwise a pair from rank 7 up is preferred, then the highest pair from
                    // mainRank, then the general find.
                    index = findTileMask(w, mainRank > 7 ? mainRank : 7, 12, 2, 0);
                    if (index != -1L) {
                        chosenTiles = index;
                        return true;
                    }

                    index = findTileMask(w, mainRank, 12, 2, 1);
                    if (index != -1L) {
                        chosenTiles = index;
                        return true;
                    }

                    if (newTiles != -1L) {
                        chosenTiles = newTiles;
                        return true;
                    }
                }
            }

            if (leader == (table.activeSeat + 1) % 3) {
                if (seat == table.activeSeat) {
                    if (stage == 4) {
                        newTiles = findGroupAfter(w + tileSlots[1], mainRank, 2, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 2)) {
                        return true;
                    }
                }

                if (seat == (table.activeSeat + 2) % 3) {
                    if (tryPlayMatch(newTiles, leader, offset)) {
                        return true;
                    }

                    // activeTop holds the active seat's highest rank with two cards among its pairs
                    // and pair runs.
                    int activeTop = levelOf(4,
                            table.players[table.activeSeat].tileSlots[4] + table.players[table.activeSeat].tileSlots[9]
                                    + table.players[table.activeSeat].tileSlots[10]
                                    + table.players[table.activeSeat].tileSlots[11]);
                    // Acts only when the active seat's top pair rank is at least the lead's rank,
                    // then mirrors the singles case.
                    if (activeTop >= mainRank) {
                        if (stage != 3) {
                            index = findTileMask(w, activeTop, 12, 2, 0);
                            if (index != -1L) {
                                chosenTiles = index;
                                return true;
                            }

                            if (mainRank < 8) {
                                index = findTileMask(w, mainRank > 7 ? mainRank : 7, 12, 2, 1);
                                if (index != -1L) {
                                    chosenTiles = index;
                                    return true;
                                }
                            }
                        } else {
                            index = findTileMask(w, mainRank, 12, 2, 0);
                            if (index != -1L) {
                                chosenTiles = index;
                                return true;
                            }

                            return false;
                        }
                    }
                }
            }

            if (leader == (table.activeSeat + 2) % 3) {
                if (seat == table.activeSeat) {
                    if (stage == 4) {
                        newTiles = findGroupAfter(w + tileSlots[1], mainRank, 2, 1);
                    }

                    if (tryPick(newTiles, mainRank, leader, 2)) {
                        return true;
                    }
                }

                if (seat == (table.activeSeat + 1) % 3 && tryPlayMatch(newTiles, leader, offset)) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean tryWinWith(int lead) {
        // Only a one-group hand is checked; classifyHand's code is compared field by field with
        // the lead.
        if (groupTotal == 1) {
            int k = table.classifyHand(handBits);
            switch (lead & 0xf) {
                case 1:
                case 2:
                case 3:
                    // Singles, pairs and triples are beaten by the same type at a higher rank, or
                    // by a hand of type 13 or 14.
                    if ((k & 0xf) == (lead & 0xf) && (k >> 4 & 0xf) > (lead >> 4 & 0xf)) {
                        chosenTiles = handBits;
                        return true;
                    }
                    if ((k & 0xf) == 13 || (k & 0xf) == 14) {
                        chosenTiles = handBits;
                        return true;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                    // Runs must also match the lead's length.
                    if ((k & 0xf) == (lead & 0xf) && (k >> 4 & 0xf) > (lead >> 4 & 0xf)
                            && (lead >> 8 & 0xf) == (k >> 8 & 0xf)) {
                        chosenTiles = handBits;
                        return true;
                    }
                    if ((k & 0xf) == 13 || (k & 0xf) == 14) {
                        chosenTiles = handBits;
                        return true;
                    }
                    break;
                case 13:
                    // Against type 13 only a higher type 13 or a type 14 wins.
                    if ((k & 0xf) == (lead & 0xf) && (k >> 4 & 0xf) > (lead >> 4 & 0xf)) {
                        chosenTiles = handBits;
                        return true;
                    }
                    if ((k & 0xf) == 14) {
                        chosenTiles = handBits;
                        return true;
                    }
            }
        }

        return false;
    }
}
