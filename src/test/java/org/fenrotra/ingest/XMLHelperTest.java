/*
 * Checks that XMLHelper takes a self-closing tag as a whole section. getTagList returns it as its
 * own item, and adding a <flag/> section the document already has leaves it unchanged.
 */
package org.fenrotra.ingest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class XMLHelperTest {

	@Test
	public void selfClosingSectionsEndWithThemselves() {
		assertEquals(Arrays.asList("<item id=\"1\"/>", "<item id=\"2\">two</item>"),
				XMLHelper.getTagList("<root><item id=\"1\"/><item id=\"2\">two</item></root>", "item"));
		assertEquals("<root><flag/><b>x</b></root>", XMLHelper.addXMLSection("<root><flag/><b>x</b></root>", "<flag/>", true));
	}
}
