// Stand-in for the host framework's launcher: opens a window on the location given.
package ice.storm;

public class Main {
    public static void main(String[] args) {
        java.awt.EventQueue.invokeLater(() -> PilotContext.openWindow(args[0]));
    }
}
