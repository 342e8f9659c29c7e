// Stand-in for the host's DOM event interfaces: receives events.
package ice.w3c.dom.events;

public interface EventListener { void handleEvent(Event evt); }
