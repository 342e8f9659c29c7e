// Stand-in for the host framework: an object whose properties and methods scripts can reach.
package ice.storm;

public abstract class DynamicObject {
    public static final Object NOT_FOUND = new Object();

    public Object getDynamicValue(String name, DynEnv env) { return NOT_FOUND; }
    // 0 = not handled, 1 = done, 2 = refused
    public int setDynamicValue(String name, Object value, DynEnv env) { return 0; }
    public Object execDynamicMethod(String name, Object[] params, DynEnv env) { return NOT_FOUND; }
}
