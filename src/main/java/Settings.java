/**
 * Settings chosen by the player that the whole game reads.
 */
public final class Settings {
    /** Text language: 0 English, 1 French, 2 German, 3 Italian, 4 Spanish. */
    public static int language = 0;
}
