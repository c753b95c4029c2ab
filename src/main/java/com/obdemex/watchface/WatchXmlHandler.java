/*
 * Builds a WatchFile while SAX reads a watch.xml, matching elements by local name and ignoring all
 * but Watch and Layer.
 */
package com.obdemex.watchface;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class WatchXmlHandler extends DefaultHandler {
    WatchFile watch;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if ("Watch".equals(localName)) {
            this.watch = new WatchFile(atts);
        } else if ("Layer".equals(localName)) {
            // Adds to the most recently started Watch, so a Layer must come after a Watch start
            // tag.
            this.watch.addLayer(atts);
        }
    }

    // External entities are never loaded; the watch file comes from another device.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Each external entity resolves to empty content.
        return new InputSource(new StringReader(""));
    }
}
