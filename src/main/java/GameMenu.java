/**
 * Runs the game's menu layer. It builds the main, in-game, options, help, difficulty, campaign,
 * level-grid, briefing, upgrade, results, achievement, tutorial and ending screens, routes
 * selections through commandAction and key presses through handleSoftKey, and paints each screen.
 * Campaign progress lives in static fields shared with GameState, and saveState and loadState
 * carry it through record 0 in one fixed field order. A level starts once showMissionBriefing sets
 * GameState.stage and pendingLevel and startLevel launches it. onEnterStage then folds the level's
 * results into progress, and onExitStage chooses the screen that follows.
 */
public final class GameMenu extends GameCanvasBase {
   /**
    * Set by the constructor so that static code elsewhere can reach the live menu object.
    */
   public static GameMenu instance;

   /**
    * Demo welcome screen built by createMenus. In demo mode, the back command of the controls text
    * shown after a language change returns here.
    */
   private PagedTextView rootMenu;
   private UiElement exitCommand;
   private UiElement playCommand;
   /**
    * Rebuilt each time Play is chosen while offerTutorial is still set. yesCommand starts the
    * tutorial from page 0, and noCommand goes straight to the difficulty menu.
    */
   private PagedTextView demoPrompt;
   private UiElement yesCommand;
   /**
    * One view reused for every tutorial page; buildTutorialScreen clears and refills it. onTick
    * advances its animations only while it is the current screen.
    */
   private PagedTextView tutorialScreen;
   private UiElement noCommand;
   private PagedTextView difficultyMenu;
   private UiElement easyOption;
   private UiElement normalOption;
   private UiElement hardOption;
   private UiElement difficultyLeftKey;
   /**
    * The three difficulty options are rewritten to this command inside commandAction. It starts a
    * campaign only when currentLevel is 0 and otherwise does nothing.
    */
   private UiElement startCommand;
   /**
    * Opens levelPickMenu, a plain list of levels 0 to 11 that bypasses the level grid and its
    * unlock limit.
    */
   private UiElement chooseLevelCommand;
   private PagedTextView levelPickMenu;
   /**
    * One shared briefing view. The page text is held by TextScroller, not by the view's items, so
    * handleSoftKey swaps pages by resetting the text area.
    */
   private PagedTextView briefingScreen;
   private UiElement missionLeftKey;
   private UiElement continueGameCommand;
   /**
    * Rebuilt by buildCampaignMenu, which drops Continue once allLevelsUnlocked is set.
    */
   private PagedTextView campaignMenu;
   private UiElement continueCommand;
   private UiElement levelSelectCommand;
   private PagedTextView levelGridMenu;
   private UiElement campaignBack;
   private UiElement restartCommand;
   /**
    * Confirms the campaign restart that restartCommand asks for. Choosing it wipes progress
    * through resetProgress.
    */
   private UiElement confirmYes;
   /**
    * Created fresh by onExitStage after a failed level. Choosing it reopens the briefing of the
    * same GameState.stage.
    */
   private UiElement retryYes;
   private UiElement optionsCommand;
   private PagedTextView optionsMenu;
   private UiElement soundToggle;
   private UiElement vibrateToggle;
   /**
    * Cycles through GameCanvasBase.difficultyTextIds. Its selectedIndex is written to setting 3,
    * which applyDifficulty later reads.
    */
   private UiElement difficultySelector;
   private UiElement languageChoice;
   private UiElement resetGameCommand;
   private UiElement resetGameYes;
   private UiElement optionsBack;
   /**
    * Set by any change in the options screens and cleared by refreshOptions. When it is set,
    * optionsBack saves record 0 before leaving.
    */
   private boolean optionsChanged;
   private UiElement gameUrlCommand;
   private UiElement visitUrlCommand;
   private UiElement helpCommand;
   private PagedTextView helpMenu;
   private UiElement controlsHelpCommand;
   private UiElement touchControls;
   private PagedTextView controlsTextMenu;
   private UiElement hudHelpCommand;
   private PagedTextView hudHelpMenu;
   private UiElement skillHelp;
   private PagedTextView abilityMenu;
   private UiElement demoCommand;
   private UiElement helpBack;
   private UiElement aboutCommand;
   private UiElement achievementCommand;
   private PagedTextView statsMenu;
   private UiElement exitGameCommand;
   /**
    * Back command that targets the main screen. Campaign, results, difficulty and tutorial screens
    * use it, and leaving the briefing before a level start also uses it.
    */
   private UiElement backKey;
   private UiElement mainBackKey;
   private PagedTextView quitConfirmMenu;
   private UiElement quitCommand;
   private PagedTextView resultsScreen;
   private UiElement resultsLeftKey;
   private PagedTextView upgradeMenu;
   private UiElement upgradeLeftKey;
   private UiElement levelGridBack;
   private UiElement resumeCommand;
   private UiElement retryCommand;
   private UiElement missionsCommand;
   private PagedTextView missionsMenu;
   /**
    * Back command to the in-game menu, shared by the missions screen and the in-game help menu.
    */
   private UiElement menuBack;
   private UiElement gameOptionsCommand;
   private PagedTextView gameOptionsMenu;
   private UiElement gameHelpCommand;
   private UiElement exitConfirmCommand;
   private PagedTextView exitConfirmMenu;
   private UiElement exitConfirmYes;
   private PagedTextView endingScreen;
   private UiElement endingLeftKey;

   /**
    * Incremented once per paintScreen call. Blinking elements compare its remainder modulo 8, 10
    * or 12 against fixed ranges.
    */
   public static long frameCounter;
   /**
    * Image indices, one per ability, passed to buildSkillsHelp. The order must match weaponNames
    * and weaponDescriptions entry by entry.
    */
   public static int[] abilityIconIndices = {20, 21, 22, 23, 24, 25, 26};
   public static String[] missionTexts;
   public static String[] tipTexts;
   public static String[] achievementTexts;
   public static String[] helpTexts;
   public static String[] achievementTitles;
   public static String[] weaponNames;
   public static String[] weaponDescriptions;
   public static String[] helpPageTexts;
   /**
    * Next campaign level to play, counted from 0. It indexes GameState.levelIds, 11 means every
    * level is done, and the level grid caps its use at 10.
    */
   public static byte currentLevel;
   /**
    * Set together by applyDifficulty from setting 3. The three values always come from one row of
    * its table.
    */
   public static int difficultyA;
   public static int damagePercent;
   public static int reloadPercent;
   /**
    * A null headerImage tells loadNextAssetGroup to restart from step 0. releaseMenuImages clears
    * it for that reason.
    */
   public static Image2 headerImage;
   public static Image2 footerImage;
   public static Image2 achievementArrows;
   public static Image2 achievementPlaceholder;
   public static Image2 selectedUpgradeRowImage;
   public static Image2 upgradeRowImage;
   public static Image2 upgradePips;
   public static Image2 levelTiles;
   public static Image2 achievementIcon0;
   public static Image2 achievementIcon1;
   public static Image2 achievementIcon2;
   public static Image2 achievementIcon3;
   public static Image2 achievementIcon4;
   public static Image2 achievementIcon5;
   public static Image2 achievementIcon6;
   public static Image2 achievementIcon7;
   public static Image2 achievementIcon8;
   public static Image2 achievementIcon9;
   public static Image2 achievementIcon10;
   public static Image2 achievementIcon11;
   public static Image2 achievementIcon12;
   public static Image2 achievementIcon13;
   /**
    * Loaded only when a stage-11 win is pending, because only the ending screen draws it.
    */
   public static Image2 endingImage;
   public static Image2 frameImage;
   public static Image2 levelDigits;
   public static Image2 statusImage12;
   public static Image2 statusImage13;
   public static Image2 currentBackground;
   /**
    * Id of the background currently held in currentBackground. Starting at -1 makes the first
    * briefing or upgrade screen always load an image.
    */
   public static int currentBackgroundId = -1;
   /**
    * Created once by loadNextAssetGroup step 3 and nulled by releaseMenuImages. The tutorial needs
    * these objects to exist before buildTutorialScreen touches them.
    */
   public static Animation playerAnim;
   public static Animation discAnim;
   public static Animation robotAnim;
   public static Animation animD;
   /**
    * animE and animF are two instances of the same animation id, so the tutorial can play
    * sequences 1 and 4 of it at the same time.
    */
   public static Animation animE;
   public static Animation animF;
   /**
    * Animation ids read by loadLevels. They must be read before loadNextAssetGroup step 3 creates
    * the Animation objects.
    */
   public int playerAnimId;
   public int animIdD;
   public int animIdE;
   public int discAnimId;
   public int robotAnimId;
   /**
    * First results row drawn, kept between 0 and listMaxIndex by the up and down keys.
    */
   private static int listScroll;
   private static int listTop;
   private static int listSpace;
   /**
    * Heights of the results rows; listRowIds, at the same index, says which row paintResultRow
    * draws.
    */
   private static int[] listRowHeights;
   /**
    * Largest value listScroll may take, computed by buildResultsScreen from how many rows fit in
    * listSpace.
    */
   private static int listMaxIndex;
   private static int[] listRowIds;
   /**
    * Upgrade screen layout. Rows start at y 68, and upgradeSpace is the height left above the
    * 112-pixel description panel and the 25-pixel bottom margin.
    */
   private static int upgradeTop;
   private static int upgradeSpace;
   /**
    * Ability row under the cursor, 0 to 6. It indexes upgradeLevels, GameState.abilityLevels and
    * weaponDescriptions.
    */
   private static int upgradeSelected;
   /**
    * Set by paintUpgrade to the row index after the last row it drew, capped at 6. Moving down
    * compares upgradeSelected with it to decide when to scroll.
    */
   private static int upgradeRow;
   /**
    * How many rows buildUpgradeMenu found room for. Moving down uses it to set the new
    * upgradeScroll.
    */
   private static int upgradeVisibleRows;
   /**
    * First ability row drawn by paintUpgrade.
    */
   private static int upgradeScroll;
   /**
    * Planned ability levels, -1 (not acquired) to 3; the committed copy is GameState.abilityLevels.
    */
   private static byte[] upgradeLevels;
   /**
    * Set when a purchase fails only because playerLevel is below upgradeCost. The selected row
    * then shows the required level instead of pips, and any cursor move clears it.
    */
   private static boolean cannotAfford;
   /**
    * Price of the next level of the selected ability, expressed as the player level needed.
    * paintUpgrade shows it when cannotAfford is set.
    */
   private static int upgradeCost;
   /**
    * True while the upgrade screen sits between a level choice and its briefing. It changes where
    * the upgrade screen's keys 14 and 15 go, and it makes buildUpgradeMenu load that level's
    * background.
    */
   private static boolean upgradePending;
   /**
    * Set when the current route into a briefing started from the level grid. Together with
    * inCampaign it picks where back and confirm return.
    */
   private static boolean levelSelected;
   /**
    * Level grid layout: tiles wrap at gridRight + 33, rows are gridGap apart, and gridColumns is
    * the step used by up and down.
    */
   private static int gridRight;
   private static int gridBottom;
   private static int gridGap;
   private static int gridColumns;
   private static int gridTop;
   /**
    * Selected grid tile, 0 to min(currentLevel, 10).
    */
   private static int gridSelected;
   /**
    * Level whose briefing is showing. startLevel uses it for the title, adding 1 so that index 0
    * shows as 1.
    */
   public static int pendingLevel;
   /**
    * Achievement shown, 0 to achievementTexts.length - 1. statPercent is its progress capped at
    * 100, and statCount is the raw count behind it.
    */
   private static int statIndex;
   private static int statPercent;
   private static int statCount;
   /**
    * For each level, the indices into missionTexts of its briefing pages, in page order. The
    * missions screen shows only the last one.
    */
   private static int[][] missionTextIds;
   /**
    * Briefing page shown. It is reset to 0 whenever a briefing is left or finished, so the next
    * briefing opens on page 0.
    */
   private static int missionPage;
   /**
    * For each level, the indices into missionTexts of the page titles, parallel to missionTextIds.
    */
   private static int[][] missionTitleIds;
   /**
    * For each level, the id passed to loadBackground, read by loadLevels.
    */
   private static int[] backgroundIds;
   /**
    * Tutorial page, which also indexes helpPageTexts. Pages 5 to 8 are skipped, even pages from 10
    * to 20 wait for an action, and passing 21 ends the tutorial.
    */
   private static int introStep;
   /**
    * A value of 1 means the page waits for input. A negative value is an animation countdown that
    * advanceTutorial raises by one per tick; at 0 the next page is built.
    */
   private static int introTimer;
   /**
    * Index into helpPageTexts of the blinking prompt on interactive pages. On page 12 it also
    * records whether the first of the two required keys was pressed.
    */
   private static int introTextIndex;
   private static int introFrame;
   /**
    * Ability icon shown in the mock HUD, 0 to 4, which selects image 20 + tutorialAbility.
    */
   private static int tutorialAbility;
   /**
    * Whether the next Play offers the tutorial. It is saved in record 0, so the offer happens once
    * per campaign reset, not once per session.
    */
   private static boolean offerTutorial;
   /**
    * Set when the tutorial was opened from the help menu. Back and the last page then return to
    * helpMenu instead of continuing to the difficulty menu.
    */
   private static boolean tutorialFromHelp;
   /**
    * Snapshot taken by buildResultsScreen. It reserves 24 pixels under the results and sends key
    * 14 to the upgrade screen.
    */
   private static boolean hasUpgradePoints;
   /**
    * Set by onEnterStage when the player level rose. paintResults then draws an extra panel, and
    * leaving the results screen clears it.
    */
   public static boolean nextLevelReady;
   /**
    * True when the level being played is the campaign frontier. Only then does a win advance
    * currentLevel and give full main-mission XP.
    */
   public static boolean inCampaign;
   /**
    * Set once the campaign passes level 10 and saved in record 0. It removes Continue from the
    * campaign menu.
    */
   private static boolean allLevelsUnlocked;
   /**
    * Set when a briefing follows a finished level or an upgrade visit in the campaign. Back from
    * that briefing then goes to the main screen instead of the campaign menu.
    */
   private static boolean levelStartPending;
   /**
    * Chooses the results layout. onExitStage sets it to true for pendingCommand 3 and to false for
    * pendingCommand 1.
    */
   public static boolean threeResultRows;
   /**
    * Set when a fresh campaign starts from the difficulty menu, so back on that first briefing
    * returns to the difficulty menu. It is cleared once currentLevel reaches 1.
    */
   private static boolean backToDifficulty;
   /**
    * Height of the items that fit on the page, as found by the last measureList call.
    */
   public static int measuredHeight;
   /**
    * Width left between HUD images 3 and 4, computed by onInit. The tutorial and HUD help draw the
    * health bar as hudBarWidth - 85 pixels.
    */
   public static int hudBarWidth;
   public static String levelTitle;
   /**
    * Set when a briefing came from levelPickMenu. Back and the later next steps then return to
    * that list, and the flag is cleared on the way.
    */
   private static boolean fromLevelPickList = false;
   /**
    * Next step of loadNextAssetGroup, 0 to 3. It is reset to 0 after the last step and whenever
    * headerImage was missing.
    */
   public static int assetLoadStep;
   private int splashStart;
   /**
    * Splash sequence state used by advanceStage and paintOverlay. splashStart is the time the
    * current state began, and splashImage is the picture it shows.
    */
   public static int splashState;
   private Image2 splashImage;

   public GameMenu() {
      GameMenu.instance = this;
   }

   public final void onInit() {
      // Example: a 240-pixel screen with HUD images 40 and 30 pixels wide leaves a hudBarWidth of
      // 170.
      hudBarWidth = GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - GameCanvasBase.images[3].getWidth() - 0;
   }

   /**
    * Starts a fresh campaign. Ability slot 0 starts owned at level 0 and slots 1 to 6 start at -1
    * (not acquired). The committed and planned tables are separate arrays so the upgrade screen
    * can edit one without the other. offerTutorial is set so the next Play offers the tutorial again.
    */
   public static void resetProgress() {
      currentLevel = 0;
      byte[] abilityLevels = new byte[7];
      abilityLevels[1] = -1;
      abilityLevels[2] = -1;
      abilityLevels[3] = -1;
      abilityLevels[4] = -1;
      abilityLevels[5] = -1;
      abilityLevels[6] = -1;
      // The committed table goes into GameState, so a new campaign replaces the array rather than
      // editing the old one in place.
      GameState.abilityLevels = abilityLevels;
      byte[] plannedLevels = new byte[7];
      plannedLevels[1] = -1;
      plannedLevels[2] = -1;
      plannedLevels[3] = -1;
      plannedLevels[4] = -1;
      plannedLevels[5] = -1;
      plannedLevels[6] = -1;
      upgradeLevels = plannedLevels;
      GameState.totalXp = 0;
      GameState.upgradePoints = 0;
      allLevelsUnlocked = false;
      GameState.kills = 0;
      GameState.fragmentsCollected = 0;
      // Eleven flags, one per level. saveState and loadState handle exactly this many.
      GameState.sideMissionsByLevel = new boolean[11];
      offerTutorial = true;
   }

   private PagedTextView buildControlsAfterLanguage() {
      // In demo mode the back command is new each call and returns to the demo welcome screen;
      // otherwise it returns to the main menu.
      return GameCanvasBase.demoMode ? buildControlsText(GameCanvasBase.createBackCommand(4, rootMenu)) : buildControlsText(mainBackKey);
   }

   public final PagedTextView createQuitScreen() {
      // The quit screen is kept and rebuilt only when clipHeight differs from the selected
      // language index, which is stored in clipHeight after each build.
      if (quitConfirmMenu == null || quitConfirmMenu.clipHeight != GameCanvasBase.langSelected) {
         quitCommand = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         quitConfirmMenu = buildBackScreen(quitCommand, GameCanvasBase.mainScreen, GameCanvasBase.texts[32]);
         quitConfirmMenu.clipHeight = GameCanvasBase.langSelected;
      }

      return quitConfirmMenu;
   }

   private PagedTextView buildExitConfirm() {
      // Same caching rule as createQuitScreen: the screen is rebuilt when clipHeight no longer
      // equals langSelected. Yes leads to exitConfirmYes, and back leads to the in-game menu.
      if (exitConfirmMenu == null || exitConfirmMenu.clipHeight != GameCanvasBase.langSelected) {
         exitConfirmYes = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         exitConfirmMenu = buildBackScreen(exitConfirmYes, GameCanvasBase.menuScreen, GameCanvasBase.texts[31]);
         exitConfirmMenu.clipHeight = GameCanvasBase.langSelected;
      }

      return exitConfirmMenu;
   }

   private void showLevelMessage(final int textIndex, final UiElement item) {
      // The message is the chosen text, then "||", then the demo message for the current language.
      // It is shown with the demo link for that language, and item becomes the screen's command.
      GameCanvasBase.helpScreen = createHelpScreen(GameCanvasBase.demoUrls[GameCanvasBase.langSelected],
            new StringBuffer(String.valueOf(GameCanvasBase.texts[textIndex])).append("||").append(GameCanvasBase.demoMessages[GameCanvasBase.langSelected]).toString(), item);
      setCurrentScreen(GameCanvasBase.helpScreen);
   }

   // debug cheat keys
   public final boolean applyCheatCode(int key) {
      // While screenMode is 2, every key goes to GameState.onCheatKey and its result is returned.
      // Otherwise this method returns true for any key, including keys it ignores.
      if (GameState.screenMode == 2) {
         return GameState.onCheatKey(key);
      }

      switch (key) {
         case 119:
            // playerLevel is recomputed from totalXp before the upgrade screen is built, because
            // purchases compare against it.
            GameState.playerLevel = TrackScene.levelForXp(GameState.totalXp);
            buildUpgradeMenu();
            setCurrentScreen(upgradeMenu);
            GameCanvasBase.setMessage("UPGRADE SCREEN");
            break;
         case 136:
            ++GameState.upgradePoints;
            GameCanvasBase.setMessage("+1 UPGRADE POINT");
            break;
         case 34:
            // 11 is the "all levels done" value that onEnterStage also uses.
            GameMenu.currentLevel = 11;
            allLevelsUnlocked = true;
            buildMainMenu();
            setCurrentScreen(GameCanvasBase.mainScreen);
            GameCanvasBase.setMessage("UNLOCK ALL LVL");
            break;
         case 17:
            ++GameMenu.currentLevel;
            // Each press unlocks one more level. Going past 10 lands on 11 and sets
            // allLevelsUnlocked, the same end state as onEnterStage reaches.
            if (GameMenu.currentLevel > 10) {
               GameMenu.currentLevel = 11;
               allLevelsUnlocked = true;
            }
            buildMainMenu();
            setCurrentScreen(GameCanvasBase.mainScreen);
            GameCanvasBase.setMessage(new StringBuffer().append("UNLOCK LVL: ").append(GameMenu.currentLevel).toString());
            break;
         case 51:
            // Reuses the normal selection path, so the level list opens exactly as it would from a
            // menu item.
            commandAction(chooseLevelCommand, GameCanvasBase.currentScreen);
            GameCanvasBase.setMessage("GO TO CHLVL");
            break;
         case 153:
            for (int index = 0; index < GameState.abilityLevels.length; ++index) {
               // Both tables are set to 3 so that the upgrade screen treats every level as owned
               // and offers nothing to refund.
               GameState.abilityLevels[index] = upgradeLevels[index] = 3;
            }

            GameCanvasBase.setMessage("ABILITIES HEAVEN");
            break;
         default:
      }

      return true;
   }

