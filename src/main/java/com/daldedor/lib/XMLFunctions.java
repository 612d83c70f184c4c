/*
 * Supports DOM-based XML reading. A shared EntityResolver answers every external entity or DTD
 * lookup with an empty body, and two lookups return a named attribute's or map item's value, or
 * null.
 */
package com.daldedor.lib;

import java.io.StringReader;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLFunctions {
	/**
	 * Gives every external entity and DTD an empty body, so a remote document never makes the
	 * parser fetch or read anything else.
	 */
	public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String strPublicId, String strSystemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Returns null when the node has no attribute map, as for non-element DOM nodes, or has no
	 * attribute with that name.
	 */
	public static String getAttributeValue(Node objNode, String strAttributeName) {
		String strAttributeValue = null;

		NamedNodeMap arrAttributes = objNode.getAttributes();

		if (arrAttributes != null) {
			Node objAttribute = arrAttributes.getNamedItem(strAttributeName);
			if (objAttribute != null) {
				strAttributeValue = objAttribute.getNodeValue();
			}
		}

		return strAttributeValue;
	}

	/**
	 * Unlike getAttributeValue, this expects a non-null map; null comes back only when the item is
	 * missing.
	 */
	public static String getNamedItemValueFromNodeMap(NamedNodeMap objNamedNodeMap, String strItemName) {
		String strResult = null;
		
		Node objNode = objNamedNodeMap.getNamedItem(strItemName);
		if (objNode != null) {
			strResult = objNode.getNodeValue();
		}
		
		return strResult;
	}
}
