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

/**
 * Holds scoreCount entries in descending order; names are exactly nameLength characters, padded
 * with spaces.
 */
public class ScoresCanvas extends Canvas {

	public static int scoreCount = 5, nameLength = 6;

	public int scores[];

	public char names[][];

	public RecordStore store = null;

	public int width, height;

	public int highlight;

	/**
	 * Stays true whenever the last load or save did not finish; callers treat it as a storage
	 * failure.
	 */
	public boolean loading;

	public Messages messages;

	public ScoresCanvas(Messages incomingmsgs, Display parent) {
		messages = incomingmsgs;
		loading = false;
		names = new char[ScoresCanvas.scoreCount][ScoresCanvas.nameLength];
		scores = new int[ScoresCanvas.scoreCount];
		for (int kek = 0; kek < ScoresCanvas.scoreCount; ++kek)
			scores[kek] = 0;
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
			// While a row is highlighted, only that row is bold.
			if (highlight >= 0 && highlight != i)
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0));
			else
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0));
			// Zero scores are drawn as empty rows.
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
	public final int findSlot(int kik) {
		// Strict comparison: a tie goes below the existing score and 0 never qualifies. With
		// {50,40,30,0,0}, findSlot(40) is 2 and findSlot(0) is -1.
		for (int kek = 0; kek < scoreCount; ++kek)
			if (kik > scores[kek])
				return kek;
		return -1;
	}

	// add data to score array
	public final int addScore(String name, int score) {
		// highlight is set even to -1, which clears the highlight.
		int kek = highlight = findSlot(score);
		if (kek == -1)
			return kek;
		// Entries below the slot move down one place; the last one drops off.
		for (int kok = scoreCount - 1; kok > kek; --kok) {
			scores[kok] = scores[kok - 1];
			for (int kuk = 0; kuk < nameLength; ++kuk)
				names[kok][kuk] = names[kok - 1][kuk];
		}
		scores[kek] = score;
		if (name == null)
			name = messages.getText(25);
		// flatten and trim the name
		name = name.replace('\n', ' ').trim();
		// The name is cut or space-padded to nameLength, so "ab" is stored as "ab    ".
		for (int kok = 0; kok < nameLength; ++kok)
			if (kok < name.length())
				names[kek][kok] = name.toCharArray()[kok];
			else
				names[kek][kok] = ' ';
		save();
		return kek;
	}

	// load data from rms
	public final void load() {
		loading = true;
		try {
			store = RecordStore.openRecordStore("BestScores", true);
		} catch (Exception e) {
			// store is not opened, so loading stays true and closeStore is skipped.
			return;
		}
		if (store != null)
			try {
				if (store.getNumRecords() != 0) {
					// Only the most recently added record ID is read; the table lives in that
					// single record.
					byte[] data = store.getRecord(store.getNextRecordID() - 1);
					if (data != null) {
						ByteArrayInputStream b_in = new ByteArrayInputStream(
								data);
						DataInputStream d_out = new DataInputStream(b_in);
						for (int kek = 0; kek < scoreCount; ++kek) {
							scores[kek] = d_out.readInt();
							for (int kok = 0; kok < nameLength; ++kok)
								names[kek][kok] = d_out.readChar();
						}
					}
				}
				// Reached only after a full read or with an empty store; any exception leaves
				// loading true.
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
			// Record layout per entry is an int score then nameLength chars: 5 * (4 + 12) = 80
			// bytes.
			for (int kek = 0; kek < scoreCount; ++kek) {
				d_out.writeInt(scores[kek]);
				for (int kok = 0; kok < nameLength; ++kok)
					d_out.writeChar(names[kek][kok]);
			}
		} catch (IOException e) {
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
				// The existing record is overwritten so the store keeps one record.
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
