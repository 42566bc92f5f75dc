package dradelor.sdk.support;

/** Stand-in for the promise that the host engine hands in with each call (stubs/). */
public interface EsPromise {
    void resolve(Object value);

    void reject(Object error);
}
