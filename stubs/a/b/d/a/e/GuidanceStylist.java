// Stand-in for the leanback library's GuidanceStylist, which no registry here serves under this
// name: only the guidance text that a guided step shows beside its actions.
package a.b.d.a.e;

import android.graphics.drawable.Drawable;

public class GuidanceStylist {
    public static class Guidance {
        public final String title;
        public final String description;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
        }
    }
}
