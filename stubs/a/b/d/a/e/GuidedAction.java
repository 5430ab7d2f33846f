// Stand-in for the leanback library's GuidedAction, which no registry here serves under this name:
// one row of a guided step, with the fields and members that FilterActivity uses.
package a.b.d.a.e;

import java.util.List;

public class GuidedAction {
    public long id;
    public CharSequence title;
    /** A group shows its current choice here. */
    public CharSequence description;
    /** 1 checked, 16 enabled, 32 focusable. */
    public int flags;
    /** -1 a checkbox, 1 a radio, 0 neither. */
    public int checkSetId;
    /** The sub-actions, or null. */
    public List<GuidedAction> subActions;
    /** Set by FilterActivity and read by no row. */
    public Object b, f, g;
    public int h, i, j, k, l;

    public boolean isChecked() {
        return (flags & 1) != 0;
    }

    public void setEnabled(boolean enabled) {
        flags = enabled ? flags | 16 : flags & ~16;
    }

    public void setFocusable(boolean focusable) {
        flags = focusable ? flags | 32 : flags & ~32;
    }
}
