package org.fenrotra.ingest.util.parsers;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexXMLParser implements FlattenerParser {
	private String attrTags = "";
	private static final String TAG_PATTERN = "(</?([a-zA-Z_0-9:]+)(.*?)" + ">)";
	private static final String ATTR_PATTERN = "([\\w:\\-]+)" + // Match attribute name
			"(?:\\s*=\\s*)" + // Non-capture any whitespace / equal sign / whitespace
			"(\".*?\"|" + // Match double quoted attribute value or...
			"'.*?'|" + // Match single quoted attribute value or...
			"[^\\s]+)"; // Match unquoted attribute value

	private Pattern tagPattern = Pattern.compile(TAG_PATTERN);
	private Pattern attrPattern = Pattern.compile(ATTR_PATTERN);

	public RegexXMLParser() {

	}

	/**
	 * Attributes whose names occur in attrTags are added to the generated
	 * paths as [@name=value].
	 *
	 * @param attrTags attribute names to keep in the paths
	 */
	public RegexXMLParser(String attrTags) {
		this.attrTags = attrTags;
	}

	/**
	 * Parses a byte buffer into a ArrayList<Map.Entry<String,String>> containing
	 * xpaths to values
	 *
	 * @param source xml
	 * @return ArrayList of xml
	 */
	@Override
	public ArrayList<Map.Entry<String, String>> parse(byte[] source) {
		try {
			// UTF-8 is a charset every JVM must support, so the platform-default fallback is not
			// reached in practice.
			return parse(new String(source, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return parse(new String(source));
		}
	}

	/**
	 * Parses a String into a ArrayList<Map.Entry<String,String>> containing
	 * xpaths to values
	 *
	 * @param source xml
	 * @return ArrayList of xml
	 */
	public ArrayList<Map.Entry<String, String>> parse(String source) {
		ArrayList<Map.Entry<String, String>> result = new ArrayList<>();
		ArrayList<Map.Entry<String, Integer>> stack = new ArrayList<>();
		HashMap<String, Integer> stackCounter = new HashMap<>();
		int lastOffset = 0;
		// remove newlines
		String fragment = source.replaceAll("\\n", "");
		// remove xml comments, hopefully before it gets to user types
		fragment = fragment.replaceAll("<!--.*?-->", "");
		Matcher matcher = tagPattern.matcher(fragment);
		// The loop stops once find() fails, so text after the last tag is never emitted.
		matcher.find();

		while (!matcher.hitEnd()) {
			String tag = matcher.group();

			// If we have gap, create /text() out of it
			if ((matcher.start() != lastOffset)
					&& (fragment.substring(lastOffset, matcher.start()).trim().length() > 0)) {
				// tag was empty to begin with, so since there is something,
				// lets store it
				// put in result
				result.add(new AbstractMap.SimpleEntry<>(currentPath(stack, stackCounter) + "/text()",
						fragment.substring(lastOffset, matcher.start())));

				lastOffset = matcher.end();
			} else {
				lastOffset = matcher.start();
			}
			// Self-enclosed,
			if (tag.endsWith("/>")) {

				// Self-closing elements are neither pushed nor counted, so repeated empty siblings
				// share one path with no index.
				String str = currentPath(stack, stackCounter) + "/" + matcher.group(2) + gatherAttrs(matcher.group(3));
				result.add(new AbstractMap.SimpleEntry<>(str, ""));
				lastOffset = matcher.end();
			} else if (tag.startsWith("</")) { // end tag
				// check if end tag and prev tag have the same name
				// assume that stack size > 0
				Map.Entry<String, Integer> prevElement;
				// Taken before the pop, so this is the closing element's own path, index included.
				// Its value is the raw markup from start tag to end tag.
				String tagName = currentPath(stack, stackCounter);
				try {
					prevElement = stack.remove(stack.size() - 1);
				} catch (IndexOutOfBoundsException e) {
					throw new IllegalArgumentException("Invalid XML record: endtag found=" + tag
							+ ", no startTag matched");
				}
				int prevStart = prevElement.getValue();
				// Stack keys carry the [@name=value] suffix, so only the name prefix is compared.
				if (!prevElement.getKey().startsWith(matcher.group(2))) {
					throw new IllegalArgumentException("Invalid XML record: endtag found=" + tag
							+ ", startTag path matched=" + prevElement.getKey());
				}

				String value = fragment.substring(prevStart, matcher.end());
				result.add(new AbstractMap.SimpleEntry<>(tagName, value));

				lastOffset = matcher.end();
				// Counts the element under its parent path without its own index. Later siblings
				// with the same name and kept attributes then get [1], [2] and so on from
				// currentPath.
				countTheStack(currentPath(stack, stackCounter) + "/" + prevElement.getKey(), stackCounter);
			} else { // start tag
				String tagName = matcher.group(2) + gatherAttrs(matcher.group(3));
				stack.add(new AbstractMap.SimpleEntry<>(tagName, matcher.start()));
				lastOffset = matcher.end();
			}
			matcher.find();
		} // while


		// Roll through the stack counter, and get counts > 1. Deeper paths go first: indexing a
		// parent first would change its children's paths, so their own counters would miss them.
		for (Map.Entry<String, Integer> counterEntry : new TreeMap<>(stackCounter).descendingMap().entrySet()) {
			if (counterEntry.getValue() > 1) {
				// All matching entries, set them to element[0]
				for (int i = 0; i < result.size(); i++) {
					Map.Entry<String, String> entry = result.get(i);
					if (entry.getKey().equals(counterEntry.getKey())
							|| entry.getKey().startsWith(counterEntry.getKey() + "/")) {
						result.set(i, new AbstractMap.SimpleEntry<>(new StringBuffer(entry.getKey())
								.insert(counterEntry.getKey().length(), "[0]").toString(), entry.getValue()));
					}
				}
			}
		}

		return result;
	} // parse


	private String gatherAttrs(String attrs) {
		StringBuffer result = new StringBuffer();
		Matcher attrMatcher = attrPattern.matcher(attrs);
		while (attrMatcher.find()) {
			String attrName = attrMatcher.group(1).trim(); // Attribute name
			String attrValue = attrMatcher.group(2).trim(); // Attribute value
			// An attribute is kept when its name occurs anywhere in attrTags as a substring. The
			// value keeps its quotes, so type="main" becomes [@type="main"].
			if (attrTags.indexOf(attrName) > -1) {
				result.append("[@").append(attrName).append('=').append(attrValue).append("]");
			}
		}
		return result.toString();
	}

	// Create the path based on the entries on the stack
	// append brackets where needed
	private String currentPath(ArrayList<Map.Entry<String, Integer>> stack, HashMap<String, Integer> stackCounter) {
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < stack.size(); i++) {
			String key = stack.get(i).getKey();
			path.append("/").append(key);
			String pathKey = path.toString();
			// append brackets and counter where needed
			// numbering for xpaths start at 1
			if ((stackCounter.get(pathKey) != null) && (stackCounter.get(pathKey) > 0)) {
				path.append("[").append(stackCounter.get(pathKey)).append("]");
			}
		}

		return path.toString();
	}

	private void countTheStack(String path, HashMap<String, Integer> stackCounter) {
		Integer counter = stackCounter.get(path);
		if (counter == null) {
			stackCounter.put(path, new Integer(1));
		} else
			stackCounter.put(path, new Integer(counter.intValue() + 1));
	}
}
