package layout.constraint;

import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

public interface WidgetVisitor {
    /**
     * Single-method callback that receives a ConstraintWidgetContainer.
     */
    void visit(ConstraintWidgetContainer container);
}
