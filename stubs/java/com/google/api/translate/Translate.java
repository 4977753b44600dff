// Stand-in for com.google.api.translate.Translate (google-api-translate-java, not served by any registry).
// The web service it called is gone; this one runs the local Apertium translator (`apertium`
// command with its language-pair packages) and fails, as the service did on an error, when no
// installed pair fits.
package com.google.api.translate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Translate {
	private static volatile String sReferrer;
	private static List<String> sModes;

	private Translate() {
	}

	/** The site the real client named to the web service; Apertium runs locally and needs none. */
	public static void setHttpReferrer(String referrer) {
		sReferrer = referrer;
	}

	/**
	 * Translates text from one language to another. With from AUTO_DETECT, every installed pair
	 * into the target is tried and the source whose output has the fewest unknown words wins.
	 */
	public static String execute(String text, Language from, Language to) throws Exception {
		List<String> modes = new ArrayList<String>();
		for (String mode : installedModes()) {
			String[] pair = mode.split("-");
			if (pair.length == 2 && to.isNamed(pair[1])
					&& (from == Language.AUTO_DETECT || from.isNamed(pair[0]))) {
				modes.add(mode);
			}
		}
		if (modes.isEmpty()) {
			throw new Exception("No Apertium language pair for " + from.name() + " to " + to.name());
		}
		String best = modes.get(0);
		if (modes.size() > 1) {
			int fewest = Integer.MAX_VALUE;
			for (String mode : modes) {
				int unknown = 0;
				// Apertium marks each unknown word with a leading '*'.
				for (char c : run(text, "apertium", mode).toCharArray()) {
					if (c == '*') unknown++;
				}
				if (unknown < fewest) {
					fewest = unknown;
					best = mode;
				}
			}
		}
		return run(text, "apertium", "-u", best);
	}

	/** The translation directions Apertium lists, read once. */
	private static synchronized List<String> installedModes() throws Exception {
		if (sModes == null) {
			List<String> modes = new ArrayList<String>();
			for (String line : run("", "apertium", "-l").split("\n")) {
				if (line.trim().length() > 0) modes.add(line.trim());
			}
			sModes = modes;
		}
		return sModes;
	}

	/** Runs the command with text as its input and returns its output; a failure throws. */
	private static String run(String text, String... command) throws Exception {
		File input = File.createTempFile("translate", ".txt");
		try {
			OutputStream out = new FileOutputStream(input);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			Process process = new ProcessBuilder(command).redirectInput(input).redirectErrorStream(true).start();
			String output = readAll(process.getInputStream());
			if (process.waitFor() != 0) {
				throw new Exception("Apertium failed: " + output.trim());
			}
			return output;
		} finally {
			input.delete();
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
