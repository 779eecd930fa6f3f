// Stand-in for the host platform's SAXReaderUtil: a dom4j SAX reader.
package kd.bos.util;

import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
	public static SAXReader getSAXReader() {
		return new SAXReader();
	}
}