   public final void loadState(final int code, final ByteStream stream) {
      // A missing stream leaves every field as it was, so a first run keeps the defaults set
      // elsewhere.
      if (stream == null) return;

      switch (code) {
         case 0:
            stream.readBytes(GameCanvasBase.flags, 0, GameCanvasBase.flags.length);
            GameCanvasBase.langSelected = stream.readByte();
            GameMenu.currentLevel = stream.readByte();
            // Both tables are new 7-byte arrays filled with the same saved values, so the planned
            // copy starts equal to the committed one with no pending purchases.
            GameState.abilityLevels = new byte[7];
            upgradeLevels = new byte[7];

            for (int index = 0; index < GameState.abilityLevels.length; ++index) {
               // The chained assignment writes each byte into both tables in one read.
               upgradeLevels[index] = GameState.abilityLevels[index] = stream.readByte();
            }

            GameState.totalXp = stream.readInt();
            GameState.upgradePoints = stream.readInt();
            allLevelsUnlocked = stream.readBoolean();
            GameState.kills = stream.readInt();
            GameState.fragmentsCollected = stream.readInt();
            // Always 11 entries, whatever the array length was before, matching the 11 booleans
            // saveState writes.
            GameState.sideMissionsByLevel = new boolean[11];

            for (int index = 0; index < GameState.sideMissionsByLevel.length; ++index) {
               GameState.sideMissionsByLevel[index] = stream.readBoolean();
            }

            offerTutorial = stream.readBoolean();
            break;
         default:
            return;
      }
   }

   /**
    * Record 0 layout, which loadState must mirror: flag bytes, language byte, currentLevel byte, 7
    * ability-level bytes, totalXp int, upgradePoints int, allLevelsUnlocked boolean, kills int,
    * fragmentsCollected int, 11 side-mission booleans, offerTutorial boolean. Only the committed
    * GameState.abilityLevels is written, never the planned upgradeLevels.
    */
   public final void saveState(final int code, final ByteStream stream) {
      switch (code) {
         case 0:
            stream.writeBytes(GameCanvasBase.flags, 0, GameCanvasBase.flags.length);
            stream.writeByte(GameCanvasBase.langSelected);
            stream.writeByte(GameMenu.currentLevel);

            // abilityLevels.length bytes are written here, while loadState reads exactly 7, so the
            // table must stay 7 long for the record to load back.
            for (int index = 0; index < GameState.abilityLevels.length; ++index) {
               stream.writeByte(GameState.abilityLevels[index]);
            }

            stream.writeInt(GameState.totalXp);
            stream.writeInt(GameState.upgradePoints);
            stream.writeBoolean(allLevelsUnlocked);
            stream.writeInt(GameState.kills);
            stream.writeInt(GameState.fragmentsCollected);

            for (int index = 0; index < GameState.sideMissionsByLevel.length; ++index) {
               stream.writeBoolean(GameState.sideMissionsByLevel[index]);
            }

            stream.writeBoolean(offerTutorial);
            break;
         default:
            break;
      }
   }

   public final void onStringsLoaded(final DataReader reader) {
      // The nine tables are read from one reader in a fixed order. Each readStrings call must
      // return an array at least as long as the highest index assigned below, or an assignment
      // throws.
      GameCanvasBase.texts = GameCanvasBase.readStrings(GameCanvasBase.texts, reader);
      tipTexts = GameCanvasBase.readStrings(tipTexts, reader);
      missionTexts = GameCanvasBase.readStrings(missionTexts, reader);
      achievementTexts = GameCanvasBase.readStrings(achievementTexts, reader);
      helpTexts = GameCanvasBase.readStrings(helpTexts, reader);
      achievementTitles = GameCanvasBase.readStrings(achievementTitles, reader);
      weaponNames = GameCanvasBase.readStrings(weaponNames, reader);
      weaponDescriptions = GameCanvasBase.readStrings(weaponDescriptions, reader);
      helpPageTexts = GameCanvasBase.readStrings(helpPageTexts, reader);

      // The assignments that follow replace the entries just read with fixed literals, so the
      // menus show these values for these indices whatever the reader supplied.
      GameCanvasBase.texts[0] = " English";
      GameCanvasBase.texts[1] = " \u9000\u51fa";
      GameCanvasBase.texts[2] = " \u5e2e\u52a9";
      GameCanvasBase.texts[3] = " \u5173\u4e8e";
      GameCanvasBase.texts[4] = " \u8fd4\u56de";
      GameCanvasBase.texts[5] = " Title";
      GameCanvasBase.texts[6] = " \u5f00";
      GameCanvasBase.texts[7] = " \u5173";
      GameCanvasBase.texts[8] = " \u662f";
      GameCanvasBase.texts[9] = " \u5426";
      GameCanvasBase.texts[10] = " \u9009\u62e9";
      GameCanvasBase.texts[11] = " \u6539\u53d8";
      GameCanvasBase.texts[12] = " \u7ee7\u7eed\u6e38\u620f";
      GameCanvasBase.texts[13] = " \u7248\u672c";
      GameCanvasBase.texts[14] = " \u8bfb\u53d6\u4e2d ...";
      GameCanvasBase.texts[15] = " \u83dc\u5355";
      GameCanvasBase.texts[16] = " \u8bbe\u7f6e";
      GameCanvasBase.texts[17] = " \u8bed\u8a00";
      GameCanvasBase.texts[18] = " \u786e\u5b9a";
      GameCanvasBase.texts[19] = " Clear";
      GameCanvasBase.texts[20] = " \u58f0\u97f3";
      GameCanvasBase.texts[21] = " \u9707\u52a8";
      GameCanvasBase.texts[22] = " \u662f\u5426\u9000\u51fa\u6e38\u620f\uff0c|\u8bbf\u95ee\u66f4\u591a\u7cbe\u5f69|\u6e38\u620f\u9891\u9053?";
      GameCanvasBase.texts[23] = " \u5355\u4eba\u6e38\u620f";
      GameCanvasBase.texts[24] = " Survival";
      GameCanvasBase.texts[25] = " \u65b0\u6e38\u620f";
      GameCanvasBase.texts[26] = " \u63a7\u5236";
      GameCanvasBase.texts[27] = " \u7ee7\u7eed\u6e38\u620f";
      GameCanvasBase.texts[28] = " \u6210\u5c31";
      GameCanvasBase.texts[29] = " \u91cd\u8bd5";
      GameCanvasBase.texts[30] = " \u6253\u5f00\u58f0\u97f3?";
      GameCanvasBase.texts[31] = " \u4f60\u786e\u5b9a\u5417?";
      GameCanvasBase.texts[32] = " \u4f60\u786e\u5b9a\u5417?";
      GameCanvasBase.texts[33] = " \u5982\u679c\u7ee7\u7eed\uff0c\u4f60\u73b0\u5728\u7684\u6e38\u620f\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931!";
      GameCanvasBase.texts[34] = " \u6682\u505c";
      GameCanvasBase.texts[35] = " \u5f00\u59cb";
      GameCanvasBase.texts[36] = " \u8df3\u8fc7";
      GameCanvasBase.texts[37] = " \u97f3\u4e50";
      GameCanvasBase.texts[38] = " Sfx";
      GameCanvasBase.texts[39] = " \u97f3\u91cf";
      GameCanvasBase.texts[40] = " 0";
      GameCanvasBase.texts[41] = " 1";
      GameCanvasBase.texts[42] = " 2";
      GameCanvasBase.texts[43] = " 3";
      GameCanvasBase.texts[44] = " 4";
      GameCanvasBase.texts[45] = " 5";
      GameCanvasBase.texts[46] = " 6";
      GameCanvasBase.texts[47] = " 7";
      GameCanvasBase.texts[48] = " 8";
      GameCanvasBase.texts[49] = " 9";
      GameCanvasBase.texts[50] = " \u53f3\u8f6f\u952e";
      GameCanvasBase.texts[51] = " \u5de6\u8f6f\u952e";
      GameCanvasBase.texts[52] = " space key";
      GameCanvasBase.texts[53] = " *";
      GameCanvasBase.texts[54] = " navigation key left";
      GameCanvasBase.texts[55] = " navigation key right";
      GameCanvasBase.texts[56] = " navigation key up";
      GameCanvasBase.texts[57] = " navigation key down";
      GameCanvasBase.texts[58] = " navigation key centre";
      GameCanvasBase.texts[59] = " DEMO";
      GameCanvasBase.texts[60] = " Welcome! This is the demo version. Only two levels are available to be played.";
      GameCanvasBase.texts[61] = " Thanks for playing. Please purchase the full game.";
      GameCanvasBase.texts[62] = " You've completed the Tron: Legacy demo.";
      GameCanvasBase.texts[63] = " Locked in demo version.";
      GameCanvasBase.texts[64] = " You've completed the Tron: Legacy demo. Buy the full game to continue.";
      GameCanvasBase.texts[65] = "\u66f4\u591a\u6e38\u620f";
      GameCanvasBase.texts[66] = " Buy";
      GameCanvasBase.texts[67] = " Please do not use landscape view as the application may not work properly.";
      GameCanvasBase.texts[68] = " Please do not use portrait view as the application may not work properly.";
      GameCanvasBase.texts[69] = " Proceeding will exit the game.";
      GameCanvasBase.texts[70] = " \u91cd\u7f6e\u6e38\u620f";
      GameCanvasBase.texts[71] = " \u91cd\u8bd5";
      GameCanvasBase.texts[72] = " \u8fd4\u56de\u4e3b\u83dc\u5355";
      GameCanvasBase.texts[73] = " Power ups";
      GameCanvasBase.texts[74] = " Gameplay";
      GameCanvasBase.texts[75] = " Campaign";
      GameCanvasBase.texts[76] = " Press";
      GameCanvasBase.texts[77] = " This is gameplay text";
      GameCanvasBase.texts[78] = " Example Studio|www.studio.example|\u5ba2\u670d\u7535\u8bdd:|000-0000000|\u5ba2\u670d\u90ae\u7bb1:|help@studio.example|\u7248\u672c\uff1a1.0";
      GameCanvasBase.texts[79] = " //";
      GameCanvasBase.texts[80] = " ////";
      GameCanvasBase.texts[81] = " //////";
      GameCanvasBase.texts[82] = " \u97f3\u4e50 + Sfx";
      GameCanvasBase.texts[83] = " \u89e6\u6478\u5c4f\u5e55";
      GameCanvasBase.texts[84] = " \u6e38\u620f\u754c\u9762\u4ecb\u7ecd";
      GameCanvasBase.texts[85] = " \u8981\u91cd\u7f6e\u6240\u6709\u6570\u636e\u5417?";
      GameCanvasBase.texts[86] = " \u5347\u7ea7";
      GameCanvasBase.texts[87] = " \u4e0b\u4e00\u5173";
      GameCanvasBase.texts[88] = " \u672c\u5173\u5b8c\u6210";
      GameCanvasBase.texts[89] = " \u6740\u654c\u6570";
      GameCanvasBase.texts[90] = " \u6536\u96c6\u7684\u788e\u7247";
      GameCanvasBase.texts[91] = " \u652f\u7ebf\u4efb\u52a1";
      GameCanvasBase.texts[92] = " \u603b\u7ecf\u9a8c";
      GameCanvasBase.texts[93] = " \u7b49\u7ea7";
      GameCanvasBase.texts[94] = " \u4e0d\u8db3";
      GameCanvasBase.texts[95] = " \u4efb\u52a1\u5931\u8d25| |\u91cd\u65b0\u5f00\u59cb?";
      GameCanvasBase.texts[96] = " \u4efb\u52a1";
      GameCanvasBase.texts[97] = " \u8981\u91cd\u7f6e\u6240\u6709\u6e38\u620f\u6570\u636e|\u5e76\u4e14\u91cd\u65b0\u5f00\u59cb\u6e38\u620f?";
      GameCanvasBase.texts[98] = " \u5173\u5361\u9009\u62e9";
      GameCanvasBase.texts[99] = " \u7ecf\u9a8c";
      GameCanvasBase.texts[100] = " \u5b8c\u6210";
      GameCanvasBase.texts[101] = " \u5931\u8d25";
      GameCanvasBase.texts[102] = " \u4e3b\u7ebf\u4efb\u52a1";
      GameCanvasBase.texts[103] = " \u6e38\u620f\u7ed3\u675f";
      GameCanvasBase.texts[104] = " \u6280\u80fd";
      GameCanvasBase.texts[105] = " \u89e6\u6478\u63a7\u5236";
      GameCanvasBase.texts[106] = " \u5f00\u59cb\u6e38\u620f\u4e4b\u524d\u662f\u5426\u8981\u64ad|\u653e\u6f14\u793a\u753b\u9762?| |\u4f60\u53ef\u4ee5\u968f\u65f6\u5728\u5e2e\u52a9\u754c\u9762\u4e2d|\u770b.";
      GameCanvasBase.texts[107] = " \u6f14\u793a";
      GameCanvasBase.texts[108] = " \u56f0\u96be\u5ea6";
      GameCanvasBase.texts[109] = " \u5bb9\u6613";
      GameCanvasBase.texts[110] = " \u6b63\u5e38";
      GameCanvasBase.texts[111] = " \u56f0\u96be";
      GameCanvasBase.texts[112] = " \u9009\u62e9\u96be\u5ea6|\u8bbe\u7f6e\u9009\u9879\u4e2d\u53ef\u4ee5\u4fee\u6539|\u96be\u5ea6.";
      GameCanvasBase.texts[113] = " \u6e38\u620f";
      GameCanvasBase.texts[114] = " \u662f\u5426\u9000\u51fa\u6e38\u620f\uff0c|\u8bbf\u95ee\u66f4\u591a\u7cbe\u5f69|\u6e38\u620f\u9891\u9053?";
      GameCanvasBase.texts[115] = " Visit Example Studio";
      GameCanvasBase.texts[116] = " \u7ee7\u7eed\u5c06\u4f1a\u9000\u51fa\u6e38\u620f.";
      GameCanvasBase.texts[117] = " \u5b8c\u6210";

      tipTexts[0] = " \u4e0a\u952e(2\u952e)\u548c\u4e0b\u952e(8\u952e)|\u6765\u9009\u62e9\u6280\u80fd.";
      tipTexts[1] = " \u5de6\u952e(4\u952e)\u548c\u53f3\u952e(6\u952e)|\u63a7\u5236\u5de6\u53f3\u79fb\u52a8\u6765\u8eb2\u907f|\u654c\u4eba\u7684\u653b\u51fb\u548c\u5730\u96f7.";
      tipTexts[2] = " \u6ce8\u610f\u6280\u80fd\u51b7\u5374\u65f6\u95f4.";
      tipTexts[3] = " \u4e0d\u8981\u5fd8\u8bb0\u5347\u7ea7\u6280\u80fd.";
      tipTexts[4] = " \u5b8c\u6210\u652f\u7ebf\u4efb\u52a1\u53ef\u4ee5|\u83b7\u5f97\u66f4\u591a\u7684\u7ecf\u9a8c\u503c.";
      tipTexts[5] = " \u4f7f\u7528\u6280\u80fd\u7ec4\u5408\u53ef\u4ee5|\u4f7f\u6e38\u620f\u53d8\u5f97\u66f4\u7b80\u5355.";
      tipTexts[6] = " \u6536\u96c6\u788e\u7247\u83b7\u5f97\u7ecf\u9a8c\u503c.";
      tipTexts[7] = " \u6536\u96c6\u7eff\u8272\u548c\u91d1\u8272\u7684\u7403|\u6765\u8865\u5145\u751f\u547d.";
      tipTexts[8] = " \u5982\u679c\u4f60\u53d1\u73b0\u6e38\u620f\u96be|\u5ea6\u592a\u5927\uff0c\u53ef\u4ee5\u5728\u8bbe|\u7f6e\u9009\u9879\u4e2d\u4fee\u6539.";
      tipTexts[9] = " \u4f60\u53ef\u4ee5\u91cd\u73a9\u4e0a\u4e00\u5173|\u6765\u83b7\u5f97\u989d\u5916\u7684\u7ecf\u9a8c.";

      missionTexts[0] = " \u4efb\u52a1";
      missionTexts[1] = " \u5de6\u952e(4\u952e)\u548c\u53f3\u952e(6\u952e)\u6765|\u63a7\u5236\u5de6\u53f3\u79fb\u52a8.";
      missionTexts[2] = " \u4e0a\u952e(2\u952e)\u548c\u4e0b\u952e(8\u952e)|\u6765\u9009\u62e9\u6280\u80fd.";
      missionTexts[3] = " \u4e2d\u95f4\u952e(5\u952e)\u53d1\u5c04\u5706\u76d8.";
      missionTexts[4] = " \u652f\u7ebf\u4efb\u52a1:| |\u6ca1\u6709\u53d7\u5230\u4efb\u4f55\u4f24\u5bb3|\u7684\u60c5\u51b5\u4e0b\u5b8c\u6210\u6b64\u5173.";
      missionTexts[5] = " \u652f\u7ebf\u4efb\u52a1:| |\u6536\u96c6\u6240\u6709\u7684\u788e\u7247.";
      missionTexts[6] = " \u652f\u7ebf\u4efb\u52a1:| |\u4f7f\u7528\u81f3\u5c1120\u6b21\u6280\u80fd.";
      missionTexts[7] = " \u4e3b\u7ebf\u4efb\u52a1:| |\u751f\u5b58.| |\u652f\u7ebf\u4efb\u52a1:| |\u8eb2\u907f\u6240\u6709\u7684\u653b\u51fb.";
      missionTexts[8] = " \u652f\u7ebf\u4efb\u52a1:| |\u4e0d\u8981\u89e6\u53d1\u5730\u96f7.";
      missionTexts[9] = " \u652f\u7ebf\u4efb\u52a1:| |\u6d88\u706d\u6240\u6709\u7684\u654c\u4eba.";
      missionTexts[10] = " \u652f\u7ebf\u4efb\u52a1:| |\u4e0d\u8981\u89e6\u53d1\u5730\u96f7.";
      missionTexts[11] = " \u652f\u7ebf\u4efb\u52a1:| |\u6536\u96c6\u6240\u6709\u7684\u788e\u7247.";
      missionTexts[12] = " \u652f\u7ebf\u4efb\u52a1:| |\u6467\u6bc1\u6240\u6709\u70ae\u5854.";
      missionTexts[13] = " \u652f\u7ebf\u4efb\u52a1:| |\u6d88\u706d\u6240\u6709\u654c\u4eba.";
      missionTexts[14] = " \u5f53\u5fc3! \u8fd9\u4e2a\u8ba1\u5212\u5145\u65a5\u7740\u4ed6|\u6bc1\u706d\u4e16\u754c\u7684\u60f3\u6cd5! \u5728\u6b66\u5668|\u88ab\u586b\u5145\u6ee1\u4e4b\u524d\u6467\u6bc1\u4ed6, \u5426|\u5219\u4f60\u5c06\u4f1a\u5931\u8d25!";
      missionTexts[15] = " \u4e3b\u7ebf\u4efb\u52a1:| |\u7c89\u788e\u8fd9\u4e2a\u8ba1\u5212.| |\u652f\u7ebf\u4efb\u52a1:| |\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u6240\u6709\u6280\u80fd.";
      missionTexts[16] = " \u70b9\u51fb\u53f3\u628a\u624b\u63a7\u5236\u5411\u53f3\uff0c\u70b9\u51fb\u5de6\u628a\u624b\u63a7\u5236\u5411\u5de6.";
      missionTexts[17] = " \u70b9\u51fb\u6280\u80fd\u56fe\u6807\u6fc0\u6d3b\u6280\u80fd.\u70b9\u51fb\u6280\u80fd\u56fe\u6807\u65c1\u7684\u5de6\u3001\u53f3\u7bad\u5934\u66f4\u6362\u6280\u80fd.";
      missionTexts[18] = " \u70b9\u51fb\u5c4f\u5e55\u5e95\u90e8\u4e2d\u95f4\u6682\u505c\u6e38\u620f.";

      achievementTexts[0] = " \u6536\u96c6\u4e8610\u4e2a\u788e\u7247";
      achievementTexts[1] = " \u6536\u96c6\u4e8650\u4e2a\u788e\u7247";
      achievementTexts[2] = " \u6536\u96c6\u4e86100\u4e2a\u788e\u7247";
      achievementTexts[3] = " \u6d88\u706d10\u4e2a\u654c\u4eba";
      achievementTexts[4] = " \u6d88\u706d50\u4e2a\u654c\u4eba";
      achievementTexts[5] = " \u6d88\u706d100\u4e2a\u654c\u4eba";
      achievementTexts[6] = " \u5728\u53d1\u73b0\u8ba1\u5212\u4e4b\u524d\u4e00\u76f4|\u5b58\u6d3b";
      achievementTexts[7] = " \u5b8c\u6210\u6e38\u620f";
      achievementTexts[8] = " \u5355\u4e2a\u6280\u80fd\u5347\u5230\u6ee1\u7ea7";
      achievementTexts[9] = " \u83b7\u5f97\u6240\u6709\u6280\u80fd";
      achievementTexts[10] = " \u6240\u6709\u6280\u80fd\u5347\u5230\u6ee1\u7ea7";
      achievementTexts[11] = " \u5b8c\u62101\u4e2a\u652f\u7ebf\u4efb\u52a1";
      achievementTexts[12] = " \u5b8c\u62106\u4e2a\u652f\u7ebf\u4efb\u52a1";
      achievementTexts[13] = " \u5b8c\u6210\u6240\u6709\u652f\u7ebf\u4efb\u52a1";

      helpTexts[0] = " \u5de6\u952e(4\u952e)\u3001\u53f3\u952e(6\u952e)|\u6765\u63a7\u5236\u5de6\u53f3\u79fb\u52a8.";
      helpTexts[1] = " \u4e0a\u952e(2\u952e)\u3001\u4e0b\u952e(8\u952e)|\u6765\u9009\u62e9\u6280\u80fd.";
      helpTexts[2] = " \u4e2d\u95f4\u952e(5\u952e)\u4f7f\u7528\u6280\u80fd.";
      helpTexts[3] = " \u70b9\u51fb\u53f3\u628a\u624b\u63a7\u5236\u5411\u53f3\uff0c\u70b9\u51fb\u5de6\u628a\u624b\u63a7\u5236\u5411\u5de6.";
      helpTexts[4] = " \u70b9\u51fb\u6280\u80fd\u56fe\u6807\u6fc0\u6d3b\u6280\u80fd.\u70b9\u51fb\u6280\u80fd\u56fe\u6807\u65c1\u7684\u5de6\u3001\u53f3\u7bad\u5934\u66f4\u6362\u6280\u80fd.";
      helpTexts[5] = " \u70b9\u51fb\u5c4f\u5e55\u5e95\u90e8\u4e2d\u95f4\u6682\u505c\u6e38\u620f.";
      helpTexts[6] = " 1 - \u751f\u547d";
      helpTexts[7] = " 2 - \u9632\u62a4";
      helpTexts[8] = " 3 - \u6280\u80fd";
      helpTexts[9] = " 4 - \u7ecf\u9a8c";
      helpTexts[10] = " 5 - \u6536\u96c6\u7684\u788e\u7247";

      achievementTitles[0] = " \u521d\u7ea7\u6536\u96c6\u8005";
      achievementTitles[1] = " \u4e2d\u7ea7\u6536\u96c6\u8005";
      achievementTitles[2] = " \u9ad8\u7ea7\u6536\u96c6\u8005";
      achievementTitles[3] = " \u521d\u7ea7\u7f51\u7edc\u6218\u58eb";
      achievementTitles[4] = " \u4e2d\u7ea7\u7f51\u7edc\u6218\u58eb";
      achievementTitles[5] = " \u9ad8\u7ea7\u7f51\u7edc\u6218\u58eb";
      achievementTitles[6] = " \u6050\u60e7\u4e0a\u5347";
      achievementTitles[7] = " \u7cbe\u82f1";
      achievementTitles[8] = " \u4e13\u5bb6";
      achievementTitles[9] = " \u81f4\u547d\u6b66\u5668";
      achievementTitles[10] = " \u65e0\u4eba\u80fd\u6321";
      achievementTitles[11] = " \u521d\u7ea7\u7cfb\u7edf\u9ed1\u5ba2";
      achievementTitles[12] = " \u4e2d\u7ea7\u7cfb\u7edf\u9ed1\u5ba2";
      achievementTitles[13] = " \u9ad8\u7ea7\u7cfb\u7edf\u9ed1\u5ba2";

      weaponNames[0] = " \u5706\u76d8";
      weaponNames[1] = " \u956d\u5c04\u70ae";
      weaponNames[2] = " \u673a\u5668\u4eba";
      weaponNames[3] = " \u65e0\u654c";
      weaponNames[4] = " \u7535\u5b50\u98ce\u66b4";
      weaponNames[5] = " \u589e\u52a0\u751f\u547d";
      weaponNames[6] = " \u76fe";

      weaponDescriptions[0] = " \u5bf9\u8fdc\u5904\u7684\u654c\u4eba\u9020\u6210\u81f4\u547d|\u4f24\u5bb3";
      weaponDescriptions[1] = " \u5bf9\u8fd1\u5904\u7684\u654c\u4eba\u9020\u6210\u81f4\u547d|\u4f24\u5bb3";
      weaponDescriptions[2] = " \u80fd\u591f\u81ea\u52a8\u5bf9\u654c\u4eba\u9020\u6210\u4f24|\u5bb3";
      weaponDescriptions[3] = " \u5728\u4e00\u5b9a\u65f6\u95f4\u5185\u514d\u75ab\u4e00\u5207|\u4f24\u5bb3\u6ce8\u610f\uff1a\u65e0\u654c\u671f\u95f4\u5bf9|\u654c\u4eba\u4f24\u5bb3\u51cf\u534a";
      weaponDescriptions[4] = " \u5728\u4e00\u5b9a\u65f6\u95f4\u5185\u4f7f\u654c\u4eba\u4e0d|\u80fd\u653b\u51fb";
      weaponDescriptions[5] = " \u589e\u52a0\u751f\u547d\u4e0a\u9650";
      weaponDescriptions[6] = " \u589e\u52a0\u76fe\u7684\u9632\u5fa1\u529b";

      helpPageTexts[0] = " 1 - \u751f\u547d | \u4ed4\u7ec6\u770b\u8fd9\u4e2a\u8840\u6761,\u5f53\u4ed6|\u5269\u4f59\u5f88\u5c11\u65f6,\u4f60\u7684\u751f\u547d|\u5c06\u5904\u4e8e\u5371\u9669\u4e2d.";
      helpPageTexts[1] = " 2 - \u9632\u62a4 | \u53ef\u4ee5\u4fdd\u62a4\u4f60\u4e0d\u6389\u8840.";
      helpPageTexts[2] = " 3 - \u6280\u80fd | \u4e0d\u540c\u7684\u6280\u80fd\u9002\u5408\u4e0d\u540c\u7684|\u6218\u6597.";
      helpPageTexts[3] = " 4 - \u7ecf\u9a8c | \u51fb\u8d25\u4f60\u7684\u5bf9\u624b\u6216\u5b8c\u6210\u652f|\u7ebf\u4efb\u52a1\u4f60\u5c06\u4f1a\u83b7\u5f97\u65b0\u7684|\u6280\u80fd.";
      helpPageTexts[4] = " 5 - \u6536\u96c6\u788e\u7247 | \u4f60\u6536\u96c6\u7684\u6570\u91cf\u8d8a\u591a,\u4f60|\u83b7\u5f97\u7684\u7ecf\u9a8c\u5c31\u4f1a\u8d8a\u591a.";
      helpPageTexts[5] = " 6 - \u63a7\u5236\u5411\u5de6|11 - \u63a7\u5236\u5411\u53f3";
      helpPageTexts[6] = " 7 - \u521d\u7ea7\u6280\u80fd|10 - \u4e0b\u4e00\u4e2a\u6280\u80fd";
      helpPageTexts[7] = " 9 - \u4f7f\u7528\u6280\u80fd";
      helpPageTexts[8] = " 8 - \u6682\u505c\u6e38\u620f";
      helpPageTexts[9] = " \u5706\u76d8\u662f\u4f60\u7684\u521d\u7ea7\u6280\u80fd.|\u4ed6\u53ef\u4ee5\u6253\u51fb\u5404\u79cd\u654c\u4eba\u5e76|\u4e14\u98de\u7684\u5f88\u8fdc.";
      helpPageTexts[10] = " A";
      helpPageTexts[11] = " \u975e\u5e38\u597d! \u5728\u63a5\u4e0b\u6765\u7684\u6e38\u620f|\u4e2d\u8fd8\u53ef\u4ee5\u83b7\u5f97\u522b\u7684\u6280\u80fd. |\u7528\u65b9\u5411\u952e\u6765\u9009\u62e9\u4ed6\u4eec. |\u8bd5\u4e00\u4e0b.";
      helpPageTexts[12] = " A";
      helpPageTexts[13] = " \u4e0b\u4e00\u4e2a\u653b\u51fb\u6280\u80fd\u662f\u956d\u5c04|\u70ae. \u5b83\u6bd4\u5706\u76d8\u5feb\u5f88\u591a, \u4f46\u8f83|\u5f31, \u6240\u4ee5\u53ef\u4ee5\u7528\u6765\u6740\u6389|\u6bd4\u8f83\u8fd1\u7684\u654c\u4eba.";
      helpPageTexts[14] = " A";
      helpPageTexts[15] = " \u9009\u62e9\u4e0b\u4e00\u4e2a\u6280\u80fd\u4f60\u5c06\u4f1a|\u53ec\u5524\u4e00\u4e2a\u673a\u5668\u4eba.\u4ed6\u4f1a\u4e00|\u76f4\u7f20\u7ed5\u654c\u4eba, \u4f46\u662f|\u653b\u51fb\u5e76\u4e0d\u7cbe\u786e\u5e76\u4e14\u653b\u51fb|\u529b\u5f88\u4f4e.";
      helpPageTexts[16] = " A";
      helpPageTexts[17] = " \u4e00\u4e9b\u654c\u4eba\u975e\u5e38\u96be\u6253.\u4f46|\u662f\u8fd9\u4e2a\u6280\u80fd\u4f1a\u5e2e\u52a9\u4f60,\u5b83|\u4f1a\u4f7f\u654c\u4eba\u7684\u653b\u51fb\u65e0\u6548,\u5f53|\u7136\u53ea\u662f\u5f88\u77ed\u65f6\u95f4.";
      helpPageTexts[18] = " A";
      helpPageTexts[19] = " \u5f53\u4f60\u7a7f\u8fc7\u96f7\u533a\u65f6\u65e0\u654c\u662f|\u4e00\u4e2a\u975e\u5e38\u597d\u7684\u6280\u80fd.";
      helpPageTexts[20] = " A";
      helpPageTexts[21] = " \u5c3d\u53ef\u80fd\u7684\u83b7\u5f97\u5927\u91cf\u7ecf\u9a8c.|\u4f60\u83b7\u5f97\u7684\u6280\u80fd\u8d8a\u591a\u4f60\u63a5|\u4e0b\u6765\u7684\u6e38\u620f\u5c31\u4f1a\u8d8a\u5bb9\u6613.";
      helpPageTexts[22] = " \u7b49\u5f85";
      helpPageTexts[23] = " \u63095\u952e";
      helpPageTexts[24] = " \u6309\u5f00\u706b\u952e";
      helpPageTexts[25] = " \u6309\u64cd\u7eb5\u6746";
      helpPageTexts[26] = " \u89e6\u6478";
      helpPageTexts[27] = " \u6309\u4e0a\u952e";
      helpPageTexts[28] = " \u6309\u4e0b\u952e";
      helpPageTexts[29] = " \u63092\u952e";
      helpPageTexts[30] = " \u63098\u952e";
      helpPageTexts[31] = " \u6309\u4e0b\u4e00\u4e2a";
      helpPageTexts[32] = " \u6309\u4e0a\u4e00\u4e2a";

      // The cached help screen is dropped so that no screen built from the previous strings stays
      // in helpScreen.
      GameCanvasBase.helpScreen = null;
   }

