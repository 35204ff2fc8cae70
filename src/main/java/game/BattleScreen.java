/*
 * Runs one round of a three-seat card game as numbered states: seat reveal, dealing, bottom cards,
 * bidding, play, combination effects, a timed pause, and the result and new-role screens. setState
 * only queues nextState, and commitStateChange makes it current and runs that state's entry
 * actions unless the entry flag was false. paint draws each state and also advances its counters,
 * keyPressed handles seat 0's input and steps the opponents' turns, and update ticks chat and
 * portrait timers. The counters timer, phase, step, subState and currentPlayer are shared by all
 * states, and Table holds the cards, bids and scores.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * The current state number, read by paint, keyPressed and update; it only changes in
     * commitStateChange.
     */
    private int state;
    /**
     * State queued by setState; -1 means nothing is queued, and commitStateChange sets it back to
     * -1 after applying it.
     */
    protected int nextState = -1;
    protected int prevState = -1;
    /**
     * Per-state animation counter that paint usually advances; state entries set it back to 0, and
     * it also counts the frames of every effect in state 15.
     */
    private int timer = 0;
    /**
     * phase is shared: it is the bid cursor 0..3 in state 5 and the frame toggle of
     * drawRocketEffect in state 15. State 15's entry zeroes it.
     */
    private int phase = 0;
    /**
     * Speed of the rocket in drawRocketEffect: it grows by 5 every second frame and is added to
     * timer each frame.
     */
    private int step = 0;
    /**
     * Seat whose turn it is, 0 being the local player whose keys are read. During the seat reveal
     * it runs up to 3, one past the last seat, as a final pause.
     */
    private int currentPlayer = 0;
    /**
     * Turn sub-step in bidding and play: 0 waits for the seat to act, 1 resolves the action on the
     * next keyPressed, and higher values count idle calls until they wrap back to 0 (at 10 in
     * bidding, at 9 in play).
     */
    private int subState = 0;
    /**
     * Counts the cards drawCardLeftHand has placed since drawHand last zeroed it.
     */
    private int cardCount = 0;
    /**
     * Index of the selected card among seat 0's non-empty hand slots; drawBorderFrame wraps it
     * into 0..cardCounts[0]-1.
     */
    private int cursor = 0;
    GameCanvas game;
    private Image bg;
    private TileSheet imgCard;
    private TileSheet imgCard2;
    private Table table;
    // Bit mask of the seat whose frame blinks while it is that player's turn.
    private int showSuggests = 0;
    /**
     * Blink phase, cycled 0..9 by drawTableAndPlayerSlots; odd values light the frame of the seat
     * set in showSuggests.
     */
    private int blinkTimer = 0;
    /**
     * Per-seat flag set when the seat has just played; drawPlayedCards then draws that play
     * shifted halfway toward playFocus for one frame and clears the flag.
     */
    private int[] prepareState = new int[3];
    /**
     * Per-seat portrait word built by setSpeaker: bits 0..7 pick the pose (1..10) or 11 for the
     * bid, bits 8..15 the number of animation rows, bits 16..23 the badge below the seat. Example:
     * 515 is pose 3 with 2 rows.
     */
    private int[] cardInfo = new int[3];
    /**
     * Per-seat paint counter of the portrait animation; drawSpeaker shows row slotTimer / 2 and
     * wraps at twice the row count.
     */
    private int[] slotTimer = new int[3];
    /**
     * Per-seat idle countdown: -1 while the portrait is 257, otherwise idleTimers counts it up to
     * 21 and restores 257.
     */
    private int[] idleTimer = new int[3];
    /**
     * Phrase index of each seat's chat bubble, -1 when the seat shows none.
     */
    private int[] msgIdx = new int[3];
    /**
     * Ticks each bubble has been on screen: tick 0 shows only the tail, tick 1 a half-size box,
     * from tick 2 the full box and text, and opponentMessageTimer clears it past 20.
     */
    private int[] msgTimer = new int[3];
    /**
     * Bid winner held while blinkBidWinner toggles activeSeat; written back to activeSeat before
     * state 12.
     */
    private int suggestedPlayer = -1;
    /**
     * Result counters: entries 0..5 hold each seat's score change and coin total in pairs, entries
     * 6..11 the values being shown, which showWinDisplay steps toward entries 0..5.
     */
    private int[] winDisplay = new int[12];
    /**
     * Card bit mask suggested by Table.findSuggestion for seat 0; 0 means the suggestion is to
     * pass.
     */
    private long suggestedCards = 0L;
    /**
     * Counts handlePlayKey calls while seat 0 is choosing; idleChatter times opponent remarks with
     * it and sayRandPhrases zeroes it.
     */
    private int opponentIdleTimer = 0;
    /**
     * Number of keyPressed calls that state 13 waits before moving on to pauseState.
     */
    private int toastTimer = 10;
    /**
     * Entry flag handed to setState when the pause ends; when false the next state's entry actions
     * are skipped.
     */
    private boolean loop = false;
    /**
     * State that follows the pause of state 13.
     */
    private int pauseState = -1;
    private int pauseTimer = 0;
    /**
     * Shake offset toggled between 0 and 1; multiplied by 3 it moves the table, played cards and
     * some effects by 3 px every other frame in state 15.
     */
    private int animY = 0;
    /**
     * Frame counter 0..11 for the rank badge animation.
     */
    private int animIndex = 0;
    /**
     * Per-seat code from Table.classifyHand for the seat's last play: bits 0..3 the type, bits
     * 4..7 a rank, bits 8..11 a length; 0 means a pass or no play yet.
     */
    private int[] comboType = new int[3];
    /**
     * Entry flag of the queued state: when false commitStateChange switches state but runs no
     * entry actions.
     */
    private boolean showSlots = true;
    /**
     * Effect picked by resolve for state 15, 1..9, or -1 for none.
     */
    private int flagTimer = -1;
    private String statsLine = "";
    private boolean[] roleIndex = new boolean[3];
    /**
     * Makes roleFrame advance only every second paint of state 16.
     */
    private int frameDelay = 0;
    private int roleFrame = 0;
    private int direction = 1;
    /**
     * Half-size of the covering squares in revealSeats, counting down from 8 by direction each
     * paint.
     */
    private int scroll = 0;
    /**
     * Horizontal spacing of cards in pixels, used for the hand, played cards and the cursor.
     */
    private int cardWidth = 16;
    /**
     * X offset of the second hand row, shared by drawHand and drawBorderFrame so the cursor lines
     * up.
     */
    private int cardStartX = 70;
    private int prevStance = 0;
    /**
     * Positions in the stripped bubbleText where the text color switches, from extractBreaks.
     */
    private int[] lineStarts;
    /**
     * Line layout of bubbleText from StringTable.wrapText; drawBubble sizes the box from its first
     * entry.
     */
    private byte[] lineColors;
    private int primaryColor = 0;
    private int secondaryColor = 255;
    private String bubbleText = "";
    private String separator = "";
    /**
     * Vertical distance between bubble text lines.
     */
    private int lineHeight = 20;

    /**
     * Table is created once and reused across rounds; images are loaded later, in initBattle.
     */
    public BattleScreen(GameCanvas game) {
        this.game = game;
        this.table = new Table();
    }

    /**
     * Clears the round counters, seat arrays and chat, then queues state 1 without committing, so
     * the new round starts when commitStateChange next runs.
     */
    public void reset() {
        this.timer = 0;
        this.phase = 0;
        this.step = 0;
        this.currentPlayer = 0;
        this.suggestedCards = 0L;
        this.subState = 0;
        this.cardCount = 0;
        this.cursor = 0;
        this.showSuggests = 0;
        this.blinkTimer = 0;
        this.prepareState = new int[3];
        this.cardInfo = new int[3];
        this.slotTimer = new int[3];
        this.idleTimer = new int[3];
        this.suggestedPlayer = -1;
        this.showSlots = true;
        this.toastTimer = 10;
        this.loop = false;
        this.pauseState = -1;
        this.pauseTimer = 0;
        this.direction = 1;
        this.scroll = 0;
        this.animY = 0;
        this.animIndex = 0;
        this.opponentIdleTimer = 0;
        for (int i = 0; i < 12; i++) {
            this.winDisplay[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            clearMessage(i);
        }
        for (int i = 0; i < 3; i++) {
            this.roleIndex[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            this.comboType[i] = 0;
            this.msgIdx[i] = -1;
            this.msgTimer[i] = 0;
        }
        for (int i = 0; i < 12; i++) {
            this.winDisplay[i] = 0;
        }
        setState(1);
    }

    /**
     * Drops the card and background images and the game's banks; initBattle loads them again on
     * the next state 1 entry, and each path into state 10 here calls this first.
     */
    public void releaseImages() {
        this.bg = null;
        this.imgCard = null;
        this.imgCard2 = null;
        this.game.releaseBanks();
    }

    /**
     * Queues state s; on becomes showSlots, which decides whether entry actions run, and force
     * commits at once instead of waiting for the next commitStateChange.
     */
    public void setState(int s, boolean on, boolean force) {
        this.showSlots = on;
        this.nextState = s;
        if (force) {
            commitStateChange();
        }
    }

    public void setState(int s) {
        setState(s, true, false);
    }

    public void setState(int s, boolean on) {
        setState(s, on, false);
    }

    /**
     * Enters pause state 13; keyPressed then counts time calls before queuing s with isLoop as its
     * entry flag. Example: setPauseState(9, 20, true) reaches the result screen after 20 calls.
     */
    private void setPauseState(int s, int time, boolean isLoop) {
        this.loop = isLoop;
        this.toastTimer = time;
        this.pauseState = s;
        setState(13);
    }

    /**
     * prevState keeps the old state, and when showSlots is false the switch is skipped, so the new
     * state keeps all counters as they are. Entry actions may queue a further state, which waits
     * for the next call unless a case commits it.
     */
    public void commitStateChange() {
        if (this.nextState < 0) {
            return;
        }
        this.prevState = this.state;
        this.state = this.nextState;
        this.nextState = -1;
        if (!this.showSlots) {
            return;
        }
        prevStateAction();
        switch (this.state) {
            case 1:
                // initBattle loads the images, deals and queues state 2.
                setAllSpeakers(-1, -1);
                initBattle();
                break;
            case 2:
                setAllSpeakers(-1, -1);
                // revealSeats shrinks scroll from 8 to 0 for each seat before moving to the next.
                this.direction = -1;
                this.scroll = 8;
                this.currentPlayer = 0;
                setSpeaker(this.currentPlayer, 257, 1);
                this.timer = 0;
                break;
            case 3:
                setAllSpeakers(257, 2);
                this.currentPlayer = 0;
                this.timer = 0;
                // phase is the bid cursor; entering state 3 sets it to 1, and nextTurn sets it to
                // 3 whenever seat 0 is to bid.
                this.phase = 1;
                break;
            case 4:
                setAllSpeakers(257, 1);
                this.timer = 0;
                break;
            case 5:
                setAllSpeakers(257, 1);
                this.timer = 0;
                // startTurn sets subState 2 and makes the dealer's frame blink; seat 0 bids at
                // once, another seat only after subState has counted to 10.
                startTurn(this.table.dealerSeat);
                break;
            case 6:
                setAllSpeakers(257, 1);
                this.timer = 0;
                break;
            case 7:
                setAllSpeakers(257, 2);
                break;
            case 9:
                // Card images are dropped for the result screen, which draws no cards.
                this.imgCard = null;
                this.imgCard2 = null;
                this.timer = 0;
                this.phase = 0;
                this.step = 0;
                // calcRankValues reads activeSeat, so it has to run before activeSeat is cleared
                // below.
                calcRankValues();
                this.table.activeSeat = -1;
                this.statsLine = this.game.statsText();
                // In mode 1 the stats line is left blank.
                if (this.game.mode == 1) {
                    this.statsLine = "";
                }
                this.game.scrollPos = 0;
                break;
            case 11:
                this.game.showToast("流局！按5重新发牌。", -1);
                break;
            case 12:
                setAllSpeakers(257, 2);
                this.showSuggests = 0;
                this.blinkTimer = 0;
                // When seat 0 won the bid, revealCards queues state 7 and the commit here enters
                // it at once, so there is no wait for a key.
                if (this.table.activeSeat == 0) {
                    revealCards();
                    commitStateChange();
                    break;
                }
                // For any other winner the bottom cards are shown and handleBottomCardsKey waits
                // for a key.
                for (int i = 0; i < 3; i++) {
                    // Every seat shows 17 cards until revealCards hands the bottom cards to the
                    // winner.
                    this.table.cardCounts[i] = 17;
                }
                break;
            case 13:
                // pauseTimer counts keyPressed calls from 0 against toastTimer.
                this.pauseTimer = 0;
                break;
            case 14:
                this.game.showDialog("确定要PASS?", true);
                break;
            case 15:
                // timer, phase and step start at 0 for every effect; drawRocketEffect's speed
                // depends on phase and step.
                this.game.bankA.clearCache();
                this.timer = 0;
                this.phase = 0;
                this.step = 0;
                // Effect 3 plays its own sound three times in drawEffect, so the general sound is
                // skipped for it.
                if (this.flagTimer != 3) {
                    this.game.cmdLose.playOnce();
                }
                break;
            case 16:
                this.game.releaseBanks();
                this.imgCard = null;
                this.imgCard2 = null;
                this.blinkTimer = 0;
                // The sound loops until keyPressed in state 16 stops all sounds.
                this.game.cmdNewRole.loop();
                for (int i = 0; i < 3; i++) {
                    setSpeaker(i, 257);
                }
                this.game.scrollPos = 0;
                this.timer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * count -1 clears the badge and state -1 the portrait, for all three seats.
     */
    private void setAllSpeakers(int state, int count) {
        for (int i = 0; i < 3; i++) {
            setSpeaker(i, state, count);
        }
    }

    // cardInfo packs the speaker state in the low 16 bits and the badge type above it.
    private void setSpeaker(int idx, int state, int count) {
        // Seats outside 0..2 are ignored, so a seat counter one past the last seat is harmless.
        // The word is cleared first; -1 for both leaves nothing drawn and the timers untouched.
        // Example: setSpeaker(i, 257, 1) stores 257 | 1 << 16 = 65793: pose 1, one row, badge 1.
        // State 257 stops the idle countdown, and any other state starts it, so idleTimers returns
        // that seat to 257 after 21 ticks.
        if (idx >= 0 && idx <= 2) {
            this.cardInfo[idx] = 0;
            if (state > -1) {
                this.cardInfo[idx] |= state & 65535;
            }
            if (count > -1) {
                this.cardInfo[idx] |= (count & 255) << 16;
            }
            if (state > -1 || count > -1) {
                this.slotTimer[idx] = 0;
                if (state == 257) {
                    this.idleTimer[idx] = -1;
                } else {
                    this.idleTimer[idx] = 0;
                }
            }
        }
    }

    /**
     * Needs bankA loaded; the two card sheets have 17x24 and 21x28 cells. The table is reset and
     * dealt for party[0], then state 2 is queued, not committed.
     */
    private void initBattle() {
        this.bg = this.game.bankA.getImage(0);
        this.imgCard = new TileSheet(this.game.bankA.getImage(3), 17, 24);
        this.imgCard2 = new TileSheet(this.game.bankA.getImage(2), 21, 28);
        this.table.cardCounts[0] = 0;
        this.table.reset();
        this.subState = 0;
        this.currentPlayer = 0;
        this.table.deal(this.game.party[0]);
        this.table.encodeHand();
        this.table.backupHand();
        setState(2, true, false);
    }

    public void prevStateAction() {
        int previous = this.prevState;
    }

    /**
     * Drawing also advances each state's counters, so animations and several state changes move at
     * the paint rate. In state 3 dealToCurrentSeat must run before cardsSliding, which advances
     * and wraps timer.
     */
    public void paint(Graphics g) {
        switch (this.state) {
            case 2:
                revealSeats(g);
                break;
            case 3:
                drawTableAndPlayerSlots(g);
                dealToCurrentSeat();
                cardsSliding(g);
                drawHand(g);
                break;
            case 4:
                spreadBottomCards(g);
                drawHand(g);
                break;
            case 5:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawBidding(g);
                break;
            case 6:
                blinkBidWinner(g);
                break;
            case 7:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawAllPlayedCards(g);
                // The cursor card and arrow are drawn after the hand so they sit on top of it.
                drawBorderFrame(g);
                drawToasts(g);
                break;
            case 9:
                showWinDisplay(g);
                break;
            case 12:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawBottomCards(g, 120, 15, true);
                break;
            case 13:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawAllPlayedCards(g);
                break;
            case 14:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawAllPlayedCards(g);
                drawBorderFrame(g);
                break;
            case 15:
                drawTableAndPlayerSlots(g);
                drawHand(g);
                drawAllPlayedCards(g);
                drawEffect(g);
                break;
            case 16:
                showRolePromotion(g);
                break;
            default:
                break;
        }
    }

    /**
     * Keys pair a negative device code with a MIDP digit: 53 is KEY_NUM5, 52 and 54 KEY_NUM4 and
     * KEY_NUM6, 50 and 56 KEY_NUM2 and KEY_NUM8, 48 KEY_NUM0. Besides input, these calls also step
     * the opponents' turns and the pause of state 13.
     */
    public void keyPressed(int keyCode) {
        switch (this.state) {
            case 3:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    // 53 is MIDP's KEY_NUM5. It skips the rest of dealing: every count jumps to 17
                    // and state 4 follows at once, so this frame's paint deals no further card.
                    case 53:
                        this.table.encodeHand();
                        for (int i = 0; i < 3; i++) {
                            this.table.cardCounts[i] = 17;
                        }
                        setState(4, true, true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                handleBidKey(keyCode);
                break;
            case 7:
                handlePlayKey(keyCode);
                break;
            case 9:
                // While the end-of-round dialog is up, a confirm key closes it; choice 0 starts
                // another round, the other choice leaves the battle.
                if (this.game.dialogShown) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            this.game.hideDialog();
                            if (this.game.dialogChoice == 0) {
                                releaseImages();
                                // State 10 has no entry case; it only becomes current before a new
                                // round or screen starts.
                                this.nextState = 10;
                                commitStateChange();
                                // reset queues state 1 after state 10 is committed, so in mode 0
                                // the new round begins on the next commit.
                                if (this.game.mode == 0) {
                                    reset();
                                } else {
                                    this.game.startGame(1);
                                }
                            } else {
                                releaseImages();
                                this.nextState = 10;
                                commitStateChange();
                                this.game.setState(this.game.mode == 0 ? 5 : 1);
                                if (this.game.mode == 0) {
                                    this.game.loadHeroes();
                                    this.game.saveProgress();
                                }
                            }
                            this.game.cmdSelect.playOnce();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // The unlock runs once: the locked entry is cleared before state 16, so
                        // later rounds skip this branch. Party 0..2 maps to index 3, any other
                        // party to party + 1.
                        if (this.game.mode == 0 && this.game.canUnlock()
                                && this.game.locked[this.game.party[0] > 2 ? this.game.party[0] + 1 : 3]) {
                            this.game.locked[this.game.party[0] > 2 ? this.game.party[0] + 1 : 3] = false;
                            setState(16);
                            return;
                        }
                        this.game.showDialog(this.game.mode == 0 ? "继续游戏" : "再试一次",
                                this.game.mode == 0 ? "保存退出" : "回主菜单", true);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                // Once the toast is done, any key except the no-key sentinel redeals through state
                // 1.
                if (this.game.toastDone && keyCode != GameCanvas2.noKey) {
                    releaseImages();
                    this.game.hideToast();
                    setState(1);
                }
                break;
            case 12:
                handleBottomCardsKey(keyCode);
                break;
            case 13:
                // Every call counts, whatever the key.
                this.pauseTimer++;
                if (this.pauseTimer >= this.toastTimer) {
                    this.pauseTimer = 0;
                    setState(this.pauseState, this.loop);
                }
                break;
            case 14:
                if (this.game.dialogShown) {
                    switch (keyCode) {
                        case -7:
                            this.game.hideDialog();
                            setState(7);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (this.game.dialogChoice == 0) {
                                // playCounts 0 records a pass, which drawPlayedCards shows as the
                                // pass image; subState 1 makes the next handlePlayKey resolve it.
                                this.table.playCounts[0] = 0;
                                this.subState++;
                                sayRandPhrases(0, getCardPhrase(7));
                            }
                            this.game.cmdSelect.playOnce();
                            this.game.hideDialog();
                            setState(7);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Stops the looping sound started on entry to state 16.
                        SoundPlayer.stopAll();
                        releaseImages();
                        this.nextState = 10;
                        commitStateChange();
                        this.game.logo = 1;
                        this.game.selectHero(this.game.party[0] > 2 ? this.game.party[0] + 1 : 3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void keyReleased(int keyCode) {
        int current = this.state;
    }

    /**
     * Only dealing and play have per-tick timers here.
     */
    public void update() {
        switch (this.state) {
            case 3:
                idleTimers();
                break;
            case 7:
                idleTimers();
                opponentMessageTimer();
                break;
            default:
                break;
        }
    }

    /**
     * A bubble is cleared on the tick its msgTimer reaches 21.
     */
    private void opponentMessageTimer() {
        for (int i = 0; i < 3; i++) {
            if (this.msgIdx[i] > -1) {
                this.msgTimer[i]++;
                if (this.msgTimer[i] > 20) {
                    clearMessage(i);
                }
            }
        }
    }

    /**
     * Portraits other than 257 go back to 257 after 21 ticks; a portrait at 257 switches to 1026
     * when a random roll above 95 comes up, which starts a new countdown.
     */
    public void idleTimers() {
        for (int i = 0; i < 3; i++) {
            if (this.idleTimer[i] != -1) {
                this.idleTimer[i]++;
                if (this.idleTimer[i] > 20) {
                    this.idleTimer[i] = 0;
                    setSpeaker(i, 257, 2);
                }
            } else if (GameCanvas.getRandomNumber(0, 100) > 95) {
                setSpeaker(i, 1026, 2);
            }
        }
    }

    /**
     * Acts once per seat cycle, when timer is 2: seat 0 also gets a real card from Table.drawCard,
     * other seats only a higher count. Seat 2 is dealt last in each round of three, so its 17th
     * card ends dealing.
     */
    private void dealToCurrentSeat() {
        if (this.timer == 2) {
            if (this.currentPlayer == 0) {
                this.table.drawCard();
            }
            this.table.cardCounts[this.currentPlayer]++;
            if (this.table.cardCounts[2] >= 17) {
                setState(4);
            }
        }
    }

    /**
     * adjustCoins gets activeSeat's score change and seat, and the result is recorded for seat 0.
     * Portraits: if seat 0 gained, seat 0's side shows 515 and the other side 519, and the other
     * way round if it lost; the two seats other than activeSeat count as one side.
     */
    private void calcRankValues() {
        int total = 0;
        int rankValue = this.table.scoreDeltas[this.table.activeSeat];
        this.game.adjustCoins(rankValue, this.table.activeSeat);
        this.game.recordResult(this.table.activeSeat == 0, this.table.scoreDeltas[0]);
        for (int i = 0; i < 3; i++) {
            this.winDisplay[i * 2] = this.table.scoreDeltas[i];
            this.winDisplay[i * 2 + 1] = this.game.partyCoins(i);
            this.winDisplay[6 + i * 2] = 0;
            this.winDisplay[6 + i * 2 + 1] = 0;
        }
        if (this.table.scoreDeltas[0] > 0) {
            this.game.cmdDoor.playOnce();
            if (this.table.activeSeat == 0) {
                setSpeaker(0, 515);
                setSpeaker(1, 519);
                setSpeaker(2, 519);
            } else {
                for (int i = 0; i < 3; i++) {
                    if (i != this.table.activeSeat) {
                        setSpeaker(i, 515);
                    } else {
                        setSpeaker(i, 519);
                    }
                }
            }
        } else {
            this.game.cmdClose.playOnce();
            if (this.table.activeSeat == 0) {
                setSpeaker(0, 519);
                setSpeaker(1, 515);
                setSpeaker(2, 515);
            } else {
                for (int i = 0; i < 3; i++) {
                    if (i != this.table.activeSeat) {
                        setSpeaker(i, 519);
                    } else {
                        setSpeaker(i, 515);
                    }
                }
            }
        }
        // The lock count only learns whether seat 0 gained.
        this.game.updateLockCount(this.table.scoreDeltas[0] > 0, this.game.party[0]);
    }

    private void handleBidKey(int keyCode) {
        // Bids: -1 means not yet bid, 0 a pass, 3 the highest. -7 bids 0, a confirm key bids the
        // cursor value.
        if (this.subState == 0) {
            if (this.currentPlayer == 0) {
                switch (keyCode) {
                    case -7:
                        this.table.bidValues[0] = 0;
                        confirm();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.table.bidValues[0] = this.phase;
                        confirm();
                        break;
                    case -4:
                    case 54: {
                        // Example: with seat 1 at 2 and seat 2 at -1, stepping right from 0 skips
                        // 1 and 2 and lands on 3, and from 3 wraps to 0. 0 always stops the loop,
                        // so it ends even when no bid can win.
                        int oldBid = this.phase;
                        // Skip bids that do not beat the other players' bids.
                        do {
                            this.phase++;
                            this.phase %= 4;
                        } while ((this.phase <= this.table.bidValues[2] || this.phase <= this.table.bidValues[1])
                                && this.phase != 0);
                        if (oldBid != this.phase) {
                            this.game.cmdNav.playOnce();
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        int oldBid = this.phase;
                        do {
                            this.phase--;
                            this.phase += 4;
                            this.phase %= 4;
                        } while ((this.phase <= this.table.bidValues[2] || this.phase <= this.table.bidValues[1])
                                && this.phase != 0);
                        if (oldBid != this.phase) {
                            this.game.cmdNav.playOnce();
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // An opponent bids through Table.chooseBid in the call that ends its wait.
                this.table.chooseBid(this.currentPlayer);
                confirm();
            }
        } else {
            // subState 1 passes the turn; if seat 0 is next, nextTurn has set subState 0 and keys
            // are awaited, otherwise the count runs on to 10 and wraps to 0, when the next
            // opponent bids.
            if (this.subState == 1) {
                nextTurn(1);
                if (this.subState == 0) {
                    return;
                }
            }
            this.subState++;
            if (this.subState >= 10) {
                this.subState = 0;
            }
        }
    }

    /**
     * Starts the zoom card only when the option is on; drawBorderFrame shows it for 19 frames.
     */
    private void startCardZoom() {
        if (this.game.optZoom) {
            this.game.zoomTimer = 1;
        }
    }

    private void handlePlayKey(int keyCode) {
        if (this.subState == 0) {
            if (this.currentPlayer == 0) {
                if (keyCode != GameCanvas2.noKey) {
                    this.game.hideToast();
                }
                // While seat 0 chooses, its play area is cleared each call (-1 draws nothing) and
                // the chatter timer ticks; the -6 key hands control to the game's state 7, not
                // this screen's.
                this.table.pendingMasks[0] = 0L;
                this.table.playCounts[0] = -1;
                idleChatter();
                switch (keyCode) {
                    case -7:
                        unselectAll();
                        break;
                    case -6:
                        this.game.setState(7);
                        break;
                    case -5:
                    case 53:
                        // decodeHand fills pendingMasks[0] from the selected cards, which are the
                        // negative hand bytes.
                        this.table.decodeHand();
                        if (this.table.pendingMasks[0] != 0L) {
                            // A legal play removes the selected cards by zeroing their bytes
                            // before compactHand; subState 1 makes the next call resolve the play.
                            if (this.table.canBeat()) {
                                for (int i = 0; i < 20; i++) {
                                    if (this.table.handBytes[i] < 0) {
                                        this.table.handBytes[i] = 0;
                                    }
                                }
                                this.table.compactHand();
                                this.subState++;
                                this.table.players[0].evaluate();
                                this.prepareState[0] = 1;
                                this.showSuggests = 0;
                                this.table.playedCounts[0]++;
                                sayRandPhrases(0, getCardPhrase(5));
                                break;
                            }
                            this.game.showToast("不能出此牌！", 10);
                            this.game.cmdLocked.playOnce();
                            this.table.pendingMasks[0] = 0L;
                            break;
                        }
                        // With nothing selected a pass is allowed only while another seat has
                        // cards pending; with both masks empty seat 0 leads and must play.
                        if (this.table.pendingMasks[1] == 0L && this.table.pendingMasks[2] == 0L) {
                            this.game.showToast("不能过牌！", 10);
                            this.game.cmdLocked.playOnce();
                            this.table.pendingMasks[0] = 0L;
                            return;
                        }
                        setState(14);
                        this.game.cmdSelect.playOnce();
                        break;
                    case -4:
                    case 54:
                        this.cursor++;
                        startCardZoom();
                        this.game.cmdNav.playOnce();
                        break;
                    case -3:
                    case 52:
                        this.cursor--;
                        startCardZoom();
                        this.game.cmdNav.playOnce();
                        break;
                    // Down deselects the cursor card and up selects it by setting the high bit,
                    // which makes the byte negative.
                    case -2:
                    case 56:
                        if (this.table.handBytes[this.cursor] < 0) {
                            this.table.handBytes[this.cursor] = this.table.deselectCard(this.table.handBytes[this.cursor]);
                        }
                        this.game.cmdNext.playOnce();
                        break;
                    case -1:
                    case 50:
                        if (this.table.handBytes[this.cursor] >= 0) {
                            this.table.handBytes[this.cursor] = this.table.setHighBit(this.table.handBytes[this.cursor]);
                        }
                        this.game.cmdNext.playOnce();
                        break;
                    case 48:
                        // Key 0 uses the cached suggestion; recompute stays false here.
                        showSuggestPass(false);
                        break;
                    default:
                        break;
                }
            } else {
                // An opponent takes its GameConfig.tipRanks entry when a roll of 1..10 is above 4,
                // otherwise stage 1; after playAction step 1, subState 1 makes the next call
                // resolve the play.
                this.table.players[this.currentPlayer].stage = GameCanvas.getRandomNumber(1, 10) > 4
                        ? GameConfig.tipRanks[this.game.party[this.currentPlayer]] : 1;
                this.table.playAction((byte) this.currentPlayer, 1);
                this.showSuggests = 0;
                this.subState++;
            }
        } else {
            // subState 1 resolves the play; when the turn passes to seat 0, nextTurn has set
            // subState 0 and the wait ends. Otherwise values 2..8 are idle calls and 9 wraps to 0.
            // keyPressed does not come here in state 15, so subState holds during an effect.
            if (this.subState == 1) {
                resolve();
                if (this.subState == 0) {
                    return;
                }
            }
            this.subState++;
            if (this.subState >= 9) {
                this.subState = 0;
            }
        }
    }

    /**
     * Every negative byte is passed through deselectCard, so no card stays selected.
     */
    public void unselectAll() {
        for (int i = 0; i < this.table.handBytes.length; i++) {
            if (this.table.handBytes[i] < 0) {
                this.table.handBytes[i] = this.table.deselectCard(this.table.handBytes[i]);
            }
        }
    }

    private void resolve() {
        this.game.hideToast();
        this.comboType[this.currentPlayer] = 0;
        if (this.currentPlayer != 0) {
            // Opponents call playAction with step 2 here; seat 0's cards were taken from its hand
            // in handlePlayKey.
            this.table.playAction((byte) this.currentPlayer, 2);
        }
        // pendingMasks[seat] is a card bit mask that uses bits 0..53 only, so > 0 means at least
        // one card. A pass leaves the combo at 0.
        if (this.table.pendingMasks[this.currentPlayer] > 0L) {
            if (this.currentPlayer != 0) {
                this.table.playedCounts[this.currentPlayer]++;
                this.prepareState[this.currentPlayer] = 1;
            }
            this.game.cmdOpen.playOnce();
            this.comboType[this.currentPlayer] = this.table.classifyHand(this.table.pendingMasks[this.currentPlayer]);
            this.flagTimer = -1;
            // Low 4 bits are the type, bits 4..7 the rank, bits 8..11 the length. Example: code
            // 210 is type 2 with rank 13, giving effect 2, which drops two sprites 40 px apart; a
            // type 7 needs length 4 or more for effect 4.
            switch (this.comboType[this.currentPlayer] & 15) {
                case 1:
                    if ((this.comboType[this.currentPlayer] >> 4 & 15) > 13) {
                        this.flagTimer = 1;
                    }
                    break;
                case 2:
                    if ((this.comboType[this.currentPlayer] >> 4 & 15) == 13) {
                        this.flagTimer = 2;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if ((this.comboType[this.currentPlayer] >> 4 & 15) > 8) {
                        this.flagTimer = 3;
                    }
                    break;
                case 7:
                    if ((this.comboType[this.currentPlayer] >> 8 & 15) > 3) {
                        this.flagTimer = 4;
                    }
                    break;
                case 8:
                    if ((this.comboType[this.currentPlayer] >> 8 & 15) > 2) {
                        this.flagTimer = 5;
                    }
                    break;
                case 9:
                case 10:
                    this.flagTimer = 6;
                    break;
                case 11:
                case 12:
                    this.flagTimer = 7;
                    break;
                case 13:
                    this.flagTimer = 8;
                    break;
                case 14:
                    this.flagTimer = 9;
                    break;
                default:
                    break;
            }
            // Portraits react before the effect starts; its end calls only finishTurn, so
            // reactToPlay runs once per play either way.
            if (this.flagTimer != -1) {
                reactToPlay();
            }
            // When seat 0 empties its hand with a play that picked no effect, effect 7 still marks
            // the moment.
            if (this.currentPlayer == 0 && this.flagTimer == -1
                    && (this.table.cardCounts[this.currentPlayer] <= 0 || this.table.cardMasks[this.currentPlayer] <= 0L)) {
                this.flagTimer = 7;
            }
            if (this.flagTimer != -1) {
                setState(15);
                return;
            }
        }
        // A pass or a play without an effect reacts and finishes the turn at once.
        reactToPlay();
        finishTurn();
    }

    /**
     * A seat that still has cards passes the turn: an opponent next gets playAction step 0, seat 0
     * a fresh suggestion when hints are on. An empty hand ends the round: scoreRound sets
     * scoreDeltas, the seat that went out shows 515, other gainers 521, losers 519, and a 20-call
     * pause leads into state 9 with entry actions. Called from drawEffect, that pause replaces the
     * state 7 queued there.
     */
    private void finishTurn() {
        sayPlayPhrase(this.comboType[this.currentPlayer]);
        if (this.table.cardCounts[this.currentPlayer] > 0 && this.table.cardMasks[this.currentPlayer] > 0L) {
            nextTurn(1);
            if (this.currentPlayer != 0) {
                this.table.playAction((byte) this.currentPlayer, 0);
            } else if (this.game.optHints) {
                refreshSuggestion();
            }
        } else {
            for (int i = 0; i < 3; i++) {
                clearMessage(i);
            }
            this.table.scoreRound(this.currentPlayer);
            for (int i = 0; i < 3; i++) {
                if (this.table.scoreDeltas[i] > 0) {
                    setSpeaker(i, i == this.currentPlayer ? 515 : 521);
                }
                if (this.table.scoreDeltas[i] < 0) {
                    setSpeaker(i, 519);
                }
            }
            this.prepareState[this.currentPlayer] = 0;
            setPauseState(9, 20, true);
        }
    }

    public void refreshSuggestion() {
        this.suggestedCards = this.table.findSuggestion();
    }

    /**
     * The timer runs 1..160 and then cycles 40..160, so remarks are tried at 60..69 and at
     * 151..160 of each cycle, only while neither opponent has a bubble. When a remark is shown
     * sayRandPhrases zeroes the timer, which restarts the first window.
     */
    private void idleChatter() {
        this.opponentIdleTimer++;
        if (this.opponentIdleTimer > 160) {
            this.opponentIdleTimer = 40;
        }
        if (this.opponentIdleTimer >= 40 && this.msgIdx[1] == -1 && this.msgIdx[2] == -1
                && (this.opponentIdleTimer < 70 && this.opponentIdleTimer >= 60
                        || this.opponentIdleTimer > 150 && this.opponentIdleTimer <= 160)) {
            sayRandPhrases(GameCanvas.getRandomNumber(1, 2), getCardPhrase(0));
        }
    }

    // Returns a phrase index (below 10 generic, 10 and up hero specific) or -1 for none.
    private int getCardPhrase(int type) {
        // Types 1..4 succeed on a roll under 10, 20, 30 or 50 of 0..99, types 5..7 give the pairs
        // 2/12, 3/13 and 4/14. Type 0 always returns 0, 1, 10 or 11 and never -1.
        switch (type) {
            case 0:
                return GameCanvas.getRandomNumber(0, 1) + GameCanvas.getRandomNumber(0, 1) * 10;
            case 1:
                if (GameCanvas.getRandomNumber(0, 99) < 10) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 5 : 15;
                }
                break;
            case 2:
                if (GameCanvas.getRandomNumber(0, 99) < 20) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 6 : 16;
                }
                break;
            case 3:
                if (GameCanvas.getRandomNumber(0, 99) < 30) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 7 : 17;
                }
                break;
            case 4:
                if (GameCanvas.getRandomNumber(0, 99) < 50) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 8 : 18;
                }
                break;
            case 5:
                if (GameCanvas.getRandomNumber(0, 99) < 10) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 2 : 12;
                }
                break;
            case 6:
                if (GameCanvas.getRandomNumber(0, 99) < 10) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 3 : 13;
                }
                break;
            case 7:
                if (GameCanvas.getRandomNumber(0, 99) < 20) {
                    return GameCanvas.getRandomNumber(0, 1) == 0 ? 4 : 14;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Level 2 for high singles and pairs, 2 or 3 for high triples and long runs of types 6 and 7,
     * 3 for types 8..12, 4 for types 13 and 14, 1 otherwise, 7 for a pass. Example: a type 13 play
     * gives level 4, so on a roll under 50 the next seat comments with phrase 8 or 18.
     */
    private void sayPlayPhrase(int combo) {
        int level = 1;
        if (combo == 0 || this.table.playCounts[this.currentPlayer] == 0) {
            level = 7;
        }
        switch (combo & 15) {
            case 1:
            case 2:
                if ((combo >> 4 & 15) > 12) {
                    level = 2;
                }
                break;
            case 3:
            case 4:
            case 5:
                if ((combo >> 4 & 15) > 12) {
                    level = 3;
                    break;
                }
                if ((combo >> 4 & 15) > 11) {
                    level = 2;
                }
                break;
            case 6:
                if ((combo >> 8 & 15) >= 8) {
                    level = 3;
                    break;
                }
                if ((combo >> 8 & 15) >= 6) {
                    level = 2;
                }
                break;
            case 7:
                if ((combo >> 8 & 15) >= 4) {
                    level = 3;
                    break;
                }
                if ((combo >> 8 & 15) >= 3) {
                    level = 2;
                }
                break;
            case 8:
            case 9:
            case 10:
                level = 3;
                break;
            case 11:
            case 12:
                level = 3;
                break;
            case 13:
            case 14:
                level = 4;
                break;
            default:
                break;
        }
        int phrase = getCardPhrase(level);
        // A level phrase is said by the next seat; when none came up or the play was a pass, the
        // current seat says a fallback: 5 when both neighbours' codes are 0, 6 otherwise, 7 after
        // a pass.
        if (phrase != -1 && combo != 0 && this.table.playCounts[this.currentPlayer] != 0) {
            sayRandPhrases((this.currentPlayer + 1) % 3, phrase);
        } else {
            int fallback;
            if (combo != 0 && this.table.playCounts[this.currentPlayer] != 0) {
                if (this.comboType[(this.currentPlayer - 1 + 3) % 3] == 0 && this.comboType[(this.currentPlayer + 1) % 3] == 0) {
                    fallback = 5;
                } else {
                    fallback = 6;
                }
            } else {
                fallback = 7;
            }
            int reply = getCardPhrase(fallback);
            sayRandPhrases(this.currentPlayer % 3, reply);
        }
    }

    /**
     * With any card selected, key 0 only clears the selection; otherwise markMatching selects the
     * suggested cards, or a toast says to pass when the suggestion is 0. recompute asks Table for
     * a new suggestion first.
     */
    public void showSuggestPass(boolean recompute) {
        for (int idx = 0; idx < 20; idx++) {
            if (this.table.handBytes[idx] < 0) {
                unselectAll();
                this.game.cmdNext.playOnce();
                return;
            }
        }
        if (this.game.optHints) {
            if (recompute) {
                this.suggestedCards = this.table.findSuggestion();
            }
            if (this.suggestedCards == 0L) {
                this.game.showToast("建议PASS！", 10);
                return;
            }
            this.table.markMatching(this.suggestedCards);
            this.game.cmdNext.playOnce();
        } else {
            this.game.showToast("提示未开启！", 10);
            this.game.cmdLocked.playOnce();
        }
    }

    /**
     * Default badge 2 shows the card-back icon with the seat's card count.
     */
    private void setSpeaker(int idx, int state) {
        setSpeaker(idx, state, 2);
    }

    /**
     * The loops visit the two other seats, (currentPlayer + 2) % 3 and (currentPlayer + 1) % 3;
     * the equality tests sort them into the player's side and the other side, the two seats
     * besides activeSeat being one side. For high types 1 and 2 the other side shows 521 and a
     * partner 1034 or 1029; from type 3 on a partner shows 518 or 521 and the other side 519 or
     * 1028.
     */
    private void reactToPlay() {
        int combo = this.comboType[this.currentPlayer];
        switch (combo & 15) {
            case 1:
            case 2:
                if ((combo >> 4 & 15) > 12) {
                    setSpeaker(this.currentPlayer, GameCanvas.getRandomNumber(0, 1) == 0 ? 515 : 1032);
                    for (int i = 1; i < 3; i++) {
                        if (((this.currentPlayer + 3 - i) % 3 != this.table.activeSeat)
                                == (this.currentPlayer == this.table.activeSeat)) {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, 521);
                        } else {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, GameCanvas.getRandomNumber(0, 1) == 0 ? 1034 : 1029);
                        }
                    }
                }
                break;
            case 3:
                if ((combo >> 4 & 15) > 11) {
                    setSpeaker(this.currentPlayer, GameCanvas.getRandomNumber(0, 1) == 0 ? 515 : 1032);
                    for (int i = 1; i < 3; i++) {
                        if (((this.currentPlayer + 3 - i) % 3 != this.table.activeSeat)
                                == (this.table.activeSeat != this.currentPlayer)) {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, GameCanvas.getRandomNumber(0, 1) == 0 ? 518 : 521);
                        } else {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, GameCanvas.getRandomNumber(0, 1) == 0 ? 519 : 1028);
                        }
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                setSpeaker(this.currentPlayer, GameCanvas.getRandomNumber(0, 1) == 0 ? 515 : 1032);
                for (int i = 1; i < 3; i++) {
                    if (((this.currentPlayer + 3 - i) % 3 != this.table.activeSeat)
                            == (this.table.activeSeat != this.currentPlayer)) {
                        setSpeaker((this.currentPlayer + 3 - i) % 3, GameCanvas.getRandomNumber(0, 1) == 0 ? 518 : 521);
                    } else {
                        setSpeaker((this.currentPlayer + 3 - i) % 3, GameCanvas.getRandomNumber(0, 1) == 0 ? 519 : 1028);
                    }
                }
                // A play of 8 or more cards overrides this: the player 515, a partner 1034, the
                // other side 1029.
                if (this.table.playCounts[this.currentPlayer] >= 8) {
                    setSpeaker(this.currentPlayer, 515);
                    for (int i = 1; i < 3; i++) {
                        if (((this.currentPlayer + 3 - i) % 3 != this.table.activeSeat)
                                == (this.currentPlayer != this.table.activeSeat)) {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, 1034);
                        } else {
                            setSpeaker((this.currentPlayer + 3 - i) % 3, 1029);
                        }
                    }
                }
                break;
            // Type 13 gives both other seats 518 and type 14 gives both 1028, whatever their side.
            case 13:
                setSpeaker(this.currentPlayer, 515);
                for (int i = 1; i < 3; i++) {
                    setSpeaker((this.currentPlayer + 3 - i) % 3, 518);
                }
                break;
            case 14:
                setSpeaker(this.currentPlayer, 1032);
                for (int i = 1; i < 3; i++) {
                    setSpeaker((this.currentPlayer + 3 - i) % 3, 1028);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands over the bottom cards, rebuilds every player's evaluation and clears all play areas to
     * -1. setState(7) is only queued, so startTurn runs while state is still 12 and nextTurn
     * leaves the play arrays alone; they are cleared here instead.
     */
    private void revealCards() {
        this.table.giveBottomCards();
        for (int i = 0; i < 3; i++) {
            this.table.players[i].reset();
            this.table.players[i].load();
            this.table.players[i].evaluate();
            this.table.pendingMasks[i] = 0L;
            this.table.playCounts[i] = -1;
            if (i != 0) {
                // Opponents play at their GameConfig.tipRanks entry; seat 0 uses stage 0.
                this.table.players[i].stage = GameConfig.tipRanks[this.game.party[i]];
            } else {
                this.table.players[i].stage = 0;
            }
        }
        setState(7);
        startTurn(this.table.activeSeat);
        // startTurn has made the bid winner current; if that is seat 0, its first suggestion is
        // ready before any key.
        if (this.currentPlayer == 0 && this.game.optHints) {
            this.suggestedCards = this.table.findSuggestion();
        }
        // The hint toast shows until firstPlayTip has been cleared once.
        if (this.game.firstPlayTip) {
            this.game.showToast("按0看出牌提示或取消已选牌", -1);
            this.game.firstPlayTip = false;
        }
    }

    /**
     * Any confirm or soft key leaves the bottom card view and starts play.
     */
    private void handleBottomCardsKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                revealCards();
                break;
            default:
                break;
        }
    }

    /**
     * Bidding ends when all three seats have bid or a seat bids 3. Otherwise the highest bid wins,
     * ties going to the lower seat since the comparison is strict; example: bids 1, 0, 2 give seat
     * 2. A best bid of 0 means all passed, and state 11 offers a redeal.
     */
    private void confirm() {
        this.game.cmdSelect.playOnce();
        if (this.table.bidValues[0] > -1 && this.table.bidValues[1] > -1 && this.table.bidValues[2] > -1
                || this.table.bidValues[this.currentPlayer] == 3) {
            if (this.table.bidValues[this.currentPlayer] == 3) {
                this.table.activeSeat = this.currentPlayer;
            } else {
                int best = -1;
                int bestSeat = -1;
                for (int i = 0; i < 3; i++) {
                    if (this.table.bidValues[i] > best) {
                        best = this.table.bidValues[i];
                        bestSeat = i;
                    }
                }
                this.table.activeSeat = bestSeat;
            }
            setSpeaker(this.currentPlayer, 11, 1);
            this.showSuggests = 0;
            this.blinkTimer = 0;
            if (this.table.bidValues[this.table.activeSeat] == 0) {
                this.table.activeSeat = -1;
                setState(11);
                return;
            }
            this.suggestedPlayer = this.table.activeSeat;
            this.table.activeSeat = -1;
            // The winner is kept in suggestedPlayer and activeSeat is cleared. No frame is
            // highlighted during the 10-tick pause, and blinkBidWinner then blinks the winner.
            setPauseState(6, 10, true);
            return;
        }
        // The seat's portrait shows its bid; subState 1 makes the next call pass the turn.
        setSpeaker(this.currentPlayer, 11, 1);
        this.subState++;
    }

    /**
     * start 0 keeps the seat (startTurn uses this), start above 0 moves to the next seat.
     * showSuggests gets the seat's bit, e.g. 4 for seat 2, which makes that frame blink.
     */
    private void nextTurn(int start) {
        if (start > 0) {
            this.currentPlayer++;
            this.currentPlayer %= 3;
        }
        this.showSuggests = 1 << this.currentPlayer;
        this.blinkTimer = 0;
        this.opponentIdleTimer = 0;
        this.comboType[this.currentPlayer] = 0;
        if (this.currentPlayer == 0) {
            this.subState = 0;
        }
        // Seat 0's bid cursor starts at 3 each time its turn comes.
        if (this.state == 5 && this.currentPlayer == 0) {
            this.timer = 0;
            this.phase = 3;
        }
        // The new seat's earlier play leaves the table as its turn starts.
        if (this.state == 7) {
            this.table.pendingMasks[this.currentPlayer] = 0L;
            this.table.playCounts[this.currentPlayer] = -1;
        }
    }

    /**
     * subState 2 starts an opponent's wait; nextTurn sets it to 0 if the start seat is 0.
     */
    private void startTurn(int startplayer) {
        this.currentPlayer = startplayer;
        this.subState = 2;
        nextTurn(0);
    }

    /**
     * The frame slides in from x 240 by 15 per paint and stops at 96 after ten paints (240 - 150 =
     * 90 is past 96), when the three sparkles appear. roleFrame cycles 0..3, one step every second
     * paint, and roleAnimOffsets packs x in the high and y in the low 16 bits.
     */
    private void showRolePromotion(Graphics g) {
        drawTableAndPlayerSlots(g);
        int frameY = 107;
        int stopX = 96;
        int x = 240 - this.timer;
        if (x <= stopX) {
            x = stopX;
            drawRoleSparkle(g, 2, this.roleFrame, 73, 97);
            drawRoleSparkle(g, 1, this.roleFrame + 3, 163, 97);
            drawRoleSparkle(g, 0, this.roleFrame + 1, 113, 67);
        }
        this.timer += 15;
        this.game.drawSeatFrame(g, false, x, frameY, this.blinkTimer % 2 == 0 ? 3562778 : 3562778);
        // party[0] > 2 ? party[0] + 1 : 3 is the same index keyPressed uses to clear locked
        // and to call selectHero. Party 0..2 gives 3, and party 4 gives 5.
        this.game.drawHeroBadge(g, this.game.party[0] > 2 ? this.game.party[0] + 1 : 3, x + 3, frameY + 44);
        this.game.bankC.loadFrame(0 + (this.game.party[0] > 2 ? this.game.party[0] + 1 : 3) * 10);
        g.drawImage(this.game.bankC.image, x + 2, frameY + 2, 20);
        this.game.effectSheet.loadFrame(35 + this.roleFrame);
        g.drawImage(this.game.effectSheet.image, x + 1 + (this.game.roleAnimOffsets[this.roleFrame] >> 16),
                frameY + 15 + (this.game.roleAnimOffsets[this.roleFrame] & 65535), 20);
        g.setColor(16711680);
        this.game.drawTwoToneText(g,
                "您有新的角色|" + this.game.heroes[this.game.party[0] > 2 ? this.game.party[0] + 1 : 3].name
                        + "|可以使用了！",
                "|", 73, 197, 156, 36, 16773120, 16711680);
        if (this.frameDelay < 1) {
            this.frameDelay++;
            return;
        }
        this.frameDelay = 0;
        this.roleFrame++;
        if (this.roleFrame >= 4) {
            this.roleFrame = 0;
        }
    }

    /**
     * Sheet frames 23..34, four frames for each type 0..2. Anchor 3 is HCENTER | VCENTER, so x and
     * y give the sparkle's center.
     */
    private void drawRoleSparkle(Graphics g, int type, int frame, int x, int y) {
        if (frame >= 4) {
            frame %= 4;
        }
        this.game.effectSheet.loadFrame(23 + type * 4 + frame);
        g.drawImage(this.game.effectSheet.image, x, y, 3);
    }

    /**
     * Uncovers the seats one at a time: the current seat under a 5 x 5 grid of shrinking squares,
     * later seats under solid 38 px blocks. When scroll reaches 0 the seat gets its badge and the
     * next seat starts; after seat 2 one more pass with currentPlayer 3 draws no squares, and only
     * then state 3 follows.
     */
    private void revealSeats(Graphics g) {
        drawTableAndPlayerSlots(g);
        if (this.currentPlayer <= 2) {
            drawSquareGrid(g, (GameConfig.seatPos[this.currentPlayer] & 65535) + 2, (GameConfig.seatPos[this.currentPlayer] >> 16) + 2,
                    5, 5, 8, 8, 10272894);
            for (int i = this.currentPlayer + 1; i < 3; i++) {
                g.setColor(10272894);
                g.fillRect((GameConfig.seatPos[i] & 65535) + 3, (GameConfig.seatPos[i] >> 16) + 3, 38, 38);
            }
        }
        if (this.scroll == 0) {
            this.direction = -1;
            this.scroll = 8;
            this.timer = 0;
            setSpeaker(this.currentPlayer, 257, 1);
            this.currentPlayer++;
            if (this.currentPlayer > 3) {
                this.currentPlayer = 0;
                setState(3);
                return;
            }
            if (this.currentPlayer <= 2) {
                setSpeaker(this.currentPlayer, 257, -1);
            }
            return;
        }
        // scroll starts shrinking once timer reaches 3 and then loses 1 per paint, so each seat
        // takes about eleven paints.
        this.timer++;
        if (this.timer >= 3) {
            this.timer = 3;
            this.scroll += this.direction;
        }
    }

    /**
     * The three card backs spread from 0 to 16 px apart over nine paints before bidding starts.
     */
    private void spreadBottomCards(Graphics g) {
        drawTableAndPlayerSlots(g);
        drawBottomCards(g, 120, this.timer * 2, false);
        this.timer++;
        if (this.timer > 8) {
            setState(5);
        }
    }

    /**
     * activeSeat flips between the winner and -1 each paint so the winner's frame flashes; after
     * eleven paints it stays on the winner and state 12 is queued.
     */
    private void blinkBidWinner(Graphics g) {
        drawTableAndPlayerSlots(g);
        this.table.activeSeat = this.timer % 2 == 0 ? this.suggestedPlayer : -1;
        this.timer++;
        if (this.timer > 10) {
            this.table.activeSeat = this.suggestedPlayer;
            setState(12);
        }
    }

    /**
     * Each square is centered in its 8 px cell with side scroll / 2 * 2, e.g. scroll 7 gives 6 px;
     * the select sound plays on the paint where scroll is 2.
     */
    private void drawSquareGrid(Graphics g, int x, int y, int rows, int cols, int width, int height, int c) {
        int x2 = x;
        int y2 = y;
        g.setColor(c);
        for (int j = 0; j < rows; j++) {
            int x1 = x + (width >> 1);
            int y1 = y + j * height + (height >> 1);
            for (int i = 0; i < cols; i++) {
                g.fillRect(x1 - this.scroll / 2, y1 - this.scroll / 2, this.scroll / 2 << 1, this.scroll / 2 << 1);
                x1 += width;
            }
        }
        if (this.scroll == 2) {
            this.game.cmdSelect.playOnce();
        }
    }

    /**
     * The deck flickers between three and two backs on even and odd timer values; each seat gets a
     * three-paint cycle, timer 0..2, before the next seat.
     */
    private void cardsSliding(Graphics g) {
        this.game.bankB.loadFrame(3);
        for (int i = 0; i < ((this.timer & 1) == 0 ? 3 : 2); i++) {
            g.drawImage(this.game.bankB.image, 120, 124 - i * 3, 17);
        }
        showCard(g, this.currentPlayer, this.timer);
        this.timer++;
        if (this.timer > 2) {
            this.timer = 0;
            this.currentPlayer++;
            this.currentPlayer %= 3;
        }
    }

    /**
     * Frames 1 and 2 of the cycle draw the flying card at dealSlidePos[seat * 2 + frame - 1], e.g.
     * seat 1 frame 2 uses slot 3. It reuses the back image cardsSliding loaded and skips seats
     * that already hold 17.
     */
    private void showCard(Graphics g, int index, int animIndex) {
        if (animIndex > 0 && animIndex <= 2) {
            if (this.table.cardCounts[index] >= 17) {
                return;
            }
            int slot = (index << 1) + (animIndex - 1);
            g.drawImage(this.game.bankB.image, GameConfig.dealSlidePos[slot] & 65535, GameConfig.dealSlidePos[slot] >> 16, 20);
        }
    }

    // Hands with more than 13 cards are drawn in two rows.
    public void drawHand(Graphics g) {
        // The first row is centered on up to 13 cards: with 17 cards x = ((240 - 208) >> 1) - 3 =
        // 13. The second row is centered in 160 px from cardStartX, e.g. 4 cards give 115, moved
        // 40 px more in state 5.
        this.cardCount = 0;
        int x = ((240 - this.cardWidth * (this.table.cardCounts[0] > 13 ? 13 : this.table.cardCounts[0])) >> 1) - 3;
        int handY = 283;
        int count = 0;
        int splitIndex = 0;
        for (int i = 0; i < 20; i++) {
            if (this.table.handBytes[i] != 0) {
                count++;
            }
            // Empty slots after the 13th card keep count at 13 and move splitIndex forward, so the
            // second row always starts at the 14th card.
            if (count == 13) {
                splitIndex = i;
            }
        }
        if (count > 13) {
            drawCardLeftHand(g, 0, splitIndex + 1, x, handY);
            drawCardLeftHand(g, splitIndex + 1, 20,
                    ((160 - (count - 13) * this.cardWidth) >> 1) - 3 + this.cardStartX + (this.state == 5 ? 40 : 0), handY - 30);
        } else {
            drawCardLeftHand(g, 0, 20, x, handY);
        }
    }

    /**
     * count is the end slot, not a number of cards; slots holding 0 are empty and are skipped
     * without moving x.
     */
    private void drawCardLeftHand(Graphics g, int startIndex, int count, int xx, int yy) {
        int x = xx;
        for (int i = startIndex; i < count; i++) {
            if (this.table.handBytes[i] != 0) {
                if (this.game.optZoom && this.cardCount == this.cursor) {
                }
                // getSuit 0..3 picks the sheet row and getCardNumber - 1 the column. Values 4
                // and 5 use column 13, rows 1 and 0. A negative hand value is a selected card and
                // is drawn 5 px higher.
                if (this.table.getSuit(this.table.handBytes[i]) < 4) {
                    if (this.table.handBytes[i] < 0) {
                        this.imgCard.drawFrame(g, x, yy - 5, this.table.getSuit(this.table.handBytes[i]), this.table.getCardNumber(this.table.handBytes[i]) - 1);
                    } else {
                        this.imgCard.drawFrame(g, x, yy, this.table.getSuit(this.table.handBytes[i]), this.table.getCardNumber(this.table.handBytes[i]) - 1);
                    }
                    x += this.cardWidth;
                } else {
                    switch (this.table.getSuit(this.table.handBytes[i])) {
                        case 4:
                            if (this.table.handBytes[i] < 0) {
                                this.imgCard.drawFrame(g, x, yy - 5, 1, 13);
                            } else {
                                this.imgCard.drawFrame(g, x, yy, 1, 13);
                            }
                            x += this.cardWidth;
                            break;
                        case 5:
                            if (this.table.handBytes[i] < 0) {
                                this.imgCard.drawFrame(g, x, yy - 5, 0, 13);
                            } else {
                                this.imgCard.drawFrame(g, x, yy, 0, 13);
                            }
                            x += this.cardWidth;
                            break;
                        default:
                            break;
                    }
                }
                this.cardCount++;
            }
        }
    }

    /**
     * Wraps the cursor both ways, so moving left of the first card lands on the last, then draws
     * the lifted cursor card, the arrow and, if on, the zoom card.
     */
    private void drawBorderFrame(Graphics g) {
        if (this.cursor >= this.table.cardCounts[0]) {
            this.cursor = 0;
        }
        if (this.cursor < 0) {
            this.cursor = this.table.cardCounts[0] - 1;
        }
        // Example for the first row: 17 cards and cursor 2 give x = 13 + 32 + 4 = 49.
        int x = ((240 - this.cardWidth * (this.table.cardCounts[0] > 13 ? 13 : this.table.cardCounts[0])) >> 1) - 3
                + this.cursor * this.cardWidth + 4;
        int y = 308;
        // Cursor 13 and up sits on the second row, 30 px higher, using the same layout as
        // drawHand outside state 5. Example: cursor 14 of 17 cards gives x = 115 + 16 + 4 =
        // 135.
        if (this.cursor > 12) {
            x = ((160 - (this.table.cardCounts[0] - 13) * this.cardWidth) >> 1) - 3 + this.cardStartX
                    + (this.cursor - 13) * this.cardWidth + 4;
            y -= 30;
        }
        int index = 0;
        // Maps the cursor, which counts only non-empty slots, to its slot in handBytes; that card
        // is drawn again 1 px above the hand row so it covers its neighbours.
        for (int i = 0; i < 20; i++) {
            if (this.table.handBytes[i] != 0) {
                if (index == this.cursor) {
                    index = i;
                    break;
                }
                index++;
            }
        }
        drawCardLeftHand(g, index, index + 1, x - 4, y - 26);
        this.game.drawArrow(g, x - 2, y, 2);
        // The zoom card shows for 19 frames over seat 0's portrait, which drawTableAndPlayerSlots
        // hides meanwhile.
        if (this.game.optZoom && this.game.zoomTimer > 0) {
            drawZoomCard(g, this.cursor, (GameConfig.seatPos[0] & 65535) + 12, (GameConfig.seatPos[0] >> 16) + 7);
            this.game.zoomTimer++;
            if (this.game.zoomTimer >= 20) {
                this.game.zoomTimer = 0;
            }
        }
    }

    /**
     * Draws one card from the larger 21x28 sheet with the same suit and joker mapping as
     * drawCardLeftHand.
     */
    private void drawZoomCard(Graphics g, int index, int x, int y) {
        for (int i = index; i < index + 1; i++) {
            if (this.table.handBytes[i] != 0) {
                if (this.table.getSuit(this.table.handBytes[i]) < 4) {
                    this.imgCard2.drawFrame(g, x, y, this.table.getSuit(this.table.handBytes[i]), this.table.getCardNumber(this.table.handBytes[i]) - 1);
                } else {
                    switch (this.table.getSuit(this.table.handBytes[i])) {
                        case 4:
                            this.imgCard2.drawFrame(g, x, y, 1, 13);
                            break;
                        case 5:
                            this.imgCard2.drawFrame(g, x, y, 0, 13);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void drawAllPlayedCards(Graphics g) {
        drawPlayedCards(0, g);
        drawPlayedCards(1, g);
        drawPlayedCards(2, g);
    }

    /**
     * -1 draws nothing and 0 the pass image. Cards go in rows of 10 for seat 0 and 6 for the
     * others, 18 px apart, centered in 38 px height for seat 0 and 56 px for the others. Example:
     * 8 cards at seat 1 make 2 rows starting (56 - 36) >> 1 = 10 px down.
     */
    private void drawPlayedCards(int seat, Graphics g) {
        int count = this.table.playCounts[seat];
        if (count < 0) {
            return;
        }
        int dx = this.animY * 3;
        int dy = this.animY * 3;
        if (count == 0) {
            this.game.bankB.loadFrame(37);
            g.drawImage(this.game.bankB.image, (GameConfig.passPos[seat] & 65535) + dx, (GameConfig.passPos[seat] >> 16) + dy, 20);
            return;
        }
        int unusedX = 0;
        int unusedY = 0;
        int perRow = seat == 0 ? 10 : 6;
        int rows = count / perRow + (count % perRow == 0 ? 0 : 1);
        int x = GameConfig.playPos[seat] & 65535;
        int y = (GameConfig.playPos[seat] >> 16) + ((56 - rows * 18) >> 1);
        if (seat == 0) {
            y = (GameConfig.playPos[seat] >> 16) + ((38 - rows * 18) >> 1);
        }
        // Freshly played cards start halfway from the focus point.
        if (this.prepareState[seat] == 1) {
            if (seat == 0) {
                x -= (x - GameConfig.playFocus[seat]) / 2;
            } else {
                y -= (y - GameConfig.playFocus[seat]) / 2;
            }
            this.prepareState[seat] = 0;
        }
        int drawX = x + dx;
        int drawY = y + dy;
        // Rows chain through drawCardRow's return value, so each row starts at the bit after the
        // last card drawn; at most three rows are drawn.
        if (count > perRow * 2) {
            drawCardRow(g, seat, drawCardRow(g, seat, drawCardRow(g, seat, 0, perRow, drawX, drawY), perRow, drawX, drawY + 18),
                    count - perRow * 2, drawX, drawY + 18 + 18);
        } else if (count > perRow) {
            drawCardRow(g, seat, drawCardRow(g, seat, 0, perRow, drawX, drawY), count - perRow, drawX, drawY + 18);
        } else {
            drawCardRow(g, seat, 0, count, drawX, drawY);
        }
    }

    // Draws up to count cards of the seat's played bit mask from bit start on; returns the next bit to use.
    private int drawCardRow(Graphics g, int seat, int start, int count, int centerX, int y) {
        // Each row is centered on centerX. Bits 0..51 map to sheet row bit & 3 and column bit / 4,
        // e.g. bit 21 is row 1, column 5; bits 52 and 53 use column 13, rows 1 and 0. Returning 54
        // when nothing was drawn leaves later rows empty.
        int x = centerX - (count * this.cardWidth >> 1);
        int drawn = 0;
        int last = -1;
        if (this.table.pendingMasks[seat] != 0L) {
            for (int bit = start; bit < 54 && drawn < count; bit++) {
                if ((this.table.pendingMasks[seat] >> bit & 1L) > 0L) {
                    drawn++;
                    last = bit;
                    if (bit == 52) {
                        this.imgCard.drawFrame(g, x, y, 1, 13);
                        x += this.cardWidth;
                    } else if (bit == 53) {
                        this.imgCard.drawFrame(g, x, y, 0, 13);
                        x += this.cardWidth;
                    } else {
                        this.imgCard.drawFrame(g, x, y, bit & 3, bit / 4);
                        x += this.cardWidth;
                    }
                }
            }
        }
        return last == -1 ? 54 : last + 1;
    }

    /**
     * The bid picker appears only on seat 0's turn; its arrows move out by timer / 2, 0 or 1 px,
     * as timer cycles 0..3.
     */
    private void drawBidding(Graphics g) {
        drawBottomCards(g, 120, 15, false);
        if (this.currentPlayer != 0) {
            return;
        }
        int y = 120;
        this.game.drawBanner(g, y - 32);
        this.game.bankB.loadFrame(25);
        g.drawImage(this.game.bankB.image, 120, y, 17);
        this.game.bankB.loadFrame(26);
        GameCanvas.drawClippedImageAt(g, this.game.bankB.image, 81 - this.timer / 2, y + 6, 0, 0, 11, 19);
        GameCanvas.drawClippedImageAt(g, this.game.bankB.image, 148 + this.timer / 2, y + 6, 11, 0, 11, 19);
        drawBid(g, 118, y + 6, this.phase);
        this.timer++;
        if (this.timer > 3) {
            this.timer = 0;
        }
    }

    /**
     * Lock counts 0 and 1 draw nothing, and counts outside 0..4 draw seat 0's frame with another
     * badge. animIndex / 4 steps through three frames and animIndex / 6 through two.
     */
    private void drawRankBadge(Graphics g, int x, int y) {
        // Higher ranks also draw the badges of the ranks below them.
        switch (this.game.getLockCount(this.game.party[0])) {
            case 0:
            case 1:
                break;
            case 4:
                this.game.bankB.loadFrame(27);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x + 31, y + 4, this.animIndex / 4 * 19, 0, 19, 35);
            case 3:
                this.game.bankB.loadFrame(42);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x + 45, y + 37, this.animIndex / 4 * 30, 0, 30, 40);
            case 2:
                this.game.bankB.loadFrame(44);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x - 3, y + 3, this.animIndex / 4 * 22, 0, 22, 21);
                break;
            default:
                this.game.drawSeatFrame(g, false, GameConfig.seatPos[0] & 65535, GameConfig.seatPos[0] >> 16, 3562778);
                this.game.bankB.loadFrame(43);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x + 11, y + 8, this.animIndex / 6 * 21, 0, 21, 32);
                break;
        }
        this.animIndex++;
        if (this.animIndex >= 12) {
            this.animIndex = 0;
        }
    }

    /**
     * A panel covering x 22..222 shrinks from the left by 10 px per paint; after 20 paints the
     * scores, badge and stats line appear. Until then scrollPos stays 0, so the stats text starts
     * from its beginning.
     */
    private void showWinDisplay(Graphics g) {
        drawTableAndPlayerSlots(g);
        int unused = 0;
        this.game.bankB.loadFrame(9);
        for (int i = 0; i < 3; i++) {
            // resultPos keeps x in the high 16 bits and y in the low 16, the opposite of
            // seatPos.
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, GameConfig.resultPos[i] >> 16, GameConfig.resultPos[i] & 65535,
                    0, i * 17, 36, 17);
            // Each seat's table.stats value sits 38 px right of its row image.
            this.game.drawNumber(g, this.table.stats[i], (GameConfig.resultPos[i] >> 16) + 38, (GameConfig.resultPos[i] & 65535) + 4, 7, false);
        }
        if (this.table.messages[3] != "") {
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, GameConfig.resultPos[3] >> 16, GameConfig.resultPos[3] & 65535,
                    0, (this.table.messages[3] == "春天" ? 3 : 4) * 17, 36, 17);
        }
        g.setColor(3502600);
        g.fillRect(22 + this.timer, 90, 200 - this.timer, 90);
        this.timer += 10;
        if (this.timer >= 200) {
            this.timer = 200;
            drawRankBadge(g, GameConfig.seatPos[0] & 65535, GameConfig.seatPos[0] >> 16);
            for (int i = 0; i < 3; i++) {
                int unusedX = (GameConfig.seatPos[i] & 65535) + GameConfig.scoreOffsetX;
                int px = 70;
                // Seat 2's score is drawn at x 147 and the others at 70; seat 0's is raised 5 px
                // and seat 0 also shows its coin total below it.
                if (i == 2) {
                    this.game.drawNumber(g, this.winDisplay[i * 2 + 6], 147, (GameConfig.seatPos[i] >> 16) + GameConfig.scoreOffsetY, 7, true);
                } else {
                    this.game.drawNumber(g, this.winDisplay[i * 2 + 6], px,
                            (GameConfig.seatPos[i] >> 16) + GameConfig.scoreOffsetY - (i == 0 ? 5 : 0), 7, true);
                }
                if (i == 0) {
                    this.game.drawNumber(g, this.winDisplay[i * 2 + 1 + 6], px, (GameConfig.seatPos[i] >> 16) + GameConfig.scoreOffsetY + 9, 7, false);
                }
            }
            // Count the shown values up towards the real ones, one digit step per frame.
            for (int k = 0; k < 6; k++) {
                // Example: showing 0 toward 125, the units rise one per frame to 5, then the tens
                // to 2, then the hundreds, 8 frames in all; toward -30 the tens drop by 10 three
                // times.
                if (this.winDisplay[k + 6] != this.winDisplay[k]) {
                    int counts = countDigits(this.winDisplay[k]);
                    for (int l = 0; l < counts; l++) {
                        int tmpBase = powerOf(10, l);
                        if (Math.abs(this.winDisplay[k + 6]) / tmpBase % 10 < Math.abs(this.winDisplay[k]) / tmpBase % 10) {
                            this.winDisplay[k + 6] += this.winDisplay[k] > 0 ? tmpBase : -tmpBase;
                            break;
                        }
                    }
                }
            }
            // Lock counts 3 and 4 draw wider badges, so the stats line starts 30 px further right
            // and is 30 px narrower.
            if (this.game.getLockCount(this.game.party[0]) != 3 && this.game.getLockCount(this.game.party[0]) != 4) {
                this.game.drawTabText(g, this.statsLine, 69, 243, 160, 25, 16777215, 3876352);
            } else {
                this.game.drawTabText(g, this.statsLine, 99, 243, 130, 25, 16777215, 3876352);
            }
            return;
        }
        this.game.scrollPos = 0;
    }

    /**
     * At least 1, so 0 has one digit; the sign is ignored, e.g. -45 gives 2.
     */
    private int countDigits(int num) {
        int c = 1;
        for (int rest = Math.abs(num) / 10; rest > 0; rest /= 10) {
            c++;
        }
        return c;
    }

    /**
     * Integer power for p of 0 or more, e.g. powerOf(10, 2) = 100.
     */
    private int powerOf(int value, int p) {
        int result = value;
        if (p == 0) {
            return 1;
        }
        for (int i = 0; i < p - 1; i++) {
            result *= value;
        }
        return result;
    }

    /**
     * All effect painters share a contract: nextLoop false draws at the current timer without
     * advancing it, so several copies share one timer and only the last call advances it and
     * reports the end. This one drops a sprite 30 px per frame for six frames, then shows three
     * landing frames at fixed points, ending at timer 9.
     */
    private boolean drawDropAndLand(Graphics g, boolean nextLoop, int plusX, int plusY) {
        int yo = 10 + plusY;
        int xo = 120 + plusX;
        if (this.timer < 6) {
            this.game.effectSheet.loadFrame(14 + this.timer % 3);
            g.drawImage(this.game.effectSheet.image, 120 + plusX, yo + this.timer * 30, 17);
        } else if (this.timer < 9) {
            this.game.effectSheet.loadFrame(20 + this.timer - 6);
            switch (this.timer - 6) {
                case 0:
                    xo = 120;
                    yo = 162;
                    break;
                case 1:
                    xo = 124;
                    yo = 158;
                    break;
                case 2:
                    xo = 123;
                    yo = 158;
                    break;
                default:
                    break;
            }
            g.drawImage(this.game.effectSheet.image, xo + plusX, yo + plusY, 3);
        }
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Drops 35 px per frame for six frames, then holds at y 170 with two alternating frames and,
     * from timer 10, a second overlay, ending at 16.
     */
    private boolean drawDropAndHold(Graphics g, boolean nextLoop, int plusX, int plusY) {
        int yo = 4 + plusY;
        int xo = 120 + plusX;
        if (this.timer < 6) {
            this.game.effectSheet.loadFrame(4 + this.timer % 3);
            g.drawImage(this.game.effectSheet.image, xo, yo + 35 * this.timer, 3);
        }
        int baseY = 170;
        int xo2 = xo + this.animY * 3;
        int yo2 = baseY + this.animY * 3;
        if (this.timer < 16 && this.timer >= 6) {
            this.game.effectSheet.loadFrame(7 + this.timer % 2);
            g.drawImage(this.game.effectSheet.image, xo2, yo2, 3);
            if (this.timer > 9) {
                this.game.effectSheet.loadFrame(9 + (this.timer - 10) % 3);
                g.drawImage(this.game.effectSheet.image, xo2 + 3, yo2, 3);
            }
        }
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer >= 16) {
            return true;
        }
        return false;
    }

    /**
     * Every fourth frame fills the screen white; the others fill it black and show frames 17..19.
     * Ends at timer 7.
     */
    private boolean drawScreenFlash(Graphics g, boolean nextLoop, int plusX, int plusY) {
        switch (this.timer % 4) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                break;
            case 1:
            case 2:
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.game.effectSheet.loadFrame(17 + this.timer % 4 - 1);
                g.drawImage(this.game.effectSheet.image, 120 + plusX, 0 + plusY, 17);
                break;
            default:
                break;
        }
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer >= 7) {
            return true;
        }
        return false;
    }

    /**
     * Nine frames cycling through 14..16 at y 150, shaking with animY.
     */
    private boolean drawPairStraightEffect(Graphics g, boolean nextLoop, int plusX, int plusY) {
        this.game.effectSheet.loadFrame(14 + this.timer % 3);
        g.drawImage(this.game.effectSheet.image, 120 + plusX + this.animY * 3, 150 + plusY + this.animY * 3, 17);
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Starts delay frames late, moves through three positions and holds the last one; ends once
     * timer passes 24.
     */
    private boolean drawFall(Graphics g, boolean nextLoop, int plusX, int plusY, int delay) {
        int unusedX = 0;
        int unusedY = 0;
        if (this.timer - delay >= 0) {
            int xo;
            int yo;
            switch (this.timer - delay) {
                case 0:
                    xo = 178;
                    yo = -1;
                    break;
                case 1:
                    xo = 149;
                    yo = 100;
                    break;
                default:
                    xo = 133;
                    yo = 150;
                    break;
            }
            int x = xo + plusX;
            int y = yo + plusY;
            int drawX = x + this.animY * 3;
            int drawY = y + this.animY * 3;
            this.game.effectSheet.loadFrame(12 + (this.timer - delay > 1 ? 1 : 0));
            g.drawImage(this.game.effectSheet.image, drawX, drawY, 20);
        }
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer > 24) {
            return true;
        }
        return false;
    }

    /**
     * Frames 0..3, two paints each, ending at timer 8.
     */
    private boolean drawBombEffect(Graphics g, boolean nextLoop, int plusX, int plusY) {
        this.game.effectSheet.loadFrame(0 + this.timer / 2);
        g.drawImage(this.game.effectSheet.image, 120 + plusX, 160 + plusY, 3);
        if (!nextLoop) {
            return false;
        }
        this.timer++;
        if (this.timer > 7) {
            return true;
        }
        return false;
    }

    /**
     * The rocket rises from y 160 by timer; phase toggles the flame frame and every second frame
     * step grows by 5, so the climb speeds up: timer after each frame runs 0, 5, 10, 20, 30, 45.
     * It ends once y is above -155, before step is added again.
     */
    private boolean drawRocketEffect(Graphics g, boolean nextLoop, int plusX, int plusY) {
        int animAdd = 160 - this.timer;
        this.game.effectSheet.loadFrame(39);
        g.drawImage(this.game.effectSheet.image, 107 + plusX, animAdd + plusY, 20);
        this.game.effectSheet.loadFrame(40);
        g.drawImage(this.game.effectSheet.image, 105 + plusX, animAdd + 44 + plusY, 20);
        if (this.phase > 0) {
            this.game.effectSheet.loadFrame(41);
            g.drawImage(this.game.effectSheet.image, 109 + plusX, animAdd + 44 + plusY, 20);
        }
        if (!nextLoop) {
            return false;
        }
        this.phase++;
        if (this.phase > 1) {
            this.phase = 0;
            this.step += 5;
        }
        if (animAdd < -155) {
            return true;
        }
        this.timer += this.step;
        return false;
    }

    /**
     * Runs the effect chosen in resolve. When it ends, state 7 is queued without entry actions, so
     * portraits and table stay as they are, and finishTurn continues the turn.
     */
    private void drawEffect(Graphics g) {
        boolean isOver = false;
        switch (this.flagTimer) {
            case 1:
                isOver = drawDropAndLand(g, true, 0, 0);
                break;
            case 2:
                drawDropAndLand(g, false, -20, 0);
                isOver = drawDropAndLand(g, true, 20, 0);
                break;
            case 3:
                drawFall(g, false, -20, 0, 2);
                drawFall(g, false, -40, 0, 4);
                isOver = drawFall(g, true, 0, 0, 0);
                // timer has already been advanced by the last drawFall here, so the sound plays on
                // three frames two apart.
                if (this.timer == 2 || this.timer == 4 || this.timer == 6) {
                    this.game.cmdDie.playOnce();
                }
                break;
            case 4:
                drawPairStraightEffect(g, false, -30, -10);
                drawPairStraightEffect(g, false, 30, -10);
                isOver = drawPairStraightEffect(g, true, 0, 0);
                break;
            case 5:
                isOver = drawScreenFlash(g, true, 0, 0);
                break;
            case 6:
                isOver = drawScreenFlash(g, true, 0, 0);
                break;
            case 7:
                isOver = drawDropAndHold(g, true, 0, 0);
                break;
            case 8:
                isOver = drawBombEffect(g, true, 0, 0);
                break;
            case 9:
                isOver = drawRocketEffect(g, true, 0, 0);
                break;
            default:
                break;
        }
        if (isOver) {
            setState(7, false);
            finishTurn();
            this.game.releaseBanks();
        }
    }

    /**
     * num is a bid 0..3; other values draw nothing.
     */
    private void drawBid(Graphics g, int centX, int centY, int num) {
        this.game.bankB.loadFrame(40);
        switch (num) {
            case 0:
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX - 14, centY, 41, 0, 31, 16);
                break;
            case 1:
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX - 8, centY, 0, 0, 7, 16);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX, centY, 25, 0, 16, 16);
                break;
            case 2:
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX - 10, centY, 7, 0, 9, 16);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX, centY, 25, 0, 16, 16);
                break;
            case 3:
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX - 10, centY, 16, 0, 9, 16);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, centX, centY, 25, 0, 16, 16);
                break;
            default:
                break;
        }
    }

    /**
     * false draws three backs; true draws the real bottom cards from deckMask face up, interval
     * apart, under a banner, with the start prompt below.
     */
    private void drawBottomCards(Graphics g, int centerX, int interval, boolean isShowCard) {
        int xo = centerX - (interval + 7);
        int yo = 25;
        if (!isShowCard) {
            for (int i = 0; i < 3; i++) {
                this.game.bankB.loadFrame(3);
                // The backs are drawn at centerX - interval, centerX and centerX + interval.
                g.drawImage(this.game.bankB.image, centerX - interval + i * interval, yo, 17);
            }
            return;
        }
        int yo2 = 88;
        this.game.drawBanner(g, yo2);
        int xo2 = 120 - (interval + 7);
        int yo3 = yo2;
        yo3 += 23;
        for (int bit = 0; bit < 54; bit++) {
            // deckMask uses the same bit layout as drawCardRow.
            if ((this.table.deckMask >> bit & 1L) > 0L) {
                if (bit == 52) {
                    this.imgCard.drawFrame(g, xo2, yo3, 1, 13);
                    xo2 += interval;
                } else if (bit == 53) {
                    this.imgCard.drawFrame(g, xo2, yo3, 0, 13);
                    xo2 += interval;
                } else {
                    this.imgCard.drawFrame(g, xo2, yo3, bit & 3, bit / 4);
                    xo2 += interval;
                }
            }
        }
        yo3 += 25;
        g.setColor(16777215);
        this.game.drawTabText(g, "记住底牌，按5键开始打牌！", 60, yo3, 120, 20, 16777215, 3876352);
    }

    /**
     * Poses 1..10 draw a 40x40 cell of bankC frame party * 10 + pose - 1, row slotTimer / 2.
     * Example: 515 (pose 3, 2 rows) shows rows 0 and 1 for two paints each. Pose 11 draws the
     * seat's bid instead.
     */
    private void drawSpeaker(Graphics g, int xo, int yo, int target) {
        if ((this.cardInfo[target] & 255) != 0) {
            switch (this.cardInfo[target] & 255) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (this.slotTimer[target] >= (this.cardInfo[target] >> 8 & 255) * 2) {
                        this.slotTimer[target] = 0;
                    }
                    if (target == 0) {
                        this.prevStance = 0 + this.game.party[target] * 10 + (this.cardInfo[target] & 255) - 1;
                    }
                    this.game.bankC.loadFrame(0 + this.game.party[target] * 10 + (this.cardInfo[target] & 255) - 1);
                    GameCanvas.drawClippedImageAt(g, this.game.bankC.image, xo + 2, yo + 2, 0, this.slotTimer[target] / 2 * 40, 40, 40);
                    this.slotTimer[target]++;
                    break;
                case 11:
                    drawBid(g, xo + 20, yo + 15, this.table.bidValues[target]);
                    break;
                default:
                    break;
            }
        }
    }

    // Positions in GameConfig pack x in the low 16 bits and y in the high 16 bits, except resultPos,
    // bubblePos and bubbleTailPos, which keep x high and y low.
    public void drawTableAndPlayerSlots(Graphics g) {
        // In state 15 with an effect the whole table shakes 3 px every other paint.
        int x = 0;
        int y = 0;
        if (this.state == 15 && this.flagTimer != -1) {
            this.animY++;
            if (this.animY > 1) {
                this.animY = 0;
            }
            x = this.animY * 3;
            y = this.animY * 3;
        }
        g.drawImage(this.bg, x, y, 20);
        for (int idx = 0; idx < 3; idx++) {
            // A frame is highlighted when it is activeSeat, and blinks in the second color when
            // its showSuggests bit is set, blinkTimer is odd and no zoom card is up.
            this.game.drawSeatFrame(g, this.table.activeSeat == idx, (GameConfig.seatPos[idx] & 65535) + x,
                    (GameConfig.seatPos[idx] >> 16) + y,
                    this.blinkTimer % 2 != 0 && (this.showSuggests >> idx & 1) != 0 && this.game.zoomTimer <= 0 ? 16773120 : 3562778);
            // Seat 0's portrait is hidden during play while the zoom card covers it.
            if (idx != 0 || !this.game.optZoom || this.game.zoomTimer <= 0 || this.state != 7) {
                drawSpeaker(g, (GameConfig.seatPos[idx] & 65535) + x, (GameConfig.seatPos[idx] >> 16) + y, idx);
            }
        }
        this.blinkTimer++;
        if (this.blinkTimer > 9) {
            this.blinkTimer = 0;
        }
        this.game.bankB.loadFrame(4);
        for (int idx = 0; idx < 3; idx++) {
            // Badge 1 draws the hero badge, badge 2 the card-back icon with the seat's card count.
            if ((this.cardInfo[idx] >> 16 & 255) != 0) {
                switch (this.cardInfo[idx] >> 16 & 255) {
                    case 1:
                        this.game.drawHeroBadge(g, this.game.party[idx], (GameConfig.seatPos[idx] & 65535) + 3 + x,
                                (GameConfig.seatPos[idx] >> 16) + 44 + y);
                        break;
                    case 2:
                        this.game.bankB.loadFrame(4);
                        g.drawImage(this.game.bankB.image, (GameConfig.seatPos[idx] & 65535) + 3 + x,
                                (GameConfig.seatPos[idx] >> 16) + 44 + y, 20);
                        this.game.drawNumber(g, this.table.cardCounts[idx], (GameConfig.seatPos[idx] & 65535) + 27 + x,
                                (GameConfig.seatPos[idx] >> 16) + 46 + y, 7, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only one bubble shows at a time, since all are cleared first. Indexes below 10 come from
     * DialogText.phrases, others from the speaker's hero options. For types 6..10, 13 and 14 the
     * combination name is wrapped in separators, so it takes secondaryColor inside the bubble.
     */
    private void sayRandPhrases(int player, int pri) {
        if (pri != -1 && this.game.optChat) {
            for (int i = 0; i < 3; i++) {
                clearMessage(i);
            }
            this.opponentIdleTimer = 0;
            this.msgIdx[player] = pri;
            if (pri < 10) {
                this.bubbleText = DialogText.phrases[pri];
            } else {
                this.bubbleText = this.game.heroes[this.game.party[player]].options[pri - 10];
            }
            String calc = "";
            switch (this.comboType[player] & 15) {
                case 6:
                    calc = "顺子！";
                    break;
                case 7:
                    calc = "双顺！";
                    break;
                case 8:
                    calc = "三顺！";
                    break;
                case 9:
                case 10:
                    calc = "飞机带翅膀！";
                    break;
                case 13:
                    calc = "炸弹！";
                    break;
                case 14:
                    calc = "火箭！";
                    break;
                default:
                    break;
            }
            // "@" marks where the name of the played combination goes.
            if (this.bubbleText == "@" && calc == "") {
                clearMessage(player);
                return;
            }
            if (calc != "") {
                calc = "|" + calc + "|";
            }
            // "@" becomes the wrapped name, or vanishes for other types.
            this.bubbleText = replaceText(this.bubbleText, "@", calc);
            // Layout has to follow the replacement, since wrapText measures the final text.
            setTextStyle(this.primaryColor, this.secondaryColor, 20);
            prepareText(this.bubbleText, "|", 160);
            this.msgTimer[player] = 0;
        }
    }

    private void clearMessage(int idx) {
        this.msgIdx[idx] = -1;
        this.msgTimer[idx] = 0;
    }

    /**
     * The box is 22 px per line plus 4 high and 170 wide, or the text width plus 8 for one line;
     * seat 0's box grows upward and seat 2's leftward. Example: two lines give 48 px. At tick 1 it
     * is half size, shifted by half the full size; tick 0 draws only the tail. Returns the box's
     * top-left corner for the text.
     */
    private int[] drawBubble(Graphics g, int target, int tick) {
        int w = 170;
        int x = GameConfig.bubblePos[target] >> 16;
        int y = GameConfig.bubblePos[target] & 65535;
        int h = this.lineColors[0] * 22 + 4;
        if (this.lineColors[0] == 1) {
            w = this.game.textWidth(this.bubbleText) + 8;
        }
        if (target == 0) {
            y -= h;
        }
        if (target == 2) {
            x -= w;
        }
        if (tick == 1) {
            w /= 2;
            h /= 2;
            x += w;
            y += h;
        }
        // Two overlapping white rectangles leave 9 px corners open, which the bankB corner images
        // fill.
        if (tick > 0) {
            g.setColor(16777215);
            g.fillRect(x, y + 9, w, h - 18);
            g.fillRect(x + 9, y, w - 18, h);
            g.setColor(0);
            g.drawLine(x, y + 8, x, y + h - 8);
            g.drawLine(x + w - 1, y + 8, x + w - 1, y + h - 8);
            g.drawLine(x + 8, y, x + w - 8, y);
            g.drawLine(x + 8, y + h - 1, x + w - 8, y + h - 1);
            g.setColor(9226751);
            g.drawLine(x + 1, y + 8, x + 1, y + h - 8);
            g.drawLine(x + w - 2, y + 8, x + w - 2, y + h - 8);
            g.drawLine(x + 8, y + 1, x + w - 8, y + 1);
            g.drawLine(x + 8, y + h - 2, x + w - 8, y + h - 2);
            this.game.bankB.loadFrame(6);
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x, y, 0, 0, 9, 9);
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x, y + h - 9, 0, 9, 9, 9);
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x + w - 9, y, 9, 0, 9, 9);
            GameCanvas.drawClippedImageAt(g, this.game.bankB.image, x + w - 9, y + h - 9, 9, 9, 9, 9);
        }
        switch (target) {
            case 0:
                this.game.bankB.loadFrame(8);
                g.drawImage(this.game.bankB.image, GameConfig.bubbleTailPos[0] >> 16, GameConfig.bubbleTailPos[0] & 65535, 20);
                break;
            case 1:
                this.game.bankB.loadFrame(7);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, GameConfig.bubbleTailPos[1] >> 16, GameConfig.bubbleTailPos[1] & 65535, 0, 0, 19, 12);
                break;
            case 2:
                this.game.bankB.loadFrame(7);
                GameCanvas.drawClippedImageAt(g, this.game.bankB.image, GameConfig.bubbleTailPos[2] >> 16, GameConfig.bubbleTailPos[2] & 65535, 19, 0, 19, 12);
                break;
            default:
                break;
        }
        int[] pos = new int[2];
        pos[0] = x;
        pos[1] = y;
        return pos;
    }

    /**
     * Text starts 4 px inside the box once the bubble has passed its half-size tick.
     */
    private void drawToasts(Graphics g) {
        if (!this.game.optChat) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (this.msgIdx[i] > -1) {
                int[] pos = drawBubble(g, i, this.msgTimer[i]);
                if (this.msgTimer[i] > 1) {
                    int px = pos[0];
                    int py = pos[1];
                    px += 4;
                    py += 4;
                    drawText(g, px, py);
                }
            }
        }
    }

    public void setTextStyle(int color1, int color2, int height) {
        this.lineHeight = height;
        this.primaryColor = color1;
        this.secondaryColor = color2;
    }

    public void prepareText(String text, String sep, int width) {
        this.bubbleText = text;
        this.separator = sep;
        // extractBreaks has to run before StringTable.wrapText so that the layout measures the
        // text without separators. Width 160 passes 160 * 14 / 240 = 9 as the last argument.
        this.lineStarts = extractBreaks();
        this.lineColors = StringTable.wrapText(this.bubbleText, width, width * 14 / 240);
    }

    /**
     * Replaces every occurrence. The search restarts at index 0 and one character is removed per
     * match, so toReplace must be one character long and replace must not contain it.
     */
    public static String replaceText(String a, String toReplace, String replace) {
        int unused = 0;
        int start = 0;
        for (int index = a.indexOf(toReplace); index > -1; index = a.indexOf(toReplace)) {
            a = a.substring(start, index) + replace + a.substring(index + 1, a.length());
        }
        return a;
    }

    // Removes the separators from bubbleText and returns the positions where the color switches.
    private int[] extractBreaks() {
        // Separators are taken as one character (from moves one past each). Example: "ab|cd|e"
        // gives the text "abcde" and breaks 2 and 4, so "cd" is drawn in the second color.
        int count = 0;
        int pos = 0;
        do {
            pos = this.bubbleText.indexOf(this.separator, pos);
            if (pos > -1) {
                count++;
                pos++;
            }
        } while (pos > -1);
        int[] breaks = new int[count];
        int from = 0;
        String stripped = "";
        for (int i = 0; i < count; i++) {
            breaks[i] = this.bubbleText.indexOf(this.separator, from);
            stripped = stripped + this.bubbleText.substring(from, breaks[i]);
            from = breaks[i] + 1;
        }
        this.bubbleText = stripped + this.bubbleText.substring(from, this.bubbleText.length());
        for (int i = 0; i < count; i++) {
            breaks[i] -= i;
        }
        return breaks;
    }

    // lineColors[0] holds the line count, the following entries the line lengths.
    public void drawText(Graphics g, int px, int py) {
        // Line n starts at the sum of lineColors[1..n], the lengths of the lines before it.
        // breakIndex and usePrimary carry across lines, so a colored run split by wrapping keeps
        // its color on the next line. Each segment up to a break is drawn and the color flips; the
        // rest of the line is drawn in the current color.
        int usePrimary = 1;
        String unusedText = "";
        int breakIndex = 0;
        int lineStart = 0;
        int unusedA = 0;
        int unusedB = 0;
        for (int line = 0; line < this.lineColors[0]; line++) {
            int x = px;
            if (line == 0) {
                lineStart = 0;
            } else {
                lineStart += this.lineColors[line];
            }
            int lineEnd;
            if (line + 1 >= this.lineColors[0]) {
                lineEnd = this.bubbleText.length();
            } else {
                lineEnd = lineStart + this.lineColors[line + 1];
            }
            if (lineEnd >= this.bubbleText.length()) {
                lineEnd = this.bubbleText.length();
            }
            int from = lineStart;
            for (; this.lineStarts.length > breakIndex && lineEnd > this.lineStarts[breakIndex]; breakIndex++) {
                g.setColor(usePrimary != 0 ? this.primaryColor : this.secondaryColor);
                usePrimary = usePrimary == 0 ? 1 : 0;
                String part = this.bubbleText.substring(from, this.lineStarts[breakIndex]);
                g.drawString(part, x, py + this.lineHeight * line, 20);
                from = this.lineStarts[breakIndex];
                x += this.game.textWidth(part);
            }
            if (from < lineEnd) {
                g.setColor(usePrimary != 0 ? this.primaryColor : this.secondaryColor);
                g.drawString(this.bubbleText.substring(from, lineEnd), x, py + this.lineHeight * line, 20);
            }
        }
    }
}
