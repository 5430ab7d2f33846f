// Stand-in for the support library's TextView subclass, which no registry here serves under this
// name. The platform TextView does its work.
package a.b.f.h;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class p extends TextView {
    public p(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
