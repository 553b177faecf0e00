/*
 * Keeps an array of child widgets, of which only the first widgetCount are in use. processChildren
 * first adds every one of them to the given group. It then has Grouping.findDependents collect
 * each widget's dependents into the group list, using the given index. visit from WidgetVisitor
 * does nothing.
 */
package layout.constraint;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.analyzer.Grouping;

import java.util.ArrayList;

public class WidgetArray extends ConstraintWidget implements WidgetVisitor {
    public int widgetCount = 0;
    /**
     * Starts with four slots; slots from widgetCount upward are not read and may be null.
     */
    public ConstraintWidget[] widgets = new ConstraintWidget[4];

    public void processChildren(ArrayList<androidx.constraintlayout.core.widgets.analyzer.WidgetGroup> visitors, int index,
            androidx.constraintlayout.core.widgets.analyzer.WidgetGroup constraintVisitor) {
        int i;
        for (i = 0; i < this.widgetCount; i++) {
            constraintVisitor.add(this.widgets[i]);
        }
        // A second pass, so all widgets are already in the group before any dependent search
        // begins.
        for (i = 0; i < widgetCount; i++) {
            Grouping.findDependents(this.widgets[i], index, visitors, constraintVisitor);
        }
    }

    @Override
    public void visit(ConstraintWidgetContainer container) {

    }
}
