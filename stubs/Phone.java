/*
 * Reads options as flag and value pairs and stops at the first unknown flag, which must be the
 * last argument and names the application class. Both schemes are registered before that class is
 * built, because its start may already open resources. The window is then built only when a
 * display is present, and Display.screen is set last so that repaints reach it.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MApplication;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the handset (the host program, not part of the i-appli):
 * Phone [--screen 320x240|640x480] [--scratchpad FILE] [--sound DIR] CLASS
 * registers the resource:/// and scratchpad:/// schemes with microemu's Connector, starts the
 * i-appli CLASS, shows the current Canvas in a window, turns PC keys into phone keys and
 * iconify/restore into suspend/resume. Everything but the window works headless.
 */
public class Phone {

	/** resource:///NAME reads NAME from the application's resources; scratchpad:///0 reads the file. */
	static class Scheme extends ConnectorAdapter {
		private final String scratchpad;

		Scheme(String scratchpad) {
			this.scratchpad = scratchpad;
		}

		public Connection open(String name, int mode, boolean timeouts) throws IOException {
			throw new ConnectionNotFoundException(name);
		}

		public DataInputStream openDataInputStream(String name) throws IOException {
			InputStream in;
			if (name.startsWith("scratchpad:")) {
				if (scratchpad == null) {
					throw new IOException("no scratchpad");
				}
				in = new FileInputStream(scratchpad);
			} else {
				in = Phone.class.getResourceAsStream("/" + name.substring("resource:///".length()));
				if (in == null) {
					throw new ConnectionNotFoundException(name);
				}
			}
			// The whole file at once, so one read() gives it all, as on the phone.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
			in.close();
			return new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
		}
	}

	/** Sets the phone up as the arguments say, then creates and starts the application. */
	static IApplication launch(String[] args) throws Exception {
		String scratchpad = null;
		int i = 0;
		for (; i < args.length - 1; i += 2) {
			if (args[i].equals("--screen")) {
				String[] size = args[i + 1].split("x");
				Display.width = Integer.parseInt(size[0]);
				Display.height = Integer.parseInt(size[1]);
			} else if (args[i].equals("--scratchpad")) {
				scratchpad = args[i + 1];
			} else if (args[i].equals("--sound")) {
				AudioPresenter.soundDir = new File(args[i + 1]);
				AudioPresenter.soundDir.mkdirs();
			} else {
				break;
			}
		}
		if (i != args.length - 1) {
			throw new IllegalArgumentException("usage: Phone [--screen 320x240|640x480] [--scratchpad FILE] [--sound DIR] CLASS");
		}
		ImplFactory.registerGCF("resource", new Scheme(null));
		ImplFactory.registerGCF("scratchpad", new Scheme(scratchpad));
		IApplication app = (IApplication) Class.forName(args[i]).getDeclaredConstructor().newInstance();
		app.start();
		return app;
	}

	/** The phone key for a PC key, or -1. */
	static int phoneKey(KeyEvent e) {
		char c = e.getKeyChar();
		int code = e.getKeyCode();
		if (c == '*' || code == KeyEvent.VK_MULTIPLY) {
			return Display.KEY_ASTERISK;
		}
		if (c == '#') {
			return Display.KEY_POUND;
		}
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
			return Display.KEY_0 + code - KeyEvent.VK_0;
		}
		switch (code) {
		case KeyEvent.VK_LEFT: return Display.KEY_LEFT;
		case KeyEvent.VK_UP: return Display.KEY_UP;
		case KeyEvent.VK_RIGHT: return Display.KEY_RIGHT;
		case KeyEvent.VK_DOWN: return Display.KEY_DOWN;
		case KeyEvent.VK_ENTER: return Display.KEY_SELECT;
		case KeyEvent.VK_F1: return Display.KEY_SOFT1;
		case KeyEvent.VK_F2: return Display.KEY_SOFT2;
		default: return -1;
		}
	}

	static void send(int type, KeyEvent e) {
		int key = phoneKey(e);
		if (key >= 0 && Display.getCurrent() instanceof Canvas) {
			((Canvas) Display.getCurrent()).processEvent(type, key);
		}
	}

	public static void main(String[] args) throws Exception {
		final IApplication app = launch(args);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		final Image screen = Image.createImage(Display.width, Display.height);
		final java.awt.Canvas view = new java.awt.Canvas() {
			public void update(java.awt.Graphics g) {
				paint(g);
			}

			public void paint(java.awt.Graphics g) {
				if (Display.getCurrent() instanceof Canvas) {
					((Canvas) Display.getCurrent()).paint(screen.getGraphics());
				}
				g.drawImage(screen.buffer, 0, 0, null);
			}
		};
		view.setPreferredSize(new Dimension(Display.width, Display.height));
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				send(Display.KEY_PRESSED_EVENT, e);
			}

			public void keyReleased(KeyEvent e) {
				send(Display.KEY_RELEASED_EVENT, e);
			}
		});
		view.setFocusTraversalKeysEnabled(false);
		java.awt.Frame window = new java.awt.Frame(args[args.length - 1]);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			public void windowIconified(WindowEvent e) {
				((MApplication) app).processSystemEvent(4, 0);
			}

			public void windowDeiconified(WindowEvent e) {
				((MApplication) app).processSystemEvent(4, 1);
			}
		});
		window.add(view);
		window.setResizable(false);
		window.pack();
		window.setVisible(true);
		view.requestFocus();
		Display.screen = new Runnable() {
			public void run() {
				view.repaint();
			}
		};
	}
}
