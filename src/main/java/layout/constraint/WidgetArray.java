package layout.constraint;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

import analysis.WidgetSolver;
import analysis.ConstraintVisitor;

public class WidgetArray extends ConstraintWidget implements WidgetVisitor {
    public int widgetCount = 0;
    /**
     * Only the first widgetCount slots are used. Later slots are never read.
     */
    public ConstraintWidget[] widgets = new ConstraintWidget[4];

    public void processChildren(ArrayList<ConstraintVisitor> visitors, int index, ConstraintVisitor constraintVisitor) {
        int i;
        // Every widget is added to the visitor before dependents are collected for any of them.
        // Keep the two loops separate to preserve that order.
        for (i = 0; i < this.widgetCount; i++) {
            constraintVisitor.add(this.widgets[i]);
        }
        for (i = 0; i < widgetCount; i++) {
            WidgetSolver.collectDependents(this.widgets[i], index, visitors, constraintVisitor);
        }
    }

    @Override
    public void visit(androidx.constraintlayout.core.widgets.d_2 container) {

    }
}
