/*
 * Keeps the state and rules of a three-seat card game: dealing, bidding, sorting out and comparing
 * plays, searching a seat's cards for plays of a given shape, and scoring. Each seat's cards are a
 * 54-bit mask where bit rankIndex*4+suit holds one of 52 ranked cards and bits 52 and 53 hold the
 * two jokers, and seat 0's hand is also kept as one byte per card in handBytes so single cards can
 * be flagged as selected. Most searches first pack each rank's nibble with normalizeNibbles so
 * findNOfAKind can match groups by card count alone. classifyHand packs a play into one int that
 * canBeat and the Seat objects use to compare plays. giveBottomCards and scoreRound need
 * activeSeat chosen first, and rocket, bomb and spring events double a shared multiplier that
 * scoreRound applies.
 */
package game;

/**
 * All per-seat arrays are indexed 0 to 2; handBytes and savedHandBytes have 20 slots, enough for
 * the 17 dealt cards plus three bottom cards.
 */
public class Table {
   /**
    * Each Seat is built with this table and its own index; seat 0 is the one whose hand is
    * mirrored in handBytes.
    */
   public Seat[] players;
   /**
    * scoreRound reads these counts to detect a spring: 0 for both other seats when activeSeat
    * wins, at most 1 for activeSeat when it loses.
    */
   public int[] playedCounts;
   /**
    * One nibble per rank: bits rankIndex*4 to rankIndex*4+3 are the four suits for rank indexes 0
    * to 12, and bits 52 and 53 are the jokers.
    */
   public long[] cardMasks;
   /**
    * 17 after construction and giveBottomCards, 20 for the seat that took the bottom cards, 0
    * after reset.
    */
   public int[] cardCounts;
   /**
    * Cards not yet dealt; after deal it holds exactly the three cards left over, which
    * giveBottomCards adds to activeSeat.
    */
   public long deckMask;
   /**
    * Starts at 2 and moves one seat on each reset; with three high cards, chooseBid lets only this
    * seat draw a bid of 0.
    */
   public int dealerSeat;
   /**
    * Cards each seat has put down in the current trick, 0 meaning none; when both other seats are
    * 0, the seat leads.
    */
   public long[] pendingMasks;
   /**
    * Bits 0-2 are the suit (4 and 5 mark the jokers), bits 3-6 the rank index plus 1 (14 and 15
    * for jokers), and bit 7 the selected flag, which makes a selected byte negative.
    */
   public byte[] handBytes;
   /**
    * Filled by backupHand; drawCard copies it back one slot at a time.
    */
   public byte[] savedHandBytes;
   /**
    * Seat that takes the bottom cards and is scored against the other two; -1 while unset, which
    * makes scoreRound return without scoring.
    */
   public int activeSeat;
   /**
    * -1 means no bid yet; after chooseBid, 0 means a pass.
    */
   public int[] bidValues;
   public int[] playCounts;
   /**
    * Each seat's change from the last scoreRound; clearBids sets these back to 0.
    */
   public int[] scoreDeltas;
   public int[] scores;
   /**
    * 1 at the start of each hand; doubled once for each rocket, bomb and spring counted.
    */
   public int multiplier;
   /**
    * Four labels set by scoreRound; index 3 stays empty unless a spring was scored.
    */
   public String[] messages;
   /**
    * Set by scoreRound in the order of messages 0 to 2: the bid, rocketCount, bombCount.
    */
   public int[] stats;
   /**
    * 1 when activeSeat won with both others at playedCounts 0, -1 when activeSeat lost after at
    * most one play, otherwise 0.
    */
   private int springFlag;
   private int bombCount;
   private int rocketCount;

   /**
    * dealerSeat starts at 2, so the first reset moves it to 0; every seat starts with 17 cards
    * counted and 100 points.
    */
   public Table() {
      this.players = new Seat[3];
      this.messages = new String[4];
      this.stats = new int[3];
      this.springFlag = 0;
      this.bombCount = 0;
      this.rocketCount = 0;
      this.cardMasks = new long[3];
      this.pendingMasks = new long[3];
      this.handBytes = new byte[20];
      this.savedHandBytes = new byte[20];
      this.bidValues = new int[3];
      this.scoreDeltas = new int[3];
      this.playCounts = new int[3];
      this.cardCounts = new int[3];
      this.scores = new int[3];
      this.playedCounts = new int[3];
      this.playCounts[2] = this.playCounts[1] = this.playCounts[0] = -1;
      // Every seat starts at 100; only scoreRound changes scores.
      this.scores[2] = this.scores[1] = this.scores[0] = 100;
      this.dealerSeat = 2;
      this.multiplier = 1;

      for(byte seat = 0; seat < 3; ++seat) {
         this.cardCounts[seat] = 17;
      }

      this.activeSeat = -1;
      this.clearMasks();
      this.clearPending();
      this.clearHand();
      this.clearSavedHand();
      this.clearBids();

      // Seats are built last, so each one gets a table whose arrays are all allocated.
      for(int seat = 0; seat < 3; ++seat) {
         this.players[seat] = new Seat(this, seat);
      }

   }

   /**
    * Clears masks, hand bytes and bids, rotates dealerSeat and zeroes the counters and stats;
    * scores carry over from hand to hand.
    */
   public void reset() {
      this.clearPending();
      this.clearMasks();
      this.clearHand();
      this.clearSavedHand();
      this.clearBids();
      this.activeSeat = -1;
      this.playCounts[2] = this.playCounts[1] = this.playCounts[0] = -1;
      // Unlike the constructor this sets counts to 0; giveBottomCards puts them back at 17 and 20.
      this.cardCounts[2] = this.cardCounts[1] = this.cardCounts[0] = 0;
      // Example: dealerSeat 2 becomes 3, then 0 after the modulo.
      ++this.dealerSeat;
      this.dealerSeat %= 3;
      this.multiplier = 1;

      for(int seat = 0; seat < 3; ++seat) {
         this.players[seat].reset();
         this.playedCounts[seat] = 0;
      }

      this.springFlag = 0;
      this.bombCount = 0;
      this.rocketCount = 0;

      for(int index = 0; index < this.stats.length; ++index) {
         this.stats[index] = 0;
      }

   }

