package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's IApplication: the class the phone creates and starts.
 */
public abstract class IApplication {
	public abstract void start();
}
