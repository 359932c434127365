/*
 * Checks start-up with no ROM, which sets phone attribute 8 to 31 and shows the no-game message,
 * and App's active state under system events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.PhoneSystem;

import org.junit.Test;

public class AppTest {

	@Test
	public void startSetsAttribute8AndShowsTheCanvasWhichSaysWhenThereIsNoGame() throws Exception {
		PhoneKit phone = new PhoneKit("320x240", null);
		assertEquals(31, PhoneSystem.getAttribute(8));
		Image screen = phone.screen();
		// Counts bright pixels in the first text line at (8, 8), where the no-game message is
		// drawn white on black; more than 20 means the text appeared.
		int lit = 0;
		for (int y = 8; y < 8 + Font.getDefaultFont().getHeight(); y++) {
			for (int x = 8; x < 160; x++) {
				lit += PhoneKit.blue(screen, x, y) > 128 ? 1 : 0;
			}
		}
		assertTrue("the no-game line is drawn", lit > 20);
	}

	@Test
	public void systemEvent4ResumesOn1AndDeactivatesOtherwise() {
		App app = new App();
		app.processSystemEvent(4, 0);
		assertFalse(app.isActive());
		app.processSystemEvent(4, 1);
		assertTrue(app.isActive());
		app.processSystemEvent(4, 2);
		assertFalse(app.isActive());
		app.processSystemEvent(3, 1);
		assertFalse("other events are not suspend/resume", app.isActive());
	}
}
