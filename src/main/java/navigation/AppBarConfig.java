/*
 * Holds the ids of the destinations that the app bar treats as top level.
 */
package navigation;

import java.util.Set;

public final class AppBarConfig {

    public final Set<Integer> topLevelIds;

    public AppBarConfig(Set<Integer> topLevelIds) {
        this.topLevelIds = topLevelIds;
    }
}
