// Stand-in for the support library's BackStackRecord, a fragment transaction; no registry here
// serves it under this name. It hands on to a platform android.app.FragmentTransaction.
package a.b.e.a;

import android.app.FragmentTransaction;

public class BackStackRecord {
    private final FragmentTransaction transaction;

    public BackStackRecord(FragmentManagerImpl manager) {
        transaction = manager.beginTransaction();
    }

    /** Puts fragment into the container under tag: op 2 replaces what is there, else adds. */
    public void doAddOp(int containerId, Fragment fragment, String tag, int op) {
        if (op == 2)
            transaction.replace(containerId, fragment, tag);
        else
            transaction.add(containerId, fragment, tag);
    }

    /** Commits the transaction. */
    public int commit() {
        return transaction.commit();
    }
}
