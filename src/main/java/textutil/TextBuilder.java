package textutil;

// Starts a StringBuilder with a first value; callers chain append(..) and toString().
public final class TextBuilder {
    private TextBuilder() {
    }

    public static StringBuilder create(Object first) {
        return new StringBuilder(String.valueOf(first));
    }

    public static StringBuilder newBuilder(Object first) {
        return create(first);
    }

    public static StringBuilder of(Object first) {
        return create(first);
    }

    public static StringBuilder start(Object first) {
        return create(first);
    }

    public static StringBuilder startBuilder(Object first) {
        return create(first);
    }

    public static StringBuilder build(Object first) {
        return create(first);
    }
}
