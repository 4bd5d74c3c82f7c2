/*
 * Runs S with its MrGame canvas in MicroEmulator on a 240×320 screen and checks the same behaviour
 * through MrGame's static fields: effects drawn from the built data, the paused menu with its
 * sound option saved in ropt, pause and resume, quitting, and MIDI playback. It also calls the
 * menu routines rm_insertElement, rm_removeElement and rm_getElementPosition directly on the
 * running game.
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
 * S with MrGame in MicroEmulator on the data that app.build.Launcher wrote for it
 * (target/midlet/S/tmp/finaljar). Its handset's keys: soft keys -21 (also back) and -22, centre -20.
 */
public class STest {
	/**
	 * MENU and BACK are one key, so what it does depends on the screen it is pressed on.
	 */
	static final int MENU = -21, BACK = -21, FIRE = -20, DOWN = -2;

	@Before
	public void start() throws Exception {
		Emulator.start("S", 240, 320);
		// t above 300 lets every test start only after frames of the effects have run.
		Emulator.waitFor("the effects", () -> MrGame.p_gameDisplay && MrGame.t > 300);
	}

	@After
	public void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof S) {
			Emulator.midlet().destroyApp(true);
		}
	}

	@Test
	public void leavesTheTitleAndDrawsTheEffectsFromItsData() throws Exception {
		assertFalse(MrGame.p_rm_introMode);
		assertEquals("Hello", MrGame.p_allTexts[37]);
		assertEquals(16, MrGame.gfx_getImageWidth(3));
		assertNotNull(MrGame.p_allImages[MrGame.getTransImageNum(3, 4)]);
		int time = MrGame.t;
		// More than four colours in the 240×299 area that is checked show that the effects were
		// drawn, not a blank screen.
		assertTrue(Emulator.colours(240, 299) > 4);
		Emulator.waitFor("later frames", () -> MrGame.t > time + 200);
	}

	@Test
	public void menuTogglesSoundSavedInRoptAndReadAtTheNextStart() throws Exception {
		Emulator.keys(MENU);
		Emulator.waitFor("the in-game menu", () -> "Paused".equals(MrGame.p_allTexts[MrGame.p_rm_currentMenuTopic]));
		// DOWN moves to Options, FIRE opens it, and FIRE again switches option 0 off.
		Emulator.keys(DOWN, FIRE, FIRE);
		Emulator.waitFor("sound off", () -> MrGame.p_options[0] == 0);
		assertEquals("Options", MrGame.p_allTexts[MrGame.p_rm_currentMenuTopic]);
		// S keeps three option bytes in ropt, where MainMidlet keeps five.
		assertArrayEquals(new byte[] {0, 1, 0}, Emulator.record("ropt"));

		Emulator.keys(BACK, DOWN, FIRE);
		Emulator.waitFor("the help page", () -> MrGame.p_rm_currentMenuType == 1);
		assertTrue(MrGame.p_rm_textboxText.startsWith("The effects run"));
		Emulator.keys(BACK, BACK);
		Emulator.waitFor("the effects again", () -> MrGame.p_gameDisplay);

		// After destroy and restart, the new game must read the same three bytes back into
		// p_options.
		Emulator.midlet().destroyApp(true);
		Emulator.restart();
		Emulator.waitFor("the next start", () -> S.p_mrgame != null && MrGame.p_gameDisplay);
		assertArrayEquals(new byte[] {0, 1, 0}, MrGame.p_options);
	}

	@Test
	public void pausesResumesAndExitsAfterYes() throws Exception {
		Emulator.interrupt();
		Emulator.midlet().pauseApp();
		assertTrue(MrGame.p_paused);
		assertFalse(MrGame.p_gameDisplay);
		Emulator.midlet().startApp();
		Emulator.waitFor("the canvas again", () -> Emulator.midlet().getDisplayAccess().getCurrent() == S.p_mrgame);
		assertFalse(MrGame.p_paused);

		// Three DOWNs and FIRE reach the quit question. BACK answers no, the first FIRE asks
		// again, and the second confirms.
		Emulator.keys(DOWN, DOWN, DOWN, FIRE);
		Emulator.waitFor("the question", () -> MrGame.p_rm_confirming);
		assertEquals("Quit?", MrGame.p_rm_confirmText);
		Emulator.keys(BACK);
		Emulator.waitFor("no", () -> !MrGame.p_rm_confirming);
		Emulator.keys(FIRE, FIRE);
		// Confirming must clear S.p_mrgame and MrGame.p_thread and end S itself.
		Emulator.waitFor("the end", () -> S.p_mrgame == null);
		assertNull(MrGame.p_thread);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof S);
	}

	@Test
	public void insertsAndRemovesElementsOfTheInGameMenu() throws Exception {
		// The in-game menu 2 lists EL_CONTINUE 9, EL_OPTIONS 0, EL_HELP 2, EL_QUIT 10 and a free place.
		MrGame.rm_insertElement(2, 3, 10);
		// Element 3 goes in before element 10 and takes the free place, so the list becomes 9, 0,
		// 2, 3, 10: 3 sits at position 3 and 10 moves to 4.
		assertEquals(3, MrGame.rm_getElementPosition(2, 3));
		assertEquals(4, MrGame.rm_getElementPosition(2, 10));
		// Removing element 2 closes the gap, leaving 9, 0, 3, 10, so 2 is no longer found (-1) and
		// 10 moves back to 3.
		MrGame.rm_removeElement(2, 2);
		assertEquals(-1, MrGame.rm_getElementPosition(2, 2));
		assertEquals(3, MrGame.rm_getElementPosition(2, 10));
		// Edits to menu 2 leave menu 0 alone, where element 2 stays at position 2.
		assertEquals(2, MrGame.rm_getElementPosition(0, 2));
	}

	@Test
	public void playsTheMidiFromS() throws Exception {
		// midisounds[0] must begin with the MIDI file header MThd and be as long as entry 143 of
		// p_indexTable3. lastSound being set and sfx_currentindex 0 show that sound 0 was started.
		assertEquals("MThd", new String(MrGame.midisounds[0], 0, 4));
		assertEquals(MrGame.p_indexTable3[143], MrGame.midisounds[0].length);
		assertNotNull(MrGame.lastSound);
		assertEquals(0, MrGame.sfx_currentindex);
	}
}
