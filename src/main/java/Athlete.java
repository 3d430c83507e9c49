/**
 * One entrant of Game.athletes. Skills run 1 to 100: 0-3 sprint, 4-7 hurdles, 8-11 long jump and
 * 16-18 vault; players have none.
 */
public final class Athlete {
    public String name;
    public int skin;
    public int outfit;
    public int flag;
    public int colorIndex;
    /**
     * Nineteen entries, read from the data resource for CPU athletes only.
     */
    public int[] skills;
}
