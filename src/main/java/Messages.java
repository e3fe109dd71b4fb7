/*
 * Loads the game's texts from the messages.txt resource, one string per line, and looks them up by
 * line index.
 */
import java.io.IOException;
import java.io.InputStream;

public class Messages {
	public String texts[];

	public final String getText(int nr) {
		return texts[nr];
	}

	// insert a String in place of {x} where x is a non-negative int value
	public static String replacePlaceholder(String in, int nr, String tekst) {
		int pos;
		String placeholder = "{" + nr + "}";
		// Replaces every occurrence of the placeholder, e.g. ("Score {0}", 0, "12") gives "Score
		// 12".
		for (; in.indexOf(placeholder) >= 0; in = in.substring(0, pos) + tekst
				+ in.substring(pos + placeholder.length()))
			pos = in.indexOf(placeholder);
		return in;
	}

	public Messages(Funny_Balls master) throws Exception {
		InputStream in = getClass().getResourceAsStream("/messages.txt");
		if (in == null)
			throw new IOException();

		texts = new String[100];

		int code = 0, nr = 0;
		char c = 0;
		boolean escaped = false;
		StringBuffer tmp = new StringBuffer();
		try {
			// Each byte becomes one char; LF ends a string, CR is dropped, and a backslash makes
			// the next char literal, except that backslash n gives a newline.
			for (; (code = in.read()) != -1;) {
				c = (char) code;
				if (c == 10) {
					++nr;
					System.gc();
					// The array grows by 100 when full; text after the last LF becomes a final
					// entry, so a file ending with LF yields an empty last string, and the array
					// is then trimmed to exactly nr + 1 entries.
					if (nr == texts.length)
						resize(nr + 100, nr);
					texts[nr - 1] = tmp.toString();
					master.loader.step();
					tmp = new StringBuffer();
					continue;
				}
				if (c == 92 && !escaped) {
					escaped = true;
					continue;
				}
				if (c != 13) {
					if (escaped) {
						escaped = false;
						if (c == 110)
							tmp.append("\n");
						else
							tmp.append(c);
					} else
						tmp.append(c);
				}
			}
			texts[nr] = tmp.toString();
			master.loader.step();
		} finally {
			in.close();
		}
		System.gc();
		resize(nr + 1, nr + 1);
	}

	private final void resize(int size, int count) {
		String nw[] = new String[size];
		for (int i = 0; i < count; ++i)
			nw[i] = texts[i];
		texts = nw;
	}
}
