// Stand-in for the leanback library's GuidedAction, which no registry here serves under this name:
// one row of a guided step, with the fields and members that FilterActivity uses.
package a.b.d.a.e;

import java.util.List;

public class GuidedAction {
    /** The action's id. */
    public long a;
    /** The title. */
    public CharSequence c;
    /** The description; a group shows its current choice here. */
    public CharSequence d;
    /** Flags: 1 checked, 16 enabled, 32 focusable. */
    public int e;
    /** The check set: -1 a checkbox, 1 a radio, 0 neither. */
    public int m;
    /** The sub-actions, or null. */
    public List<GuidedAction> n;
    /** Set by FilterActivity and read by no row. */
    public Object b, f, g;
    public int h, i, j, k, l;

    /** Whether the action is checked. */
    public boolean c() {
        return (e & 1) != 0;
    }

    /** Enables or disables the action. */
    public void j(boolean enabled) {
        e = enabled ? e | 16 : e & ~16;
    }

    /** Lets the action take focus, or not. */
    public void l(boolean focusable) {
        e = focusable ? e | 32 : e & ~32;
    }
}
