/*
 * Holds a batch of JSON actions and their integer ids as two lists set by the package-private
 * constructor; the getters return those same lists.
 */
package net.tornetro.sdk.reports;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class ActionBatch {

    private final List<JSONObject> actions;
    private final List<Integer> actionIds;

    ActionBatch(List<JSONObject> actions, List<Integer> actionIds) {
        this.actions = actions;
        this.actionIds = actionIds;
    }

    /** Not thread safe */
    public Collection<JSONObject> getActions() {
        return actions;
    }

    public List<Integer> getActionIds() {
        return actionIds;
    }

    public int getSize() {
        // The size read locks on the actions list itself, so writers must lock that same list.
        synchronized (actions) {
            return actions.size();
        }
    }
}
