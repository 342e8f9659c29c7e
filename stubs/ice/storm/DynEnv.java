// Stand-in for the host framework: the script environment seen by dynamic objects.
package ice.storm;

public abstract class DynEnv {
    // obj null means the window
    public abstract Object wrapMethod(DynamicObject obj, String name);
}
