/*
 * Parses an XML string into a list of flat string maps: each element named root_field starts a new
 * map, and each element that closes inside it is stored as its name mapped to its text. For
 * example, with root_field "item", <item><a>1</a><b/></item> adds {a=1, b=""}. The caller's list
 * is appended to and is never cleared.
 */
package InternetAccess;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UnscrambleXml {
	private XmlPullParser xml_read;

	public UnscrambleXml() {
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xml_read = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	public void ReadXmlFile(String xml_type, String root_field,
			List<Map<String, String>> xml_field_list) {
		int eventType;
		String name_tag;
		String text_tag = null;
		Map<String, String> xml_data = null;
		try {
			xml_read.setInput(new StringReader(xml_type));
			eventType = xml_read.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name_tag = xml_read.getName();
					if (root_field.equals(name_tag))
						xml_data = new HashMap<String, String>();
					// An element with no text of its own is stored empty.
					text_tag = "";
					break;
				case XmlPullParser.TEXT:
					text_tag = xml_read.getText();
					break;
				case XmlPullParser.END_TAG:
					name_tag = xml_read.getName();
					if (root_field.equals(name_tag)) {
						xml_field_list.add(xml_data);
						xml_data = null;
					} else {
						// Elements outside any root_field element are skipped because xml_data is
						// null there, and clearing text_tag keeps one text from being stored again
						// under a later closing tag.
						if (text_tag != null && xml_data != null) {
							xml_data.put(name_tag, text_tag);
							text_tag = null;
						}
					}
					break;
				}
				eventType = xml_read.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
