// Stand-in for the host's client SDK class com.splunk.modularinput.InputDefinition: the input
// definition XML the host writes on a modular input's stdin (server_uri, session_key,
// checkpoint_dir, <configuration><stanza name="…"><param name="…">value</param>…).
package com.splunk.modularinput;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputDefinition {

    private final Map<String, Map<String, Parameter>> inputs = new LinkedHashMap<>();
    private String serverUri;
    private String sessionKey;
    private String checkpointDir;

    static InputDefinition parse(InputStream stream) throws MalformedDataException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            InputDefinition definition = new InputDefinition();
            definition.serverUri = text(document, "server_uri");
            definition.sessionKey = text(document, "session_key");
            definition.checkpointDir = text(document, "checkpoint_dir");
            NodeList stanzas = document.getElementsByTagName("stanza");
            for (int i = 0; i < stanzas.getLength(); i++) {
                Element stanza = (Element) stanzas.item(i);
                Map<String, Parameter> params = new LinkedHashMap<>();
                NodeList paramNodes = stanza.getElementsByTagName("param");
                for (int j = 0; j < paramNodes.getLength(); j++) {
                    Element param = (Element) paramNodes.item(j);
                    // Every param becomes a single value, and param_list elements are not read
                    // here; the SDK reads those as multi-value parameters.
                    params.put(param.getAttribute("name"), new SingleValueParameter(param.getTextContent()));
                }
                definition.inputs.put(stanza.getAttribute("name"), params);
            }
            return definition;
        } catch (Exception e) {
            throw new MalformedDataException("Unreadable input definition", e);
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public Map<String, Map<String, Parameter>> getInputs() {
        return inputs;
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getCheckpointDir() {
        return checkpointDir;
    }
}
