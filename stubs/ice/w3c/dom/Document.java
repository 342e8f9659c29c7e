// Stand-in for the host's DOM interfaces: a document and its elements.
package ice.w3c.dom;

public interface Document extends Node { NodeList getElementsByTagName(String name); Node getDocumentElement(); }
