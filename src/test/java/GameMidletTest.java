/*
 * Runs GameMidlet in the headless emulator and checks it through GameScreen's static fields. Each
 * test starts a fresh MIDlet at 240x320 and waits for the running effects. Input goes through
 * Emulator.keys, which presses and releases each code with a pause.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * GameMidlet with GameScreen in MicroEmulator on the data that app.build.Launcher wrote for it
 * (target/midlet/GameMidlet/tmp/finaljar). Its handset's soft keys -21 and -22 and centre key -20
 * act on release, as -10, -11 (back) and -12.
 */
public class GameMidletTest {
	static final int MENU = -21, BACK = -22, FIRE = -20, DOWN = -2;

	@Before
	public void start() throws Exception {
		Emulator.start("GameMidlet", 240, 320);
		Emulator.waitFor("the effects", () -> GameScreen.gameActive && GameScreen.introTick > 300);
	}

	@After
	public void stop() throws Exception {
		// The quit test already ends the MIDlet, so it is destroyed here only while it is still
		// current.
		if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
			Emulator.midlet().destroyApp(true);
		}
	}

	@Test
	public void leavesTheTitleAndDrawsTheEffectsFromItsData() throws Exception {
		assertFalse(GameScreen.inTitle);
		assertEquals("Hello", GameScreen.strings[37]);
		assertEquals(16, GameScreen.images[GameScreen.findImageIndex(3, 0)].getWidth());
		assertNotNull(GameScreen.images[GameScreen.findImageIndex(3, 4)]);
		// The tick is saved so that the wait below proves the effects keep advancing. More than
		// four colours in the top 294 rows shows that something beyond a plain fill was drawn.
		int time = GameScreen.introTick;
		assertTrue(Emulator.colours(240, 294) > 4);
		Emulator.waitFor("later frames", () -> GameScreen.introTick > time + 200);
	}

	@Test
	public void menuTogglesSoundSavedInRoptAndReadAtTheNextStart() throws Exception {
		Emulator.keys(MENU);
		Emulator.waitFor("the in-game menu", () -> "Paused".equals(GameScreen.strings[GameScreen.menuTitleId]));
		// From the paused menu, DOWN and FIRE enter Options, and the next FIRE turns sound off;
		// the option bytes are then stored as record 1 of ropt.
		Emulator.keys(DOWN, FIRE, FIRE);
		Emulator.waitFor("sound off", () -> GameScreen.options[0] == 0);
		assertEquals("Options", GameScreen.strings[GameScreen.menuTitleId]);
		assertArrayEquals(new byte[] {0, 1, 0}, Emulator.record("ropt"));

		Emulator.keys(BACK, DOWN, FIRE);
		Emulator.waitFor("the help page", () -> GameScreen.menuType == 1);
		assertTrue(GameScreen.menuText.startsWith("The effects run"));
		Emulator.keys(BACK, BACK);
		Emulator.waitFor("the effects again", () -> GameScreen.gameActive);

		// The restart keeps the emulator's record stores, so reading back {0, 1, 0} shows the
		// options are loaded at start.
		Emulator.midlet().destroyApp(true);
		Emulator.restart();
		Emulator.waitFor("the next start", () -> GameMidlet.canvas != null && GameScreen.gameActive);
		assertArrayEquals(new byte[] {0, 1, 0}, GameScreen.options);
	}

	@Test
	public void pausesResumesAndExitsAfterYes() throws Exception {
		// The call screen covers the canvas before pauseApp, as on a phone, so the canvas is
		// hidden and the game stops.
		Emulator.interrupt();
		Emulator.midlet().pauseApp();
		assertTrue(GameScreen.hidden);
		assertFalse(GameScreen.gameActive);
		Emulator.midlet().startApp();
		Emulator.waitFor("the canvas again", () -> Emulator.midlet().getDisplayAccess().getCurrent() == GameMidlet.canvas);
		assertFalse(GameScreen.hidden);

		Emulator.keys(DOWN, DOWN, DOWN, FIRE);
		Emulator.waitFor("the question", () -> GameScreen.inDialog);
		assertEquals("Quit?", GameScreen.dialogText);
		// BACK answers no. The two FIREs below open the question again and confirm it, which
		// clears canvas and gameThread and ends the MIDlet.
		Emulator.keys(BACK);
		Emulator.waitFor("no", () -> !GameScreen.inDialog);
		Emulator.keys(FIRE, FIRE);
		Emulator.waitFor("the end", () -> GameMidlet.canvas == null);
		assertNull(GameScreen.gameThread);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}

	@Test
	public void playsTheMidiFromS() throws Exception {
		// A standard MIDI file begins with MThd; its length must equal the matching entry of
		// dataOffsets.
		assertEquals("MThd", new String(GameScreen.soundData[0], 0, 4));
		assertEquals(GameScreen.dataOffsets[143], GameScreen.soundData[0].length);
		assertNotNull(GameScreen.player);
		assertEquals(0, GameScreen.currentSound);
	}
}
