// Stand-in client input (the player's real time): "wait <ms>" lets that much wall-clock time pass between two input
// lines, for what the mod times by the clock (the hit flash, the durability warning pulse).
package standin;

public final class TimeInput {

    private TimeInput() {}

    static {
        Client.VERBS.put("wait", w -> {
            try {
                Thread.sleep(Long.parseLong(w[0]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Makes the verb known to the input. */
    public static void install() {}
}