   public void clearMasks() {
      for(byte seat = 0; seat < 3; ++seat) {
         this.cardMasks[seat] = 0L;
      }

   }

   /**
    * Also zeroes scoreDeltas, so the last round's changes go away along with the bids.
    */
   public void clearBids() {
      for(byte seat = 0; seat < 3; ++seat) {
         this.bidValues[seat] = -1;
         this.scoreDeltas[seat] = 0;
      }

   }

   public void clearPending() {
      for(byte seat = 0; seat < 3; ++seat) {
         this.pendingMasks[seat] = 0L;
      }

   }

   /**
    * Modes 2 to 5 get only the plain random deal; modes 0, 1 and 6 or higher may then trade high
    * cards between seats.
    */
   public void deal(int mode) {
      int seat = 0;
      int round = 0;
      // 2^54 - 1: bits 0 to 53 set, one bit per card.
      this.deckMask = 18014398509481983L;

      // Deal 17 cards to each seat; the bits left in deckMask are the bottom cards
      while(round < 17) {
         int card = GameCanvas.getRandomNumber(0, 53);
         // A card that was already dealt is drawn again; the seat moves on only when a new card is
         // taken, so after 17 rounds 51 cards are out and 3 remain.
         if (((this.deckMask >> card) & 1L) > 0L) {
            this.deckMask &= ~(1L << card);
            this.setCardBit(seat, card);
            if (++seat == 3) {
               seat = 0;
               ++round;
            }
         }
      }

      // Modes 0 and 1 may swap high cards of seats 1 and 2 for low cards of seat 0
      if (mode == 0 || mode == 1) {
         for(int from = 1; from < 3; ++from) {
            // Each of seats 1 and 2 is tested on its own; mode 1 needs a draw of at least 8 and
            // moves only bits 52 and 53, while mode 0 needs 6 and moves bits 48 to 53.
            if (GameCanvas.getRandomNumber(0, 9) >= (mode == 0 ? 6 : 8)) {
               for(int high = mode == 1 ? 52 : 48; high < 54; ++high) {
                  if (((this.cardMasks[from] >> high) & 1L) > 0L) {
                     int to = 0;

                     int low;
                     // Redraws until the bit is a card seat 0 holds below bit 48; seat 0 keeps 17
                     // cards and only six cards lie at bit 48 or above, so at least 11 qualify and
                     // the loop ends.
                     for(low = GameCanvas.getRandomNumber(0, 47); ((this.cardMasks[to] >> low) & 1L) == 0L; low = GameCanvas.getRandomNumber(0, 47)) {
                     }

                     // Both bits are known to be set in their masks, so subtracting clears them
                     // and the ORs hand each card to the other seat; each seat still holds 17
                     // cards.
                     this.cardMasks[to] -= 1L << low;
                     this.cardMasks[from] -= 1L << high;
                     this.cardMasks[to] |= 1L << high;
                     this.cardMasks[from] |= 1L << low;
                  }
               }
            }
         }
      }

      if (mode < 6) {
         return;
      }

      // Modes from 6 on may swap high cards of seat 0 for low cards of another seat
      for(int from = 0; from < 1; ++from) {
         // Mode 6 needs a draw of at least 8 and moves only the jokers; higher modes need 6 and
         // move bits 48 to 53.
         if (GameCanvas.getRandomNumber(0, 10) >= (mode == 6 ? 8 : 6)) {
            for(int high = (mode == 6 ? 52 : 48); high < 54; ++high) {
               if (((this.cardMasks[from] >> high) & 1L) > 0L) {
                  // Each high card goes to seat 1 or 2, chosen at random, in trade for one of that
                  // seat's cards below bit 48.
                  int to = GameCanvas.getRandomNumber(1, 2);

                  int low;
                  for(low = GameCanvas.getRandomNumber(0, 47); ((this.cardMasks[to] >> low) & 1L) == 0L; low = GameCanvas.getRandomNumber(0, 47)) {
                  }

                  this.cardMasks[to] -= 1L << low;
                  this.cardMasks[from] -= 1L << high;
                  this.cardMasks[to] |= 1L << high;
                  this.cardMasks[from] |= 1L << low;
               }
            }
         }
      }
   }

   private void setCardBit(int seat, int card) {
      this.cardMasks[seat] |= 1L << card;
   }

   /**
    * Copies one randomly chosen empty slot among the first 17 back from savedHandBytes, doing
    * nothing once seat 0 counts 17. At least one of slots 0 to 16 must be zero or the loop never
    * ends, and cardCounts is not changed here.
    */
   public void drawCard() {
      if (this.cardCounts[0] >= 17) {
         return;
      }

      int slot;
      do {
         slot = GameCanvas.getRandomNumber(0, 16);
      } while(this.handBytes[slot] != 0);

      this.handBytes[slot] = this.savedHandBytes[slot];
   }

   /**
    * Scans from the top bit down, so slot 0 gets the highest card and the slots come out in
    * descending order. Example: bit 13 (rank index 3, suit 1) becomes 1 | (4 << 3) = 33.
    */
   public void encodeHand() {
      this.clearHand();
      int slot = 0;

      for(int bit = 54; bit >= 0; --bit) {
         if (((this.cardMasks[0] >> bit) & 1L) > 0L) {
            if (bit == 52) {
               // 116 is rank field 14 with suit 4; 125 below is rank field 15 with suit 5.
               this.handBytes[slot] |= 116;
               ++slot;
            } else if (bit == 53) {
               this.handBytes[slot] |= 125;
               ++slot;
            } else {
               // low bits hold the suit, bits 3..6 the rank
               this.handBytes[slot] |= bit & 3;
               this.handBytes[slot] |= (bit / 4 + 1) << 3;
               ++slot;
            }
         }
      }

   }

