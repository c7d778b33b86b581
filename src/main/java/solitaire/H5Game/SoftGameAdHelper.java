package solitaire.H5Game;

public class SoftGameAdHelper {
    public static final String PLACEMENT_NAME = "H5Play";

    /**
     * Does nothing; callers invoke it before and after a game.
     */
    public static void loadAcb() {
    }
}
