package ice.pilots.html4;

import java.util.*;

/**
 * Keeps nested counters: each name maps to a stack of one-element int arrays, a reset pushes a
 * level, a remove pops one, an increment bumps the top level, and the value joins the levels into
 * text.
 */
class Counters {
    private Hashtable stacks = new Hashtable();

    void clear() {
        stacks.clear();
    }

    /**
     * Any name asked for, even on a read, gets an empty stack that stays in the table.
     */
    private Vector stack(Object name) {
        if (stacks.get(name) == null) stacks.put(name, new Vector());
        return (Vector) stacks.get(name);
    }

    void resetCounters(Vector names) {
        resetCounters(names, "0");
    }

    void resetCounters(Vector names, String value) {
        for (int i = 0; i < names.size(); i++) stack(names.elementAt(i)).addElement(new int[]{CSSUtil.parseInt(value)});
    }

    void removeCounters(Vector names) {
        for (int i = 0; i < names.size(); i++) {
            if (!stack(names.elementAt(i)).isEmpty()) stack(names.elementAt(i)).removeElementAt(stack(names.elementAt(i)).size() - 1);
        }
    }

    void incCounters(Vector names) {
        for (int i = 0; i < names.size(); i++) {
            // Incrementing a counter that was never reset first pushes a level at 0, so it then
            // reads 1.
            if (stack(names.elementAt(i)).isEmpty()) stack(names.elementAt(i)).addElement(new int[1]);
            ((int[]) stack(names.elementAt(i)).lastElement())[0]++;
        }
    }

    String getCounterValue(String name, boolean top, String separator, int style) {
        Vector v = stack(name);
        StringBuffer sb = new StringBuffer(v.isEmpty() ? "0" : "");
        // With top set only the last level prints, otherwise all levels join: levels 2 and 1 with
        // separator "." give "2.1", top gives "1", and no levels give "0".
        for (int i = top ? Math.max(0, v.size() - 1) : 0; i < v.size(); i++) sb.append(sb.length() > 0 ? separator : "").append(((int[]) v.elementAt(i))[0]);
        return sb.toString();
    }
}
