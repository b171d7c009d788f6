package org.fenrotra.ingest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * Utility class for static helper methods relating to XML.
 *
 */

public final class XMLHelper
{

	/** Private constructor to prevent instantiation */
	private XMLHelper() {}
	
	/**
	 * Marshalls the object with the provided JAXB context
	 */
	public static String toXML(final JAXBContext context, final Object object) {
	    // A marshalling failure is thrown as an IllegalStateException, so no partial text is
	    // returned as if it were the object's XML.
	    StringWriter stringWriter = new StringWriter();
	    try {
	    	Marshaller marshaller = context.createMarshaller();
	    	marshaller.marshal(object, stringWriter);
	        stringWriter.close();
	    } catch (JAXBException je) {
	        throw new IllegalStateException(je);
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	    return stringWriter.toString();
	}
	
	/**
	 * Returns a boolean indicating whether or not the provided xml is well-formed.
	 * Will accept url (default) or xml string (pass in "xmlString" as second argument) 
	 * @param args
	 * @return
	 */
	public static boolean isWellFormed(String ... args) {
	    //Factory to generate parser
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setValidating(false);
	    factory.setNamespaceAware(true);
	    
	    InputSource source = null;
	    ErrorHandler handler;
	    // Only a call with exactly two arguments, the second equal to "xmlString", parses args[0]
	    // as XML text; any other call treats args[0] as a system id such as a URL or file path. A
	    // call with no arguments throws ArrayIndexOutOfBoundsException.
	    if (args.length == 2 && args[1].equals("xmlString")) {
	      source = new InputSource(new StringReader(args[0]));
	      handler = new SilentErrorHandler();
	    }
	    else {
		    source = new InputSource(args[0]);
		    handler = new SimpleErrorHandler();
	    }
	    boolean isWellFormed = true;
	    // The features are set inside the try so a parser that rejects them makes the method
	    // return false rather than throw. Every configuration, parse or I/O failure maps to false
	    // without reporting the cause.
	    try {
	      // do not resolve external entities
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      SAXParser parser = factory.newSAXParser();
	      XMLReader reader = parser.getXMLReader();
	      reader.setErrorHandler(handler);
	      reader.parse(source);
	    }
	    catch (ParserConfigurationException pce) {
	    	isWellFormed = false;
	    }
	    catch (SAXException se) {
	    	isWellFormed = false;
	    }
	    catch (IOException ioe) {
	    	isWellFormed = false;
	    }
	    return isWellFormed;
	}
	
	/**
	 * Removes the namespace and xml preamble from an xmlString
	 * @param xmlString
	 * @return
	 */
	public static String removeXmlStringNamespaceAndPreamble(String xmlString) {
		// Removes every <?...?> block, not just the XML declaration. The optional group also
		// matches empty text everywhere, which replaces nothing.
		xmlString = xmlString.replaceAll("(<\\?[^<]*\\?>)?", ""); /* remove preamble */
		// Strips default and prefixed declarations up to the second quote, e.g. <a xmlns:p="u"
		// id="1"> becomes <a  id="1">. The space before the declaration is kept.
		xmlString = xmlString.replaceAll("xmlns.*?(\"|\').*?(\"|\')", ""); /* remove xmlns declaration */
		// Only the element prefix right after "<" is removed, e.g. <p:x q:y="1"> becomes <x
		// q:y="1">, so attribute prefixes stay. Closing tags are skipped here because "/" is not a
		// word character.
		xmlString = xmlString.replaceAll("(<)(\\w+:)(.*?>)", "$1$3"); /* remove opening tag prefix */
		xmlString = xmlString.replaceAll("(</)(\\w+:)(.*?>)", "$1$3"); /* remove closing tags prefix */
		return xmlString;
	}
	
	/**
	 * Filter to remove extraneous whitespace from xmlString
	 * @param xmlString
	 * @return
	 */
	public static String removeWhiteSpaces(String xmlString) {
		if (StringUtils.isEmpty(xmlString)) return xmlString;
		xmlString = xmlString.replaceFirst("\\A\\s+", ""); /* remove leading whitespace */
		xmlString = xmlString.replaceFirst("\\s+\\z", ""); /* remove trailing whitespace */
		// Whitespace is removed only where it touches markup. Whitespace inside text content is
		// kept.
		xmlString = xmlString.replaceAll("<\\s+", "<"); 	 /* remove whitespace between < and char */
		xmlString = xmlString.replaceAll("</\\s*", "</");  /* remove whitespace between / and char */
		xmlString = xmlString.replaceAll("\\s+>", ">");    /* remove whitespace between whitespace and > */
		xmlString = xmlString.replaceAll("\\s+/>", "/>");  /* remove whitespace between whitespace and /> */
		xmlString = xmlString.replaceAll("/>\\s+<", "/><");/* remove whitespace between /> and < */
		xmlString = xmlString.replaceAll("(</[^>]+>)\\s+<", "$1<"); /* remove whitespace between tags */
		// Each match consumes the "<" of the next tag, so in "</a> </b> <c>" one pass misses the
		// gap after </b>. The second pass closes the gaps the first one skipped.
		xmlString = xmlString.replaceAll("(</[^>]+>)\\s+<", "$1<");
		xmlString = xmlString.replaceAll("(<[^/][^>]*>)\\s+(<[^/][^>]*/?>)", "$1$2"); /* remove whitespace between tags */
		// The second group consumes the whole next tag, so in "<a> <b> <c>" one pass joins a and b
		// but misses b and c. Whitespace between an opening and a closing tag, as in "<a> </a>",
		// is kept as content.
		xmlString = xmlString.replaceAll("(<[^/][^>]*>)\\s+(<[^/][^>]*/?>)", "$1$2");
		return xmlString;
	}
	
	/**
	 * Get method that takes two strings wrap them in begin/end XML tag brackets and calls get
	 * 
	 * @param xml
	 * @param tag
	 * @return
	 * @see org.fenrotra.ingest.XMLHelper.get
	 */
	public static String get(final String xml, final String tag) {
		// The tags are literal, so an element written with attributes, e.g. <tag id="1">, is not
		// found.
		return get(xml, "<" + tag + ">", "</" + tag +">");
	}

	/**
	 * Returns the value between a provided start and end index on the input xml String
	 * 
	 * @param xml
	 * @param startTag
	 * @param endTag
	 * @return
	 */
	public static String get(final String xml, final String startTag, final String endTag) {
		// Returns the text between the first start tag and the next end tag, or null when either
		// tag is missing or xml is null.
		return StringUtils.substringBetween(xml, startTag, endTag);
	}
    
    /**
     * Returns a list of Strings matching the provided xml elementType
     * 
     * @param xml
     * @param tag
     * @return
     */
	public static List<String> getList(final String xml, final String tag) {
		return getList(xml,"<" + tag + ">", "</" + tag +">");
	}
	/**
	 * Returns a list of Strings matching the provided xml elementType
	 * 
	 * @param xml
	 * @param startTag
	 * @param endTag
	 * @return
	 */
	public static List<String> getList(final String xml, final String startTag, final String endTag) {
		String[] values = StringUtils.substringsBetween(xml, startTag, endTag);
		List<String> all = new ArrayList<String>();
		// substringsBetween returns null when nothing matches; the result is then an empty list,
		// never null.
		if (values != null) all.addAll(Arrays.asList(values));
		return all;
	}

	/**
	 * Returns the xml contents found between tag, wrapped in the tag
	 * @param xml
	 * @param tag
	 * @return
	 */
	public static String getXML(final String xml, final String tag) {
		return getXML(xml, "<" + tag + ">", "</" + tag +">");
	}
	/**
	 * Returns the xml contents found between startTag and endTag
	 * 
	 * @param xml
	 * @param startTag
	 * @param endTag
	 * @return
	 */
	public static String getXML(final String xml, final String startTag, final String endTag) {
		// A missing element yields an empty wrapper such as "<tag></tag>" instead of null.
		String value = StringUtils.substringBetween(xml, startTag, endTag);
		if (value==null) 
			return startTag + "" + endTag;
		else 
			return startTag + value + endTag;
	}
	/**
	 * Scan for all occurrences of the element 'tag' in 'xml' and return a list matching those occurrences.
	 * @param xml
	 * @param tag
	 * @return
	 */
	public static List<String> getTagList(final String xml, final String tag) {
		List<String> result = new ArrayList<String>();
		if (xml==null || tag==null) {
			return result;
		}
		// The tag goes into the regex unquoted. Requiring whitespace or ">" after the name keeps
		// <tagX> from matching; a self-closing <tag/> is not matched either, but one with
		// attributes, <tag a="1"/>, is, and is its own section.
		String startTagRegex = "<" + tag + "[\\s>]";
		Pattern tagPattern = Pattern.compile(startTagRegex);
		String endTag = "</" + tag + ">";
		Matcher matcher = tagPattern.matcher(xml);
		int startIndex = -1;
		int endIndex = -1;
		while(matcher.find()) {
			startIndex = matcher.start();
			// The end tag is searched from the opening tag, so a nested element of the same name
			// ends the section at its first closing tag. Each opening tag that is not self-closing
			// needs a matching end tag after it.
			int startTagEnd = xml.indexOf('>', matcher.start());
			if (xml.charAt(startTagEnd - 1) == '/')
				endIndex = startTagEnd + 1;
			else
				endIndex = xml.indexOf(endTag, matcher.start()) + endTag.length();
			result.add(xml.substring(startIndex, endIndex));
		}
		return result;
	}
	/**
	 * Returns a xml section contained within a xml container.
	 * If includeTag is true the startTag and endTag are added to the returned string
	 * E.g.: input xml is: <item><tag1>sometext</tag1></item>
	 *
	 * getXMLSection(xml, "<tag1>", false) returns sometext
	 * getXMLSection(xml, "<tag1>", true) returns <tag1>sometext</tag1>
	 * @param String Container - input xml container
	 * @param String startTag - start tag for the requested section: E.g.: <tag1>
	 * @param boolean includeTag
	 */
    public static String getXMLSection(String inputContainer, String startTag, boolean includeTag ){
        // Inserts "/" after the first character: "<tag1>" gives "</tag1>". startTag must be
        // non-empty and carry no attributes.
        String endTag = "</" + startTag.substring(1,startTag.length());
        String tmp = StringUtils.substringBetween(inputContainer, startTag, endTag);
        if (includeTag){
        	// With includeTag, a missing or an empty section both yield "<tag1></tag1>". Without
        	// it, a missing section returns null.
        	if (StringUtils.isEmpty(tmp)){
        		tmp = startTag + endTag;
        	} else {
        		tmp = startTag + tmp + endTag;
        	}
        }
        return tmp;
    }
    /**
     * Adds or substitute an xml section contained within a xml container at the appropriate location.
     * XmlToAdd could be: <tag1/> or <tag1>someCode</tag1> or <tag1 attribName="attribValue"/>
     * The method checks for a preexisting tag1 occurence and appends the end
	 *
     * @param String inputXml
     * @param String xmlToAdd - must be in the form <tag/> or <tag>someCode</tag> 
     * @param boolean doReplace - if set to true and an occurence of tag exists, it is replaced by the xmlToAdd
     * @return String
     */
    public static String addXMLSection(String inputXml, String xmlToAdd, boolean doReplace ){
    	// The root start tag is everything up to the first ">", so inputXml must begin with the
    	// root element, with nothing before it.
    	// XmlSectionStart
    	String xmlStart = StringUtils.substringBefore(inputXml, ">") + ">";
    	// XmlSectionEnd for inputXml
        String xmlEnd = "</" + xmlStart.substring(1,xmlStart.length());
        // Attributes are cut from the derived end tag: <item id="1"> first gives </item id="1">
        // and then </item>.
        if (xmlEnd.contains(" ")){
        	xmlEnd = StringUtils.substringBefore(xmlEnd, " ") + ">";
        } 
    	// XmlSectionStart for xmltoAdd
        String addedXmlStart = StringUtils.substringBefore(xmlToAdd, ">") + ">";
        // XmlSectionEnd for xmltoAdd
        String addedXmlEnd = "</" + addedXmlStart.substring(1,addedXmlStart.length());
        if (addedXmlEnd.contains(" ")){
        	addedXmlEnd = StringUtils.substringBefore(addedXmlEnd, " ") + ">";
        } 
        // A self-closing section such as <tag1/> has no end tag: it ends with itself.
        if (addedXmlStart.endsWith("/>")){
        	addedXmlEnd = addedXmlStart;
        }
        // Processing
        if (inputXml.contains(addedXmlStart)) {
            if (doReplace){
            	// Everything from the first start tag to the end of the last end tag is replaced,
            	// so several existing occurrences collapse into one xmlToAdd. The presence check
            	// uses the full start-tag text, including attributes.
            	inputXml = StringUtils.substringBefore(inputXml, addedXmlStart) + xmlToAdd
            			 + StringUtils.substringAfterLast(inputXml, addedXmlEnd);
            } else {
            	// xmlToAdd goes right after the last existing closing tag of that element.
            	inputXml = StringUtils.substringBeforeLast(inputXml, addedXmlEnd)
            			+ addedXmlEnd + xmlToAdd + StringUtils.substringAfterLast(inputXml, addedXmlEnd);
            }
        } else {
            // If the root closing tag is absent, substringBefore returns the whole text, so
            // xmlToAdd and that closing tag are appended at the end.
            inputXml = StringUtils.substringBefore(inputXml, xmlEnd) + xmlToAdd + xmlEnd 
            			+ StringUtils.substringAfter(inputXml, xmlEnd);
        }
        return inputXml;
    }	
    /**
     * Escape special characters
     *
     * @param String input
     */
    public static String escapeXML(String input){
    	// "&" is replaced first so the ampersands added by the later replacements are not escaped
    	// again. Quotes are left as they are.
    	return input.replace("&","&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    /**
     * Un-Escape special characters
     *
     * @param String input
     */
    public static String unescapeXML(String input){
    	// Only &lt; and &gt; are reversed; &amp; stays encoded.
    	return input.replace("&lt;", "<").replace("&gt;", ">");
    }
    /**
     * Removes characters that are not allowed by xml specification.
     * Valid characters are detailed at:
     * http://www.w3.org/TR/REC-xml/#charsets
     * @param xmlString Input XML
     * @return original string minus any xml-invalid characters
     */
    public static String removeInvalidCharacters(String xmlString)
    {
	    String workingCopy = xmlString;
	    
	    //reset any invalid numeric character references
	    String ncrRegex = "&(amp;){0,1}#((\\d{1,4})|(x([0-9a-fA-F]{1,4})));";
	    // Matches decimal and hex references, including their escaped &amp;# form, e.g. "&#11;"
	    // and "&amp;#x1F;". At most four digits are recognised, so a reference such as "&#65536;"
	    // is not checked here.
	    Pattern pattern = Pattern.compile(ncrRegex);
	    Matcher matcher = pattern.matcher(workingCopy);
	    StringBuffer buffer = new StringBuffer(workingCopy.length());
	    while (matcher.find())
	    {
	    	int ucs = -1;
		    if (matcher.group(3) != null)
		    {
			    ucs = Integer.parseInt(matcher.group(3));
		    }
		    else if (matcher.group(5) != null)
		    {
			    ucs = Integer.parseInt(matcher.group(5), 16);
		    }
		    if (ucs >= 0 && isInvalidCodePoint(ucs))
		    {
			    // Only references to invalid code points are dropped. appendReplacement copies the
			    // text since the last append, so references that are not dropped stay in place.
			    matcher.appendReplacement(buffer,"");
		    }
	    }
	    matcher.appendTail(buffer);
	    // An empty result keeps the previous text, so input made only of invalid references comes
	    // back unchanged.
	    workingCopy = resetOnEmptyBuffer(workingCopy,buffer);
	    
	    
	    //reset any invalid entities
	    String generalEntityRegex = "(&)(amp;){0,1}([\\w\\-\\.]+;)";
	    // Group 1 plus group 3 rebuilds "&name;", so "&amp;lt;" is checked as "&lt;" and kept, and
	    // "&amp;" alone is kept as well. Other named references are removed. Numeric references
	    // never match because "#" is outside the name class.
	    pattern = Pattern.compile(generalEntityRegex);
	    matcher = pattern.matcher(workingCopy);
	    buffer = new StringBuffer(workingCopy.length());
	    while (matcher.find())
	    {
		    if (!isPredefinedEntity(matcher.group(1)+matcher.group(3)))
		    {
			    matcher.appendReplacement(buffer, "");
		    }
	    }
	    matcher.appendTail(buffer);
	    workingCopy = resetOnEmptyBuffer(workingCopy,buffer);
	    
	    
	    //remove invalid characters
	    int codePoint = -1;
	    int length = workingCopy.length();
	    buffer = new StringBuffer(length);
	    // Stepping by code point tests a surrogate pair as one supplementary character. A lone
	    // surrogate is read as its own value and dropped by the surrogate range.
	    for (int offset = 0; offset < length; offset += Character.charCount(codePoint))
	    {
		    codePoint = workingCopy.codePointAt(offset);
		    if (!isInvalidCodePoint(codePoint))
		    {
			    buffer.appendCodePoint(codePoint);
		    }
	    }
	    workingCopy = resetOnEmptyBuffer(workingCopy,buffer);
	    
	    return workingCopy;
    }
    
    private static boolean isInvalidCodePoint(int codePoint)
    {
    	// Tab, line feed and carriage return (9, 10, 13) pass. The ranges below flag the other
    	// control characters, the surrogate block and values above 0x10FFFF.
    	boolean invalid = false;
	    
    	/*
    	x9 | xA | xD		#x20-#xD7FF	|	#xE000-#xFFFD	|	#x10000-#x10FFFF
        */
	    
        if (isBetween(codePoint,0,8))
	    {
		    invalid = true;
	    }
	    if (isBetween(codePoint,11,12))
	    {
		    invalid = true;
	    }
	    if (isBetween(codePoint,14,31))
	    {
		    invalid = true;
	    }
	    if (isBetween(codePoint,0xD800,0xDFFF))
	    {
		    invalid = true;
	    }
	    if (isBetween(codePoint,0xFFFE,0xFFFF))
	    {
		    invalid = true;
	    }
	    if (codePoint > 0x10FFFF)
	    {
		    invalid = true;
	    }
	    
	    return invalid;
    }
    
    /**
     * returns true if x >= lower and x <= upper
     * @param x
     * @param lower
     * @param upper
     * @return
     */
    private static boolean isBetween(int x, int lower, int upper)
    {
	    if (lower <= x && x <= upper)
	    {
		    return true;
	    }
	    else
	    {
		    return false;
	    }
    }
    
    private static String resetOnEmptyBuffer(String workingCopy, StringBuffer buffer)
	{
		//if string buffer is empty, invalid characters were not removed -
	    //assume error and return xml as was
	    if (buffer.length() > 0)
	    {
		    return buffer.toString();
	    }
	    else
	    {
		    return workingCopy;
	    }
	}
    
    private static boolean isPredefinedEntity(String reference)
	{
		// reference must be the complete "&name;" text; the match is exact and case-sensitive.
		String [] predefined = new String[]
			{ "&quot;", // &#34;	quotation mark = APL quote
			"&amp;", // &#38; ampersand
			"&apos;",// &#39;	apostrophe = APL quote
			"&lt;", // &#60; less-than sign
			"&gt;", // &#62; greater-than sign
			};
		
		boolean isPredefined = false;
		for (String xmlEntity : predefined)
		{
			if (reference.equals(xmlEntity))
			{
				isPredefined = true;
			}
		}
		
		return isPredefined;
	}
}
