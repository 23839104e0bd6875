/**
 * Extended canvas with game-specific functionality.
 */
public abstract class GameCanvasBase extends BaseCanvas {

    static
    {
        int[] reserved = { 7, 6 };
    }

    /**
     * Set by the constructor to the newest canvas; createMenu reads it so static helpers can
     * attach screens to this canvas.
     */
    public static GameCanvasBase instance = null;
    public static final int[] difficultyTextIds = { 109, 110, 111 };

    // main game states
    protected static final int STATE_INIT            = 0;
    protected static final int STATE_LOADING         = 1;
    protected static final int STATE_PLAY            = 2;
    protected static final int STATE_GAME_INIT       = 3;
    protected static final int STATE_PAUSED_GAME     = 4;
    protected static final int STATE_UNLOADING       = 5;
    protected static final int STATE_TEXT_VIEWER     = 7;
    /**
     * Error screen.
     */
    static final int STATE_ERROR = 6;

    /**
     * state picks the branch tick runs and phase picks the branch paint runs; they usually change
     * together (STATE_PLAY with phase 2, STATE_ERROR with phase 5), but setCurrentScreen can move
     * phase from 3 to 2 without touching state.
     */
    public static int state = STATE_INIT;
    /**
     * In paint, phase 1 draws the loading overlay, 2 the current screen, 3 hands drawing to
     * gameStage.onStart, 4 paintLoading, 5 the error text and 6 paintPaused; phase 0 draws only
     * the message banner and exit menu.
     */
    public static int phase = 0;
    public static GameState gameStage;

    /**
     * Scr. width.
     */
    public static int screenWidth;
    /**
     * Scr. height.
     */
    public static int screenHeight;

    /**
     * Single-slot key buffer: handleKey overwrites it, so only the newest key since the last tick
     * survives, and tick clears it once read.
     */
    public static int pendingKey;

    /**
     * Set while tick runs a startup loading step and cleared when that work ends; handleKey and
     * handleKeyRelease drop input while it is true.
     */
    public static boolean busy = false;

    /**
     * True when record slot 0 did not exist at startup; it drives the progress reset, the initial
     * save and the language prompt.
     */
    public static boolean firstRun;

    /**
     * After parseLanguages, the number of leading langCodes entries that have a text resource;
     * later entries are not meaningful.
     */
    public static int langIndex = -1;
    /**
     * Index into langCodes used by reloadStrings; parseLanguages keeps it when already in range
     * and otherwise sets it to 0, so it stays below langIndex.
     */
    public static int langSelected = -1;

    private boolean multipleLanguages;

    public static String[] langCodes;
    public static String[] texts;

    public static String gameUrl = "http://portal.example/gamecms/go/jpgd";
    public static String partnerUrl;

    public static boolean demoMode;
    /**
     * demoMessages and demoUrls are indexed the same way as langCodes and hold null for a language
     * with no entry.
     */
    public static String[] demoMessages;
    public static String[] demoUrls;
    public static boolean mrcEnabled = false;
    public static String mrcUrl;

    /**
     * Each digit key 1..10 is stored as key-1 in a new low nibble, so pressing 2 then 3 gives
     * 0x12; at most four digits are taken.
     */
    private int cheatCode;
    private int cheatLength;

    /**
     * Toggled only by the sequence key 12, key 1 three times, key 11, which leaves cheatCode 0
     * with cheatLength 3.
     */
    public boolean cheatsEnabled = false;
    public boolean cheatEntry;
    /**
     * Set when a cheat entry ends with key 11 while cheats are on; the next tick in STATE_PLAY or
     * STATE_PAUSED_GAME clears it and passes cheatCode to applyCheatCode.
     */
    private boolean requestCheats;

    public static String message;
    /**
     * Decremented on every paint call; setMessage sets it to 25, so the banner lasts about 24
     * paints.
     */
    public static int messageTimer;

    /**
     * Screen currently shown.
     */
    public static PagedTextView currentScreen;
    /**
     * mainScreen is built by createMenus during loading; handleKey treats key 13 on it as a
     * request for the quit screen, and on menuScreen as a request to resume play.
     */
    public static PagedTextView mainScreen;
    public static PagedTextView menuScreen;
    public static PagedTextView aboutScreen;
    public static PagedTextView helpScreen;

    public static String tempText;
    public static UiElement defaultStyle;

    // game state variables
    public boolean resumeRequested;
    public boolean paused;
    /**
     * Sub-step counter shared by the stepped states: 0..16 during STATE_LOADING, 20..22 during
     * STATE_GAME_INIT and 30..38 during STATE_UNLOADING.
     */
    public static int stage;

    // graphics
    public static Image2[] images;
    /**
     * Per-slot counts filled as images load; loadGameData reads them to see how many consecutive
     * slots one entry covers.
     */
    public static byte[] imageSlotCounts;
    public static Image2[] overlayImages;
    public static byte[] overlaySlotCounts;

    /**
     * True only during the tick that consumed a resume request, so the state branches can redraw
     * instead of processing input.
     */
    public static boolean justResumed;

    // sound level remembered while a confirmation screen has muted the sound
    public static byte savedSoundLevel = -1;

    // error message variables
    public static String[] errorLines;
    /**
     * State and phase in force when the orientation error appeared; onOrientationChange restores
     * them once the screen height changes again.
     */
    public static int savedState;
    public static int savedPhase;

    // system flags
    public static byte[] flags = { 0, 0, 1, 0 };

    /**
     * Wrapped lines of the blocking status screen, drawn by paintStatus.
     */
    private static String[] infoLines;
    public static boolean showInfo = false;

    public GameCanvasBase()
    {
        // Registering the instance first lets static helpers reach this canvas during the rest of
        // setup.
        instance = this;
        Platform.initFonts();
        // images and imageSlotCounts are sized together at 45 slots, which bounds the slot numbers
        // loadGameData may fill.
        images = new Image2[45];
        imageSlotCounts = new byte[45];
    }

