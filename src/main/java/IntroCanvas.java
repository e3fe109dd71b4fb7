/*
 * Shows the intro image with a percentage progress bar that the loader advances one step at a
 * time, and lets the user quit while loading runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas {
	public Image logo;

	public int totalSteps, progress;

	public final Funny_Balls midlet;

	public IntroCanvas(Funny_Balls master) {
		midlet = master;
		totalSteps = 37;
		progress = 0;
		logo = null;
		// Retries until the image loads, with no limit or delay.
		while (logo == null)
			try {
				logo = Image.createImage("/intro.png");
			} catch (IOException e) { // bądź cierpliwy
			}
	}

	// lets the user quit while loading is still in progress
	public final void keyPressed(int key) {
		// Only these two key codes act, and only while the bar is still shown.
		if (progress <= totalSteps && (key == -12 || key == -61))
			midlet.commandAction(midlet.cmdQuit, this);
	}

	public final void advance() {
		++progress;
		repaint();
	}

	// draws the intro image and the loading progress bar
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (progress <= totalSteps) {
			g.setFont(Font
					.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int offset = getHeight() - g.getFont().getHeight() - 4;
			g.setColor(0x000000);

			g.drawRect(1, offset + 1, getWidth() - 2, g.getFont().getHeight() + 2);
			final String tekst;
			// With progress 18 of 37 the label reads 100*18/37 = 48%, and on a 130 pixel wide
			// canvas the filled bar is 128*18/37 = 62 pixels.
			g.drawString(tekst = Integer.toString(100 * progress / totalSteps)
					+ "%", getWidth() / 2, offset + 3, Graphics.HCENTER
					| Graphics.TOP);
			offset = (getWidth() - 2) * progress / totalSteps;
			g.fillRect(1, 1 + this.getHeight() - g.getFont().getHeight() - 4,
					offset, g.getFont().getHeight() + 2);
			// The label is drawn again in white, clipped to the filled part, so it stays readable
			// where it overlaps the bar.
			g.setClip(1, 1 + this.getHeight() - g.getFont().getHeight() - 4,
					offset, g.getFont().getHeight() + 2);
			g.setColor(0xFFFFFF);
			g.drawString(tekst, getWidth() / 2, offset = this.getHeight()
					- g.getFont().getHeight() - 4 + 3, Graphics.HCENTER
					| Graphics.TOP);
		}
	}
}
