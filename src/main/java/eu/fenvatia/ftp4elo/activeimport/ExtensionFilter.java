/*
 * Sorts plain files by the first extension each name ends with and counts the hits per extension.
 * It accepts only files whose first match sits at acceptIndex. A '*' entry matches every name, so
 * it catches whatever earlier entries missed.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Counts each plain file under the first extension it matches ("*" matches any) and accepts the
 * files counted at acceptIndex.
 */
public class ExtensionFilter implements FileFilter {
	private final String[] extensions;
	private final boolean ignoreCase;
	private final int acceptIndex;
	private final int[] counters;

	public ExtensionFilter(String[] extensions, boolean ignoreCase, int acceptIndex) {
		this.extensions = extensions;
		this.ignoreCase = ignoreCase;
		this.acceptIndex = acceptIndex;
		this.counters = new int[extensions.length];
	}

	@Override
	public boolean accept(File file) {
		if (!file.isFile()) {
			return false;
		}
		String name = ignoreCase ? file.getName().toLowerCase(Locale.ROOT) : file.getName();
		for (int i = 0; i < extensions.length; i++) {
			String extension = ignoreCase ? extensions[i].toLowerCase(Locale.ROOT) : extensions[i];
			// With {".err", "*"} and acceptIndex 1, 'a.txt.err' counts at 0 and is refused, while
			// 'a.txt' counts at 1 and is accepted; with ignoreCase both sides are lowercased
			// first.
			if ("*".equals(extension) || name.endsWith(extension)) {
				counters[i]++;
				return i == acceptIndex;
			}
		}
		return false;
	}

	public int[] getCounters() {
		return counters;
	}
}
