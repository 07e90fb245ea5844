package support;

/**
 * Two objects handed to one job (WorkerTask kinds 9 and 17).
 */
public final class PairHolder {

    public final Object first;
    public final Object second;

    public PairHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
