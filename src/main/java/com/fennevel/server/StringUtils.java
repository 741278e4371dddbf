/*
 * Provides text helpers: wildcard matching with * and ?, semicolon splitting that respects double
 * quotes, tab splitting into a fixed number of columns, and finding the first of several
 * characters. ConnectionReader uses indexOfAny to cut line endings.
 */
package com.fennevel.server;

/**
 * Wildcard matching and string split helpers.
 */
final class StringUtils {
	protected static final char[] HEX_DIGITS=
			"0123456789ABCDEF".toCharArray();
	
	public static boolean matchesWildcard(String src, String wildcard) {
		return matchesWildcardFrom(src, wildcard, 0,0);
	}
	
	private static boolean matchesWildcardFrom(String src, String wildcard, int srcPos, int wildPos) {
		final int stopSrc=src.length();
		final int stopWild=wildcard.length();
		char actChar, actWild;
		int ix;
		while (true) {
			// Once src is used up, only stars may remain, each matching an empty run, so "*"
			// matches an empty src.
			if (srcPos==stopSrc)
				return wildcard.substring(wildPos).replace("*", "").isEmpty();
			if (wildPos==stopWild)
				return false;
			actChar=src.charAt(srcPos);
			actWild=wildcard.charAt(wildPos);
			// A star that ends the pattern matches the rest. Otherwise each start position in src
			// is tried recursively, so a*c against abc fails at b and succeeds at c.
			if (actWild=='*') {
				if (++wildPos==stopWild)
					return true;
				ix=srcPos;
				while (true) {
					if (ix>stopSrc)
						return false;
					if (matchesWildcardFrom(src, wildcard, ix,wildPos))
						return true;
					++ix;
				}
			}
			if (actChar!=actWild && (actWild!='?'))
				return false;
			srcPos=srcPos+1;
			wildPos=wildPos+1;
		}
	}
	
	public static String[] splitSemicolons(String source) {
		final int MAX_ARGS=200;
		String[] dest=new String[MAX_ARGS];
		boolean inQuotes=false, requiresFinishing;
		int start=-1, end, index=0;
		char cc;
		// Quotes toggle a mode in which semicolons are kept and the quote characters stay in the
		// output; empty fields are dropped. The input a;;"b;c" yields a and "b;c", quotes
		// included.
		for (end=0, requiresFinishing=false; end<source.length(); end=end+1) {
			cc=source.charAt(end);
			if (cc=='\"') {
				inQuotes=!inQuotes;
				requiresFinishing=true;
			} else if (!inQuotes) {
				if (cc==';') {
					if (requiresFinishing) {
						if (index >= MAX_ARGS)
							break;
						dest[index] = source.substring(start + 1, end);
						index++;
						start = end;
						requiresFinishing = false;
					} else
						start=end;
				} else
					requiresFinishing=true;
			}
		}
		if (requiresFinishing && index < MAX_ARGS) {
			// remainder after the last separator
			dest [index]=source.substring(start + 1);
			index=index + 1;
		}
		// At 200 fields the full buffer is returned without trimming.
		if (index >= MAX_ARGS)
			return dest;
		String[] result=new String[index];
		for (end=0; end<index; end=end+1)
			result[end]=dest[end];
		return result;
	}
	
	/**
	 * Columns past the last tab stay null, and text after the columnCount-th tab is dropped. For
	 * example, a, tab, b with 3 columns gives a, b and null.
	 */
	public static String[] splitTabs(String source, int columnCount) {
		String[] columns=new String[columnCount];
		columns[0]=source;
		int tabIndex, startFrom=0;
		for (int col = 0; col < columnCount; col=col+1) {
			tabIndex=source.indexOf('\t',startFrom);
			if (tabIndex==(-1)) {
				columns[col]=source.substring(startFrom);
				break;
			}
			columns[col]=source.substring(startFrom, tabIndex);
			startFrom=tabIndex + 1;
		}
		return columns;
	}
	
	static int indexOfAny(String source, String anyOne) {
		for (int stri=0; stri<source.length(); stri++) {
			final char cc=source.charAt(stri);
			for (int ix=0; ix<anyOne.length(); ix++) {
				if (cc==anyOne.charAt(ix))
					return stri;
			}
		}
		return -1;
	}
}
