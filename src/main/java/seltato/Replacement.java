package seltato;

/**
 * A planned text replacement: the first and last element of the replaced range, the replaced
 * pattern and the new text.
 */
public final class Replacement<S, E, P, R> {
    private final S start;
    private final E end;
    private final P pattern;
    private final R replacement;

    private Replacement(S start, E end, P pattern, R replacement) {
        this.start = start;
        this.end = end;
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public static <S, E, P, R> Replacement<S, E, P, R> of(S start, E end, P pattern, R replacement) {
        return new Replacement<>(start, end, pattern, replacement);
    }

    public S getStart() {
        return this.start;
    }

    public E getEnd() {
        return this.end;
    }

    public P getPattern() {
        return this.pattern;
    }

    public R getReplacement() {
        return this.replacement;
    }
}
