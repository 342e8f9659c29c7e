// Stand-in for the host's DOM event interfaces: an event.
package ice.w3c.dom.events;

public interface Event { String getType(); }
