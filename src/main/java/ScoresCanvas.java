/*
 * Keeps a table of five best scores with six-character names, sorted from highest down, draws it
 * as a grid, and stores it in the BestScores record store. The constructor loads the table, and
 * addScore inserts a score and saves at once. Both load and save set loading to true and clear it
 * only on success, so callers read loading as the result of the last store access.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoresCanvas extends Canvas {

	public static int scoreCount = 5, nameLength = 6;

	public int scores[];

	public char names[][];

	public RecordStore store = null;

	public int width, height;

	/**
	 * The row drawn in bold while the others are plain; -1 draws every row in bold.
	 */
	public int highlight;

	public boolean loading;

	public Messages messages;

	public ScoresCanvas(Messages incomingmsgs, Display parent) {
		messages = incomingmsgs;
		loading = false;
		names = new char[ScoresCanvas.scoreCount][ScoresCanvas.nameLength];
		scores = new int[ScoresCanvas.scoreCount];
		for (int i = 0; i < ScoresCanvas.scoreCount; ++i)
			scores[i] = 0;
		// The result of the load is left in loading for the loader to check.
		load();
		width = getWidth();
		height = getHeight();
		highlight = -1;
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD
				| Font.STYLE_ITALIC, Font.SIZE_LARGE));
		int offset = g.getFont().getHeight() - 1;
		g.setColor(0xAAAAAA);
		g.fillRect(0, 0, width, offset);
		g.setColor(0x000000);
		g.drawString(messages.getText(23), width / 2, 2,
				Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM));
		g.drawLine(0, 0, width, 0);
		g.drawLine(0, offset, width, offset);
		// obrys
		g.drawLine(0, offset + g.getFont().getHeight() * scoreCount, 0, 0);
		g.drawLine(width / 2 + 7, offset + g.getFont().getHeight()
				* scoreCount, width / 2 + 7, offset);
		g.drawLine(width - 1, offset + g.getFont().getHeight() * scoreCount,
				width - 1, 0);
		for (int i = 0; i < scoreCount; i++) {
			if (highlight >= 0 && highlight != i)
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			else
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// Slots with score 0 leave their row blank.
			if (scores[i] > 0) {
				g.drawString(Integer.toString(scores[i]), width - 2, offset
						+ 2, Graphics.RIGHT | Graphics.TOP);
				g.drawString(String.valueOf(names[i]), 1, offset + 2,
						Graphics.LEFT | Graphics.TOP);
			}
			offset += g.getFont().getHeight();
			g.drawLine(0, offset, width, offset);
		}
	}

	// find index of value on sorted high score list
	public final int findSlot(int score) {
		// Returns the first slot the score strictly beats, so ties go below: with scores 50, 40,
		// 30, 0, 0 a score of 40 gets slot 2, and a score of 0 gets -1.
		for (int i = 0; i < scoreCount; ++i)
			if (score > scores[i])
				return i;
		return -1;
	}

	// add data to score array
	public final int addScore(String name, int score) {
		// highlight is set even when the score does not qualify, and then -1 leaves every row
		// bold.
		int slot = highlight = findSlot(score);
		if (slot == -1)
			return slot;
		// Moves the lower entries down one place; the old last entry is dropped.
		for (int i = scoreCount - 1; i > slot; --i) {
			scores[i] = scores[i - 1];
			for (int j = 0; j < nameLength; ++j)
				names[i][j] = names[i - 1][j];
		}
		scores[slot] = score;
		if (name == null)
			name = messages.getText(25);
		// flatten and trim the name
		name = name.replace('\n', ' ').trim();
		// Names are cut or padded with spaces to six chars.
		for (int i = 0; i < nameLength; ++i)
			if (i < name.length())
				names[slot][i] = name.toCharArray()[i];
			else
				names[slot][i] = ' ';
		save();
		return slot;
	}

	// load data from rms
	public final void load() {
		loading = true;
		try {
			store = RecordStore.openRecordStore("BestScores", true);
		} catch (Exception e) {
			return;
		}
		if (store != null)
			try {
				if (store.getNumRecords() != 0) {
					// The table lives in the record with the last assigned id, the same one save
					// overwrites.
					byte[] data = store.getRecord(store.getNextRecordID() - 1);
					if (data != null) {
						ByteArrayInputStream b_in = new ByteArrayInputStream(
								data);
						DataInputStream d_in = new DataInputStream(b_in);
						// Each entry is an int score followed by six chars, 16 bytes in all, so
						// the record holds 80 bytes.
						for (int i = 0; i < scoreCount; ++i) {
							scores[i] = d_in.readInt();
							for (int j = 0; j < nameLength; ++j)
								names[i][j] = d_in.readChar();
						}
					}
				}
				// An empty store also counts as a successful load and leaves the zeroed table.
				loading = false;
			} catch (Exception e) {
			}
		closeStore();
	}

	// save data to rms
	public final void save() {
		loading = true;
		ByteArrayOutputStream b_out = new ByteArrayOutputStream();
		DataOutputStream d_out = new DataOutputStream(b_out);
		try {
			for (int i = 0; i < scoreCount; ++i) {
				d_out.writeInt(scores[i]);
				for (int j = 0; j < nameLength; ++j)
					d_out.writeChar(names[i][j]);
			}
		} catch (IOException e) {
			// Any failure to write or open returns with loading still true.
			return;
		}
		byte data[] = b_out.toByteArray();
		try {
			store = RecordStore.openRecordStore("BestScores", true);
		} catch (Exception e) {
			return;
		}
		if (store != null)
			try {
				// The first save adds the record; later saves overwrite it in place.
				if (store.getNumRecords() > 0)
					store.setRecord(store.getNextRecordID() - 1, data, 0,
							data.length);
				else
					store.addRecord(data, 0, data.length);
				loading = false;
			} catch (RecordStoreException e) {
			}
		closeStore();
	}

	private final void closeStore() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
