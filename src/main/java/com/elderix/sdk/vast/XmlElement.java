/*
 * Node of a small in-memory tree used to turn Extension XML into JSON: each node holds a
 * slash-separated path, a tag name, ordered children and trimmed text. VastParser builds the tree,
 * storing attributes as leaf children, and uses groupChildrenByName to choose between single
 * values and arrays.
 */
package com.elderix.sdk.vast;

import java.util.ArrayList;
import java.util.HashMap;

public final class XmlElement {

    /**
     * Built by appending "/" and the tag name to the parent's path, so an Id child of an Extension
     * gets "/Id".
     */
    String path;
    String tagName;
    ArrayList<XmlElement> children = new ArrayList<XmlElement>();
    /**
     * Stays null until non-blank text arrives; VastParser writes "" for a leaf still null.
     */
    String text = null;

    public XmlElement(final String path, final String tagName) {
        this.path = path;
        this.tagName = tagName;
    }

    public final void addChild(final XmlElement element) {
        this.children.add(element);
    }

    public final void setText(final String s) {
        if ( s != null ) {
            String ss = s.trim();
            if ( !ss.isEmpty() ) {
                this.text = ss;
            }
        }
    }

    /**
     * Each group list keeps document order, but the map's iteration order does not follow the
     * document.
     */
    public final HashMap<String, ArrayList<XmlElement>> groupChildrenByName() {
        HashMap<String, ArrayList<XmlElement>> ret = new HashMap<String, ArrayList<XmlElement>>();
        for (XmlElement e: this.children) {
            String name = e.tagName;
            ArrayList<XmlElement> sameNameElements = ret.get(name);
            if (sameNameElements == null) {
                sameNameElements = new ArrayList<XmlElement>();
                ret.put(name, sameNameElements);
            }

            sameNameElements.add(e);
        }

        return ret;
    }

    @Override
    public final String toString() {
        return "XmlTag: " + this.tagName + ", " + this.children.size() + " children, " + "Content: " + this.text;
    }

}
