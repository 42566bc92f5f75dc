package dradelor.sdk.plugin.v2;

import dradelor.sdk.support.EsPromise;

/** Stand-in for the host SDK's promise helper (stubs/). */
public class PromiseHolder {
    private final EsPromise promise;
    private String message;
    private Object data;

    private PromiseHolder(EsPromise promise) {
        this.promise = promise;
    }

    public static PromiseHolder create(EsPromise promise) {
        return new PromiseHolder(promise);
    }

    public PromiseHolder message(String message) {
        this.message = message;
        return this;
    }

    public PromiseHolder singleData(Object data) {
        this.data = data;
        return this;
    }

    public void sendSuccess() {
        promise.resolve(data);
    }

    public void sendFailed() {
        promise.reject(message);
    }
}