   /**
    * Level table layout. It starts with the header, five animation ids (stored in the order player,
    * D, E, disc, robot) and two unused shorts. Then, for each level: background id, briefing page count and text
    * ids, title count and text ids, floor and wall offsets, two colours, and a list of entries to
    * skip.
    */
   public final void loadLevels(final DataReader reader) {
      TrackScene.loadHeader(reader);
      playerAnimId = reader.readByte();
      animIdD = reader.readByte();
      animIdE = reader.readByte();
      discAnimId = reader.readByte();
      robotAnimId = reader.readByte();
      // These two shorts carry nothing used here, but they must be consumed to keep the reader
      // aligned.
      reader.readShort();
      reader.readShort();
      int j;
      int k;
      // levelCount sizes every per-level table here and in GameState, so level indices used later
      // must stay below it.
      short levelCount = reader.readShort();
      missionPage = 0;
      missionTextIds = new int[levelCount][];
      missionTitleIds = new int[levelCount][];
      backgroundIds = new int[levelCount];
      GameState.floorRowOffsets = new short[levelCount];
      GameState.wallRowOffsets = new short[levelCount];
      GameState.skyColors = new int[levelCount];
      GameState.groundColors = new int[levelCount];

      for (int lvl = 0; lvl < levelCount; ++lvl) {
         short pageCount;
         short titleCount;

         backgroundIds[lvl] = reader.readShort();
         pageCount = reader.readShort();
         missionTextIds[lvl] = new int[pageCount];

         for (k = 0; k < missionTextIds[lvl].length; k++) {
            // Text ids are stored as bytes, so a level can point at missionTexts entries 0 to 127
            // at most, and any negative byte becomes a negative index.
            missionTextIds[lvl][k] = reader.readByte();
         }

         titleCount = reader.readShort();
         missionTitleIds[lvl] = new int[titleCount];

         for (k = 0; k < missionTitleIds[lvl].length; k++) {
            missionTitleIds[lvl][k] = reader.readByte();
         }

         GameState.floorRowOffsets[lvl] = reader.readShort();
         GameState.wallRowOffsets[lvl] = reader.readShort();
         GameState.skyColors[lvl] = reader.readColor();
         GameState.groundColors[lvl] = reader.readColor();

         // Each entry starts with a type byte. Types 1 and 2 carry a short count followed by that
         // many bytes, and any other type has no payload. For example, type 1 with count 3
         // consumes the type, the count and three bytes.
         short opCount = reader.readShort();

         // skip the per-level entries
         for (k = 0; k < opCount; k++) {
            switch (reader.readByte()) {
               case 1: {
                  short argCount = reader.readShort();
                  for (j = 0; j < argCount; j++) {
                     reader.readByte();
                  }
                  break;
               }
               case 2: {
                  short argCount = reader.readShort();
                  for (j = 0; j < argCount; j++) {
                     reader.readByte();
                  }
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   public final boolean tickLoading() {
      // The caller must keep calling until this returns true; each call performs one step of
      // loadNextAssetGroup.
      return loadNextAssetGroup();
   }

   // loads one group of images per call, returns true once everything is loaded
   private boolean loadNextAssetGroup() {
      // A null headerImage means the images were released or never loaded, so loading restarts at
      // step 0 after fetching it.
      if (headerImage == null) {
         headerImage = loadIcon(2);
         assetLoadStep = 0;
      }

      // Steps 0 to 2 fall through to the increment at the end and return false. Step 3 resets the
      // counter and returns true, so a full load takes four calls.
      switch (assetLoadStep) {
         case 0:
            // The footer may already be present because advanceStage loads icon 7 during the
            // splash, so it is fetched only when missing.
            if (footerImage == null) {
               footerImage = loadIcon(7);
            }

            achievementArrows = loadIcon(1);
            achievementPlaceholder = loadIcon(0);
            break;
         case 1:
            selectedUpgradeRowImage = loadIcon(3);
            upgradeRowImage = loadIcon(4);
            upgradePips = loadIcon(5);
            levelTiles = loadIcon(6);
            break;
         case 2:
            achievementIcon0 = loadIcon(15);
            achievementIcon1 = loadIcon(16);
            achievementIcon2 = loadIcon(17);
            achievementIcon3 = loadIcon(18);
            achievementIcon4 = loadIcon(19);
            achievementIcon5 = loadIcon(20);
            // Icons 22 and 21 are assigned out of order here, so achievementIcon6 comes from icon
            // 22 and achievementIcon7 from icon 21.
            achievementIcon6 = loadIcon(22);
            achievementIcon7 = loadIcon(21);
            achievementIcon8 = loadIcon(23);
            achievementIcon9 = loadIcon(24);
            achievementIcon10 = loadIcon(25);
            achievementIcon11 = loadIcon(26);
            achievementIcon12 = loadIcon(27);
            achievementIcon13 = loadIcon(28);
            break;
         case 3:
            frameImage = getImageCell(5);
            levelDigits = loadIcon(8);
            // endingImage is what paintEnding draws, and the ending screen only appears for
            // pendingCommand 3 on stage 11, so it is loaded only then.
            if (GameState.pendingCommand == 3 && GameState.stage == 11) {
               endingImage = loadIcon(14);
            }
            statusImage12 = loadIcon(12);
            statusImage13 = loadIcon(13);

            // Each animation is created only when missing and its id retained once, so repeated
            // loads reuse the same objects until releaseMenuImages clears them.
            if (playerAnim == null) {
               playerAnim = new Animation(playerAnimId);
               Animation.retain(playerAnimId);
            }

            if (discAnim == null) {
               discAnim = new Animation(discAnimId);
               Animation.retain(discAnimId);
            }

            if (robotAnim == null) {
               robotAnim = new Animation(robotAnimId);
               Animation.retain(robotAnimId);
            }

            if (animD == null) {
               animD = new Animation(animIdD);
               Animation.retain(animIdD);
            }

            if (animE == null) {
               animE = new Animation(animIdE);
               // animF shares animE's id, and only that one id is retained for both.
               animF = new Animation(animIdE);
               Animation.retain(animIdE);
            }
            // This runs after all five ids are retained.
            Animation.flushUnused();

            assetLoadStep = 0;
            return true;
      }

      ++assetLoadStep;
      return false;
   }

   public static void releaseMenuImages() {
      // Nulling headerImage makes the next loadNextAssetGroup start over from step 0. frameImage,
      // currentBackground and the splash image are left alone.
      headerImage = null;
      footerImage = null;
      achievementArrows = null;
      achievementPlaceholder = null;
      selectedUpgradeRowImage = null;
      upgradeRowImage = null;
      upgradePips = null;
      levelTiles = null;
      achievementIcon0 = null;
      achievementIcon1 = null;
      achievementIcon2 = null;
      achievementIcon3 = null;
      achievementIcon4 = null;
      achievementIcon5 = null;
      achievementIcon6 = null;
      achievementIcon7 = null;
      achievementIcon8 = null;
      achievementIcon9 = null;
      achievementIcon10 = null;
      achievementIcon11 = null;
      achievementIcon12 = null;
      achievementIcon13 = null;
      endingImage = null;
      levelDigits = null;
      statusImage12 = null;
      statusImage13 = null;
      // The animations are dropped too, so the next load builds fresh Animation objects with their
      // state reset.
      playerAnim = null;
      discAnim = null;
      robotAnim = null;
      animD = null;
      animE = null;
      animF = null;
   }

   /**
    * The sound toggle cycles four values labelled by text ids 7, 79, 80, 81. difficultySelector
    * cycles difficultyTextIds and drives setting 3. All of these must exist before
    * buildOptionsMenu adds them.
    */
   public final PagedTextView createMenus() {
      // The main menu is built first because the commands below take mainScreen as their target.
      GameCanvasBase.mainScreen = buildMainMenu();
      GameCanvasBase.menuScreen = buildInGameMenu();
      menuBack = GameCanvasBase.createBackCommand(4, GameCanvasBase.menuScreen);
      UiElement confirmItem = GameCanvasBase.createBackCommand(8, GameCanvasBase.mainScreen);
      exitCommand = GameCanvasBase.createCommand(1, GameCanvasBase.texts);
      // Demo welcome screen: the confirm command returns to the main screen, and exitCommand is
      // the alternative.
      rootMenu = buildBackScreen(confirmItem, exitCommand, GameCanvasBase.texts[60]);
      int[] volumeIds = new int[4];
      volumeIds[0] = 7;
      volumeIds[1] = 79;
      volumeIds[2] = 80;
      volumeIds[3] = 81;
      soundToggle = new UiElement(0, volumeIds);
      soundToggle.textIndex = 39;
      difficultySelector = new UiElement(0, GameCanvasBase.difficultyTextIds);
      difficultySelector.textIndex = 108;
      // The language selector exists only when more than one language is available. Every entry
      // uses text id 0, and buildOptionsMenu and refreshOptions skip it when it is null.
      if (GameCanvasBase.langIndex > 1) {
         int[] languageIds = new int[GameCanvasBase.langIndex];
         for (int index = 0; index < GameCanvasBase.langIndex; index++) {
            languageIds[index] = 0;
         }
         languageChoice = new UiElement(0, languageIds);
         languageChoice.textIndex = 17;
      }
      optionsBack = GameCanvasBase.createCommand(4, GameCanvasBase.texts);
      // The same sound toggle object goes into both option screens. The in-game version leaves out
      // difficulty, language and reset.
      optionsMenu = buildOptionsMenu(false);
      gameOptionsMenu = buildOptionsMenu(true);
      return GameCanvasBase.mainScreen;
   }

   public final PagedTextView buildMainMenu() {
      // The first call creates every command object. Later calls only clear and refill the list,
      // so the same UiElement objects stay valid for the identity checks in commandAction.
      if (GameCanvasBase.mainScreen == null) {
         startCommand = GameCanvasBase.createCommand(9, GameCanvasBase.texts);
         playCommand = GameCanvasBase.createCommand(113, GameCanvasBase.texts);
         continueGameCommand = GameCanvasBase.createCommand(113, GameCanvasBase.texts);
         yesCommand = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         noCommand = GameCanvasBase.createCommand(9, GameCanvasBase.texts);
         chooseLevelCommand = GameCanvasBase.createLabel(0, "CHOOSE LEVEL");
         continueCommand = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
         levelSelectCommand = GameCanvasBase.createCommand(98, GameCanvasBase.texts);
         restartCommand = GameCanvasBase.createCommand(25, GameCanvasBase.texts);
         confirmYes = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         optionsCommand = GameCanvasBase.createCommand(16, GameCanvasBase.texts);
         if (GameCanvasBase.gameUrl != null) {
            gameUrlCommand = GameCanvasBase.createCommand(65, GameCanvasBase.texts);
         }
         if (GameCanvasBase.partnerUrl != null) {
            visitUrlCommand = GameCanvasBase.createCommand(115, GameCanvasBase.texts);
         }
         helpCommand = GameCanvasBase.createCommand(2, GameCanvasBase.texts);
         aboutCommand = GameCanvasBase.createCommand(3, GameCanvasBase.texts);
         achievementCommand = GameCanvasBase.createCommand(28, GameCanvasBase.texts);
         exitGameCommand = GameCanvasBase.createCommand(1, GameCanvasBase.texts);
         GameCanvasBase.mainScreen = GameCanvasBase.createMenu();
         mainBackKey = GameCanvasBase.createBackCommand(4, GameCanvasBase.mainScreen);
         GameCanvasBase.createBackCommand(9, GameCanvasBase.mainScreen);
         backKey = GameCanvasBase.createBackCommand(15, GameCanvasBase.mainScreen);
         levelGridBack = GameCanvasBase.createBackCommand(4, levelGridMenu);
         campaignBack = GameCanvasBase.createBackCommand(4, campaignMenu);
         GameCanvasBase.defaultStyle = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
      } else {
         GameCanvasBase.mainScreen.items.removeAllElements();
      }
      // With no progress the first entry is Play, which leads to the tutorial offer or the
      // difficulty menu. With progress it is Continue, which opens the campaign menu. Both show
      // text 113.
      if (currentLevel == 0) {
         GameCanvasBase.mainScreen.add(playCommand);
      } else {
         GameCanvasBase.mainScreen.add(continueGameCommand);
      }
      GameCanvasBase.mainScreen.add(optionsCommand);
      if (gameUrlCommand != null) {
         GameCanvasBase.mainScreen.add(gameUrlCommand);
      }
      if (visitUrlCommand != null) {
         GameCanvasBase.mainScreen.add(visitUrlCommand);
      }
      GameCanvasBase.mainScreen.add(helpCommand);
      GameCanvasBase.mainScreen.add(achievementCommand);
      GameCanvasBase.mainScreen.add(aboutCommand);
      GameCanvasBase.mainScreen.add(exitGameCommand);
      return GameCanvasBase.mainScreen;
   }

   /**
    * In-game menu. resumeCommand resumes, retryCommand relaunches the level, and
    * exitConfirmCommand asks before ending the game.
    */
   private PagedTextView buildInGameMenu() {
      resumeCommand = GameCanvasBase.createCommand(12, GameCanvasBase.texts);
      retryCommand = GameCanvasBase.createCommand(29, GameCanvasBase.texts);
      missionsCommand = GameCanvasBase.createCommand(96, GameCanvasBase.texts);
      gameOptionsCommand = GameCanvasBase.createCommand(16, GameCanvasBase.texts);
      gameHelpCommand = GameCanvasBase.createCommand(2, GameCanvasBase.texts);
      exitConfirmCommand = GameCanvasBase.createCommand(72, GameCanvasBase.texts);
      PagedTextView menu = GameCanvasBase.createMenu();
      menu.add(resumeCommand);
      menu.add(retryCommand);
      menu.add(missionsCommand);
      menu.add(gameOptionsCommand);
      menu.add(gameHelpCommand);
      menu.add(exitConfirmCommand);
      return menu;
   }

   private PagedTextView buildDemoPrompt() {
      // A new message screen is built on every call.
      demoPrompt = createMessageScreen(GameCanvasBase.texts[106], yesCommand, noCommand);
      // Flag 0x200 makes paintScreen draw a text frame behind the view.
      demoPrompt.styleFlags |= 0x200;
      return demoPrompt;
   }

   private PagedTextView buildCampaignMenu() {
      if (campaignMenu == null) {
         campaignMenu = GameCanvasBase.createMenu();
      } else {
         campaignMenu.items.removeAllElements();
      }
      // Once every level is done there is no frontier to continue, so the campaign menu offers
      // only level select and restart.
      if (allLevelsUnlocked) {
         campaignMenu.add(levelSelectCommand);
         campaignMenu.add(restartCommand);
      } else {
         campaignMenu.add(continueCommand);
         campaignMenu.add(levelSelectCommand);
         campaignMenu.add(restartCommand);
      }
      campaignMenu.backCommand = backKey;
      return campaignMenu;
   }

   private PagedTextView buildTutorialScreen() {
      if (tutorialScreen == null) {
         // The view is created once. Later calls clear its items and only reset the TextScroller
         // page for the current introStep.
         tutorialScreen = new PagedTextView(GameCanvasBase.images[3].getWidth() + 25, GameCanvasBase.images[3].getHeight() >> 1, 25);
         tutorialScreen.styleFlags = 648;
         tutorialScreen.styleFlags |= 0x8000;
         tutorialScreen.originY = 140;
         tutorialScreen.alignment = 20;
         // The page text comes from helpPageTexts[introStep], so that table must have an entry for
         // every step from 0 to 21.
         TextScroller.setTextArea(helpPageTexts[introStep], GameCanvasBase.screenWidth - 50, 1, GameCanvasBase.screenHeight - 180);
      } else {
         tutorialScreen.items.removeAllElements();
         tutorialScreen.updateFocus();
         TextScroller.setTextArea(helpPageTexts[introStep], GameCanvasBase.screenWidth - 50, 1, GameCanvasBase.screenHeight - 180);
      }
      // Back returns to the help menu when the tutorial was started from there, and to the main
      // screen otherwise.
      if (tutorialFromHelp) {
         tutorialScreen.backCommand = helpBack;
      } else {
         tutorialScreen.backCommand = backKey;
      }
      currentBackgroundId = 6;
      // Background 6 is loaded again on every page without checking currentBackgroundId, although
      // that id is recorded first.
      currentBackground = loadBackground(6);
      // Pages 0 and 9 reset the player animation to sequence 0, which needs playerAnim from
      // loadNextAssetGroup step 3. The even pages 14 to 20 set the idle prompt to index 24. Pages
      // 13, 15, 17 and 19 preset the icon the next page demonstrates, so page 15 shows ability 2.
      switch (introStep) {
         case 0:
         case 9:
            tutorialAbility = 0;
            playerAnim.state = 0;
            playerAnim.visible = true;
            playerAnim.startSequence(0);
            playerAnim.advance();
            break;
         case 12:
            introTextIndex = 27;
            break;
         case 13:
            tutorialAbility = 1;
            break;
         case 15:
            tutorialAbility = 2;
            break;
         case 17:
            tutorialAbility = 4;
            break;
         case 19:
            tutorialAbility = 3;
            break;
         default:
            introTextIndex = 24;
            break;
      }
      return tutorialScreen;
   }

   private PagedTextView buildOptionsMenu(boolean inGame) {
      PagedTextView menu = GameCanvasBase.createMenu();
      menu.add(soundToggle);
      // The menu shown during play has only the sound toggle, plus the shared back command.
      if (!inGame) {
         menu.add(difficultySelector);
      }
      if (!inGame && GameCanvasBase.langIndex > 1) {
         menu.add(languageChoice);
      }
      // The reset command is created by the first non-in-game build and added only then.
      // createMenus makes that build the options menu.
      if (!inGame && resetGameCommand == null) {
         resetGameYes = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         resetGameCommand = GameCanvasBase.createCommand(70, GameCanvasBase.texts);
         menu.add(resetGameCommand);
      }
      menu.backCommand = optionsBack;
      menu.screen = this;
      menu.updateFocus();
      return menu;
   }

   private PagedTextView buildHelpMenu(UiElement back) {
      if (helpMenu == null) {
         helpMenu = GameCanvasBase.createMenu();
         controlsHelpCommand = GameCanvasBase.createCommand(26, GameCanvasBase.texts);
         touchControls = GameCanvasBase.createCommand(105, GameCanvasBase.texts);
         hudHelpCommand = GameCanvasBase.createCommand(84, GameCanvasBase.texts);
         skillHelp = GameCanvasBase.createCommand(104, GameCanvasBase.texts);
         demoCommand = GameCanvasBase.createCommand(107, GameCanvasBase.texts);
         // helpBack is created only after helpMenu exists, so tutorial pages and help subscreens
         // that use it return to this menu.
         helpBack = GameCanvasBase.createBackCommand(4, helpMenu);
      } else {
         helpMenu.items.removeAllElements();
      }
      helpMenu.add(controlsHelpCommand);
      helpMenu.add(hudHelpCommand);
      helpMenu.add(skillHelp);
      // The tutorial entry is offered only when screenMode is 0, so the in-game help has none.
      if (GameState.screenMode == 0) {
         helpMenu.add(demoCommand);
      }
      // The caller picks the back target: mainBackKey from the main menu, menuBack from the
      // in-game menu.
      helpMenu.backCommand = back;
      helpMenu.screen = this;
      helpMenu.updateFocus();
      return helpMenu;
   }

   private PagedTextView buildControlsText(UiElement back) {
      if (controlsTextMenu == null) {
         controlsTextMenu = GameCanvasBase.createTextView();
         controlsTextMenu.styleFlags |= 0x200;
      } else {
         controlsTextMenu.items.removeAllElements();
      }
      // Only the first three helpTexts are shown here, with a "|" entry between them and none
      // after the last.
      for (int line = 0; line < 3; line++) {
         controlsTextMenu.addText(helpTexts[line]);
         if (line != 2) {
            controlsTextMenu.addText("|");
         }
      }
      controlsTextMenu.backCommand = back;
      return controlsTextMenu;
   }

   private PagedTextView buildHudHelp(UiElement back) {
      if (hudHelpMenu == null) {
         hudHelpMenu = new PagedTextView(GameCanvasBase.images[3].getWidth() + 25, GameCanvasBase.images[3].getHeight() >> 1, 25);
         hudHelpMenu.styleFlags = 648;
         hudHelpMenu.originY = (GameCanvasBase.images[3].getHeight() >> 1) + 100 - 80;
         hudHelpMenu.alignment = 20;
      } else {
         hudHelpMenu.items.removeAllElements();
      }
      // helpTexts from index 6 to the end fill the legend, matching the numbered callouts drawn by
      // paintHudHelp.
      for (int line = 6; line < helpTexts.length; line++) {
         hudHelpMenu.addText(helpTexts[line]);
      }
      hudHelpMenu.backCommand = back;
      return hudHelpMenu;
   }

   private PagedTextView buildSkillsHelp(UiElement back, int[] iconIds) {
      if (abilityMenu == null) {
         abilityMenu = GameCanvasBase.createTextView();
         abilityMenu.styleFlags |= 0x200;
      } else {
         abilityMenu.items.removeAllElements();
      }
      // Each icon index is paired with the weaponNames and weaponDescriptions entry at the same
      // position, so both tables need at least iconIds.length entries.
      for (int skill = 0; skill < iconIds.length; skill++) {
         if (iconIds != null) {
            UiElement icon = new UiElement(4, GameCanvasBase.images[iconIds[skill]]);
            abilityMenu.add(icon);
         }
         abilityMenu.addText(weaponNames[skill]);
         abilityMenu.addText(" ");
         abilityMenu.addText(weaponDescriptions[skill]);
         if (skill != iconIds.length - 1) {
            abilityMenu.addText("|");
         }
      }
      abilityMenu.backCommand = back;
      return abilityMenu;
   }

   private PagedTextView buildAchievementScreen() {
      // Height reserves room for the title, two lines in font 4, the achievement icon and padding.
      // It is used only when the view is first created.
      int height = 60 + (2 * Platform.getFontHeight(4) + achievementPlaceholder.getHeight() + 20);
      if (statsMenu == null) {
         statsMenu = new PagedTextView(20, height, 25);
         statsMenu.styleFlags = 136;
         statsMenu.alignment = 17;
         statsMenu.originX = GameCanvasBase.screenWidth >> 1;
         statsMenu.originY = 60 - (Platform.getFontHeight(4) >> 1);
         statsMenu.spacing = 4;
         statsMenu.addText(achievementTitles[statIndex]);
         statsMenu.backCommand = mainBackKey;
         TextScroller.setTextArea(achievementTexts[statIndex], GameCanvasBase.screenWidth - 50, 1, GameCanvasBase.screenHeight >> 2);
      } else {
         statsMenu.items.removeAllElements();
         statsMenu.addText(achievementTitles[statIndex]);
         statsMenu.updateFocus();
         TextScroller.setTextArea(achievementTexts[statIndex], GameCanvasBase.screenWidth - 50, 1, GameCanvasBase.screenHeight >> 2);
      }
      statPercent = 0;
      statCount = 0;
      // Each case scales a counter to a percentage that reaches 100 at the goal. Case 0 needs 10
      // fragments, case 1 needs 50 and case 2 needs 100. Kills follow the same steps in cases 3 to
      // 5. Case 7 gives 45 at currentLevel 5.
      switch (statIndex) {
         case 0:
            statPercent = 10 * GameState.fragmentsCollected;
            break;
         case 1:
            statPercent = 2 * GameState.fragmentsCollected;
            break;
         case 2:
            statPercent = GameState.fragmentsCollected;
            break;
         case 3:
            statPercent = 10 * GameState.kills;
            break;
         case 4:
            statPercent = 2 * GameState.kills;
            break;
         case 5:
            statPercent = GameState.kills;
            break;
         case 7:
            statPercent = (int) (9.090909090909092 * currentLevel);
            break;
         case 8:
            // Case 8 takes the highest ability level plus one, times 25. An ability at level 3
            // gives 4 × 25 = 100.
            for (int index = 0; index < GameState.abilityLevels.length; index++) {
               if (statCount < GameState.abilityLevels[index] + 1) {
                  statCount = GameState.abilityLevels[index] + 1;
               }
            }
            statPercent = 25 * statCount;
            break;
         case 9:
            // Case 9 counts owned abilities, those not at -1. A fresh campaign owns 1 of 7, giving
            // 14.
            for (int index = 0; index < GameState.abilityLevels.length; index++) {
               if (GameState.abilityLevels[index] != -1) {
                  statCount++;
               }
            }
            statPercent = (int) (14.285714285714286 * statCount);
            break;
         case 10:
            // Case 10 sums level plus one over all seven abilities. The maximum is 7 × 4 = 28,
            // which gives 100, while a fresh campaign sums to 1 and shows 3.
            for (int index = 0; index < GameState.abilityLevels.length; index++) {
               statCount += GameState.abilityLevels[index] + 1;
            }
            statPercent = (int) (3.5714285714285716 * statCount);
            break;
         case 11:
            // Cases 11 to 13 count completed side missions. A single one fills case 11, 3 give 50
            // in case 12, and 11 are needed for case 13.
            for (int index = 0; index < GameState.sideMissionsByLevel.length; index++) {
               if (GameState.sideMissionsByLevel[index]) {
                  statCount++;
               }
            }
            statPercent = 100 * statCount;
            break;
         case 12:
            for (int index = 0; index < GameState.sideMissionsByLevel.length; index++) {
               if (GameState.sideMissionsByLevel[index]) {
                  statCount++;
               }
            }
            statPercent = (int) (16.666666666666668 * statCount);
            break;
         case 13:
            for (int index = 0; index < GameState.sideMissionsByLevel.length; index++) {
               if (GameState.sideMissionsByLevel[index]) {
                  statCount++;
               }
            }
            statPercent = (int) (9.090909090909092 * statCount);
            break;
         default:
            break;
      }
      // The cap matters because paintAchievement draws the finished icon only when statPercent
      // equals exactly 100.
      if (statPercent > 100) {
         statPercent = 100;
      }
      return statsMenu;
   }

   /**
    * Results screen after a won level. threeResultRows (final-type result) shows main mission, side
    * mission and total. Otherwise it shows kills, fragments, side mission and total. Every row is
    * 47 tall plus a 2-pixel gap.
    */
   private PagedTextView buildResultsScreen() {
      if (resultsScreen == null) {
         int height = Drawing.measure(2, 72);
         resultsScreen = new PagedTextView(GameCanvasBase.screenWidth - 30, height);
         resultsScreen.styleFlags = 8;
         resultsScreen.alignment = 20;
         resultsScreen.originX = 15;
         resultsScreen.originY = 2;
         resultsLeftKey = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
      } else {
         resultsScreen.items.removeAllElements();
      }
      // This snapshot decides both the 24 pixels reserved at the bottom and whether key 14 on this
      // screen leads to the upgrade screen.
      if (GameState.upgradePoints > 0) {
         hasUpgradePoints = true;
      } else {
         hasUpgradePoints = false;
      }
      resultsScreen.backCommand = backKey;
      resultsScreen.leftSoftKey = resultsLeftKey;
      resultsScreen.updateFocus();
      listScroll = 0;
      listTop = 51;
      // Example: a 320-pixel screen with points to spend gives bottom 320 - 25 - 24 - 2 = 269 and
      // listSpace 269 - 51 = 218.
      int bottom = GameCanvasBase.screenHeight - 25 - (hasUpgradePoints ? 24 : 0) - 2;
      listSpace = bottom - listTop;
      if (threeResultRows) {
         listRowHeights = new int[]{47, 47, 47};
         listRowIds = new int[]{2, 3, 4};
      } else {
         listRowHeights = new int[]{47, 47, 47, 47};
         // Rows 0, 1, 3 and 4 are kills, fragments, side mission and total; the three-row layout
         // shows main mission, side mission and total.
         int[] rowIds = new int[4];
         rowIds[1] = 1;
         rowIds[2] = 3;
         rowIds[3] = 4;
         listRowIds = rowIds;
      }
      // The loop walks up from the last row while rows still fit, and the row where it stops
      // becomes the scroll limit. With listSpace 218 and four 47-pixel rows, it stops at row 1, so
      // listMaxIndex is 1.
      int used = listRowHeights[listRowHeights.length - 1] + 2;
      int row = listRowHeights.length - 1;
      for (; row >= 0 && used + listRowHeights[row] <= listSpace; used += listRowHeights[row] + 2, row--) {}
      listMaxIndex = row;
      if (listMaxIndex < 0) {
         listMaxIndex = 0;
      }
      return resultsScreen;
   }

   private PagedTextView buildUpgradeMenu() {
      if (upgradeMenu == null) {
         int height = Drawing.measure(2, 26);
         upgradeMenu = new PagedTextView(GameCanvasBase.screenWidth - 2, height);
         upgradeMenu.styleFlags = 8;
         upgradeMenu.alignment = 20;
         upgradeMenu.originX = 1;
         upgradeMenu.originY = 2;
         upgradeLeftKey = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
      } else {
         upgradeMenu.items.removeAllElements();
      }
      if (upgradePending) {
         int background;
         if (inCampaign) {
            // The background comes through GameState.levelIds for the level about to be played,
            // and the sky and ground colours come from the colour tables at one past that level
            // index.
            background = backgroundIds[GameState.levelIds[currentLevel]];
            GameState.skyColor = GameState.fogColor = GameState.skyColors[currentLevel + 1];
            GameState.groundColor = GameState.groundColors[currentLevel + 1];
         } else {
            background = backgroundIds[GameState.levelIds[gridSelected]];
            GameState.skyColor = GameState.fogColor = GameState.skyColors[gridSelected + 1];
            GameState.groundColor = GameState.groundColors[gridSelected + 1];
         }
         // currentTextureId is the id of the loaded background, so the image is reloaded only
         // when the id changes.
         if (currentBackgroundId != background) {
            currentBackgroundId = background;
            currentBackground = null;
            currentBackground = loadBackground(currentBackgroundId);
         }
      }
      upgradeTop = 68;
      int bottom = GameCanvasBase.screenHeight - 25 - 112;
      upgradeSpace = bottom - upgradeTop;
      // The cursor, scroll, price and failure flag are reset on every build, so the screen always
      // opens on ability 0.
      upgradeSelected = 0;
      upgradeRow = 0;
      upgradeScroll = 0;
      upgradeCost = 0;
      cannotAfford = false;
      // selectedUpgradeRowImage must be loaded, by loadNextAssetGroup step 1, before this screen
      // is built.
      int used = selectedUpgradeRowImage.getHeight() + 2;
      int rows = 0;
      // Counts how many 2-pixel-spaced rows fit, at most 7. For example, with a 30-pixel panel and
      // a 320-pixel screen, upgradeSpace is 320 - 25 - 112 - 68 = 115 and the loop stops at 2.
      for (; rows <= 6 && used + selectedUpgradeRowImage.getHeight() <= upgradeSpace; used += selectedUpgradeRowImage.getHeight() + 2, rows++) {}
      upgradeVisibleRows = rows;
      if (upgradeVisibleRows < 0) {
         upgradeVisibleRows = 0;
      }
      TextScroller.clear();
      // The description panel follows the selection. The key handlers reset this text on every
      // cursor move.
      TextScroller.setText(weaponDescriptions[upgradeSelected], 196, 0);
      upgradeMenu.leftSoftKey = upgradeLeftKey;
      return upgradeMenu;
   }

   private PagedTextView buildMissionsScreen() {
      missionsMenu = GameCanvasBase.createTextView();
      missionsMenu.styleFlags = 512;
      // Only the last briefing page of the current stage is shown. A new view is built on each
      // visit.
      missionsMenu.addText(missionTexts[missionTextIds[GameState.stage][missionTextIds[GameState.stage].length - 1]]);
      missionsMenu.backCommand = menuBack;
      return missionsMenu;
   }

   /**
    * Prepares the level grid. gridColumns is the number of tiles per row and is used by up and down.
    * For example, a 240-pixel screen with 40-pixel tiles gives 3 per row.
    */
   private PagedTextView buildLevelSelect() {
      if (levelGridMenu == null) {
         levelGridMenu = GameCanvasBase.createTextView();
         levelGridMenu.styleFlags = 128;
         campaignBack = GameCanvasBase.createBackCommand(4, campaignMenu);
      } else {
         levelGridMenu.items.removeAllElements();
      }
      // A new left soft key command is created on each build.
      levelGridMenu.leftSoftKey = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
      levelGridMenu.backCommand = campaignBack;
      gridTop = 61;
      gridRight = GameCanvasBase.screenWidth - 66;
      gridBottom = GameCanvasBase.screenHeight - 25 - 47 - 5;
      gridSelected = 0;
      // Tile width is one third of levelTiles, which holds three frames side by side.
      int used = levelTiles.getWidth() / 3 + 15;
      int columns = 0;
      for (; columns <= 10 && used + levelTiles.getWidth() / 3 <= gridRight; used += levelTiles.getWidth() / 3 + 15, columns++) {}
      gridColumns = columns + 1;
      if (gridColumns < 0) {
         gridColumns = 0;
      }
      int rowY = gridTop;
      int x = 33;
      gridGap = 15;
      // This replays the wrap rule used by paintLevelSelect over 11 tiles to find where the last
      // row lands. With 3 tiles per row, the tiles take 4 rows, ending at gridTop + 3 × (tile
      // height + 15).
      for (int level = 0; level < 11; level++) {
         if (x + levelTiles.getWidth() / 3 > gridRight + 33) {
            x = 33;
            rowY += levelTiles.getHeight() + gridGap;
         }
         x += 15 + levelTiles.getWidth() / 3;
      }
      // tighten the grid when it does not fit
      if (rowY + levelTiles.getHeight() > gridBottom) {
         gridGap = 8;
         gridTop = 54;
      }
      return levelGridMenu;
   }

   private PagedTextView buildEndingScreen() {
      if (endingScreen == null) {
         endingScreen = GameCanvasBase.createTextView();
         endingScreen.styleFlags = 128;
         endingScreen.alignment = 17;
         endingScreen.originX = GameCanvasBase.screenWidth >> 1;
         endingLeftKey = GameCanvasBase.createCommand(27, GameCanvasBase.texts);
      } else {
         endingScreen.items.removeAllElements();
      }
      endingScreen.leftSoftKey = endingLeftKey;
      return endingScreen;
   }

   private PagedTextView buildDifficultyMenu() {
      if (difficultyMenu == null) {
         difficultyMenu = GameCanvasBase.createMenu();
         difficultyMenu.originY = 90 + GameCanvasBase.screenHeight / 3;
         easyOption = GameCanvasBase.createCommand(109, GameCanvasBase.texts);
         // selectedIndex carries each option's value for setting 3. Index 0 falls to the default
         // branch of applyDifficulty, and indices 1 and 2 have their own rows.
         easyOption.selectedIndex = 0;
         normalOption = GameCanvasBase.createCommand(110, GameCanvasBase.texts);
         normalOption.selectedIndex = 1;
         hardOption = GameCanvasBase.createCommand(111, GameCanvasBase.texts);
         hardOption.selectedIndex = 2;
         difficultyLeftKey = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
      } else {
         difficultyMenu.items.removeAllElements();
      }
      TextScroller.clear();
      // The explanatory text goes into TextScroller, which paintDifficultyText draws above the
      // options.
      TextScroller.setTextArea(GameCanvasBase.texts[112], GameCanvasBase.screenWidth - 40, 1, GameCanvasBase.screenHeight / 3);
      difficultyMenu.add(easyOption);
      difficultyMenu.add(normalOption);
      difficultyMenu.add(hardOption);
      difficultyMenu.leftSoftKey = difficultyLeftKey;
      difficultyMenu.backCommand = backKey;
      return difficultyMenu;
   }

   public final void onTick() {
      if (GameCanvasBase.currentScreen == tutorialScreen) {
         advanceTutorial();
      }
   }

   private void advanceTutorial() {
      // A negative timer counts up once per tick. Starting from -20, the page advances 20 ticks
      // later and the timer is set back to 1 so the new page waits for input.
      if (introTimer < 0) {
         introTimer++;
         if (introTimer == 0) {
            introStep++;
            buildTutorialScreen();
            introTimer = 1;
         }
      }
      introFrame++;
   }

   public final void handleSoftKey(PagedTextView screen, int key) {
      if (screen == statsMenu) {
         // Keys 7/20 and 5/19 step between achievements and clamp at both ends instead of
         // wrapping. Each step rebuilds the screen to recompute statPercent.
         if (key == 7 || key == 20) {
            statIndex++;
            if (statIndex > achievementTexts.length - 1) {
               statIndex = achievementTexts.length - 1;
            }
            buildAchievementScreen();
            return;
         }
         if (key == 5 || key == 19) {
            statIndex--;
            if (statIndex < 0) {
               statIndex = 0;
            }
            buildAchievementScreen();
            return;
         }
         // Keys 9/18 and 3/17 scroll the description text.
         if (key == 9 || key == 18) {
            TextScroller.handleKey(16);
            return;
         }
         if (key == 3 || key == 17) {
            TextScroller.handleKey(8);
            return;
         }
      }
      if (screen == tutorialScreen) {
         // interactive tutorial pages wait for the player's action
         if (introStep > 9 && introStep % 2 == 0) {
            // Except for page 12, each interactive page reacts only to 16 or 6, and only while the
            // timer is 1. That starts a demo animation with a countdown, and the page advances
            // when the countdown ends.
            switch (introStep) {
               case 10:
                  if (introTimer == 1 && (key == 16 || key == 6)) {
                     introTimer = -20;
                     discAnim.visible = true;
                     discAnim.startSequence(0);
                     discAnim.advance();
                     discAnim.offsetX = GameCanvasBase.screenWidth >> 1;
                     discAnim.offsetY = GameCanvasBase.screenHeight - 35;
                  }
                  break;
               // Page 12 needs key 3/17 first, which moves the icon forward and sets
               // introTextIndex to 28, and then key 9/18, which moves it back and advances. For
               // example, pressing 3 and then 9 shows icons 1 and 0 and reaches page 13, while
               // pressing 9 first only moves the icon.
               case 12: {
                  if (key != 9 && key != 18) {
                     if (key != 3 && key != 17) {
                        break;
                     }
                     tutorialAbility++;
                     if (tutorialAbility > 4) {
                        tutorialAbility = 0;
                     }
                     introTextIndex = 28;
                     break;
                  }
                  tutorialAbility--;
                  if (tutorialAbility < 0) {
                     tutorialAbility = 4;
                  }
                  if (introTextIndex != 28 && introTextIndex != 32) {
                     break;
                  }
                  introStep++;
                  buildTutorialScreen();
                  introTimer = 1;
                  break;
               }
               case 14:
                  if (introTimer == 1 && (key == 16 || key == 6)) {
                     introTimer = -5;
                  }
                  break;
               case 16:
                  if (introTimer == 1 && (key == 16 || key == 6)) {
                     introTimer = -29;
                     robotAnim.state = 0;
                     robotAnim.visible = true;
                     robotAnim.startSequence(2);
                     robotAnim.advance();
                     // The robot starts two steps past the right edge. On a 240-pixel screen the
                     // step is 16, so it starts at x 272.
                     int step = GameCanvasBase.screenWidth / 15;
                     robotAnim.offsetX = GameCanvasBase.screenWidth + 2 * step;
                     robotAnim.offsetY = GameCanvasBase.screenHeight >> 1;
                  }
                  break;
               case 18:
                  if (introTimer == 1 && (key == 16 || key == 6)) {
                     introTimer = -25;
                     animD.visible = true;
                     animD.startSequence(0);
                     animD.advance();
                     animE.visible = true;
                     animE.startSequence(1);
                     animE.advance();
                     animF.visible = true;
                     animF.startSequence(4);
                     animF.advance();
                  }
                  break;
               case 20:
                  if (introTimer == 1 && (key == 16 || key == 6)) {
                     introTimer = -20;
                     playerAnim.startSequence(2);
                     playerAnim.advance();
                  }
                  break;
               default:
                  break;
            }
            // On interactive pages only keys 15 and 13 continue past this point. They match none
            // of the checks below and end in super.handleSoftKey.
            if (key != 15 && key != 13) {
               return;
            }
         }
         if (key == 14 || key == 16) {
            introStep++;
            // Pages 5 to 8 are never shown: stepping past page 4 jumps straight to page 9.
            if (introStep == 5) {
               introStep = 9;
            }
            // Leaving page 21 ends the tutorial: it returns to the help menu when started from
            // there, and otherwise continues to difficulty selection as part of starting a
            // campaign.
            if (introStep > 21) {
               if (tutorialFromHelp) {
                  tutorialFromHelp = false;
                  setCurrentScreen(helpMenu);
                  return;
               }
               setCurrentScreen(buildDifficultyMenu());
               return;
            }
            buildTutorialScreen();
            introTimer = 1;
            return;
         }
         if (key == 9 || key == 18) {
            TextScroller.handleKey(16);
            return;
         }
         if (key == 3 || key == 17) {
            TextScroller.handleKey(8);
            return;
         }
      }
      if (screen == resultsScreen) {
         // Key 14 continues from the results. It goes to the upgrade screen if points are waiting,
         // to the level grid once all levels are done, to the next campaign briefing, to the level
         // list, or else to the grid. Keys 14 and 15 then still fall through to
         // super.handleSoftKey.
         if (key == 14) {
            if (hasUpgradePoints) {
               buildUpgradeMenu();
               setCurrentScreen(upgradeMenu);
            } else if (currentLevel == 11) {
               buildLevelSelect();
               setCurrentScreen(levelGridMenu);
            } else if (inCampaign) {
               levelStartPending = true;
               showMissionBriefing(GameState.levelIds[currentLevel]);
               pendingLevel = currentLevel;
            } else if (fromLevelPickList) {
               fromLevelPickList = false;
               setCurrentScreen(levelPickMenu);
            } else {
               setCurrentScreen(levelGridMenu);
            }
            nextLevelReady = false;
         } else if (key == 15) {
            nextLevelReady = false;
         } else {
            // Scrolling keeps listScroll between 0 and listMaxIndex without wrapping.
            if (key == 9 || key == 18) {
               listScroll++;
               if (listScroll > listMaxIndex) {
                  listScroll = listMaxIndex;
               }
               return;
            }
            if (key == 3 || key == 17) {
               listScroll--;
               if (listScroll < 0) {
                  listScroll = 0;
               }
               return;
            }
         }
      }
      if (screen == briefingScreen) {
         if (key == 16 || key == 14 || key == 6) {
            // Each press shows the next page and starts the level after the last one. For a level
            // with three pages, the third press starts it and resets missionPage to 0.
            missionPage++;
            if (missionPage < missionTextIds[GameState.stage].length) {
               TextScroller.setTextArea(missionTexts[missionTextIds[GameState.stage][missionPage]], GameCanvasBase.screenWidth - 36, 1, ScreenConstants.halfScreen);
            }
            if (missionPage >= missionTextIds[GameState.stage].length) {
               missionPage = 0;
               startLevel();
            }
            return;
         }
         if (key == 9 || key == 18) {
            TextScroller.handleKey(16);
            return;
         }
         if (key == 3 || key == 17) {
            TextScroller.handleKey(8);
            return;
         }
         if (key == 15) {
            missionPage = 0;
            if (!fromLevelPickList) {
               // Back from a briefing tries the routes in order. With points waiting and no level
               // start pending, it opens the upgrade screen. A briefing reached from the grid
               // returns to the grid, and the first campaign briefing returns to difficulty.
               // Otherwise it goes to the campaign menu, or to the main screen when a start is
               // pending or the briefing came from the level list.
               if (GameState.upgradePoints > 0 && !levelStartPending) {
                  TextScroller.clear();
                  TextScroller.setText(weaponDescriptions[upgradeSelected], 196, 0);
                  upgradePending = true;
                  levelStartPending = false;
                  setCurrentScreen(upgradeMenu);
                  return;
               }
               if (levelSelected && !inCampaign || levelSelected && currentLevel == gridSelected) {
                  setCurrentScreen(levelGridMenu);
                  return;
               }
               if (backToDifficulty) {
                  setCurrentScreen(buildDifficultyMenu());
                  return;
               }
               if (!levelStartPending) {
                  setCurrentScreen(campaignMenu);
                  return;
               }
            }
            setCurrentScreen(GameCanvasBase.mainScreen);
            return;
         }
      }
      // Upgrade screen. Spending moves only the planned table (upgradeLevels) and upgradePoints;
      // nothing is committed to GameState.abilityLevels until key 15 or 14 copies it over and saves.
      if (screen == upgradeMenu) {
         if (key == 9 || key == 18) {
            upgradeSelected++;
            cannotAfford = false;
            // upgradeRow is the index after the last row paintUpgrade drew. When the cursor
            // reaches it, the scroll moves so the cursor becomes the bottom visible row.
            if (upgradeSelected <= 6 && upgradeSelected == upgradeRow) {
               upgradeScroll = upgradeSelected - upgradeVisibleRows;
            }
            if (upgradeSelected > 6) {
               upgradeSelected = 6;
            }
            TextScroller.setText(weaponDescriptions[upgradeSelected], 196, 0);
            return;
         }
         if (key == 3 || key == 17) {
            cannotAfford = false;
            // When the cursor is on the top visible row, the scroll moves up first so the cursor
            // stays visible.
            if (upgradeSelected >= 1 && upgradeSelected == upgradeScroll) {
               upgradeScroll--;
            }
            upgradeSelected--;
            if (upgradeSelected < 0) {
               upgradeSelected = 0;
            }
            TextScroller.setText(weaponDescriptions[upgradeSelected], 196, 0);
            return;
         }
         // A purchase needs three things: the planned level is below the cap of 3, playerLevel
         // reaches upgradeCosts[planned + 1], and at least one point is left. For example, with
         // planned level 1 the price is upgradeCosts[2]. If only the level is too low,
         // cannotAfford makes the row show the required level instead of pips.
         if (key == 16 || key == 6 || key == 7 || key == 20) {
            if (upgradeLevels[upgradeSelected] != 3) {
               // The bounds check keeps the index inside upgradeCosts. If it fails, the price from
               // the previous purchase attempt is kept.
               if (upgradeLevels[upgradeSelected] + 1 <= GameState.upgradeCosts.length - 1) {
                  upgradeCost = GameState.upgradeCosts[upgradeLevels[upgradeSelected] + 1];
               }
               if (GameState.playerLevel >= upgradeCost) {
                  byte current;
                  if (GameState.upgradePoints > 0 && (current = upgradeLevels[upgradeSelected]) != 3) {
                     upgradeLevels[upgradeSelected] = (byte) (current + 1);
                     GameState.upgradePoints--;
                     return;
                  }
               } else {
                  cannotAfford = true;
               }
            }
            return;
         }
         // A refund is allowed only while the planned level is above the committed one, so owned
         // levels can never be sold back. With owned 1 and planned 3, two refunds are possible.
         if (key == 5 || key == 19) {
            cannotAfford = false;
            if (GameState.abilityLevels[upgradeSelected] != upgradeLevels[upgradeSelected]) {
               byte current = upgradeLevels[upgradeSelected];
               upgradeLevels[upgradeSelected] = (byte) (current - 1);
               GameState.upgradePoints++;
            }
            return;
         }
         // Commit must happen before saveRecord, because saveState writes abilityLevels and not the
         // planned table.
         if (key == 15) {
            for (int index = 0; index < GameState.abilityLevels.length; index++) {
               GameState.abilityLevels[index] = upgradeLevels[index];
            }
            saveRecord(0);
            // After a pre-briefing visit started from the grid, back returns to the grid. Outside
            // the campaign or with a start pending, it goes to the main screen, and otherwise it
            // stays on this screen.
            if (levelSelected && upgradePending) {
               setCurrentScreen(levelGridMenu);
               return;
            }
            if (!inCampaign || levelStartPending) {
               setCurrentScreen(GameCanvasBase.mainScreen);
            }
            return;
         }
         if (key == 14) {
            for (int index = 0; index < GameState.abilityLevels.length; index++) {
               GameState.abilityLevels[index] = upgradeLevels[index];
            }
            saveRecord(0);
            // Confirm routes: a grid visit outside the campaign, or a finished campaign, goes back
            // to a rebuilt grid. A pre-briefing visit continues to that level's briefing, and a
            // campaign visit after a win goes to the next briefing. upgradePending is always
            // cleared afterwards.
            if (levelSelected && !upgradePending && !inCampaign) {
               buildLevelSelect();
               setCurrentScreen(levelGridMenu);
            } else if (allLevelsUnlocked && !upgradePending) {
               buildLevelSelect();
               setCurrentScreen(levelGridMenu);
            } else if (upgradePending) {
               if (inCampaign) {
                  showMissionBriefing(GameState.levelIds[currentLevel]);
                  pendingLevel = currentLevel;
               } else {
                  showMissionBriefing(GameState.levelIds[gridSelected]);
                  pendingLevel = gridSelected;
               }
            } else if (inCampaign) {
               levelStartPending = true;
               showMissionBriefing(GameState.levelIds[currentLevel]);
               pendingLevel = currentLevel;
            } else if (fromLevelPickList) {
               fromLevelPickList = false;
               setCurrentScreen(levelPickMenu);
            }
            upgradePending = false;
            return;
         }
      }
      if (screen == levelGridMenu) {
         if (key == 7 || key == 20) {
            // The highest selectable tile is currentLevel capped at 10. Left and right wrap around
            // that range.
            byte lastLevel = currentLevel > 10 ? 10 : currentLevel;
            gridSelected++;
            if (gridSelected > lastLevel) {
               gridSelected = 0;
            }
            return;
         }
         if (key == 5 || key == 19) {
            byte lastLevel = currentLevel > 10 ? 10 : currentLevel;
            gridSelected--;
            if (gridSelected < 0) {
               gridSelected = lastLevel;
            }
            return;
         }
         if (key == 9 || key == 18) {
            byte lastLevel = currentLevel > 10 ? 10 : currentLevel;
            // Up and down jump a whole row and are ignored when that would leave the range. For
            // example, with currentLevel 5 and 3 columns, moving down from tile 4 keeps the cursor
            // at 4.
            if (gridSelected + gridColumns <= lastLevel) {
               gridSelected += gridColumns;
            }
            return;
         }
         if (key == 3 || key == 17) {
            if (gridSelected - gridColumns >= 0) {
               gridSelected -= gridColumns;
            }
            return;
         }
         if (key == 16 || key == 6 || key == 14) {
            // In demo mode only the first two levels can be started.
            if (GameCanvasBase.demoMode && gridSelected >= 2) {
               showLevelMessage(63, backKey);
               return;
            }
            levelSelected = true;
            // Choosing the frontier tile counts as a campaign run, so winning it advances
            // currentLevel in onEnterStage. Replaying an earlier tile does not.
            if (gridSelected == currentLevel) {
               inCampaign = true;
            } else {
               inCampaign = false;
            }
            // Unspent points send the player to the upgrade screen first; its confirm key then
            // opens this level's briefing.
            if (GameState.upgradePoints > 0) {
               upgradePending = true;
               buildUpgradeMenu();
               setCurrentScreen(upgradeMenu);
               return;
            }
            showMissionBriefing(GameState.levelIds[gridSelected]);
            pendingLevel = gridSelected;
            return;
         }
      }
      if (screen == endingScreen) {
         // Key 14 leaves the ending picture for the results screen. Every other key returns here
         // without reaching super.
         if (key == 14) {
            buildResultsScreen();
            setCurrentScreen(resultsScreen);
         }
         return;
      }
      super.handleSoftKey(screen, key);
   }

   public final void commandAction(UiElement item, PagedTextView screen) {
      if (item == null) {
         return;
      }
      // Style flag 0x800 marks a language list. The item's tag becomes the language, which is
      // saved at once, the strings are reloaded, and the controls text is shown.
      if ((screen.styleFlags & 0x800) != 0) {
         GameCanvasBase.langSelected = item.tag;
         saveRecord(0);
         reloadStrings();
         GameCanvasBase.flushFrame();
         setCurrentScreen(buildControlsAfterLanguage());
         return;
      }
      // Style flag 0x1000 marks the sound question. A positive tag restores the saved sound level,
      // or 2 when none is saved. A zero or negative tag sets sound to 0 and stops all tones.
      if ((screen.styleFlags & 0x1000) != 0) {
         if (item.tag > 0) {
            if (GameCanvasBase.savedSoundLevel > 0) {
               GameCanvasBase.updateFlag(0, GameCanvasBase.savedSoundLevel);
               return;
            }
            GameCanvasBase.updateFlag(0, 2);
            return;
         }
         GameCanvasBase.updateFlag(0, 0);
         ToneSequencer.stopAll();
         return;
      }
      if (item == restartCommand) {
         // A restart is offered only when there is progress to lose. Yes leads to confirmYes, and
         // back returns to the campaign menu.
         if (currentLevel > 0) {
            inCampaign = true;
            setCurrentScreen(buildBackScreen(confirmYes, campaignMenu, GameCanvasBase.texts[97]));
         }
         return;
      }
      // Wipes progress. offerTutorial is cleared afterwards so the tutorial offer is not repeated, and
      // the main menu is rebuilt so Play replaces Continue.
      if (item == confirmYes) {
         inCampaign = true;
         levelSelected = false;
         levelStartPending = false;
         resetProgress();
         offerTutorial = false;
         saveRecord(0);
         GameCanvasBase.mainScreen = buildMainMenu();
         setCurrentScreen(buildDifficultyMenu());
         return;
      }
      if (item == playCommand) {
         // The offer flag is cleared and saved before the prompt is shown, so quitting at the
         // prompt does not bring the offer back.
         if (offerTutorial) {
            offerTutorial = false;
            saveRecord(0);
            setCurrentScreen(buildDemoPrompt());
            return;
         }
         setCurrentScreen(buildDifficultyMenu());
         return;
      }
      if (item == continueGameCommand) {
         setCurrentScreen(buildCampaignMenu());
         return;
      }
      if (item == yesCommand) {
         introStep = 0;
         tutorialFromHelp = false;
         setCurrentScreen(buildTutorialScreen());
         return;
      }
      if (item == noCommand) {
         setCurrentScreen(buildDifficultyMenu());
         return;
      }
      // Each difficulty option stores its value in setting 3 and then continues as if startCommand
      // had been chosen.
      if (item == easyOption) {
         GameCanvasBase.updateFlag(3, easyOption.selectedIndex);
         item = startCommand;
      }
      if (item == normalOption) {
         GameCanvasBase.updateFlag(3, normalOption.selectedIndex);
         item = startCommand;
      }
      if (item == hardOption) {
         GameCanvasBase.updateFlag(3, hardOption.selectedIndex);
         item = startCommand;
      }
      if (item == startCommand) {
         // Only a fresh campaign starts here. backToDifficulty makes back on the first briefing return to
         // the difficulty menu.
         if (currentLevel == 0) {
            inCampaign = true;
            levelSelected = false;
            levelStartPending = false;
            backToDifficulty = true;
            showMissionBriefing(GameState.levelIds[currentLevel]);
            pendingLevel = currentLevel;
         }
         return;
      }
      if (item == continueCommand) {
         // In demo mode, Continue is blocked once the frontier reaches level 2.
         if (GameCanvasBase.demoMode && currentLevel >= 2) {
            showLevelMessage(63, backKey);
            return;
         }
         levelSelected = false;
         inCampaign = true;
         levelStartPending = false;
         if (GameState.upgradePoints > 0) {
            upgradePending = true;
            // playerLevel is refreshed from total experience before the upgrade screen, since
            // purchases compare against it.
            GameState.playerLevel = TrackScene.levelForXp(GameState.totalXp);
            buildUpgradeMenu();
            setCurrentScreen(upgradeMenu);
            return;
         }
         showMissionBriefing(GameState.levelIds[currentLevel]);
         pendingLevel = currentLevel;
         return;
      }
      if (item == levelSelectCommand) {
         levelStartPending = false;
         // playerLevel is refreshed here too, because the grid can lead to the upgrade screen.
         GameState.playerLevel = TrackScene.levelForXp(GameState.totalXp);
         buildLevelSelect();
         setCurrentScreen(levelGridMenu);
         return;
      }
      if (item == chooseLevelCommand) {
         inCampaign = false;
         levelStartPending = false;
         if (levelPickMenu == null) {
            levelPickMenu = GameCanvasBase.createMenu();
            // Each label's tag is its level number, 0 to 11, which the levelPickMenu branch below
            // passes to showMissionBriefing.
            for (int level = 0; level < 12; level++) {
               levelPickMenu.add(GameCanvasBase.createLabel(level, new StringBuffer("LEVEL ").append(level).toString()));
            }
            levelPickMenu.backCommand = mainBackKey;
         }
         setCurrentScreen(levelPickMenu);
         return;
      }
      if (screen == levelPickMenu) {
         // The list's own back command is ignored here, so it must be handled before this method
         // is reached.
         if (item == levelPickMenu.backCommand) {
            return;
         }
         // fromLevelPickList routes the later back and next steps to this list again.
         fromLevelPickList = true;
         showMissionBriefing(item.tag);
         pendingLevel = item.tag;
         return;
      }
      if (item == retryYes) {
         showMissionBriefing(GameState.stage);
         return;
      }
      if (item == optionsCommand) {
         // The controls are resynced from the stored settings before showing, which also clears
         // optionsChanged.
         refreshOptions();
         setCurrentScreen(optionsMenu);
         return;
      }
      if (item == soundToggle) {
         GameCanvasBase.updateFlag(0, item.selectedIndex);
         optionsChanged = true;
         return;
      }
      if (item == vibrateToggle) {
         GameCanvasBase.updateFlag(1, item.selectedIndex);
         optionsChanged = true;
         return;
      }
      // This branch has no return, but the checks that follow cannot match the same item, so it
      // ends at the return inside the later help block.
      if (item == difficultySelector) {
         GameCanvasBase.updateFlag(3, item.selectedIndex);
         optionsChanged = true;
      }
      if (item == languageChoice) {
         // A language change takes effect at once but is saved only when leaving options, through
         // optionsChanged.
         GameCanvasBase.langSelected = (byte) languageChoice.selectedIndex;
         reloadStrings();
         GameCanvasBase.flushFrame();
         optionsChanged = true;
         return;
      }
      if (item == resetGameCommand) {
         setCurrentScreen(buildBackScreen(resetGameYes, optionsMenu, GameCanvasBase.texts[85]));
         return;
      }
      if (item == resetGameYes) {
         // Like confirmYes, this wipes progress and the tutorial offer, saves, and rebuilds the
         // main menu so that Play replaces Continue.
         resetProgress();
         offerTutorial = false;
         saveRecord(0);
         GameCanvasBase.mainScreen = buildMainMenu();
         setCurrentScreen(GameCanvasBase.mainScreen);
         return;
      }
      if (item == optionsBack) {
         if (optionsChanged) {
            saveRecord(0);
         }
         // screenMode 0 means the options were opened from the main menu; any other mode returns
         // to the in-game menu.
         if (GameState.screenMode == 0) {
            setCurrentScreen(GameCanvasBase.mainScreen);
            return;
         }
         setCurrentScreen(GameCanvasBase.menuScreen);
         return;
      }
      if (item == helpCommand) {
         setCurrentScreen(buildHelpMenu(mainBackKey));
         return;
      }
      // controlsHelpCommand and touchControls skip every check below and both end at the controls text.
      if (item != controlsHelpCommand && item != touchControls) {
         if (item == hudHelpCommand) {
            setCurrentScreen(buildHudHelp(helpBack));
            return;
         }
         if (item == skillHelp) {
            setCurrentScreen(buildSkillsHelp(helpBack, abilityIconIndices));
            return;
         }
         if (item == demoCommand) {
            introStep = 0;
            tutorialFromHelp = true;
            setCurrentScreen(buildTutorialScreen());
            return;
         }
         if (item == aboutCommand) {
            setCurrentScreen(createAboutScreen(mainBackKey));
            return;
         }
         if (item == achievementCommand) {
            statIndex = 0;
            setCurrentScreen(buildAchievementScreen());
            return;
         }
         if (item == exitGameCommand) {
            setCurrentScreen(createQuitScreen());
            return;
         }
         if (item == quitCommand) {
            // In demo mode, quitting first shows the purchase message, whose command is
            // exitCommand.
            if (GameCanvasBase.demoMode) {
               showLevelMessage(61, exitCommand);
               return;
            }
            MainCanvas.instance.menuMode = true;
            ToneSequencer.stopAll();
            return;
         }
         if (item == exitCommand) {
            Platform.clearTasks();
            return;
         }
         if (item == resumeCommand) {
            resumeGame();
            return;
         }
         if (item == retryCommand) {
            // In screenMode 3 the running stage is paused before the level restarts.
            if (GameState.screenMode == 3) {
               GameCanvasBase.gameStage.onPause();
            }
            startGame();
            return;
         }
         if (item == missionsCommand) {
            buildMissionsScreen();
            setCurrentScreen(missionsMenu);
            return;
         }
         if (item == gameOptionsCommand) {
            refreshOptions();
            setCurrentScreen(gameOptionsMenu);
            return;
         }
         if (item == gameHelpCommand) {
            setCurrentScreen(buildHelpMenu(menuBack));
            return;
         }
         if (item == exitConfirmCommand) {
            setCurrentScreen(buildExitConfirm());
            return;
         }
         if (item == exitConfirmYes) {
            // pendingCommand 4 makes onExitStage return to the main menu and keeps the loading
            // label visible.
            GameState.pendingCommand = 4;
            GameCanvasBase.endGame();
            return;
         }
         if (item == menuBack) {
            setCurrentScreen(GameCanvasBase.menuScreen);
            return;
         }
         if (item == gameUrlCommand) {
            // Text 22 is shown with the game link, and back returns to the main menu.
            createHelpScreen(GameCanvasBase.gameUrl, GameCanvasBase.texts[22], mainBackKey);
            setCurrentScreen(GameCanvasBase.helpScreen);
            return;
         }
         if (item == visitUrlCommand) {
            createHelpScreen(GameCanvasBase.partnerUrl, GameCanvasBase.texts[114], mainBackKey);
            setCurrentScreen(GameCanvasBase.helpScreen);
            return;
         }
         if (item == GameCanvasBase.defaultStyle) {
            // Opens whatever link text GameCanvasBase.tempText holds at that moment.
            openUrl(GameCanvasBase.tempText);
            return;
         }
         return;
      }
      setCurrentScreen(buildControlsText(helpBack));
   }

   public static void applyDifficulty() {
      // Setting 3 selects a row: 1 gives 15/120/90, 2 gives 10/100/100, and any other value,
      // including 0, gives 40/150/60.
      switch (GameCanvasBase.getFlag(3)) {
         case 1:
            difficultyA = 15;
            damagePercent = 120;
            reloadPercent = 90;
            return;
         case 2:
            difficultyA = 10;
            damagePercent = 100;
            reloadPercent = 100;
            return;
         default:
            difficultyA = 40;
            damagePercent = 150;
            reloadPercent = 60;
            return;
      }
   }

   // returns the index of the first item that no longer fits on the page
   private static int measureList(PagedTextView screen, int start) {
      if (screen == null) {
         return 0;
      }
      int index = start;
      int size = screen.items.size();
      int height;
      UiElement item;
      // Heights plus offsetY are added until the sum exceeds the page height, and then the last
      // item is taken back. With a 100-pixel page and four 40-pixel items, it returns index 2 with
      // a height of 80.
      for (height = 0; index < size && height <= screen.height; height += item.getHeight() + item.offsetY, index++) {
         item = (UiElement) screen.items.elementAt(index);
      }
      // An empty list, or one that fits completely, keeps the full sum and returns the index after
      // the last item.
      if (height > screen.height && index > 0 && size > 0) {
         index--;
         UiElement last = (UiElement) screen.items.elementAt(index);
         height -= last.getHeight() + last.offsetY;
      }
      measuredHeight = height;
      // clipHeight is overwritten with the measured height, which paintTextFrame uses to size its
      // frame.
      screen.clipHeight = measuredHeight;
      return index;
   }

   public final void setCurrentScreen(PagedTextView screen) {
      // Each screen change resets text scrolling and remeasures the page before the base class
      // switches screens.
      TextScroller.scrollOffset = 0;
      if (screen != null) {
         measureList(screen, 0);
         screen.updateFocus();
      }
      super.setCurrentScreen(screen);
   }

   private void refreshOptions() {
      soundToggle.setSelectedIndex(GameCanvasBase.getFlag(0));
      difficultySelector.setSelectedIndex(GameCanvasBase.getFlag(3));
      if (languageChoice != null) {
         languageChoice.setSelectedIndex(GameCanvasBase.langSelected);
      }
      optionsChanged = false;
   }

   /**
    * Shows the briefing for a level index, which selects the background, sky colours and
    * page texts. It starts at the current missionPage, which is reset to 0 when a briefing is
    * left. stage is set last, and paintBriefing reads it.
    */
   private void showMissionBriefing(int level) {
      if (briefingScreen == null) {
         briefingScreen = new PagedTextView(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
         briefingScreen.styleFlags = 8;
         briefingScreen.alignment = 20;
         missionLeftKey = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
      } else {
         briefingScreen.items.removeAllElements();
      }
      // The background image is reloaded only when the level uses a different id from the one
      // already held.
      if (currentBackgroundId != backgroundIds[level]) {
         currentBackgroundId = backgroundIds[level];
         currentBackground = null;
         currentBackground = loadBackground(currentBackgroundId);
      }
      GameState.skyColor = GameState.fogColor = GameState.skyColors[level];
      GameState.groundColor = GameState.groundColors[level];
      TextScroller.clear();
      // The page shown is missionPage of this level, so missionPage must already be 0 or a valid
      // page for it.
      TextScroller.setTextArea(missionTexts[missionTextIds[level][missionPage]], GameCanvasBase.screenWidth - 36, 1, ScreenConstants.halfScreen);
      // With a level start pending, back goes to the main screen; in every other case it uses
      // campaignBack.
      if (levelStartPending) {
         briefingScreen.backCommand = backKey;
      } else if (!levelSelected && (!inCampaign || GameState.upgradePoints <= 0)) {
         briefingScreen.backCommand = campaignBack;
      } else {
         briefingScreen.backCommand = campaignBack;
      }
      briefingScreen.leftSoftKey = missionLeftKey;
      GameState.stage = level;
      setCurrentScreen(briefingScreen);
   }

   private void startLevel() {
      // The title is a fixed prefix followed by pendingLevel + 1. It must be set before startGame,
      // because paintLoading draws levelTitle while the level loads.
      levelTitle = new StringBuffer("\u5173\u5361 ").append(pendingLevel + 1).toString();
      startGame();
   }

   public final void paintItem(PagedTextView screen, UiElement item, int y) {
      Painter g = Platform.getPainter();
      // An item counts as selected only on screens with flag 0x20 and only while it holds the
      // focus.
      boolean selected = (screen.styleFlags & 0x20) != 0 && screen.focusedItem == item;
      if ((screen.styleFlags & 0x800) != 0) {
         // selected language entry blinks
         if (selected && (frameCounter & 4L) == 0L) {
            return;
         }
         item.draw(g, y);
         return;
      }
      item.draw(g, y);
   }

   public final void paintScrollArrows(boolean down, boolean up, boolean left, boolean right) {
      if (!down && !up && !left && !right) {
         return;
      }
      // Image 43 holds the up arrow in its top half and the down arrow in its bottom half. They
      // are drawn 15 pixels left and right of centre at the bottom edge, and left and right are
      // ignored.
      Image2 arrows = GameCanvasBase.images[43];
      int width = arrows.getWidth();
      int half = arrows.getHeight() / 2;
      int centerX = GameCanvasBase.screenWidth / 2;
      int y = GameCanvasBase.screenHeight - half - 1;
      if (up) {
         Platform.getPainter().drawRegion(arrows, 0, 0, width, half, 0, centerX - 15, y, 24);
      }
      if (down) {
         Platform.getPainter().drawRegion(arrows, 0, half, width, half, 0, centerX + 15, y, 20);
      }
   }

   private static void paintBackground(Painter g, PagedTextView screen) {
      // The screen is cleared to black and the header drawn. Without a header, the level
      // background is painted instead.
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      if (headerImage != null) {
         g.drawImage(headerImage, GameCanvasBase.screenWidth >> 1, 0, 17);
         // The title icon is drawn only when a footer exists and the screen lacks flag 0x80.
         if (footerImage != null && (screen.styleFlags & 0x80) == 0) {
            g.drawImage(MainCanvas.instance.iconImage, GameCanvasBase.screenWidth >> 1, 10, 17);
            return;
         }
      } else {
         paintLevelBackground(g);
      }
   }

   public final void paintPaused() {
      Painter g = Platform.getPainter();
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      paintBackground(g, GameCanvasBase.currentScreen);
      Dialogs.drawString(g, 2, "\u6682\u505c\u4e2d", GameCanvasBase.screenWidth / 2, 95, 17);
      // Draws frame 2 of the five-frame strip in image 1 at the bottom-right corner.
      Drawing.drawFrame(GameCanvasBase.images[1], GameCanvasBase.screenWidth - 0 - GameCanvasBase.getImageWidth(1) / 5, GameCanvasBase.screenHeight - 0 - GameCanvasBase.getImageHeight(1), 5, 1, 2, 0);
   }

   public final void paintScreen(PagedTextView screen) {
      if (screen == null) {
         return;
      }
      // The counter advances once per painted screen, which sets the pace of every blink in this
      // class.
      frameCounter += 1L;
      Painter g = Platform.getPainter();
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      paintBackground(g, screen);
      // The frame is drawn before the screen-specific layer and the items, so it sits behind the
      // text.
      if ((screen.styleFlags & 0x200) != 0) {
         paintTextFrame(g, screen, GameCanvasBase.images[5]);
      }
      if (screen == statsMenu) {
         paintAchievement(g);
      }
      if (screen == resultsScreen) {
         paintResults(g);
      }
      if (screen == upgradeMenu) {
         paintUpgrade(g);
      }
      if (screen == briefingScreen) {
         paintBriefing(g);
      }
      if (screen == levelGridMenu) {
         paintLevelSelect(g);
      }
      if (screen == hudHelpMenu) {
         paintHudHelp(g);
      }
      if (screen == endingScreen) {
         paintEnding(g);
      }
      if (screen == tutorialScreen) {
         paintTutorial(g);
      }
      if (screen == difficultyMenu) {
         paintDifficultyText(g);
      }
      // The base class draws the items last, on top of everything painted here.
      super.paintScreen(screen);
   }

   private static void paintTextFrame(Painter g, PagedTextView screen, Image2 frame) {
      // The geometry comes from the current screen while the alignment comes from the argument.
      // Bit 1 of alignment means originX is a centre, so the frame starts half a width to the
      // left.
      int width = GameCanvasBase.currentScreen.width;
      int x = GameCanvasBase.currentScreen.originX;
      if ((screen.alignment & 1) != 0) {
         x -= width >> 1;
      }
      // The frame sits 5 pixels below the origin and is 10 pixels taller than the height
      // measureList stored in clipHeight.
      TextScroller.drawFrame(g, x, GameCanvasBase.currentScreen.originY + 5, width, GameCanvasBase.currentScreen.clipHeight + 10, frame);
   }

   /**
    * The upper half gets skyColor and the lower half groundColor, with the preview centred over
    * both.
    */
   private static void paintLevelBackground(Painter g) {
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.setColor(GameState.skyColor);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight >> 1);
      g.setColor(GameState.groundColor);
      g.fillRect(0, GameCanvasBase.screenHeight >> 1, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      if (currentBackground != null) {
         g.drawImage(currentBackground, GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight >> 1, 3);
      }
   }

   private static void paintDifficultyText(Painter g) {
      TextScroller.paint(g, 20, 90, GameCanvasBase.images[5]);
   }

   private void paintTutorial(Painter g) {
      // the highlighted HUD part blinks during the first half of every 10 frames
      int blink = frameCounter % 10L != 0L && frameCounter % 10L != 1L && frameCounter % 10L != 2L && frameCounter % 10L != 3L && frameCounter % 10L != 4L ? 0 : 1;
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.drawImage(currentBackground, GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 0 >> 1, 3);
      g.drawImage(statusImage12, GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 0, 33);
      int barLeft = GameCanvasBase.images[3].getWidth() + 0;
      int barRight = GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 0;
      g.setColor(33262);
      g.drawLine(barLeft, 0, barRight, 0);
      // hudBarWidth is the width of the top bar.
      g.fillRect(barLeft, 6, hudBarWidth, 3);
      g.setColor(0);
      g.fillRect(barLeft, 2, hudBarWidth, 4);
      g.setColor(16777215);
      // Page 3 blinks the health fill, page 1 the right bar, page 0 the left bar, page 4 the
      // counter, and page 2 the ability icon.
      if (introStep != 3 || blink != 0) {
         g.fillRect(barLeft, 2, hudBarWidth - 85, 4);
      }
      g.setColor(273746);
      g.drawLine(barLeft, 1, barRight, 1);
      g.drawLine(barLeft, 9, barRight, 9);
      g.setColor(0);
      int leftX = 0;
      g.fillRect(0, 31, 9, 118);
      int rightX = GameCanvasBase.screenWidth - 8 - 0;
      g.fillRect(rightX - 1, 31, 9, 118);
      for (int band = 0; band < Icons.rightBarColors.length; band++) {
         g.setColor(Icons.rightBarColors[band]);
         if (introStep != 1 || blink != 0) {
            g.fillRect(rightX, 39, 4, 110);
         }
         rightX += 4;
      }
      g.drawImage(GameCanvasBase.images[4], barRight, 0, 20);
      for (int band = 0; band < Icons.leftBarColors[2].length; band++) {
         g.setColor(Icons.leftBarColors[2][band]);
         if (introStep != 0 || blink != 0) {
            g.fillRect(leftX, 69, 4, 80);
         }
         leftX += 4;
      }
      g.drawImage(GameCanvasBase.images[3], 0, 0, 20);
      if (introStep != 4 || blink != 0) {
         GameState.renderIcon(g, barLeft);
         Dialogs.drawString(g, 0, "2/5", GameCanvasBase.images[3].getWidth() + 0 + 2 + 23, 10, 20);
      }
      if (introStep == 2) {
         if (blink != 0) {
            g.drawImage(GameCanvasBase.images[20], barRight - 31, 10, 20);
         }
      } else {
         // Images 20 to 24 are the ability icons for tutorialAbility 0 to 4.
         g.drawImage(GameCanvasBase.images[20 + tutorialAbility], barRight - 31, 10, 20);
      }
      g.setColor(16777215);
      g.drawRect(barRight - 31, 10, 29, 29);
      // Numbered callouts 1 to 5 point at the HUD parts on the explanation pages, before page 9.
      if (introStep < 9) {
         // numbered callouts pointing at the HUD parts
         g.setColor(16777215);
         g.drawLine(hudBarWidth - 85, 5, hudBarWidth - 85, 18);
         Dialogs.drawNumber(g, 1, 4, hudBarWidth - 85 - (Platform.getTextWidth(1, "4") >> 1), 20, 20);
         g.drawLine(GameCanvasBase.screenWidth - 3 + 0, GameCanvasBase.images[3].getHeight() >> 1, GameCanvasBase.screenWidth - 3 - 0 - 32, GameCanvasBase.images[3].getHeight() >> 1);
         Dialogs.drawNumber(g, 1, 2, GameCanvasBase.screenWidth - 3 - 0 - 32 - 12, (GameCanvasBase.images[3].getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 20);
         g.drawLine(3, GameCanvasBase.images[3].getHeight() >> 1, 35, GameCanvasBase.images[3].getHeight() >> 1);
         Dialogs.drawNumber(g, 1, 1, 40, (GameCanvasBase.images[3].getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 20);
         g.drawLine(GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() - 4, GameCanvasBase.images[40].getHeight() + 8, GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() + 11,
               GameCanvasBase.images[40].getHeight() + 8);
         Dialogs.drawNumber(g, 1, 5, GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() + 11 + 5, GameCanvasBase.images[40].getHeight() + 8 - (Platform.getFontHeight(1) >> 1), 20);
         g.drawLine(GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27, 39, GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27 - 32, 39);
         Dialogs.drawNumber(g, 1, 3, GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27 - 32 - 12, 39 - (Platform.getFontHeight(1) >> 1), 20);
      }
      // Interactive pages show the prompt while waiting, hidden one frame in four by introFrame,
      // and the text at index 22 while an animation runs. They then draw the demo effects and the
      // player at the bottom centre.
      if (introStep >= 9 && introStep % 2 == 0) {
         if (introTimer == 1) {
            if ((introFrame & 3) != 0) {
               Dialogs.drawString(g, 1, helpPageTexts[introTextIndex], GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight >> 1, 33);
            }
         } else {
            Dialogs.drawString(g, 1, helpPageTexts[22], 10, GameCanvasBase.screenHeight - 10, 36);
         }
         paintTutorialEffects(g);
         g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
         playerAnim.draw(GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 35 - 0);
         return;
      }
      // Explanation pages draw their text with scroll arrows, then the first frame of image 1 at
      // the bottom-left corner.
      TextScroller.paint(g, 25, 140, GameCanvasBase.images[5]);
      if (TextScroller.needsScroll) {
         if (TextScroller.scrollOffset != 0) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(false, true, false, false);
         }
         if (!TextScroller.atBottom) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(true, false, false, false);
         }
      }
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      Drawing.drawFrame(GameCanvasBase.images[1], 0, GameCanvasBase.screenHeight - 0 - GameCanvasBase.getImageHeight(1), 5, 1, 1, 0);
   }

   private static void paintTutorialEffects(Painter g) {
      switch (introStep) {
         case 10:
            g.drawImage(statusImage13, GameCanvasBase.screenWidth >> 1, 35, 17);
            if (introTimer < 0) {
               discAnim.draw(0, 0);
               discAnim.advance();
               // The disc closes a quarter of its remaining distance to y 45 each frame. From y
               // 285 it moves to 225 and then to 180.
               int remaining = discAnim.offsetY - 45;
               discAnim.offsetY -= remaining / 4;
               return;
            }
            break;
         case 14:
            if (introTimer < 0) {
               // The effect steps along the line from the left launch point to the player in
               // sixths. phase runs from 5 down to 1 as the timer counts up. On a 240 by 320
               // screen the line runs from (90, 210) to (120, 285), and phase 5 draws near (115,
               // 270).
               int startX = (GameCanvasBase.screenWidth >> 1) - 30;
               int startY = GameCanvasBase.screenHeight - 110 - 0;
               int endX = GameCanvasBase.screenWidth >> 1;
               int endY = GameCanvasBase.screenHeight - 35 - 0;
               int stepX = (endX - startX) / 6;
               int stepY = (endY - startY) / 6;
               int phase = -introTimer;
               int x = startX + phase * stepX;
               int y = startY + phase * stepY;
               Unit.drawFade(g, x, y, x + stepX, y + stepY, phase, phase + 1);
               return;
            }
            break;
         case 16:
            if (introTimer < 0) {
               int phase = -introTimer;
               int step = GameCanvasBase.screenWidth / 15;
               // robotAnim starts two steps off the right edge, with each step being screenWidth/15.
               // Phases 29 to 17 move it left, 16 to 12 move it right, and 11 to 1 move it left
               // again; the sequence changes at 19 and 14.
               if (phase >= 17) {
                  robotAnim.offsetX -= step;
                  if (phase == 19) {
                     robotAnim.startSequence(1);
                     robotAnim.advance();
                  }
               } else if (phase >= 12) {
                  robotAnim.offsetX += step;
                  if (phase == 14) {
                     robotAnim.startSequence(2);
                     robotAnim.advance();
                  }
               } else {
                  robotAnim.offsetX -= step;
               }
               robotAnim.draw(0, 0);
               robotAnim.advance();
               return;
            }
            break;
         case 18:
            // All three animations play for the 25-tick countdown set by page 18: animD at the
            // player, animE near the top and animF at the left launch point.
            g.drawImage(statusImage13, GameCanvasBase.screenWidth >> 1, 35, 17);
            if (introTimer < 0) {
               animD.draw(GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 35 - 0);
               animD.advance();
               animE.draw(GameCanvasBase.screenWidth >> 1, 45);
               animE.advance();
               animF.draw((GameCanvasBase.screenWidth >> 1) - 30, GameCanvasBase.screenHeight - 0 - 110);
               animF.advance();
            }
            break;
         default:
            break;
      }
   }

   private static void paintHudHelp(Painter g) {
      int barLeft = GameCanvasBase.images[3].getWidth() + 0;
      int barRight = GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 0;
      // A still copy of the HUD with the same five numbered callouts as the tutorial's explanation
      // pages, matching the legend built by buildHudHelp.
      GameState.renderHealthBar(110, 80, hudBarWidth - 85, g);
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      GameState.renderIcon(g, barLeft);
      Dialogs.drawString(g, 0, "2/5", GameCanvasBase.images[3].getWidth() + 0 + 2 + 23, 5, 20);
      g.drawImage(GameCanvasBase.images[20], barRight - 31, 10, 20);
      g.setColor(16777215);
      g.drawRect(barRight - 31, 10, 29, 29);
      g.setColor(16777215);
      g.drawLine(3, GameCanvasBase.images[3].getHeight() >> 1, 35, GameCanvasBase.images[3].getHeight() >> 1);
      Dialogs.drawNumber(g, 1, 1, 40, (GameCanvasBase.images[3].getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 20);
      g.drawLine(GameCanvasBase.screenWidth - 3 + 0, GameCanvasBase.images[3].getHeight() >> 1, GameCanvasBase.screenWidth - 3 - 0 - 32, GameCanvasBase.images[3].getHeight() >> 1);
      Dialogs.drawNumber(g, 1, 2, GameCanvasBase.screenWidth - 3 - 0 - 32 - 12, (GameCanvasBase.images[3].getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 20);
      g.drawLine(GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27, 39, GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27 - 32, 39);
      Dialogs.drawNumber(g, 1, 3, GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - 27 - 32 - 12, 39 - (Platform.getFontHeight(1) >> 1), 20);
      g.drawLine(hudBarWidth - 85, 5, hudBarWidth - 85, 18);
      Dialogs.drawNumber(g, 1, 4, hudBarWidth - 85 - (Platform.getTextWidth(1, "4") >> 1), 20, 20);
      g.drawLine(GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() - 4, GameCanvasBase.images[40].getHeight() + 8, GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() + 11, GameCanvasBase.images[40].getHeight() + 8);
      Dialogs.drawNumber(g, 1, 5, GameCanvasBase.images[3].getWidth() + GameCanvasBase.images[40].getWidth() + 11 + 5, GameCanvasBase.images[40].getHeight() + 8 - (Platform.getFontHeight(1) >> 1), 20);
   }

   /**
    * Title and page must line up: missionTitleIds[stage] needs at least as many entries as
    * missionTextIds[stage].
    */
   private void paintBriefing(Painter g) {
      paintLevelBackground(g);
      int centerX = GameCanvasBase.screenWidth >> 1;
      if (missionTitleIds != null) {
         // The title follows missionPage, so it changes together with the page text.
         Dialogs.drawString(g, 2, missionTexts[missionTitleIds[GameState.stage][missionPage]], centerX, 26, 17);
      }
      TextScroller.paint(g, 18, 65, frameImage);
      if (TextScroller.needsScroll) {
         if (TextScroller.scrollOffset != 0) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(false, true, false, false);
         }
         if (!TextScroller.atBottom) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(true, false, false, false);
         }
      }
   }

   private void paintResults(Painter g) {
      int centerX = GameCanvasBase.screenWidth >> 1;
      paintLevelBackground(g);
      // A header panel is drawn first. Rows follow from listScroll while each fits above listTop +
      // listSpace, and paintResultRow returns the y for the next row.
      TextScroller.paintInRect(g, centerX - 112, 2, 224, 47, getImageCell(5));
      Dialogs.drawString(g, 2, GameCanvasBase.texts[117], centerX, 25 - (Platform.getFontHeight(2) >> 1), 17);
      int row = listScroll;
      int y;
      for (y = listTop; row < listRowHeights.length && y + listRowHeights[row] < listTop + listSpace; y = paintResultRow(g, listRowIds[row++], y)) {}
      // The extra panel for a player-level increase is drawn just below the last visible row.
      if (nextLevelReady) {
         TextScroller.paintInRect(g, centerX - 112, y + 2, 224, 34, getImageCell(5));
         Dialogs.drawString(g, 0, GameCanvasBase.texts[87], centerX, y + 12 - (Platform.getFontHeight(2) >> 1) + 5, 17);
      }
      if (listScroll != 0) {
         GameCanvasBase.images[43].getHeight();
         paintScrollArrows(false, true, false, false);
      }
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      // The down arrow shows until listScroll reaches listMaxIndex.
      if (listScroll != listMaxIndex) {
         GameCanvasBase.images[43].getHeight();
         paintScrollArrows(true, false, false, false);
      }
   }

   private static int paintResultRow(Painter g, int rowId, int rowTop) {
      int centerX = GameCanvasBase.screenWidth >> 1;
      // Every row uses the same three columns: the label at the left edge of the 224-pixel panel,
      // the XP gained left of centre, and the value or tick frame right of centre. Each row takes
      // 47 pixels plus a 2-pixel gap.
      int labelX = centerX - 112 + 10;
      int xpX = centerX - 56 - 10 - 5;
      int valueX = centerX + 56 + 5;
      switch (rowId) {
         case 0:
            TextScroller.paintInRect(g, centerX - 112, rowTop, 224, 47, getImageCell(5));
            Dialogs.drawString(g, 1, GameCanvasBase.texts[89], labelX, rowTop + 23 - Platform.getFontHeight(1) - 2, 20);
            Dialogs.drawString(g, 1, new StringBuffer("+").append(GameState.killXp).append(" ").append(GameCanvasBase.texts[99]).toString(), xpX,
                  rowTop + 23 + (Platform.getFontHeight(1) >> 1) - 2, 20);
            // Shows the kills from this level out of the level's maximum.
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(GameState.levelKills)).append("/").append(GameState.maxEnemiesKilled).toString(), valueX, rowTop + 23,
                  20);
            rowTop += 49;
            break;
         case 1:
            TextScroller.paintInRect(g, centerX - 112, rowTop, 224, 47, getImageCell(5));
            Dialogs.drawString(g, 1, GameCanvasBase.texts[90], labelX, rowTop + 23 - Platform.getFontHeight(1) - 2, 20);
            Dialogs.drawString(g, 1, new StringBuffer("+").append(GameState.fragmentXp).append(" ").append(GameCanvasBase.texts[99]).toString(), xpX,
                  rowTop + 23 + (Platform.getFontHeight(1) >> 1) - 2, 20);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(GameState.levelFragments)).append("/").append(GameState.maxDataCollected).toString(), valueX, rowTop + 23, 20);
            rowTop += 49;
            break;
         case 2:
            TextScroller.paintInRect(g, centerX - 112, rowTop, 224, 47, getImageCell(5));
            Dialogs.drawString(g, 1, GameCanvasBase.texts[102], labelX, rowTop + 23 - Platform.getFontHeight(1) - 2, 20);
            // This writes into GameState while painting. Mission XP is zeroed when the mission
            // failed or playerLevel is already 14 or more, and the total row reads those values.
            if (!GameState.mainMissionDone) {
               GameState.mainMissionXp = 0;
            }
            if (GameState.mainMissionDone) {
               if (GameState.playerLevel >= 14) {
                  GameState.mainMissionXp = 0;
               }
               // Frame 1 of image 1 marks a completed mission and frame 0 a failed one.
               Drawing.drawFrame(GameCanvasBase.images[1], valueX, rowTop + 23 - 2, 5, 1, 1, 0);
            } else {
               Drawing.drawFrame(GameCanvasBase.images[1], valueX, rowTop + 23 - 2, 5, 1, 0, 0);
            }
            Dialogs.drawString(g, 1, new StringBuffer("+").append(GameState.mainMissionXp).append(" ").append(GameCanvasBase.texts[99]).toString(), xpX,
                  rowTop + 23 + (Platform.getFontHeight(1) >> 1) - 2, 20);
            rowTop += 49;
            break;
         case 3:
            TextScroller.paintInRect(g, centerX - 112, rowTop, 224, 47, getImageCell(5));
            Dialogs.drawString(g, 1, GameCanvasBase.texts[91], labelX, rowTop + 23 - Platform.getFontHeight(1) - 2, 20);
            if (!GameState.sideMissionDone) {
               GameState.sideMissionXp = 0;
            }
            if (GameState.sideMissionDone) {
               if (GameState.playerLevel >= 14) {
                  GameState.sideMissionXp = 0;
               }
               Drawing.drawFrame(GameCanvasBase.images[1], valueX, rowTop + 23 - 2, 5, 1, 1, 0);
            } else {
               Drawing.drawFrame(GameCanvasBase.images[1], valueX, rowTop + 23 - 2, 5, 1, 0, 0);
            }
            Dialogs.drawString(g, 1, new StringBuffer("+").append(GameState.sideMissionXp).append(" ").append(GameCanvasBase.texts[99]).toString(), xpX,
                  rowTop + 23 + (Platform.getFontHeight(1) >> 1) - 2, 20);
            rowTop += 49;
            break;
         case 4: {
            TextScroller.paintInRect(g, centerX - 112, rowTop, 224, 47, getImageCell(5));
            Dialogs.drawString(g, 1, GameCanvasBase.texts[92], labelX, rowTop + 23 - Platform.getFontHeight(1) - 2 - 1, 20);
            // Main-mission XP counts in the total whenever playerLevel is below 14, but
            // side-mission XP also needs the side mission done.
            short mainXp = 0;
            if (GameState.playerLevel < 14) {
               mainXp = GameState.mainMissionXp;
            }
            short sideXp = 0;
            if (GameState.sideMissionDone && GameState.playerLevel < 14) {
               sideXp = GameState.sideMissionXp;
            }
            // For example, kill XP 30, fragment XP 20, main 50 and side 25 at playerLevel 10 gives
            // 125; at 14 only 50 is shown.
            int total = GameState.fragmentXp + GameState.killXp + mainXp + sideXp;
            System.out.println(total);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(total)).append(" ").append(GameCanvasBase.texts[99]).toString(), centerX + 15,
                  rowTop + 23 + (Platform.getFontHeight(1) >> 1) - 2, 20);
            rowTop += 49;
            break;
         }
         default:
            break;
      }
      return rowTop;
   }

