// Stand-in for the host's DOM interfaces: a node with a name.
package ice.w3c.dom;

public interface Node { String getNodeName(); }
