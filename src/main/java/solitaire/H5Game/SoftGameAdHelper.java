package solitaire.H5Game;

public class SoftGameAdHelper {
    public static final String PLACEMENT_NAME = "H5Play";

    /**
     * Intentionally empty here; callers may still invoke it before and after a game.
     */
    public static void loadAcb() {
    }
}
