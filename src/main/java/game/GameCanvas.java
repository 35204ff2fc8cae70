/*
 * Runs the game's front-end screens (title, main menu, hero selection, options, records, save
 * menu, about and exit) with MIDP lcdui, and hands the board screen to a BattleScreen. A numeric
 * state picks what render draws each frame, and each screen reads the frame's keyCode inside that
 * same call to act on input. Screens ask for a change through setState, which only queues
 * pendingState; applyTransition later swaps it in, cleans up after the old state, loads logos and
 * runs the new state's setup. Per-hero coins, statistics and unlock flags live in parallel
 * eight-entry arrays that loadSave and saveProgress move to and from an UpdateStore by field
 * offset.
 */
package game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas {
    /**
     * Screen currently drawn, -1 until the first transition; render handles 0 to 7 and 16,
     * renderScreen handles 120 to 125.
     */
    protected int state;
    /**
     * Screen queued by setState, -1 when none; it only takes effect when applyTransition is next
     * called.
     */
    protected int pendingState = -1;
    /**
     * State left at the last transition; exitPrevState switches on it to release banks or stop
     * music for the screen just left.
     */
    protected int prevState = -1;
    /**
     * Per-screen animation counter, zeroed on every transition; each screen gives it its own
     * range, such as 0..7 for the title blink or 0..15 for the sound prompt.
     */
    protected int animFrame;
    protected int transFrame;
    /**
     * Row or tab chosen on the options, records, sound-prompt and hero-info screens; the setup for
     * those states resets it to 0.
     */
    private int cursor;
    public GameCanvas2 canvas;
    /**
     * Built by initResources; state 16 passes it update, keys and painting every frame.
     */
    BattleScreen boardView;
   /**
    * Shared by the static getRandomNumber but created in the constructor, so an instance must
    * exist before any random pick.
    */
   private static Random random;
    /**
     * Image banks used by calling loadFrame and then reading image; releaseBanks touches all four,
     * so every one must be non-null by then.
     */
    ResourceImages bankA;
    ResourceImages bankB;
    ResourceImages bankC;
    ResourceImages effectSheet;
    /**
     * When set, applyTransition clears it and at once queues pendingArg as a further state,
     * chaining two transitions.
     */
    public boolean stateChanged = false;
    public int pendingArg = -1;
    /**
     * False makes the next applyTransition swap the state but skip that state's setup once;
     * setState(16, false) uses it to go back to the board without stopping sound, releasing banks
     * or resetting setupMode.
     */
    private boolean keepScreen = true;
    /**
     * GameCanvas2.noKey (0x0fffffff) means no key this frame. The screens compare against it.
     */
    public int keyCode;
    /**
     * Main-menu entry shown, wrapping at both ends of mainMenuItems.
     */
    private int menuIndex = 0;
    /**
     * At -1 the save-menu side pieces use frame 30; from 0 to 3 they step through frames 30 and 31
     * (flashTimer / 2), after which it returns to -1.
     */
    private int flashTimer = -1;
    private int flashDir = 1;
    /**
     * Order matters: renderSetup maps index 0 and 1 to the two startGame modes, 2 to options, 3 to
     * state 125, 4 to records and 5 to the exit question.
     */
    private String[] mainMenuItems = new String[] { "完整模式", "快速游戏", "游戏设置", "更多游戏", "帮助关于",
            "退出游戏" };
    /**
     * Horizontal centre of the sliding save-menu label, moved by advanceDialog.
     */
    private int dialogX = 0;
    /**
     * 0 slides the label in, 1 holds it centred and takes keys, 2 slides it out before the chosen
     * action runs.
     */
    private int dialogPhase = 0;
    /**
     * Height of the bar at the foot of the title and main menu; its top is at 310 minus this, 262
     * for 48.
     */
    private int bottomBarHeight = 48;
    /**
     * Save-menu entry shown, 0..3, indexing saveMenuItems.
     */
    private int menuSel = 0;
    /**
     * Set when back is pressed in the save menu, so after the slide-out control returns to the
     * hero list or board instead of acting on menuSel.
     */
    private boolean confirmed = false;
    /**
     * Entry 0 is relabelled every frame from setupMode; the order of the rest is what
     * renderSaveMenu maps to options, records and leaving.
     */
    private String[] saveMenuItems = new String[] { "继续游戏", "游戏设置", "帮助关于", "回上一级" };
    /**
     * renderTitleSlots draws one character of this under each of its four icons.
     */
    private String soundLabel = "音效选项";
    public int[] roleAnimOffsets = new int[] { 131075, 131076, 0, 65538 };
    /**
     * Drives the title-banner overlay, cycling 0..5.
     */
    private int animTick = 0;
    /**
     * Index i is drawn beside option row i.
     */
    private boolean[] toggleStates = new boolean[] { false, false, false, false };
    /**
     * Counts idle-portrait frames; at 12 the panel falls back to the still portrait until a slide
     * ends and resets it.
     */
    private int blinkCount = 0;
    /**
     * Line layout built by buildHeroText for hero-info pages 0 and 5, in the wrapText form read by
     * drawWrappedText.
     */
    private byte[] wrappedText;
    private int textLine = 0;
    /**
     * While dialogShown is true the save menu and hero list handle only dialog keys; dialogType 0
     * is a side-by-side yes/no, 1 two stacked choices, and dialogChoice 0 means the first choice.
     */
    public boolean dialogShown = false;
    public int dialogType = 0;
    public int dialogChoice = 0;
    private String dialogText = "";
    private String secondChoiceText = "";
    /**
     * 0 hides the toast; showToast starts it at 1 and renderToast counts it up toward
     * toastDuration.
     */
    private int toastTimer = 0;
    private String toastText = "";
    private byte[] toastLines;
    /**
     * -1 keeps the toast up until hideToast.
     */
    private int toastDuration = 10;
    public boolean toastDone = false;
    /**
     * Digit sheet built from bankA image 8 on the first drawNumber call.
     */
    private TileSheet digits;
    /**
     * Text of the about screen, laid out by renderAbout from aboutLines.
     */
    private String aboutText = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用" + "" + 12 + "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
    /**
     * logoHot is drawn beside the highlighted main-menu entry and logoLast on the more-games
     * screen; loadLogo loads and drops them as states change.
     */
    private Image logoHot;
    private Image logoLast;
    /**
     * Animation counter for logoHot, 0..49.
     */
    private int logoFrame;
    public static byte prevKey = -1;
    public static boolean exitRequested = false;
    public static byte logoPhase = 0;
    private byte[] aboutLines;
    /**
     * 0..29, giving 0..5 progress dots at one per five frames.
     */
    private int activateTick = 0;
    /**
     * Vertical offset of the about text, kept between windowHeight - lineCount * 18 and 0.
     */
    private int aboutScroll = 0;
    /**
     * Set when the more-games screen is confirmed and cleared on entering the main menu;
     * openWebAndExit reads it on some paths.
     */
    private boolean webLinkShown;
    /**
     * Set once openWebAndExit has called notifyDestroyed; state 125 then draws nothing.
     */
    private boolean exitDone;
    /**
     * How many glyphs as wide as that character fit across 240 pixels; computed when the class is
     * initialised, so GameCanvas2.font must be non-null by then.
     */
    static final int charWidth = 240 / GameCanvas2.font.stringWidth("正");
    private UpdateStore saveStore = new UpdateStore();
    /**
     * Per-hero counters, indexed 0..7 like heroes. Landlord and farmer games and wins are stored;
     * totalGames and totalWins are kept in memory and rebuilt by loadSave.
     */
    private int[] landlordGames = new int[8];
    private int[] landlordWins = new int[8];
    private int[] farmerGames = new int[8];
    private int[] farmerWins = new int[8];
    private int[] coins = new int[8];
    private int[] totalGames = new int[8];
    private int[] totalWins = new int[8];
    private int[] lockCount = new int[8];
    /**
     * True while a hero is unavailable; loadSave sets it from bit i of the unlock mask, a clear
     * bit meaning locked.
     */
    public boolean[] locked = new boolean[8];
    /**
     * Hero texts read by loadHeroes; pickParty clears the ones left out of the party.
     */
    public DialogText[] heroes = new DialogText[8];
    /**
     * Hero indexes of the three seats; party[0] is the chosen hero, the only one recordResult and
     * adjustCoins change.
     */
    public int[] party = new int[3];
    /**
     * 0 for the full mode with hero choice and saving, 1 for the quick game; set by startGame from
     * the main-menu index.
     */
    public int mode = 0;
    /**
     * Where the shared options, records and save menus were opened from: 0 main menu, 1 hero list,
     * 2 board. It picks their background and where back leads.
     */
    public int setupMode = 0;
    public boolean musicOn = true;
    /**
     * Hero shown in the hero list, clamped to 0..7.
     */
    private int heroIndex = 0;
    /**
     * slideFrom is the lower of the two heroes in a slide or -1 when idle, slideStep runs 0..3,
     * and slideDir is 1 moving right and -1 moving left.
     */
    private int slideFrom = -1;
    private int slideStep = 0;
    private int slideDir = 0;
    /**
     * Records-screen state per tab: current page, page count, total lines and the lines, at 13
     * lines a page.
     */
    private int[] pageIndex;
    private int[] pageCount;
    private int[] textLen;
    private StringTable pages[];
   /**
    * Marquee offset in 4-pixel steps, shared by drawTabText and drawTwoToneText; the hero list
    * resets it when the hero changes.
    */
   public int scrollPos = 0;
    /**
     * Stored inverted in bits 1..3 of the options word.
     */
    public boolean optZoom = true;
    public boolean optChat = true;
    public boolean optHints = true;
    public boolean firstPlayTip = true;
    public int logo;
   public int zoomTimer = 0;
    public int extraCount = 0;
    /**
     * Sound players built in loadBanks from numeric sound ids.
     */
    SoundPlayer cmdIdle;
   SoundPlayer cmdDoor;
    SoundPlayer cmdNewRole;
    SoundPlayer cmdNext;
    SoundPlayer cmdNav;
    SoundPlayer cmdSelect;
    SoundPlayer cmdClose;
    SoundPlayer cmdCancel2;
    SoundPlayer cmdOpen;
    SoundPlayer cmdLose;
    SoundPlayer cmdLocked;
    SoundPlayer cmdDie;


    /**
     * State -1 means nothing is drawn until the first transition. Each construction replaces the
     * static Random.
     */
    public GameCanvas(GameCanvas2 canvas) {
        this.canvas = canvas;
        this.state = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

	/**
	 * Restarts the current track if looping was on, then stops all sound again unless the screen
	 * is the title (0) or main menu (1).
	 */
	public void resumeSounds() {
    	if (SoundPlayer.looping && SoundPlayer.current != null) SoundPlayer.current.loop();
        if(this.state != 1 && this.state != 0) {
   	     SoundPlayer.stopAll();
        }
    }

	/**
	 * Stops all playback, but only when a current player exists.
	 */
	public void stopSounds() {
		if(SoundPlayer.current != null) {
			SoundPlayer.stopAll();
		}
	}

    /**
     * The result is in min..max inclusive and requires max >= min. getRandomNumber(0, 7) picks one of
     * eight heroes.
     */
    public static int getRandomNumber(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Reads the four records texts one after another from a single bankA stream, so their order in
     * the resource is the tab order. Page counts round up: 27 lines give 27 / 13 = 2 plus one for
     * the remainder, 3 pages.
     */
    public void initResources() {
        boardView = new BattleScreen(this);

        pageIndex = new int[4];
        textLen = new int[4];
        pageCount = new int[4];
        pages = new StringTable[4];
        int i = 0;
        bankA = new ResourceImages('r', 13, 5);

        for(i = 0; i < 4; i++) {
            pages[i] = new StringTable(bankA.getStream());
            textLen[i] = pages[i].count;

            pageCount[i] = textLen[i] / 13;
            if (textLen[i] % 13 != 0) pageCount[i]++;

        }
        bankA.close();

    }

	/**
	 * Builds the other three image banks and the sound players, then restores the saved toggles
	 * and resets menu choices. Both this and initResources must run before any transition whose
	 * setup calls releaseBanks.
	 */
	public void loadBanks() {
        bankB = new ResourceImages('s', 48, 20);
        bankB.close();

       bankC = new ResourceImages('p', 81, 20);
        bankC.close();

        effectSheet = new ResourceImages('e', 42, 20);
        effectSheet.close();

        cmdIdle = new SoundPlayer(0);
        cmdNav = new SoundPlayer(101);
        cmdSelect = new SoundPlayer(102);
        cmdClose = new SoundPlayer(103);
        // cmdClose and cmdCancel2 play the same sound id, 103.
        cmdCancel2 = new SoundPlayer(103);
        cmdOpen = new SoundPlayer(105);
        cmdLocked = new SoundPlayer(106);
        cmdNext = new SoundPlayer(107);
        cmdLose = new SoundPlayer(108);
        cmdDie = new SoundPlayer(109);
        cmdDoor = new SoundPlayer(1);
        cmdNewRole = new SoundPlayer(2);
        loadOptions();
        menuSel = 0;
        heroIndex = 0;
        menuIndex = 0;
    }




	/**
	 * Copies the w x h region at (srcX, srcY) of the image to (x, y): the clip bounds the target
	 * box and the image is shifted so that source point lands on it (anchor 20 is TOP|LEFT). The
	 * clip is then reset to the full 240 x 320 screen, dropping any clip the caller had set.
	 */
	public static void drawClippedImageAt(Graphics graphics, Image image,
                                  int x, int y,
                                  int srcX, int srcY,
                                  int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Steps value forward within 0..limit-1: with wrap, 3 in a limit of 4 becomes 0; without it,
     * it stays 3.
     */
    public static int wrapIncrement(int value, int limit, boolean wrap) {
        return ++value >= limit ? (wrap ? 0 : limit - 1) : value;
    }

    /**
     * Mirror of wrapIncrement: 0 becomes limit - 1 when wrapping and stays 0 otherwise.
     */
    public static int wrapDecrement(int value, int limit, boolean wrap) {
        return --value < 0 ? (wrap ? limit - 1 : 0) : value;
    }

	/**
	 * Applies a state queued by setState and does nothing when none is queued. The old state is
	 * kept in prevState and the per-screen counters are zeroed before the cleanup and logo steps,
	 * which switch on those fields.
	 */
	public void applyTransition() {
       if(this.pendingState < 0) {
            return;
        }

        this.canvas.update();
        this.prevState = this.state;
        this.state = this.pendingState;
	 	confirmed = false;
	    this.pendingState = -1;
        this.animFrame = 0;
        this.transFrame = 0;
        exitPrevState();
        loadLogo();
       
        // A toast or dialog from the old screen is dropped so it cannot take keys on the new one.
        hideToast();
        hideDialog();

        // Chained request: setState here queues pendingArg with keepScreen true, so it gets full
        // setup on the next transition. If the current state came with keepScreen false, its setup
        // below is skipped by returning here.
        if(this.stateChanged) {
            this.stateChanged = false;
            if(!this.keepScreen) {
                this.setState(this.pendingArg);
                return;
            }
            this.setState(this.pendingArg);
        }

        // A state entered with keepScreen false skips its setup once; the flag is restored so
        // later transitions set up normally.
        if(!this.keepScreen) {
            this.keepScreen = true;
            return;
        }

        switch (this.state) {
        // Entering the records screen restarts every tab at page 0.
        case 3:
            for (int i = 0; i < 4; i++) {
            	 pageIndex[i] = 0;
            }
            releaseBanks();
            cursor = 0;
            break;


        case 1:
       	// The idle track loops on the title and main menu. resumeSounds keeps sounds alive only in
       	// states 0 and 1.
       	cmdIdle.loop();
            // setupMode 0 makes options and records return to the main menu.
            this.setupMode = 0;
            releaseBanks();
            cursor = 0;
            this.canvas.frameCount = 0;
        	flashTimer = -1;
        	resetSaveMenu();
            break;


        case 2:
            releaseBanks();
            cursor = 0;
            break;

        case 4:
            cursor = 0;
            break;

        case 0:
            releaseBanks();
            cmdIdle.loop();
            this.canvas.frameCount = 0;
            break;

        // Entering the hero list makes the shared menus return here (setupMode 1); cursor was just
        // set to 0, so the page-0 text is always rebuilt.
        case 5:
            this.setupMode = 1;
            cursor = 0;
            slideFrom = -1;
            slideStep = 0;
            scrollPos = 0;
            releaseBanks();
            if(cursor == 0) {
            	 this.buildHeroText(cursor);
            }
            break;
            
        // Entering the board stops all sound and marks the shared menus as opened from the board.
        case 16: 
        	SoundPlayer.stopAll();
            this.setupMode = 2; 
            releaseBanks();
            break;

        // Each entry to the save menu restarts its slide-in through resetSaveMenu.
        case 7:
            // zoomTimer restarts only when the save menu is opened from the board.
            if(this.setupMode == 2) {
                zoomTimer = 0;
            }
        	resetSaveMenu();
            break;
        }

    }

	/**
	 * Cleanup for the screen just left: leaving the hero list releases banks and leaving the main
	 * menu stops sound.
	 */
	private void exitPrevState() {
        switch (this.prevState) {
        case 5:
        	releaseBanks();
            break;
        case 1:
            SoundPlayer.stopAll();
            break;
		}
    }


	/**
	 * Clears cached frames of all four banks; none of the bank fields may be null.
	 */
	public void releaseBanks() {
        bankA.clearCache();
        bankB.clearCache();
        bankC.clearCache();
        effectSheet.clearCache();
    }

    /**
     * Only queues the change, so the current frame keeps drawing the old screen; a later call
     * before the transition replaces an earlier one.
     */
    public void setState(int nextState, boolean keepScreen) {
        this.keepScreen = keepScreen;
        this.pendingState = nextState;
    }

    public void setState(int nextState) {
        this.setState(nextState, true);
    }

    public void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

	/**
	 * Draws one frame and handles its key. renderScreen covers states 120..125, the switch covers
	 * the main screens, and the dialog and toast overlays are drawn last. Each screen reads
	 * keyCode before renderDialog, so a screen acts on confirm while renderDialog applies the
	 * dialog's navigation keys.
	 */
	public void render(Graphics g) {
		
        g.setFont(GameCanvas2.font);
    	
        int y;
        this.renderScreen(g);

        switch (this.state) {
        case 0: 
            
            // Any key leaves the title, though this frame still draws it.
            if (keyCode != GameCanvas2.noKey) this.setState(1);

            this.drawTitleBanner(g);
            // Text sits in the middle of the bar: 262 + (48 - 18) / 2 = 277, with 18 as the
            // assumed font height.
            y = 310 - bottomBarHeight;;
    		 g.setColor(0x024960);
	    	g.fillRect(0, y, 240, bottomBarHeight);
	    	y+=(bottomBarHeight-18)/2;
	    	
            // Four offset black copies outline the prompt; animFrame & 7 shows it on frames 0..3
            // and hides it on 4..7.
            if(this.animFrame < 4) {
                g.setColor(0);
                g.drawString("按任意键开始", (240 >> 1) - 1, y, 17);
                g.drawString("按任意键开始", (240 >> 1) + 1, y, 17);
                g.drawString("按任意键开始", 240 >> 1, y + 1, 17);
                g.drawString("按任意键开始", 240 >> 1, y - 1, 17);
                g.setColor(0x00FFFFFF);
                g.drawString("按任意键开始", 240 >> 1, y , 17);

            }

            this.animFrame++;
            this.animFrame &= 7;
            break;

        case 2: 
            renderOptions(g);
            break;

        case 5: 
            renderHeroList(g);
            break;


        case 1: 
        	renderSetup(g);
            break;

        case 4: 
            this.renderTitleSlots(g);
            break;

        case 3: 
            this.renderRecords(g);
            break;

        case 6: 
            // Full-screen still from bankA frame 0.
            this.bankA.loadFrame(0);
            g.drawImage(this.bankA.image, 0, 0, 20);
            break;

        case 7: 
            renderSaveMenu(g);
            break;

        case 16:
            // Order on the board: commit any pending board state, update, pass the key press and
            // the canvas's last key as a release, then paint.
            this.boardView.commitStateChange();
            this.boardView.update();
            this.boardView.keyPressed(keyCode);
            this.boardView.keyReleased(this.canvas.lastKey);
            this.boardView.paint(g);

        }

        this.renderDialog(g);
        this.renderToast(g);
 

    }


    /**
     * Main menu: one label at a time with arrows above and below; up and down wrap through the six
     * entries and select runs the shown one.
     */
    private void renderSetup(Graphics g) {
    	
        int y;
        switch(this.keyCode) {

        // -6, -5 and KEY_NUM5 (53) all select here.
        case -6:
        case -5:
        case 53: 
            switch (this.menuIndex) {
            case 4:
            	setState(3);
            	break;
            
            // Entering state 125 makes loadLogo call openWebAndExit.
            case 3:
            	setState(125);
            	break;
            
            case 2:
            	setState(2);
            	break;
            
            // Index 0 starts mode 0 with hero choice, index 1 mode 1, the quick game.
            case 0:
            case 1:
            	this.startGame(this.menuIndex);
            	break;
            	
            case 5:
            	showExitConfirm(false);
            	break;

            }

            break;

        // -2 and KEY_NUM8 (56) step forward; -1 and KEY_NUM2 (50) step back.
        case -2:
        case 56: 
            this.menuIndex = wrapIncrement(this.menuIndex, mainMenuItems.length, true);
            break;

        case -1:
        case 50: 
            this.menuIndex = wrapDecrement(this.menuIndex, mainMenuItems.length, true);
            break;
        }
        
     
        drawTitleBanner(g);
        y = 310 - bottomBarHeight;;
		 g.setColor(0x024960);
    	g.fillRect(0, y, 240, bottomBarHeight);
      	drawArrow(g,115,y,2);
    	drawArrow(g,115,y + bottomBarHeight - 7,3);
    	// Entry 3 is drawn red instead of yellow.
    	drawShadowText(g,mainMenuItems[menuIndex],120,y+ (bottomBarHeight-18)/2 ,17,(menuIndex==3) ?(0x00FF0000): (0x00FFFF00),0);
    
    	
    	if(menuIndex==3)
    	{
    		// Places the logo just right of the centred label: half of (240 + label width + 6) is
    		// the label's right edge plus 3.
    		drawLogo((240 + g.getFont().stringWidth(mainMenuItems[menuIndex]) + 6) >> 1, y + (bottomBarHeight - 18) / 2);
    	}
    }

    /**
     * Save menu shared by the hero list (setupMode 1) and the board (setupMode 2). Like the main
     * menu it shows one entry; the label slides in, takes keys while centred and slides out, and
     * the chosen action waits until advanceDialog reports the slide-out done.
     */
    private void renderSaveMenu(Graphics g) {
        int saveOffsetY;

        // While a dialog is up only its keys are handled, and this method draws nothing for the
        // frame.
        if(this.dialogShown) {
            switch (this.keyCode) {
            // Back closes the dialog and re-enters the save menu, which restarts the slide-in.
            case -7:
                this.hideDialog();
                switch (this.setupMode) {
                case 1:
                     setState(7);
                     break;

                case 2:
                	 setState(7);
                    break;
                }

                return;

            case -6:
            case -5:
            case 53:
                this.hideDialog();

                // First choice: on the board, the board is wound down and play goes to the hero
                // list in full mode or the main menu otherwise; from the hero list, progress is
                // saved before the main menu.
                if(this.dialogChoice == 0) {
                    if(this.setupMode == 2) {
                        this.boardView.releaseImages();
                        this.boardView.nextState = 0xA;
                         this.boardView.commitStateChange();

                        if(this.mode == 0) {
                            this.selectHero(this.heroIndex);
                        } else {
                        	 this.setState( 1);
                        }
                    } else {
                        this.saveProgress();
                        this.setState(1);
                    }
                } else {
                    switch (this.setupMode) {
                    case 1:
                    	 this.setState(1);
                        break;

                    case 2:
                    	 this.setState(7);
                    }
                }

                cmdSelect.playOnce();
                break;
            }

            return;
        }

        // Entry 0 reads "continue" on the board and "save" elsewhere.
        this.saveMenuItems[0] = (this.setupMode == 2)? "继续游戏": "存储游戏";

        // Keys count only while the label is held centred.
        if(this.dialogPhase == 1) {
            switch (this.keyCode) {
            // Back marks the exit so that after the slide-out control returns to the screen the
            // menu came from.
            case -7:
                cmdSelect.playOnce();
                this.dialogPhase = 2;
                this.confirmed = true;
                break;

            case -6:
            case -5:
            case 53:
                cmdSelect.playOnce();
                this.dialogPhase = 2;

                // Entry 0 in full mode away from the board saves at once and puts the phase back
                // to 1, so the menu stays open with a toast; every other select slides out and is
                // acted on below.
                if(this.menuSel != 0 || this.setupMode == 2 || this.mode != 0) {
                    break;
                }

                this.saveProgress();
                this.showToast("保存成功！", 10);
                this.dialogPhase = 1;
                break;

            case -4:
            case 54:
                this.menuSel = wrapIncrement(this.menuSel, 4, true);
                cmdNav.playOnce();
                break;

            case -3:
            case 52:
                this.menuSel = wrapDecrement(this.menuSel, 4, true);
                cmdNav.playOnce();
                break;
            }
        }

        // Label row: y 100 over the main menu, 157 over the hero panel, 114 over the board.
        saveOffsetY = 100;

        switch (this.setupMode) {
        case 1:
            saveOffsetY = 157;
            this.renderHeroPanel(g);
            break;

        case 2: 
            saveOffsetY = 114;
            this.boardView.drawTableAndPlayerSlots(g);
            this.boardView.drawHand(g);
        }

        if(this.setupMode == 1) {
            int cfgBaseY = 283;
            this.bankB.loadFrame(2);
            drawClippedImageAt(g, this.bankB.image, 6, cfgBaseY, 0, 0, 52, 30);
            drawClippedImageAt(g, this.bankB.image, 182, cfgBaseY, 52, 0, 52, 30);
            this.bankB.loadFrame(36);
            drawClippedImageAt(g, this.bankB.image, 17, cfgBaseY + 8, 25, 0, 25, 13);
        }

        // advanceDialog returns true only after the label has left the screen, and only then does
        // the chosen entry run.
        if(this.advanceDialog()) {
            if(this.confirmed) {
                switch (this.setupMode) {
                case 1:
                     setState(5);
                    break;

                case 2:
                     setState(16);
                    break;
                }

                return;
            }

            switch (this.menuSel) {
            // On the board, or in quick mode, entry 0 resumes the board with keepScreen false, so
            // state 16's setup is skipped. In full mode away from the board, saving was done when
            // the key was pressed.
            case 0:
                if(this.setupMode == 2) {
                     setState(16, false);
                } else {
                    if(this.mode == 0) {
                        break;
                    }

                    setState(16, false);
                }

                break;

            case 1:
                 setState(2);
                break;

            case 2:
                 setState(3);
                 break;

            // Entry 3 asks before leaving; from the hero list it asks whether to save, with yes
            // preselected, and on the board "no" is preselected.
            case 3:
                if(this.setupMode == 2) {
                   this.showDialog("确定退出？", false);
                } else {
                   this.showDialog("保存记录？", true);
                }

                break;
            }
        }

        // The backing is drawn after the actions but before the label, at the row picked above.
        this.drawSaveMenuBg(g, saveOffsetY);       
       this.drawShadowText(g,this.saveMenuItems[this.menuSel], this.dialogX, saveOffsetY + 19, 17, 0x00FFFF00, 0);
    }

    /**
     * Draws the backing centred on dialogX and the two halves of a side piece 47 pixels either
     * side of it, so the pieces move with the sliding label.
     */
    private void drawSaveMenuBg(Graphics g, int y) {
        int midX = this.dialogX;
        this.bankB.loadFrame(32);
        g.drawImage(this.bankB.image, midX, y, 17);
        if(this.flashTimer > -1) {
            this.bankB.loadFrame(30 + this.flashTimer / 2);
            int halfW = this.bankB.image.getWidth() / 2;
            drawClippedImageAt(g, this.bankB.image, midX - 47 - halfW, y + 22, 0, 0, halfW, 13);
            drawClippedImageAt(g, this.bankB.image, midX + 47, y + 22, halfW, 0, halfW, 13);
            this.flashTimer++;
            if(this.flashTimer > 3) {
                this.flashTimer = -1;
            }
        } else {
            this.bankB.loadFrame(30);
            int halfW = this.bankB.image.getWidth() / 2;
            drawClippedImageAt(g, this.bankB.image, midX - 47 - halfW, y + 22, 0, 0, halfW, 13);
            drawClippedImageAt(g, this.bankB.image, midX + 47, y + 22, halfW, 0, halfW, 13);
        }
    }

    /**
     * Puts the label back at x 0 in phase 0.
     */
    private void resetSaveMenu() {
        this.dialogX = 0;
        this.dialogPhase = 0;
    }

	/**
	 * Moves the label 40 pixels per call. From 0 it reaches 40, 80, 120 and clamps at 120 on the
	 * fourth call, entering phase 1. In phase 2 it goes on from 120 and first returns true at 360,
	 * the sixth call, and keeps returning true until resetSaveMenu.
	 */
	private boolean advanceDialog() {
        this.dialogX += 0x28;
        switch (this.dialogPhase) {
        case 0:
            if(this.dialogX > 0x78) {
                this.dialogX = 0x78;
                this.dialogPhase = 1;
            }
            break;

        case 1:
            this.dialogX = 0x78;
            break;

        case 2:
            if(this.dialogX > 0x140) {
                return true;
            }
        }

        return false;
    }


    /**
     * Sound prompt that leads to the title: four icons and their characters appear one every three
     * frames, then a cursor picks on or off. Select is ignored until animFrame reaches 12; it then
     * sets volume 30 for on or 0 for off and goes to state 0.
     */
    private void renderTitleSlots(Graphics g) {
        this.fillBackground(g, 0);
        switch(this.keyCode) {

        case -6:
        case -5:
        case 53:
            if(this.animFrame >= 12) {
                SoundPlayer.volume = (this.cursor == 0)? 30: 0;
                this.setState(0);
            }
            break;

        case -2:
        case 56:
            this.cursor++;
            if(this.cursor > 1) {
                this.cursor = 1;
            }

            break;

        case -1:
        case 0x32:
            this.cursor--;
            if(this.cursor < 0) {
                this.cursor = 0;
            }
            break;
        }

        // Icon i is drawn whole once animFrame / 3 passes i and animates while they are equal; at
        // animFrame 7, icons 0 and 1 are whole and icon 2 uses frame (2 + 7 % 3) % 4 = 3.
        int iconX = 50;
        int iconY = 0x78;
        for(int i = 0; i < 4; i++) {
            if(this.animFrame / 3 > i) {
                this.drawIcon(g, iconX + i * 0x23, iconY, 0);
                this.drawShadowText(g,this.soundLabel.substring(i, i + 1),
                		iconX + i * 0x23 + 0x11, 
                		iconY + 8, 17,
                		0x0077FD00, 
                		0x000059D3);
            }

            if(this.animFrame / 3 == i) {
                this.drawIcon(g, iconX + i * 0x23, iconY, (2 + this.animFrame % 3) % 4);
            }
        }

        // After the intro the counter cycles 12..15, giving the cursor icon frames 0..3.
        this.animFrame++;
        if(this.animFrame < 12) {
            return;
        }

        if(this.animFrame > 15) {
            this.animFrame = 12;
        }

        // The two labels are 26 pixels apart and the cursor icon follows cursor 0 or 1.
        iconY += 0x34;
        this.drawSmallIcon(g, 0x53, iconY + 1 + 0x1a * this.cursor, this.animFrame - 12);
        g.setColor(0x00FFFF00);
        g.drawString("打开", 0x6D, iconY, 20);
        g.drawString("关闭", 0x6D, iconY + 0x1a, 20);
    }

	/**
	 * Cuts one of five 35-pixel-high strips from bankB frame 5, each with its own x offset and
	 * width; any other index leaves width 0, so nothing shows.
	 */
	public void drawIcon(Graphics g, int x, int y, int icon) {
        this.bankB.loadFrame(5);
        int srcX = 0;
        int srcW = 0;
        switch (icon) {
        case 0:
            srcX = 0;
            srcW = 0x23;
            break;

        case 1:
            srcX = 0x23;
            srcW = 0x19;
            break;

        case 2:
            srcX = 60;
            srcW = 3;
            break;

        case 3:
            srcX = 63;
            srcW = 0x19;
            break;

        case 4:
            srcX = 0x58;
            srcW = 0x23;
        }
        drawClippedImageAt(g, this.bankB.image, x, y, srcX, 0, srcW, 0x23);
    }

	/**
	 * Frames are 17 x 15 pixels side by side in bankB frame 10.
	 */
	public void drawSmallIcon(Graphics g, int x, int y, int index) {
        this.bankB.loadFrame(10);
        this.drawClippedImageAt(g, this.bankB.image, x, y, index * 17, 0, 17, 0x0F);
    }

	/**
	 * Title backdrop plus an overlay that changes every two calls: ticks 0-1 show none, 2-3 bankA
	 * frame 5, 4-5 frame 6, then the tick restarts.
	 */
	private void drawTitleBanner(Graphics g) {
        this.bankA.loadFrame(4);
        g.drawImage(this.bankA.image, 0, 0, 20);
        if(this.animTick / 2 > 0) {
            this.bankA.loadFrame(5 + this.animTick / 2 - 1);
            g.drawImage(this.bankA.image, 0x67, 0x44, 20);
        }
        this.animTick++;
        if(this.animTick / 2 > 2) {
            this.animTick = 0;
        }

    }

    /**
     * Four-tab text reader: left and right switch tabs, clamped, and reset the new tab to page 0;
     * up and down page within a tab, clamped; back returns by setupMode.
     */
    private void renderRecords( Graphics g) {
        int baseX;

        switch(this.keyCode) {

        case -7:
            switch (this.setupMode) {
            case 0:
            	setState( 1);
                break;

            case 1:
            	setState( 7);
                break;

            case 2:  	
            	setState( 7);
                break;
            }

            break;

        case -4:
        case 54:
            int prevCursor = this.cursor;
            this.cursor = wrapIncrement(this.cursor, 4, false);
            if(this.cursor != prevCursor) {
                this.pageIndex[this.cursor] = 0;
            }
            break;

        case -3:
        case 52:
            prevCursor = this.cursor;
            this.cursor = wrapDecrement(this.cursor, 4, false);
            if(this.cursor != prevCursor) {
                this.pageIndex[this.cursor] = 0;
            }
            break;

        case -2:
        case 56:
            this.pageIndex[this.cursor] = wrapIncrement(this.pageIndex[this.cursor], this.pageCount[this.cursor], false);
            break;

        case -1:
        case 50:
            this.pageIndex[this.cursor] = wrapDecrement(this.pageIndex[this.cursor], this.pageCount[this.cursor], false);
            break;
        }

        // 320 - 240 - 30 puts the list at y 50, and the tabs at (50 - 24) / 2 = 13.
        int topBarHeight = 0x1e;
        int listHeight = 0xf0;
        int listTopY = 0x140 - listHeight - topBarHeight;

        g.setColor(0x00045DAE);
        g.fillRect(0, 0, 0xf0, 0x140);
        g.setColor(0x00093D6B);
        g.fillRect(0, listTopY, 0xf0, listHeight);
        g.setColor(0x001D91BF);
        g.drawLine(0, listTopY - 2, 0xf0, listTopY - 2);
        g.setColor(0x0000394F);
        g.drawLine(0, listTopY - 1, 0xf0, listTopY - 1);
        g.setColor(0x0000394F);
        g.drawLine(0, listTopY + listHeight, 0xf0, listTopY + listHeight);
        g.setColor(0x001D91BF);
        g.drawLine(0, listTopY + listHeight + 1, 0xf0, listTopY + listHeight + 1);

        g.setColor(0x00FFFF00);
        this.bankB.loadFrame(11);
        baseX = 40;
        int tabY = (0x140 - listHeight - topBarHeight - 24) / 2;
        for (int i = 0; i < 4; i++) {
            // The selected tab uses the left 34-pixel cell and the others the right one; bankB
            // frame 12 then puts each tab's 29-pixel label on top.
            this.drawClippedImageAt(g, this.bankB.image, baseX + 40 * i, tabY, i == this.cursor ? 0 : 34, 0, 34, 24);
        }

        this.bankB.loadFrame(12);
        for (int i = 0; i < 4; i++) {
            this.drawClippedImageAt(g, this.bankB.image, baseX + 40 * i + 3, tabY + 3, i * 29, 0, 29, 24);
        }

        // Arrows show only when more pages exist above or below, and animFrame bobs them.
        if(this.pageIndex[this.cursor] > 0) {
            drawArrow(g, 226, listTopY + this.animFrame, 2);
        }

        if(this.pageIndex[this.cursor] < this.pageCount[this.cursor] - 1) {
            drawArrow(g, 226, listTopY + listHeight - this.animFrame - 11, 3);
        }

        int textY = listTopY + 5;
        int lineOffset = this.pageIndex[this.cursor] * 13;
        for (int i = 0; i < 13 && lineOffset < this.textLen[this.cursor]; i++, lineOffset++) {
            g.drawString(this.pages[this.cursor].getString(lineOffset),
            		12, 
            		textY, 20);
            textY += 0x12;
        }

        // Page footer, for example "- 2/3 -".
        g.drawString(new StringBuffer().append("- ")
        		.append(this.pageIndex[this.cursor] + 1)
        		.append("/").append(this.pageCount[this.cursor])
        		.append(" -")
        		.toString()
        		,0x78,
        		listTopY + listHeight + 5, 17);
        // animFrame bounces between -1 and 3 here by flipping flashDir at the ends.
        if(this.animFrame > 2) {
            this.flashDir = -1;
        }

        if(this.animFrame < 0) {
            flashDir = 1;
        }

        this.animFrame += this.flashDir;
        this.canvas.drawText(g, "返回", 0x00FFFF00);
    }

    /**
     * Four toggles (sound, zoom, chat, hints), moved through with up and down, which wrap, and
     * flipped with select; back returns by setupMode. The background depends on where the menu was
     * opened.
     */
    private void renderOptions(Graphics g) {
        int y;
        switch(this.keyCode) {
        case -6:
        case -5:
        case 53:
            switch (this.cursor) {
            case 0: 
                // Any nonzero volume, such as the 30 set by the sound prompt, becomes 0 and stops
                // playback; 0 becomes 100.
                SoundPlayer.volume = (SoundPlayer.volume == 0)? 100: 0;
                if(SoundPlayer.volume == 0) {
                    SoundPlayer.stopAll();
                }
                cmdSelect.playOnce();
                break;

            case 1: 
                this.optZoom = !this.optZoom;
                this.zoomTimer = 0;
                cmdSelect.playOnce();
                break;

            case 2: 
                this.optChat = !this.optChat;
                cmdSelect.playOnce();
                break;

            case 3: 
                this.optHints = !this.optHints;
                // Turning hints back on during a board game asks the board for a fresh suggestion
                // at once.
                if(this.optHints && this.setupMode == 2) {
                    this.boardView.refreshSuggestion();
                }
                cmdSelect.playOnce();
                break;
            }

            break;

        case -7:
            cmdSelect.playOnce();

            switch (this.setupMode) {
            case 0:
            	 this.setState(1);
                break;

            case 1:
            	 this.setState(7);
                break;

            case 2:
            	 this.setState(7);
            }

            break;

        case -1:
        case 50:
            cmdNav.playOnce();
            this.cursor = wrapDecrement(this.cursor, 4, true);
            break;

        case -2:
        case 56:
            cmdNav.playOnce();
            this.cursor = wrapIncrement(this.cursor, 4, true);
            break;
        }

        // The first switch reads as on at any volume above 0.
        this.toggleStates[0] = SoundPlayer.volume != 0;
        this.toggleStates[1] = this.optZoom;
        this.toggleStates[2] = this.optChat;
        this.toggleStates[3] = this.optHints;

        // Column x and first row y per setupMode: (70, 170) over the title, (70, 132) over the
        // hero panel, (100, 110) over the board; rows are 30 pixels apart.
        y = 0;
        int rowSpacing = 0x1E;
        int value =  0x26;

        switch (this.setupMode) {

        case 0: 
        	value = 70;
        	y = 0xAA;
            this.drawTitleBanner(g);
            break;

        case 1: 
        	value = 70;
            y = 0x84;
            this.renderHeroPanel(g);
            break;

        case 2: 
            y = 110;
            value=100;
            this.boardView.drawTableAndPlayerSlots(g);
            this.boardView.drawHand(g);
        }

        
        this.bankB.loadFrame(55 - 0x14);
        for(int i = 0; i < 4; i++) {
            // The selected row's backing uses the upper 18-pixel half of the strip, other rows the
            // lower half.
            this.drawClippedImageAt(g, this.bankB.image,  value, y + i * rowSpacing, 0, i == this.cursor ? 0 :0x12, 0x5d, 0x12);
        }

        this.bankB.loadFrame(41 - 0x8);
        for(int i = 0; i < 4; i++) {
            this.drawClippedImageAt(g, this.bankB.image, 
            		((value  )+ 20) ,y + i * rowSpacing + 2, 
            		 0, 
            		 i * 0x0D, 
            		 0x1b, 
            		 0x0D);
            // The on/off mark takes the 13-pixel cell at x 0 when on and the one at x 14 when off.
            this.drawClippedImageAt(g, this.bankB.image, 
            		((value  ) + 58), 
            		y + i * rowSpacing + 2, 
            		this.toggleStates[i] ? 0 : 14, 0x34, 0x0D, 0x0D);
        }

        if(this.setupMode == 1) {
            int cfgBaseY = 283;
            this.bankB.loadFrame(2);
            drawClippedImageAt(g, this.bankB.image, 6, cfgBaseY, 0, 0, 52, 30);
            drawClippedImageAt(g, this.bankB.image, 182, cfgBaseY, 52, 0, 52, 30);
            this.bankB.loadFrame(36);
            drawClippedImageAt(g, this.bankB.image, 17, cfgBaseY + 8, 25, 0, 25, 13);
        }
        
        int cfgBaseY = 283;
        this.bankB.loadFrame(2);
        drawClippedImageAt(g, this.bankB.image, 6, cfgBaseY, 0, 0, 52, 30);
        drawClippedImageAt(g, this.bankB.image, 182, cfgBaseY, 52, 0, 52, 30);
        this.bankB.loadFrame(36);
        drawClippedImageAt(g, this.bankB.image, 17, cfgBaseY + 8, 25, 0, 25, 13);
        
    }

	/**
	 * Top panel of the hero list, also drawn behind the save and options menus opened from it:
	 * portrait with slide or idle animation, arrows, and level, coins, badge and stars for an
	 * unlocked hero or placeholders for a locked one.
	 */
	private void renderHeroPanel(Graphics g) {
        this.bankA.loadFrame(11);
        g.drawImage(this.bankA.image, 0, 0, 20);

        int panelX = 25;
        int panelY = 16;

        
        // Portraits are clipped to the 44 x 59 frame so sliding images stay inside it.
        g.setClip(panelX, panelY, 44, 59);
        // A slide runs steps 0..3 between heroes slideFrom and slideFrom + 1; at the ends of the
        // list slideFrom is -1 or 7, so no slide runs. Locked heroes show bankC frame 80, others
        // frame 10 x index.
        if(this.slideFrom > -1 && this.slideFrom < 7) {
            // Moving right: steps 0..2 push the old portrait left 20 pixels per step and step 3
            // shows the new one.
            if(this.slideDir == 1) {
                if(this.slideStep <= 2) {
                    this.bankC.loadFrame(this.locked[this.slideFrom] ? 80: 0 + this.slideFrom * 10);
                    g.drawImage(this.bankC.image,panelX + 3 - 20 * this.slideStep, panelY + 3, 20);
                } 

                if(this.slideStep > 2) {
                    this.bankC.loadFrame(this.locked[this.slideFrom + 1] ? 80: 0 + (this.slideFrom + 1) * 10);
                    g.drawImage(this.bankC.image, panelX + 3 + 20 - (this.slideStep - 3), panelY + 3, 20);
                } 
            } else {
                // Moving left: steps 0..2 push the higher hero right, and step 3 shows the lower
                // one.
                if(this.slideStep <= 2) {
                    this.bankC.loadFrame(this.locked[this.slideFrom + 1] ? 80: 0 + (this.slideFrom + 1) * 10);
                    g.drawImage(this.bankC.image, panelX + 3 + 20 * this.slideStep, panelY + 3, 20);
                }

                if(this.slideStep > 2) {
                    this.bankC.loadFrame(this.locked[this.slideFrom] ? 80: 0 + this.slideFrom * 10);
                    g.drawImage(this.bankC.image, 0 + (this.slideStep - 3), panelY + 3, 20);
                }
            }

            // After step 3 the slide ends and the idle animation restarts from blinkCount 0.
            this.slideStep++;
            if(this.slideStep > 3) {
                this.slideFrom = -1;
                this.slideStep = 0;
                this.blinkCount = 0;
            }
        } else {
        	// Idle: an unlocked hero plays 12 frames from bankC frame 10 x index + 7, cycling
        	// through four 40-pixel rows, then shows the still portrait.
        	if(blinkCount<=11&&!this.locked[this.heroIndex])
        	{
        		this.bankC.loadFrame(0 + 10 * this.heroIndex + 7);
               	drawClippedImageAt(g, this.bankC.image, panelX + 3,panelY + 3, 0, (blinkCount % 4)*40, 40, 40);
             	 this.blinkCount++;
        	}
        	else
        	{
              this.bankC.loadFrame(this.locked[this.heroIndex] ? 80: 0 + this.heroIndex * 10);
              g.drawImage(this.bankC.image,panelX + 3, panelY + 3, 20);
  
        	}
        }
        
        g.setClip(0, 0, 240, 320);
        
        this.bankA.loadFrame(10);
        g.drawImage(this.bankA.image, panelX, panelY, 20);

        // An arrow shows only where another hero exists on that side.
        if(this.heroIndex > 0) {
        	drawArrow(g,12, panelY+17,0);
        }

        if(this.heroIndex < 7) {
        	drawArrow(g, 74, panelY+17, 1);
        }
        if(!this.locked[this.heroIndex])
        {

            this.bankB.loadFrame(29);
            // bankB frame 29 holds two 13-pixel symbols, picked by whether the hero's type is 0.
            this.drawClippedImageAt(g, this.bankB.image, 118, 14,heroes[this.heroIndex].type == 0?0: 13, 0, 13, 13);
             this.bankB.loadFrame(0);
             g.drawImage(this.bankB.image, 136, 14, 20);
             this.drawNumber(g, this.heroes[this.heroIndex].level, 180, 15, 8, false);
             this.drawNumber(g, this.coins[this.heroIndex], 147, 43, 8, false);

            this.bankB.loadFrame(13 + this.heroIndex);
            g.drawImage(this.bankB.image, 139, 73, 20);
            this.drawHeroBadge(g, this.heroIndex, panelX + 3, panelY + 44);

        }
        else
        {
        	
        	 this.bankB.loadFrame(0);
             g.drawImage(this.bankB.image, 136, 14, 20);
             
            this.bankB.loadFrame(45);

            for (int i = 0; i < 3; i++) {
            	g.drawImage(this.bankB.image, 146+12*i, 44, 20);
            	g.drawImage(this.bankB.image, 146+12*i, 74, 20);
            }
            g.drawImage(this.bankB.image, 120, 14, 20);
            g.drawImage(this.bankB.image, 180, 14, 20);
            
        }

        int cfgBaseY = 283;
        this.bankB.loadFrame(2);
        drawClippedImageAt(g, this.bankB.image, 6, cfgBaseY, 0, 0, 52, 30);
        this.bankB.loadFrame(36);
        drawClippedImageAt(g, this.bankB.image, 17, cfgBaseY + 8, 0, 0, 25, 13);

        this.bankB.loadFrame(28);
        // Stars: a count above 10 means count - 10 full stars plus a half, so 13 shows three and a
        // half, matching the 3.5 in buildHeroText; up to 10 shows count full stars, 19 pixels
        // apart.
        int count =this.heroes[this.heroIndex].count;
        int baseX =76;
        int baseY=cfgBaseY + 10;
        for (int i = 0; i < (count>10? (count-10):count); i++) {
        	   this.drawClippedImageAt(g, this.bankB.image, baseX, baseY, 0, 0, 13, 12);
        	baseX+=19;
        }
       if(count>10)
       {
    	   this.drawClippedImageAt(g, this.bankB.image, baseX, baseY, 13, 0, 7, 12);
       }
    }

    /**
     * Hero selection: left and right change hero with a slide, up and down move through six info
     * pages, select starts a party with the hero, -6 opens the save menu, and KEY_NUM0 (48) offers
     * to clear the hero's records. Locked heroes only show page 0, their unlock conditions.
     */
    private void renderHeroList(Graphics g) {

        int skipY;
        String locText;

        // With the clear-records dialog up, confirming the first choice resets and saves the hero;
        // back closes the dialog.
        if(this.dialogShown) {
            switch (this.keyCode) {
            case -6:
            case -5:
            case 53:
                this.hideDialog();
                if(this.dialogChoice == 0) {
                    this.resetHero(this.heroIndex);
                    this.showToast("记录已清除！", 10);
                    cmdSelect.playOnce();
                    return;
                }
                // declining falls through to closing the dialog

            case -7:
                this.hideDialog();
                break;
            }

            return;
        }

        switch (this.keyCode) {
        case -6:
            cmdSelect.playOnce();
            setState(7);
            break;

        case -5:
        case 53:
            // Locked heroes cannot be picked; a toast and sound report it.
            if(this.locked[this.heroIndex]) {
                this.showToast("角色被锁定！", 10);
                cmdLocked.playOnce();
                return;
            }
            cmdSelect.playOnce();
            this.pickParty(this.heroIndex);
            break;

        case -4:
        case 54:
            int prevHero = this.heroIndex;
            // slideFrom is always the lower index of the pair because renderHeroPanel slides
            // between slideFrom and slideFrom + 1; moving right it is the hero before the move.
            this.slideFrom = this.heroIndex;
            this.slideStep = 0;
            this.slideDir = 1;
            this.heroIndex = wrapIncrement(this.heroIndex, 8, false);
            
            if(this.heroIndex != prevHero) {
                cmdNav.playOnce();
                this.scrollPos = 0;
            }

            // Parsed as cursor == 0 || (cursor == 5 && !locked): only pages 0 and 5 use
            // wrappedText, so only they need it rebuilt.
            if(this.cursor == 0 || this.cursor == 5 && !this.locked[this.heroIndex]) {
                this.buildHeroText(this.cursor);
            }

            // A locked hero has only page 0.
            if(this.locked[this.heroIndex]) {
                this.cursor = 0;
            }
            break;

        case -3:
        case 52:
            prevHero = this.heroIndex;
            // Moving left, the lower index of the pair is the hero before this one.
            this.slideFrom = this.heroIndex - 1;
            this.slideStep = 0;
            this.slideDir = -1;
            this.heroIndex = wrapDecrement(this.heroIndex, 8, false);
            if(this.heroIndex != prevHero) {
                cmdNav.playOnce();
                this.scrollPos = 0;
            }

            if(this.cursor == 0 || this.cursor == 5 && !this.locked[this.heroIndex]) {
                this.buildHeroText(this.cursor);
            }

            if(this.locked[this.heroIndex]) {
                this.cursor = 0;
            }
            break;

        case -2:
        case 56:
            int prevCursor = this.cursor;
            this.cursor = wrapIncrement(this.cursor, 6, false);
            if(this.locked[this.heroIndex]) {
                this.cursor = 0;
            }
            
            if(this.cursor == 0 || this.cursor == 5 && !this.locked[this.heroIndex]) {
                this.buildHeroText(this.cursor);
            }

            if(prevCursor != this.cursor) {
                cmdNav.playOnce();
            }

            break;

        case -1:
        case 50:
            prevCursor = this.cursor;
            this.cursor = wrapDecrement(this.cursor, 6, false);
            if(this.locked[this.heroIndex]) {
                this.cursor = 0;
            }
            if(this.cursor == 0 || this.cursor == 5 && !this.locked[this.heroIndex]) {
                this.buildHeroText(this.cursor);            
            }

            if(prevCursor != this.cursor) {
                cmdNav.playOnce();
            }

            break;

        case 0x30:
            cmdSelect.playOnce();
            this.showDialog("清除记录？", false);
            break;
        }

        this.renderHeroPanel(g);
        this.bankB.loadFrame(0x29);
        // Page marker on the right edge: 83 x cursor / 5 puts page 0 at y 142, page 1 at 158 and
        // page 5 at 225.
        g.drawImage(this.bankB.image, 221, 142 + 83 * this.cursor / 5, 20);

        // (112 - 36 - 18) / 4 = 14, so unlock lines start at 144 and are 32 pixels apart.
        skipY = (112 - 36 - 18) / 4;
        if(this.locked[this.heroIndex]) {
            this.drawShadowText(g, "解锁条件", 25, 103, 20, 0xFBFD00, 0x324709);
            g.setColor(0x00FFFF00);
            for (int i = 0; i < 3; i++) {
                g.drawString(this.heroes[this.heroIndex].choices[i], 20, 130 + skipY + ( 18+skipY) * i, 20);
            }

        } else {
            // Page titles come from GameConfig.unlockLabels for pages 1..5 and from the hero's tip
            // on page 0.
            locText = (this.cursor > 0)? GameConfig.unlockLabels[this.cursor]: this.heroes[this.heroIndex].tip;
            this.drawShadowText(g, locText, 25, 103, 20, 0xFBFD00, 0x324709);
            this.renderHeroStats(g, this.heroIndex, this.cursor);
            // The hero's note scrolls along the bottom as a marquee.
            this.drawTabText(g,this.heroes[this.heroIndex].note, 10, 245, 217, 32, 0x00FFFF00, 0x00203400);

        }
    }

    /**
     * Wraps the page-0 text (hero body) or, for any other mode, GameConfig.descriptions into
     * wrappedText at width 200. With the hero's enabled flag off, page 0 gets the star rating
     * appended, e.g. "3.5" for count 13 and "7" for count 7.
     */
    private void buildHeroText(int mode) {
        String text = (mode == 0)? this.heroes[this.heroIndex].body: GameConfig.descriptions[this.heroIndex];
        int count =this.heroes[this.heroIndex].count;
        if(mode == 0 && !GameConfig.enabledFlags[this.heroIndex]) {
        	text = new StringBuffer().append(text).append("星级：").toString();
        	if(count>10)
        	{
        		text = new StringBuffer().append(text).append("").append(count-10).append(".5").toString();;
        	}
        	else
        	{
        		text = new StringBuffer().append(text).append("").append(count).toString();;
        	}
        }

        this.wrappedText = StringTable.wrapText(text, 200, 11);
    }

	public void drawHeroBadge(Graphics g, int index, int x, int y) {
        this.bankB.loadFrame(0x27);
        GameCanvas.drawClippedImageAt(g,this.bankB.image, x, y, 0, index * 13, 37, 13);
    }

    /**
     * Draws info page mode for heroId: 0 the wrapped body, at most four lines; 1 games as landlord
     * and as farmer; 2 overall wins, losses and rate; 3 and 4 the same for landlord and farmer
     * games only; 5 the wrapped description.
     */
    private void renderHeroStats(Graphics g, int heroId, int mode) {
        String body = this.heroes[heroId].body;
        String sb = "";
        int end;
        int count =this.heroes[heroId].count;
        sb = "星级：";
    	if(count>10)
    	{
    		sb = new StringBuffer().append(sb).append("").append(count-10).append(".5").toString();;
    	}
    	else
    	{
    		sb = new StringBuffer().append(sb).append("").append(count).toString();;
    	}
        // This must match the text buildHeroText wrapped, or the lengths in wrappedText would cut
        // the wrong substrings.
        if(mode == 0 && !GameConfig.enabledFlags[heroId]) {
            body = new StringBuffer().append(body).append(sb).toString();
        }
        int x = 10;
        switch (mode) {
        case 0:
            int start = 0;
            end = 0;
            // Lines are 25 pixels apart from y 137; line i starts at the sum of the lengths before
            // it, and the last line runs to the end of the text.
            for (int i = 0; i < 4 && i < this.wrappedText[0]; i++) {
                if(i == 0) {
                    start = 0;
                } else {
                    start += this.wrappedText[i];
                }

                int lineEnd = (i + 1 >= this.wrappedText[0])? body.length(): start + this.wrappedText[i + 1];
                if(lineEnd >= body.length()) {
                    lineEnd = body.length();
                }

                g.setColor(0x00FFFF00);
                  g.drawString(body.substring(start, lineEnd), x, 137 + 25 * i, 20);
            }

        	// With the enabled flag on, the rating is not in the wrapped body and gets its own
        	// line under it.
        	if(GameConfig.enabledFlags[heroId])
        	{
	              g.drawString(sb, x, 137+25*this.wrappedText[0], 20);
        	}
            break;

        case 1:
        	g.setColor(0x00FFFF00);
        	
            g.drawString(new StringBuffer().append("地主：")
            		.append(this.landlordGames[heroId]).append("场").toString()
            		, x + 10, 158, 20);    
            g.drawString(new StringBuffer().append("农民：")
            		.append(this.farmerGames[heroId]).append("场")
            		.toString()
            		, x + 10, 190, 20);
            break;

        case 2:
        	g.setColor(0x00FFFF00);
        	
            g.drawString(new StringBuffer().append("赢：")
            		.append(this.landlordWins[heroId] + this.farmerWins[heroId])
            		.append("场").toString()
            		
            		, x + 10, 145, 20);
            // Losses are games minus wins; total and wins are reused by pages 3 and 4.
            int total = this.landlordGames[heroId] + this.farmerGames[heroId];
            int wins = this.landlordWins[heroId] + this.farmerWins[heroId];
            g.drawString(new StringBuffer().append("输：")
           		.append(total - wins).append("场").toString(),
           		x + 10, 176, 20);
         		

            String winRate = "0.00%";
            // No games or no wins both show 0.00%, which also keeps the division from running on
            // zero games.
            if(total != 0 && wins != 0) {
                 // This gives the integer part, then the hundredths as a zero-padded remainder. 1 of
                 // 3 gives "33.33%", 1 of 16 gives "6.25%" and 1 of 20 gives "5.00%".
                 winRate = new StringBuffer().append(wins * 100 / total)
                		.append((wins * 100 * 100 / total) % 100 < 10? ".0": ".")
                		.append((wins * 100 * 100 / total) % 100)
                		.append("%").toString();
           
            }

            g.drawString(new StringBuffer().append("胜率：").append(winRate).toString(), x + 10, 206, 20);
            break;

        case 3:
        	g.setColor(0x00FFFF00);
        	
        	g.drawString(new StringBuffer().append("赢：")
        			.append(this.landlordWins[heroId]).append("场").toString(), x + 10, 145, 20);
            g.drawString(new StringBuffer().append("输：")
            		.append(this.landlordGames[heroId] - this.landlordWins[heroId]).append("场").toString(), x + 10, 176, 20);
         
            total = this.landlordGames[heroId];
            wins = this.landlordWins[heroId];
            String landlordRate = "0.00%";
            if(total != 0 && wins != 0) {
            	landlordRate = new StringBuffer().append(wins * 100 / total).append((wins * 100 * 100 / total) % 100 < 10? ".0": ".").append((wins * 100 * 100 / total) % 100).append("%").toString();
            }

            g.drawString(	 new StringBuffer().append("胜率：").append(landlordRate).toString(), x + 10, 206, 20);
            break;

        case 4:
        	g.setColor(0x00FFFF00);
          
            g.drawString(new StringBuffer().append("赢：").append(this.farmerWins[heroId]).append("场").toString(), x + 10, 145, 20);
            g.drawString(new StringBuffer().append("输：").append(this.farmerGames[heroId] - this.farmerWins[heroId]).append("场").toString(), x + 10, 176, 20);
           
            total = this.farmerGames[heroId];
            wins = this.farmerWins[heroId];
            String farmerRate = "0.00%";
            if(total != 0 && wins != 0) {
                farmerRate = new StringBuffer().append(wins * 100 / total).append((wins * 100 * 100 / total) % 100 < 10? ".0": ".").append((wins * 100 * 100 / total) % 100).append("%").toString();
            }

            g.drawString(new StringBuffer().append("胜率：").append(farmerRate).toString(), x + 10, 206, 20);
            break;

        case 5:
        	int lineStart = 0;
            end = 0;
            for (int i = 0; i < this.wrappedText[0]; i++) {
                if(i == 0) {
                    lineStart = 0;
                } else {
                    lineStart += this.wrappedText[i];
                }

                int lineEnd = (i + 1 >= this.wrappedText[0])? GameConfig.descriptions[heroId].length(): lineStart + this.wrappedText[i + 1];
                if(lineEnd >= GameConfig.descriptions[heroId].length()) {
                    lineEnd = GameConfig.descriptions[heroId].length();
                }

                g.setColor(0x00FFFF00);
                g.drawString(GameConfig.descriptions[heroId].substring(lineStart, lineEnd), x, 137 + 25 * i, 20);
            }
        }

    }
	/**
	 * Draws the open dialog and applies its navigation keys; confirm and back only play a sound
	 * here, since the screen's handler already acted on them earlier in render.
	 */
	private void renderDialog(Graphics g) {
        
        if(!this.dialogShown) {
            return;
        }

        switch (this.keyCode) {
        case -7:
        case -6:
        case -5:
             cmdSelect.playOnce();
             break;
        case -4:
        case -3:
        case 52:
        case 54:
        	   // Type 0 (side by side) flips with left and right, type 1 (stacked) with up and
        	   // down.
        	   if(this.dialogType == 0) {
                   cmdNav.playOnce();
                   this.dialogChoice = (this.dialogChoice == 0)? 1: 0;
               }
               break;
        case -2:
        case -1:
        case 50:
        case 56:
        	 if(this.dialogType == 1) {
             cmdNav.playOnce();
             this.dialogChoice = (this.dialogChoice == 0)? 1: 0;
         }
         break;

        }

        int ox = 80;
        int oy = 96 + 17;
        int height = 22;

        this.drawBanner(g, oy - 25);
        
        if(this.dialogType == 0) {
            this.drawOutlinedText(g,this.dialogText, 0x78, oy, 17, 0x00FFFFFF, 0x003B2600);
            this.bankB.loadFrame(46);

            // The highlight sits under the first label at x 105 for choice 0 and the second at x
            // 133 for choice 1.
            g.drawImage(this.bankB.image, this.dialogChoice == 0? 0x69: 0x85, oy + 0x14 , 17);
            g.setColor(0x00FBFD00);
            g.drawString("是", 0x69, oy + 0x14 +2 , 17);
            g.drawString("否", 0x85, oy + 0x14 + 2, 17);
        }

        if(this.dialogType == 1) {
        	// The chosen line gets a filled box, the first at oy - 2 and the second 24 pixels
        	// lower.
        	int oy2 =oy - 2;
        	    
              g.setColor(0x002381FF); 
        	    g.fillRect(ox , oy2+(this.dialogChoice == 0? 0:24), 80, height);
        	    g.setColor(0x00E4BC59); 
        	    g.drawRect(ox , oy2+(this.dialogChoice == 0? 0:24), 80, height);
        	    g.setColor(0x002381FF);       

        	    g.drawRect(ox+1 , oy2+1+(this.dialogChoice == 0? 0:24), 80-2, height-2);
           
            
            
        	    this.drawOutlinedText(g,this.dialogText, 0x78, oy2+2, 17, 0x00FFFFFF, 0x003B2600);
        	    this.drawOutlinedText(g,this.secondChoiceText, 0x78, oy2 + 18+6+2, 17, 0x00FFFFFF, 0x003B2600);
         
        }
    }

    /**
     * Shows text in the banner, wrapped at width 120, for duration frames counted by renderToast;
     * -1 keeps it until hideToast and sets toastDone at once.
     */
    public void showToast(String text, int duration) {
        this.toastTimer = 1;
        this.toastText = text;
        this.toastDuration = duration;
        this.toastLines = StringTable.wrapText(this.toastText, 120, 6);
        if(duration == -1) {
            this.toastDone = true;
        }

    }

    /**
     * Restores the toast defaults; applyTransition calls this on every screen change.
     */
    public void hideToast() {
        this.toastTimer = 0;
        this.toastLines = null;
        this.toastDuration = 10;
        this.toastDone = false;
    }

	private void renderToast(Graphics g) {
		
        if(this.toastTimer <= 0) {
            return;
        }

        int oy = 96 + 17;

      this.drawBanner(g, oy - 25);
        
        if(this.toastLines[0] == 1) {
        	 this.drawOutlinedText(g,this.toastText, 0x78, oy + 10, 17, 0x00FFFFFF, 0x003B2600);
          
        } else {
          
            int start = 0;
            int end = 0;
            for (int i = 0; i < 2 && i < this.toastLines[0]; i++) {
                if(i == 0) {
                    start = 0;
                } else {
                    start += this.toastLines[i];
                }

                int lineEnd = (i + 1 >= this.toastLines[0])? this.toastText.length(): start + this.toastLines[i + 1];
                if(lineEnd >= this.toastText.length()) {
                    lineEnd = this.toastText.length();
                }

                g.setColor(0x00FFFF00);
                		    this.drawOutlinedText(g,this.toastText.substring(start, lineEnd), 0x78, oy + 20 * i, 17, 0x00FFFFFF, 0x003B2600);

            }
        }

        if(this.toastDuration == -1) {
            return;
        }

        this.toastTimer++;
        if(this.toastTimer >= this.toastDuration) {
            this.toastTimer = 0;
        }
    }

    /**
     * Banner backing centred at x 120 (anchor 0x11 is TOP|HCENTER) with a piece from bankB frame
     * 38.
     */
    public void drawBanner(Graphics g, int y) {
        this.bankA.loadFrame(7);
        g.drawImage(this.bankA.image, 120, y, 0x11);
        this.bankB.loadFrame(38);
        g.drawImage(this.bankB.image, 62, y + 4, 20);
    }

    /**
     * Opens a yes/no dialog; def true preselects the first choice.
     */
    public void showDialog(String text, boolean def) {
        this.dialogType = 0;
        this.dialogShown = true;
        this.dialogChoice = def? 0: 1;
        this.dialogText = text;
    }

    /**
     * Opens a stacked two-choice dialog; defChoice true preselects the first.
     */
    public void showDialog(String firstChoice, String secondChoice, boolean defChoice) {
        this.dialogType = 1;
        this.dialogText = firstChoice;
        this.secondChoiceText = secondChoice;
        this.dialogShown = true;
        this.dialogChoice = defChoice? 0: 1;
    }

    /**
     * dialogChoice is kept, so a screen can still read the answer after closing the dialog.
     */
    public void hideDialog() {
        this.dialogType = 0;
        this.dialogShown = false;
        this.dialogText = "";
    }

	/**
	 * Directions 0 and 1 are 7-pixel arrows, 2 to 4 are 11 pixels wide, all 11 high from bankB
	 * frame 1; the hero panel uses 0 and 1 for the side arrows and the lists use 2 and 3 for more
	 * above and below.
	 */
	public void drawArrow(Graphics g, int x, int y, int dir) {
        this.bankB.loadFrame(1);
        int srcX = 0;
        int srcW = 0;
        switch (dir) {
        case 0:
            srcX = 0;
            srcW = 7;
            break;

        case 1:
            srcX = 7;
            srcW = 7;
            break;

        case 2:
            srcX = 14;
            srcW = 11;
            break;

        case 3:
            srcX = 25;
            srcW = 11;
            break;

        case 4:
            srcX = 36;
            srcW = 11;
        }

        drawClippedImageAt(g, this.bankB.image, x, y, srcX, 0, srcW, 11);
    }

    /**
     * Draws on GameCanvas2.graphics, not a passed Graphics. logoFrame % 5 / 3 picks the upper
     * 10-pixel frame for values 0..2 and the lower for 3..4 in every five calls.
     */
    public void drawLogo(int x, int y) {
    	
        if(this.logoHot != null) {    	
        	GameCanvas.drawClippedImage(this.logoHot,x,y,0,this.logoFrame%5/3 * 10, 22,10);
            this.logoFrame = (this.logoFrame + 1) % 50;
        }
    }

    /**
     * Frame image 9 when on and 10 when off, with a 38 x 38 colour fill inside its 3-pixel border.
     */
    public void drawSeatFrame(Graphics g, boolean on, int x, int y, int color) {
        this.bankA.loadFrame(on? 9: 10);
        g.drawImage(this.bankA.image, x, y, 20);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, 38, 38);
    }

    /**
     * Same as drawClippedImageAt but on GameCanvas2.graphics, again resetting the clip to the full
     * screen.
     */
    public static void drawClippedImage(Image img, int x, int y, int x1, int y1, int width, int height) {
		GameCanvas2.graphics.setClip(x, y, width, height);
		GameCanvas2.graphics.drawImage(img, x - x1, y - y1, 0x14);
		GameCanvas2.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Four diagonal copies in the outline colour, then the text on top.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anc, int color, int outline) {
    	g.setColor(outline);
    	g.drawString(s, x+1, y+1, anc);
    	g.setColor(outline);
    	g.drawString(s, x-1, y+1, anc);
    	g.setColor(outline);
    	g.drawString(s, x+1, y-1, anc);
    	g.setColor(outline);
    	g.drawString(s, x-1, y-1, anc);
    	g.setColor(color);
    	g.drawString(s, x, y, anc);
    }

    /**
     * Like drawOutlinedText, but the copies are offset up, down, left and right.
     */
    public static void drawShadowText(Graphics g, String s, int x, int y,
                                 int anc, int color, int shadow) {
    	g.setColor(shadow);
    	g.drawString(s, x+1, y, anc);
    	g.setColor(shadow);
    	g.drawString(s, x-1, y, anc);
    	g.setColor(shadow);
    	g.drawString(s, x, y+1, anc);
    	g.setColor(shadow);
    	g.drawString(s, x, y-1, anc);

    	g.setColor(color);
    	g.drawString(s, x, y, anc);
    }

    /**
     * Counts decimal digits, ignoring sign: 0 gives 1 and 1234 gives 4.
     */
    public static int digitCount(int value) {
        int count = 1;
        int v = Math.abs(value) / 10;
        while (v > 0) {
            count++;
            v /= 10;
        }
        return count;
    }

	/**
	 * Draws number right to left from the digit sheet: frames 0..9 are digits, 10 a plus sign
	 * drawn only when signed and positive, 11 a minus. For -25 with spacing 8 the minus goes at x,
	 * then 5 at x + 19 and 2 at x + 11.
	 */
	public void drawNumber(Graphics g, int number, int x, int y, int spacing, boolean signed) {
        if(this.digits == null) {
            this.digits = new TileSheet(this.bankA.getImage(8), 7, 10);
        }

        int sign = 0;
        if(number > 0) {
            sign = 1;
        }

        if(number < 0) {
            sign = -1;
        }
        int n = Math.abs(number);
       int digits = digitCount(n);
        if(sign == 1 && signed) {
           this.digits.drawFrame(g, x, y, 0xA, 0);
            x += 0xB;
        }

        if(sign == -1) {
            this.digits.drawFrame(g, x, y, 0xB, 0);
            x += 0xB;
        }

        x += (digits - 1) * spacing;
        for (int i = 0; i < digits; i++) {
             this.digits.drawFrame(g, x, y, n % 10, 0);
             x -= spacing;
            n /= 10;
        }

    }

    /**
     * Anchored LEFT|BOTTOM, 3 pixels inside the bottom-left corner.
     */
    public static void drawSoftKeyLeft(Graphics g, String label, int color) {
    	g.setColor(color);
    	g.drawString(label, 3, 320 - 3, 4 | 0x20);

    }

    /**
     * Anchored RIGHT|BOTTOM, 3 pixels inside the bottom-right corner.
     */
    public static void drawSoftKeyRight(Graphics g, String label, int color) {
    	g.setColor(color);
    	g.drawString(label, 240 - 3, 320 - 3, 8 | 0x20);

    }

    public int textWidth(String text) {
        return GameCanvas2.font.stringWidth(text);
    }

	/**
	 * Marquee: the text enters at the box's right edge and moves 4 pixels left per call,
	 * restarting once scrollPos x 4 exceeds text width plus box width; 100-pixel text in a
	 * 217-pixel box restarts after 80 calls.
	 */
	public void drawTabText(Graphics g, String text, int x, int y, int width, int height,
                                 int color, int outline) {    	
            
        g.setClip(x, y, width, height);
        GameCanvas.drawOutlinedText(g, text, x + width - scrollPos * 4, y + (height - 18) / 2, 20, color, outline);
        this.scrollPos++;
        
        if(this.scrollPos * 4 > this.textWidth(text) + width) {
            this.scrollPos = 0;
        }        
        g.setClip(0, 0, 240, 320);
    }

	/**
	 * Same marquee through drawColoredSegments; the width test uses the text without separators,
	 * and the return value is the x just past the drawn text.
	 */
	public int drawTwoToneText(Graphics g, String text, String separator,
                                  int x, int y, int width, int height,
                                  int color, int altColor) {

        
        g.setClip(x, y, width, height);

        int startX = x + width - this.scrollPos * 4;
        String txt = drawColoredSegments(g, text, startX, y + (height - 18) / 2, separator, color,altColor);
        this.scrollPos++;
        if(this.scrollPos * 4 > this.textWidth(txt) + width) {
            this.scrollPos = 0;
        }
        
        g.setClip(0, 0, 240, 320);
        return startX + this.textWidth(txt);
    }

    /**
     * This splits text at the separator and draws the pieces in alternating colours, without the
     * separators. "a|b|c" draws a and c in color and b in altColor, and returns "abc". Each match
     * skips one character, so the separator must be one character long.
     */
    public String drawColoredSegments(Graphics g, String text, int x, int y, String separator,
                                     int color, int altColor) {
        String substring = "", plain = "";
        int sepIndex = text.indexOf(separator);
        boolean primary = true;
        String remaining = text;

        while (sepIndex >= 0) {
            g.setColor(primary? color: altColor);
            primary = !primary;
            if(sepIndex > 0) {
                substring = remaining.substring(0, sepIndex);
                g.drawString(substring, x, y, 20);
                plain = new StringBuffer().append(plain).append(substring).toString();
                x += this.textWidth(substring);
            }

            remaining = remaining.substring(sepIndex + 1, remaining.length());
            sepIndex = remaining.indexOf(separator);
        }

        g.setColor(primary? color: altColor);
        primary = !primary;
        g.drawString(remaining, x, y, 20);
        return new StringBuffer().append(plain).append(remaining).toString();
    }

	public void drawWrappedText(Graphics g, String text, int x, int y, int anchor,
                                      int color, byte[] lineLengths) {
        g.setFont(GameCanvas2.font);
        g.setColor(color);
        int start = 0;
        int end = 0;
        // lineLengths follows the wrapText layout: [0] is the line count and [i + 1] is the length
        // of line i. Lines are 18 px apart and empty ones are skipped.
        for (int i = 0; i < lineLengths[0]; i++) {
            int colX = x;
            if(i == 0) {
                start = 0;
            } else {
                start += lineLengths[i];
            }

            int lineEnd = (i + 1 >= lineLengths[0])? text.length(): start + lineLengths[i + 1];
            if(lineEnd >= text.length()) {
                lineEnd = text.length();
            }

            // Empty lines are skipped rather than drawn.
            if(start < lineEnd)
            g.drawString(text.substring(start, lineEnd), colX, y + 18 * i,anchor);
        }
    }

	/**
	 * Activation wait screen: a label and 0..5 dots, one more every five frames over a 30-frame
	 * cycle; it reads no keys.
	 */
	private void renderActivating(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x00FFFFFF);
        int FONT_HEIGHT=18; 
        int activateX = 120;
        int activateY = 160 - FONT_HEIGHT;
        g.drawString("激活中",activateX , activateY, 17);
        this.activateTick++;
        this.activateTick %= 30;

        int dotSpacing = 8;
        for (int i = 0; i < this.activateTick / 5; i++) {
            g.fillRect(activateX - 1 -2*dotSpacing + i * dotSpacing, activateY+FONT_HEIGHT+5, 2, 2);
        }

    }

	/**
	 * Scrollable about text with soft keys: -6 goes to state 121 and -7 calls GameCanvas2.stop.
	 * The window is 284 - 284 % 18 = 270 pixels, 15 lines of 18.
	 */
	private void renderAbout(Graphics g) {
        byte lineCount = this.aboutLines[0];
        int totalHeight = (lineCount + 1) * 18;
        int lastVisibleLineY = 284;
        int windowHeight = lastVisibleLineY - lastVisibleLineY % 18;
        // Scrolling starts once (lineCount + 1) x 18 exceeds 320, that is from 17 lines.
        boolean needsScroll = totalHeight > 320;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x00FFFFFF);
        if(!needsScroll) {
          	this.drawWrappedText(g,this.aboutText, 0x78, 320 / 2 - lineCount / 2 * 18, 17, 0x00FFFFFF, this.aboutLines);
        } else {
        	g.setClip(0, 18, 240,windowHeight);
        	this.drawWrappedText(g, this.aboutText, 0x78, 18+ this.aboutScroll, 17, 0x00FFFFFF, this.aboutLines);
        	g.setClip(0,0,240,320);
          
            if(this.aboutScroll < 0) {
                g.fillTriangle(0x78, 2, 0x72, 6, 0x7e, 6);
            }

            // Shown while the text has not reached its lowest offset; 20 lines give a bound of 270
            // - 360 = -90.
            if(this.aboutScroll > windowHeight - lineCount * 18) {
            	 g.fillTriangle(0x78, (320-2), 0x72, (320-3)-3, 0x7e, (320-3)-3);
            }
        }

        drawSoftKeyLeft(g, "激活", 0x00FFFFFF);
        drawSoftKeyRight(g,"退出", 0x00FFFFFF);

        switch (this.keyCode) {
        case -7:
            GameCanvas2.stop();
            break;

        case -6:
            this.setState(121);
            break;

        case -2:
        case 56:
            // Down moves the text up one line, stopping at that bound; up moves it back, stopping
            // at 0.
            this.aboutScroll -= 18;
            if(this.aboutScroll < windowHeight - lineCount * 18) {
                this.aboutScroll = windowHeight - lineCount * 18;
            }

            return;

        case -1:
        case 50:
            this.aboutScroll += 18;
            if(this.aboutScroll > 0) {
                this.aboutScroll = 0;
            }
            return;

        default:
            return;
        }


    }

    /**
     * Returns true unconditionally, so openWebAndExit and state 125 take their full-version paths.
     */
    private boolean isFullVersion() {
        return true;
    }

    private boolean isDeviceBlocked() {
        return "Nokia".equals("Samsung");
    }

	/**
	 * Run by loadLogo when state 125 is entered: asks the platform to open the channel page,
	 * ignoring any failure, then sets exitDone and calls notifyDestroyed on Gamelet.instance.
	 */
	private void openWebAndExit() {
        this.exitDone = false;

        if(this.isFullVersion()) {
            try {
                this.openWapPage();
            } catch (Exception e) {
            }

            this.exitDone = true;
            Gamelet.instance.notifyDestroyed();
            return;
        }

        if(this.isDeviceBlocked()) {
            try {
                this.openWapPage();
            } catch (Exception e) {
            }

            if(this.webLinkShown) {
                this.exitDone = true;
                Gamelet.instance.notifyDestroyed();
            }
            return;
        }

      
        if("Nokia".equals("sonyericsson")) {
            try {
                this.openWapPage();
            } catch (Exception e) {
                if(this.webLinkShown) {
                    this.exitDone = true;
                    Gamelet.instance.notifyDestroyed();
                }
                return;
            }
            
            this.exitDone = true;
            Gamelet.instance.notifyDestroyed();
            return;
        }

        try {
            this.openWapPage();
        } catch (Exception e) {
        }

        this.exitDone = true;
        Gamelet.instance.notifyDestroyed();
    }

    /**
     * platformRequest hands the page address to the device and may throw; callers swallow the
     * exception.
     */
    private void openWapPage() throws Exception {
    	 Gamelet.instance.platformRequest("http://wap.gamechannel.example");
    }

	/**
	 * Select, -5 or KEY_NUM5 goes on to the more-games screen (123); -7 returns to the main menu.
	 */
	private void renderExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x00FFFFFF);
        g.drawString("确认退出？", 120, (320 - 18) >> 1, 17);
        drawSoftKeyLeft(g, "是", 0x00FFFFFF);
        drawSoftKeyRight(g, "否", 0x00FFFFFF);

        switch (this.keyCode) {
        case -7:
            this.setState(1);
            break;

        case -6:
        case -5:
        case 53:
            this.setState(123);
        }


    }

	/**
	 * Confirm records that the link was shown and moves to 125, whose transition opens the page
	 * and exits; -7 calls GameCanvas2.stop instead.
	 */
	private void renderMoreGames(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(this.logoLast != null) {
            g.drawImage(this.logoLast, 240 / 2, 320 / 2, 1 | 2);
        }

        g.setColor(0x00FFFFFF);
        String moreTitle = "更多精彩游戏";
        String channelText = "尽在游戏频道";

        g.drawString("wap.gamechannel.example", 0x78, 0xa1, 17);
        g.drawString(channelText, 0x78, 119 + 14, 17);
        g.drawString(moreTitle, 0x78, 88 + 27, 17);
        drawSoftKeyLeft(g,"确认", 0x00FFFFFF);
        drawSoftKeyRight(g,"退出", 0x00FFFFFF);

        switch (this.keyCode) {
        case -7:
            GameCanvas2.stop();
            break;

        case -6:
        case -5:
        case 53:
            this.webLinkShown = true;
            this.setState(125);
        }


    }

    /**
     * Writes one hero's six stored counters at their field offsets, then rebuilds the unlock mask
     * from locked[] and saves the record; totalGames and totalWins are not stored.
     */
    private void saveHero(int heroIdx) {
        saveStore.writeField(coins[heroIdx], 4, heroIdx);
        saveStore.writeField(landlordGames[heroIdx], 0x204, heroIdx);
        saveStore.writeField(landlordWins[heroIdx], 0x404, heroIdx);
        saveStore.writeField(farmerGames[heroIdx], 0x604, heroIdx);
        saveStore.writeField(farmerWins[heroIdx], 0x804, heroIdx);
        saveStore.writeField(lockCount[heroIdx], 0xa04, heroIdx);
        int data = 0;
        for (int i = 0; i < 8; i++) {
            // Bit i is set when hero i is unlocked: locked = {false, false, true, ...} sets bits 0
            // and 1 and clears bit 2.
            data = data & ~(1 << i) | (locked[i]? 0: 1) << i;
        }
        saveStore.writeField(data, 3140, 0);
        saveStore.saveRecord();
    }

    /**
     * Reads eight hero entries from bankA frame 12 after a leading count byte; the loop always
     * reads eight, and a failure stops reading with later entries left as they were.
     */
    public void loadHeroes() {
        try {
            DataInputStream ds = this.bankA.seekFrame(12);
            int count = ds.readByte();
            for (int i = 0; i < 8; i++) {
                this.heroes[i] = new DialogText();
                this.heroes[i].read(ds);
            }

            ds.close();
        } catch(Exception ex) {
        }

    }

	/**
	 * Loads every hero's counters, rebuilding the totals from the stored parts, then reads the
	 * unlock mask. Bit 4 of the options word marks a save that has been set up.
	 */
	private void loadSave() {
        for (int i = 0; i < 8; i++) {
            this.coins[i] = saveStore.readField(4, i);
            this.landlordGames[i] = saveStore.readField(0x204, i);
            this.landlordWins[i] = saveStore.readField(0x404, i);
            this.farmerGames[i] = saveStore.readField(0x604, i);
            this.farmerWins[i] = saveStore.readField(0x804, i);
            this.totalGames[i] = this.landlordGames[i] + this.farmerGames[i];
            this.totalWins[i] = this.landlordWins[i] + this.farmerWins[i];
            this.lockCount[i] = saveStore.readField(0xa04, i);
        }

        // First run: set bit 4 keeping bits 0..3, give every hero 100 coins and write everything.
        // Mask 7 (heroes 0, 1 and 2 unlocked) is written after saveProgress because saveHero
        // writes its own mask from locked[].
        if((saveStore.readField(3076, 0) >> 4 & 1) == 0) {
            saveStore.writeField(0x10 | (saveStore.readField(3076, 0) & 0xF), 3076, 0);
            for (int i = 0; i < 8; i++) {
                this.coins[i] = 100;
            }

            this.saveProgress();
            saveStore.writeField(7, 3140, 0);
            saveStore.saveRecord();
        }

        int data = saveStore.readField(3140, 0);
        for (int i = 0; i < 8; i++) {
            // A clear bit means locked.
            this.locked[i] = (data >> i & 1) == 0;
        }

    }

    /**
     * Each saveHero call saves the record, so this saves it eight times and once more for the
     * options.
     */
    public void saveProgress() {
        for (int i = 0; i < 8; i++) {
            this.saveHero(i);
        }
        this.saveOptions();
    }

    /**
     * Puts one hero back to 100 coins and zeroed counters and saves it; the lock state is
     * unchanged.
     */
    private void resetHero(int heroIdx) {
        this.coins[heroIdx] = 100;
        this.landlordGames[heroIdx] = 0;
        this.landlordWins[heroIdx] = 0;
        this.farmerGames[heroIdx] = 0;
        this.farmerWins[heroIdx] = 0;
        this.totalGames[heroIdx] = 0;
        this.totalWins[heroIdx] = 0;
        this.lockCount[heroIdx] = 0;
        this.saveHero(heroIdx);
    }

	/**
	 * An option is on when its bit is clear, so a blank save turns all three on.
	 */
	private void loadOptions() {
        this.optZoom = (saveStore.readField(3076, 0) >> 1 & 1) == 0;
        this.optChat = (saveStore.readField(3076, 0) >> 2 & 1) == 0;
        this.optHints = (saveStore.readField(3076, 0) >> 3 & 1) == 0;
    }

	private void saveOptions() {
        // bits 1..3 hold the "off" flags; clear them before writing the current values
        int options = (this.optZoom? 0: 1) << 1 | (this.optChat? 0: 1) << 2 | (this.optHints? 0: 1) << 3 | saveStore.readField(3076, 0) & ~0xE;
        saveStore.writeField(options, 3076, 0);
        saveStore.saveRecord();
    }

    /**
     * Seats heroIdx first and fills the other two seats with distinct unlocked heroes drawn at
     * random, retrying repeats and locked picks; at least two unlocked heroes besides heroIdx must
     * exist for the loop to end. Left-out heroes have their text cleared and the board is reset
     * before the board state is queued.
     */
    private void pickParty(int heroIdx) {
        for (int i = 0; i < 3; i++) {
            this.party[i] = -1;
        }
        this.party[0] = heroIdx;
        int idx = 1;
        while (idx < 3) {
            do {
                int candidate = getRandomNumber(0, 7);
                boolean unique = true;
                for (int k = 0; k < idx; k++) {
                    if(this.party[k] == candidate) {
                        unique = false;
                        break;
                    }
                }

                // continue jumps to the do-while test, which is always true, so a repeat simply
                // draws again.
                if(!unique) continue;
                if(!this.locked[candidate]) {
                    this.party[idx] = candidate;
                    idx++;
                    break;
                }
            } while (true);
        }
        for (int i = 0; i < 8; i++) {
            if(i == this.party[0] || i == this.party[1] || i == this.party[2]) {
                continue;
            }

            this.heroes[i].clear();
        }

        this.boardView.reset();
        this.setState(16);
    }

    /**
     * Loads the save and hero texts; mode 0 then goes to the hero list, while mode 1 zeroes every
     * counter in memory only and starts at once with a random unlocked hero.
     */
    public void startGame(int gameMode) {
        this.mode = gameMode;
        this.loadSave();
        this.loadHeroes();
        if(gameMode == 1) {
            for (int i = 0; i < 8; i++) {
                this.coins[i] = 100;
                this.landlordGames[i] = 0;
                this.landlordWins[i] = 0;
                this.farmerGames[i] = 0;
                this.farmerWins[i] = 0;
                this.totalGames[i] = 0;
                this.totalWins[i] = 0;
                this.lockCount[i] = 0;
            }

            int first = getRandomNumber(0, 7);
            while (this.locked[first]) {
                first = getRandomNumber(0, 7);
            }
            this.pickParty(first);
        } else {
            this.setState(5);
        }
    }

    /**
     * Only seat 0 is changed: reward is added when it is the winner, otherwise half the reward is
     * taken, 30 for a reward of 60.
     */
    public void adjustCoins(int reward, int winner) {
        for (int i = 0; i < 3; i++) {
            if(i != 0) continue;
            if(i != winner) {
                this.coins[this.party[i]] -= reward / 2;
                continue;
            }
            this.coins[this.party[i]] += reward;
        }

    }

    /**
     * Counts a game for the seat-0 hero as landlord or farmer; won above 0 also counts a win.
     */
    public void recordResult(boolean isLord, int won) {
        int heroIdx = this.party[0];
        this.totalGames[heroIdx]++;
        if(isLord) {
            this.landlordGames[heroIdx]++;
            if(won > 0) {
                this.landlordWins[heroIdx]++;
            }
        } else {
            this.farmerGames[heroIdx]++;
            if(won > 0) {
                this.farmerWins[heroIdx]++;
            }
        }
    }

    public int partyCoins(int idx) {
        return this.coins[this.party[idx]];
    }

    public void selectHero(int idx) {
        this.heroIndex = idx;
        this.loadHeroes();
        this.setState(5);
    }

    public int getLockCount(int idx) {
        return this.lockCount[idx];
    }

    /**
     * reset true sets the counter to 0; false adds one.
     */
    public void updateLockCount(boolean reset, int idx) {
        if(reset) {
            this.lockCount[idx] = 0;
        } else {
            this.lockCount[idx]++;
        }
    }

    private void noopHook() {
    }

    /**
     * skip true goes straight to the more-games screen (123); otherwise the exit question (124) is
     * shown.
     */
    public void showExitConfirm(boolean skip) {
        if(skip) {
            this.setState(123);
            return;
        }

        this.setState(124);
    }

    /**
     * Same format as the stats pages but "0.0%" with no games or wins; 2 of 3 gives 66 and 20000 /
     * 3 % 100 = 66, so "66.66%".
     */
    public String winRateText(int wins, int total) {
    	String wr = "0.0%";
    	if(total != 0 && wins != 0) {
         wr = new StringBuffer().append("").append(wins * 100 / total)
        		.append((wins * 100 * 100 / total)% 100 < 10? ".0": ".")
        		.append((wins * 100 * 100 / total)% 100)
        		.append("%").toString();
    	}
    	return wr;
    }

    /**
     * Unlock test for the seat-0 hero: seats 0..2 need five wins each for heroes 0, 1 and 2; 3
     * needs 15 landlord games at an integer 60% rate (9 of 15 gives 60); 4 the same as farmer; 5
     * needs 30 wins at 70% overall; 6 needs 15 wins in each role at 60% overall; others fail.
     * Count tests come first, and wins never exceed games, so divisors are nonzero.
     */
    public boolean canUnlock() {
        int h = this.party[0];
        switch (this.party[0]) {
        case 0:
        case 1:
        case 2:
            return this.landlordWins[0] + this.farmerWins[0] >= 5 && this.landlordWins[1] + this.farmerWins[1] >= 5 && this.landlordWins[2] + this.farmerWins[2] >= 5;

        case 3:
            return this.landlordGames[h] >= 15 && this.landlordWins[h] * 100 / this.landlordGames[h] >= 60;

        case 4:
            return this.farmerGames[h] >= 15 && this.farmerWins[h] * 100 / this.farmerGames[h] >= 60;

        case 5:
            return this.farmerWins[h] + this.landlordWins[h]>= 30 && (this.farmerWins[h] + this.landlordWins[h]) * 100 / (this.landlordGames[h] + this.farmerGames[h]) >= 70;

        case 6:
            return this.farmerWins[h] >= 15 && this.landlordWins[h] >= 15 && (this.farmerWins[h] + this.landlordWins[h]) * 100 / (this.landlordGames[h] + this.farmerGames[h]) >= 60;
        }

        return false;
    }

    /**
     * Progress line for the seat-0 hero's unlock goal: a win count for heroes 0..2 and counts with
     * winRateText rates for 3..7.
     */
    public String statsText() {
        String text = "";
        int h = this.party[0];
        switch (this.party[0]) {
        case 0:
            text = new StringBuffer().append("周星星已赢").append(this.landlordWins[0] + this.farmerWins[0]).append("次。").toString();
            break;

        case 1:
            text = new StringBuffer().append("如花已赢").append(this.landlordWins[1] + this.farmerWins[1]).append("次。").toString();
            break;

        case 2:
        	  text = new StringBuffer().append("老千已赢").append(this.landlordWins[2] + this.farmerWins[2]).append("次。").toString();
            break;

        case 3:
            text = new StringBuffer().append("已做地主").append(this.landlordGames[h]).append("次。").append("地主胜率：").append(this.winRateText(this.landlordWins[h], this.landlordGames[h])).append("。").toString();
            break;

        case 4:
            text = new StringBuffer().append("已做农民").append(this.farmerGames[h]).append("次。").append("农民胜率：").append(this.winRateText(this.farmerWins[h], this.farmerGames[h])).append("。").toString();
            break;

        case 5:
            text = new StringBuffer().append("已赢").append(this.farmerWins[h] + this.landlordWins[h]).append("次。").append("胜率：").append(this.winRateText(this.farmerWins[h] + this.landlordWins[h], this.farmerGames[h] + this.landlordGames[h])).append("。").toString();
            break;

        case 6:
            text = new StringBuffer().append("地主赢").append(this.landlordWins[h]).append("次。").append("农民赢").append(this.farmerWins[h]).append("次。").append("总胜率：").append(this.winRateText(this.farmerWins[h] + this.landlordWins[h], this.farmerGames[h] + this.landlordGames[h])).append("。").toString();
            break;

        case 7:
        	text = new StringBuffer().append("胜").append(this.farmerWins[h] + this.landlordWins[h]).append("次。胜率：").append(this.winRateText(this.farmerWins[h] + this.landlordWins[h], this.farmerGames[h] + this.landlordGames[h])).toString();
            break;
        }
        return text;
    }

    private void renderBlank(Graphics g) {
    }

	/**
	 * Draws states 120..125; for any other state it draws nothing and render's own switch takes
	 * over.
	 */
	private void renderScreen(Graphics g) {

        switch (this.state) {
        // Drawn only when isFullVersion is false and the exit has not happened; any key returns to
        // the main menu.
        case 125:
            if(!isFullVersion()) {
                if(this.exitDone) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0x00FFFFFF);
                g.drawString("按任意键返回", 240 / 2, 320 / 2, 17);
                if(this.keyCode != 0x0fffffff) {
                    this.noopHook();
                    this.setState(1);
                }
            }
            break;
       case 120:
            this.renderBlank(g);
            break;

        case 122: 
            this.renderAbout(g);
            break;

        case 121: 
            this.renderActivating(g);
            break;

        case 123: 
            this.renderMoreGames(g);
            break;

        case 124: 
            this.renderExitConfirm(g);
        }
        
    }

    /**
     * Entry work per new state: the board drops the menu logo; the main menu clears logoLast and
     * webLinkShown and loads logoHot if absent; the more-games screen loads its picture; state 125
     * runs openWebAndExit. A failed load leaves the image null, which drawLogo and renderMoreGames
     * check.
     */
    private void loadLogo() {
    	switch (this.state) {
        case 16:
            this.logoHot =null;
            break;

        case 1:
            this.webLinkShown = false;
            this.logoLast = null;
            if(this.logoHot == null) {
                try {
                    this.logoHot = Image.createImage("/logo/hotG.png");
                } catch(Exception ex) {}

            }
            break;

        case 123:
            if(this.logoLast == null) {
                try {
                    this.logoLast = Image.createImage("/logo/last.png");
                } catch(Exception ex1) {}
            }
            break;

        case 125:
            this.openWebAndExit();
            break;
        }
    }





}
