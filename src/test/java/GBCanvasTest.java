import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Image;

import org.junit.Test;

public class GBCanvasTest {
	static final int DISP = 0, BAR = 1, SMOOTH = 2;

	/** Paints the screen black while the pad's UP is held, else white. */
	static final byte[] PAD_GAME = PhoneKit.rom(
			0x3e, 0x20, 0xe0, 0x00, // LD A,0x20; LDH (P1),A: the direction keys
			0xf0, 0x00, 0xe6, 0x04, // LDH A,(P1); AND 0x04: UP (0 = held)
			0x3e, 0x00, 0x20, 0x02, // LD A,0x00; JR NZ,+2
			0x3e, 0xff, 0xe0, 0x47, // LD A,0xff; LDH (BGP),A
			0x18, 0xee); // JR 0x150

	/** A white screen with a black tile at the top right (x 151..158, y 0..7, SCX 1). */
	static final byte[] TILE_GAME = PhoneKit.rom(
			0xaf, 0xe0, 0x40, // XOR A; LDH (LCDC),A: LCD off
			0x21, 0x10, 0x80, 0x3d, 0x0e, 0x10, // LD HL,0x8010; DEC A; LD C,16
			0x22, 0x0d, 0x20, 0xfc, // LD (HL+),A; DEC C; JR NZ,-4: tile 1 black
			0x3e, 0x01, 0xea, 0x13, 0x98, // LD A,1; LD (0x9813),A: map column 19
			0xe0, 0x43, // LDH (SCX),A
			0x3e, 0x91, 0xe0, 0x40, // LCD on
			0x18, 0xfe);

	@Test
	public void keysDriveThePadTurnedWithTheVrtPicture() throws Exception {
		PhoneKit phone = new PhoneKit("320x240", PAD_GAME);
		phone.waitFor(160, 120, true);
		phone.canvas.processEvent(Display.KEY_PRESSED_EVENT, Display.KEY_UP);
		phone.waitFor(160, 120, false);
		phone.canvas.processEvent(Display.KEY_RELEASED_EVENT, Display.KEY_UP);
		phone.waitFor(160, 120, true);
		phone.set(DISP, -5); // vrt: LEFT is the pad's up, UP its right
		phone.canvas.processEvent(Display.KEY_PRESSED_EVENT, Display.KEY_UP);
		Thread.sleep(100);
		phone.waitFor(160, 120, true);
		phone.canvas.processEvent(Display.KEY_RELEASED_EVENT, Display.KEY_UP);
		phone.canvas.processEvent(Display.KEY_PRESSED_EVENT, Display.KEY_LEFT);
		phone.waitFor(160, 120, false);
	}

	@Test
	public void everyLayoutBarAndSmoothingShowsTheGameOnBothScreens() throws Exception {
		String[] screens = {"320x240", "640x480"};
		for (int s = 0; s < screens.length; s++) {
			PhoneKit phone = new PhoneKit(screens[s], TILE_GAME);
			int w = phone.canvas.width, h = phone.canvas.height;
			phone.set(DISP, -5);
			phone.set(BAR, -1);
			for (int d = 0; d < 10; d++) {
				for (int bar = 0; bar < 4; bar++) {
					for (int smooth = 0; smooth < 2; smooth++) {
						phone.waitFor(w / 2, h / 2, true);
						phone.set(SMOOTH, smooth == 0 ? 1 : -1);
					}
					phone.set(BAR, bar < 3 ? 1 : -3);
				}
				if (d == 0 || d == 5) {
					// The menu: the chosen line inverted, in vrt turned with the picture.
					phone.set(DISP, 0);
					phone.press(Display.KEY_SOFT1);
					int bottom = 8 + Font.getDefaultFont().getHeight() - 1;
					Image screen = phone.screen();
					assertTrue(PhoneKit.blue(screen, d == 0 ? bottom : 9, d == 0 ? h - 9 : bottom) > 128);
					phone.press(Display.KEY_SOFT1);
				}
				phone.set(DISP, 1);
			}
		}
	}

	@Test
	public void smoothingMakesTheNewPixelsTheAverageOfTheirNeighbours() throws Exception {
		PhoneKit phone = new PhoneKit("320x240", TILE_GAME);
		phone.set(DISP, 1);
		phone.set(SMOOTH, 1);
		Thread.sleep(100);
		// The 2x2 block at x 150..151 (white, black) becomes x 225..227 with a grey between.
		int grey = 0;
		for (int i = 0; i < 100 && (grey < 64 || grey > 192); i++) {
			Thread.sleep(10);
			grey = PhoneKit.blue(phone.canvas.fb2, 226, 0);
		}
		assertTrue("grey " + grey, grey > 64 && grey < 192);
		assertTrue(PhoneKit.blue(phone.canvas.fb2, 225, 1) > 192);
		assertTrue(PhoneKit.blue(phone.canvas.fb2, 227, 1) < 64);
	}

	@Test
	public void vrtDrawsTheFrameAtTwiceItsSizeOn640x480() throws Exception {
		PhoneKit phone = new PhoneKit("640x480", TILE_GAME);
		phone.set(DISP, -5);
		phone.waitFor(170, 200, true);
		phone.waitFor(165, 90, false);
	}

	@Test
	public void hrzLargeBar2LeavesTheTextColumnRoomOn640x480() throws Exception {
		PhoneKit phone = new PhoneKit("640x480", TILE_GAME);
		phone.set(DISP, 1);
		phone.set(BAR, 1);
		phone.waitFor(400, 200, true);
		phone.waitFor(515, 15, false);
	}
}
