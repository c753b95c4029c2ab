/*
 * Holds the top-level attributes of a watch.xml and its layers, read with SAX. parse opens the
 * file, and WatchXmlHandler creates the WatchFile from the Watch element, then appends one Layer
 * per Layer element through addLayer. Parser and configuration errors are wrapped in
 * WatchLoadException, while read errors surface as IOException.
 */
package com.obdemex.watchface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.obdemex.util.NullUtil;
import com.obdemex.watchxml.error.WatchLoadException;

public class WatchFile{
    public String name;
    public String features;
    public String description;
    public String author;
    public String webLink;
    public String bgColor;
    public String indLoc;
    public boolean indBg;
    public String hotwordLoc;
    public boolean hotwordBg;
    public List<Layer> layers;

    public WatchFile(Attributes attrs) {
        this.name = attrs.getValue("name");
        this.features = attrs.getValue("features");
        this.description = attrs.getValue("description");
        this.author = attrs.getValue("author");
        this.webLink = attrs.getValue("web_link");
        String bgColor = attrs.getValue("bg_color");
        // Stored with a # prefix, so ff0000 becomes #ff0000; an absent or empty value gives black.
        this.bgColor = NullUtil.isEmpty(bgColor) ? "#000000" : "#" + bgColor;
        this.indLoc = attrs.getValue("ind_loc");
        // ind_bg accepts y in any case, while hotword_bg below matches only lowercase y.
        this.indBg = "y".equalsIgnoreCase(attrs.getValue("ind_bg"));
        this.hotwordLoc = attrs.getValue("hotword_loc");
        this.hotwordBg = "y".equals(attrs.getValue("hotword_bg"));
        this.layers = new ArrayList<>();
    }

    public static WatchFile parse(File watchFile) throws WatchLoadException, IOException {
        // The stream is closed even when parsing throws.
        try (InputStream inputStream = new FileInputStream(watchFile)) {
            return parseStream(inputStream);
        }
    }

    private static WatchFile parseStream(InputStream inputStream) throws WatchLoadException, IOException {
        WatchXmlHandler watchXmlHandler = new WatchXmlHandler();
        try {
            // Namespace-aware, so that the handler gets the local names it matches on.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, watchXmlHandler);
            // Null when the document has no Watch element.
            return watchXmlHandler.watch;
        } catch (SAXException | ParserConfigurationException e) {
            throw new WatchLoadException(e);
        }
    }

    void addLayer(Attributes attributes) {
        // Layers keep document order.
        Layer layer = new LayerParser(attributes).buildLayer();
        this.layers.add(layer);
    }
}
