package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's MApplication: an i-appli that the phone can deactivate and resume. It keeps
 * only whether it is active; sleep() does nothing here.
 */
public abstract class MApplication extends IApplication {
	private boolean active = true;

	public void processSystemEvent(int type, int param) {
	}

	public void resume() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public void sleep() {
	}

	public boolean isActive() {
		return active;
	}
}
