// Stand-in for the host framework's script engine: ECMAScript on Rhino.
package ice.storm;

import java.util.*;
import org.mozilla.javascript.*;

public class Scripter extends DynEnv {
    Obj window;
    final Map wrappers = new WeakHashMap();
    volatile Pilot pilot;

    public Object eval(DynamicObject thisObj, String code, String source, int line, Pilot pilot) {
        return run(false, thisObj, code, null, source, line, pilot);
    }

    public Object evalEventHandler(DynamicObject thisObj, Object callable, Object event, String source, int line, Pilot pilot) {
        return run(true, thisObj, callable, event, source, line, pilot);
    }

    Object run(boolean handler, DynamicObject t, Object code, Object ev, String source, int line, Pilot p) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            pilot = p;
            synchronized (this) {
                if (window == null) {
                    cx.initStandardObjects(window = new Obj(null));
                    window.put("window", window, window);
                }
            }
            if (!handler) return toJava(cx.evaluateString(window, (String) code, source, line, null));
            Function f = code instanceof Function ? (Function) code
                : cx.compileFunction(window, "function(event){\n" + code + "\n}", source, line, null);
            return toJava(f.call(cx, window, t == null ? window : (Scriptable) toJS(t), new Object[] {toJS(ev)}));
        } catch (RhinoException e) {
            System.err.println(source + ": " + e.getMessage());
            return null;
        } finally {
            Context.exit();
            p.modifiedByScript();
        }
    }

    public Object wrapMethod(DynamicObject obj, String name) {
        return new BaseFunction(window, ScriptableObject.getFunctionPrototype(window)) {
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                for (int i = 0; i < args.length; i++) args[i] = toJava(args[i]);
                return toJS(exec(obj, name, args));
            }

            public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
                Object r = call(cx, scope, null, args);
                return r instanceof Scriptable ? (Scriptable) r : cx.newObject(scope);
            }
        };
    }

    synchronized Object toJS(Object v) {
        if (v instanceof DynamicObject) {
            Obj w = (Obj) wrappers.get(v);
            if (w == null) wrappers.put(v, w = new Obj((DynamicObject) v));
            return w;
        }
        return Context.javaToJS(v, window); // passes JS values through
    }

    Object toJava(Object v) {
        if (v instanceof Obj) return v == window ? v : ((Obj) v).obj;
        if (v instanceof Undefined) return null;
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).intValue()) return ((Number) v).intValue();
        return v;
    }

    Object value(DynamicObject o, String n) {
        return o == null ? pilot.getDynamicValueOnWindow(null, n, this) : o.getDynamicValue(n, this);
    }

    int set(DynamicObject o, String n, Object v) {
        return o == null ? pilot.setDynamicValueOnWindow(null, n, v, this) : o.setDynamicValue(n, v, this);
    }

    Object exec(DynamicObject o, String n, Object[] a) {
        return o == null ? pilot.execDynamicMethodOnWindow(null, n, a, this) : o.execDynamicMethod(n, a, this);
    }

    // the window (obj null) or a dynamic object's wrapper
    class Obj extends ScriptableObject {
        final DynamicObject obj;

        Obj(DynamicObject o) {
            obj = o;
            if (o != null) {
                setPrototype(getObjectPrototype(window));
                setParentScope(window);
            }
        }

        public String getClassName() { return obj == null ? "Window" : "Object"; }

        public Object get(String name, Scriptable start) {
            Object v = value(obj, name);
            return v == DynamicObject.NOT_FOUND ? super.get(name, start) : toJS(v);
        }

        public boolean has(String name, Scriptable start) {
            return super.has(name, start) || value(obj, name) != DynamicObject.NOT_FOUND;
        }

        public void put(String name, Scriptable start, Object value) {
            if (set(obj, name, toJava(value)) == 0) super.put(name, start, value);
        }
    }
}
