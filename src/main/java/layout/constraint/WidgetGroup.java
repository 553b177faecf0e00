/*
 * Extends ConstraintWidget with a list of child widgets. reset empties that list,
 * resetSolverVariables resets this widget and then passes the same cache to each child, and
 * updateChildren walks depth-first into child groups.
 */
package layout.constraint;

import androidx.constraintlayout.core.Cache;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetGroup extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    @Override
    public void reset() {
        // The child list is emptied before the superclass reset runs.
        this.children.clear();
        super.reset();
    }

    @Override
    public void resetSolverVariables(Cache measurer) {
        super.resetSolverVariables(measurer);
        // The size is read once, so children added during the loop are not reset.
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            this.children.get(i).resetSolverVariables(measurer);
        }
    }

    public void updateChildren() {
        ArrayList<ConstraintWidget> list = this.children;
        // children is a public non-final field, so this check guards against it being set to null.
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                ConstraintWidget cw = this.children.get(i);
                // Only children that are themselves WidgetGroup instances are recursed into, which
                // reaches groups nested at any depth.
                if (cw instanceof WidgetGroup) {
                    ((WidgetGroup) cw).updateChildren();
                }
            }
        }
    }


}
