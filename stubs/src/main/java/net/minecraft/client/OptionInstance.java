// Stand-in for net.minecraft.client.OptionInstance (host class not served by any registry), for the astoutline build:
// only the members the build calls (the value of one setting of Options).
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
