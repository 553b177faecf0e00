/*
 * Holds a badge's name and icon resource ids for a plan.
 */
package billing;

public class PlanBadge {
    public int iconRes;
    public int nameRes;
    public PlanBadge(int id, int nameRes, int iconRes) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }
}
