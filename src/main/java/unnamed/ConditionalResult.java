/*
 * Checks a channel's state for a QueueNode. Kind 0 asks whether the checker, cast to ChannelBase,
 * is idle; any other kind asks whether it is ready. A null result means the condition holds, and
 * ViewStyler.NOT_READY means it does not.
 */
package unnamed;

public final class ConditionalResult extends NodeCheck {

    public final int kind;
    public final AbstractChannel checker;

    public ConditionalResult(QueueNode node, AbstractChannel checker, int kind) {
        super(node);
        this.kind = kind;
        this.checker = checker;
    }

    @Override
    public final Marker evaluate(Object object) {
        switch (kind) {
            case 0: {
                QueueNode node = (QueueNode) object;
                return ((ChannelBase) checker).isIdle() ? null : ViewStyler.NOT_READY;
            }

            default: {
                QueueNode node = (QueueNode) object;
                return checker.isReady() ? null : ViewStyler.NOT_READY;
            }
        }
    }
}
