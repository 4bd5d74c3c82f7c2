/*
 * Drives MainMidlet inside MicroEmulator through the Emulator helper. Each test starts the MIDlet
 * on a 128×128 screen and waits until GameView reports that the effects have been running for a
 * while. It then presses the handset's key codes and checks GameView's static fields and the ropt
 * record store. Most checks after a key press go through Emulator.waitFor, because the game thread
 * changes those statics on its own time.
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
 * MainMidlet with GameView in MicroEmulator on the data that app.build.Launcher wrote for it
 * (target/midlet/MainMidlet/tmp/finaljar). Its Nokia handset's keys: soft keys -6 and -7 (also
 * back), centre -5. GameView's gameActive is true while the effects run.
 */
public class MainMidletTest {
	/**
	 * MENU and BACK are the same key, -7, so one press either opens the in-game menu or leaves the
	 * current page, depending on what is on screen.
	 */
	static final int MENU = -7, BACK = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

	@Before
	public void start() throws Exception {
		Emulator.start("MainMidlet", 128, 128);
		// animTime above 300 makes every test begin only after some frames of the effects have
		// run.
		Emulator.waitFor("the effects", () -> GameView.gameActive && GameView.animTime > 300);
	}

	@After
	public void stop() throws Exception {
		// The quit test already ends the MIDlet, so it is destroyed here only if it is still the
		// current one.
		if (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
			Emulator.midlet().destroyApp(true);
		}
	}

	@Test
	public void leavesTheTitleAndDrawsTheEffectsFromItsData() throws Exception {
		assertFalse(GameView.splashMode);
		assertEquals("Hello", GameView.strings[39]);
		assertEquals(16, GameView.imageWidth(3));
		assertNotNull(GameView.images[GameView.findImageIndex(3, 4)]);
		int time = GameView.animTime;
		// More than four distinct colours on the 128×128 screen show that more than a plain fill
		// was drawn.
		assertTrue(Emulator.colours(128, 128) > 4);
		// A further 200 units of animTime prove that the animation keeps advancing and is not a
		// single frame.
		Emulator.waitFor("later frames", () -> GameView.animTime > time + 200);
	}

	@Test
	public void menuTurnsVolumeOffSavedInRoptAndReadAtTheNextStart() throws Exception {
		Emulator.keys(MENU);
		Emulator.waitFor("the in-game menu", () -> "Paused".equals(GameView.strings[GameView.menuTitleIndex]));
		// DOWN moves to Options, the first FIRE opens it, and the second FIRE switches option 0,
		// the sound, to 0.
		Emulator.keys(DOWN, FIRE, FIRE);
		Emulator.waitFor("sound off", () -> GameView.options[0] == 0);
		assertEquals("Options", GameView.strings[GameView.menuTitleIndex]);
		// The change is in the record store at once, as the same five bytes that the restart below
		// must read back into options.
		assertArrayEquals(new byte[] {0, 1, 1, 0, 0}, Emulator.record("ropt"));

		// BACK returns from Options to the paused menu, then DOWN and FIRE open the help page,
		// which has menuType 1.
		Emulator.keys(BACK, DOWN, FIRE);
		Emulator.waitFor("the help page", () -> GameView.menuType == 1);
		assertTrue(GameView.menuText.startsWith("The effects run"));
		Emulator.keys(BACK, BACK);
		Emulator.waitFor("the effects again", () -> GameView.gameActive);

		// Destroying and restarting inside one test checks persistence: the new start must load
		// {0, 1, 1, 0, 0} from ropt.
		Emulator.midlet().destroyApp(true);
		Emulator.restart();
		Emulator.waitFor("the next start", () -> MainMidlet.game != null && GameView.gameActive);
		assertArrayEquals(new byte[] {0, 1, 1, 0, 0}, GameView.options);
	}

	@Test
	public void rightRaisesTheVolumeAndLeftLowersIt() throws Exception {
		Emulator.keys(MENU, DOWN, FIRE);
		Emulator.waitFor("the options", () -> "Options".equals(GameView.strings[GameView.menuTitleIndex]));
		Emulator.keys(LEFT);
		// LEFT lowers byte 3 of ropt to 56 and RIGHT raises it to 64, a step of 8 per press, read
		// right after each key without waiting.
		assertEquals(56, Emulator.record("ropt")[3]);
		Emulator.keys(RIGHT);
		assertEquals(64, Emulator.record("ropt")[3]);
	}

	@Test
	public void pausesResumesAndExitsAfterYes() throws Exception {
		// pauseApp must set hidden and stop gameActive; startApp must make the canvas the current
		// displayable again.
		Emulator.interrupt();
		Emulator.midlet().pauseApp();
		assertTrue(GameView.hidden);
		assertFalse(GameView.gameActive);
		Emulator.midlet().startApp();
		Emulator.waitFor("the canvas again", () -> Emulator.midlet().getDisplayAccess().getCurrent() == MainMidlet.game);
		assertFalse(GameView.hidden);

		// Three DOWNs and FIRE reach the Quit? question. BACK answers no, the next FIRE asks
		// again, and the second FIRE answers yes.
		Emulator.keys(DOWN, DOWN, DOWN, FIRE);
		Emulator.waitFor("the question", () -> GameView.dialogOpen);
		assertEquals("Quit?", GameView.dialogText);
		Emulator.keys(BACK);
		Emulator.waitFor("no", () -> !GameView.dialogOpen);
		Emulator.keys(FIRE, FIRE);
		// Yes must clear MainMidlet.game and GameView.gameThread and end the MIDlet.
		Emulator.waitFor("the end", () -> MainMidlet.game == null);
		assertNull(GameView.gameThread);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
	}

	@Test
	public void playsTheMidiFromS() throws Exception {
		assertEquals(1, GameView.soundTypes[0]);
		// Entry 143 of resourceSizes must equal the byte count that available() reports for the /s
		// resource. soundTypes[0] must be 1, with a player created for sound 0.
		assertEquals(GameView.class.getResourceAsStream("/s").available(), GameView.resourceSizes[143]);
		assertNotNull(GameView.players[0]);
	}
}
