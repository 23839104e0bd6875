/*
 * Drives the game's menus through the emulator the way a player does, pressing keys and polling
 * until the expected screen or value appears, then reading game and menu fields by name. Most
 * tests begin with a cleared record store and a fresh main menu. The @After hook stops the
 * emulator after each test. The helpers build on one another: choose finds an entry by object
 * identity, cheat types a code, and enableCheats turns the codes on from the About screen. Several
 * tests then use cheat codes or direct field writes to reach a given progress state quickly.
 * Persistence is checked with reboot, which restarts without clearing the store, so saved values
 * must come back unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Menu jobs (campaign, level select, upgrades, tutorial, help, achievements, cheats), played through the MIDlet. */
public class MenuJobsTest {
    /**
     * Short aliases so each key sequence in a test reads as the keys a player presses.
     */
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, LSK = Emulator.LEFT_SOFT, RSK = Emulator.RIGHT_SOFT;

    /**
     * JUnit runs this after every test, including one that failed part-way through a level, so no
     * test inherits a running MIDlet.
     */
    @After
    public void stopGame() {
        Emulator.stop();
        Emulator.sleep(500);
    }

    /** Moves the focus of the current menu down to the GameMenu item field and selects it with fire. */
    private static void choose(String itemField) {
        // The wanted entry is the object held in the menu's field; the loop compares by identity,
        // not by label.
        Object item = Emulator.get(Emulator.menu(), itemField);
        // At most 12 DOWN presses; focus that wraps around still reaches the entry, but an entry
        // more than 12 steps away fails the assertion below. For example, an entry two rows under
        // the focus takes two presses.
        for (int i = 0; i < 12 && Emulator.get(Emulator.screen(), "focusedItem") != item; i++) {
            Emulator.press(DOWN);
        }
        assertTrue("menu entry " + itemField + " is listed", Emulator.get(Emulator.screen(), "focusedItem") == item);
        Emulator.press(FIRE);
    }

