/*
 * Parses the list once, at construction, into two parallel arrays that the getters hand out as
 * they are, without copying.
 */
package ice.pilots.html4;

/** A list like "100,*,2*,30%": values with their types, pixels 0, percent 1, relative 2. */
public class CoordsList {
    private int[] values, types;

    public CoordsList(String list) {
        String[] parts = list.trim().split("\\s*,\\s*");
        values = new int[parts.length];
        types = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].endsWith("*") ? 2 : parts[i].endsWith("%") ? 1 : 0;
            // A bare "*" counts as 1: "100, *,30%" gives values 100, 1, 30 and types 0, 2, 1.
            values[i] = parts[i].equals("*") ? 1 : CSSUtil.parseInt(parts[i]);
        }
    }

    public int[] getListOfValues() {
        return values;
    }

    public int[] getListOfTypes() {
        return types;
    }
}
