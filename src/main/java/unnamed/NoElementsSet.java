/*
 * Holds one shared, immutable empty set with Object elements.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class NoElementsSet {
    public static final Set<Object> INSTANCE = Collections.emptySet();

    private NoElementsSet() {
    }
}
