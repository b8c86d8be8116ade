package jp.co.fenrovex.ic.eos.eosremote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