    //
    // input methods
    //

    public final void pauseGame()
    {
        // Sets the flag that makes tick idle; sound is stopped right away rather than on the next
        // tick.
        paused = true;
        ToneSequencer.stopAll();
        if (GameState.screenMode != 0)
        {
            gameStage.enterPlayState();
        }
    }

    public final void requestResume()
    {
        // Only records the request; tick performs the resume, and the cleared key keeps a key
        // pressed during the pause from acting afterwards.
        resumeRequested = true;
        pendingKey = 0;
    }

    /**
     * Handle keys.
     * @param key The key pressed.
     */
    public final void handleKey(int key)
    {
        // While the error screen shows, every key is ignored; only an orientation change leaves
        // that state.
        if (state == STATE_ERROR)
            return;

        // Keys 6, 14 and 16 release the blocking loop in showStatus.
        if (key == 6 || key == 16 || key == 14)
        {
            showInfo = false;
        }

        // Key 13 has special handling before the busy check: it can clear tasks, open the quit
        // screen or resume play; in other cases it continues as key 15.
        if (key == 13)
        {
            // During phases 0 and 1, key 13 stops the application's tasks.
            if (phase == 1 || phase == 0)
            {
                Platform.clearTasks();
                return;
            }
            if (currentScreen != null && state != STATE_TEXT_VIEWER)
            {
                // Screens built by buildConfirmScreen carry bit 0x1000, so key 13 on a
                // confirmation screen also clears tasks.
                if ((currentScreen.styleFlags & 0x1000) != 0)
                {
                    Platform.clearTasks();
                    return;
                }
                if (currentScreen == mainScreen)
                {
                    setCurrentScreen(createQuitScreen());
                    return;
                }
                if (currentScreen == menuScreen)
                {
                    resumeGame();
                    return;
                }
            }
            // Rewritten so the rest of the method and the text viewer see it as key 15.
            key = 15;
        }

        // Keys that arrive mid-load are dropped, and any key already queued is discarded too.
        if (busy)
        {
            pendingKey = 0;
            return;
        }

        if (cheatEntry)
        {
            // Key 11 ends the entry; the digit sequence 1,1,1 toggles cheats, and any other
            // sequence requests its code when cheats are on.
            if (key == 11)
            {
                if (cheatCode == 0 && cheatLength == 3)
                {
                    cheatsEnabled = !cheatsEnabled;
                    setMessage("CHEATS: " + cheatsEnabled);
                }
                else
                {
                    requestCheats = cheatsEnabled;
                }
                cheatEntry = false;
            }
            else if (cheatLength != 4 && key >= 1 && key <= 10)
            {
                // Worked example: digit keys 4, 1 give (0 << 4 | 3) then (3 << 4 | 0) = 0x30 with
                // length 2.
                cheatCode = cheatCode << 4 | key - 1;
                cheatLength++;
            }
            else
            {
                // Any key that is not a digit, or a fifth digit, cancels the entry without
                // applying anything.
                cheatEntry = false;
            }
        }
        else if (key == 12 && (cheatsEnabled || currentScreen == aboutScreen))
        {
            // When cheats are off, entry opens only from the about screen and only in screen mode
            // 0.
            if (cheatsEnabled || GameState.screenMode == 0)
            {
                cheatCode = 0;
                cheatLength = 0;
                cheatEntry = true;
            }
        }
        else if (phase == 3)
        {
            // During phase 3 keys go straight to the game stage instead of the pendingKey buffer.
            gameStage.onKeyPressed(key);
        }
        else if (GameState.inputLocked == false)
        {
            // Keys outside phase 3 wait for the next tick; while GameState.inputLocked is true
            // they are lost.
            pendingKey = key;
        }
    }

    /**
     * Releases matter only while the game stage is drawn (phase 3) and loading is not running.
     */
    public static void handleKeyRelease(int key)
    {
        if (busy)
        {
            return;
        }
        if (phase == 3)
        {
            gameStage.onKeyReleased(key);
        }
    }