   private void paintUpgrade(Painter g) {
      int centerX = GameCanvasBase.screenWidth >> 1;
      int textX = (GameCanvasBase.screenWidth >> 1) - 110 + 12;
      int pipX = centerX - 68;
      paintLevelBackground(g);
      TextScroller.paintInRect(g, centerX - 110, 2, 220, 31, getImageCell(5));
      Dialogs.drawString(g, 2, GameCanvasBase.texts[86], centerX, 17 - (Platform.getFontHeight(2) >> 1) - 1, 17);
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      TextScroller.paintInRect(g, centerX - 110, 35, 220, 31, getImageCell(5));
      // Shows the player level on the left and the unspent points on the right of the second
      // panel.
      Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(GameCanvasBase.texts[93])).append(" ").append(GameState.playerLevel).toString(), textX,
            50 + (Platform.getFontHeight(1) >> 1) + 1, 36);
      Dialogs.drawString(g, 2, new StringBuffer("+ ").append(GameState.upgradePoints).toString(), centerX + 55 - Platform.getTextWidth(2, "+"), 50 + (Platform.getFontHeight(2) >> 1), 36);
      int rowY = upgradeTop;
      upgradeRow = upgradeScroll;
      // Rows are drawn from upgradeScroll while they fit above the description panel; upgradeRow
      // is left pointing past the last drawn row.
      while (rowY + selectedUpgradeRowImage.getHeight() < upgradeSpace + upgradeTop) {
         if (upgradeRow == upgradeSelected) {
            g.drawImage(selectedUpgradeRowImage, centerX - 1, rowY, 17);
         } else {
            g.drawImage(upgradeRowImage, centerX - 1, rowY, 17);
         }
         if (!cannotAfford || upgradeRow != upgradeSelected) {
            byte owned = GameState.abilityLevels[upgradeRow];
            byte planned = upgradeLevels[upgradeRow];
            int offset = 0;
            int lastPip = -1;
            // Every row shows four pips. Owned levels use frame 0 and planned but uncommitted
            // levels frame 3. The next level uses frame 1 or 2, depending on whether playerLevel
            // reaches its price, and blinks with frame 3 on the selected row. Any empty slots left
            // use frame 2.
            for (int pip = 0; pip <= owned; pip++) {
               Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 0, 0);
               offset += (upgradePips.getWidth() >> 2) + 3;
               lastPip = pip;
            }
            // Example: owned 0 and planned 1 with enough level give frame 0, frame 3, frame 1 and
            // frame 2.
            for (int pip = owned; pip < planned; pip++) {
               Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 3, 0);
               offset += (upgradePips.getWidth() >> 2) + 3;
               lastPip++;
            }
            if (lastPip < 3) {
               int next;
               if ((next = upgradeLevels[upgradeSelected] + 1) > 3) {
                  next = 3;
               }
               byte required = GameState.upgradeCosts[next];
               if (GameState.playerLevel >= required) {
                  if (frameCounter % 12L != 0L && frameCounter % 12L != 1L && frameCounter % 12L != 2L && frameCounter % 12L != 3L && frameCounter % 12L != 4L
                        || upgradeRow != upgradeSelected) {
                     if (GameState.playerLevel < GameState.upgradeCosts[planned + 1]) {
                        Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 2, 0);
                     } else {
                        Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 1, 0);
                     }
                  } else {
                     Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 3, 0);
                  }
                  offset += (upgradePips.getWidth() >> 2) + 3;
                  if (lastPip != 3) {
                     lastPip++;
                  }
               } else if (GameState.playerLevel >= GameState.upgradeCosts[planned + 1]) {
                  Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 1, 0);
                  offset += (upgradePips.getWidth() >> 2) + 3;
                  if (lastPip != 3) {
                     lastPip++;
                  }
               }
            }
            if (lastPip < 3) {
               for (int pip = lastPip; pip < 3; pip++) {
                  Drawing.drawFrame(upgradePips, pipX + offset, rowY + (upgradePips.getHeight() >> 1) + 6, 4, 1, 2, 0);
                  offset += (upgradePips.getWidth() >> 2) + 3;
               }
            }
         } else {
            // When the price is out of reach, the selected row shows a level label, the required
            // level and text 94 in place of its pips.
            Dialogs.drawString(g, 0, new StringBuffer(String.valueOf(GameCanvasBase.texts[93])).append(" ").toString(), centerX - 1 - (selectedUpgradeRowImage.getWidth() >> 2),
                  rowY + selectedUpgradeRowImage.getHeight() + 1 - (Platform.getFontHeight(0) >> 1), 36);
            Dialogs.drawNumber(g, 0, upgradeCost,
                  centerX - 1 - (selectedUpgradeRowImage.getWidth() >> 2)
                  + Platform.getTextWidth(0, new StringBuffer(String.valueOf(GameCanvasBase.texts[93])).append(" ").toString()) + 25,
                  rowY + selectedUpgradeRowImage.getHeight() + 1 - (Platform.getFontHeight(0) >> 1), 36);
            Dialogs.drawString(g, 0, new StringBuffer(" ").append(GameCanvasBase.texts[94]).toString(),
                  centerX + 10 - 1 - (selectedUpgradeRowImage.getWidth() >> 2)
                  + Platform.getTextWidth(0, new StringBuffer(String.valueOf(GameCanvasBase.texts[93])).append(" ").toString())
                  + Platform.getTextWidth(0, Integer.toString(upgradeCost)) + 15, rowY + selectedUpgradeRowImage.getHeight() + 1 - (Platform.getFontHeight(0) >> 1), 36);
         }
         // Selected rows use icon 20 + row, the same icons as the tutorial, and other rows use
         // icon 6 + row.
         if (upgradeRow == upgradeSelected) {
            g.drawImage(GameCanvasBase.images[20 + upgradeRow], centerX - (selectedUpgradeRowImage.getWidth() >> 1) + 3, rowY + 3, 20);
         } else {
            g.drawImage(GameCanvasBase.images[6 + upgradeRow], centerX - (selectedUpgradeRowImage.getWidth() >> 1) + 3, rowY + 3, 20);
         }
         rowY += selectedUpgradeRowImage.getHeight() + 2;
         upgradeRow++;
         if (upgradeRow >= 6) {
            upgradeRow = 6;
         }
      }
      // The 112-pixel description panel matches the space buildUpgradeMenu reserved below the
      // rows.
      TextScroller.paintInRect(g, centerX - 110, rowY, 220, 112, getImageCell(5));
      Dialogs.drawString(g, 1, weaponNames[upgradeSelected], textX, rowY + 8, 20);
      TextScroller.paintLinesAt(g, textX, rowY + 28);
      // The arrows hint at more abilities above or below the cursor, not at scrolling of the
      // description.
      if (upgradeSelected != 0) {
         GameCanvasBase.images[43].getHeight();
         paintScrollArrows(false, true, false, false);
      }
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      if (upgradeSelected != 6) {
         GameCanvasBase.images[43].getHeight();
         paintScrollArrows(true, false, false, false);
      }
   }

   private void paintAchievement(Painter g) {
      int iconY = 60 + 2 * Platform.getFontHeight(4) + 10;
      int arrowY = iconY + (achievementPlaceholder.getHeight() >> 1) - (achievementArrows.getHeight() >> 1);
      int centerX = GameCanvasBase.screenWidth >> 1;
      int textY = iconY + achievementPlaceholder.getHeight() + 10 + 10;
      TextScroller.paintInRect(g, centerX - 110, 15, 220, 31, getImageCell(5));
      Dialogs.drawString(g, 2, GameCanvasBase.texts[28], centerX, 30 - (Platform.getFontHeight(2) >> 1) - 1, 17);
      // Each achievement shows its icon once it is complete and otherwise a placeholder with the
      // percentage. Case 6 instead checks whether currentLevel has reached 4, and cases 8 to 10
      // show 0% while currentLevel is 0.
      switch (statIndex) {
         case 0:
            if (statPercent == 100) {
               g.drawImage(achievementIcon0, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 1:
            if (statPercent == 100) {
               g.drawImage(achievementIcon1, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 2:
            if (statPercent == 100) {
               g.drawImage(achievementIcon2, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 3:
            if (statPercent == 100) {
               g.drawImage(achievementIcon3, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 4:
            if (statPercent == 100) {
               g.drawImage(achievementIcon4, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 5:
            if (statPercent == 100) {
               g.drawImage(achievementIcon5, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 6:
            if (currentLevel >= 4) {
               g.drawImage(achievementIcon6, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            break;
         case 7:
            if (statPercent == 100) {
               g.drawImage(achievementIcon7, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 8:
            if (statPercent == 100) {
               g.drawImage(achievementIcon8, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            if (currentLevel > 0) {
               Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                     iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
               break;
            }
            Dialogs.drawString(g, 1, "0%", centerX - 8, iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 9:
            if (statPercent == 100) {
               g.drawImage(achievementIcon9, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            if (currentLevel > 0) {
               Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                     iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
               break;
            }
            Dialogs.drawString(g, 1, "0%", centerX - 8, iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 10:
            if (statPercent == 100) {
               g.drawImage(achievementIcon10, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            if (currentLevel > 0) {
               Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                     iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
               break;
            }
            Dialogs.drawString(g, 1, "0%", centerX - 8, iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 11:
            if (statPercent == 100) {
               g.drawImage(achievementIcon11, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 12:
            if (statPercent == 100) {
               g.drawImage(achievementIcon12, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         case 13:
            if (statPercent == 100) {
               g.drawImage(achievementIcon13, centerX, iconY, 17);
               break;
            }
            g.drawImage(achievementPlaceholder, centerX, iconY, 17);
            Dialogs.drawString(g, 1, new StringBuffer(String.valueOf(statPercent)).append("%").toString(), centerX - 8,
                  iconY + (achievementPlaceholder.getHeight() >> 1) - (Platform.getFontHeight(1) >> 1), 17);
            break;
         default:
            break;
      }
      // achievementArrows is a two-frame strip: frame 0 is the left arrow, shown when not on the first
      // entry, and frame 1 is the right arrow, shown when not on the last.
      if (statIndex != 0) {
         Drawing.drawFrame(achievementArrows, 12, arrowY, 2, 1, 0, 0);
      }
      if (statIndex != achievementTexts.length - 1) {
         int arrowX = GameCanvasBase.screenWidth - 12 - (achievementArrows.getWidth() >> 1);
         Drawing.drawFrame(achievementArrows, arrowX, arrowY, 2, 1, 1, 0);
      }
      TextScroller.paint(g, 25, textY, GameCanvasBase.images[5]);
      if (TextScroller.needsScroll) {
         if (TextScroller.scrollOffset != 0) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(false, true, false, false);
         }
         if (!TextScroller.atBottom) {
            GameCanvasBase.images[43].getHeight();
            paintScrollArrows(true, false, false, false);
         }
      }
   }

   private static void paintLevelSelect(Painter g) {
      int centerX = GameCanvasBase.screenWidth >> 1;
      TextScroller.paintInRect(g, centerX - 110, 15, 220, 31, getImageCell(5));
      Dialogs.drawString(g, 2, GameCanvasBase.texts[98], centerX, 30 - (Platform.getFontHeight(2) >> 1) - 1, 17);
      // Unlocked tiles up to min(currentLevel, 10) use frame 2 when selected and frame 1
      // otherwise, with the number level + 1. The wrap rule matches buildLevelSelect.
      int lastDrawn = 0;
      int rowY = gridTop;
      int x = 33;
      byte lastLevel = currentLevel > 10 ? 10 : currentLevel;
      for (int level = 0; level <= lastLevel; level++) {
         if (x + levelTiles.getWidth() / 3 > gridRight + 33) {
            x = 33;
            rowY += levelTiles.getHeight() + gridGap;
         }
         if (level == gridSelected) {
            Drawing.drawFrame(levelTiles, x, rowY, 3, 1, 2, 0);
         } else {
            Drawing.drawFrame(levelTiles, x, rowY, 3, 1, 1, 0);
         }
         int digits = Integer.toString(level + 1).length();
         // The level number is drawn near the right edge of the tile with as many digits as it
         // has, so level 10 shows two digits.
         Drawing.drawNumber(levelDigits, level + 1, digits, x + levelTiles.getWidth() / 3 - 9, rowY + (levelDigits.getHeight() >> 1) + 3, 0, false);
         x += 15 + levelTiles.getWidth() / 3;
         lastDrawn = level;
      }
      // remaining slots are drawn as locked
      for (int level = lastDrawn; level < 10; level++) {
         if (x + levelTiles.getWidth() / 3 > gridRight + 33) {
            x = 33;
            rowY += levelTiles.getHeight() + gridGap;
         }
         Drawing.drawFrame(levelTiles, x, rowY, 3, 1, 0, 0);
         x += 15 + levelTiles.getWidth() / 3;
      }
      TextScroller.paintInRect(g, centerX - 112, GameCanvasBase.screenHeight - 25 - 47, 224, 47, getImageCell(5));
      Dialogs.drawString(g, 1, GameCanvasBase.texts[91], centerX - 112 + 10, GameCanvasBase.screenHeight - 25 - 23 - 2, 36);
      // The bottom panel shows whether the selected level's side mission has been done.
      if (GameState.sideMissionsByLevel[gridSelected]) {
         Drawing.drawFrame(GameCanvasBase.images[1], centerX + 56 + 5, GameCanvasBase.screenHeight - 25 - 23 - 2, 5, 1, 1, 0);
         return;
      }
      Drawing.drawFrame(GameCanvasBase.images[1], centerX + 56 + 5, GameCanvasBase.screenHeight - 25 - 23 - 2, 5, 1, 0, 0);
   }

   private static void paintEnding(Painter g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.drawImage(endingImage, GameCanvasBase.screenWidth >> 1, 0, 17);
   }

   /**
    * STATE_GAME_INIT shows the level title, the tip once stage is 20 or 21, and 22 segments of
    * loaded chunks. STATE_UNLOADING shows 8 segments counted from stage 30. In it the label
    * stays only for a return to the menu.
    */
   public final void paintLoading(Painter g) {
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      boolean showLabel = true;
      if (GameCanvasBase.state == GameCanvasBase.STATE_GAME_INIT) {
         showLabel = false;
         paintLevelBackground(g);
         Dialogs.drawString(g, 2, levelTitle, GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight >> 3, 17);
         if (!TextScroller.isEmpty() && (GameCanvasBase.stage == 20 || GameCanvasBase.stage == 21)) {
            TextScroller.paint(g, GameCanvasBase.screenWidth / 6, GameCanvasBase.screenHeight / 3, GameCanvasBase.images[5]);
         }
         // The bar is 80% of the screen width and fills one segment per loading phase, out of 22.
         int barWidth = 80 * GameCanvasBase.screenWidth / 100;
         paintProgressBar(GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 6, barWidth, 4, TrackScene.loadPhase, 22, Icons.progressColors);
      } else if (GameCanvasBase.state == GameCanvasBase.STATE_UNLOADING) {
         paintLevelBackground(g);
         GameState.renderBackground(g);
         int barWidth = 80 * GameCanvasBase.screenWidth / 100;
         paintProgressBar(GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 6, barWidth, 4, GameCanvasBase.stage - 30, 8, Icons.progressColors);
         if (GameState.pendingCommand != 4) {
            showLabel = false;
         }
      }
      if (showLabel) {
         Dialogs.drawString(g, 4, GameCanvasBase.texts[14], GameCanvasBase.screenWidth >> 4, GameCanvasBase.screenHeight * 2 / 3, 20);
      }
   }

   public final void onPrepare() {
      // A random tip is placed in TextScroller for the loading screen, which paintLoading draws.
      int tip = Drawing.random(0, tipTexts.length - 1);
      TextScroller.setTextArea(tipTexts[tip], GameCanvasBase.screenWidth * 2 / 3, 1, GameCanvasBase.screenHeight * 2 / 3);
   }

   public final GameState createGameStage() {
      // A new TrackScene is created for each game and also stored in GameState.gameLoop.
      GameState.gameLoop = new TrackScene();
      return GameState.gameLoop;
   }

   public final void onEnterStage() {
      // pendingCommand 1 and 3 are the winning outcomes that onExitStage turns into results. Only
      // these change progress.
      if (GameState.pendingCommand == 1 || GameState.pendingCommand == 3) {
         if (inCampaign) {
            // Only a frontier run advances the campaign, so replays through the grid or the list
            // leave currentLevel alone.
            currentLevel++;
         }
         if (currentLevel > 10) {
            currentLevel = 11;
            allLevelsUnlocked = true;
            campaignMenu = buildCampaignMenu();
         }
         // Reaching level 1 ends the first-briefing route back to difficulty and rebuilds the main
         // menu so that Continue replaces Play.
         if (currentLevel == 1) {
            backToDifficulty = false;
            GameCanvasBase.mainScreen = buildMainMenu();
         }
         if (!GameState.levelAlreadyDone) {
            TrackScene.checkAchievement(GameState.stage);
         }
         // totalXp holds the total experience; levelForXp turns it into the player level used for
         // upgrade costs.
         GameState.totalXp = GameState.score;
         GameState.kills += GameState.levelKills;
         GameState.fragmentsCollected += GameState.levelFragments;
         // From level 14 no mission XP is added. Replays get half the main-mission XP, passed
         // through roundToTen.
         if (GameState.playerLevel < 14) {
            if (!inCampaign) {
               GameState.mainMissionXp /= 2;
               GameState.mainMissionXp = (short) TrackScene.roundToTen(GameState.mainMissionXp);
            }
            GameState.totalXp += GameState.mainMissionXp;
            // Example: XP that lifts playerLevel from 5 to 7 adds 2 to levelsGained, so 4 points
            // are added below, plus 1 more if level 14 is reached.
            if (GameState.playerLevel < TrackScene.levelForXp(GameState.totalXp)) {
               nextLevelReady = true;
               GameState.levelsGained += TrackScene.levelForXp(GameState.totalXp) - GameState.playerLevel;
               GameState.playerLevel = TrackScene.levelForXp(GameState.totalXp);
               if (GameState.playerLevel == 14) {
                  GameState.upgradePoints++;
               }
            }
         }
         GameState.upgradePoints += GameState.levelsGained * 2;
         // The progress is saved before onExitStage shows the results.
         saveRecord(0);
      }
   }

   public final void onExitStage() {
      if (GameState.pendingCommand == 1) {
         // The four-row results follow a normal win. In demo mode, finishing with currentLevel at
         // 2 or more shows the end-of-demo message instead.
         threeResultRows = false;
         if (GameCanvasBase.demoMode && currentLevel >= 2) {
            showLevelMessage(62, backKey);
            System.out.println(62);
            return;
         }
         buildResultsScreen();
         setCurrentScreen(resultsScreen);
         return;
      }
      if (GameState.pendingCommand == 3) {
         threeResultRows = true;
         // Winning stage 11 with pendingCommand 3 shows the ending picture first. Key 14 there
         // then opens the results.
         if (GameState.stage == 11) {
            buildEndingScreen();
            setCurrentScreen(endingScreen);
            return;
         }
         buildResultsScreen();
         setCurrentScreen(resultsScreen);
         return;
      }
      if (GameState.pendingCommand == 2) {
         // A failed level asks whether to retry: yes reopens the briefing, and back goes to the
         // main screen.
         retryYes = GameCanvasBase.createCommand(8, GameCanvasBase.texts);
         setCurrentScreen(buildBackScreen(retryYes, GameCanvasBase.mainScreen, GameCanvasBase.texts[95]));
         return;
      }
      if (GameState.pendingCommand == 4) {
         setCurrentScreen(GameCanvasBase.mainScreen);
      }
   }

   public final void onStageBegin() {
      // Drops the splash picture so that paintOverlay, which returns early on null, draws nothing.
      splashImage = null;
   }

   /**
    * State 0 waits for stage 3, state 2 waits for the intro to finish, and state 3 holds
    * the splash for 2500 ms. elapsed is taken before any state change, so a new state starts
    * counting on the next call.
    */
   public final boolean advanceStage(boolean hold) {
      int elapsed = (int) Platform.currentTimeMillis() - splashStart;
      super.advanceStage(hold);
      switch (splashState) {
         case 0:
            if (GameCanvasBase.stage == 3) {
               splashState = 2;
               splashImage = null;
               splashImage = Platform.loadImage("/br0");
               footerImage = loadIcon(7);
               splashStart = (int) Platform.currentTimeMillis();
            }
            return true;
         case 2:
            // Once the player has asked to start, MainCanvas's images are released and the splash
            // loads. false holds the stage until state 3 has run its 2500 ms.
            if (MainCanvas.instance.startRequested) {
               MainCanvas.instance.releaseImages();
               splashImage = null;
               splashImage = Platform.loadImage("/splash");
               splashState = 3;
               splashStart = (int) Platform.currentTimeMillis();
            }
            return false;
         case 3:
            if (elapsed > 2500) {
               return true;
            }
            return false;
         default:
            return false;
      }
   }

   public final void paintOverlay(Painter g) {
      if (splashImage == null) {
         return;
      }
      // States 1 and 2 show the logo page, with MainCanvas's frame on top once it has been
      // answered. State 3 shows the splash with a 16-segment bar filled by the stage number.
      switch (splashState) {
         case 1:
         case 2:
            paintIntroLogos(g);
            if (MainCanvas.instance.answered) {
               MainCanvas.instance.paintFrame(g);
               return;
            }
            break;
         case 3: {
            if (splashImage != null) {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
               g.drawImage(splashImage, GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight >> 1, 3);
               if (footerImage != null) {
                  g.drawImage(MainCanvas.instance.iconImage, GameCanvasBase.screenWidth >> 1, 10, 17);
               }
            }
            int barWidth = 80 * GameCanvasBase.screenWidth / 100;
            paintProgressBar(GameCanvasBase.screenWidth >> 1, GameCanvasBase.screenHeight - 6, barWidth, 4, GameCanvasBase.stage, 16, Icons.progressColors);
            break;
         }
         default:
            break;
      }
   }

   private void paintIntroLogos(Painter g) {
      if (splashImage == null) {
         return;
      }
      g.setColor(0);
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      // The shift binds after the subtraction, so each image is centred. A 100-pixel title on a
      // 240-pixel screen lands at x 70.
      g.drawImage(MainCanvas.instance.titleImage, GameCanvasBase.screenWidth - MainCanvas.instance.titleImage.getWidth() >> 1, 10, 0);
      g.drawImage(MainCanvas.instance.logoImages[1], GameCanvasBase.screenWidth - MainCanvas.instance.logoImages[1].getWidth() >> 1, 150, 0);
      g.drawImage(MainCanvas.instance.soundAskImage, 0, GameCanvasBase.screenHeight - MainCanvas.instance.soundAskImage.getHeight(), 0);
   }

   private static void paintProgressBar(int centerX, int y, int maxWidth, int height, int filled, int segments, int[] colors) {
      // The width is rounded down to whole segments. Example: 80% of a 240-pixel screen is 192,
      // which gives 22 segments of 8 pixels, a bar of 176, and a left edge at 32.
      int segmentWidth = maxWidth / segments;
      int barWidth = segmentWidth * segments;
      int x = centerX - (barWidth >> 1);
      Painter g = Platform.getPainter();
      g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
      g.setColor(0);
      g.fillRect(x - 1, y - 1, barWidth + 2, height + 2);
      // One colour is read per filled segment, so colors needs at least as many entries as filled.
      for (int segment = 0; segment < filled; segment++) {
         g.setColor(colors[segment]);
         g.fillRect(x, y, segmentWidth, height);
         x += segmentWidth;
      }
   }

   public static final Image2 loadBackground(int id) {
      // Backgrounds are image resources named "/tx" followed by the id.
      return Platform.loadImage(new StringBuffer("/tx").append(id).toString());
   }

   public static final Image2 loadIcon(int id) {
      // Menu icons are image resources named "/i" followed by the id.
      return Platform.loadImage(new StringBuffer("/i").append(id).toString());
   }

   private static Image2 getImageCell(int index) {
      return GameCanvasBase.images[index];
   }
}
