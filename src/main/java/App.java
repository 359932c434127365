import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.MApplication;
import com.nttdocomo.ui.PhoneSystem;

/**
 * Phone attribute 8 is set to each value 0..31 in turn before the canvas is shown.
 */
public final class App extends MApplication {

	public void start() {
		for(int i = 0; i < 32; i++) {
			PhoneSystem.setAttribute(8, i);
		}
		Display.setCurrent(new GBCanvas());
	}

	public void processSystemEvent(int type, int value) {
		// A value of 1 resumes the application; any other value deactivates it and then sleeps.
		if (type == 4) { // アプリケーションの状態を検知（停止・再開）
			switch (value) {
				case 1:
					resume();
					break;
				default:
					deactivate();
					sleep();
					break;
			}
		}
	}
}
