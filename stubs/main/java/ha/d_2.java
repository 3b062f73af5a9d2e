package ha;

/**
 * Stand-in for Play's age-signals request: {@code d_2.a()} gives its builder, whose {@code a()}
 * builds it.
 */
public final class d_2 {
    private d_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        public d_2 a() {
            return new d_2();
        }
    }
}
