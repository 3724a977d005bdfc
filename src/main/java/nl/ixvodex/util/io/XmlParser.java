package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;

/**
 * A plug-in that reads an XML file into the content handler T. The reader is positioned at START_DOCUMENT.
 */
public interface XmlParser<T> {
    void parse(XMLStreamReader reader, String virtualFileName, T contentHandler) throws Exception;
}
