// Stand-in for the host framework's printing interface.
package ice.storm;

public interface StormPrinter extends java.awt.print.Printable {}