    //
    // low level update
    //
    public final void tick()
    {
        // Cleared each tick so the flag stays true for exactly one tick after a resume.
        justResumed = false;

        if (paused)
        {
            // While paused, the flag is raised each tick; the first key handled in STATE_PLAY
            // after resuming clears it and, in screen mode 0, plays sound 0.
            MainCanvas.repaintPending = true;
            if (!resumeRequested)
            {
                return;
            }
            // Resuming discards any key that was buffered during the pause.
            pendingKey = 0;
            paused = false;
            resumeRequested = false;
            justResumed = true;
        }

        switch (state)
        {
            case STATE_INIT:
                // busy blocks input while the first-run check and the orientation check run.
                busy = true;
                // A missing slot 0 record marks the first launch.
                firstRun = Platform.loadRecord(0) == null;
                state = STATE_LOADING;
                phase = 1;
                // Runs the orientation check once at startup; if the height is unsupported it
                // switches to STATE_ERROR, and the saved state is the STATE_LOADING set just
                // above.
                onOrientationChange(Platform.getScreenWidth(), Platform.getScreenHeight());
                if (phase == 5)
                {
                    Platform.markDirty();
                }

                busy = false;
                return;
            case STATE_LOADING:
                busy = true;
                // Each loading tick runs one stage and then advanceStage(false) moves to the next;
                // because stage 12 is reached before stage 13, the menus exist before stage 13
                // shows one.
                switch (stage)
                {
                    case 0:
                        // On a first run no record exists, so saved data is loaded only on later
                        // runs.
                        if(!firstRun)loadSlot(0);
                        // The intro's sound question stands in for the confirmation screen: the
                        // loaded level is remembered and sound stays off until stage 16 answers it.
                        savedSoundLevel = getFlag(0);
                        updateFlag(0, 0);
                        break;
                    case 1:
                        // Remembered until stage 13 decides whether to prompt for a language.
                        multipleLanguages = parseLanguages();
                        break;
                    case 2:
                        // Without a license and outside demo mode the method returns before
                        // advanceStage, so loading does not move past stage 2.
                        if (checkLicense() || demoMode)
                        {
                            break;
                        }
                        Platform.clearTasks();
                        return;
                    case 3:
                        break;
                    case 4:
                        // On a first run progress is reset before level data loads, and stage 14
                        // later writes slot 0.
                        if(firstRun)GameMenu.resetProgress();
                        loadGameData();
                        break;
                    case 5:
                        loadSprites();
                        break;
                    case 6:
                        loadConfig();
                        break;
                    case 7:
                        reloadStrings();
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Stages 8 to 11 each give tickLoading one more step; its result is not
                        // checked here.
                        tickLoading();
                        break;
                    // The language screen replaces the main menu only on a first run when more
                    // than one language is usable.
                    case 13:
                        onInit();
                        if (firstRun && multipleLanguages)
                        {
                            setCurrentScreen(createLanguageScreen());
                        }
                        else
                        {
                            setCurrentScreen(GameMenu.instance.buildMainMenu());
                        }
                        break;
                    case 12:
                        // Waits while the orientation error is shown, since building menus then
                        // would read the wrong screen size.
                        while (phase == 5)
                        {
                            Platform.sleep(200);
                        }
                        mainScreen = createMenus();
                        break;
                    case 14:
                        if(firstRun)saveRecord(0);
                        break;
                    case 15:
                        // Base advanceStage(true) returns false without moving, so loading stays
                        // at stage 15 until an override returns true.
                        if (!advanceStage(true))
                        {
                            return;
                        }
                        break;
                    case 16:
                        onStageBegin();
                        // Like stage 12, waits out the orientation error before the screen becomes
                        // interactive.
                        while (phase == 5)
                        {
                            Platform.sleep(200);
                        }
                        state = STATE_PLAY;
                        phase = 2;
                        // Keys typed during loading are discarded before play begins.
                        pendingKey = 0;
                        busy = false;
                        // The sound level that stage 0 saved is restored only if sound is on; a
                        // saved level of 0 or less falls back to level 1.
                        if (MainCanvas.instance.soundOn)
                        {
                            if (savedSoundLevel > 0)
                            {
                                updateFlag(0, savedSoundLevel);
                            }
                            else
                                updateFlag(0, 1);
                        }
                        else
                        {
                            updateFlag(0, 0);
                            ToneSequencer.stopSound();
                        }

                        break;
                    default:
                }
                // A stage value with no case, or one that only breaks, still advances here, so the
                // sequence always moves by one per tick.
                advanceStage(false);
                return;
            case STATE_PLAY:
                // On the tick after a resume, a text screen without bit 0x800 in screen mode 0
                // moves to the text viewer, and nothing else is processed.
                if (justResumed)
                {
                    if (GameState.screenMode == 0 &&
                        currentScreen != null &&
                        (currentScreen.styleFlags & 0x800) == 0)
                    {
                        state = STATE_TEXT_VIEWER;
                        phase = 6;
                    }

                    flushFrame();
                    return;
                }
                // Cheat codes requested in handleKey apply here, inside tick, rather than inside
                // key handling.
                if (requestCheats)
                {
                    requestCheats = false;
                    applyCheatCode(cheatCode);
                }

                // The buffered key is taken and cleared at once so it is processed only once.
                int key = pendingKey;
                pendingKey = 0;
                if(key != 0)//handle keypresses
                {
                    if (MainCanvas.repaintPending)
                    {
                        MainCanvas.repaintPending = false;
                        if (GameState.screenMode == 0)
                        {
                            ToneSequencer.playSound(0);
                        }
                    }

                    // The handler may change state, for example by starting or ending a game; if
                    // so this tick stops before the screen update.
                    handleSoftKey(currentScreen, key);
                    if (state != STATE_PLAY)
                    {
                        return;
                    }
                }
                // Only screens with bit 0x8000 get a per-tick onTick call.
                if ((currentScreen.styleFlags & 0x8000) != 0)
                {
                    onTick();
                }
                flushFrame();
                return;
            case STATE_GAME_INIT:
                // Game setup runs across ticks: stage 20 prepares, stage 21 repeats until
                // gameStage.onReset returns true, and stage 22 moves to STATE_PAUSED_GAME with
                // phase 3.
                switch (stage)
                {
                    case 20:
                        onPrepare();
                        stage = 21;
                        break;
                    case 21:
                        if (gameStage.onReset())
                        {
                            stage = 22;
                        }
                        break;
                    case 22:
                        gameStage.enterMenuState();
                        state = STATE_PAUSED_GAME;
                        phase = 3;
                        break;
                    default:
                        break;
                }
                Platform.markDirty();
                return;
            case STATE_PAUSED_GAME:
                // A resume or a reset flagged by the game stage turns to STATE_PLAY showing the
                // in-game menu; phase changes from 3 to 2 through setCurrentScreen.
                boolean resumed = justResumed;
                boolean reset = GameState.resetPending;
                if (resumed || reset)
                {
                    if (reset)
                    {
                        gameStage.enterPlayState();
                    }
                    state = STATE_PLAY;
                    menuScreen.updateFocus();
                    setCurrentScreen(menuScreen);
                    // On a reset without resume all sound is stopped; after a resume the game
                    // stage has already stopped it through pauseGame.
                    if (!resumed)
                    {
                        ToneSequencer.stopAll();
                    }

                    GameState.inputLocked = false;
                    return;
                }
                if (requestCheats)
                {
                    requestCheats = false;
                    applyCheatCode(cheatCode);
                }
                // When the game stage asks to exit, the unloading sequence begins at stage 30.
                if (gameStage.isPendingExit())
                {
                    endGame();
                    return;
                }
                break;
            case STATE_UNLOADING:
                // Unloading advances one step per tick: stage 31 pauses the stage, 32 collects
                // garbage, 33 to 36 run tickLoading, 37 and 38 call the stage hooks and return to
                // STATE_PLAY with menu music.
                switch (stage)
                {
                    case 30:
                        stage++;
                        break;
                    case 31:
                        if (gameStage != null)
                        {
                            gameStage.onPause();
                        }
                        stage++;
                        break;
                    case 32:
                        Platform.collectGarbage();
                        Platform.sleep(150);
                        stage++;
                        break;
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        tickLoading();
                        stage++;
                        break;
                    case 37:
                        onEnterStage();
                        stage++;
                        break;
                    case 38:
                        onExitStage();
                        state = STATE_PLAY;
                        phase = 2;
                        playMenuMusic();
                        break;
                    default:
                }
                Platform.markDirty();
                return;
            case STATE_ERROR:
                // The error screen redraws about every 200 ms until an orientation change restores
                // the saved state.
                Platform.markDirty();
                Platform.sleep(200);
                break;
            case STATE_TEXT_VIEWER:
                // The viewer closes on key 15 or 13, which handleKey produces from key 13 outside
                // the special cases.
                if (pendingKey == 15 || pendingKey == 13)
                {
                    pendingKey = 0;
                    state = STATE_PLAY;
                    phase = 2;

                    if (GameState.screenMode == 0)
                    {
                        playMenuMusic();
                    }
                }
                flushFrame();
                return;
            default:
                return;
        }
    }

