package Util;

import java.io.File;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * reads and writes XML documents
 */
public class XmlUtil {
	/**
	 * @return the parsed file, or null when it can't be read
	 */
	public static Document fileToDom( File f) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		} catch (Exception e) {
			return null;
		}
	}

	public static String domToString( Document doc) {
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the document that an HTTP GET of url returns, or null on any failure
	 */
	public static Document readRemoteXml( String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( c.getInputStream());
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
