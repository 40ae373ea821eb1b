/*
 * Channel subclass whose variant code fixes its buffer reports and picks between two offer paths.
 * Both suspend checks return true for every variant. In variant 0, offerInternal repeats the base
 * offer until it succeeds. When the base offer fails, it appends an OfferRequest to the waiter
 * queue unless the queue's last node already holds a result.
 */
package unnamed;

/**
 * Variant 0 reports a never-full buffer that keeps no elements, so it is always empty, and retries
 * offers by queueing a request; other variants report full and empty and defer offers to the base
 * class.
 */
public final class OfferingChannel extends ChannelBase {
    /**
     * Read by every override; only isBufferFull and offerInternal behave differently for 0, and
     * any other value takes the default branch.
     */
    public final int variant;

    @Override // unnamed.ChannelBase
    public final boolean isBufferFull() {
        switch (this.variant) {
            case 0:
                return false;
            default:
                return true;
        }
    }

    @Override // unnamed.ChannelBase
    public final boolean isBufferEmpty() {
        switch (this.variant) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    @Override // unnamed.ChannelBase
    public Object offerInternal(Object element) {
        switch (this.variant) {
            case 0: {
                Object objOfferInternal;
                Sentinel offerSuccess;
                while (true) {
                    // Called again from the top after a non-OfferResult tail result, so success by
                    // the base path ends the loop with OFFER_SUCCESS.
                    objOfferInternal = super.offerInternal(element);
                    offerSuccess = CoroutineOps.OFFER_SUCCESS;
                    if (objOfferInternal == offerSuccess) {
                        break;
                    }
                    // On OFFER_FAILED the element is wrapped in an OfferRequest and appended to
                    // this.queue.
                    if (objOfferInternal == CoroutineOps.OFFER_FAILED) {
                        WaiterQueue waiterQueue = this.queue;
                        OfferRequest offerRequest = new OfferRequest(element);
                        while (true) {
                            // Loops until the tail is a ValueResult, which is taken as the
                            // outcome, or tryAddNext links the request after the tail; a false
                            // from tryAddNext reads the tail again.
                            QueueNode lastNode = waiterQueue.getLastNode();
                            if (lastNode instanceof ValueResult) {
                                objOfferInternal = (ValueResult) lastNode;
                                break;
                            }
                            if (lastNode.tryAddNext(offerRequest, waiterQueue)) {
                                objOfferInternal = null;
                                break;
                            }
                        }
                        // null means the request was queued, and the method then returns
                        // OFFER_SUCCESS.
                        if (objOfferInternal == null) {
                            break;
                        }
                        // A tail that is an OfferResult is returned to the caller; any other
                        // ValueResult restarts the outer loop with a fresh base offer.
                        if (objOfferInternal instanceof OfferResult) {
                            return objOfferInternal;
                        }
                        // a waiting receiver was found; try again
                        continue;
                    }
                    // Any result other than OFFER_SUCCESS, OFFER_FAILED or an OfferResult is
                    // rejected with IllegalStateException, whose message includes that result.
                    if (!(objOfferInternal instanceof OfferResult)) {
                        throw new IllegalStateException(KotlinChecks.buildMessage(objOfferInternal, "Invalid offerInternal result ").toString());
                    }
                    return objOfferInternal;
                }
                return offerSuccess;
            }
            default:
                // Other variants make a single base attempt and return its result unchanged,
                // including failure.
                return super.offerInternal(element);
        }
    }

    @Override // unnamed.ChannelBase
    public final boolean canOfferWithoutSuspend() {
        switch (this.variant) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    @Override // unnamed.ChannelBase
    public final boolean canReceiveWithoutSuspend() {
        switch (this.variant) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    /**
     * variant is set only after super returns, so an override called during the ChannelBase
     * constructor would see 0.
     */
    public OfferingChannel(SendChannel sendChannel, int i) {
        super(sendChannel);
        this.variant = i;
    }
}
