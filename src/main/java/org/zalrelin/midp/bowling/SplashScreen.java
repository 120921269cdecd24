package org.zalrelin.midp.bowling;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {

	private Display display;
	private Displayable next;

	private Timer timer = null;

	private Image logo;
	int logoX, logoY;

	public static int launches;


	public SplashScreen(Display display, Displayable next) {
		this.display= display;
		this.next = next;
		try {
			logo = Image.createImage(unscramble(""));
			// Don't hard code the width/height
			logoX = (getWidth() - logo.getWidth()) / 2;
			logoY = (getHeight() - logo.getHeight()) / 2;
		}
		catch (IOException e) {
			
		}

		display.setCurrent(this);
	}


	protected void paint(Graphics g) {
		// clear to white
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (logo != null) {
			g.drawImage(logo, logoX, logoY, Graphics.TOP| Graphics.LEFT);
		}
	}


	protected void keyPressed(int keyCode) {
		dismiss();
	}


	protected void pointerPressed(int x, int y) {
		dismiss();
	}


	protected void showNotify() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new org.zalrelin.midp.bowling.TickTask(this, new AccessMarker()), 2500);
		}
	}


	private class TickTask extends TimerTask {
		public void run() {
			dismiss();
		}
	}


	static void dismissSplash(SplashScreen splash) {
		splash.dismiss();
	}


	private synchronized void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		display.setCurrent(next);
	}


	/**
	 * Very simple method to scramble a string so that it is not readily found.
	 * Not a security implementation just a simple solution for security by obscurity.
	 * 
	 * This works since XOR of a XOR b XOR b = a
	 * @param in the string to scramble
	 * @return the scrambled string
	 */
	private static String unscramble(String in) {
		char[] buf = in.toCharArray();
		final int len = buf.length;

		for (int i = 0; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0: key = 0x76; break;
				case 1: key = 0x15; break;
				case 2: key = 0x23; break;
				case 3: key = 0x41; break;
				default: key = 0x5A; break;
			}
			buf[i] ^= key;
		}

		return new String(buf);
	}

}
