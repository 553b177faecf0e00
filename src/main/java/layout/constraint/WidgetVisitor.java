package layout.constraint;

public interface WidgetVisitor {
    /**
     * Single-method callback that receives a d_2 container.
     */
    void visit(androidx.constraintlayout.core.widgets.d_2 container);
}
