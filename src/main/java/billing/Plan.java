/*
 * Describes one billing plan: its product key, display texts, numeric id, donation flag, badge,
 * and a provider for its backup-item limit.
 */
package billing;

public final class Plan {
    /**
     * Supplies a plan's item limit when asked; PlanManager reads -1 as unlimited.
     */
    public interface LimitProvider {
        int getLimit();
    }

    public final String key;
    public final String label;
    public final String summary;
    public final int planId;
    public final boolean donate;
    public final PlanBadge badge;
    public final LimitProvider limitProvider;

    /**
     * Takes summary before label, the reverse of the field order.
     */
    public Plan(String key, String summary, String label, int planId, LimitProvider limitProvider, boolean donate, PlanBadge badge) {
        this.label = label;
        this.planId = planId;
        this.limitProvider = limitProvider;
        this.donate = donate;
        this.key = key;
        this.badge = badge;
        this.summary = summary;
    }

    public Plan(String key, String label, int planId, LimitProvider limitProvider, boolean donate, PlanBadge badge) {
        this.label = label;
        this.planId = planId;
        this.limitProvider = limitProvider;
        this.donate = donate;
        this.key = key;
        this.badge = badge;
        // The six-argument form leaves summary null.
        this.summary = null;
    }
}
