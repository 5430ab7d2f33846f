// Stand-in for a comparison chain under a name that no registry here serves. It hands on to
// Guava's ComparisonChain.
package b.b.b.a;

public final class ComparisonChain {
    /** The start of a chain. */
    public static final ComparisonChain a = new ComparisonChain(com.google.common.collect.ComparisonChain.start());

    private final com.google.common.collect.ComparisonChain chain;

    private ComparisonChain(com.google.common.collect.ComparisonChain chain) {
        this.chain = chain;
    }

    /** Compares left with right unless an earlier comparison already decided. */
    public ComparisonChain a(Comparable<?> left, Comparable<?> right) {
        return new ComparisonChain(chain.compare(left, right));
    }

    /** The result: negative, zero or positive. */
    public int b() {
        return chain.result();
    }
}
