// Stand-in for Brigadier's CommandContext (not served by any registry), for the astoutline build: the source and
// the arguments parsed for one command line.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    /** The value parsed for the argument {@code name}, of the type the argument reads. */
    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No argument named '" + name + "' in this command");
        }
        Object value = arguments.get(name);
        Class<?> boxed = type.isPrimitive() ? box(type) : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == float.class) return Float.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == long.class) return Long.class;
        return p;
    }
}
