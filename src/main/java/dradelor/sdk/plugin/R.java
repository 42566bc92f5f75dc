package dradelor.sdk.plugin;

public final class R {

    private R() {
    }

}