    public void onEnterStage(){}
    public void onExitStage(){}
    public void onInit(){}

    public static void flushFrame()
    {
        Platform.markDirty();
    }

    public void onTick(){}

    public void paintOverlay(Painter g){}

    public void onStageBegin(){}

    /**
     * With hold true the stage stays the same; either way a redraw is requested and false is
     * returned, which at stage 15 keeps loading waiting.
     */
    public boolean advanceStage(boolean hold)
    {
        stage += hold ? 0 : 1;
        Platform.markDirty();
        return false;
    }

    /**
     * Reads the dialog configuration only when Dialogs reports it is available, closing the stream
     * afterwards.
     */
    public static void loadConfig()
    {
        if (!Dialogs.isAvailable())
        {
            return;
        }
        DataReader dis;
        Dialogs.load(dis = Platform.openResource(Dialogs.configPath));
        if (dis != null)
        {
            dis.close();
        }
    }

    /**
     * Reads the language list, keeps only codes whose text resource opens, then reads key/value
     * entries. Example: codes en, fr, de with no fr resource leave en, de as the first two entries
     * and langIndex 2. It returns true only when no valid langSelected existed and two or more
     * languages are usable, so a saved choice skips the prompt.
     */
    private static boolean parseLanguages()
    {
        DataReader lang = Platform.openResource("/lang");
        if (lang == null)
        {
            // Without a language list there is a single unnamed language; reloadStrings then uses
            // the plain path.
            langIndex = 0;
            langCodes = null;
            return false;
        }
        langCodes = Drawing.readStrings(lang);
        langIndex = 0;
        // keep only the languages whose text resource exists
        for (int i = 0; i < langCodes.length; i++)
        {
            DataReader is = Platform.openResource("/l18n__" + langCodes[i]);
            if (is == null)
            {
                langCodes[i] = null;
            }
            else
            {
                // Compacts in place: valid codes move down to index langIndex, so only the first
                // langIndex entries are meaningful.
                langCodes[langIndex] = langCodes[i];
                is.close();
                langIndex++;
            }
        }
        // Per-language demo arrays are sized to the usable language count, after compaction.
        demoUrls = new String[langIndex];
        demoMessages = new String[langIndex];
        while (!lang.eof)
        {
            String key = lang.readString();
            int keyLength = key.length();
            // The demo key has no value; the Demo property can override it, and the DemoMode
            // property checked after the loop overrides both.
            if ("demo".equals(key))
            {
                demoMode = true;
                String s = Platform.getAppProperty2("Demo");
                if (s != null && s.length() > 0)
                {
                    demoMode = s.equals("ON");
                }
            }
            else
            {
                // Every other key is followed by one string value, read whether or not the key is
                // known.
                String s = lang.readString();
                if ("mrcURL".equals(key))
                {
                    mrcUrl = resolveJadUrl(s);
                }
                if ("buyURL".equals(key))
                {
                    resolveJadUrl(s);
                }
                if ("licenceURL".equals(key))
                {
                    resolveJadUrl(s);
                }
                if ("rimURL".equals(key))
                {
                    resolveJadUrl(s);
                }
                if ("disneyURL".equals(key))
                {
                    partnerUrl = resolveJadUrl(s);
                }

                // Keys must be the prefix plus exactly two characters, which are matched against
                // each language code; demoURL__en fills the slot of the code en.
                if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2)
                {
                    for (int i1 = 0; i1 < langIndex; i1++)
                    {
                        if (key.startsWith(langCodes[i1], keyLength - 2))
                        {
                            demoUrls[i1] = resolveJadUrl(s);
                        }
                    }
                }
                if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2)
                {
                    for (int i1 = 0; i1 < langIndex; i1++)
                    {
                        if (key.startsWith(langCodes[i1], keyLength - 2))
                        {
                            demoMessages[i1] = s;
                        }
                    }
                }
            }
        }
        String s = Platform.getAppProperty2("DemoMode");
        if (s != null && s.length() > 0)
        {
            demoMode = s.equals("ON");
        }
        if (lang != null)
        {
            lang.close();
        }
        // A langSelected already in range keeps its value and no prompt is needed.
        if (langSelected >= 0 && langSelected < langIndex)
        {
            return false;
        }
        langSelected = 0;
        return langIndex > 1;
    }

    /**
     * Reads images, then tones, then level data from one resource in that order, so the subclass
     * loadLevels must start where ToneSequencer.load stops.
     */
    public final void loadGameData()
    {
        DataReader dis = Platform.openResource("/l");
        // The first byte, read unsigned, is the number of slots to fill.
        for (int count = dis.readByte() & 0xff, slot = 0; slot < count; )
        {
            Drawing.loadImage(dis, images, imageSlotCounts, slot, -1);
            int used = imageSlotCounts[slot];
            // An entry may cover several slots: loading slot 0 with count 3 moves slot to 3, and
            // the inner loop then fills slots 1 and 2.
            slot += Math.max(1, used);
            for (; used > 1; used--)
            {
                Drawing.loadImage(dis, images, imageSlotCounts, slot - used + 1, -1);
            }
        }
        ToneSequencer.load(dis);
        loadLevels(dis);
        if (dis != null)
        {
            dis.close();
        }
    }

    public void loadLevels(DataReader dis){}

    public boolean tickLoading()
    {
        return true;
    }

    /**
     * Reads model data, then sprite definitions, from one stream in that fixed order.
     */
    public static void loadSprites()
    {
        DataReader dis = Platform.openResource("/spr");
        Animation.initModels(dis.readShort());
        Animation.decodeModels(dis);

        short numSprites = dis.readShort();
        Animation.initDefinitions(numSprites);
        Animation base = null;
        for (int j = 0; j < numSprites; j++)
        {
            Animation sprite = new Animation();
            sprite.resourceId = j;
            sprite.decode(dis);
            // sprites without sequences share one instance
            if (sprite.getSequenceCount() == 0)
            {
                if (base == null)
                {
                    base = sprite;
                }
                else
                {
                    sprite = base;
                }
            }
            Animation.definitions[j] = sprite;
        }
        dis.close();
    }

    public GameState createGameStage()
    {
        return null;
    }

    /**
     * Clears the screen so paint falls through to game drawing, creates the game stage once and
     * only updates it on later starts, then begins setup at stage 20.
     */
    public final void startGame()
    {
        setCurrentScreen(null);
        ToneSequencer.stopSound();
        if (gameStage == null)
        {
            gameStage = createGameStage();
        }
        else
        {
            gameStage.update();
        }

        TextScroller.clear();
        state = STATE_GAME_INIT;
        phase = 4;
        stage = 20;
        Platform.markDirty();
    }

    /**
     * Sound stops first; tick then runs the unloading steps from stage 30.
     */
    public static void endGame()
    {
        ToneSequencer.stopAll();
        state = STATE_UNLOADING;
        phase = 4;
        stage = 30;
    }

    /**
     * Hides the in-game menu; phase 3 hands painting back to the game stage.
     */
    public final void resumeGame()
    {
        setCurrentScreen(null);
        gameStage.enterMenuState();
        state = STATE_PAUSED_GAME;
        phase = 3;
    }

    //
    // low level paint
    //
    public final void paint()
    {
        Painter graphics = Platform.getPainter();
        // Undoes any leftover translation so each phase draws from the screen origin.
        graphics.translate(-graphics.getX(), -graphics.getY());
        switch (phase)
        {
            case 1:
                // The screen size is read on each loading-overlay paint, so later layouts use the
                // real dimensions.
                screenWidth = Platform.getScreenWidth();
                screenHeight = Platform.getScreenHeight();
                paintOverlay(graphics);
                break;
            case 2:
                paintScreen(currentScreen);

                // In demo mode a marker image is drawn over screens lacking bits 8 and 0x20000.
                if (demoMode && currentScreen != null
                        && (currentScreen.styleFlags & 8) == 0 && (currentScreen.styleFlags & 0x20000) == 0)
                {
                    graphics.drawImage(images[2], 1, 1, 20);
                }
                break;
            case 3:
                gameStage.onStart();
                break;
            case 4:
                paintLoading(graphics);
                break;
            case 5:
                paintError();
                break;
            case 6:
                paintPaused();
                break;
            default:
                break;
        }

        // The banner draws while the timer is positive but skips every third value, so from 25 it
        // draws at 24, 23, 22, 20 and so on, giving a flicker.
        if (--messageTimer > 0 && messageTimer % 3 != 0)
        {
            int screenMidX = screenWidth >> 1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            // Two black copies offset by one pixel each way give the yellow text an outline-like
            // shadow.
            graphics.drawText(0, message, screenMidX - 1, 9, 17);
            graphics.drawText(0, message, screenMidX + 1, 11, 17);
            graphics.setColor(0xffff00);
            graphics.drawText(0, message, screenMidX, 10, 17);
        }

        if (MainCanvas.instance.menuMode)
        {
            MainCanvas.instance.paintExitMenu(graphics);
        }
    }

    /**
     * Setting the same screen does nothing; setting one while the game stage draws moves to phase
     * 2 so the screen is painted instead.
     */
    public void setCurrentScreen(PagedTextView screen)
    {
        if (currentScreen == screen)
        {
            return;
        }
        currentScreen = null;
        if (screen != null)
        {
            currentScreen = screen;
            if (phase == 3)
            {
                phase = 2;
            }
            currentScreen.updateLabels();
        }
    }

    public static PagedTextView createMenu()
    {
        // createMenu depends on screenWidth and instance being set, so it is usable only after the
        // first paint and construction.
        PagedTextView scr = new PagedTextView(15, 85, 25);
        scr.alignment = 17;
        scr.originX = screenWidth / 2;
        scr.styleFlags = 32;
        scr.screen = instance;
        return scr;
    }

    public static UiElement createCommand(int textIndex, String[] names)
    {
        UiElement item = new UiElement(0, textIndex);
        item.normalFont = 0;
        item.focusFont = 4;
        item.names = names;
        return item;
    }

    public static UiElement createLabel(int tag, String label)
    {
        UiElement item = new UiElement(0, label);
        item.normalFont = 0;
        item.focusFont = 4;
        item.tag = (byte) tag;
        return item;
    }

    public static void setMessage(String msg)
    {
        message = msg;
        messageTimer = 25;
    }

    public static UiElement createBackCommand(int textIndex, PagedTextView payload)
    {
        UiElement item = new UiElement(3, textIndex);
        item.payload = payload;
        return item;
    }

    /**
     * Mutes sound and remembers the old level in savedSoundLevel before building the screen; the
     * confirmation screen gets bit 0x1000, which handleKey uses for key 13.
     */
    public final PagedTextView buildConfirmScreen(PagedTextView screen)
    {
        savedSoundLevel = getFlag(0);
        updateFlag(0, 0);

        UiElement item = createBackCommand(8, screen);
        item.tag = 1;
        PagedTextView scr = buildBackScreen(item, screen, texts[30]);
        scr.styleFlags |= 0x1000;
        return scr;
    }

    public final PagedTextView createMessageScreen(String text, UiElement left, UiElement right)
    {
        // Message screens set bit 0x10, then bit 0x40 once heights are summed.
        PagedTextView scr = new PagedTextView(25, 95, 35);
        scr.styleFlags |= 0x10;
        scr.alignment = 17;
        scr.originX = screenWidth >> 1;
        scr.textFont = 1;
        scr.addText(text);
        int totalHeight = 0;
        // Sums each item's offset plus height to measure the laid-out text.
        for (int i = 0; i < scr.items.size(); i++)
        {
            UiElement item = (UiElement) scr.items.elementAt(i);
            if (item != null)
            {
                totalHeight += item.offsetY + item.getHeight();
            }
        }
        scr.styleFlags |= 0x40;
        // center vertically when the text fits on screen
        if (totalHeight < scr.height)
        {
            // Shift binds looser than minus, so with screenHeight 320 and totalHeight 100 originY
            // is 110, centering the block.
            scr.originY = screenHeight - totalHeight >> 1;
        }
        scr.leftSoftKey = left;
        scr.backCommand = right;
        scr.updateFocus();
        scr.screen = this;
        return scr;
    }

    /**
     * Adds a back command with text 9 when a return screen is given; a null back leaves the right
     * soft key empty.
     */
    public final PagedTextView buildBackScreen(UiElement item, PagedTextView back, String text)
    {
        UiElement backItem = null;
        if (back != null)
        {
            backItem = createBackCommand(9, back);
        }
        PagedTextView scr = createMessageScreen(text, item, backItem);
        scr.styleFlags |= 0x200;
        return scr;
    }

    public final PagedTextView buildBackScreen(UiElement left, UiElement right, String text)
    {
        PagedTextView scr = createMessageScreen(text, left, right);
        scr.styleFlags |= 0x200;
        return scr;
    }

    /**
     * The url only chooses whether the left soft key uses defaultStyle; it is also kept in
     * tempText.
     */
    public final PagedTextView createHelpScreen(String url, String text, UiElement right)
    {
        tempText = url;
        if (tempText != null)
        {
            helpScreen = createMessageScreen(text, defaultStyle, right);
        }
        else
        {
            helpScreen = createMessageScreen(text, null, right);
        }
        return helpScreen;
    }

    /**
     * Image width.
     */
    public static final int getImageWidth(int idx)
    {
        return images[idx].getWidth();
    }

    public static final int getImageHeight(int idx)
    {
        return images[idx].getHeight();
    }

    public static PagedTextView createTextView()
    {
        PagedTextView scr = new PagedTextView(20, 90, 30);
        scr.styleFlags = 264;
        scr.textFont = 1;
        return scr;
    }

    public final PagedTextView createAboutScreen(UiElement right)
    {
        aboutScreen = createTextView();
        aboutScreen.styleFlags |= 0x10000;
        aboutScreen.styleFlags |= 0x200;
        aboutScreen.backCommand = right;
        if (demoMode)
        {
            aboutScreen.addText("DEMO");
        }
        aboutScreen.addText(texts[78]);
        String jver = Platform.getVersion();
        if (jver != null)
        {
            aboutScreen.addText("");
        }
        return aboutScreen;
    }

    /**
     * One item per usable language, with a flag image when one loads and the code text otherwise;
     * each item's tag is its langCodes index.
     */
    public final PagedTextView createLanguageScreen()
    {
        PagedTextView scr = new PagedTextView(25, 85, 25);
        scr.styleFlags |= 0x820;
        scr.alignment = 17;
        scr.originX = screenWidth >> 1;
        int maxHeight = 0;
        for (int i = 0; i < langIndex; i++)
        {
            UiElement item;
            Image2 img = Platform.loadImage("/lp__" + langCodes[i]);
            if (img != null)
            {
                maxHeight = Math.max(maxHeight, img.getHeight());
                item = scr.add(new UiElement(0, img));
            }
            else
            {
                item = scr.add(new UiElement(0, langCodes[i]));
            }
            item.tag = (byte) i;
        }
        scr.leftSoftKey = new UiElement(3, 10);
        scr.screen = this;
        scr.updateLabels();
        scr.updateFocus();
        return scr;
    }

    public void paintScreen(PagedTextView screen)
    {
        if (screen == null)
        {
            return;
        }
        // A negative clipHeight marks a screen not yet laid out; it is reset on its first paint.
        if (screen.clipHeight < 0)
        {
            resetScreen(screen);
        }
        Painter graphics = Platform.getPainter();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        screen.paint(graphics);
        graphics.translate(-graphics.getX(), -graphics.getY());
    }

    public static void resetScreen(PagedTextView screen)
    {
        screen.clipHeight = screen.height;
        screen.updateFocus();
    }

    public void paintPaused(){}

    public void paintScrollArrows(boolean down, boolean up, boolean left, boolean right){}

    /**
     * A missing record passes a null buffer, so loadState must accept null.
     */
    public final void loadSlot(int slot)
    {
        byte[] data = Platform.loadRecord(slot);
        ByteStream buffer = null;
        if (data != null)
        {
            buffer = new ByteStream();
            buffer.setBuffer(data, 0, data.length);
        }
        loadState(slot, buffer);
    }

    /**
     * Saves into a fixed 1024-byte buffer and stores only the bytes saveState wrote.
     */
    public final void saveRecord(int slot)
    {
        ByteStream buffer = new ByteStream();
        byte[] data = new byte[1024];
        buffer.setBuffer(data, 0, data.length);
        saveState(slot, buffer);
        Platform.saveRecord(slot, data, buffer.position);
    }

    public void loadState(int slot, ByteStream buffer){}

    public void saveState(int slot, ByteStream buffer){}

    /**
     * Chooses the per-language resource by langSelected, which parseLanguages keeps in range, then
     * refreshes the labels of the visible screen.
     */
    public final void reloadStrings()
    {
        String path = "/l18n";
        if (langCodes != null)
        {
            path = "/l18n__" + langCodes[langSelected];
        }
        DataReader dis = Platform.openResource(path);
        if (dis != null)
        {
            loadStrings(dis);
            if (dis != null)
            {
                dis.close();
            }
        }
        PagedTextView screen = currentScreen;
        if (screen != null)
        {
            screen.updateLabels();
        }
    }

    public final void loadStrings(DataReader dis)
    {
        dis.readShort();
        int count = dis.readInt();
        // The overlay arrays are sized by the first load and reused later, so a later resource
        // must not declare more entries than the first.
        if (overlayImages == null)
        {
            overlayImages = new Image2[count];
            overlaySlotCounts = new byte[count];
        }
        for (int i = 0; i < count; i++)
        {
            overlayImages[i] = null;
            overlaySlotCounts[i] = 0;
        }
        Drawing.loadImages(dis, overlayImages, overlaySlotCounts, count);
        dis.readShort();
        onStringsLoaded(dis);
    }

    public void onStringsLoaded(DataReader dis){}

    /**
     * With an existing array the new strings are copied into it, so references already holding
     * that array see them; old must be at least as long as the loaded list.
     */
    public static String[] readStrings(String[] old, DataReader dis)
    {
        String[] loaded = Drawing.readStrings(dis);
        if (old != null)
        {
            new StringBuffer("illegal messages: old=").append(old.length).append(" new=").append(loaded.length).toString();
            for (int i = 0; i < loaded.length; i++)
            {
                old[i] = loaded[i];
            }
            return old;
        }
        return loaded;
    }

    public void handleSoftKey(PagedTextView screen, int key)
    {
        if (screen == null)
        {
            return;
        }
        // Paged screens handle the four page keys here and pass every other key to the screen.
        if (screen.itemGroups != null)
        {
            if (key != 20 && key != 19 && key != 5 && key != 7)
            {
                screen.handleKey(key);
                return;
            }
            // keys 19 and 5 turn back a page, keys 20 and 7 forward
            if (key != 20 && key != 7)
            {
                if (screen.canPageBack)
                {
                    screen.canPageForward = true;
                    if (--screen.pageIndex == 0)
                    {
                        screen.canPageBack = false;
                    }
                    else
                    {
                        screen.canPageBack = true;
                    }
                }
            }
            else if (screen.canPageForward)
            {
                screen.canPageBack = true;
                // With three groups and pageIndex 1, moving forward reaches index 2, the last, so
                // forward paging is turned off.
                if (++screen.pageIndex == screen.itemGroups.length - 1)
                {
                    screen.canPageForward = false;
                }
                else
                {
                    screen.canPageForward = true;
                }
            }
            // The visible items are swapped to the new page and focus is recomputed for them.
            screen.items = screen.itemGroups[screen.pageIndex];
            screen.updateFocus();
            return;
        }
        screen.handleKey(key);
    }

    public void paintLoading(Painter graphics){}

    /**
     * Called before STATE_GAME_INIT.
     */
    public void onPrepare(){}

    public boolean applyCheatCode(int code)
    {
        return true;
    }

    //
    // user interface/screens
    //
    public abstract PagedTextView createQuitScreen();

    public abstract PagedTextView createMenus();

    public abstract void commandAction(UiElement item, PagedTextView screen);

    public void paintItem(PagedTextView screen, UiElement item, int n){}

    /**
     * Hands the url to the platform and returns to the main screen.
     */
    public final void openUrl(String url)
    {
        Platform.requestUrlExit(url);
        setCurrentScreen(mainScreen);
    }

    //
    // platform code
    //
    private static String resolveJadUrl(String url)
    {
        // "jad:" URLs name an application property, optionally followed by "|" and a redirect prefix
        if (!url.startsWith("jad:"))
        {
            return url;
        }
        String s = url.substring("jad:".length());
        int sep = s.lastIndexOf('|');
        if (sep != -1 && s.substring(sep + 1).trim().length() != 0)
        {
            String key = s.substring(0, sep);
            String redirectUrl = s.substring(sep + 1);
            String dest = Platform.getAppProperty2(key);
            if (dest == null)
            {
                return null;
            }
            redirectUrl = redirectUrl + "&url=" + urlEncode(dest);
            if (redirectUrl.length() > 128)
            {
                redirectUrl = dest;
            }
            return redirectUrl;
        }
        if (sep != -1)
        {
            s = s.substring(0, sep);
        }
        return Platform.getAppProperty2(s);
    }

    /**
     * Letters, digits, '-', '_' and '.' are kept, a space becomes '+', and other characters become
     * '%' plus hex, so '/' becomes %2f.
     */
    private static String urlEncode(String s)
    {
        StringBuffer urlBuf = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == ' ')
            {
                urlBuf.append("+");
            }
            else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
            {
                urlBuf.append(c);
            }
            else if (c == '-' || c == '_' || c == '.')
            {
                urlBuf.append(c);
            }
            else
            {
                urlBuf.append("%");
                urlBuf.append(Integer.toString(c, 16));
            }
        }

        return urlBuf.toString();
    }

    /**
     * Height 240 switches to the error screen, saving the current state and phase; repeated calls
     * while already in phase 5 return early so the saved values are not overwritten. Any other
     * height while in phase 5 restores them.
     */
    public static void onOrientationChange(int w, int h)
    {
        if (h == 240)
        {
            if (phase == 5)
            {
                return;
            }
            String msg = "Orientation not supported";
            // The localized text replaces the built-in one only after strings are loaded.
            if (texts != null && texts[67] != null)
            {
                msg = texts[67];
            }
            errorLines = PagedTextView.wrapText(msg, w, 2);
            savedState = state;
            savedPhase = phase;
            state = STATE_ERROR;
            phase = 5;
            screenWidth = w;
            screenHeight = h;
            Platform.markDirty();
        }
        else if (phase == 5)
        {
            state = savedState;
            phase = savedPhase;
            screenWidth = w;
            screenHeight = h;
        }
    }

    /**
     * Clears to black and centers the wrapped lines; with height 320, line height 16 and 2 lines
     * the first is drawn at y 144.
     */
    private static void paintError()
    {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        Painter g = Platform.getPainter();
        g.setColor(0x000000);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
        if (errorLines == null)
        {
            return;
        }
        int lineH = Platform.getFontHeight(2);
        int x = w / 2;
        int y = (h - (lineH) * errorLines.length) / 2;
        g.setColor(0xffffff);
        for (int i = 0; i < errorLines.length; i++)
        {
            g.drawText(2, errorLines[i], x, y, 17);
            y += lineH;
        }
    }

    /**
     * The value is stored in its low four bits. Flag 1 always asks to replay, flag 0 asks only
     * when sound was off before; replay plays sound 0 when flag 1 is 0 and screen mode is 0.
     */
    public static void updateFlag(int flag, int value)
    {
        boolean replay = false;
        if (flag == 1)
        {
            replay = true;
        }

        if (flag == 0 || flag == 0)
        {
            if (value == 0)
            {
                // Turning sound off stops all tones before the mode changes.
                ToneSequencer.stopAll();
            }
            replay |= (getFlag(0) == 0);
            ToneSequencer.setSoundMode(value);
        }
        flags[flag] = (byte) (value & 0xf);
        if (replay && GameState.screenMode == 0)
        {
            switch (getFlag(1))
            {
                case 0:
                    ToneSequencer.playSound(0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void playMenuMusic()
    {
        ToneSequencer.playSound(0);
    }

    /**
     * Gets value of a system flag.
     */
    public static final byte getFlag(int idx)
    {
        return flags[idx];
    }

    /**
     * A network check runs only when an mrc url was configured and the EnableMRC property is ON;
     * otherwise the result is licensed.
     */
    private static boolean checkLicense()
    {
        mrcEnabled = mrcUrl != null && "ON".equals(Platform.getAppProperty2("EnableMRC"));
        boolean bLicensed = true;
        if (mrcEnabled)
        {
            bLicensed = false;
            // The device id property is appended as the subNo parameter of the query.
            String url = mrcUrl + "&subNo=" + Platform.getAppProperty2("CarrierDeviceId");
            DataReader is = Platform.openStream(url);
            if (is != null)
            {
                byte[] dataBuf = new byte[10];
                int nRead = 0;

                int data;
                // At most 10 bytes are read, and only a trimmed reply equal to valid counts as
                // licensed.
                while ((data = is.readByte()) != -1 && nRead < 10)
                {
                    dataBuf[nRead++] = (byte) data;
                }
                String rtn = new String(dataBuf, 0, nRead);
                if (rtn.trim().equals("valid"))
                {
                    bLicensed = true;
                }

                if (is != null)
                {
                    is.close();
                }

                // Both the reply and a failed connection are shown on the blocking status screen
                // before loading continues.
                showStatus("License: " + rtn);
            }
            else
            {
                showStatus("License: connection failed");
            }
        }
        return bLicensed;
    }

    /**
     * Wraps to the screen width minus a 15-pixel margin on each side, matching the x offset used
     * by paintStatus.
     */
    public static void showStatus(String status)
    {
        infoLines = PagedTextView.wrapText(status, Platform.getScreenWidth() - (15 * 2), 2);
        showInfo = true;
        // blocks until a key clears showInfo
        do
        {
            paintStatus(Platform.getPainter());
            MainCanvas.pauseAndFlush();
            Platform.sleep(1000 / 3);
        }
        while (showInfo);
    }

    public static void paintStatus(Painter g)
    {
        if (g == null)
        {
            return;
        }
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        // Lines are spaced two font heights apart from y 15, with OK drawn in the bottom left
        // corner.
        int infoLineHeight = Platform.getFontHeight(2) * 2;
        int textY = 15;
        if (infoLines != null)
        {
            for (int i = 0; i < infoLines.length; i++)
            {
                g.drawText(2, infoLines[i], 15, textY, 20);
                textY += infoLineHeight;
            }
        }
        g.drawText(2, "OK", 4, h - 4, 36);
    }
}
