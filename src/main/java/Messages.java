import java.io.IOException;
import java.io.InputStream;

public class Messages {
	public String texts[];

	public final String getText(int nr) {
		return texts[nr];
	}

	// insert a String in place of {x} where x is a non-negative int value
	public static String replacePlaceholder(String in, int nr, String tekst) {
		int fagin;
		String fag = "{" + nr + "}";
		// tekst must not contain the placeholder itself, or replacing never ends.
		for (; in.indexOf(fag) >= 0; in = in.substring(0, fagin) + tekst
				+ in.substring(fagin + fag.length()))
			fagin = in.indexOf(fag);
		return in;
	}

	/**
	 * Each LF ends one entry, CR is dropped, backslash-n becomes a newline and a backslash before
	 * any other character keeps that character. "a\nb\n" yields {"a", "b", ""}. Every entry
	 * advances the loader, so a cancelled load throws from here.
	 */
	public Messages(Funny_Balls master) throws Exception {
		InputStream in = getClass().getResourceAsStream("/messages.txt");
		if (in == null)
			throw new IOException();

		texts = new String[100];

		int rl_int = 0, nr = 0;
		char rl = 0;
		boolean fajsletter = false;
		StringBuffer tmp = new StringBuffer();
		try {
			for (; (rl_int = in.read()) != -1;) {
				rl = (char) rl_int;
				if (rl == 10) {
					++nr;
					System.gc();
					if (nr == texts.length)
						resize(nr + 100, nr);
					texts[nr - 1] = tmp.toString();
					master.loader.step();
					tmp = new StringBuffer();
					continue;
				}
				if (rl == 92 && !fajsletter) {
					fajsletter = true;
					continue;
				}
				if (rl != 13) {
					if (fajsletter) {
						fajsletter = false;
						if (rl == 110)
							tmp.append("\n");
						else
							tmp.append(rl);
					} else
						tmp.append(rl);
				}
			}
			texts[nr] = tmp.toString();
			master.loader.step();
		} finally {
			in.close();
		}
		System.gc();
		// Trims the array to exactly the entries read.
		resize(nr + 1, nr + 1);
	}

	private final void resize(int sik, int kik) {
		String nw[] = new String[sik];
		for (int kek = 0; kek < kik; ++kek)
			nw[kek] = texts[kek];
		texts = nw;
	}
}