    private static void waitShowing(final String screenField) {
        Emulator.waitFor(screenField, 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.showing(screenField);
            }
        });
    }

    private static int intOf(String classDotField) {
        return ((Number) Emulator.get(classDotField)).intValue();
    }

    private static boolean listed(String screenField, String itemField) {
        // The check is true only if the entry object is currently in that screen's item vector, so
        // an entry the menu left out of this build of the screen counts as not listed.
        return ((Vector<?>) Emulator.get(Emulator.get(Emulator.menu(), screenField), "items")).contains(Emulator.get(Emulator.menu(), itemField));
    }

    /** Types a cheat code as a player does: #, the digits, *. */
    private static void cheat(int... digits) {
        Emulator.press(Emulator.HASH);
        for (int d : digits) {
            // 48 + d is the key code of the digit character, so d = 7 presses '7' (code 55).
            Emulator.press(48 + d);
        }
        Emulator.press(Emulator.STAR);
        // The pause gives the game time to act on the finished code before the caller reads any
        // state.
        Emulator.sleep(300);
    }

    /** Main menu > About, then # 0 0 0 * turns the cheat codes on. */
    private static void enableCheats() {
        choose("aboutCommand");
        Emulator.waitFor("the About screen", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The wait compares screen identity against the stored About screen, so the cheat
                // keys are only typed once that screen is current.
                return Emulator.screen() == Emulator.get("GameCanvasBase.aboutScreen");
            }
        });
        cheat(0, 0, 0);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.menu(), "cheatsEnabled"));
    }

    /** Quits the game and starts it again (the record store is kept). */
    private static void reboot() {
        // No clearStore here, so the record store written before the stop is what the restarted
        // game loads.
        Emulator.stop();
        Emulator.sleep(500);
        Emulator.toMainMenu("game.jad", false);
    }

    private static void waitLevelRunning() {
        Emulator.waitFor("the level loaded and running", 40000, new Callable<Boolean>() {
            public Boolean call() {
                // Only Emulator.state() is polled, with 40 seconds allowed; briefing pages must
                // already be dismissed or this times out.
                return Emulator.state() == 4;
            }
        });
    }

    /** Job 2: Play > tutorial offer (No) > difficulty (normal) > briefing pages > the level loads and runs. */
    @Test
    public void newCampaignLoadsTheFirstLevel() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        choose("playCommand");
        waitShowing("demoPrompt");
        // The right soft key answers No to the tutorial offer.
        Emulator.press(RSK);
        waitShowing("difficultyMenu");
        // One DOWN from the first difficulty entry selects normal, which the next check expects as
        // value 1 in setting 3.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        waitShowing("briefingScreen");
        assertEquals("normal difficulty is stored in setting 3", 1, ((Number) Emulator.call("GameCanvasBase", "getFlag", 3)).intValue());
        int level0 = ((byte[]) Emulator.get("GameState.levelIds"))[0];
        assertEquals("the briefing is the first campaign level's", level0, intOf("GameState.stage"));
        int pages = ((int[][]) Emulator.get("GameMenu.missionTextIds"))[level0].length;
        assertTrue("the first briefing has several pages", pages > 1);
        // The first briefing page is page 0, so each FIRE here should raise missionPage by exactly
        // one; with three pages, two presses reach page 2.
        for (int page = 1; page < pages; page++) {
            Emulator.press(FIRE);
            assertEquals("briefing page", page, intOf("GameMenu.missionPage"));
        }
        // This FIRE on the last page leaves the briefing and starts loading the level.
        Emulator.press(FIRE);
        waitLevelRunning();
        assertEquals(level0, intOf("GameState.stage"));
        assertTrue("a new campaign counts as campaign play", ((Boolean) Emulator.get("GameMenu.inCampaign")).booleanValue());
    }

    /** Job 7: Continue > campaign menu: a replay picked on the level grid, continue, and a confirmed restart. */
    @Test
    public void continueLevelSelectAndRestart() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        enableCheats();
        // Each #11* unlocks one more level, so two of them leave currentLevel at 2, opening grid
        // tiles 0, 1 and 2.
        cheat(1, 1);
        cheat(1, 1);
        assertEquals(2, intOf("GameMenu.currentLevel"));
        choose("continueGameCommand");
        waitShowing("campaignMenu");
        choose("levelSelectCommand");
        waitShowing("levelGridMenu");
        // Three RIGHTs from tile 0 pass tiles 1 and 2 and wrap back to 0, showing that locked
        // tiles are skipped.
        Emulator.type(RIGHT, RIGHT, RIGHT);
        assertEquals("right wraps over the unlocked tiles only", 0, intOf("GameMenu.gridSelected"));
        Emulator.type(RIGHT, FIRE);
        waitShowing("briefingScreen");
        byte[] ids = (byte[]) Emulator.get("GameState.levelIds");
        assertEquals("the second tile is level 1", ids[1], intOf("GameState.stage"));
        assertFalse("a level below the next one is a replay", ((Boolean) Emulator.get("GameMenu.inCampaign")).booleanValue());
        // Right soft key backs out one screen at a time: briefing to grid, then grid to campaign
        // menu.
        Emulator.press(RSK);
        waitShowing("levelGridMenu");
        Emulator.press(RSK);
        waitShowing("campaignMenu");
        choose("continueCommand");
        waitShowing("briefingScreen");
        assertEquals("continue briefs the next campaign level", ids[2], intOf("GameState.stage"));
        assertTrue(((Boolean) Emulator.get("GameMenu.inCampaign")).booleanValue());
        Emulator.press(RSK);
        waitShowing("campaignMenu");
        choose("restartCommand");
        // The restart asks for confirmation; the left soft key confirms it and the campaign resets
        // to level 0.
        Emulator.press(LSK);
        waitShowing("difficultyMenu");
        assertEquals("the campaign starts again", 0, intOf("GameMenu.currentLevel"));
        reboot();
        assertEquals("the restart was saved", 0, intOf("GameMenu.currentLevel"));
        assertTrue("Play is offered again", ((Vector<?>) Emulator.get(Emulator.screen(), "items")).contains(Emulator.get(Emulator.menu(), "playCommand")));
    }

    private static byte[] glyphs() {
        // Committed ability levels held by GameState; -1 means the ability is not owned.
        return (byte[]) Emulator.get("GameState.abilityLevels");
    }

    private static byte[] planned() {
        // Levels planned on the upgrade screen, which GameMenu copies into the committed levels
        // only when the screen is left with the left soft key.
        return (byte[]) Emulator.get("GameMenu.upgradeLevels");
    }

    /** Job 8: points from the cheat, the upgrade screen: buy, refund, buy again, commit; the choice comes back after a restart. */
    @Test
    public void upgradeIsCommittedAndSaved() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        enableCheats();
        cheat(8, 8);
        cheat(8, 8);
        assertEquals(2, intOf("GameState.upgradePoints"));
        cheat(7, 7);
        waitShowing("upgradeMenu");
        // DOWN moves to slot 1; FIRE raises it from -1 to level 0 at the cost of one point.
        Emulator.type(DOWN, FIRE);
        assertEquals("the drone slot is acquired", 0, planned()[1]);
        assertEquals(1, intOf("GameState.upgradePoints"));
        Emulator.press(LEFT);
        assertEquals("refunded", -1, planned()[1]);
        assertEquals(2, intOf("GameState.upgradePoints"));
        Emulator.press(FIRE);
        assertEquals("not committed before the screen is left", -1, glyphs()[1]);
        // Left soft key leaves the upgrade screen, and only now are the planned levels copied into
        // the committed ones.
        Emulator.press(LSK);
        assertEquals("committed", 0, glyphs()[1]);
        reboot();
        assertEquals("saved", 0, glyphs()[1]);
        assertEquals("the spare point is saved", 1, intOf("GameState.upgradePoints"));
    }

    /** Upgrade rules: at most level 3, one point a level, the rank needed for the next level, refunds only down to the committed level. */
    @Test
    public void upgradeRules() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        enableCheats();
        // Points are written directly so the spending limits below, not the point supply, decide
        // each result.
        Emulator.set("GameState.upgradePoints", 10);
        cheat(7, 7);
        waitShowing("upgradeMenu");
        // Slot 0 already starts at level 0; at rank 1 the next level is refused, nothing changes
        // and cannotAfford is raised.
        Emulator.press(FIRE);
        assertTrue("rank 1 cannot buy level 1 of the disc", ((Boolean) Emulator.get("GameMenu.cannotAfford")).booleanValue());
        assertEquals(0, planned()[0]);
        assertEquals("no point is spent", 10, intOf("GameState.upgradePoints"));
        Emulator.press(RSK);
        // A huge XP total lifts the rank high enough for every upgrade level; the screen is
        // reopened so the new rank applies.
        Emulator.set("GameState.totalXp", 1 << 30);
        cheat(7, 7);
        assertTrue("enough experience for every rank", intOf("GameState.playerLevel") >= 4);
        // Five FIREs but only three take effect: 0 to 3 costs three points, 10 down to 7, and the
        // other two presses hit the cap.
        Emulator.type(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals("level 3 is the cap", 3, planned()[0]);
        assertEquals("three points spent", 7, intOf("GameState.upgradePoints"));
        Emulator.press(LSK);
        assertEquals(3, glyphs()[0]);
        // DOWN FIRE buys slot 1 (points 7 to 6); UP LEFT then tries to refund slot 0, which is
        // held at its committed level 3.
        Emulator.type(DOWN, FIRE, UP, LEFT);
        assertEquals("the committed level is not refunded", 3, planned()[0]);
        assertEquals(6, intOf("GameState.upgradePoints"));
        // Back on slot 1, LEFT returns the point bought in this visit: -1 again and points back to
        // 7.
        Emulator.type(DOWN, LEFT);
        assertEquals(-1, planned()[1]);
        assertEquals("a point spent in this visit is refunded", 7, intOf("GameState.upgradePoints"));
        Emulator.type(LEFT);
        assertEquals("not below the committed level", -1, planned()[1]);
        assertEquals(7, intOf("GameState.upgradePoints"));
        // With zero points FIRE must not buy, so slot 1 stays at -1.
        Emulator.set("GameState.upgradePoints", 0);
        Emulator.press(FIRE);
        assertEquals("no level without a point", -1, planned()[1]);
    }

    /** Plays the tutorial to its end as a player: fire on the text pages, the asked key on the interactive ones. */
    private static void playTutorial() {
        StringBuilder pages = new StringBuilder();
        // Stops when the tutorial screen closes, or after 30 steps as a guard against a step that
        // never advances.
        for (int n = 0; n < 30 && Emulator.showing("tutorialScreen"); n++) {
            final int step = intOf("GameMenu.introStep");
            pages.append(step).append(' ');
            // Even steps above 9 are the interactive pages; step 12 asks for UP then DOWN, and the
            // others start their animation on FIRE.
            if (step > 9 && step % 2 == 0) {
                if (step == 12) {
                    Emulator.type(UP, DOWN);
                } else {
                    Emulator.press(FIRE);
                    // Either the animation is running (negative timer) or the page already moved
                    // on; both show the FIRE was taken.
                    assertTrue("page " + step + " plays its animation", intOf("GameMenu.introTimer") < 0 || intOf("GameMenu.introStep") > step);
                }
                // Each interactive page must advance within 10 seconds before the next one is
                // read.
                Emulator.waitFor("the page after " + step, 10000, new Callable<Boolean>() {
                    public Boolean call() {
                        return intOf("GameMenu.introStep") > step;
                    }
                });
            } else {
                Emulator.press(FIRE);
            }
        }
        // The recorded order shows steps 5 to 8 are never visited and that every page from 9 to 21
        // is.
        assertEquals("0 1 2 3 4 9 10 11 12 13 14 15 16 17 18 19 20 21 ", pages.toString());
    }

    /**
     * Job 9: Help > Demo to the end returns to the help menu; left half-way, then taken from the offer in Play,
     * the tutorial ends in the difficulty choice.
     */
    @Test
    public void tutorialFromHelpAndFromPlay() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        choose("helpCommand");
        waitShowing("helpMenu");
        choose("demoCommand");
        waitShowing("tutorialScreen");
        playTutorial();
        waitShowing("helpMenu");
        choose("demoCommand");
        waitShowing("tutorialScreen");
        // FIRE moves one page in, then the right soft key leaves the tutorial part-way and returns
        // to help.
        Emulator.type(FIRE, RSK);
        waitShowing("helpMenu");
        Emulator.press(RSK);
        choose("playCommand");
        waitShowing("demoPrompt");
        // Here the left soft key accepts the tutorial offer, and finishing it continues into the
        // difficulty choice instead of help.
        Emulator.press(LSK);
        waitShowing("tutorialScreen");
        playTutorial();
        waitShowing("difficultyMenu");
    }

    /** Job 10: Help > controls text, game screen guide, skills list with one icon per skill; blank lines in a text. */
    @Test
    public void helpPages() throws Exception {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        choose("helpCommand");
        waitShowing("helpMenu");
        choose("controlsHelpCommand");
        waitShowing("controlsTextMenu");
        Emulator.press(RSK);
        waitShowing("helpMenu");
        choose("hudHelpCommand");
        waitShowing("hudHelpMenu");
        // The HUD guide lists one item for each help text except six, so the count follows the
        // text table's length.
        assertEquals(((String[]) Emulator.get("GameMenu.helpTexts")).length - 6, ((Vector<?>) Emulator.get(Emulator.screen(), "items")).size());
        Emulator.press(RSK);
        waitShowing("helpMenu");
        choose("skillHelp");
        waitShowing("abilityMenu");
        int icons = 0;
        for (Object item : (Vector<?>) Emulator.get(Emulator.screen(), "items")) {
            // Items of type 4 are counted as the skill icons; seven are expected.
            if (((Number) Emulator.get(item, "type")).intValue() == 4) {
                icons++;
            }
        }
        assertEquals("seven skills with their icons", 7, icons);
        Emulator.press(RSK);
        waitShowing("helpMenu");
        Emulator.press(RSK);
        Emulator.waitFor("the main menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen");
            }
        });
        // a help text with a blank line keeps the text after it
        Object view = Emulator.gameClass("PagedTextView").getConstructor(int.class, int.class).newInstance(200, 200);
        // The text opens with a newline and has an empty line between the two words.
        view.getClass().getMethod("addText", String.class).invoke(view, "\nfirst\n\nsecond");
        Vector<?> lines = (Vector<?>) Emulator.get(view, "items");
        // The last line item must still be "second", so the blank line did not drop the text after
        // it.
        assertEquals("second", Emulator.get(lines.lastElement(), "payload"));
    }

    /** Job 12: Achievements: progress of the first entry, right/left browsing that stops at the ends, back to the main menu. */
    @Test
    public void achievementsBrowse() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        // With 3 fragments and 10 as the full mark, the first achievement shows 3 * 100 / 10 = 30
        // percent.
        Emulator.set("GameState.fragmentsCollected", 3);
        choose("achievementCommand");
        waitShowing("statsMenu");
        assertEquals("10 fragments is 100%: 3 collected", 30, intOf("GameMenu.statPercent"));
        // LEFT on the first entry keeps index 0; browsing does not wrap.
        Emulator.press(LEFT);
        assertEquals(0, intOf("GameMenu.statIndex"));
        Emulator.type(RIGHT, RIGHT, RIGHT);
        assertEquals(3, intOf("GameMenu.statIndex"));
        int last = ((String[]) Emulator.get("GameMenu.achievementTexts")).length - 1;
        // Starting from index 3, these presses go three past the last entry, and the index still
        // stops at the last one.
        for (int i = 0; i < last; i++) {
            Emulator.press(RIGHT);
        }
        assertEquals(last, intOf("GameMenu.statIndex"));
        Emulator.press(LEFT);
        assertEquals(last - 1, intOf("GameMenu.statIndex"));
        Emulator.press(RSK);
        Emulator.waitFor("the main menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen");
            }
        });
    }

    /** Job 23: # 0 0 0 * on About, then the menu codes (points, unlock, all abilities, the LEVEL list) and, in a level, the GameState codes. */
    @Test
    public void cheatCodes() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        choose("aboutCommand");
        // Before #000* the same code leaves currentLevel at 0.
        cheat(1, 1);
        assertEquals("codes do nothing before they are turned on", 0, intOf("GameMenu.currentLevel"));
        cheat(0, 0, 0);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.menu(), "cheatsEnabled"));
        cheat(8, 8);
        assertEquals(1, intOf("GameState.upgradePoints"));
        // #11* also returns to the main menu, checked just below.
        cheat(1, 1);
        assertEquals(1, intOf("GameMenu.currentLevel"));
        assertTrue("back on the main menu", Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        // #22* opens all levels, setting currentLevel to 11.
        cheat(2, 2);
        assertEquals("all levels open", 11, intOf("GameMenu.currentLevel"));
        cheat(9, 9);
        for (byte b : glyphs()) {
            assertEquals("every ability at level 3", 3, b);
        }
        cheat(3, 3);
        waitShowing("levelPickMenu");
        // The level list starts at LEVEL 0, so two DOWNs pick LEVEL 2, loaded as stage 2.
        Emulator.type(DOWN, DOWN, FIRE);
        waitShowing("briefingScreen");
        assertEquals("LEVEL 2 is stage 2", 2, intOf("GameState.stage"));
        int pages = ((int[][]) Emulator.get("GameMenu.missionTextIds"))[2].length;
        // Starting at page 0, pages minus one presses reach the last page and the final press
        // starts the level.
        for (int page = 0; page < pages; page++) {
            Emulator.press(FIRE);
        }
        waitLevelRunning();
        Emulator.sleep(1000);
        // The flag is read first so the check below holds whichever value the level began with.
        boolean immortal = ((Boolean) Emulator.get("GameState.immortal")).booleanValue();
        cheat(4, 4);
        assertEquals("#44* toggles immortality", !immortal, ((Boolean) Emulator.get("GameState.immortal")).booleanValue());
        cheat(6, 6);
        assertTrue("#66* opens the in-level cheat menu", ((Boolean) Emulator.get("GameState.cheatMenu")).booleanValue());
    }

    /** Campaign-menu branches: restart needs progress, points lead through the upgrade screen, locked tiles cannot be picked, no Continue once all is done. */
    @Test
    public void campaignMenuBranches() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        enableCheats();
        cheat(1, 1);
        // currentLevel is forced back to 0 after #11*, so the campaign menu has no progress to
        // restart.
        Emulator.set("GameMenu.currentLevel", (byte) 0);
        choose("continueGameCommand");
        waitShowing("campaignMenu");
        choose("restartCommand");
        // Choosing restart with no progress leaves the campaign menu on screen.
        assertTrue("no restart without progress", Emulator.showing("campaignMenu"));
        Emulator.press(UP);
        choose("levelSelectCommand");
        waitShowing("levelGridMenu");
        // With only tile 0 open, RIGHT, DOWN and LEFT all leave the selection on tile 0.
        Emulator.type(RIGHT, DOWN, LEFT);
        assertEquals("only the first tile is open", 0, intOf("GameMenu.gridSelected"));
        Emulator.press(RSK);
        waitShowing("campaignMenu");
        Emulator.set("GameMenu.currentLevel", (byte) 1);
        Emulator.set("GameState.upgradePoints", 1);
        // With a spare point, Continue goes through the upgrade screen before the briefing.
        choose("continueCommand");
        waitShowing("upgradeMenu");
        Emulator.press(LSK);
        waitShowing("briefingScreen");
        byte[] ids = (byte[]) Emulator.get("GameState.levelIds");
        assertEquals("after the upgrades, the next level's briefing", ids[1], intOf("GameState.stage"));
        Emulator.press(RSK);
        // #22* marks every level done, after which the campaign menu no longer lists Continue.
        cheat(2, 2);
        choose("continueGameCommand");
        waitShowing("campaignMenu");
        assertFalse("nothing to continue once every level is done", listed("campaignMenu", "continueCommand"));
        choose("levelSelectCommand");
        waitShowing("levelGridMenu");
        // LEFT from tile 0 wraps to the last tile, index 10 of eleven.
        Emulator.press(LEFT);
        assertEquals("the last tile is level 10", 10, intOf("GameMenu.gridSelected"));
    }
}
