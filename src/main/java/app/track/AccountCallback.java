package app.track;

/**
 * The account screen a login job (core.LogUploader kind 0) reports to.
 */
public final class AccountCallback {

    public final Object account;

    public AccountCallback(Object account) {
        this.account = account;
    }
}
