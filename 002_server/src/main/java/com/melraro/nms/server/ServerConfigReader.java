/*
 * Reads agent definitions from an XML resource with a streaming StAX parser and returns the
 * enabled ones as pairs of class name and property map. An agent start element opens a pending
 * pair, nested property elements fill it, and the matching end element adds it to the result.
 * External entity support is switched off on the factory before the reader is created.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfigReader {
  private static final Logger log = LoggerFactory.getLogger(ServerConfigReader.class);

  private String file;

  public ServerConfigReader(String file) {
    this.file = file;
  }

  public List<Pair<String,Map<String,String>>> getAgentsInfo() {
    List<Pair<String,Map<String,String>>> enabledAgents = new ArrayList<Pair<String,Map<String,String>>>();
    try {
      // The path is resolved as a class resource, so a leading slash means the classpath root. A
      // missing resource gives null, and the failure ends in the catch below with an empty result.
      InputStream inputStream = this.getClass().getResourceAsStream(this.file);
      try {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader reader = xmlInputFactory.createXMLEventReader(inputStream);
        Pair<String,Map<String,String>> agent = null;
        while (reader.hasNext()) {
          XMLEvent event = reader.nextEvent();
          if (event instanceof StartElement) {
            StartElement startElement = event.asStartElement();
            String localPart = startElement.getName().getLocalPart();
            if (localPart.equals("agent")) {
              String className= startElement.getAttributeByName(QName.valueOf("class")).getValue();
              // If an agent lacks the class or enabled attribute, getAttributeByName returns null
              // and the call throws, so the catch returns only agents completed before it.
              // Boolean.parseBoolean treats anything but true, in any case, as false.
              String value = startElement.getAttributeByName(QName.valueOf("enabled")).getValue();
              boolean enabled = Boolean.parseBoolean(value);
              log.info("agent found, class: {} - enabled: {}", className, enabled);
              // A disabled agent leaves agent null, so its property elements are ignored.
              if (enabled) {
                agent = Pair.of(className, new HashMap<String,String>());
              }
            }
            else if (localPart.equals("property") && agent != null) {
              String name = startElement.getAttributeByName(QName.valueOf("name")).getValue();
              String value = startElement.getAttributeByName(QName.valueOf("value")).getValue();
              // A repeated property name overwrites the earlier value. Example: agent class X,
              // enabled true, with property a=1 gives the pair (X, {a=1}).
              agent.getObjectB().put(name, value);
              log.info("property found, name: {} - value: {}", name, value);
            }
          }
          else if (event instanceof EndElement) {
            EndElement endElement = event.asEndElement();
            String localPart = endElement.getName().getLocalPart();
            if (localPart.equals("agent") && agent != null) {
              enabledAgents.add(agent);
              agent = null;
            }
          }
        }
        reader.close();
      }
      finally {
        inputStream.close();
      }
    }
    catch (Exception e) {
      log.error("exception while loading the agents", e);
    }

    return enabledAgents;
  }

  /**
   * Logs the enabled agents read from the server manager configuration on the classpath.
   */
  public static void main(String[] args) {
    log.info("{}", new ServerConfigReader("/META-INF/server-manager.xml").getAgentsInfo());
  }

}
