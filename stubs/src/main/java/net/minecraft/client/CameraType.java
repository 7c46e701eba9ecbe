// Stand-in for Minecraft's CameraType (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client;

/** The three views of the player; the mod tests first person and third-person front. */
public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
