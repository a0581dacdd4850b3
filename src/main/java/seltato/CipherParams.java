package seltato;

/**
 * Two values that belong together, such as the initialization vector and the cipher that a key derivation gives,
 * or a parameter name and its value.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class CipherParams<A, B> {

    private final A first;
    private final B second;

    public CipherParams(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> CipherParams<A, B> of(A first, B second) {
        return new CipherParams<>(first, second);
    }

    /** Returns a query parameter: its name and its value. */
    public static CipherParams<String, String> buildParam(String name, String value) {
        return new CipherParams<>(name, value);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /** Returns the first value, the initialization vector of a key derivation. */
    public A getIv() {
        return first;
    }

    /** Returns the second value, the cipher of a key derivation. */
    public B getCipher() {
        return second;
    }
}