   /**
    * Undoes encodeHand for the selected slots only, building the selection into pendingMasks[0].
    */
   public void decodeHand() {
      this.pendingMasks[0] = 0L;

      for(int slot = 0; slot < 20; ++slot) {
         // a set high bit marks a selected card
         if (this.handBytes[slot] < 0) {
            if ((this.handBytes[slot] & 7) == 4) {
               // Suit field 4 maps back to bit 52 and 5 to bit 53.
               this.pendingMasks[0] |= 4503599627370496L;
            } else if ((this.handBytes[slot] & 7) == 5) {
               this.pendingMasks[0] |= 9007199254740992L;
            } else {
               // Example: byte -95 (0xA1, selected) has rank field 4 and suit 1, giving bit (4 -
               // 1) * 4 + 1 = 13.
               this.pendingMasks[0] |= 1L << (((this.handBytes[slot] >> 3) & 15) - 1) * 4 + (this.handBytes[slot] & 3);
            }
         }
      }

   }

   /**
    * Asks seat 0's Seat for a hint. It leads, clearing every pending mask, when seats 1 and 2 have
    * nothing pending, and otherwise answers seat 2's pending play, or seat 1's when seat 2's is 0.
    * chosenTiles is read before load is called, and that mask is returned.
    */
   public long findSuggestion() {
      int seat = 0;
      if (this.pendingMasks[(seat + 2) % 3] <= 0L && this.pendingMasks[(seat + 1) % 3] <= 0L) {
         this.clearPending();
         this.players[seat].decide(-1, -1);
      } else {
         int prevSeat = (seat + 2) % 3;
         long prevMask = this.pendingMasks[prevSeat];
         if (prevMask == 0L) {
            prevSeat = (seat + 1) % 3;
            prevMask = this.pendingMasks[prevSeat];
         }

         this.players[seat].decide(this.classifyHand(prevMask), prevSeat);
      }

      long chosen = this.players[seat].chosenTiles;
      this.players[seat].load();
      return chosen;
   }

   /**
    * Sets the selected flag on each filled slot whose card is in mask, mapping bytes to bits as
    * decodeHand does; slots outside mask keep whatever flag they had.
    */
   public void markMatching(long mask) {
      for(int slot = 0; slot < 20; ++slot) {
         if (this.handBytes[slot] != 0) {
            int bit;
            if ((this.handBytes[slot] & 7) == 4) {
               bit = 52;
            } else if ((this.handBytes[slot] & 7) == 5) {
               bit = 53;
            } else {
               bit = (((this.handBytes[slot] >> 3) & 15) - 1) * 4 + (this.handBytes[slot] & 3);
            }

            if (((mask >> bit) & 1L) > 0L) {
               this.handBytes[slot] = this.setHighBit(this.handBytes[slot]);
            }
         }
      }

   }

   /**
    * Action 0 calls analyze and action 2 calls evaluate; any other value has the seat decide
    * against the pending play, picking the earlier seat as findSuggestion does, and then doubles
    * the multiplier for a rocket or bomb in the chosen cards.
    */
   public void playAction(byte seat, int action) {
      if (action == 0) {
         this.players[seat].analyze();
      } else if (action == 2) {
         this.players[seat].evaluate();
      } else {
         // (seat + 2) % 3 is the seat before this one and (seat + 1) % 3 the one after; for seat 1
         // these are seats 0 and 2.
         if (this.pendingMasks[(seat + 2) % 3] <= 0L && this.pendingMasks[(seat + 1) % 3] <= 0L) {
            this.clearPending();
            this.players[seat].decide(-1, -1);
         } else {
            int prevSeat = (seat + 2) % 3;
            long prevMask = this.pendingMasks[prevSeat];
            if (prevMask == 0L) {
               prevSeat = (seat + 1) % 3;
               prevMask = this.pendingMasks[prevSeat];
            }

            this.players[seat].decide(this.classifyHand(prevMask), prevSeat);
         }

         if (this.players[seat].chosenTiles != 0L) {
            // The constant is bits 52 and 53 together, both jokers.
            if (this.players[seat].chosenTiles == 13510798882111488L) {
               ++this.rocketCount;
               this.multiplier *= 2;
            }

            // Four cards count as a bomb only if one rank's nibble is 15, meaning all four suits;
            // the break doubles the multiplier at most once.
            if (Seat.countTiles(this.players[seat].chosenTiles) == 4) {
               for(byte rank = 0; rank < 13; ++rank) {
                  if (((this.players[seat].chosenTiles >> (rank << 2)) & 15L) == 15L) {
                     ++this.bombCount;
                     this.multiplier *= 2;
                     break;
                  }
               }
            }
         }

      }
   }

   /**
    * Lowest card the seat holds at bit (minRank - 2) * 4 or above, jokers included, or -1.
    * Example: minRank 5 starts at bit 12, rank index 3.
    */
   public long lowestSingle(byte seat, int minRank) {
      for(int bit = (minRank - 2) * 4; bit < 54; ++bit) {
         if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
            return 1L << bit;
         }
      }

