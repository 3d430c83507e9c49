/**
 * Plain state of one athlete in an event; GameScreen reads and writes every field and allocates
 * the arrays.
 */
public final class AthleteState {
    /**
     * Having no constructor or initializers, a new instance starts with every int at 0, seed at 0,
     * each boolean false and both arrays null; a value other than these must be stored before it
     * is read.
     */
    public int id;
    public int speed;
    public int position;
    public int verticalSpeed;
    public int height;
    public int laneZ;
    public int inputMode;
    public int lastKey;
    public int expectedKey;
    public int sequenceIndex;
    public int leanPos;
    public int lastPressTick;
    public int phase;
    public int phaseTime;
    public int ticks;
    public int missCount;
    public int lastMissCount;
    public int finishRank;
    public int rhythm;
    public int pivotX;
    public int pivotY;
    public int tipX;
    public int tipY;
    public int tipBaseY;
    public int tipSlope;
    public int pivotVelX;
    public int pivotVelY;
    public int tipVelX;
    public int tipVelY;
    public int clearance;
    public int poleSpan;
    public int plantPower;
    public int dropHeight;
    public long seed;
    public boolean fault;
    public boolean inRhythm;
    public boolean pushed;
    /**
     * Both arrays stay null in a new instance, so each must be allocated before any element is
     * read or written.
     */
    public int[] keySequence;
    public int[] fatigueBar;
}
