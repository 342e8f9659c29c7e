// Stand-in for the host's DOM interfaces: an ordered list of nodes.
package ice.w3c.dom;

public interface NodeList { int getLength(); Node item(int index); }