      return -1L;
   }

   /**
    * Returns two real cards of the lowest pair at rank index minRank - 2 or above, or -1 when
    * there is none.
    */
   public long lowestPair(byte seat, int minRank) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      // floor is the pair pattern at rank index minRank - 3, and a found pattern must be greater,
      // so it must sit in a higher nibble. Example: minRank 5 gives floor 3 << 8, so a pair at
      // rank index 2 is rejected and one at index 3 is accepted.
      if (minRank > 2) {
         floor = 3L << (minRank - 3) * 4;
      }

      for(long found = this.findNOfAKind(2, 1, ranks); found > -1L; found = this.findNOfAKind(2, 1, ranks)) {
         if (found > floor) {
            for(int nibble = 0; nibble < 54; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  int taken = 0;
                  long result = 0L;

                  // ranks only says which rank matched; the real cards come from cardMasks, taking
                  // the two lowest suits held in that nibble.
                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
                        ++taken;
                        result |= 1L << bit;
                        if (taken == 2) {
                           return result;
                        }
                     }
                  }
                  break;
               }
            }
         }

         // Taking 3 from a packed nibble and packing it again removes that rank unless it held
         // four: 15 - 3 = 12 packs back to 3, so a four of a kind is offered as a pair once more
         // before it goes.
         ranks = this.normalizeNibbles(ranks - found);
      }

      return -1L;
   }

   /**
    * Same search as lowestPair but for three cards, with floor 7 at rank index minRank - 3;
    * returns three real cards or -1.
    */
   public long lowestTriple(byte seat, int minRank) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      if (minRank > 2) {
         floor = 7L << (minRank - 3) * 4;
      }

      for(long found = this.findNOfAKind(3, 1, ranks); found > -1L; found = this.findNOfAKind(3, 1, ranks)) {
         if (found > floor) {
            for(int nibble = 0; nibble < 52; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  byte taken = 0;
                  long result = 0L;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
                        ++taken;
                        result |= 1L << bit;
                        if (taken == 3) {
                           return result;
                        }
                     }
                  }
                  break;
               }
            }
         }

         ranks = this.normalizeNibbles(ranks - found);
      }

      return -1L;
   }

   /**
    * Adds the lowest card outside the triple, which can be the fourth card of the triple's own
    * rank.
    */
   public long tripleWithSingle(byte seat, int minRank) {
      long triple = this.lowestTriple(seat, minRank);
      if (triple == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - triple;

         for(int bit = 0; bit < 54; ++bit) {
            if (((rest >> bit) & 1L) > 0L) {
               return triple | 1L << bit;
            }
         }

         return -1L;
      }
   }

   /**
    * Adds two cards from the lowest rank that still holds a pair once the triple's cards are taken
    * out.
    */
   public long tripleWithPair(byte seat, int minRank) {
      long result = this.lowestTriple(seat, minRank);
      if (result == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - result;
         long pair = this.findNOfAKind(2, 1, this.normalizeNibbles(rest));
         if (result != -1L) {
            for(int nibble = 0; nibble < 54; nibble += 4) {
               if (((pair >> nibble) & 1L) > 0L) {
                  byte taken = 0;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((rest >> bit) & 1L) > 0L) {
                        ++taken;
                        result |= 1L << bit;
                        if (taken == 2) {
                           return result;
                        }
                     }
                  }
               }
            }
         }

         return -1L;
      }
   }

   /**
    * Lowest run of length consecutive ranks, one card each, starting above rank index minRank - 3;
    * returns the lowest suit held at each rank of the run, or -1.
    */
   public long lowestSingles(byte seat, int minRank, int length) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      // floor has one bit in each of length nibbles from rank index minRank - 3. Example: minRank
      // 4 and length 5 set nibbles 1 to 5, so a run from index 1 equals floor and is rejected,
      // while a run from index 2 is accepted.
      if (minRank > 2) {
         for(int step = 0; step < length; ++step) {
            floor |= 1L << (minRank - 3 + step) * 4;
         }
      }

      for(long found = this.findNOfAKind(1, length, ranks); found > -1L; found = this.findNOfAKind(1, length, ranks)) {
         if (found > floor) {
            byte groups = 0;
            long result = 0L;

            // Only bits below 48 are read, since findNOfAKind never places a run beyond rank index
            // 11.
            for(int nibble = 0; nibble < 48; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
                        result |= 1L << bit;
                        break;
                     }
                  }

                  ++groups;
                  if (groups == length) {
                     return result;
                  }
               }
            }
         }

         // A rejected run has its lowest rank cleared from ranks, so the next run found starts
         // higher.
         for(int bit = 0; bit < 54; ++bit) {
            if (((found >> bit) & 1L) > 0L) {
               ranks &= ~(15L << bit);
               break;
            }
         }

         ranks = this.normalizeNibbles(ranks);
      }

      return -1L;
   }

   /**
    * Same as lowestSingles with two cards per rank, taking the two lowest suits held at each rank.
    */
   public long lowestPairs(byte seat, int minRank, int length) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      if (minRank > 2) {
         for(int step = 0; step < length; ++step) {
            floor |= 3L << (minRank - 3 + step) * 4;
         }
      }

      for(long found = this.findNOfAKind(2, length, ranks); found > -1L; found = this.findNOfAKind(2, length, ranks)) {
         if (found > floor) {
            byte groups = 0;
            long result = 0L;

            for(int nibble = 0; nibble < 48; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  byte taken = 0;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
                        ++taken;
                        result |= 1L << bit;
                        if (taken == 2) {
                           break;
                        }
                     }
                  }

                  ++groups;
                  if (groups == length) {
                     return result;
                  }
               }
            }
         }

         for(int bit = 0; bit < 54; ++bit) {
            if (((found >> bit) & 1L) > 0L) {
               ranks &= ~(15L << bit);
               break;
            }
         }

         ranks = this.normalizeNibbles(ranks);
      }

      return -1L;
   }

   /**
    * Same as lowestSingles with three cards per rank.
    */
   public long lowestTriples(byte seat, int minRank, int length) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      if (minRank > 2) {
         for(int step = 0; step < length; ++step) {
            floor |= 7L << (minRank - 3 + step) * 4;
         }
      }

      for(long found = this.findNOfAKind(3, length, ranks); found > -1L; found = this.findNOfAKind(3, length, ranks)) {
         if (found > floor) {
            byte groups = 0;
            long result = 0L;

            for(int nibble = 0; nibble < 48; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  byte taken = 0;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((this.cardMasks[seat] >> bit) & 1L) > 0L) {
                        ++taken;
                        result |= 1L << bit;
                        if (taken == 3) {
                           break;
                        }
                     }
                  }

                  ++groups;
                  if (groups == length) {
                     return result;
                  }
               }
            }
         }

         for(int bit = 0; bit < 54; ++bit) {
            if (((found >> bit) & 1L) > 0L) {
               ranks &= ~(15L << bit);
               break;
            }
         }

         ranks = this.normalizeNibbles(ranks);
      }

      return -1L;
   }

   /**
    * Adds length single cards to the triple run, lowest bits first, from the cards it leaves; -1
    * if too few remain.
    */
   public long tripleWithSingles(byte seat, int minRank, int length) {
      long result = this.lowestTriples(seat, minRank, length);
      if (result == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - result;
         byte added = 0;

         for(int bit = 0; bit < 54; ++bit) {
            if (((rest >> bit) & 1L) > 0L) {
               ++added;
               result |= 1L << bit;
               if (added == length) {
                  return result;
               }
            }
         }

         return -1L;
      }
   }

   /**
    * Adds length pairs to the triple run, each from the lowest rank still holding two cards; rest
    * is worked out again after each pair, so a pair already used is never taken twice.
    */
   public long tripleWithPairs(byte seat, int minRank, int length) {
      long result = this.lowestTriples(seat, minRank, length);
      if (result == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - result;
         long pair = this.findNOfAKind(2, 1, this.normalizeNibbles(rest));
         byte pairs = 0;

         for(; pair > -1L; pair = this.findNOfAKind(2, 1, this.normalizeNibbles(rest))) {
            for(int nibble = 0; nibble < 54; ++nibble) {
               if (((pair >> nibble) & 1L) > 0L) {
                  byte taken = 0;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((rest >> bit) & 1L) > 0L) {
                        result |= 1L << bit;
                        ++taken;
                        if (taken == 2) {
                           ++pairs;
                           if (pairs == length) {
                              return result;
                           }
                           break;
                        }
                     }
                  }
                  break;
               }

               // Along with the loop's own increment this moves one rank, four bits, at a time.
               nibble += 3;
            }

            rest = this.cardMasks[seat] - result;
         }

         return -1L;
      }
   }

   /**
    * Lowest bomb above the floor plus the two lowest cards left over, or -1.
    */
   public long quadWithTwoSingles(byte seat, int minRank) {
      long result = this.bomb(seat, minRank);
      if (result == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - result;
         byte added = 0;

         for(int bit = 0; bit < 54; ++bit) {
            if (((rest >> bit) & 1L) > 0L) {
               ++added;
               result |= 1L << bit;
               if (added == 2) {
                  return result;
               }
            }
         }

         return -1L;
      }
   }

   /**
    * Lowest bomb above the floor plus two pairs taken as in tripleWithPairs, or -1.
    */
   public long quadWithTwoPairs(byte seat, int minRank) {
      long result = this.bomb(seat, minRank);
      if (result == -1L) {
         return -1L;
      } else {
         long rest = this.cardMasks[seat] - result;
         long pair = this.findNOfAKind(2, 1, this.normalizeNibbles(rest));
         byte pairs = 0;

         for(; pair > -1L; pair = this.findNOfAKind(2, 1, this.normalizeNibbles(rest))) {
            for(int nibble = 0; nibble < 54; ++nibble) {
               if (((pair >> nibble) & 1L) > 0L) {
                  byte taken = 0;

                  for(int bit = nibble; bit < nibble + 4; ++bit) {
                     if (((rest >> bit) & 1L) > 0L) {
                        result |= 1L << bit;
                        ++taken;
                        if (taken == 2) {
                           ++pairs;
                           if (pairs == 2) {
                              return result;
                           }
                           break;
                        }
                     }
                  }
                  break;
               }

               nibble += 3;
            }

            rest = this.cardMasks[seat] - result;
         }

         return -1L;
      }
   }

   /**
    * Lowest four of a kind above rank index minRank - 3; all four suits are held, so 15 << nibble
    * is already the real cards. Example: minRank 3 gives floor 15, so rank index 0 is skipped.
    */
   public long bomb(byte seat, int minRank) {
      long ranks = this.normalizeNibbles(this.cardMasks[seat]);
      long floor = 0L;
      if (minRank > 2) {
         floor = 15L << (minRank - 3) * 4;
      }

      for(long found = this.findNOfAKind(4, 1, ranks); found > -1L; found = this.findNOfAKind(4, 1, ranks)) {
         if (found > floor) {
            for(int nibble = 0; nibble < 54; nibble += 4) {
               if (((found >> nibble) & 1L) > 0L) {
                  return 15L << nibble;
               }
            }
         }

         ranks = this.normalizeNibbles(ranks - found);
      }

      return -1L;
   }

   /**
    * Both jokers, bits 52 and 53, if the seat holds them, otherwise -1.
    */
   public long rocketMask(byte seat) {
      return ((this.cardMasks[seat] >> 52) & 3L) == 3L ? 13510798882111488L : -1L;
   }

   /**
    * Moves the filled bytes among seat 0's first cardCounts[0] slots down over the empty ones,
    * keeping their order, and stops once only empty slots follow. Example, four slots [A, 0, 0,
    * B]: slot 1 takes B, then slot 2 finds nothing after it and the method returns with [A, B, 0,
    * 0].
    */
   public void compactHand() {
      for(int slot = 0; slot < this.cardCounts[0]; ++slot) {
         if (this.handBytes[slot] == 0) {
            for(int next = slot + 1; next < this.cardCounts[0]; ++next) {
               if (this.handBytes[next] != 0) {
                  this.handBytes[slot] = this.handBytes[next];
                  this.handBytes[next] = 0;
                  break;
               }

               if (next == this.cardCounts[0] - 1) {
                  return;
               }
            }
         }
      }

   }

   /**
    * Judges seat 0's selection in pendingMasks[0] and, when it may be played, counts any rocket or
    * bomb in it and doubles the multiplier. With nothing pending from seats 1 and 2, any valid
    * shape may lead; otherwise it is compared with seat 2's pending play, or seat 1's when seat
    * 2's is 0.
    */
   public boolean canBeat() {
      int leadType;
      long prevMask;
      if (this.pendingMasks[2] <= 0L && this.pendingMasks[1] <= 0L) {
         leadType = this.classifyHand(this.pendingMasks[0]);
         if (leadType > 0) {
            byte kind = (byte)(leadType & 15);
            // In classifyHand's packing, kind 14 is the rocket and kind 13 the bomb.
            if (kind == 14 || kind == 13) {
               if (kind == 14) {
                  ++this.rocketCount;
               } else {
                  ++this.bombCount;
               }

               this.multiplier *= 2;
            }

            return true;
         } else {
            return false;
         }
      } else {
         prevMask = this.pendingMasks[2];
         if (prevMask == 0L) {
            prevMask = this.pendingMasks[1];
         }

         int prevType = this.classifyHand(prevMask);
         int ownType = this.classifyHand(this.pendingMasks[0]);
         // A rocket beats anything and nothing beats a rocket; a bomb beats any play whose kind is
         // below 13, or a bomb of lower rank.
         if ((ownType & 15) == 14) {
            ++this.rocketCount;
            this.multiplier *= 2;
            return true;
         } else if ((prevType & 15) == 14) {
            return false;
         } else if ((ownType & 15) == 13) {
            if ((prevType & 15) < 13) {
               ++this.bombCount;
               this.multiplier *= 2;
               return true;
            } else if (((ownType >> 4) & 15) > ((prevType >> 4) & 15)) {
               ++this.bombCount;
               this.multiplier *= 2;
               return true;
            } else {
               return false;
            }
         } else if ((prevType & 15) == (ownType & 15) && ((ownType >> 8) & 15) == ((prevType >> 8) & 15) && ((ownType >> 4) & 15) > ((prevType >> 4) & 15)) {
            return true;
         } else {
            return false;
         }
      }
   }

   // Returns (length << 8) | (rank << 4) | kind, or -1 if the cards form no valid play
   public int classifyHand(long mask) {
      // Length stays 0 for shapes that are not runs; the rank field is rank index plus 1, with 14
      // and 15 for the jokers.
      long group = 0L;
      long quad = 0L;
      // Packing first lets findNOfAKind test card counts per rank, whatever the suits.
      mask = this.normalizeNibbles(mask);
      byte count = this.countBits(mask);
      byte[] kinds = new byte[8];

      for(byte slot = 0; slot < 8; ++slot) {
         kinds[slot] = 0;
      }

      // Up to four cards are settled here: single (kind 1), rocket (14, rank 0) or pair (2),
      // triple (3), and for four cards a bomb (13) or a triple with one card (4), ranked by the
      // triple.
      switch (count) {
         case 0:
            return -1;
         case 1:
            return this.encodeRank(mask, 1);
         case 2:
            if (((mask >> 52) & 3L) == 3L) {
               return 14;
            }

            group = this.findNOfAKind(2, 1, mask);
            if (group == -1L) {
               return -1;
            } else {
               return this.encodeRank(group, 2);
            }
         case 3:
            group = this.findNOfAKind(3, 1, mask);
            if (group == -1L) {
               return -1;
            }

            return this.encodeRank(group, 3);
         case 4:
            group = this.findNOfAKind(3, 1, mask);
            if (group == -1L) {
               return -1;
            }

            quad = this.findNOfAKind(4, 1, mask);
            if (quad == -1L) {
               return this.encodeRank(group, 4);
            }

            return this.encodeRank(quad, 13);
         // From five cards on, kinds lists shapes to try in order, and the first match wins: 5
         // triple with pair, 6 single run, 7 pair run, 8 triple run, 9 triple run with singles, 10
         // triple run with pairs, 11 four with two singles, 12 four with two pairs. Counts with no
         // case, such as 13, give -1.
         case 5:
            kinds[0] = 5;
            kinds[1] = 6;
            break;
         case 6:
            kinds[0] = 6;
            kinds[1] = 7;
            kinds[2] = 8;
            kinds[3] = 11;
            break;
         case 7:
            kinds[0] = 6;
            break;
         case 8:
            kinds[0] = 6;
            kinds[1] = 7;
            kinds[2] = 9;
            kinds[3] = 12;
            break;
         case 9:
            kinds[0] = 6;
            kinds[1] = 8;
            break;
         case 10:
            kinds[0] = 6;
            kinds[1] = 7;
            kinds[2] = 10;
            break;
         case 11:
            kinds[0] = 6;
            break;
         case 12:
            kinds[0] = 6;
            kinds[1] = 7;
            kinds[2] = 8;
            kinds[3] = 9;
            break;
         case 14:
            kinds[0] = 7;
            break;
         case 15:
            kinds[0] = 8;
            kinds[1] = 10;
            break;
         case 16:
            kinds[0] = 7;
            kinds[1] = 9;
            break;
         case 18:
            kinds[0] = 7;
            kinds[1] = 8;
            break;
         case 20:
            kinds[0] = 7;
            kinds[1] = 9;
            kinds[2] = 10;
            break;
         default:
            break;
      }

      // Example: eight cards 33 44 55 66 fail kind 6 and then match kind 7 as a run of four pairs.
      for(byte slot = 0; slot < 8 && kinds[slot] != 0; ++slot) {
         int type = this.encodeByType(mask, kinds[slot]);
         if (type != -1) {
            return type;
         }
      }

      return -1;
   }

   private int encodeByType(long mask, int kind) {
      switch(kind) {
      case 5:
         return this.encodeTriplePair(mask);
      case 6:
         return this.encodeSingleChain(mask);
      case 7:
         return this.encodePairChain(mask);
      case 8:
         return this.encodeTripleChain(mask);
      case 9:
         return this.encodeTripleChainSingles(mask);
      case 10:
         return this.encodeTripleChainPairs(mask);
      case 11:
         return this.encodeQuadTwoSingles(mask);
      case 12:
         return this.encodeQuadTwoPairs(mask);
      default:
         return 1;
      }
   }

   /**
    * The cards left after the triple must be exactly one pair; ranked by the triple.
    */
   private int encodeTriplePair(long mask) {
      long triple = this.findNOfAKind(3, 1, mask);
      if (triple == -1L) {
         return -1;
      } else {
         mask = this.normalizeNibbles(mask - triple);
         long pair = this.findNOfAKind(2, 1, mask);
         if (pair == -1L) {
            return -1;
         } else {
            return mask - pair == 0L ? this.encodeRank(triple, 5) : -1;
         }
      }
   }

   /**
    * Longer runs are tried first, so if the first run found leaves cards over, no run can cover
    * them all. Example: ranks index 2 to 6 give (5 << 8) | (3 << 4) | 6 = 1334.
    */
   private int encodeSingleChain(long mask) {
      long found = 0L;

      for(int length = 12; length >= 5; --length) {
         found = this.findNOfAKind(1, length, mask);
         if (found != -1L) {
            if (mask - found == 0L) {
               return length << 8 | this.encodeRank(found, 6);
            } else {
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Pair runs of 10 down to 3 ranks, under the same rule as encodeSingleChain.
    */
   private int encodePairChain(long mask) {
      long found = 0L;

      for(int length = 10; length >= 3; --length) {
         found = this.findNOfAKind(2, length, mask);
         if (found != -1L) {
            if (mask - found == 0L) {
               return length << 8 | this.encodeRank(found, 7);
            } else {
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Triple runs of 6 down to 2 ranks, which must use every card.
    */
   private int encodeTripleChain(long mask) {
      long found = 0L;

      for(int length = 6; length >= 2; --length) {
         found = this.findNOfAKind(3, length, mask);
         if (found != -1L) {
            if (mask - found == 0L) {
               return length << 8 | this.encodeRank(found, 8);
            } else {
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Triple run of 5 down to 2 ranks plus exactly as many other cards as there are triples.
    * Example: 333444 with a 5 and a 9 gives length 2, kind 9.
    */
   private int encodeTripleChainSingles(long mask) {
      long found = 0L;

      for(int length = 5; length >= 2; --length) {
         found = this.findNOfAKind(3, length, mask);
         if (found != -1L) {
            if (mask - found != 0L) {
               if (this.countBits(mask - found) == length) {
                  return length << 8 | this.encodeRank(found, 9);
               }

               return -1;
            }

            return -1;
         }
      }

      return -1;
   }

   /**
    * Each pass takes out what was found last (the run first, then a pair) and finds the next pair;
    * after length passes the last pair must be all that is left. A rank of four can give two
    * pairs, since 15 - 3 packs back to 3.
    */
   private int encodeTripleChainPairs(long mask) {
      long found = 0L;

      for(int length = 4; length >= 2; --length) {
         found = this.findNOfAKind(3, length, mask);
         if (found != -1L) {
            if (mask - found != 0L) {
               long taken = found;

               for(int remaining = length; remaining >= 1; --remaining) {
                  mask = this.normalizeNibbles(mask - taken);
                  taken = this.findNOfAKind(2, 1, mask);
                  if (taken == -1L) {
                     return -1;
                  }
               }

               if (mask - taken == 0L) {
                  return length << 8 | this.encodeRank(found, 10);
               }

               return -1;
            }

            return -1;
         }
      }

      return -1;
   }

   /**
    * Four of a kind plus exactly two other cards, ranked by the four.
    */
   private int encodeQuadTwoSingles(long mask) {
      long quad = this.findNOfAKind(4, 1, mask);
      if (quad == -1L) {
         return -1;
      } else if (mask - quad != 0L) {
         return this.countBits(mask - quad) == 2 ? this.encodeRank(quad, 11) : -1;
      } else {
         return -1;
      }
   }

   /**
    * Takes out the four and then two pairs, as encodeTripleChainPairs does; nothing may be left
    * after the second pair.
    */
   private int encodeQuadTwoPairs(long mask) {
      long quad = this.findNOfAKind(4, 1, mask);
      if (quad == -1L) {
         return -1;
      } else if (mask - quad != 0L) {
         long taken = quad;

         for(byte step = 0; step < 2; ++step) {
            mask = this.normalizeNibbles(mask - taken);
            taken = this.findNOfAKind(2, 1, mask);
            if (taken == -1L) {
               return -1;
            }
         }

         if (mask - taken == 0L) {
            return this.encodeRank(quad, 12);
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // Packs the rank of the lowest set card with the given kind
   private int encodeRank(long mask, int kind) {
      // Example: a pair at rank index 3 (bits 12 and 13) gives ((3 + 1) << 4) | 2 = 66; joker bits
      // give 224 or 240 (rank 14 or 15), and an empty mask gives -1.
      for(byte bit = 0; bit < 52; ++bit) {
         if (((mask >> bit) & 1L) > 0L) {
            return (bit / 4 + 1 << 4) | kind;
         }
      }

      if (((mask >> 52) & 1L) > 0L) {
         return 224 | kind;
      } else {
         return ((mask >> 53) & 1L) > 0L ? 240 | kind : -1;
      }
   }

   // Finds the lowest run of `length` consecutive ranks with at least `width` cards each
   private long findNOfAKind(int width, int length, long mask) {
      // mask must be packed by normalizeNibbles, since the pattern only tests the low bits of each
      // nibble.
      long pattern = 0L;
      byte nibbleBits = 0;
      int positions = 14;

      byte step;
      // Example: width 2 and length 3 give nibbleBits 3 and pattern 0x333, which then slides up
      // four bits at a time.
      for(step = 0; step < width; ++step) {
         nibbleBits = (byte)((nibbleBits << 1) | 1);
      }

      for(step = 0; step < length; ++step) {
         pattern = pattern << 4 | (nibbleBits & 255);
      }

      // A single group may sit in any of 14 nibbles, the jokers' included; a run of length L
      // starts at nibble 0 to 12 - L, so it never reaches rank index 12 or the jokers.
      if (length != 1) {
         positions = 13 - length;
      }

      for(step = 0; step < positions; ++step) {
         if ((pattern & mask) == pattern) {
            return pattern;
         }

         pattern <<= 4;
      }

      return -1L;
   }

   /**
    * Counts bits 0 to 53 one at a time; higher bits are ignored.
    */
   public byte countBits(long mask) {
      byte count = 0;

      for(int bit = 0; bit < 54; ++bit) {
         if (((mask >> bit) & 1L) > 0L) {
            ++count;
         }
      }

      return count;
   }

   // Moves the cards of each rank to the low bits of its nibble
   private long normalizeNibbles(long mask) {
      // Each of the 13 rank nibbles becomes 1, 3, 7 or 15 for one to four cards, e.g. suits 1 and
      // 3 (1010) become 0011; bits 52 and 53 are left as they are.
      for(byte rank = 0; rank < 13; ++rank) {
         long packed = 0L;
         byte nibble = (byte)((mask >> rank * 4) & 15L);

         switch(nibble) {
         case 1:
         case 2:
         case 4:
         case 8:
            packed = 1L;
            break;
         case 3:
         case 5:
         case 6:
         case 9:
         case 10:
         case 12:
            packed = 3L;
            break;
         case 7:
         case 11:
         case 13:
         case 14:
            packed |= 7L;
            break;
         case 15:
            packed |= 15L;
         }

         mask = mask & ~(15L << (rank * 4)) | packed << (rank * 4);
      }

      return mask;
   }

   /**
    * -129 has every bit set except bit 7, so this clears the selected flag.
    */
   public byte deselectCard(byte value) {
      return (byte)(value & -129);
   }

   /**
    * -128 as a byte has only bit 7 set.
    */
   public byte setHighBit(byte value) {
      return (byte)(value | -128);
   }

   /**
    * Leaves handBytes empty and its old contents in savedHandBytes, for drawCard to copy back.
    */
   public void backupHand() {
      for(int slot = 0; slot < 20; ++slot) {
         this.savedHandBytes[slot] = this.handBytes[slot];
         this.handBytes[slot] = 0;
      }

   }

   private void clearHand() {
      for(int slot = 0; slot < 20; ++slot) {
         this.handBytes[slot] = 0;
      }

   }

   private void clearSavedHand() {
      for(int slot = 0; slot < 20; ++slot) {
         this.savedHandBytes[slot] = 0;
      }

   }

   /**
    * activeSeat must be 0, 1 or 2. Adding deckMask acts as an OR because deal removed each dealt
    * card from it; that seat's count becomes 20 and the others 17, and seat 0's bytes are built
    * again when it is the taker.
    */
   public void giveBottomCards() {
      for(int seat = 0; seat < 3; ++seat) {
         this.cardCounts[seat] = 17;
      }

      this.cardMasks[this.activeSeat] += this.deckMask;
      if (this.activeSeat == 0) {
         this.clearHand();
         this.encodeHand();
         this.cardCounts[0] = 20;
      } else {
         this.cardCounts[this.activeSeat] = 20;
      }

   }

   /**
    * 0 to 3 for ranked cards, 4 or 5 for the jokers.
    */
   public int getSuit(byte value) {
      return value & 7;
   }

   /**
    * Rank index plus 1, or 14 and 15 for the jokers; the mask removes the sign bits that the shift
    * of a selected byte brings in.
    */
   public int getCardNumber(byte value) {
      return (value >> 3) & 15;
   }

   /**
    * Highest bid of the two other seats, or -1 if neither has bid.
    */
   private int highestBidBefore(int seat) {
      int highest = -1;

      for(int offset = 1; offset < 3; ++offset) {
         if (this.bidValues[(seat - offset + 3) % 3] > highest) {
            highest = this.bidValues[(seat - offset + 3) % 3];
         }
      }

      return highest;
   }

   /**
    * The bid depends on the count Seat.countBits gives over bits 48 to 54 of the seat's cards plus
    * the bottom cards: 0 passes, 1 or 2 draw a bid between 0 and that count, 3 draws between 1 and
    * 2 (0 and 2 for the dealer), and 4 to 6 bid 3 unless another seat already bid 3.
    */
   public void chooseBid(int seat) {
      switch (Seat.countBits(this.cardMasks[seat] + this.deckMask, 48, 54)) {
         case 0:
            this.bidValues[seat] = 0;
            break;
         case 1:
            this.bidValues[seat] = GameCanvas.getRandomNumber(0, 1);
            break;
         case 2:
            this.bidValues[seat] = GameCanvas.getRandomNumber(0, 2);
            break;
         case 3:
            this.bidValues[seat] = GameCanvas.getRandomNumber(this.dealerSeat == seat ? 0 : 1, 2);
            break;
         case 4:
         case 5:
         case 6:
            if (this.highestBidBefore(seat) == 3) {
               this.bidValues[seat] = 0;
            } else {
               this.bidValues[seat] = 3;
            }
            break;
         default:
            break;
      }

      // A bid not above the others' highest becomes 0, a pass. Example: a drawn 2 after another
      // seat bid 2 drops to 0, and a bid still at -1 also ends at 0, since the highest is never
      // below -1.
      if (this.bidValues[seat] <= this.highestBidBefore(seat)) {
         this.bidValues[seat] = 0;
      }

   }

   /**
    * Returns at once when no seat took the bottom cards; a bid of 0 is scored as 1.
    */
   public void scoreRound(int winner) {
      if (this.activeSeat == -1) {
         return;
      }

      if (this.bidValues[this.activeSeat] == 0) {
         this.bidValues[this.activeSeat] = 1;
      }

      // A spring doubles the multiplier once before any score is settled.
      if (winner == this.activeSeat) {
         if (this.playedCounts[(this.activeSeat + 1) % 3] == 0 && this.playedCounts[(this.activeSeat + 2) % 3] == 0) {
            this.springFlag = 1;
            this.multiplier *= 2;
         }
      } else if (this.playedCounts[this.activeSeat] <= 1) {
         this.springFlag = -1;
         this.multiplier *= 2;
      }

      byte seat;
      // activeSeat's change is twice each other seat's and opposite in sign, so the three changes
      // sum to zero. Example: bid 3 with one bomb (multiplier 2) and activeSeat winning: it gains
      // 12 and each other seat loses 6.
      if (winner == this.activeSeat) {
         for(seat = 0; seat < 3; ++seat) {
            if (seat == this.activeSeat) {
               this.scores[seat] += 2 * this.bidValues[this.activeSeat] * this.multiplier;
               this.scoreDeltas[seat] = 2 * this.bidValues[this.activeSeat] * this.multiplier;
            } else {
               this.scores[seat] -= this.bidValues[this.activeSeat] * this.multiplier;
               this.scoreDeltas[seat] = 0 - this.bidValues[this.activeSeat] * this.multiplier;
            }
         }
      } else {
         for(seat = 0; seat < 3; ++seat) {
            if (seat == this.activeSeat) {
               this.scores[seat] -= 2 * this.bidValues[this.activeSeat] * this.multiplier;
               this.scoreDeltas[seat] = 0 - 2 * this.bidValues[this.activeSeat] * this.multiplier;
            } else {
               this.scores[seat] += this.bidValues[this.activeSeat] * this.multiplier;
               this.scoreDeltas[seat] = this.bidValues[this.activeSeat] * this.multiplier;
            }
         }
      }

      // Indexes 0 to 2 are fixed labels; index 3 is empty unless springFlag is set.
      this.messages[0] = "叫分";
      this.messages[1] = "火箭";
      this.messages[2] = "炸弹";
      this.messages[3] = "";
      switch(this.springFlag) {
      case -1:
         this.messages[3] = "反春";
         break;
      case 1:
         this.messages[3] = "春天";
      }

      // Same order as messages 0 to 2: the bid used for scoring, then the rocket and bomb counts.
      this.stats[0] = this.bidValues[this.activeSeat];
      this.stats[1] = this.rocketCount;
      this.stats[2] = this.bombCount;
   }
}
