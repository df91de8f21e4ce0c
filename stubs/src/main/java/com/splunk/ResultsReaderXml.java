// Stand-in for the host's client SDK class com.splunk.ResultsReaderXml: streams the XML export
// written by the host stand-in, <results><result><field k="name">value</field>…</result>…</results>.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResultsReaderXml extends ResultsReader {

    private final InputStream stream;
    private final XMLStreamReader xml;

    public ResultsReaderXml(InputStream stream) throws IOException {
        this.stream = stream;
        try {
            this.xml = XMLInputFactory.newFactory().createXMLStreamReader(stream);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Event getNextEvent() throws IOException {
        try {
            Event event = null;
            while (xml.hasNext()) {
                int type = xml.next();
                if (type == XMLStreamReader.START_ELEMENT && "result".equals(xml.getLocalName())) {
                    event = new Event();
                } else if (type == XMLStreamReader.START_ELEMENT && "field".equals(xml.getLocalName()) && event != null) {
                    String key = xml.getAttributeValue(null, "k");
                    // getElementText() accepts only a text-only field and throws on child
                    // elements, so a value nested as <value><text>…</text></value> fails here,
                    // while the SDK reads that form and multi-valued fields too.
                    event.put(key, xml.getElementText());
                } else if (type == XMLStreamReader.END_ELEMENT && "result".equals(xml.getLocalName())) {
                    return event;
                }
            }
            return null;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        stream.close();
    }
}
