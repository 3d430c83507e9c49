/*
 * Runs one athletics event at a time, chosen by Game.eventIndex: 0 sprint, 1 long jump, 2 hurdles,
 * 3 pole vault, with all state held in static fields. initialize allocates storage, resetRace or
 * loadState sets up the event, tick advances stateTime by 32 and steps the event's physics, render
 * draws the scene and its overlays, and onKey and onKeyReleased route input. A state machine in
 * setState, requestNext and advance takes each human athlete through an intro, the attempt, its
 * result and an optional record replay, then standings, and saveState writes a snapshot at several
 * of these steps. Runners share one model in which correct key presses empty a ten-slot fatigue
 * bar whose total sets the speed, and CPU athletes are played out offline with the same code.
 * Results are kept four to an athlete, three rounds plus a best, in the results array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameScreen {
    /**
     * Race clock for sprint and hurdles: tickSprint and tickHurdles add 32 per tick only in
     * running phase 3, and the stored result is raceTime * 100 / 1024, so 320 ticks (10240) record
     * 1000.
     */
    public static int raceTime;
    /**
     * Counts the ticks of phases 3 and 4 of a race; startSprint and startHurdles set it back to 0.
     */
    public static int raceTicks;
    // Last key press: key in bits 0-1, bit 2 set when it was correct, press clock above bit 3.
    public static int keyFeedback;
    /**
     * Athlete tick count up to which the key prompt stays lit instead of blinking with
     * Game.blinkOn; startHint puts it 62 ticks after the tick it is given, and the race start
     * calls startHint(0), so a freshly reset athlete (ticks 0) sees a steady prompt for its first
     * 62 ticks.
     */
    public static int hintUntilTick;
    /**
     * Index of the athlete taking the current turn; it picks the athlete's name, its slice of
     * results and its AthleteState in the sprint and hurdle arrays. Humans are indices 0 to
     * Game.playerCount - 1 and CPU athletes follow them.
     */
    public static int currentAthlete;
    /**
     * Screen state: 1 shows the record mark, 10 precedes an attempt, 11 runs it, 12 shows its
     * result, 13 replays a record, 16, 20 and 21 list standings, 22 shows a score bonus and 30
     * offers a two-row menu. Only setState assigns it.
     */
    public static int state;
    /**
     * Time since the last setState, growing 32 per tick; render uses its first 400 for slide-in
     * animations, and once requestNext sets closing, tick calls advance when it is 400 past
     * closeStartTime.
     */
    public static int stateTime;
    // Bit 0: results are times, bit 1: higher results are better, bit 2: lower results are better.
    public static int eventFlags;
    /**
     * Round number 0 to 2 for the field events, which is also the results column each jump or
     * vault is written to; timed events write only column 3 and never leave round 0, since advance
     * sends them to state 20 instead of 16.
     */
    public static int attempt;
    /**
     * recordBroken is set when the attempt beat recordMark and rankedResult when checkRecord gave
     * it a rank and it is the athlete's best; prepareAttempt clears both and drawResult shows
     * their banners.
     */
    public static boolean recordBroken;
    public static boolean rankedResult;
    /**
     * Shown on the record screen; null when bit 0x10000 of recordData[20] is clear.
     */
    public static String recordHolderName;
    /**
     * Current record in the same units and sign as results; advance replaces it in place when an
     * attempt beats it, so later attempts in the same event must beat the new mark to count as a
     * record.
     */
    public static int recordMark;
    /**
     * Best column-3 value written by setResult in this event, -1 when there is none.
     */
    public static int bestResult;
    /**
     * Seed for the whole event, drawn by resetRace or restored by loadState; each athlete is
     * seeded with raceSeed * (index + 1), plus attempt * 479111 or attempt * 982365 in the jumping
     * events, so the offline CPU run and the live race deal the same key sequences.
     */
    public static int raceSeed;
    /**
     * selection is the highlighted menu row, previousSelection the row it left or -1, and
     * selectionTime the stateTime of the last change; render eases rows for 200 after it.
     */
    public static int selection;
    public static int previousSelection;
    public static int selectionTime;
    /**
     * Set by requestNext while a screen slides out; tick calls advance once stateTime reaches
     * closeStartTime + 400, and onKey ignores keys meanwhile.
     */
    public static boolean closing;
    public static int closeStartTime;
    // Four results per athlete; the fourth column holds the best one.
    public static int[] results;
    /**
     * Athlete indices ordered by column 3 through sortByResult, rebuilt by setState for states 16
     * and 20; render and advance read ranking[0] as the leader.
     */
    public static int[] ranking;
    /**
     * First standings row shown; onKey keeps it between 0 and entrantCount minus the number of
     * whole 22-pixel rows that fit.
     */
    public static int scroll;
    /**
     * One bit per athlete index; athletes with their bit set are not stepped in the sprint or
     * hurdles race. loadState sets the bit of an athlete whose attempt was cut off, and advance
     * clears the mask at the start of each new round.
     */
    public static int skipMask;
    /**
     * Sprint start sequence: phase 1 lasts 3000 of sprintPhaseTime, phase 2 lasts 2000, phase 3 is
     * the race with raceTime running, and phase 4 follows once the current athlete crosses the
     * finish.
     */
    public static int sprintPhase;
    public static int sprintPhaseTime;
    /**
     * Next finish rank handed out by stepSprinter, starting at 0 for the first athlete past the
     * line.
     */
    public static int sprintFinishCount;
    /**
     * Highest phase the sprint has reached, raised in step with sprintPhase by tickSprint and only
     * reset by startSprint.
     */
    public static int sprintStage;
    /**
     * Six states, one per entrant index, made by createSprinters for the sprint only.
     */
    public static AthleteState[] sprinters;
    /**
     * Camera read by projectPoint, set by followTrack, placeCamera or placeLongJumpCamera before
     * each scene is drawn; cameraPitch is an angle for Game.sine and Game.cosine.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraPitch;
    /**
     * Output of projectPoint: whole pixels in screenX and screenY and 16.16 fixed point in the
     * Fixed pair, which the gradient code uses for its stops. Every projectPoint overwrites them,
     * so callers copy them out before projecting again.
     */
    public static int screenX;
    public static int screenY;
    public static int screenXFixed;
    public static int screenYFixed;
    /**
     * Hurdles counterparts of the sprint phase fields, with the same timings.
     */
    public static int hurdlesPhase;
    public static int hurdlesPhaseTime;
    public static int hurdlesFinishCount;
    public static int hurdlesStage;
    public static AthleteState[] hurdlers;
    /**
     * State of the human long jumper whose attempt is played; longJumpers holds one state per
     * entrant for the offline CPU jumps.
     */
    public static AthleteState longJumper;
    public static AthleteState[] longJumpers;
    /**
     * Camera x in position units for renderLongJump outside the attempt states; tickLongJump
     * copies longJumpCameraTarget into it from state 15 upward.
     */
    public static int longJumpCameraPos;
    public static int longJumpCameraTarget;
    public static AthleteState vaulter;
    public static AthleteState[] vaulters;
    /**
     * Extra camera lead during the vault plant: stepVaulter raises it toward 110592 in phase 2 and
     * lowers it by 6000 per tick otherwise, and renderVault adds ((lead >> 8) squared) / 2 to the
     * focus, so the full lead (432 after the shift) adds 93312.
     */
    public static int vaultCameraLead;
    /**
     * Position of the grip marker along the pole in 1024ths of a segment; drawPoleAt puts sprite
     * 41 on segment poleMarker >> 10, so 16384 marks the far end, segment 16. startVault sets -1,
     * which matches no segment and leaves the marker at the pivot.
     */
    public static int poleMarker;
    /**
     * Screen point of the push button in phase 2, kept so the hit effect after the press appears
     * in the same place.
     */
    public static int pushHintX;
    public static int pushHintY;

    /**
     * The window lasts 62 athlete ticks; pressKey restarts it on every correct key, so prompts
     * stay lit while the player keeps hitting them.
     */
    private static void startHint(int tick) {
        hintUntilTick = tick + 62;
    }

    /**
     * Mode 1 is the alternating two-key run used by sprint, long jump and vault; mode 2, used by
     * the hurdles, asks for three-key sequences.
     */
    private static void resetAthlete(int id, AthleteState athlete, long seed, int position) {
        resetAthleteWithMode(id, athlete, seed, position, 1);
    }

    /**
     * Puts an athlete back at the start with fresh keys, an equal fatigue bar and every per-run
     * counter cleared, and also clears the shared keyFeedback.
     */
    private static void resetAthleteWithMode(int id, AthleteState athlete, long seed, int position, int mode) {
        athlete.id = id;
        // Negative speed means standing; move, brake and updateRun leave the athlete alone until
        // pressKey lifts speed to 0.
        athlete.speed = -1;
        athlete.position = position;
        athlete.verticalSpeed = 0;
        athlete.height = 0;
        athlete.laneZ = 0;
        // The seed is XORed with a constant and masked to 48 bits, the state width kept by the
        // linear congruential step in nextKeys.
        athlete.seed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
        athlete.inputMode = mode;
        // The first expected key, last key and three-key sequence come from bits 4, 6 and 7 of the
        // raw seed, before the XOR.
        athlete.lastKey = (int) (seed >> 4 & 1L);
        athlete.expectedKey = (int) (seed >> 6 & 1L);
        athlete.keySequence[0] = (int) (seed >> 4 & 1L);
        athlete.keySequence[1] = (int) (seed >> 6 & 1L);
        athlete.keySequence[2] = (int) (seed >> 7 & 1L);
        athlete.sequenceIndex = 0;
        for (int i = 0; i < 10; i++) {
            // Humans get 24 per slot and CPU athletes 22; updateRun's full level adds the same 2
            // for humans and both speed sums subtract it, so every athlete starts with the same
            // effective total of 220.
            athlete.fatigueBar[i] = 22 + (id >= 0 && id < Game.playerCount ? 2 : 0);
        }
        // -1 means no finish lean yet; a lean stores the position at which it happened.
        athlete.leanPos = -1;
        athlete.lastPressTick = 0;
        // A negative keyFeedback also brings back the starter texts in renderSprint and
        // renderHurdles, which are shown only until the first press.
        keyFeedback = -1;
        athlete.phase = 0;
        athlete.phaseTime = 0;
        athlete.fault = false;
        athlete.ticks = 0;
        athlete.missCount = 0;
        athlete.lastMissCount = 0;
        // -1 until the athlete passes the finish; stepSprinter and stepHurdler then hand out ranks
        // in crossing order.
        athlete.finishRank = -1;
        athlete.inRhythm = false;
        athlete.rhythm = 0;
    }

    private static void nextKeys(AthleteState athlete) {
        // Mode 1: when the key just matched repeated lastKey, the other key is forced next;
        // otherwise lastKey takes it and a random key comes from bit 5 of the next seed. A key
        // therefore appears at most twice in a row: a random 1 after a 1 forces a 0.
        if (athlete.inputMode == 1) {
            if (athlete.expectedKey == athlete.lastKey) {
                athlete.expectedKey = 1 - athlete.expectedKey;
            } else {
                athlete.lastKey = athlete.expectedKey;
                athlete.seed = athlete.seed * 25214903917L + 11L & 0xffffffffffffL;
                athlete.expectedKey = (int) (athlete.seed >> 5 & 1L);
            }
            return;
        }
        // Mode 2: a new three-key sequence from bits 4, 6 and 7 of the stepped seed, then the
        // misses of the finished sequence are charged to the bar.
        athlete.seed = athlete.seed * 25214903917L + 11L & 0xffffffffffffL;
        athlete.keySequence[0] = (int) (athlete.seed >> 4 & 1L);
        athlete.keySequence[1] = (int) (athlete.seed >> 6 & 1L);
        athlete.keySequence[2] = (int) (athlete.seed >> 7 & 1L);
        athlete.sequenceIndex = 0;
        // 50 fatigue per three misses, rounded down: one miss adds 16, two add 33, three add 50.
        // It fills from slot 9 backward, each slot up to 22, as a wrong key does in pressKey.
        int penalty = 50 * athlete.missCount / 3;
        for (int i = 0; penalty > 0 && i < 10; i++) {
            int room = 22 - athlete.fatigueBar[9 - i];
            if (room > penalty) {
                room = penalty;
            }
            penalty -= room;
            athlete.fatigueBar[9 - i] += room;
        }
        // The sum counts slot levels above the human bonus of 2; with 80 and 140 here a total of
        // 220 gives 16000 and 80 gives 24000. This speed holds until updateRun recomputes it with
        // its own constants.
        int fatigue = 0;
        int base = athlete.id >= 0 && athlete.id < Game.playerCount ? 2 : 0;
        for (int i = 0; i < 10; i++) {
            int level = athlete.fatigueBar[i] - base;
            if (level > 0) {
                fatigue += level;
            }
        }
        athlete.speed = 24000 - 8000 * (fatigue - 80) / 140;
        // lastMissCount keeps the count for the stumble animation in renderHurdles after missCount
        // restarts.
        athlete.lastMissCount = athlete.missCount;
        athlete.missCount = 0;
        keyFeedback = -1;
    }

    /**
     * Applies one key press: rhythm and lastPressTick change for every key, then the lean key 10
     * is taken once, or the expected key in mode 1, or the next sequence key in mode 2. The player
     * flag only controls keyFeedback and the hint, so CPU simulations run the same code.
     */
    private static void pressKey(AthleteState athlete, int key, boolean player) {
        // Any press starts a standing athlete.
        if (athlete.speed < 0) {
            athlete.speed = 0;
        }
        // Presses at most 4 ticks apart raise rhythm up to 12 and slower ones lower it with no
        // floor; inRhythm needs at least 6, so six quick presses from zero are needed.
        if (athlete.ticks - athlete.lastPressTick <= 4) {
            athlete.rhythm++;
            if (athlete.rhythm >= 12) {
                athlete.rhythm = 12;
            }
        } else {
            athlete.rhythm--;
        }
        athlete.inRhythm = athlete.rhythm >= 6;
        athlete.lastPressTick = athlete.ticks;
        // After a lean every key is ignored apart from the rhythm update above.
        if (athlete.leanPos < 0) {
            // Key 10 is the finish lean.
            if (key == 10) {
                athlete.leanPos = athlete.position;
                if (player) {
                    // The lean stores only the press clock, with key 0 and the correct bit clear;
                    // renderSprint and renderHurdles read just the clock part to time the lean's
                    // effect.
                    keyFeedback = Game.clock << 3;
                }
                return;
            }
            if (athlete.inputMode == 1) {
                // A correct key shifts the bar one slot toward slot 9, dropping slot 9's value and
                // putting 0 in slot 0, which lowers the total and so raises the speed at the next
                // updateRun.
                if (key == athlete.expectedKey) {
                    if (player) {
                        keyFeedback = key | 4 | Game.clock << 3;
                        startHint(athlete.ticks);
                    }
                    nextKeys(athlete);
                    for (int i = 9; i > 0; i--) {
                        athlete.fatigueBar[i] = athlete.fatigueBar[i - 1];
                    }
                    athlete.fatigueBar[0] = 0;
                    return;
                }
                // A wrong key in mode 1 adds 50 fatigue from slot 9 backward, each slot to at most
                // 22: with slots 9 and 8 at 10 and 0 they take 12 and 22, and slot 7 takes the
                // last 16.
                int penalty = 50;
                for (int i = 0; penalty > 0 && i < 10; i++) {
                    int room = 22 - athlete.fatigueBar[9 - i];
                    if (room > penalty) {
                        room = penalty;
                    }
                    penalty -= room;
                    athlete.fatigueBar[9 - i] += room;
                }
                if (player) {
                    keyFeedback = key | Game.clock << 3;
                }
                return;
            }
            // Mode 2 takes three keys per sequence; a wrong key still uses up its slot, and misses
            // are charged only by nextKeys at the next hurdle.
            if (athlete.sequenceIndex < 3) {
                if (key == athlete.keySequence[athlete.sequenceIndex]) {
                    if (player) {
                        keyFeedback = key | 4 | Game.clock << 3;
                        startHint(athlete.ticks);
                    }
                    for (int i = 9; i > 0; i--) {
                        athlete.fatigueBar[i] = athlete.fatigueBar[i - 1];
                    }
                    athlete.fatigueBar[0] = 0;
                } else {
                    athlete.missCount++;
                    if (player) {
                        keyFeedback = key | Game.clock << 3;
                    }
                }
                athlete.sequenceIndex++;
            }
        }
    }

    private static void stepRun(AthleteState athlete) {
        updateRun(athlete);
    }

    private static void updateRun(AthleteState athlete) {
        // Rhythm lapses when the gap since the last press exceeds (rhythm - 5) * 4 ticks, 4 ticks
        // at rhythm 6 and 28 at 12, and the reset to 0 means it must be built up again.
        if (athlete.inRhythm && athlete.ticks - athlete.lastPressTick > (athlete.rhythm - 6 + 1) * 4) {
            athlete.rhythm = 0;
            athlete.inRhythm = false;
        }
        if (athlete.speed >= 0) {
            // Slot 0 gains one unit per tick; when it is full the bar rotates, slot 9 wrapping
            // into slot 0, to bring another slot forward. Setting i to 10 ends the usual 10-step
            // loop, but with 30 steps (a human in rhythm) the loop resumes at 11, so several units
            // can refill in one tick. Without presses the bar fills back toward full.
            int full = 22 + (athlete.id >= 0 && athlete.id < Game.playerCount ? 2 : 0);
            int steps = athlete.id >= 0 && athlete.id < Game.playerCount && athlete.inRhythm ? 30 : 10;
            for (int i = 0; i < steps; i++) {
                if (athlete.fatigueBar[0] >= full) {
                    int last = athlete.fatigueBar[9];
                    for (int j = 9; j > 0; j--) {
                        athlete.fatigueBar[j] = athlete.fatigueBar[j - 1];
                    }
                    athlete.fatigueBar[0] = last;
                } else {
                    athlete.fatigueBar[0]++;
                    i = 10;
                }
            }
            int fatigue = 0;
            int base = athlete.id >= 0 && athlete.id < Game.playerCount ? 2 : 0;
            for (int i = 0; i < 10; i++) {
                int level = athlete.fatigueBar[i] - base;
                if (level > 0) {
                    fatigue += level;
                }
            }
            // Speed = 24000 - 8000 * (fatigue - 10 * restLevel) / (10 * (22 - restLevel)): a full
            // bar (220) gives 16000 in both modes, 24000 needs a total of 80 in mode 1 or 40 in
            // mode 2, and an empty bar in mode 1 gives about 28571.
            int restLevel = athlete.inputMode == 1 ? 8 : 4;
            athlete.speed = 24000 - 8000 * (fatigue - 10 * restLevel) / (10 * (22 - restLevel));
            coast(athlete);
        }
    }

    private static void coast(AthleteState athlete) {
        move(athlete, 0);
    }

    /**
     * Advances position by speed; after a lean it adds 3900 more per call for the first 409600
     * past leanPos and takes 3900 off per call from there on. Gravity feeds vertical speed and
     * height; the track events pass 0.
     */
    private static void move(AthleteState athlete, int gravity) {
        if (athlete.speed >= 0) {
            if (athlete.leanPos >= 0) {
                if (athlete.position - athlete.leanPos < 409600) {
                    athlete.position += 3900;
                } else {
                    athlete.position -= 3900;
                }
            }
            athlete.position += athlete.speed;
            athlete.verticalSpeed -= gravity;
            athlete.height += athlete.verticalSpeed;
        }
    }

    /**
     * Slows by 630 per call and stops (speed -1) once below 4000; the lean shift still applies
     * while slowing.
     */
    private static void brake(AthleteState athlete) {
        int leanShift = 0;
        if (athlete.leanPos >= 0) {
            if (athlete.position - athlete.leanPos < 409600) {
                leanShift = 3900;
            } else {
                leanShift = -3900;
            }
        }
        if (athlete.speed >= 0) {
            athlete.speed -= 630;
            if (athlete.speed < 4000) {
                athlete.speed = -1;
                return;
            }
            athlete.position += athlete.speed + leanShift;
        }
    }

    /**
     * Brings a finished runner to rest at stopPosition: full speed while there is room, braking
     * after, and a clamp on overshoot.
     */
    private static void stopAt(AthleteState athlete, int stopPosition) {
        if (athlete.speed < 0) {
            return;
        }
        int leanShift = 0;
        if (athlete.leanPos >= 0) {
            if (athlete.position - athlete.leanPos < 409600) {
                leanShift = 3900;
            } else {
                leanShift = -3900;
            }
        }
        // Predicted braking distance: steps = (speed - 4000 + lean) / 630 and distance = steps * v
        // - steps² * 630 / 2. At 16000 with no lean that is 19 steps and 304000 - 113715 = 190285.
        int brakeSteps = (athlete.speed - 4000 + leanShift) / 630;
        int brakeDistance = brakeSteps * (athlete.speed + leanShift) - brakeSteps * brakeSteps * 630 / 2;
        // The runner keeps full speed until braking must start; the clamp below still pins it to
        // stopPosition if the estimate is off.
        if (stopPosition > athlete.position + brakeDistance) {
            athlete.position += athlete.speed + leanShift;
        } else {
            brake(athlete);
        }
        if (athlete.position > stopPosition) {
            athlete.position = stopPosition;
            athlete.speed = -1;
        }
    }

    private static void drawKeyPrompt(AthleteState athlete, int x, int y) {
        // Draws the prompt 27 pixels above the runner's ground point, decoding keyFeedback as
        // documented on the field and aging it against Game.clock.
        y -= 27;
        int key = keyFeedback & 3;
        boolean correct = (keyFeedback & 4) != 0;
        int pressTime = keyFeedback >> 3;
        int age = Game.clock - pressTime;
        int bounce = 0;
        // After a correct key the prompt's offset starts at 50 and eases to 0 over 100 clock units
        // while the hit effect plays for 200; a wrong key shows sprite 49 for 300, in mode 1 over
        // the key pressed and in mode 2 over the slot just used (sequenceIndex - 1).
        if (keyFeedback >= 0) {
            if (correct) {
                if (age < 100) {
                    bounce = 50 * (100 - age) / 100;
                }
                if (age < 200) {
                    if (athlete.inputMode == 1) {
                        drawHitEffect(age, key == 0 ? x - 39 - 6 : x + 39 - 6, y);
                    } else {
                        drawHitEffect(age, x + 39 - 6 + (athlete.sequenceIndex - 1) * 24, y);
                    }
                }
            } else if (age < 300) {
                if (athlete.inputMode == 1) {
                    Game.drawSprite(49, key == 0 ? x - 39 - 6 : x + 39 - 6, y, 3, 0);
                } else {
                    Game.drawSprite(49, x + 39 - 6 + (athlete.sequenceIndex - 1) * 24, y, 3, 0);
                }
            }
        }
        // Mode 1 shows only the expected key, key 0 at x - 45 and key 1 at x + 33, lit during the
        // hint window and blinking after it.
        if (athlete.inputMode == 1) {
            if (athlete.ticks < hintUntilTick || Game.blinkOn) {
                if (athlete.expectedKey == 0) {
                    Game.drawSprite(42, x - 39 - 6, y + bounce, 3, 0);
                } else {
                    Game.drawSprite(43, x + 39 - 6, y + bounce, 3, 0);
                }
            }
            return;
        }
        // Mode 2 lists the keys still due, 24 pixels apart, lit while the athlete moves or the
        // hint runs.
        if (athlete.speed >= 0 || athlete.ticks < hintUntilTick || Game.blinkOn) {
            for (int slot = athlete.sequenceIndex; slot < 3; slot++) {
                Game.drawSprite(athlete.keySequence[slot] == 0 ? 42 : 43, x + 39 - 6 + slot * 24, y, 3, 0);
            }
        }
    }

    /**
     * Three frames, 46 to 48, each a third of the 200-unit effect: age 150 gives frame 46 + 2.
     */
    private static void drawHitEffect(int age, int x, int y) {
        if (age >= 0 && age < 200) {
            Game.drawSprite(46 + age * 3 / 200, x, y, 3, 0);
        }
    }

    private static void drawButton(int x, int y) {
        drawBlinkingButton(x, y, false);
    }

    /**
     * With blink set, sprite 45 replaces 44 for the first 100 of every 200 clock units.
     */
    private static void drawBlinkingButton(int x, int y, boolean blink) {
        if (blink && Game.clock % 200 < 100) {
            Game.drawSprite(45, x, y, 3, 0);
            return;
        }
        Game.drawSprite(44, x, y, 3, 0);
    }

    /**
     * Allocates per-event storage: 24 result slots (4 columns for 6 athletes), a 6-slot ranking
     * and the event's athlete states. Records are loaded here and again by loadRecordMark.
     */
    public static void initialize() {
        results = new int[24];
        ranking = new int[6];
        Game.loadRecords(Game.eventIndex);
        switch (Game.eventIndex) {
            case 0:
                createSprinters();
                return;
            case 1:
                createLongJumpers();
                return;
            case 2:
                createHurdlers();
                return;
            case 3:
                createVaulters();
                break;
            default:
                break;
        }
    }

    /**
     * Drops what initialize allocated; it must run while Game.eventIndex still names the same
     * event, since each destroy method walks the arrays the matching create method made.
     */
    public static void release() {
        results = null;
        ranking = null;
        switch (Game.eventIndex) {
            case 0:
                destroySprinters();
                return;
            case 1:
                destroyLongJumpers();
                return;
            case 2:
                destroyHurdlers();
                return;
            case 3:
                destroyVaulters();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the event afresh. It clears every result to -1, picks the seed and sets eventFlags
     * before loadRecordMark reads them, then opens on state 1.
     */
    public static void resetRace() {
        closing = false;
        for (int i = 0; i < results.length; i++) {
            results[i] = -1;
        }
        bestResult = -1;
        raceSeed = Game.nextRandom() % 974431;
        skipMask = 0;
        switch (Game.eventIndex) {
            case 0:
                setSprintRules();
                break;
            case 1:
                setLongJumpRules();
                break;
            case 2:
                setHurdlesRules();
                break;
            case 3:
                setVaultRules();
                break;
            default:
                break;
        }
        loadRecordMark();
        setState(1);
        selection = 0;
        previousSelection = -1;
        // Starting at -200 makes stateTime - selectionTime at least 200 from the first frame, so
        // no menu easing plays on entry.
        selectionTime = -200;
        Game.entrantCount = Game.playerCount + Game.cpuCount;
        scroll = 0;
    }

    /**
     * Reads the record mark and, when bit 0x10000 of recordData[20] is set, the holder's name.
     */
    private static void loadRecordMark() {
        Game.loadRecords(Game.eventIndex);
        recordMark = Game.recordData[0];
        // For timed events the mark is negated, matching advance, which hands checkRecord -result
        // for them; the mark then compares directly with stored times.
        if ((eventFlags & 1) != 0) {
            recordMark = -recordMark;
        }
        if ((Game.recordData[20] & 0x10000) != 0) {
            recordHolderName = Game.recordNames[0];
            return;
        }
        recordHolderName = null;
    }

    /**
     * Clears the record banners of the previous attempt and positions the event's athletes for the
     * next one; setState(10) calls it before saving.
     */
    private static void prepareAttempt() {
        recordBroken = false;
        rankedResult = false;
        switch (Game.eventIndex) {
            case 0:
                startSprint();
                return;
            case 1:
                startLongJump();
                return;
            case 2:
                startHurdles();
                return;
            case 3:
                startVault();
                break;
            default:
                break;
        }
    }

    public static void tick() {
        // When a close has run for 400, advance moves on and stateTime is not increased this tick;
        // otherwise it grows by 32. The event's own tick runs in both cases.
        if (closing && stateTime >= closeStartTime + 400) {
            advance();
        } else {
            stateTime += 32;
        }
        switch (Game.eventIndex) {
            case 0:
                tickSprint();
                return;
            case 1:
                tickLongJump();
                return;
            case 2:
                tickHurdles();
                return;
            case 3:
                tickVault();
                break;
            default:
                break;
        }
    }

    public static void render() {
        // The event scene is drawn under every overlay except the record screen (1) and the replay
        // (13), which draws its own ground.
        if (state != 1 && state != 13) {
            switch (Game.eventIndex) {
                case 0:
                    renderSprint();
                    break;
                case 1:
                    renderLongJump();
                    break;
                case 2:
                    renderHurdles();
                    break;
                case 3:
                    renderVault();
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case 1:
                {
                    Game.graphics.setColor(0xffffff);
                    Game.graphics.fillRect(0, 0, 176, 204);
                    Game.drawText(21, Game.texts[131], 157, 45, 24);
                    // formatResult shows the mark as a time or distance according to eventFlags.
                    Game.drawText(23, Game.formatResult(recordMark, eventFlags, true), 157, 71, 24);
                    if (Game.showRecordHolder && recordHolderName != null) {
                        Game.drawText(21, Game.insertText(Game.texts[137], recordHolderName, 1), 157, 92, 24);
                    }
                    Game.setTitle(-1, Game.texts[79 + Game.eventIndex]);
                    Game.setSoftKeys(19, 20);
                    return;
                }
            case 10:
                // The start button and its text appear only after the 400 slide-in, on blink
                // frames, and vanish once the screen closes.
                if (stateTime >= 400 && !closing && Game.blinkOn) {
                    drawButton(88, 92);
                    Game.drawText(21, Game.texts[27], 88, 80, 33);
                }
                // Timed events show one title; field events insert attempt + 1, so round 0 shows
                // 1.
                Game.setTitle(-1,
                        (eventFlags & 1) != 0 ? Game.texts[34] : Game.insertText(Game.texts[35], String.valueOf(attempt + 1), 1));
                drawNameBar(Game.athletes[currentAthlete], true, 26, null, 0, 0);
                return;
            case 11:
                drawResultHeader();
                return;
            case 12:
                Game.setTitle(-1,
                        (eventFlags & 1) != 0 ? Game.texts[36] : Game.insertText(Game.texts[35], String.valueOf(attempt + 1), 1));
                drawNameBar(Game.athletes[currentAthlete], true, 26, null, 0, 0);
                Game.setSoftKeys(21, 20);
                drawResult();
                return;
            case 13:
                {
                    // The replay runs the athlete across the vault ground at 1.5 position units
                    // per unit of stateTime, with the camera set to follow replayX and the shadow
                    // frame chosen by distance.
                    int replayX = stateTime * 3 / 2;
                    setCameraOffset(replayX, 128, -768);
                    drawVaultGround();
                    projectPoint(replayX, 0, -1280);
                    Game.drawSprite(63 + (replayX / 320 & 3), screenX - 6, screenY, 3, 0);
                    Game.drawAthlete(0, Game.athletes[currentAthlete].skin, Game.athletes[currentAthlete].outfit, Game.runAnim, replayX, 160, screenX, screenY, true);
                    drawResult();
                    Game.setTitle(-1, Game.texts[79 + Game.eventIndex]);
                    Game.setSoftKeys(21, 20);
                    return;
                }
            case 16:
            case 20:
            case 21:
            case 22:
                {
                    Game.setSoftKeys(21, 20);
                    if (state == 22) {
                        // The bonus panel slides in over the first 400 and out while closing; its
                        // score counts from previousScore to score over 1500 after a 500 delay, so
                        // at stateTime 1250 countTime is 750 and the halfway value shows.
                        Game.drawScreenFrame(-1, Game.texts[96], true, true, false);
                        int centerX = 88;
                        if (stateTime < 400) {
                            centerX = 88 + Game.ease(0, 176, 256 - (stateTime << 8) / 400, 256);
                        } else if (closing) {
                            centerX = 88 + Game.ease(0, -176, (stateTime - closeStartTime << 8) / 400, 256);
                        }
                        int countTime = stateTime - 500;
                        if (countTime < 0) {
                            countTime = 0;
                        } else if (countTime > 1500) {
                            countTime = 1500;
                        }
                        int shownScore = Game.previousScore + (Game.score - Game.previousScore) * countTime / 1500;
                        String scoreText = String.valueOf(shownScore);
                        int width = Game.textWidth(0, scoreText);
                        // Panel width is the widest of the score, the title plus half an M, and
                        // the two labels, plus 8 for the border.
                        int titleWidth = Game.textWidth(0, Game.texts[42]) + Game.textWidth(0, "M") / 2;
                        if (width < titleWidth) {
                            width = titleWidth;
                        }
                        int bonusWidth = Game.textWidth(0, Game.texts[43]);
                        if (width < bonusWidth) {
                            width = bonusWidth;
                        }
                        int totalWidth = Game.textWidth(0, Game.texts[37]);
                        if (width < totalWidth) {
                            width = totalWidth;
                        }
                        width += 8;
                        Game.drawPanel(centerX - width / 2, 49, width, 107);
                        Game.drawText(22, Game.texts[42], centerX, 51, 17);
                        Game.drawText(21, Game.texts[43], centerX, 72, 17);
                        Game.graphics.setColor(0xff1029);
                        Game.graphics.fillRect(centerX - width / 2 + 4, 102, width - 8, 2);
                        Game.drawText(21, Game.texts[37], centerX, 112, 17);
                        Game.drawText(23, scoreText, centerX, 133, 17);
                        return;
                    }
                    // Standings: a title chosen by state, then rows clipped to whole 22-pixel rows
                    // below y 34.
                    Game.setTitle(-1, state == 21 ? Game.texts[31] : state == 20 ? Game.texts[28] : Game.texts[30]);
                    // (203 - softKeyHeight - 39) / 22 * 22 rounds the visible height down to whole
                    // rows; the same quotient bounds scrolling in onKey and below.
                    Game.setClip(0, 34, 176, (203 - Game.softKeyHeight(0) - 39) / 22 * 22);
                    int rowYSum = 0;
                    int row = 0;
                    int rowY = 39 - scroll * 22;
                    while (row < Game.entrantCount) {
                        int entrant = ranking[row];
                        int slide = 0;
                        // Row n starts sliding in 60 after row n - 1 and takes 400, so row 2
                        // starts at 120 and rests from 520; while closing each row leaves 30 after
                        // the previous one and takes 200.
                        int delay = row * 60;
                        if (stateTime < delay + 400) {
                            if (stateTime < delay) {
                                slide = 176;
                            } else {
                                slide = Game.ease(0, 176, 256 - (stateTime - delay << 8) / 400, 256);
                            }
                        } else if (closing) {
                            int closeDelay = closeStartTime + row * 30;
                            if (stateTime >= closeDelay + 200) {
                                slide = 176;
                            } else if (stateTime >= closeDelay) {
                                slide = Game.ease(0, 176, (stateTime - closeDelay << 8) * 2 / 400, 256);
                            }
                        }
                        // Names start just after room for the widest rank label, "6.".
                        int nameX = 5 + Game.textWidth(0, "6.");
                        // Human athletes get tile 35, CPU athletes tile 34.
                        int tile = entrant < Game.playerCount ? 35 : 34;
                        for (int tileX = 176; tileX > 0; tileX -= 45) {
                            Game.drawSprite(tile, tileX - slide, rowY, 24, 0);
                        }
                        Game.drawText(21, row + 1 + ".", nameX - slide, rowY + 18 - 19, 24);
                        Game.drawText(21, Game.athletes[entrant].name, nameX - slide + 2, rowY + 18 - 19, 20);
                        int result = getResult(entrant, 3);
                        // State 21 shows each best converted to points; the other standings show
                        // the best result, or text 33 when there is none.
                        if (state == 21) {
                            Game.drawText(24, String.valueOf(getScore(Game.eventIndex, result)), 176 + slide - 5, rowY + 18 - 19, 24);
                        } else if (result == -1) {
                            Game.drawText(21, Game.texts[33], 176 + slide - 5, rowY + 18 - 19, 24);
                        } else {
                            Game.drawText(24, Game.formatValue(result, eventFlags & 0xc), 176 + slide - 5, rowY + 18 - 19, 24);
                        }
                        Game.graphics.setColor(0xffffff);
                        Game.graphics.drawLine(-slide, rowY + 17, 175 - slide, rowY + 17);
                        // rowYSum adds up the rows' y positions and is handed to drawMessage.
                        rowYSum += rowY;
                        row++;
                        rowY += 22;
                    }
                    Game.setClip(0, 0, 176, 204);
                    // A closing message appears over mode 2's points table or the final standings
                    // of a single-stage mode 0 event, sliding with the panel timing; the leader's
                    // flag picks the icon.
                    if (Game.gameMode == 2 && state == 21 || Game.gameMode == 0 && Game.stageCount == 1 && state == 20) {
                        int dialogX = 88;
                        int flagIcon = 10 + Game.athletes[ranking[0]].flag;
                        if (stateTime < 400) {
                            dialogX = 88 + Game.ease(0, 176, 256 - (stateTime << 8) / 400, 256);
                        } else if (closing) {
                            dialogX = 88 + Game.ease(0, -176, (stateTime - closeStartTime << 8) / 400, 256);
                        }
                        if (ranking[0] < Game.playerCount) {
                            if (Game.gameMode == 2) {
                                Game.drawMessage(dialogX, rowYSum, flagIcon, Game.texts[38], Game.texts[37], -1);
                            } else if (Game.unlockFlag && Game.unlockState == 0 && Game.unlocked[3 + (Game.gameType == 0 ? 0 : 5) + Game.currentEventSlot] != 0) {
                                Game.drawMessage(dialogX, rowYSum, flagIcon, Game.texts[44], null, -1);
                            } else {
                                Game.drawMessage(dialogX, rowYSum, flagIcon, Game.texts[44], null, -1);
                            }
                        } else if (Game.gameMode == 2) {
                            Game.drawMessage(dialogX, rowYSum, -1, Game.texts[40], Game.texts[41], 0);
                        } else {
                            Game.drawMessage(dialogX, rowYSum, flagIcon, Game.texts[46], null, -1);
                        }
                    }
                    boolean canScrollUp = scroll > 0;
                    // Down scrolling is allowed while rows remain below the last whole visible
                    // row, the same bound onKey uses.
                    boolean canScrollDown = scroll < Game.entrantCount - (203 - Game.softKeyHeight(0) - 39) / 22;
                    Game.drawScrollArrows(canScrollUp, canScrollDown);
                    return;
                }
            case 30:
                // State 30: two options 23 pixels apart; the selected one sits 9 pixels left, and
                // for 200 after a change the new and previous rows ease between the two offsets.
                if (!closing) {
                    Game.setClip(0, 47, 176, 50);
                    Game.graphics.setColor(0xffffff);
                    Game.graphics.fillRect(0, 47, 176, 97);
                    Game.drawCursor(true, 44, 49 + selection * 23, false);
                    int sinceChange = stateTime - selectionTime;
                    int option = 0;
                    int optionY = 51;
                    while (option < 2) {
                        int optionX = 44;
                        if (sinceChange < 200) {
                            if (option == selection) {
                                optionX = 44 - Game.ease(9, 0, 200 - sinceChange, 200);
                            } else if (option == previousSelection) {
                                optionX = 44 - Game.ease(0, 9, 200 - sinceChange, 200);
                            }
                        } else if (option == selection) {
                            optionX -= 9;
                        }
                        Game.drawText(8213, Game.texts[102 + option], optionX, optionY, 20);
                        option++;
                        optionY += 23;
                    }
                    Game.setClip(0, 0, 176, 204);
                }
                Game.setTitle(-1, Game.texts[79 + Game.eventIndex]);
                Game.setSoftKeys(3, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Timed events show the running time in the name bar, converted as the stored result is
     * (raceTime * 100 / 1024); field events show only the name.
     */
    private static void drawResultHeader() {
        if ((eventFlags & 1) != 0) {
            drawNameBar(Game.athletes[currentAthlete], false, 0, Game.formatValue(raceTime * 100 / 1024, eventFlags), 24, 19);
            return;
        }
        drawNameBar(Game.athletes[currentAthlete], false, 0, null, 0, 0);
    }

    public static void onKey(int key) {
        // Nothing responds while a screen slides out.
        if (closing) {
            return;
        }
        // During an attempt keys go to the event's handler; releases arrive through onKeyReleased.
        if (state == 11) {
            switch (Game.eventIndex) {
                case 0:
                    sprintKey(key);
                    break;
                case 1:
                    longJumpKey(key);
                    break;
                case 2:
                    hurdlesKey(key);
                    break;
                case 3:
                    vaultKey(key);
                    break;
                default:
                    break;
            }
            return;
        }
        // States other than 1, 3, 30 and the standings continue on the fire key, keeping the score
        // in previousScore first for the state 22 count-up.
        if (state != 30 && state != 1) {
            if (state != 3) {
                if (state != 16 && state != 20 && state != 21) {
                    if (Game.isKey(key, 0x30008)) {
                        Game.previousScore = Game.score;
                        requestNext();
                    }
                    return;
                }
                // In the standings up and down scroll within the bound render uses, and fire
                // continues.
                boolean down = Game.isKey(key, 0x20002);
                boolean up = Game.isKey(key, 0x20000);
                boolean fire = Game.isKey(key, 0x30008);
                if (!down && !up) {
                    if (fire) {
                        requestNext();
                    }
                } else {
                    if (up) {
                        if (scroll > 0) {
                            scroll--;
                        }
                    } else if (scroll < Game.entrantCount - (203 - Game.softKeyHeight(0) - 39) / 22) {
                        scroll++;
                    }
                    selectionTime = stateTime;
                }
                return;
            }
            return;
        }
        boolean down = Game.isKey(key, 0x20002);
        boolean up = Game.isKey(key, 0x20000);
        boolean fire = Game.isKey(key, 0x30008);
        if (!down && !up) {
            if (fire) {
                requestNext();
            }
        } else {
            // State 30 has two rows and state 1 one, so in state 1 up and down leave selection at
            // 0; both directions wrap.
            int optionCount = state == 30 ? 2 : 1;
            previousSelection = selection;
            if (up) {
                if (--selection < 0) {
                    selection = optionCount - 1;
                }
            } else if (++selection >= optionCount) {
                selection = 0;
            }
            selectionTime = stateTime;
        }
    }

    /**
     * Only the pole vault reacts to releases, which end the plant or the swing in
     * vaultReleaseInput.
     */
    public static void onKeyReleased(int key) {
        if (state == 11) {
            switch (Game.eventIndex) {
                case 0:
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                    vaultRelease(key);
                    break;
                default:
                    break;
            }
        }
    }

    public static void loadState() {
        try {
            // Record "e" holds the snapshot written by saveState; without one the event starts
            // fresh through resetRace.
            byte[] data = Game.readRecord("e");
            if (data != null) {
                closing = false;
                // eventFlags must be set before loadRecordMark and setResult use them below.
                switch (Game.eventIndex) {
                    case 0:
                        setSprintRules();
                        break;
                    case 1:
                        setLongJumpRules();
                        break;
                    case 2:
                        setHurdlesRules();
                        break;
                    case 3:
                        setVaultRules();
                        break;
                    default:
                        break;
                }
                Game.byteIn = new ByteArrayInputStream(data);
                Game.dataIn = new DataInputStream(Game.byteIn);
                // Fields are read in the order saveState writes them: state, the 24 results,
                // bestResult, raceSeed, currentAthlete, attempt, skipMask.
                int savedState = Game.dataIn.readInt();
                for (int i = 0; i < results.length; i++) {
                    results[i] = Game.dataIn.readInt();
                }
                bestResult = Game.dataIn.readInt();
                raceSeed = Game.dataIn.readInt();
                currentAthlete = Game.dataIn.readInt();
                attempt = Game.dataIn.readInt();
                skipMask = Game.dataIn.readInt();
                // loadRecordMark must follow the rules, since the sign of the mark depends on
                // eventFlags.
                loadRecordMark();
                // setState runs the entry actions of the saved state, so a saved state 10 prepares
                // the attempt and saves again.
                setState(savedState);
                if (state == 11) {
                    // An attempt interrupted while running counts as failed.
                    skipMask |= 1 << currentAthlete;
                    setResult(currentAthlete, (eventFlags & 1) != 0 ? 3 : attempt, -1);
                }
                // States 11 to 13 belong to an attempt that cannot resume, so advance is repeated
                // until the flow reaches an intro or standings screen, submitting and saving on
                // the way.
                while (state == 11 || state == 12 || state == 13) {
                    advance();
                }
                Game.byteIn = null;
                Game.dataIn = null;
                return;
            }
            resetRace();
        } catch (Exception e) {
            // Any read failure ends the load silently, keeping the fields read so far.
            return;
        }
    }

    /**
     * Writes 30 ints (120 bytes) in the fixed order loadState reads back; exceptions are dropped
     * so a failed save does not stop play.
     */
    public static void saveState() {
        try {
            Game.byteOut = new ByteArrayOutputStream();
            Game.dataOut = new DataOutputStream(Game.byteOut);
            Game.dataOut.writeInt(state);
            for (int i = 0; i < results.length; i++) {
                Game.dataOut.writeInt(results[i]);
            }
            Game.dataOut.writeInt(bestResult);
            Game.dataOut.writeInt(raceSeed);
            Game.dataOut.writeInt(currentAthlete);
            Game.dataOut.writeInt(attempt);
            Game.dataOut.writeInt(skipMask);
            Game.writeRecord("e", Game.byteOut.toByteArray());
            Game.byteOut = null;
            Game.dataOut = null;
        } catch (Exception e) {
            return;
        }
    }

    private static void setState(int newState) {
        state = newState;
        // Every state change restarts stateTime, which drives all slide animations.
        stateTime = 0;
        switch (newState) {
            case 1:
                selection = 0;
                previousSelection = -1;
                selectionTime = -200;
                return;
            // Entering 10 sets up the attempt and saves; entering 11 saves again, so a saved state
            // of 11 tells loadState the attempt was under way.
            case 10:
                prepareAttempt();
                saveState();
                return;
            case 11:
                saveState();
                break;
            case 16:
                // The standings states sort by best result first.
                sortRanking();
                return;
            case 20:
                sortRanking();
                // Winning a single-stage mode 0 event with athlete 0 sets unlock slot 3 + (0 or 5
                // by gameType) + eventIndex and saves progress.
                if (Game.gameMode == 0 && Game.stageCount == 1 && ranking[0] == 0) {
                    int slot = 3 + (Game.gameType == 0 ? 0 : 5) + Game.eventIndex;
                    Game.unlocked[slot] = 1;
                    Game.saveProgress();
                    Game.updateUnlocks();
                }
                if (Game.gameMode != 2 && Game.stageCount > 1) {
                    // In multi-stage modes other than 2, one random number is drawn when progress
                    // exceeds the mask of events up to this one, for event 1 (1 << 2) - 1 = 3; the
                    // other cases count a completed event.
                    if (Game.progress > (1 << Game.eventIndex + 1) - 1) {
                        Game.nextRandom();
                    }
                } else {
                    Game.completedCount++;
                    Game.progressChanged = true;
                }
                return;
            case 30:
                selection = 0;
                previousSelection = -1;
                selectionTime = -200;
                return;
            default:
                break;
        }
    }

    /**
     * Field events (flag 2) simulate the CPU athletes once per round here; timed events ran all
     * CPU races up front in advance's state 1 case.
     */
    private static void simulateOthers() {
        if ((eventFlags & 2) != 0) {
            if (Game.eventIndex == 1) {
                simulateLongJumpers();
                return;
            }
            if (Game.eventIndex == 3) {
                simulateVaulters();
            }
        }
    }

    /**
     * A press during the first 400 cuts the slide-in short and advances at once; a later one
     * starts the 400-long close, after which tick calls advance.
     */
    private static void requestNext() {
        if (!closing) {
            if (stateTime < 400) {
                advance();
                return;
            }
            closing = true;
            closeStartTime = stateTime;
        }
    }

    /**
     * Moves out of the current state. States 12 without a record and 13 break to the tail, which
     * submits the finished athlete's best, passes the turn to the next human, and after the last
     * one moves on to standings.
     */
    private static void advance() {
        closing = false;
        switch (state) {
            case 1:
                {
                    // Timed events run every CPU race before the first human, so CPU times are
                    // known before any human runs.
                    currentAthlete = 0;
                    if ((eventFlags & 1) != 0) {
                        if (Game.eventIndex == 0) {
                            simulateSprinters();
                        } else if (Game.eventIndex == 2) {
                            simulateHurdlers();
                        }
                    }
                    currentAthlete = 0;
                    attempt = 0;
                    setState(10);
                    return;
                }
            case 10:
                startHint(0);
                setState(11);
                return;
            case 11:
                {
                    // The result just set sits in column 3 for timed events and in the round's
                    // column for field events.
                    int result = getResult(currentAthlete, (eventFlags & 1) != 0 ? 3 : attempt);
                    if (result != -1) {
                        // checkRecord receives -result for timed events and result otherwise; a
                        // rank of 0 or more means the attempt placed.
                        int recordRank = Game.checkRecord(Game.eventIndex, (eventFlags & 1) != 0 ? -result : result);
                        // The ranked banner needs the attempt to be the athlete's best as well, so
                        // a placed but weaker later jump shows none.
                        rankedResult = recordRank >= 0 && result == getResult(currentAthlete, 3);
                        // Timed events beat the mark by being lower and field events by being
                        // higher; the new mark replaces recordMark for the rest of the event.
                        recordBroken = (eventFlags & 1) != 0 && result < recordMark || (eventFlags & 2) != 0 && result > recordMark;
                        if (recordBroken) {
                            recordMark = result;
                        }
                    } else {
                        recordBroken = false;
                        rankedResult = false;
                    }
                    setState(12);
                    saveState();
                    return;
                }
            case 12:
                // A record leads to the replay first; otherwise the tail below runs.
                if (recordBroken) {
                    setState(13);
                    return;
                }
                break;
            case 13:
                break;
            case 16:
                {
                    // After a field-event round every human starts again from athlete 0 with a
                    // cleared skip mask; after round 2 the event goes to final standings.
                    attempt++;
                    if (attempt < 3) {
                        currentAthlete = 0;
                        skipMask = 0;
                        setState(10);
                    } else {
                        setState(20);
                    }
                    return;
                }
            case 20:
                // Multi-stage: mode 2 adds the points of athlete 0's best to the score before the
                // points table. Single-stage mode 0 returns to the main menu when a human leads
                // and the unlock slot for currentEventSlot is already set; otherwise the two-row
                // menu follows.
                if (Game.stageCount > 1) {
                    if (Game.gameMode == 2) {
                        int result = getResult(0, 3);
                        Game.previousScore = Game.score;
                        Game.score += getScore(Game.eventIndex, result);
                    }
                    setState(21);
                } else if (Game.gameMode == 0 && ranking[0] < Game.playerCount && Game.unlockState == 0 && Game.unlocked[3 + (Game.gameType == 0 ? 0 : 5) + Game.currentEventSlot] != 0) {
                    Game.leaveEvent();
                    Game.showMainMenu();
                } else {
                    setState(30);
                }
                return;
            case 21:
                // Mode 2 pays a 1000 bonus when athlete 0 leads and winCount is at least 3, shown
                // in state 22; otherwise this falls through to the same finish as state 22.
                if (Game.gameMode == 2 && ranking[0] == 0 && Game.winCount >= 3) {
                    Game.previousScore = Game.score;
                    Game.score += 1000;
                    setState(22);
                    return;
                }
                // falls through
            case 22:
                // In mode 2 a win by athlete 0 finishes the event; a loss submits the total score
                // to board 5 and leaves to the main menu.
                if (Game.gameMode == 2) {
                    if (ranking[0] == 0) {
                        setState(0);
                        Game.finishEvent();
                    } else {
                        // The extra value packs characterId from bit 17, bit 16 set, the flag from
                        // bit 8 and colorIndex in the low bits.
                        Game.submitScore(5, Game.athletes[0].name, Game.score, Game.characterId << 17 | 0x10000 | Game.athletes[0].flag << 8 | Game.athletes[0].colorIndex, 0, null);
                        Game.leaveEvent();
                        Game.showMainMenu();
                    }
                } else {
                    setState(0);
                    Game.finishEvent();
                }
                return;
            case 30:
                // Option 0 rebuilds the event: resources reload around release and initialize,
                // resetRace returns to state 1, and the advance that follows goes straight from
                // there to the first attempt intro.
                if (selection == 0) {
                    Game.beginReload();
                    release();
                    Game.reloadResources();
                    initialize();
                    resetRace();
                    Game.endReload();
                    advance();
                    return;
                }
                Game.leaveEvent();
                Game.showMainMenu();
                // falls through
            default:
                return;
        }
        // Tail: a best is submitted once per athlete, after the only run of a timed event or after
        // round 2 of a field event; lower-is-better results are negated for the board.
        int result = getResult(currentAthlete, 3);
        if (((eventFlags & 1) != 0 || attempt == 2) && result != -1) {
            if ((eventFlags & 4) != 0) {
                result = -result;
            }
            Game.submitScore(Game.eventIndex, Game.athletes[currentAthlete].name, result, 0x10000 | Game.athletes[currentAthlete].flag << 8 | Game.athletes[currentAthlete].colorIndex, 0, null);
        }
        // Humans take turns in index order; after the last one, timed events go to final
        // standings, while field events simulate the CPU round, then go to 16 or, after round 2,
        // to 20, and save.
        if (currentAthlete < Game.playerCount - 1) {
            currentAthlete++;
            setState(10);
        } else if ((eventFlags & 1) != 0) {
            setState(20);
        } else {
            simulateOthers();
            if (attempt < 2) {
                setState(16);
            } else {
                setState(20);
            }
            saveState();
        }
    }

    private static void drawNameBar(Athlete athlete, boolean centered, int y, String label, int labelFont, int labelOffset) {
        // progress runs from 0 to 65536 over the 400 slide-in and back down while closing. The
        // name slides over the whole range, the bar only while progress is at most 32768, that is
        // the first half of the slide-in and the second half of the close.
        int progress = 65536;
        if (stateTime < 400) {
            progress = (stateTime << 16) / 400;
        } else if (closing) {
            progress = 65535 - (stateTime - closeStartTime << 16) / 400;
        }
        int textSlide = 0;
        int barSlide = 0;
        if (progress < 65536) {
            textSlide = Game.ease(0, 176, 65535 - progress >> 8, 256);
            if (progress > 32768) {
                barSlide = 0;
            } else {
                barSlide = Game.ease(0, 176, 32767 - progress >> 7, 256);
            }
        }
        int barY = y + 5;
        int baseline = barY + 19 - 1;
        for (int tileX = 176; tileX > 0; tileX -= 45) {
            Game.drawSprite(34, tileX - barSlide, barY, 24, 0);
        }
        Game.graphics.setColor(0xffffff);
        Game.graphics.drawLine(-barSlide, barY + 17, 175 - barSlide, barY + 17);
        int nameX = 2;
        if (centered) {
            // A centred name starts at (176 - width) / 2.
            nameX = 176 - Game.textWidth(0, athlete.name) >> 1;
        }
        Game.drawText(21, athlete.name, nameX + textSlide, baseline - 19, 20);
        if (label != null) {
            drawLabel(labelFont, labelOffset, label, 174 + textSlide, barY + 17 + 1, 8, false);
        }
    }

    /**
     * A plate of a left cap sprite, a middle tile repeated every 23 pixels and clipped to the text
     * width, and a right cap. Anchor 1 centres it on x and anchor 8 ends it 8 pixels left of x;
     * other anchors start it at x.
     */
    private static void drawLabel(int font, int textOffset, String text, int x, int y, int anchor, boolean highlighted) {
        int width = Game.textWidth(0, text);
        if (anchor == 1) {
            x -= width / 2;
        } else if (anchor == 8) {
            x -= width + 8;
        }
        int top = y - 19;
        Game.drawSprite(highlighted ? 4 : 1, x, top, 24, 0);
        Game.setClip(x, top, width, 20);
        for (int tileX = x; tileX < x + width; tileX += 23) {
            Game.drawSprite(highlighted ? 3 : 0, tileX, top, 20, 0);
        }
        Game.setClip(0, 0, 176, 204);
        Game.drawSprite(highlighted ? 5 : 2, x + width, top, 20, 0);
        Game.drawText(font, text, x, y - textOffset, 20);
    }

    private static void sortRanking() {
        sortByResult(ranking, 3);
    }

    // Insertion sort of the athlete indices; athletes without a result go last.
    private static void sortByResult(int[] order, int column) {
        // The order is rebuilt from the identity each call, and equal results keep the lower index
        // first; only the first entrantCount entries are sorted.
        for (int i = 0; i < 6; i++) {
            order[i] = i;
        }
        boolean lowerFirst = (eventFlags & 4) != 0;
        for (int i = 1; i < Game.entrantCount; i++) {
            int j = 0;
            int value;
            // An athlete without a result is never moved itself; later athletes with results are
            // inserted ahead of it.
            while (j < i && (value = getResult(order[i], column)) != -1) {
                int other = getResult(order[j], column);
                if (other != -1 && (!lowerFirst || value >= other) && (lowerFirst || value <= other)) {
                    j++;
                    continue;
                }
                int moved = order[i];
                for (int k = i; k > j; k--) {
                    order[k] = order[k - 1];
                }
                order[j] = moved;
                break;
            }
        }
    }

    private static void setResult(int athlete, int column, int value) {
        results[athlete * 4 + column] = value;
        int best = getResult(athlete, 3);
        boolean lowerFirst = (eventFlags & 4) != 0;
        // -1 never clears column 3 or bestResult. A round column promotes its value to column 3
        // through the recursive call when it beats the athlete's best: long jump rounds of 520
        // then 610 leave 610 in column 3, and a later 580 does not replace it.
        if (value != -1) {
            if (column == 3) {
                // For higher-is-better events the -1 start of bestResult loses to any result.
                if (lowerFirst && (bestResult == -1 || value < bestResult) || !lowerFirst && value > bestResult) {
                    bestResult = value;
                }
                return;
            }
            if (best == -1 || lowerFirst && value < best || !lowerFirst && value > best) {
                setResult(athlete, 3, value);
            }
        }
    }

    /**
     * Column 3 is the athlete's best; columns 0 to 2 hold the rounds.
     */
    public static int getResult(int athlete, int column) {
        return results[athlete * 4 + column];
    }

    /**
     * Returns 0 for no result or an unknown event, and never a negative score.
     */
    public static int getScore(int event, int result) {
        if (result == -1) {
            return 0;
        }
        int score;
        switch (event) {
            case 0:
                score = sprintScore(result);
                break;
            case 1:
                score = longJumpScore(result);
                break;
            case 2:
                score = hurdlesScore(result);
                break;
            case 3:
                score = vaultScore(result);
                break;
            default:
                return 0;
        }
        if (score < 0) {
            score = 0;
        }
        return score;
    }

    /**
     * Pose code for a finisher: 5 without a result, 4 on matching or beating the record, otherwise
     * by place and field size; with more than 3 entrants 1 for first, 3 for second and third, 5
     * for last and 2 between; with 3 entrants 1, 3, 5; with 2 entrants 1 and 5; alone 1.
     */
    private static int poseForPlace(int place, int result) {
        if (result == -1) {
            return 5;
        }
        if ((eventFlags & 1) != 0 && result <= recordMark || (eventFlags & 2) != 0 && result >= recordMark) {
            return 4;
        }
        if (Game.entrantCount > 3) {
            int pose = 1;
            if (place != 0) {
                if (place < 3) {
                    return 3;
                }
                if (place == Game.entrantCount - 1) {
                    return 5;
                }
                pose = 2;
            }
            return pose;
        }
        if (Game.entrantCount == 3) {
            int pose = 1;
            if (place != 0) {
                if (place == 1) {
                    return 3;
                }
                pose = 5;
            }
            return pose;
        }
        if (Game.entrantCount == 2) {
            if (place == 0) {
                return 1;
            }
            return 5;
        }
        return 1;
    }

    /**
     * Pose for an athlete judged alone: 5 without a result, 4 at the record, otherwise 1 at or
     * above scoreThresholds[1], 3 at or above scoreThresholds[3], and 2 below.
     */
    private static int poseForScore(int result) {
        if (result == -1) {
            return 5;
        }
        if ((eventFlags & 1) != 0 && result <= recordMark || (eventFlags & 2) != 0 && result >= recordMark) {
            return 4;
        }
        int score = getScore(Game.eventIndex, result);
        if (score >= Game.scoreThresholds[1]) {
            return 1;
        }
        if (score >= Game.scoreThresholds[3]) {
            return 3;
        }
        return 2;
    }

    /**
     * Level is the first i from 0 to 4 whose threshold the score reaches, or 5; in a one-human,
     * one-CPU race the winner (rank 0) is capped at level 2 and the loser raised to at least 3.
     * The return value indexes texts 122 to 127.
     */
    private static int getRatingIndex(int event, int result, int finishRank) {
        int score = getScore(event, result);
        int level = -1;
        for (int i = 0; i < 5 && level < 0; i++) {
            if (score >= Game.scoreThresholds[i]) {
                level = i;
            }
        }
        if (level < 0) {
            level = 5;
        }
        if (finishRank == 0 && level > 2) {
            level = 2;
        } else if (finishRank == 1 && level < 3) {
            level = 3;
        }
        return 122 + level;
    }

    private static void drawResult() {
        // Shows the attempt's result on a plate that slides in from the right and, while closing,
        // slides out to the right again.
        int result = getResult(currentAthlete, (eventFlags & 1) != 0 ? 3 : attempt);
        int font = 23;
        String text = Game.formatResult(result, eventFlags & 0xc, true);
        if (result == -1) {
            font = 21;
        }
        int centerX = 88;
        if (stateTime < 400) {
            centerX = 88 + Game.ease(0, 176, 256 - (stateTime << 8) / 400, 256);
        } else if (closing) {
            centerX = 88 + Game.ease(0, 176, (stateTime - closeStartTime << 8) / 400, 256);
        }
        int y = 50;
        // The replay has no name bar, so the plate sits 22 pixels higher there.
        if (state != 13) {
            y += 22;
        }
        drawLabel(font, 19, text, centerX, y, 1, false);
        y += 7;
        // After 900 the rating text appears, using finish rank only in a one-against-one race.
        if (state != 13 && stateTime > 900 && !closing) {
            int finishRank = -1;
            if (Game.playerCount == 1 && Game.cpuCount == 1) {
                if (Game.eventIndex == 0) {
                    finishRank = sprinters[0].finishRank;
                } else if (Game.eventIndex == 2) {
                    finishRank = hurdlers[0].finishRank;
                }
            }
            Game.drawText(21, Game.texts[getRatingIndex(Game.eventIndex, result, finishRank)], 88, y, 17);
        }
        // A record or ranked banner follows after 1200 (400 in the replay), slides in from the
        // right over 400 and leaves to the left when closing.
        int showAt = state == 13 ? 400 : 1200;
        if (stateTime > showAt && (rankedResult || recordBroken)) {
            int progress = 65536;
            if (closing) {
                progress = 65535 - (stateTime - closeStartTime << 16) / 400;
            } else if (stateTime < showAt + 400) {
                progress = (stateTime - showAt << 16) / 400;
            }
            String message = recordBroken ? Game.texts[132] : Game.texts[130];
            int width = Game.textWidth(0, message) + 16;
            int slide = Game.ease(0, 176, 65536 - progress >> 8, 256);
            if (closing) {
                slide = -slide;
            }
            Game.drawPanel(88 + slide - (width >> 1), y, width, 27);
            Game.drawText(8214, message, 88 + slide, y + 4 + 19, 33);
        }
    }

    /**
     * Scoring pivots at 1120 with 600 points: faster times go through Game.interpolate from 600 to
     * 1000 over 146 units, slower ones from 600 to 0 over 380; getScore clamps what falls below 0.
     */
    private static int sprintScore(int result) {
        if (result < 1120) {
            return Game.interpolate(600, 1000, 1120 - result, 146);
        }
        return Game.interpolate(600, 0, result - 1120, 380);
    }

    /**
     * Returns a negative time, -(974 + 6r + 2r²): rank 0 gives -974 and rank 2 gives -994, the
     * sign timed events use with checkRecord.
     */
    public static int sprintScoreForRank(int rank) {
        return -(974 + rank * 6 + rank * rank * 2);
    }

    /**
     * Each state gets its 10-slot bar and 3-key sequence, which resetAthlete fills.
     */
    private static void createSprinters() {
        sprinters = new AthleteState[6];
        for (int i = 0; i < 6; i++) {
            sprinters[i] = new AthleteState();
            sprinters[i].fatigueBar = new int[10];
            sprinters[i].keySequence = new int[3];
        }
    }

    private static void destroySprinters() {
        for (int i = 0; i < 6; i++) {
            sprinters[i].fatigueBar = null;
            sprinters[i].keySequence = null;
            sprinters[i] = null;
        }
        sprinters = null;
    }

    /**
     * Flags 5: results are times and lower is better.
     */
    private static void setSprintRules() {
        eventFlags = 5;
    }

    /**
     * CPU athletes race offline one at a time and their times, converted as raceTime is, go
     * straight into column 3; then all six states are reset with the same seeds.
     */
    private static void simulateSprinters() {
        for (int i = 0; i < Game.cpuCount; i++) {
            int ticks = simulateSprint(sprinters[i + Game.playerCount], i + Game.playerCount, Game.athletes[Game.playerCount + i].skills);
            setResult(Game.playerCount + i, 3, ticks * 100 / 1024);
        }
        for (int i = 0; i < 6; i++) {
            resetAthlete(i, sprinters[i], raceSeed * (i + 1), 0);
        }
    }

    /**
     * Plays a whole sprint for a CPU athlete with the live physics and returns its time in
     * raceTime units.
     */
    private static int simulateSprint(AthleteState athlete, int id, int[] skills) {
        resetAthlete(id, athlete, raceSeed * (id + 1), 0);
        // Each skill is jittered: (24s + r % 2s) / 25, clamped to 1..100, lies within about 4% of
        // s, so skill 50 gives 48 to 51.
        int reaction = Game.clamp((24 * skills[0] + Game.nextRandom() % (2 * skills[0])) / 25, 1, 100);
        int startPace = Game.clamp((24 * skills[1] + Game.nextRandom() % (2 * skills[1])) / 25, 1, 100);
        int endPace = Game.clamp((24 * skills[2] + Game.nextRandom() % (2 * skills[2])) / 25, 1, 100);
        int leanSkill = Game.clamp((24 * skills[3] + Game.nextRandom() % (2 * skills[3])) / 25, 1, 100);
        // A weaker reaction delays the first press by 101 - reaction ticks.
        int ticks = 101 - reaction;
        // Until the run zone ends at 5242880 the CPU presses the expected key, then waits 4 + (100
        // - pace) / 5 ticks, pace moving from the start to the end skill as position grows over
        // 20480 world units.
        while (athlete.position < 5242880) {
            pressKey(athlete, athlete.expectedKey, false);
            int nextPress = ticks + 4 + (100 - Game.lerp(startPace, endPace, athlete.position >> 8, 20480)) / 5;
            for (; ticks < nextPress && athlete.position < 5242880; ticks++) {
                stepSprinter(athlete);
            }
        }
        // With probability leanSkill percent the CPU leans; the ideal point is 409600 before the
        // finish, where move's lean bonus ends exactly on the line, and missing skill moves it up
        // to 524288 early or 393216 late.
        boolean willLean = Game.nextRandom() % 100 < leanSkill;
        int leanAt = 6553600;
        if (willLean) {
            int base = leanAt - 409600;
            if ((Game.nextRandom() & 1) == 0) {
                leanAt = base - (100 - leanSkill) * 524288 / 100;
            } else {
                leanAt = base + (100 - leanSkill) * 393216 / 100;
            }
        }
        while (athlete.position < leanAt) {
            stepSprinter(athlete);
            ticks++;
        }
        if (willLean) {
            pressKey(athlete, 10, false);
            while (athlete.position < 6553600) {
                stepSprinter(athlete);
                ticks++;
            }
        }
        // The first tick is not counted, and 32 per tick matches raceTime.
        return (ticks - 1) * 32;
    }

    /**
     * Every entrant is reset for the live race; CPU results already exist from simulateSprinters,
     * so their live runs only produce finishing order.
     */
    private static void startSprint() {
        raceTime = 0;
        raceTicks = 0;
        for (int i = 0; i < 6; i++) {
            resetAthlete(i, sprinters[i], raceSeed * (i + 1), 0);
        }
        sprintPhase = 1;
        sprintPhaseTime = 0;
        sprintFinishCount = 0;
        sprintStage = 0;
    }

    private static void tickSprint() {
        // Runs only from state 11 on, so the intro screen keeps everyone still.
        if (state >= 11) {
            sprintPhaseTime += 32;
            switch (sprintPhase) {
                // Phase 1 lasts 3000 and phase 2 2000 of sprintPhaseTime, about 94 and 63 ticks;
                // the end of phase 2 restarts the hint so the first prompt is lit.
                case 1:
                    if (sprintStage == 0) {
                        sprintStage = 1;
                    }
                    if (sprintPhaseTime >= 3000) {
                        sprintPhase = 2;
                        sprintPhaseTime = 0;
                    }
                    return;
                case 2:
                    if (sprintStage <= 1) {
                        sprintStage = 2;
                    }
                    if (sprintPhaseTime >= 2000) {
                        sprintPhase = 3;
                        sprintPhaseTime = 0;
                        startHint(0);
                    }
                    return;
                case 3:
                    if (sprintStage <= 2) {
                        sprintStage = 3;
                    }
                    raceTime += 32;
                    break;
                case 4:
                    break;
                default:
                    return;
            }
            raceTicks++;
            // CPU athletes and humans up to the current one are stepped; humans later in turn
            // order stay out, and skipMask leaves out any athlete whose attempt was cut off.
            for (int i = 0; i < Game.entrantCount; i++) {
                if ((i >= Game.playerCount || i <= currentAthlete) && (skipMask & 1 << i) == 0) {
                    stepSprinter(sprinters[i]);
                }
            }
            if (state == 11) {
                if (sprintPhase == 3) {
                    // The time is taken on the tick the current athlete crosses 6553600; phase 4
                    // then lets it brake, and the screen closes once it has stopped.
                    if (sprinters[currentAthlete].position >= 6553600) {
                        setResult(currentAthlete, 3, raceTime * 100 / 1024);
                        sprintPhase = 4;
                        sprintPhaseTime = 0;
                    }
                    return;
                }
                if (sprintPhase == 4 && sprinters[currentAthlete].speed < 0) {
                    requestNext();
                    return;
                }
            }
        }
    }

    private static void stepSprinter(AthleteState athlete) {
        athlete.ticks++;
        // Before 5242880 the athlete runs on key input; up to the finish at 6553600 it coasts at
        // its last speed, the lean still applying.
        if (athlete.position < 5242880) {
            stepRun(athlete);
            // An athlete still standing 5000 into the race is set to speed 0, so a runner who
            // never pressed starts to move anyway.
            if (sprintPhase == 3 && athlete.speed < 0 && sprintPhaseTime > 5000) {
                athlete.speed = 0;
            }
            return;
        }
        if (athlete.position < 6553600) {
            coast(athlete);
            return;
        }
        // Finish ranks follow crossing order among all stepped athletes.
        if (athlete.finishRank < 0) {
            athlete.finishRank = sprintFinishCount++;
        }
        if (athlete.speed >= 0) {
            // The current athlete stops at 7536640 (29440 << 8, where the camera rests after the
            // race); others stop at a per-athlete hashed point (28672 + hash % 1536) << 8.
            stopAt(athlete, athlete.id == currentAthlete ? 7536640 : 28672 + Game.hash(raceSeed + 813387 * athlete.id) % 1536 << 8);
            return;
        }
        // Once stopped, phaseTime times the finishing pose.
        athlete.phaseTime += 32;
    }

    private static void sprintKey(int key) {
        if (sprintPhase != 3) {
            return;
        }
        sprintInput(sprinters[currentAthlete], key, true);
    }

    /**
     * Two run keys count before 5242880; after it, one lean key until the finish.
     */
    private static void sprintInput(AthleteState athlete, int key, boolean player) {
        if (sprintPhase == 3) {
            if (athlete.position < 5242880) {
                if (Game.isKey(key, 0x20004)) {
                    pressKey(athlete, 0, player);
                }
                if (Game.isKey(key, 0x20006)) {
                    pressKey(athlete, 1, player);
                }
                return;
            }
            if (athlete.position < 6553600 && athlete.leanPos < 0 && Game.isKey(key, 0x2000b)) {
                pressKey(athlete, 10, player);
            }
        }
    }

    private static void renderSprint() {
        // laneOffset puts the current athlete's lane (cpuCount + currentAthlete + laneOffset) at
        // index 3 whatever the field size, with its centre at z = (-6 + 3) * 333 + 166 = -833.
        int laneOffset = 4 - (Game.cpuCount + currentAthlete + 1);
        int promptX = 0;
        int promptY = 0;
        switch (state) {
            case 3:
            case 11:
                {
                    // This first followTrack only serves to project the prompt anchor at the
                    // runner; the camera target computed below replaces it.
                    followTrack(sprinters[currentAthlete].position >> 8);
                    projectPoint(sprinters[currentAthlete].position >> 8, 0, (-6 + currentAthlete + Game.cpuCount + laneOffset) * 333 + 166);
                    promptX = screenX;
                    promptY = screenY;
                    int runnerX = sprinters[currentAthlete].position >> 8;
                    int target = runnerX;
                    // The camera leads the runner: 0 to 128 during phase 1, 128 to 256 in phase 2,
                    // back to 0 over the first 2560 of the run, then 0 to 256 between 19456 and
                    // 22528, less a pull back of up to 512 after a lean, and 256 less again from
                    // 25600 to 28672 beyond the line.
                    if (sprintPhase == 1) {
                        if (sprintPhaseTime >= 100) {
                            if (sprintPhaseTime < 500) {
                                target += Game.lerp(0, 128, sprintPhaseTime - 100, 400);
                            } else {
                                target += 128;
                            }
                        }
                    } else if (sprintPhase == 2) {
                        if (sprintPhaseTime < 100) {
                            target += 128;
                        } else if (sprintPhaseTime < 500) {
                            target += Game.lerp(128, 256, sprintPhaseTime - 100, 400);
                        } else {
                            target += 256;
                        }
                    } else if (sprintPhase == 3 && sprinters[currentAthlete].position < 655360) {
                        target += Game.lerp(256, 0, sprinters[currentAthlete].position >> 8, 2560);
                    }
                    int lean = sprinters[currentAthlete].leanPos;
                    if (lean >= 0) {
                        int leanX = lean >> 8;
                        if (leanX > 22528) {
                            target += 256;
                        } else {
                            target += Game.lerp(0, 256, leanX - 19456, 3072);
                        }
                        int sinceLean = runnerX - leanX;
                        if (sinceLean < 1536) {
                            target -= sinceLean / 3;
                        } else if (sinceLean < 3072) {
                            target -= 512 - (sinceLean - 1536) / 3;
                        }
                    } else if (runnerX > 22528) {
                        target += 256;
                    } else if (runnerX > 19456) {
                        target += Game.lerp(0, 256, runnerX - 19456, 3072);
                    }
                    if (runnerX >= 25600) {
                        if (runnerX < 28672) {
                            target += Game.lerp(0, -256, runnerX - 25600, 3072);
                        } else {
                            target -= 256;
                        }
                    }
                    followTrack(target);
                    break;
                }
            case 10:
                followTrack(0);
                break;
            default:
                // Outside attempts the camera sits at 29440, beyond the finish.
                followTrack(29440);
                break;
        }
        drawSprintTrack(laneOffset);
        int shadowLane = Game.cpuCount + currentAthlete;
        int shadowIndex = currentAthlete;
        projectPoint(sprinters[shadowIndex].position >> 8, 0, (-6 + shadowLane + laneOffset) * 333 + 166);
        // The shadow frame cycles through four sprites every 81920 of position, 320 world units.
        Game.drawSprite(63 + (sprinters[shadowIndex].position / 81920 & 3), screenX - 6, screenY, 3, 0);
        int runnerLane = Game.cpuCount + currentAthlete;
        int runner = currentAthlete;
        int runnerX = sprinters[runner].position >> 8;
        projectPoint(runnerX, 0, (-6 + runnerLane + laneOffset) * 333 + 166);
        int markerX = screenX;
        short[] anim = Game.idleAnim;
        int frameTime = 120;
        boolean loop = true;
        int pose = -1;
        int animTime;
        if (state != 10) {
            if (sprintPhase == 1) {
                anim = Game.readyAnim;
                // Hashed offsets keep the ready and set animations of different runners out of
                // step.
                animTime = sprintPhaseTime - 100 - Game.hash(runner + 987) % 500;
                frameTime = 120;
                loop = false;
            } else if (sprintPhase == 2) {
                anim = Game.setAnim;
                animTime = sprintPhaseTime - 100 - Game.hash(runner + 458) % 500;
                frameTime = 120;
                loop = false;
            } else if (sprinters[runner].position > 6553600 && sprinters[runner].speed < 0) {
                // After stopping past the finish a pose is chosen by place, or by score when
                // running alone.
                int result = getResult(runner, 3);
                if (Game.entrantCount > 1) {
                    pose = poseForPlace(sprinters[runner].finishRank, result);
                } else {
                    pose = poseForScore(result);
                }
                animTime = sprinters[runner].phaseTime;
            } else if (sprinters[runner].leanPos < 0) {
                // Before a lean the animation time is the distance run: the start animation for
                // its length at 160 per frame, then the looping run.
                int startLength = (Game.startAnim.length - 1) * 160;
                if (runnerX < startLength) {
                    anim = Game.startAnim;
                    animTime = runnerX;
                    frameTime = 160;
                    loop = false;
                } else {
                    anim = Game.runAnim;
                    animTime = runnerX - startLength;
                    frameTime = 160;
                    loop = true;
                }
            } else {
                // After a lean the lean animation plays over distance at 200 per frame, then
                // running resumes.
                int leanX = sprinters[runner].leanPos >> 8;
                int leanEnd = leanX + (Game.leanAnim.length - 1) * 200;
                if (runnerX < leanEnd) {
                    anim = Game.leanAnim;
                    animTime = runnerX - leanX;
                    frameTime = 200;
                    loop = false;
                } else {
                    anim = Game.runAnim;
                    animTime = runnerX - leanEnd;
                    frameTime = 160;
                    loop = true;
                }
            }
        } else {
            anim = Game.idleAnim;
            animTime = Game.clock - Game.hash(runner + 293) % 800;
            frameTime = 200;
            loop = true;
        }
        if (pose < 0) {
            Game.drawAthlete(0, Game.athletes[runner].skin, Game.athletes[runner].outfit, anim, animTime, frameTime, screenX, screenY, loop);
        } else {
            Game.drawAthletePose(0, Game.athletes[runner].skin, Game.athletes[runner].outfit, animTime, screenX, screenY);
        }
        int fromFrame = 0;
        int toFrame = 0;
        int blend = 0;
        // Starter sprite frames: 1 while ready, 2 while set, 3 for the first tick of the race,
        // then a blend from 4 to 6 over 400 and 7 after.
        if (state == 11) {
            if (sprintPhase == 1) {
                toFrame = 1;
                fromFrame = 1;
            } else if (sprintPhase == 2) {
                toFrame = 2;
                fromFrame = 2;
            } else if (sprintPhase == 3) {
                int time = sprintPhaseTime;
                if (time < 32) {
                    toFrame = 3;
                    fromFrame = 3;
                } else if (time < 432) {
                    fromFrame = 4 + (time - 32) / 200;
                    toFrame = fromFrame + 1;
                    blend = ((time - 32) % 200 << 16) / 200;
                } else {
                    toFrame = 7;
                    fromFrame = 7;
                }
            }
        }
        projectPoint(512, 0, 512);
        Game.drawBlendedSprite(16385, fromFrame, toFrame, blend, screenX, screenY, 1024, 0);
        // The lean's hit effect and the lean button sit 87 pixels above the runner's ground point.
        if (state == 11 || state == 3) {
            int hitAge = Game.clock - (keyFeedback >> 3);
            if (sprinters[currentAthlete].leanPos >= 0 && hitAge < 200) {
                drawHitEffect(hitAge, markerX - 10, promptY - 87);
            }
            if (sprintPhase == 3 && sprinters[currentAthlete].leanPos < 0 && sprinters[currentAthlete].position < 6553600) {
                if (sprinters[currentAthlete].position >= 5242880) {
                    if (Game.blinkOn) {
                        drawButton(markerX - 10, promptY - 87);
                    }
                } else {
                    drawKeyPrompt(sprinters[currentAthlete], promptX, promptY);
                }
            }
        }
        // The three starter texts show only until the first press (keyFeedback negative) and slide
        // out left: the first after 2200, the others after 1200.
        if (state == 11 && keyFeedback < 0) {
            int slide = 0;
            if (sprintPhase == 1) {
                if (sprintPhaseTime > 2200) {
                    slide = Game.ease(0, -176, 2200 - sprintPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[115], 88 + slide, 80, 17);
                return;
            }
            if (sprintPhase == 2) {
                if (sprintPhaseTime > 1200) {
                    slide = Game.ease(0, -176, 1200 - sprintPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[116], 88 + slide, 80, 17);
                return;
            }
            if (sprintPhase == 3) {
                if (sprintPhaseTime > 1200) {
                    slide = Game.ease(0, -176, 1200 - sprintPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[117], 88 + slide, 80, 17);
            }
        }
    }

    /**
     * Camera height, distance and pitch ease from the start view (x at most 5120) to the finish
     * view (x at least 20480); (x - 5120) / 60 maps that range of 15360 onto 0..256.
     */
    private static void followTrack(int x) {
        cameraX = x;
        if (x <= 5120) {
            cameraY = 1792;
            cameraZ = 2048;
            cameraPitch = 8192;
            return;
        }
        if (x >= 20480) {
            cameraY = 1280;
            cameraZ = 2304;
            cameraPitch = 4608;
            return;
        }
        cameraY = Game.lerp(1792, 1280, (x - 5120) / 60, 256);
        cameraZ = Game.lerp(2048, 2304, (x - 5120) / 60, 256);
        cameraPitch = Game.lerp(8192, 4608, (x - 5120) / 60, 256);
    }

    private static void setCamera(int x, int dy) {
        placeCamera(x, dy, 0, 0);
    }

    private static void setCameraOffset(int x, int dy, int dz) {
        placeCamera(x, dy, dz, 0);
    }

    /**
     * The offsets are added to a fixed base view.
     */
    private static void placeCamera(int x, int dy, int dz, int dPitch) {
        cameraX = x;
        cameraY = 1408 + dy;
        cameraZ = 2304 + dz;
        cameraPitch = 6144 + dPitch;
    }

    // Projects a world point; the result is left in screenX/screenY and their 16.16 fixed-point forms.
    public static void projectPoint(int x, int y, int z) {
        // World x is measured from 128 past cameraX; the pitch rotation uses Game.sine and
        // Game.cosine with 14 fraction bits.
        int dx = x - (cameraX + 128);
        int dy = y - cameraY;
        int dz = z - cameraZ;
        int rotatedY = (int) ((long) Game.cosine(-cameraPitch) * dy + (long) Game.sine(-cameraPitch) * dz >> 14);
        int depth = (int) ((long) -Game.sine(-cameraPitch) * dy + (long) Game.cosine(-cameraPitch) * dz >> 14);
        // A depth of 0 or more cannot be divided by, so the point is pinned to a bottom corner,
        // left or right by the sign of dx.
        if (depth >= 0) {
            screenXFixed = dx < 0 ? 0 : 11534335;
            screenX = screenXFixed >> 16;
            screenYFixed = 13369343;
            screenY = screenYFixed >> 16;
            return;
        }
        // 5767168 is 88 << 16, the centre of the 176-pixel width, and 17367040 is 265 << 16, the
        // scale applied before dividing by -depth; the vertical centre is halfway between 19 and
        // 203 - softKeyHeight.
        screenXFixed = 5767168 + (int) (17367040L * dx / -depth);
        screenYFixed = (203 - Game.softKeyHeight(0) + 19 >> 1 << 16) - (int) (17367040L * rotatedY / -depth);
        screenX = screenXFixed >> 16;
        screenY = screenYFixed >> 16;
    }

    private static void drawSprintTrack(int laneOffset) {
        drawSprintGround(laneOffset);
        drawSprintLines();
    }

    /**
     * Builds (y in 16.16, colour) pairs from far to near for Game.drawGradient: sky, grass,
     * horizon colour, six grass bands, each of six lanes as a white edge and a lane fill, and a
     * white kerb then dark grey down to 13369344 (204 << 16). Far stops above the top of the
     * screen are skipped.
     */
    private static void drawSprintGround(int laneOffset) {
        int stop = 0;
        Game.gradientStops[stop++] = 0;
        Game.gradientStops[stop++] = 0;
        projectPoint(cameraX, 0, -128000);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xb2eaff;
        }
        projectPoint(cameraX, 0, -17920);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0x9ac65b;
        }
        projectPoint(cameraX, 0, -15360);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = Game.horizonColor;
        }
        for (int i = 0; i < 6; i++) {
            int bandZ = Game.interpolate(-13056, -2022, i, 5);
            projectPoint(cameraX, 0, bandZ);
            if (screenYFixed > 0) {
                int[] bandColors = {0x9ac65b, 0xbcd36d, 0x9ac65b, 0xb5ce55, 0x95c34e, 0xb3cc4d};
                Game.gradientStops[stop++] = screenYFixed;
                Game.gradientStops[stop++] = bandColors[i];
            }
        }
        for (int lane = 0; lane < 6; lane++) {
            projectPoint(cameraX, 0, (-6 + lane) * 333 + 12);
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xffffff;
            projectPoint(cameraX, 0, (-6 + lane + 1) * 333 - 12);
            Game.gradientStops[stop++] = screenYFixed;
            // In the intro state the current athlete's lane blinks in laneColor.
            if (state == 10 && Game.blinkOn && lane == laneOffset + Game.cpuCount + currentAthlete) {
                Game.gradientStops[stop++] = Game.laneColor;
            } else {
                Game.gradientStops[stop++] = Game.groundColor;
            }
        }
        projectPoint(cameraX, 0, 24);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        Game.gradientStops[stop++] = 13369344;
        Game.gradientStops[stop++] = 0x3f3f3f;
        // Stops come in pairs, so the count is half the index.
        Game.gradientCount = stop >> 1;
        Game.drawGradient();
    }

    private static void drawSprintLines() {
        Game.graphics.setColor(0xffffff);
        int left = cameraX - 1991;
        // Distance lines every 2560 start at the last multiple at or before cameraX - 1991,
        // clamped to 0; the loop draws three, at offsets 0, 2560 and 5120, since 7680 passes 6542.
        int firstLine = Game.max(0, left - left % 2560);
        for (int i = 0; i << 8 < 6542; i += 10) {
            // x 23040 is skipped; the start at 0 and the finish at 25600 get a second line one
            // pixel to the right.
            if (firstLine + (i << 8) != 23040) {
                projectPoint(firstLine + (i << 8), 0, -1998);
                int farX = screenX;
                int farY = screenY;
                projectPoint(firstLine + (i << 8), 0, 0);
                Game.graphics.drawLine(screenX, screenY, farX, farY);
                if (firstLine + (i << 8) == 25600 || firstLine + (i << 8) == 0) {
                    for (int j = 1; j < 2; j++) {
                        Game.graphics.drawLine(screenX + j, screenY, farX + j, farY);
                    }
                }
            }
        }
        // Near the finish three rows of short marks at 24000, 24416 and 24832 cross every lane.
        if (cameraX > 21049) {
            Game.graphics.setColor(0xffffff);
            for (int row = 0; row < 3; row++) {
                int lineX = 24000 + row * 416;
                for (int lane = 0; lane < 6; lane++) {
                    projectPoint(lineX, 0, (-6 + lane) * 333 + 82);
                    int startX = screenX;
                    int startY = screenY;
                    projectPoint(lineX, 0, (-6 + lane + 1) * 333 - 82);
                    Game.graphics.drawLine(startX, startY, screenX, screenY);
                }
            }
        }
    }

    /**
     * Pivot 1450 for 600 points, with 162 units toward 1000 and 270 toward 0.
     */
    private static int hurdlesScore(int result) {
        if (result < 1450) {
            return Game.interpolate(600, 1000, 1450 - result, 162);
        }
        return Game.interpolate(600, 0, result - 1450, 270);
    }

    /**
     * Negative like sprintScoreForRank: rank 1 gives -1298.
     */
    public static int hurdlesScoreForRank(int rank) {
        return -(1288 + rank * 7 + rank * rank * 3);
    }

    private static void createHurdlers() {
        hurdlers = new AthleteState[6];
        for (int i = 0; i < 6; i++) {
            hurdlers[i] = new AthleteState();
            hurdlers[i].fatigueBar = new int[10];
            hurdlers[i].keySequence = new int[3];
        }
    }

    private static void destroyHurdlers() {
        for (int i = 0; i < 6; i++) {
            hurdlers[i].fatigueBar = null;
            hurdlers[i].keySequence = null;
            hurdlers[i] = null;
        }
        hurdlers = null;
    }

    /**
     * Same flags as the sprint: times, lower is better.
     */
    private static void setHurdlesRules() {
        eventFlags = 5;
    }

    /**
     * As simulateSprinters; afterwards each state is reset with raceSeed * (i + 1), and
     * startHurdles resets them again in mode 2 before the race.
     */
    private static void simulateHurdlers() {
        for (int i = 0; i < Game.cpuCount; i++) {
            int ticks = simulateHurdles(hurdlers[i + Game.playerCount], i + Game.playerCount, Game.athletes[Game.playerCount + i].skills);
            setResult(Game.playerCount + i, 3, ticks * 100 / 1024);
        }
        for (int i = 0; i < 6; i++) {
            resetAthlete(i, hurdlers[i], raceSeed * (i + 1), 2);
        }
    }

    private static int simulateHurdles(AthleteState athlete, int id, int[] skills) {
        resetAthleteWithMode(id, athlete, raceSeed * (id + 1), 0, 2);
        int reaction = Game.clamp((24 * skills[4] + Game.nextRandom() % (2 * skills[4])) / 25, 1, 100);
        int rhythmSkill = Game.clamp((24 * skills[5] + Game.nextRandom() % (2 * skills[5])) / 25, 1, 100);
        int clearSkill = Game.clamp((24 * skills[6] + Game.nextRandom() % (2 * skills[6])) / 25, 1, 100);
        int leanSkill = Game.clamp((24 * skills[7] + Game.nextRandom() % (2 * skills[7])) / 25, 1, 100);
        int ticks = 101 - reaction;
        // Seven hurdles: two free steps, then three keys, each at least 6 ticks after the previous
        // plus a share of delay = (100 - rhythm) / 2; the first press takes delay - 12 clamped to
        // 0..11, the second delay - 23 clamped the same, the third anything beyond 34. Rhythm 40
        // gives delay 30 and extra waits of 11, 7 and 0.
        for (int hurdle = 0; hurdle < 7; hurdle++) {
            for (int step = 0; step < 2; step++) {
                ticks++;
                stepHurdler(athlete, false);
            }
            int delay = (100 - rhythmSkill) / 2;
            while (athlete.sequenceIndex < 3) {
                int nextPress = ticks + 6;
                int pressAt;
                if (athlete.sequenceIndex == 0) {
                    pressAt = nextPress + Game.clamp(delay - 12, 0, 11);
                } else if (athlete.sequenceIndex == 1) {
                    pressAt = nextPress + Game.clamp(delay - 12 - 11, 0, 11);
                } else {
                    pressAt = nextPress + Game.max(delay - 12 - 11 - 11, 0);
                }
                for (; ticks < pressAt; ticks++) {
                    stepHurdler(athlete, false);
                }
                // The right key is pressed unless both rolls fail: the first at most 10 (11 in
                // 100) and the second at most clearSkill.
                boolean hit = Game.nextRandom() % 100 > 10 || Game.nextRandom() % 100 > clearSkill;
                int expected = athlete.keySequence[athlete.sequenceIndex];
                // A hit presses the key asked for, a miss the other one.
                pressKey(athlete, hit ? expected : 1 - expected, false);
            }
            // After the third key the athlete runs until stepHurdler reaches the next crossing and
            // nextKeys restarts the sequence; after the last hurdle the sequence stays closed, so
            // this runs on to 6553600.
            while (athlete.sequenceIndex >= 3 && athlete.position < 6553600) {
                ticks++;
                stepHurdler(athlete, false);
            }
        }
        // The lean is chosen as in the sprint, against the hurdles finish at 7864320.
        boolean willLean = Game.nextRandom() % 100 < leanSkill;
        int leanAt = 7864320;
        if (willLean) {
            int base = leanAt - 409600;
            if ((Game.nextRandom() & 1) == 0) {
                leanAt = base - (100 - leanSkill) * 524288 / 100;
            } else {
                leanAt = base + (100 - leanSkill) * 393216 / 100;
            }
        }
        while (athlete.position < leanAt) {
            stepHurdler(athlete, false);
            ticks++;
        }
        if (willLean) {
            pressKey(athlete, 10, false);
            while (athlete.position < 7864320) {
                stepHurdler(athlete, false);
                ticks++;
            }
        }
        return (ticks - 1) * 32;
    }

    private static void startHurdles() {
        raceTime = 0;
        raceTicks = 0;
        for (int i = 0; i < 6; i++) {
            resetAthleteWithMode(i, hurdlers[i], raceSeed * (i + 1), 0, 2);
        }
        hurdlesPhase = 1;
        hurdlesPhaseTime = 0;
        hurdlesFinishCount = 0;
        hurdlesStage = 0;
    }

    /**
     * Same phase timing and stepping rule as tickSprint, with the finish at 7864320 (30720 << 8).
     */
    private static void tickHurdles() {
        if (state >= 11) {
            hurdlesPhaseTime += 32;
            switch (hurdlesPhase) {
                case 1:
                    if (hurdlesStage == 0) {
                        hurdlesStage = 1;
                    }
                    if (hurdlesPhaseTime >= 3000) {
                        hurdlesPhase = 2;
                        hurdlesPhaseTime = 0;
                    }
                    return;
                case 2:
                    if (hurdlesStage <= 1) {
                        hurdlesStage = 2;
                    }
                    if (hurdlesPhaseTime >= 2000) {
                        hurdlesPhase = 3;
                        hurdlesPhaseTime = 0;
                        startHint(0);
                    }
                    return;
                case 3:
                    if (hurdlesStage <= 2) {
                        hurdlesStage = 3;
                    }
                    raceTime += 32;
                    break;
                case 4:
                    break;
                default:
                    return;
            }
            raceTicks++;
            for (int i = 0; i < Game.entrantCount; i++) {
                if ((i >= Game.playerCount || i <= currentAthlete) && (skipMask & 1 << i) == 0) {
                    stepHurdler(hurdlers[i], i == currentAthlete);
                }
            }
            if (state == 11) {
                if (hurdlesPhase == 3) {
                    if (hurdlers[currentAthlete].position >= 7864320) {
                        setResult(currentAthlete, 3, raceTime * 100 / 1024);
                        hurdlesPhase = 4;
                        hurdlesPhaseTime = 0;
                    }
                    return;
                }
                if (hurdlesPhase == 4 && hurdlers[currentAthlete].speed < 0) {
                    requestNext();
                    return;
                }
            }
        }
    }

    // In the hurdles the phase field collects one bit per knocked hurdle.
    private static void stepHurdler(AthleteState athlete, boolean player) {
        athlete.ticks++;
        // Past the finish it behaves like stepSprinter: a rank, then a stop at 8847360 (34560 <<
        // 8, the resting camera x) for the current athlete or at a hashed point from 33792 << 8
        // for others.
        if (athlete.position >= 7864320) {
            if (athlete.finishRank < 0) {
                athlete.finishRank = hurdlesFinishCount++;
            }
            if (athlete.speed >= 0) {
                stopAt(athlete, athlete.id == currentAthlete ? 8847360 : 33792 + Game.hash(raceSeed + 813387 * athlete.id) % 1536 << 8);
            } else {
                athlete.phaseTime += 32;
            }
            return;
        }
        int previousPosition = athlete.position;
        if (hurdlesPhase == 3 && athlete.speed < 0 && hurdlesPhaseTime > 5000) {
            athlete.speed = 0;
        }
        // Once its three keys are done the athlete coasts to the next hurdle instead of updating
        // its speed.
        if (athlete.sequenceIndex >= 3) {
            coast(athlete);
        } else {
            stepRun(athlete);
        }
        int offset = -117760;
        // Crossings fall where position + 445440 passes a multiple of 983040 (3840 world units):
        // the first at 537600, 117760 before the first hurdle at 655360 (2560 << 8); crossing k
        // maps to hurdle k.
        if ((previousPosition + 327680 - offset) / 983040 < (athlete.position + 327680 - offset) / 983040) {
            // An unfinished sequence counts as one miss if none was made.
            if (athlete.sequenceIndex < 3 && athlete.missCount == 0) {
                athlete.missCount = 1;
            }
            int hurdle = (athlete.position - 655360 - offset) / 983040;
            if (hurdle < 7) {
                // Any miss knocks the hurdle, stored as bit hurdle of phase for drawHurdlesLines;
                // nextKeys then charges the misses and deals the next sequence, and after hurdle 6
                // no more keys are asked.
                if (athlete.missCount > 0) {
                    athlete.phase |= 1 << hurdle;
                }
                nextKeys(athlete);
                if (hurdle >= 6) {
                    athlete.sequenceIndex = 3;
                }
            }
        }
    }

    private static void hurdlesKey(int key) {
        if (hurdlesPhase != 3) {
            return;
        }
        hurdlesInput(hurdlers[currentAthlete], key, true);
    }

    private static void hurdlesInput(AthleteState athlete, int key, boolean player) {
        if (hurdlesPhase == 3) {
            if (Game.isKey(key, 0x20004)) {
                // Run keys count only in the first 865280 of each 983040 stride; the last 117760
                // before a crossing, where stepHurdler judges the hurdle, ignores them.
                int strideOffset = (athlete.position + 327680) % 983040;
                if (strideOffset >= 0 && strideOffset < 865280) {
                    pressKey(athlete, 0, player);
                }
                return;
            }
            if (Game.isKey(key, 0x20006)) {
                int strideOffset = (athlete.position + 327680) % 983040;
                if (strideOffset >= 0 && strideOffset < 865280) {
                    pressKey(athlete, 1, player);
                }
                return;
            }
            // The lean key works from 6553600, the position of hurdle 6.
            if (Game.isKey(key, 0x2000b) && athlete.position >= 6553600) {
                pressKey(athlete, 10, player);
            }
        }
    }

    /**
     * Mirrors renderSprint, with the camera thresholds moved 5120 further for the longer course.
     */
    private static void renderHurdles() {
        int laneOffset = 4 - (Game.cpuCount + currentAthlete + 1);
        int promptX = 0;
        int promptY = 0;
        switch (state) {
            case 3:
            case 11:
                {
                    followTrack(hurdlers[currentAthlete].position >> 8);
                    projectPoint(hurdlers[currentAthlete].position >> 8, 0, (-6 + Game.cpuCount + currentAthlete + laneOffset) * 333 + 166);
                    promptX = screenX;
                    promptY = screenY;
                    int runnerX = hurdlers[currentAthlete].position >> 8;
                    int target = runnerX;
                    if (hurdlesPhase == 1) {
                        if (hurdlesPhaseTime >= 100) {
                            if (hurdlesPhaseTime < 500) {
                                target += Game.lerp(0, 128, hurdlesPhaseTime - 100, 400);
                            } else {
                                target += 128;
                            }
                        }
                    } else if (hurdlesPhase == 2) {
                        if (hurdlesPhaseTime < 100) {
                            target += 128;
                        } else if (hurdlesPhaseTime < 500) {
                            target += Game.lerp(128, 256, hurdlesPhaseTime - 100, 400);
                        } else {
                            target += 256;
                        }
                    } else if (hurdlesPhase == 3 && hurdlers[currentAthlete].position < 655360) {
                        target += Game.lerp(256, 0, hurdlers[currentAthlete].position >> 8, 2560);
                    }
                    int lean = hurdlers[currentAthlete].leanPos;
                    if (lean >= 0) {
                        int leanX = lean >> 8;
                        if (leanX > 27648) {
                            target += 256;
                        } else {
                            target += Game.lerp(0, 256, leanX - 24576, 3072);
                        }
                        int sinceLean = runnerX - leanX;
                        if (sinceLean < 1536) {
                            target -= sinceLean / 3;
                        } else if (sinceLean < 3072) {
                            target -= 512 - (sinceLean - 1536) / 3;
                        }
                    } else if (runnerX > 27648) {
                        target += 256;
                    } else if (runnerX > 24576) {
                        target += Game.lerp(0, 256, runnerX - 24576, 3072);
                    }
                    if (runnerX >= 30720) {
                        if (runnerX < 33792) {
                            target += Game.lerp(0, -256, runnerX - 30720, 3072);
                        } else {
                            target -= 256;
                        }
                    }
                    followTrack(target);
                    break;
                }
            case 10:
                followTrack(0);
                break;
            default:
                followTrack(34560);
                break;
        }
        drawHurdlesTrack(laneOffset);
        int shadowLane = Game.cpuCount + currentAthlete;
        int shadowIndex = currentAthlete;
        projectPoint(hurdlers[shadowIndex].position >> 8, 0, (-6 + shadowLane + laneOffset) * 333 + 166);
        Game.drawSprite(63 + (hurdlers[shadowIndex].position / 81920 & 3), screenX - 6, screenY, 3, 0);
        int runnerLane = Game.cpuCount + currentAthlete;
        int runner = currentAthlete;
        int runnerX = hurdlers[runner].position >> 8;
        projectPoint(runnerX, 0, (-6 + runnerLane + laneOffset) * 333 + 166);
        int markerX = screenX;
        short[] anim = Game.idleAnim;
        int frameTime = 120;
        boolean loop = true;
        int pose = -1;
        int animTime;
        if (state != 10) {
            if (hurdlesPhase == 1) {
                anim = Game.readyAnim;
                animTime = hurdlesPhaseTime - 100 - Game.hash(runner + 987) % 500;
                frameTime = 120;
                loop = false;
            } else if (hurdlesPhase == 2) {
                anim = Game.setAnim;
                animTime = hurdlesPhaseTime - 100 - Game.hash(runner + 458) % 500;
                frameTime = 120;
                loop = false;
            } else if (hurdlers[runner].position > 7864320 && hurdlers[runner].speed < 0) {
                int result = getResult(runner, 3);
                if (Game.entrantCount > 1) {
                    pose = poseForPlace(hurdlers[runner].finishRank, result);
                } else {
                    pose = poseForScore(result);
                }
                animTime = hurdlers[runner].phaseTime;
            } else if (hurdlers[runner].leanPos < 0) {
                // After the 2100-unit start, the stride animation spans one 3840 gap between
                // hurdles; a stumble animation replaces it while the last sequence had 1 to 3
                // misses, and running loops after the last stride.
                int strideFrame = 3840 / (Game.hurdleStrideAnim.length - 1) + 1;
                int strideEnd = 25140 + strideFrame * (Game.hurdleStrideAnim.length - 1);
                if (runnerX < 2100) {
                    anim = Game.hurdleStartAnim;
                    animTime = runnerX;
                    frameTime = 2100 / (Game.hurdleStartAnim.length - 1);
                    loop = false;
                } else if (runnerX < strideEnd) {
                    int strideTime = (runnerX - 2100) % 3840;
                    switch (hurdlers[runner].lastMissCount) {
                        case 1:
                        case 2:
                        case 3:
                            anim = Game.hurdleStumbleAnim;
                            animTime = strideTime;
                            frameTime = strideFrame;
                            loop = false;
                            break;
                        default:
                            anim = Game.hurdleStrideAnim;
                            animTime = strideTime;
                            frameTime = strideFrame;
                            loop = false;
                            break;
                    }
                } else {
                    anim = Game.runAnim;
                    animTime = runnerX - strideEnd;
                    frameTime = strideFrame;
                    loop = true;
                }
            } else {
                int leanX = hurdlers[runner].leanPos >> 8;
                int leanEnd = leanX + (Game.leanAnim.length - 1) * 200;
                if (runnerX < leanEnd) {
                    anim = Game.leanAnim;
                    animTime = runnerX - leanX;
                    frameTime = 200;
                    loop = false;
                } else {
                    anim = Game.runAnim;
                    animTime = runnerX - leanEnd;
                    frameTime = 160;
                    loop = true;
                }
            }
        } else {
            anim = Game.idleAnim;
            animTime = Game.clock - Game.hash(runner + 293) % 800;
            frameTime = 200;
            loop = true;
        }
        if (pose < 0) {
            Game.drawAthlete(0, Game.athletes[runner].skin, Game.athletes[runner].outfit, anim, animTime, frameTime, screenX, screenY, loop);
        } else {
            Game.drawAthletePose(0, Game.athletes[runner].skin, Game.athletes[runner].outfit, animTime, screenX, screenY);
        }
        int fromFrame = 0;
        int toFrame = 0;
        int blend = 0;
        if (state == 11) {
            if (hurdlesPhase == 1) {
                toFrame = 1;
                fromFrame = 1;
            } else if (hurdlesPhase == 2) {
                toFrame = 2;
                fromFrame = 2;
            } else if (hurdlesPhase == 3) {
                int time = hurdlesPhaseTime;
                if (time < 32) {
                    toFrame = 3;
                    fromFrame = 3;
                } else if (time < 432) {
                    fromFrame = 4 + (time - 32) / 200;
                    toFrame = fromFrame + 1;
                    blend = ((time - 32) % 200 << 16) / 200;
                } else {
                    toFrame = 7;
                    fromFrame = 7;
                }
            }
        }
        projectPoint(512, 0, 512);
        Game.drawBlendedSprite(16385, fromFrame, toFrame, blend, screenX, screenY, 1024, 0);
        if (state == 11 || state == 3) {
            int hitAge = Game.clock - (keyFeedback >> 3);
            if (hurdlers[currentAthlete].leanPos >= 0 && hitAge < 200) {
                drawHitEffect(hitAge, markerX - 10, promptY - 87);
            }
            if (hurdlesPhase == 3 && hurdlers[currentAthlete].leanPos < 0 && hurdlers[currentAthlete].position < 7864320) {
                if (hurdlers[currentAthlete].position >= 6553600) {
                    if (Game.blinkOn) {
                        drawButton(markerX - 10, promptY - 87);
                    }
                } else {
                    // Prompts hide in the same window in which hurdlesInput ignores keys.
                    int strideOffset = (hurdlers[currentAthlete].position + 327680) % 983040;
                    if (strideOffset >= 0 && strideOffset < 865280) {
                        drawKeyPrompt(hurdlers[currentAthlete], promptX, promptY);
                    }
                }
            }
        }
        if (state == 11 && keyFeedback < 0) {
            int slide = 0;
            if (hurdlesPhase == 1) {
                if (hurdlesPhaseTime > 2200) {
                    slide = Game.ease(0, -176, 2200 - hurdlesPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[115], 88 + slide, 80, 17);
                return;
            }
            if (hurdlesPhase == 2) {
                if (hurdlesPhaseTime > 1200) {
                    slide = Game.ease(0, -176, 1200 - hurdlesPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[116], 88 + slide, 80, 17);
                return;
            }
            if (hurdlesPhase == 3) {
                if (hurdlesPhaseTime > 1200) {
                    slide = Game.ease(0, -176, 1200 - hurdlesPhaseTime, 400);
                }
                Game.drawText(21, Game.texts[117], 88 + slide, 80, 17);
            }
        }
    }

    private static void drawHurdlesTrack(int laneOffset) {
        drawHurdlesGround(laneOffset);
        drawHurdlesLines(laneOffset);
    }

    /**
     * Same gradient as the sprint ground.
     */
    private static void drawHurdlesGround(int laneOffset) {
        int stop = 0;
        Game.gradientStops[stop++] = 0;
        Game.gradientStops[stop++] = 0;
        projectPoint(cameraX, 0, -128000);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xb2eaff;
        }
        projectPoint(cameraX, 0, -17920);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0x9ac65b;
        }
        projectPoint(cameraX, 0, -15360);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = Game.horizonColor;
        }
        for (int i = 0; i < 6; i++) {
            int bandZ = Game.interpolate(-13056, -2022, i, 5);
            projectPoint(cameraX, 0, bandZ);
            if (screenYFixed > 0) {
                int[] bandColors = {0x9ac65b, 0xbcd36d, 0x9ac65b, 0xb5ce55, 0x95c34e, 0xb3cc4d};
                Game.gradientStops[stop++] = screenYFixed;
                Game.gradientStops[stop++] = bandColors[i];
            }
        }
        for (int lane = 0; lane < 6; lane++) {
            projectPoint(cameraX, 0, (-6 + lane) * 333 + 12);
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xffffff;
            projectPoint(cameraX, 0, (-6 + lane + 1) * 333 - 12);
            Game.gradientStops[stop++] = screenYFixed;
            if (state == 10 && Game.blinkOn && lane == laneOffset + Game.cpuCount + currentAthlete) {
                Game.gradientStops[stop++] = Game.laneColor;
            } else {
                Game.gradientStops[stop++] = Game.groundColor;
            }
        }
        projectPoint(cameraX, 0, 24);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        Game.gradientStops[stop++] = 13369344;
        Game.gradientStops[stop++] = 0x3f3f3f;
        Game.gradientCount = stop >> 1;
        Game.drawGradient();
    }

    private static void drawHurdlesLines(int laneOffset) {
        // The start line at x 0 and the finish line at 30720 are drawn four pixels wide when the
        // camera is near them.
        if (cameraX < 1991) {
            projectPoint(0, 0, -1998);
            int farX = screenX;
            int farY = screenY;
            projectPoint(0, 0, 0);
            Game.graphics.setColor(0xffffff);
            for (int i = 0; i < 4; i++) {
                Game.graphics.drawLine(farX + i, farY, screenX + i, screenY);
            }
        }
        if (cameraX > 28729) {
            projectPoint(30720, 0, -1998);
            int farX = screenX;
            int farY = screenY;
            projectPoint(30720, 0, 0);
            Game.graphics.setColor(0xffffff);
            for (int i = 0; i < 4; i++) {
                Game.graphics.drawLine(farX + i, farY, screenX + i, screenY);
            }
        }
        if (cameraX > 21049) {
            Game.graphics.setColor(0xffffff);
            for (int row = 0; row < 3; row++) {
                int lineX = 29120 + row * 416;
                for (int lane = 0; lane < 6; lane++) {
                    projectPoint(lineX, 0, (-6 + lane) * 333 + 82);
                    int startX = screenX;
                    int startY = screenY;
                    projectPoint(lineX, 0, (-6 + lane + 1) * 333 - 82);
                    Game.graphics.drawLine(startX, startY, screenX, screenY);
                }
            }
        }
        // Hurdles stand at x = mark << 8 for marks 10, 25, ..., 100, seven per lane, drawn only
        // within 1991 of the camera.
        for (int lane = 0; lane < 6; lane++) {
            for (int mark = 10; mark <= 100; mark += 15) {
                if (mark << 8 > cameraX - 1991 && mark << 8 < cameraX + 1991) {
                    projectPoint(mark << 8, 0, (-6 + lane) * 333 + 12);
                    int nearX = screenX;
                    int nearY = screenY;
                    projectPoint(mark << 8, 0, (-5 + lane) * 333 - 12);
                    // Lanes from laneOffset to the current athlete's lane belong to entrants, CPU
                    // athletes first, then humans in order; a knocked bit shows only once that
                    // athlete is within 100 world units of the hurdle. Other lanes show upright
                    // hurdles.
                    if (lane >= laneOffset && lane < laneOffset + Game.cpuCount + currentAthlete + 1) {
                        int owner = lane - laneOffset < Game.cpuCount ? Game.playerCount + (lane - laneOffset) : lane - laneOffset - Game.cpuCount;
                        boolean knocked = hurdlers[owner].position > (mark << 16) - 25600 && (hurdlers[owner].phase & 1 << (mark - 10) / 15) != 0;
                        drawHurdle(nearX, nearY, screenX, screenY, knocked);
                    } else {
                        drawHurdle(nearX, nearY, screenX, screenY, false);
                    }
                }
            }
        }
    }

    /**
     * Two end sprites with a white bar between them outlined in black; upright the bar joins the
     * tops of the posts, knocked it is drawn low beside them.
     */
    private static void drawHurdle(int x1, int y1, int x2, int y2, boolean knocked) {
        short size = Game.spriteSize(16384);
        Game.drawSpriteScaled(16384, knocked ? 1 : 0, x1, y1, 1024, 0);
        if (knocked) {
            Game.graphics.setColor(0);
            Game.graphics.drawLine(x1 + size - 1, y1 - 2, x1 + size - 8, y1 - 2);
            Game.graphics.setColor(0xffffff);
            for (int i = 2; i <= 7; i++) {
                Game.graphics.drawLine(x1 + size - i, y1 - 1, x2 + size - i, y2 - 1);
            }
            Game.graphics.setColor(0);
            Game.graphics.drawLine(x1 + size - 1, y1 - 1, x2 + size - 1, y2 - 1);
            Game.graphics.drawLine(x1 + size - 8, y1 - 1, x2 + size - 8, y2 - 1);
        } else {
            Game.graphics.setColor(0);
            Game.graphics.drawLine(x1 - 2, y1 - size + 1, x1 - 2, y1 - size + 8);
            Game.graphics.setColor(0xffffff);
            for (int i = 2; i <= 7; i++) {
                Game.graphics.drawLine(x1 - 1, y1 - size + i, x2 - 1, y2 - size + i);
            }
            Game.graphics.setColor(0);
            Game.graphics.drawLine(x1 - 1, y1 - size + 1, x2 - 1, y2 - size + 1);
            Game.graphics.drawLine(x1 - 1, y1 - size + 8, x2 - 1, y2 - size + 8);
        }
        Game.drawSpriteScaled(16384, knocked ? 1 : 0, x2, y2, 1024, 0);
    }

    /**
     * Pivot 550 for 600 points, with 345 units toward 1000 and 250 toward 0.
     */
    private static int longJumpScore(int result) {
        if (result > 550) {
            return Game.interpolate(600, 1000, result - 550, 345);
        }
        return Game.interpolate(600, 0, 550 - result, 250);
    }

    /**
     * Falls with rank: 895, 886 and 869 for ranks 0 to 2.
     */
    public static int longJumpScoreForRank(int rank) {
        return 895 - 5 * rank - 4 * rank * rank;
    }

    private static void createLongJumpers() {
        longJumper = new AthleteState();
        longJumper.fatigueBar = new int[10];
        longJumper.keySequence = new int[3];
        longJumpers = new AthleteState[6];
        for (int i = 0; i < 6; i++) {
            longJumpers[i] = new AthleteState();
            longJumpers[i].fatigueBar = new int[10];
            longJumpers[i].keySequence = new int[3];
        }
    }

    private static void destroyLongJumpers() {
        longJumper.fatigueBar = null;
        longJumper.keySequence = null;
        longJumper = null;
        for (int i = 0; i < 6; i++) {
            longJumpers[i].fatigueBar = null;
            longJumpers[i].keySequence = null;
            longJumpers[i] = null;
        }
        longJumpers = null;
    }

    /**
     * Flags 10: distances, higher is better.
     */
    private static void setLongJumpRules() {
        eventFlags = 10;
    }

    /**
     * Starts at -3889152 (-15192 << 8); the attempt term gives each round new keys, and phase 1
     * waits for the wait animation.
     */
    private static void startLongJump() {
        resetAthlete(currentAthlete, longJumper, raceSeed * (currentAthlete + 1) + attempt * 479111, -3889152);
        longJumper.phase = 1;
        longJumper.phaseTime = 0;
    }

    /**
     * Each CPU athlete jumps once for the current round into column attempt.
     */
    private static void simulateLongJumpers() {
        for (int entrant = Game.playerCount; entrant < Game.entrantCount; entrant++) {
            int distance = simulateLongJump(longJumpers[entrant], entrant, Game.athletes[entrant].skills);
            setResult(entrant, attempt, distance);
        }
    }

    private static int simulateLongJump(AthleteState athlete, int id, int[] skills) {
        resetAthlete(id, athlete, raceSeed * (id + 1) + attempt * 479111, -3889152);
        athlete.phase = 1;
        athlete.phaseTime = 0;
        int paceSkill = Game.clamp((24 * skills[8] + Game.nextRandom() % (2 * skills[8])) / 25, 1, 100);
        int aimSkill = Game.clamp((24 * skills[9] + Game.nextRandom() % (2 * skills[9])) / 25, 1, 100);
        int aimSpread = Game.clamp((24 * skills[10] + Game.nextRandom() % (2 * skills[10])) / 25, 1, 100);
        int angleSkill = Game.clamp((24 * skills[11] + Game.nextRandom() % (2 * skills[11])) / 25, 1, 100);
        // Run: the CPU presses the expected key every 4 + (100 - pace) / 5 ticks until the
        // approach (phase 3) begins.
        while (athlete.phase == 2 || athlete.phase == 1) {
            longJumpInput(athlete, athlete.expectedKey == 0 ? 82 : 84, false);
            int nextPress = athlete.ticks + 4 + (100 - paceSkill) / 5;
            while (athlete.ticks < nextPress) {
                stepLongJumper(athlete, false);
            }
        }
        // Take-off aim is (-100 + aim + r % spread) * 262144 / 100, at most 262144 before the
        // board and past it (a foul) only when aim plus the roll exceeds 100; the jump key comes
        // on the tick before the athlete would reach it.
        int takeoffAt = (-100 + aimSkill + Game.nextRandom() % aimSpread) * 262144 / 100;
        while (athlete.position + athlete.speed < takeoffAt) {
            stepLongJumper(athlete, false);
        }
        longJumpInput(athlete, 83, false);
        // The second press waits until vertical speed sinks to -(10000 - 100 * angle) or lower: at
        // the apex for angle 100, later for weaker skills.
        int releaseSpeed = -Game.max(0, 10000 - angleSkill * 100);
        while (athlete.verticalSpeed > releaseSpeed && (athlete.phase == 4 || athlete.phase == 6 || athlete.phase == 5)) {
            stepLongJumper(athlete, false);
        }
        longJumpInput(athlete, 83, false);
        while (athlete.phase == 4 || athlete.phase == 6 || athlete.phase == 5) {
            stepLongJumper(athlete, false);
        }
        if (athlete.fault) {
            return -1;
        }
        // Distance in the same units as the player's result: position * 100 / 416 >> 8 matches, up
        // to rounding, position * 100 / 106496, 106496 being 416 << 8.
        return athlete.position * 100 / 416 >> 8;
    }

    /**
     * Steps the jumper through the attempt and its result screens so landing animations continue;
     * from state 15 the camera jumps to its target.
     */
    private static void tickLongJump() {
        if (state == 11) {
            stepLongJumper(longJumper, true);
            return;
        }
        if (state != 12 && state != 13) {
            if (state >= 15) {
                longJumpCameraPos = longJumpCameraTarget;
            }
            return;
        }
        stepLongJumper(longJumper, true);
    }

    /**
     * Phases: 1 waits, 2 runs on keys, 3 coasts toward the board, 4 take-off, 5 flight after a
     * well-timed second press, 6 after an early one, 7 and 8 landing slides, 9 done, 10 and 11
     * fouls.
     */
    private static void stepLongJumper(AthleteState athlete, boolean player) {
        athlete.phaseTime += 32;
        athlete.ticks++;
        if (athlete.phase == 1) {
            // The wait lasts the wait animation at 120 per frame, then the run starts even without
            // a key.
            if (athlete.phaseTime >= 120 * (Game.jumpWaitAnim.length - 1)) {
                athlete.phase = 2;
                athlete.phaseTime = 0;
                athlete.speed = 0;
            }
            return;
        }
        if (athlete.phase == 2) {
            stepRun(athlete);
            // -1048576 is -4096 world units, the line drawLongJumpPit draws.
            if (athlete.position >= -1048576) {
                athlete.phase = 3;
                athlete.phaseTime = 0;
            }
            return;
        }
        if (athlete.phase == 3) {
            coast(athlete);
            // Running past 131072 (512 world units beyond the board) without jumping is a foul;
            // for the player the round is recorded as -1 and the screen closes.
            if (athlete.position >= 131072) {
                athlete.fault = true;
                athlete.phase = 10;
                athlete.phaseTime = 0;
                if (player) {
                    setResult(currentAthlete, attempt, -1);
                    requestNext();
                }
            }
            return;
        }
        if (athlete.phase != 10 && athlete.phase != 11) {
            if (athlete.phase != 4 && athlete.phase != 6 && athlete.phase != 5) {
                if (athlete.phase == 7 || athlete.phase == 8) {
                    // Landing slide: speed falls 1400 per tick to 0; two short windows add 4000
                    // per tick, a step in the landing animation; after 2000 phase 9 ends the
                    // attempt and closes the player's screen.
                    athlete.speed -= 1400;
                    if (athlete.speed < 0) {
                        athlete.speed = 0;
                    }
                    coast(athlete);
                    if (athlete.phase == 7 && athlete.phaseTime >= 1080 && athlete.phaseTime < 1200
                            || athlete.phase == 8 && athlete.phaseTime >= 60 * (Game.landFallAnim.length - 1) + 480 && athlete.phaseTime < 60 * (Game.landFallAnim.length - 1) + 600) {
                        athlete.position += 4000;
                    }
                    if (athlete.phaseTime > 2000) {
                        athlete.phase = 9;
                        athlete.phaseTime = 0;
                        if (player && state == 11 && !closing) {
                            requestNext();
                        }
                    }
                }
                return;
            }
            // Horizontal speed drops 600 per tick once descending in phase 4 and always in phase
            // 6; phase 5 keeps its speed.
            if (athlete.phase == 4 && athlete.verticalSpeed <= 0 || athlete.phase == 6) {
                athlete.speed -= 600;
            }
            if (athlete.speed < 0) {
                athlete.speed = 0;
            }
            // Gravity is 650 per tick.
            move(athlete, 650);
            if (athlete.height < 0) {
                athlete.height = 0;
                athlete.verticalSpeed = 0;
                // Landing behind the board (position below 0) is also a foul.
                if (athlete.position < 0) {
                    athlete.fault = true;
                }
                if (athlete.fault) {
                    athlete.phase = 11;
                    athlete.speed = 16000;
                    if (player) {
                        setResult(currentAthlete, attempt, -1);
                        requestNext();
                    }
                } else {
                    // Landing from phase 5 goes to 7 with at least 20000 speed, from 4 or 6 to 8
                    // with at least 16000; the player's distance is position * 100 / 106496.
                    if (athlete.phase != 6 && athlete.phase != 4) {
                        athlete.phase = 7;
                        if (athlete.speed < 20000) {
                            athlete.speed = 20000;
                        }
                    } else {
                        athlete.phase = 8;
                        if (athlete.speed < 16000) {
                            athlete.speed = 16000;
                        }
                    }
                    if (player) {
                        setResult(currentAthlete, attempt, athlete.position * 100 / 106496);
                    }
                }
                athlete.phaseTime = 0;
            }
            return;
        }
        coast(athlete);
    }

    private static void longJumpKey(int key) {
        longJumpInput(longJumper, key, true);
    }

    private static void longJumpInput(AthleteState athlete, int key, boolean player) {
        // In phases 1 and 2 any key starts the run and run keys are counted; phase 3 takes the
        // jump key and phase 4 the second press.
        if (athlete.phase != 2 && athlete.phase != 1) {
            if (athlete.phase == 3) {
                if (Game.isKey(key, 0x2000b)) {
                    athlete.phase = 4;
                    athlete.phaseTime = 0;
                    athlete.pivotX = athlete.position;
                    // A take-off past the board is a foul at once.
                    athlete.fault = athlete.position > 0;
                    if (athlete.fault) {
                        athlete.phase = 11;
                        athlete.phaseTime = 0;
                        athlete.speed = 16000 + (athlete.speed - 16000) / 2;
                        if (player) {
                            setResult(currentAthlete, attempt, -1);
                            requestNext();
                        }
                    } else {
                        // Take-off lift is 4000 + 0.3 × speed, capped at 13000, and half the speed
                        // above 16000 is lost: at 24000 the lift is 11200 and the speed becomes
                        // 20000.
                        athlete.verticalSpeed = 4000 + athlete.speed * 300 / 1000;
                        if (athlete.verticalSpeed > 13000) {
                            athlete.verticalSpeed = 13000;
                        }
                        athlete.speed = 16000 + (athlete.speed - 16000) / 2;
                    }
                }
                return;
            }
            if (athlete.phase == 4 && Game.isKey(key, 0x2000b)) {
                // A press when the next vertical speed is at most 0 gives phase 5 with a boost of
                // 8000 less a quarter of Game.sqrt of the vertical speed, never negative; a press
                // while still rising gives phase 6, which keeps braking.
                if (athlete.verticalSpeed - 650 <= 0) {
                    athlete.phase = 5;
                    athlete.phaseTime = 0;
                    athlete.verticalSpeed += Game.max(0, 8000 - Game.sqrt(athlete.verticalSpeed) / 4);
                    return;
                }
                athlete.phase = 6;
                athlete.phaseTime = 0;
            }
            return;
        }
        if (athlete.phase == 1) {
            athlete.phase = 2;
            athlete.phaseTime = 0;
            athlete.speed = 0;
        }
        if (Game.isKey(key, 0x20004)) {
            pressKey(athlete, 0, player);
        } else if (Game.isKey(key, 0x20006)) {
            pressKey(athlete, 1, player);
        }
    }

    private static void followLongJump(int x) {
        placeLongJumpCamera(x, 0, 0, 0);
    }

    /**
     * Between the start at -15192 and the line at -4096 the camera lowers by up to 512 and its
     * pitch changes by up to 3584; past the line both stay at the full amount.
     */
    private static void placeLongJumpCamera(int x, int dy, int dz, int dPitch) {
        if (x < -4096) {
            dy -= Game.lerp(0, 512, x - -15192, 11096);
            dPitch -= Game.lerp(0, 3584, x - -15192, 11096);
        } else {
            dy -= 512;
            dPitch -= 3584;
        }
        placeCamera(x, dy, dz, dPitch);
    }

    private static void renderLongJump() {
        switch (state) {
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
                // The camera follows the runner in phases 1 and 2; in the approach it gains up to
                // 256 of lead near the board and holds at 256 past it; after take-off it trails by
                // 128, after landing by 256, and fouls fix it at 256.
                if (longJumper.phase != 2 && longJumper.phase != 1) {
                    if (longJumper.phase == 3) {
                        if (longJumper.position < -524288) {
                            followLongJump((longJumper.position >> 8) + Game.interpolate(0, 256, (longJumper.position >> 8) + 4096, 2048));
                            break;
                        }
                        if (longJumper.position > 0) {
                            followLongJump(256);
                            break;
                        }
                        followLongJump((longJumper.position >> 8) + 256);
                        break;
                    }
                    if (longJumper.phase == 4) {
                        if (longJumper.fault) {
                            followLongJump(256);
                            break;
                        }
                        if (longJumper.phaseTime < 400) {
                            followLongJump((longJumper.position >> 8) + Game.lerp(256, -128, longJumper.phaseTime, 400));
                            break;
                        }
                        followLongJump((longJumper.position >> 8) - 128);
                        break;
                    }
                    if (longJumper.phase != 5 && longJumper.phase != 6) {
                        if (longJumper.phase != 10 && longJumper.phase != 11) {
                            if (longJumper.phase != 7 && longJumper.phase != 8) {
                                followLongJump((longJumper.position >> 8) - 256);
                                break;
                            }
                            if (longJumper.phaseTime < 400) {
                                followLongJump((longJumper.position >> 8) + Game.lerp(-128, -256, longJumper.phaseTime, 400));
                                break;
                            }
                            followLongJump((longJumper.position >> 8) - 256);
                            break;
                        }
                        followLongJump(256);
                        break;
                    }
                    if (longJumper.fault) {
                        followLongJump(256);
                        break;
                    }
                    followLongJump((longJumper.position >> 8) - 128);
                    break;
                }
                followLongJump(longJumper.position >> 8);
                break;
            default:
                followLongJump(longJumpCameraPos >> 8);
                break;
        }
        drawLongJumpTrack();
        // Drawing order is mark, shadow, jumper; the second drawJumpMark only re-projects the
        // landing mark, so the prompts below sit at the mark after landing and at the jumper
        // otherwise.
        if (state == 10 || state == 11 || state == 12 || state == 13 || state == 3) {
            projectPoint(0, 0, -640);
            drawJumpMark(longJumper, currentAthlete, false);
            drawShadow(longJumper);
            drawLongJumper(longJumper, currentAthlete);
            drawJumpMark(longJumper, currentAthlete, true);
            if (state == 11 || state == 3) {
                if (longJumper.phase == 2 || longJumper.phase == 1) {
                    drawKeyPrompt(longJumper, screenX, screenY);
                }
                if (longJumper.phase == 3) {
                    if (Game.blinkOn) {
                        drawButton(screenX - 10, screenY - 87);
                    }
                    return;
                }
                if (longJumper.phase == 4) {
                    // The second-press button blinks only once the next vertical speed will be at
                    // most 0, when a press gives phase 5.
                    if (!longJumper.fault && longJumper.verticalSpeed - 650 <= 0) {
                        drawBlinkingButton(screenX - 10, screenY - 87 + 12, true);
                    }
                    return;
                }
                if (longJumper.phase == 5) {
                    if (longJumper.phaseTime < 200) {
                        drawHitEffect(longJumper.phaseTime, screenX - 10, screenY - 87 + 12);
                    }
                    return;
                }
                if (longJumper.phase == 6) {
                    Game.drawSprite(49, screenX - 10, screenY - 87 + 12, 3, 0);
                }
            }
        }
    }

    /**
     * Converts the stored result back to position units (result * 416 / 100) and marks landings
     * beyond 416.
     */
    private static void drawJumpMark(AthleteState athlete, int index, boolean projectOnly) {
        int markX = getResult(index, attempt) * 416 / 100;
        if ((athlete.phase == 7 || athlete.phase == 8 || athlete.phase == 9) && markX > 416) {
            projectPoint(markX, 0, athlete.laneZ);
            if (!projectOnly) {
                Game.drawSprite(54, screenX - 3, screenY, 6, 0);
            }
        }
    }

    /**
     * Shadow at ground height under the athlete, its frame cycling every 81920.
     */
    private static void drawShadow(AthleteState athlete) {
        projectPoint(athlete.position >> 8, 0, athlete.laneZ);
        Game.drawSprite(63 + (athlete.position / 81920 & 3), screenX - 6, screenY, 3, 0);
    }

    private static void drawLongJumper(AthleteState athlete, int index) {
        // After take-off a mark shows the take-off point, blinking on a foul.
        if (athlete.phase != 2 && athlete.phase != 1 && athlete.phase != 3 && athlete.phase != 10) {
            projectPoint(athlete.pivotX >> 8, 0, athlete.laneZ);
            Game.drawSprite(athlete.fault && Game.blinkOn ? 51 : 50, screenX + 1, screenY, 10, 0);
        }
        int bodyX = athlete.position >> 8;
        projectPoint(bodyX, athlete.height >> 8, athlete.laneZ);
        short[] anim = Game.jumpRunAnim;
        int frameTime = 160;
        // Running animation time is distance, offset by 40.
        int animTime = bodyX + 40;
        boolean loop = true;
        int pose = -1;
        if (athlete.phase == 1) {
            anim = Game.jumpWaitAnim;
            animTime = athlete.phaseTime;
            frameTime = 120;
            loop = false;
        } else if (athlete.phase != 2) {
            if (athlete.phase == 4) {
                anim = athlete.fault ? Game.foulAnim : Game.takeoffAnim;
                animTime = athlete.phaseTime;
                frameTime = 80;
                loop = false;
            } else if (athlete.phase == 5) {
                anim = athlete.fault ? Game.foulFlightAnim : Game.flightAnim;
                frameTime = 76;
                animTime = athlete.phaseTime;
                loop = false;
            } else if (athlete.phase == 6) {
                anim = Game.takeoffAnim;
                animTime = 80 * (Game.takeoffAnim.length - 1);
                frameTime = 80;
                loop = false;
            } else if (athlete.phase == 7) {
                anim = Game.landAnim;
                animTime = athlete.phaseTime;
                frameTime = 120;
                loop = false;
            } else if (athlete.phase == 8) {
                if (athlete.phaseTime < 60 * (Game.landFallAnim.length - 1)) {
                    anim = Game.landFallAnim;
                    animTime = athlete.phaseTime;
                    frameTime = 60;
                    loop = false;
                } else {
                    anim = Game.landRecoverAnim;
                    animTime = athlete.phaseTime - 60 * (Game.landFallAnim.length - 1);
                    frameTime = 120;
                    loop = false;
                }
            } else if (athlete.phase == 9) {
                animTime = athlete.phaseTime;
                frameTime = 120;
                int result = getResult(index, attempt);
                // In the standings with rivals the pose follows place; otherwise it follows score.
                if (state >= 15 && Game.entrantCount > 1) {
                    pose = poseForPlace(athlete.finishRank, result);
                } else {
                    pose = poseForScore(result);
                }
            } else if (athlete.phase == 11) {
                // The foul slide animates by distance from the take-off point at 280 per frame,
                // then running resumes.
                int slide = bodyX - (athlete.pivotX >> 8);
                if (slide < 280 * (Game.foulAnim.length - 1)) {
                    anim = Game.foulAnim;
                    animTime = slide;
                    frameTime = 280;
                    loop = false;
                } else {
                    anim = Game.jumpRunAnim;
                    animTime = slide - 280 * (Game.foulAnim.length - 1);
                }
            }
        }
        // In flight and landing the clip ends at the athlete's projected point, hiding anything
        // drawn below it.
        if (athlete.phase == 5 || athlete.phase == 7 || athlete.phase == 8 || athlete.phase == 9) {
            Game.setClip(0, 0, 176, screenY);
        }
        if (pose < 0) {
            Game.drawAthlete(0, Game.athletes[index].skin, Game.athletes[index].outfit, anim, animTime, frameTime, screenX, screenY, loop);
        } else {
            Game.drawAthletePose(0, Game.athletes[index].skin, Game.athletes[index].outfit, animTime, screenX, screenY);
        }
        Game.setClip(0, 0, 176, 204);
    }

    private static void drawLongJumpTrack() {
        drawLongJumpGround();
        drawLongJumpPit();
    }

    /**
     * Gradient of sky and ground with the runway between z -244 and 244 in laneColor framed by
     * white edges; it ends by projecting z -1536.
     */
    private static void drawLongJumpGround() {
        int stop = 0;
        Game.gradientStops[stop++] = 0;
        Game.gradientStops[stop++] = 0;
        projectPoint(cameraX, 0, -16640);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xb2eaff;
        }
        projectPoint(cameraX, 0, -14080);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = Game.groundColor;
        }
        projectPoint(cameraX, 0, -280);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.groundColor;
        projectPoint(cameraX, 0, -244);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        projectPoint(cameraX, 0, 244);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.laneColor;
        projectPoint(cameraX, 0, 280);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        Game.gradientStops[stop++] = 13369344;
        Game.gradientStops[stop++] = Game.groundColor;
        Game.gradientCount = stop >> 1;
        Game.drawGradient();
        projectPoint(cameraX, 0, -1536);
    }

    private static void drawLongJumpPit() {
        Game.graphics.setColor(0xffffff);
        // The line at x -4096 is a four-pixel chevron to z ±60 at x -4156.
        projectPoint(-4096, 0, 0);
        int lineX = screenX;
        int lineY = screenY;
        projectPoint(-4156, 0, -60);
        for (int i = 0; i < 4; i++) {
            Game.graphics.drawLine(lineX + i, lineY, screenX + i, screenY);
        }
        projectPoint(-4156, 0, 60);
        for (int i = 0; i < 4; i++) {
            Game.graphics.drawLine(lineX + i, lineY, screenX + i, screenY);
        }
        // The board at x 0 spans the runway, red on its right and white on its left.
        projectPoint(0, 0, -244);
        int boardX = screenX;
        int boardY = screenY;
        projectPoint(0, 0, 244);
        Game.graphics.setColor(0xe03030);
        for (int i = 1; i < 5; i++) {
            Game.graphics.drawLine(boardX + i, boardY, screenX + i, screenY);
        }
        Game.graphics.setColor(0xffffff);
        for (int i = 0; i < 8; i++) {
            Game.graphics.drawLine(boardX - i, boardY, screenX - i, screenY);
        }
        // Coloured distance strips on both sides of the runway before the board, separated by
        // white ticks.
        Game.drawGroundStrip(-4112, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-4080, -340, 1334, 84, 0xfffd36);
        Game.drawGroundStrip(-2746, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-2714, -340, 1333, 84, 0xf19d05);
        Game.drawGroundStrip(-1381, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-1349, -340, 1333, 84, 0xd02730);
        Game.drawGroundStrip(-4112, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-4080, 256, 1334, 84, 0xfffd36);
        Game.drawGroundStrip(-2746, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-2714, 256, 1333, 84, 0xf19d05);
        Game.drawGroundStrip(-1381, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-1349, 256, 1333, 84, 0xd02730);
        projectPoint(0, 0, -320);
        Game.drawSprite(58, screenX, screenY, 33, 0);
        projectPoint(0, 0, 320);
        Game.drawSprite(57, screenX, screenY, 33, 0);
        // Sand pit from 416 to 5408 between z -400 and 400, drawn when the camera is beyond -1991,
        // with 7-pixel rims on its back and front edges.
        if (cameraX > -1991) {
            projectPoint(416, 0, -400);
            int backNearX = screenX;
            int backNearY = screenY;
            projectPoint(5408, 0, -400);
            int backFarX = screenX;
            int backFarY = screenY;
            projectPoint(5408, 0, 400);
            int frontFarX = screenX;
            int frontFarY = screenY;
            projectPoint(416, 0, 400);
            int frontNearX = screenX;
            int frontNearY = screenY;
            Game.graphics.setColor(0xf4e4b0);
            Game.fillQuadrilateral(backNearY, backNearX, backFarX, frontNearY, frontNearX, frontFarX);
            int nearBackEdge = Game.interpolate(backNearX, frontNearX, -7, frontNearY - backNearY);
            int nearFrontEdge = Game.interpolate(backNearX, frontNearX, frontNearY - backNearY + 7, frontNearY - backNearY);
            int farBackEdge = Game.interpolate(backFarX, frontFarX, -7, frontFarY - backFarY);
            int farFrontEdge = Game.interpolate(backFarX, frontFarX, frontFarY - backFarY + 7, frontFarY - backFarY);
            int backStart = nearBackEdge < 88 ? backNearX : nearBackEdge;
            int backEnd = farBackEdge < 88 ? farBackEdge : backFarX;
            int frontEnd = farFrontEdge < 88 ? frontFarX : farFrontEdge;
            int frontStart = nearFrontEdge < 88 ? nearFrontEdge : frontNearX;
            Game.graphics.setColor(0x484848);
            Game.graphics.fillRect(backStart, backNearY - 7, backEnd - backStart, 7);
            Game.graphics.fillRect(frontStart, frontNearY, frontEnd - frontStart, 7);
            Game.graphics.setColor(0x323232);
            for (int i = 0; i < 4; i++) {
                int offset = Game.interpolate(0, 7, i + 1, 5);
                Game.graphics.drawLine(backStart, backNearY - offset, backEnd, backNearY - offset);
                Game.graphics.drawLine(frontStart, frontNearY + offset, frontEnd, frontNearY + offset);
            }
            Game.graphics.setColor(0x484848);
            for (int i = -1; i < 5; i++) {
                Game.graphics.drawLine(nearBackEdge - i, backNearY - 7, nearFrontEdge - i, frontNearY + 7 - 1);
                Game.graphics.drawLine(farBackEdge + i, backFarY - 7, farFrontEdge + i, frontFarY + 7 - 1);
            }
        }
    }

    /**
     * Pivot 500 for 600 points, with 114 units toward 1000 and 300 toward 0.
     */
    private static int vaultScore(int result) {
        if (result > 500) {
            return Game.interpolate(600, 1000, result - 500, 114);
        }
        return Game.interpolate(600, 0, 500 - result, 300);
    }

    /**
     * Falls with rank: 614, 601 and 586 for ranks 0 to 2.
     */
    public static int vaultScoreForRank(int rank) {
        return 614 - 12 * rank - rank * rank;
    }

    private static void createVaulters() {
        vaulter = new AthleteState();
        vaulter.fatigueBar = new int[10];
        vaulter.keySequence = new int[3];
        vaulters = new AthleteState[6];
        for (int i = 0; i < 6; i++) {
            vaulters[i] = new AthleteState();
            vaulters[i].fatigueBar = new int[10];
            vaulters[i].keySequence = new int[3];
        }
    }

    private static void destroyVaulters() {
        vaulter.fatigueBar = null;
        vaulter.keySequence = null;
        vaulter = null;
        for (int i = 0; i < 6; i++) {
            vaulters[i].fatigueBar = null;
            vaulters[i].keySequence = null;
            vaulters[i] = null;
        }
        vaulters = null;
    }

    private static void setVaultRules() {
        eventFlags = 10;
    }

    /**
     * Starts at -3932160 (-15360 << 8) and clears the camera lead and the grip marker.
     */
    private static void startVault() {
        resetAthlete(currentAthlete, vaulter, raceSeed * (currentAthlete + 1) + attempt * 982365, -3932160);
        resetPole(vaulter);
        vaultCameraLead = 0;
        poleMarker = -1;
    }

    /**
     * The hands (pivot) sit 51200 above the athlete, the tip stands out from them along sine table
     * entries 55 and 183 scaled by 18, and tipBaseY and tipSlope keep that pose for lowering the
     * tip in phase 2. clearance starts far above any height so the first height over the bar
     * replaces it.
     */
    private static void resetPole(AthleteState athlete) {
        athlete.phase = 0;
        athlete.phaseTime = 0;
        athlete.fault = false;
        athlete.pushed = false;
        athlete.height = 0;
        athlete.verticalSpeed = 0;
        athlete.pivotX = athlete.position;
        athlete.pivotY = athlete.height + 51200;
        athlete.tipX = athlete.pivotX + Game.sineTable[55] * 18;
        athlete.tipBaseY = athlete.tipY = athlete.pivotY + Game.sineTable[183] * 18;
        athlete.tipSlope = -5120 + (athlete.tipX - athlete.pivotX >> 8);
        athlete.pivotVelX = 0;
        athlete.pivotVelY = 0;
        athlete.tipVelX = 0;
        athlete.tipVelY = 0;
        athlete.clearance = 655360000;
    }

    /**
     * Each CPU athlete vaults once for the current round into column attempt.
     */
    private static void simulateVaulters() {
        for (int entrant = Game.playerCount; entrant < Game.entrantCount; entrant++) {
            int height = simulateVault(vaulters[entrant], entrant, Game.athletes[entrant].skills);
            setResult(entrant, attempt, height);
        }
    }

    private static int simulateVault(AthleteState athlete, int id, int[] skills) {
        resetAthlete(id, athlete, raceSeed * (id + 1) + attempt * 982365, -3932160);
        resetPole(athlete);
        int paceSkill = Game.clamp((24 * skills[16] + Game.nextRandom() % (2 * skills[16])) / 25, 1, 100);
        int plantSkill = Game.clamp((24 * skills[17] + Game.nextRandom() % (2 * skills[17])) / 25, 1, 100);
        int pushSkill = Game.clamp((24 * skills[18] + Game.nextRandom() % (2 * skills[18])) / 25, 1, 100);
        // Run as in the long jump, until the plant phase begins.
        while (athlete.phase == 1 || athlete.phase == 0) {
            vaultInput(athlete, athlete.expectedKey == 0 ? 82 : 84, false);
            int nextPress = athlete.ticks + 4 + (100 - paceSkill) / 5;
            while (athlete.ticks < nextPress) {
                stepVaulter(athlete, false);
            }
        }
        // The plant press comes when the tip is about to pass plantAt = (-100 + plant) * 5000, at
        // the box (0) for plant 100 and 5000 earlier per missing point.
        int plantAt = (-100 + plantSkill) * 5000;
        while (athlete.tipX + athlete.tipVelX < plantAt) {
            stepVaulter(athlete, false);
        }
        vaultInput(athlete, 83, false);
        // The button is held until the pole span reaches 4800 less 12 per missing push point, then
        // released; phase 7 ends the vault.
        int pushSpan = 4800 - (100 - pushSkill) * 12;
        while (athlete.phase != 7 && (athlete.phase < 4 || athlete.phase == 4 && athlete.poleSpan < pushSpan)) {
            stepVaulter(athlete, false);
        }
        vaultReleaseInput(athlete, 83, false);
        while (athlete.phase != 7) {
            stepVaulter(athlete, false);
        }
        // The result is the lowest height over the bar divided by 855, or -1 when clearance ended
        // at 0.
        if (athlete.clearance > 0) {
            return athlete.clearance / 855;
        }
        return -1;
    }

    /**
     * Steps the vaulter through the attempt and its result screens so the landing keeps moving.
     */
    private static void tickVault() {
        if (state == 11) {
            stepVaulter(vaulter, true);
            return;
        }
        if (state == 12 || state == 13) {
            stepVaulter(vaulter, true);
        }
    }

    private static void vaultKey(int key) {
        vaultInput(vaulter, key, true);
    }

    private static void vaultInput(AthleteState athlete, int key, boolean player) {
        // Phase 1 takes run keys, phase 2 the plant button, and phases 3 and 4 a late press that
        // throws the hands forward.
        if (athlete.phase == 1) {
            if (Game.isKey(key, 0x20004)) {
                pressKey(athlete, 0, player);
            } else if (Game.isKey(key, 0x20006)) {
                pressKey(athlete, 1, player);
            }
            return;
        }
        if (athlete.phase == 2) {
            if (!athlete.pushed && Game.isKey(key, 0x2000b)) {
                // Planting with the tip far behind the box costs plantPower: (tipX >> 4) + 1500,
                // never positive, so a tip within 24000 of the box costs nothing and one at -48000
                // costs 1500.
                int penalty = (athlete.tipX >> 4) + 1500;
                if (penalty > 0) {
                    penalty = 0;
                }
                athlete.plantPower += penalty;
                if (athlete.plantPower < 0) {
                    athlete.plantPower = 0;
                }
                // The plant sends the hands forward at speed at least 4000 and adds 4000 of lift.
                if (athlete.speed < 4000) {
                    athlete.speed = 4000;
                }
                athlete.pivotVelX = athlete.speed;
                athlete.verticalSpeed += 4000;
                athlete.pivotVelY = athlete.verticalSpeed;
                athlete.pushed = true;
                if (player) {
                    // Vault feedback stores clock << 2, which renderVault reads back with >> 2.
                    keyFeedback = Game.clock << 2;
                }
            }
            return;
        }
        if ((athlete.phase == 3 || athlete.phase == 4) && !athlete.pushed && Game.isKey(key, 0x2000b)) {
            // A late press adds 3000 forward, at least 12500 in all, and 5000 upward to the hands.
            athlete.pivotVelX += 3000;
            if (athlete.pivotVelX < 12500) {
                athlete.pivotVelX = 12500;
            }
            athlete.pivotVelY += 5000;
            athlete.pushed = true;
        }
    }

    private static void vaultRelease(int key) {
        vaultReleaseInput(vaulter, key, true);
    }

    private static void vaultReleaseInput(AthleteState athlete, int key, boolean player) {
        if ((athlete.phase == 3 || athlete.phase == 4 || athlete.phase == 2) && Game.isKey(key, 0x2000b)) {
            // Letting go before the tip reaches the box aborts: lift becomes 4000 and all
            // horizontal speeds are halved.
            if (athlete.phase == 2) {
                athlete.verticalSpeed = 4000;
                athlete.speed >>= 1;
                athlete.pivotVelX >>= 1;
                athlete.tipVelX >>= 1;
            } else {
                // Letting go on the pole launches: forward speed at least (128000 - position) * 10
                // >> 8, 2500 at position 64000; lift gains (plantPower - 2700) × 5 / 4 but
                // vertical speed is not left negative; the hands are thrown back at -5000.
                int minSpeed = (128000 - athlete.position) * 10 >> 8;
                if (athlete.speed < minSpeed) {
                    athlete.speed = minSpeed;
                }
                athlete.verticalSpeed += (athlete.plantPower - 2700) * 5 / 4;
                if (athlete.verticalSpeed < 0) {
                    athlete.verticalSpeed = 0;
                }
                athlete.pivotVelX = -5000;
            }
            athlete.phase = 5;
            athlete.phaseTime = 0;
        }
    }

    private static void stepVaulter(AthleteState athlete, boolean player) {
        athlete.phaseTime += 32;
        athlete.ticks++;
        // Over the bar zone, positions 118000 to 138000 around the bar at 128000, clearance keeps
        // the lowest height seen from phase 3 on.
        if (athlete.phase >= 3 && athlete.position >= 118000 && athlete.position <= 138000 && athlete.clearance > athlete.height) {
            athlete.clearance = athlete.height;
        }
        // Camera lead rises by an eighth of its gap to 110592, at least 1200, in phase 2;
        // otherwise it drops 6000 per tick while positive.
        if (athlete.phase == 2) {
            if (vaultCameraLead < 110592) {
                int step = 110592 - vaultCameraLead >> 3;
                vaultCameraLead += step < 1200 ? 1200 : step;
            }
        } else if (vaultCameraLead > 0) {
            vaultCameraLead -= 6000;
        }
        switch (athlete.phase) {
            case 0:
                // Phase 0 waits for the wait animation at 160 per frame.
                if (athlete.phaseTime >= 160 * (Game.vaultWaitAnim.length - 1)) {
                    athlete.phase = 1;
                    athlete.phaseTime = 0;
                    athlete.speed = 0;
                }
                return;
            case 1:
                // Phase 1 runs while the tip is carried at run speed and pulled to pole length by
                // constrainTip; phase 2 begins at -1310720, the line drawn at -5120.
                stepRun(athlete);
                athlete.pivotX += athlete.pivotVelX;
                athlete.pivotY += athlete.pivotVelY;
                athlete.tipVelX = athlete.speed;
                athlete.tipVelY = athlete.verticalSpeed;
                constrainTip(athlete);
                athlete.tipX += athlete.tipVelX;
                athlete.tipY += athlete.tipVelY;
                athlete.pivotVelX = athlete.speed;
                athlete.pivotVelY = athlete.verticalSpeed;
                if (athlete.position > -1310720) {
                    athlete.phase = 2;
                    athlete.plantPower = athlete.speed - 16000;
                }
                return;
            case 2:
                // The tip reaching the box at x 0 plants it at 0,0; the body moves to hand height
                // and the swing, phase 3, begins.
                if (athlete.tipX >= 0) {
                    athlete.pivotVelX = athlete.speed;
                    athlete.tipVelX = 0;
                    athlete.tipX = 0;
                    athlete.tipY = 0;
                    athlete.height = athlete.pivotY;
                    athlete.phaseTime = 0;
                    athlete.phase = 3;
                } else {
                    athlete.position += athlete.speed;
                    athlete.height += athlete.verticalSpeed;
                    athlete.pivotX += athlete.pivotVelX;
                    athlete.pivotY += athlete.pivotVelY;
                    // Gravity is 700; a pushed athlete stops at the ground, an unpushed one has
                    // its vertical speed trimmed so the next step lands exactly on it.
                    athlete.verticalSpeed -= 700;
                    if (athlete.pushed) {
                        if (athlete.height < 0) {
                            athlete.height = 0;
                        }
                    } else if (athlete.height + athlete.verticalSpeed < 0) {
                        athlete.verticalSpeed -= athlete.height + athlete.verticalSpeed;
                    }
                    // Unpushed, lift rises from 0 at -1310720 to 50 at the box, putting the hands
                    // at height + ((50 + lift * 6 / 4) << 10), from 51200 up to 128000; pushed
                    // hands go straight to 128000.
                    int lift = athlete.pushed ? 50 : 50 - 50 * athlete.pivotX / -1310720;
                    athlete.pivotY = athlete.height + (50 + lift * 6 / 4 << 10);
                    athlete.tipVelX = athlete.speed;
                    // Pushed, the tip drops 2100 per tick; unpushed it follows the straight line
                    // from its start pose down to the ground at the box.
                    if (athlete.pushed) {
                        athlete.tipVelY -= 2100;
                    } else {
                        athlete.tipVelY = athlete.tipBaseY * (athlete.tipX >> 8) / athlete.tipSlope - athlete.tipY;
                    }
                    constrainTip(athlete);
                    if (athlete.tipY + athlete.tipVelY < 0) {
                        athlete.tipVelY -= athlete.tipY + athlete.tipVelY;
                    }
                    athlete.tipX += athlete.tipVelX;
                    athlete.tipY += athlete.tipVelY;
                    // The grip marker tracks the tip height: 16384 - tipY / 16, at least 0.
                    poleMarker = 16384 - (athlete.tipY >> 4);
                    if (poleMarker < 0) {
                        poleMarker = 0;
                    }
                    athlete.pivotVelX = athlete.speed;
                    athlete.pivotVelY = athlete.verticalSpeed;
                }
                return;
            case 3:
            case 4:
                {
                    // Swing: the hands move under gravity 700 and constrainPivot keeps them on the
                    // pole.
                    athlete.pivotX += athlete.pivotVelX;
                    athlete.pivotY += athlete.pivotVelY;
                    athlete.pivotVelY -= 700;
                    // Falling below 51200 lets go in phase 4 (phase 5); in phase 3 the hands are
                    // held at 51200.
                    if (athlete.pivotY + athlete.pivotVelY < 51200) {
                        if (athlete.phase == 4) {
                            athlete.phase = 5;
                            athlete.phaseTime = 0;
                            return;
                        }
                        athlete.pivotVelY = 51200 - athlete.pivotY;
                    }
                    // A pushed athlete whose hands dip below 51200 while falling drops off the
                    // pole (phase 6).
                    if (athlete.pushed && athlete.pivotY < 51200 && athlete.pivotVelY < 0) {
                        athlete.pivotVelY += 51200 - athlete.pivotY;
                        athlete.phase = 6;
                        athlete.verticalSpeed = athlete.pivotVelY;
                        athlete.dropHeight = 51200;
                        athlete.phaseTime = 0;
                        return;
                    }
                    poleMarker = (athlete.tipX - athlete.pivotX >> 4) - 2000;
                    if (poleMarker > 16384) {
                        poleMarker = 16384;
                    }
                    // Pushed: for the first 1000 while high, forward speed is damped by 50/256 and
                    // pulled toward the tip by a 64th of the gap; later it loses 300 per tick.
                    // Unpushed forward speed is only damped by 50/256.
                    if (athlete.pushed) {
                        if (athlete.phaseTime < 1000 && athlete.pivotY > 120000) {
                            athlete.pivotVelX += (-athlete.pivotVelX * 50 >> 8) + (athlete.tipX - athlete.pivotX >> 6);
                        } else {
                            athlete.pivotVelX -= 300;
                        }
                    } else if (athlete.pivotVelX > 0) {
                        athlete.pivotVelX -= athlete.pivotVelX * 50 >> 8;
                    }
                    int previousSpan = athlete.poleSpan;
                    constrainPivot(athlete);
                    // Phase 4 starts after 3000 or when the span grows again in phase 3, as the
                    // pole starts to straighten.
                    if (athlete.phaseTime > 3000 || athlete.phase == 3 && previousSpan - athlete.poleSpan < 0) {
                        athlete.phase = 4;
                    }
                    // In phase 4 the body follows the hands on a spring, pulled by 230/256 of the
                    // gap when below them and 38/256 when above, with velocity kept at 150/256; in
                    // phase 3 the body is held at the hands.
                    if (athlete.phase == 4) {
                        athlete.position = athlete.pivotX;
                        athlete.height += athlete.verticalSpeed;
                        athlete.speed = athlete.pivotVelX;
                        int gap = athlete.pivotY - athlete.height;
                        int pull;
                        if (gap < 0) {
                            pull = gap * 38 >> 8;
                        } else {
                            pull = gap * 230 >> 8;
                        }
                        athlete.verticalSpeed = (athlete.verticalSpeed * 150 >> 8) + pull;
                    } else {
                        athlete.position = athlete.pivotX;
                        athlete.height = athlete.pivotY;
                        athlete.speed = athlete.pivotVelX;
                        athlete.verticalSpeed = athlete.pivotVelY;
                    }
                    return;
                }
            case 5:
            case 6:
                {
                    // Flight: the released pole falls at 1400 per tick at each end, is held near
                    // its length by relaxPole and bounces on the ground keeping 120/256 of
                    // vertical and 80/256 of horizontal speed; a hit at one end kicks the other up
                    // by 200/256 of that speed.
                    athlete.pivotX += athlete.pivotVelX;
                    athlete.pivotY += athlete.pivotVelY;
                    athlete.tipX += athlete.tipVelX;
                    athlete.tipY += athlete.tipVelY;
                    athlete.pivotVelY -= 1400;
                    athlete.tipVelY -= 1400;
                    relaxPole(athlete);
                    if (athlete.pivotY + athlete.pivotVelY < 0) {
                        athlete.tipVelY += -athlete.pivotVelY * 200 >> 8;
                        athlete.pivotVelY = -athlete.pivotVelY * 120 >> 8;
                        athlete.pivotY = 0;
                        athlete.pivotVelX = athlete.pivotVelX * 80 >> 8;
                    }
                    if (athlete.tipY + athlete.tipVelY < 0) {
                        athlete.pivotVelY += -athlete.tipVelY * 200 >> 8;
                        athlete.tipVelY = -athlete.tipVelY * 120 >> 8;
                        athlete.tipY = 0;
                        athlete.tipVelX = athlete.tipVelX * 80 >> 8;
                    }
                    // Body: past the bar at 128000 horizontal speed decays to 250/256 per tick,
                    // past 256000 to 240/256; gravity is 700.
                    athlete.position += athlete.speed;
                    athlete.height += athlete.verticalSpeed;
                    if (athlete.position > 128000) {
                        if (athlete.position > 256000) {
                            athlete.speed = athlete.speed * 240 >> 8;
                        } else {
                            athlete.speed = athlete.speed * 250 >> 8;
                        }
                    }
                    athlete.verticalSpeed -= 700;
                    // From x 47360 the body meets the mat top at 62720: short of the bar (before
                    // 128000) it is thrown back at -6000 and up at 12000; beyond it the vault ends
                    // in phase 7, a clearance still above 1024000 counts as not crossed (0), and
                    // the player's result is clearance / 855 or -1.
                    if (athlete.position >= 47360) {
                        if (athlete.height + athlete.verticalSpeed < 62720) {
                            if (athlete.position < 128000) {
                                athlete.speed = -6000;
                                athlete.verticalSpeed = 12000;
                                athlete.height = 62720;
                            } else {
                                athlete.phase = 7;
                                athlete.phaseTime = 0;
                                if (athlete.clearance > 1024000) {
                                    athlete.clearance = 0;
                                }
                                athlete.height = 62720;
                                if (player) {
                                    setResult(currentAthlete, attempt, athlete.clearance > 0 ? athlete.clearance / 855 : -1);
                                }
                            }
                        }
                    } else if (athlete.height + athlete.verticalSpeed < 0) {
                        // Before the mat the ground bounces the body at half its vertical speed
                        // and cuts forward speed to a sixteenth.
                        athlete.verticalSpeed = (-athlete.verticalSpeed >> 1) - athlete.height;
                        athlete.speed >>= 4;
                    }
                    // Falling faster than 2000 turns the release into the drop (phase 6), keeping
                    // the height for the drop animation.
                    if (athlete.phase == 5 && athlete.verticalSpeed < -2000) {
                        athlete.phase = 6;
                        athlete.phaseTime = 0;
                        athlete.dropHeight = athlete.height;
                    }
                    // A body that has come to rest low also ends the vault, with the same result
                    // rule.
                    if (athlete.height < 65000 && Game.abs(athlete.speed) < 10 && Game.abs(athlete.verticalSpeed) < 1000) {
                        athlete.phase = 7;
                        athlete.phaseTime = 0;
                        if (athlete.clearance > 1024000) {
                            athlete.clearance = 0;
                        }
                        if (player) {
                            setResult(currentAthlete, attempt, athlete.clearance > 0 ? athlete.clearance / 855 : -1);
                        }
                        return;
                    }
                    return;
                }
            case 7:
                {
                    // Phase 7: the pole ends settle, damped to 100/256 near the ground or 230/256
                    // horizontally above it, with softer bounces; the player's screen closes 250
                    // after landing.
                    athlete.pivotX += athlete.pivotVelX;
                    athlete.pivotY += athlete.pivotVelY;
                    athlete.tipX += athlete.tipVelX;
                    athlete.tipY += athlete.tipVelY;
                    if (athlete.pivotY < 1000) {
                        athlete.pivotVelX = athlete.pivotVelX * 100 >> 8;
                        athlete.pivotVelY = athlete.pivotVelY * 100 >> 8;
                    } else {
                        athlete.pivotVelX = athlete.pivotVelX * 230 >> 8;
                    }
                    if (athlete.tipY < 1000) {
                        athlete.tipVelX = athlete.tipVelX * 100 >> 8;
                        athlete.tipVelY = athlete.tipVelY * 100 >> 8;
                    } else {
                        athlete.tipVelX = athlete.tipVelX * 230 >> 8;
                    }
                    athlete.pivotVelY -= 1400;
                    athlete.tipVelY -= 1400;
                    relaxPole(athlete);
                    if (athlete.pivotY + athlete.pivotVelY < 0) {
                        athlete.tipVelY += -athlete.pivotVelY * 150 >> 8;
                        athlete.pivotVelY = -athlete.pivotVelY * 90 >> 8;
                        athlete.pivotY = 0;
                        athlete.pivotVelX = athlete.pivotVelX * 80 >> 8;
                    }
                    if (athlete.tipY + athlete.tipVelY < 0) {
                        athlete.pivotVelY += -athlete.tipVelY * 150 >> 8;
                        athlete.tipVelY = -athlete.tipVelY * 90 >> 8;
                        athlete.tipY = 0;
                        athlete.tipVelX = athlete.tipVelX * 80 >> 8;
                    }
                    if (player && athlete.phaseTime > 250 && state == 11 && !closing) {
                        requestNext();
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Cheap approximation of the length of the vector (dx, dy).
    private static int approxDistance(int dx, int dy) {
        // Uses 441/1024 of the shorter side plus 967/1024 of the longer, or 1007/1024 when the
        // longer is at least 16 times the shorter: (3, 4) gives (1323 + 3868) >> 10 = 5.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx < dy) {
            if (dy < dx << 4) {
                return dx * 441 + dy * 967 >> 10;
            }
            return dx * 441 + dy * 1007 >> 10;
        }
        if (dx < dy << 4) {
            return dy * 441 + dx * 967 >> 10;
        }
        return dy * 441 + dx * 1007 >> 10;
    }

    private static void constrainPivot(AthleteState athlete) {
        int dx = athlete.pivotX + athlete.pivotVelX - (athlete.tipX + athlete.tipVelX);
        int dy = athlete.pivotY + athlete.pivotVelY - (athlete.tipY + athlete.tipVelY);
        // Span is in 64ths (>> 6) and the rest length is 5160 of those; dx / span carries the
        // factor 64 back, so stretch * dx / span is the excess in position units along the pole.
        int span = approxDistance(dx, dy) >> 6;
        athlete.poleSpan = span;
        if (span > 0) {
            long stretch = span - 5160;
            // A stretched pole takes the full excess off the hands' velocity; a compressed one
            // pushes them out by only 1/64 of the shortfall, so the pole can bend under the swing.
            if (stretch > 0L) {
                athlete.pivotVelX = (int) (athlete.pivotVelX - stretch * dx / span);
                athlete.pivotVelY = (int) (athlete.pivotVelY - stretch * dy / span);
                return;
            }
            if (stretch < 0L) {
                athlete.pivotVelX = (int) (athlete.pivotVelX - (stretch * dx / span >> 6));
                athlete.pivotVelY = (int) (athlete.pivotVelY - (stretch * dy / span >> 6));
            }
        }
    }

    /**
     * Same measure with the tip moving: it corrects the full excess both ways, so the carried pole
     * keeps its length.
     */
    private static void constrainTip(AthleteState athlete) {
        int dx = athlete.tipX + athlete.tipVelX - (athlete.pivotX + athlete.pivotVelX);
        int dy = athlete.tipY + athlete.tipVelY - (athlete.pivotY + athlete.pivotVelY);
        int span = approxDistance(dx, dy) >> 6;
        athlete.poleSpan = span;
        if (span > 0) {
            long stretch = span - 5160;
            if (stretch > 0L) {
                athlete.tipVelX = (int) (athlete.tipVelX - stretch * dx / span);
                athlete.tipVelY = (int) (athlete.tipVelY - stretch * dy / span);
                return;
            }
            if (stretch < 0L) {
                athlete.tipVelX = (int) (athlete.tipVelX - stretch * dx / span);
                athlete.tipVelY = (int) (athlete.tipVelY - stretch * dy / span);
            }
        }
    }

    /**
     * Free pole: an eighth of the length error is split between the ends in opposite directions,
     * so the pole returns to its length over several ticks; returns the span.
     */
    private static int relaxPole(AthleteState athlete) {
        int dx = athlete.pivotX + athlete.pivotVelX - (athlete.tipX + athlete.tipVelX);
        int dy = athlete.pivotY + athlete.pivotVelY - (athlete.tipY + athlete.tipVelY);
        int span = approxDistance(dx, dy) >> 6;
        athlete.poleSpan = span;
        if (span > 0) {
            long stretch = span - 5160;
            int pullX = (int) (stretch * dx / span) >> 3;
            int pullY = (int) (stretch * dy / span) >> 3;
            athlete.pivotVelX -= pullX;
            athlete.pivotVelY -= pullY;
            athlete.tipVelX += pullX;
            athlete.tipVelY += pullY;
        }
        return span;
    }

    private static void renderVault() {
        switch (state) {
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
                {
                    // Camera focus is the athlete plus the lead curve from stepVaulter.
                    int focusX = vaulter.position + ((vaultCameraLead >> 8) * (vaultCameraLead >> 8) >> 1);
                    int lift = vaulter.height >> 8;
                    if (lift < 0) {
                        lift = 0;
                    }
                    // During the run the camera lifts and pitches by position over the 15360 from
                    // the start at -15360; during the vault the focus is held to at most 256000,
                    // pitch changes with height (lift² / 1024), the camera rises by lift / 2 - 300
                    // when positive, and after landing it moves on over 3000.
                    if (vaulter.phase < 3) {
                        placeCamera(focusX + 36864 >> 8, Game.interpolate(100, -1024, (vaulter.position >> 8) - -15360, 15360), 0,
                                Game.interpolate(0, -8800, (vaulter.position >> 8) - -15360, 15360));
                        break;
                    }
                    if (vaulter.phase <= 7) {
                        if (focusX > 256000) {
                            focusX = 256000;
                        }
                        int pitch = -8800 - (lift * lift >> 10);
                        int rise = lift >> 1;
                        rise -= 300;
                        if (rise < 0) {
                            rise = 0;
                        }
                        if (vaulter.phase == 7) {
                            int time = vaulter.phaseTime;
                            if (time > 3000) {
                                time = 3000;
                            }
                            rise += time >> 3;
                            pitch += time;
                        }
                        placeCamera(focusX >> 8, -1024 + rise, 0, pitch);
                    }
                    break;
                }
            // Outside attempts the camera waits at the athlete, or at 768 once the athlete is past
            // 0.
            default:
                if (vaulter.position >= 0) {
                    setCamera(768, 0);
                    break;
                }
                setCamera(vaulter.position >> 8, 0);
                break;
        }
        drawVaultTrack();
        projectPoint(500, 2500, -256);
        int postTop = screenY;
        projectPoint(500, 0, -256);
        int postX = screenX;
        drawThickLine(postX, screenY, postX, postTop, 5, 0xffea00, 0x938338);
        // The bar follows the athlete's height until 118000, then shows the clearance.
        int barHeight = (vaulter.position >= 118000 ? vaulter.clearance : vaulter.height) >> 8;
        projectPoint(500, barHeight, -256);
        int barLeftX = screenX;
        int barLeftY = screenY;
        projectPoint(500, barHeight, 256);
        int barRightX = screenX;
        int barRightY = screenY;
        projectPoint(500, 0, -256);
        int leftPostX = screenX;
        projectPoint(500, 0, 256);
        int rightPostX = screenX;
        Game.drawSprite(53, leftPostX, barLeftY, 3, 0);
        // Mat from x 200 to 1800 with its top at 250 across z ±256: back face, top, side and front
        // are filled, and the front carries tiled sprites.
        projectPoint(200, 250, -256);
        int matBackNearX = screenX;
        int matBackNearY = screenY;
        projectPoint(1800, 250, -256);
        int matBackFarX = screenX;
        int matBackFarY = screenY;
        projectPoint(1800, 250, 256);
        int matFrontFarX = screenX;
        int matFrontFarY = screenY;
        projectPoint(200, 250, 256);
        int matFrontNearX = screenX;
        int matFrontNearY = screenY;
        projectPoint(200, 0, -256);
        int matBackBottom = screenY;
        projectPoint(200, 0, 256);
        int matFrontBottom = screenY;
        Game.graphics.setColor(0x1a4587);
        fillQuad(matBackFarX, matBackBottom, matBackBottom - matBackFarY, matFrontFarX, matFrontBottom, matFrontBottom - matFrontFarY);
        Game.graphics.setColor(0xffd232);
        fillQuad(matBackNearX, matBackNearY, matBackFarX - matBackNearX, matFrontNearX, matFrontNearY, matFrontFarX - matFrontNearX);
        // The side face is drawn only when its back edge lies left of its front edge, so it faces
        // the camera.
        if (matBackNearX < matFrontNearX) {
            Game.graphics.setColor(0xbb9200);
            fillSideQuad(matBackNearX, matBackNearY, 7, matFrontNearX, matFrontNearY, 7);
            Game.graphics.setColor(0x1f2647);
            fillSideQuad(matBackNearX, matBackNearY + 7, matBackBottom - matBackNearY - 7, matFrontNearX, matFrontNearY + 7, matFrontBottom - matFrontNearY - 7);
        }
        Game.graphics.setColor(0x172975);
        Game.graphics.fillRect(matFrontNearX, matFrontNearY, matFrontFarX - matFrontNearX, matFrontBottom - matFrontNearY);
        Game.setClip(matFrontNearX, 0, matFrontFarX - matFrontNearX, 204);
        for (int tileX = matFrontNearX; tileX < matFrontFarX; tileX += 42) {
            Game.drawSprite(59, tileX, matFrontNearY, 20, 0);
        }
        int matMidY = matFrontNearY + matFrontBottom >> 1;
        Game.drawSprite(60, matFrontNearX + 19, matMidY, 17, 0);
        Game.drawSprite(60, matFrontFarX - 19, matMidY, 17, 0);
        Game.drawSprite(60, matFrontFarX + matFrontNearX >> 1, matMidY, 17, 0);
        Game.setClip(0, 0, 176, 204);
        // The bar line is drawn once the athlete is past it and it is above the mat top, with a
        // shadow offset toward the lower end.
        if (vaulter.position >= 128000 && barHeight > 250) {
            int shade = barLeftX > barRightX ? 2 : -2;
            Game.graphics.setColor(0xccccee);
            for (int i = 0; i < 6; i++) {
                Game.graphics.drawLine(leftPostX + shade, barLeftY + i, rightPostX + shade, barRightY + i);
            }
            Game.graphics.setColor(0xffffff);
            if (barLeftY < barRightY) {
                for (int i = -2; i <= 2; i++) {
                    Game.graphics.drawLine(leftPostX + i, barLeftY, rightPostX + i, barRightY);
                }
            } else {
                for (int i = -2; i <= 2; i++) {
                    Game.graphics.drawLine(leftPostX + i, barLeftY + 6, rightPostX + i, barRightY + 6);
                }
            }
        }
        // Parts at z -256 are drawn before the athlete and those at z 256 after, so the athlete
        // appears between the posts.
        if (state == 10 || state == 11 || state == 12 || state == 13 || state == 3) {
            drawVaultShadow(vaulter);
            drawVaulter(vaulter, currentAthlete);
        }
        projectPoint(500, 2500, 256);
        int farPostTop = screenY;
        projectPoint(500, 0, 256);
        int farPostX = screenX;
        drawThickLine(farPostX, screenY, farPostX, farPostTop, 5, 0xffea00, 0x938338);
        Game.drawSprite(52, rightPostX, barRightY, 3, 0);
        if (state == 11 || state == 3) {
            projectPoint(vaulter.position >> 8, vaulter.height >> 8, 0);
            if (vaulter.phase == 1) {
                drawKeyPrompt(vaulter, screenX + 11, screenY);
            } else if (vaulter.pushed) {
                // After the push the hit effect plays at the button's saved position for 200.
                if (keyFeedback >= 0 && Game.clock - (keyFeedback >> 2) < 200) {
                    projectPoint(pushHintX, pushHintY, 0);
                    drawHitEffect(Game.clock - (keyFeedback >> 2), pushHintX, pushHintY);
                }
            } else if (vaulter.phase == 2) {
                // Before the push the button sits 43 pixels right and 87 above the athlete, and
                // its position is kept.
                pushHintX = screenX + 43;
                pushHintY = screenY - 87;
                if (Game.blinkOn) {
                    drawButton(pushHintX, pushHintY);
                }
            }
        }
        projectPoint(500, 0, 256);
    }

    /**
     * Before the mat the shadow is on the ground; over the mat it is drawn on the top only while
     * the athlete is above 76800, where drawVaulter draws no dent.
     */
    private static void drawVaultShadow(AthleteState athlete) {
        int bodyX = athlete.position >> 8;
        if (bodyX < 200) {
            projectPoint(bodyX, 0, athlete.laneZ);
            Game.drawSprite(63 + (athlete.position / 81920 & 3), screenX - 6, screenY, 3, 0);
            return;
        }
        projectPoint(bodyX, 250, athlete.laneZ);
        if (athlete.height > 76800) {
            Game.drawSprite(63 + (athlete.position / 81920 & 3), screenX - 6, screenY, 3, 0);
        }
    }

    private static void drawVaulter(AthleteState athlete, int index) {
        // drawAimedPole reads Game.activeVaulter.
        Game.activeVaulter = athlete;
        Game.vaulterVisible = true;
        int bodyX = athlete.position >> 8;
        // Over the mat the clip stops at the projection of the mat top.
        if (athlete.position > 51200) {
            projectPoint(bodyX, 250, athlete.laneZ);
            Game.setClip(0, 0, 176, screenY);
        }
        projectPoint(bodyX, athlete.height >> 8, athlete.laneZ);
        short[] anim = Game.vaultRunAnim;
        int mode = -1;
        int frameTime = 160;
        // Run animation time is the distance from the start at -15360.
        int animTime = bodyX - -15360;
        int pose = -1;
        if (state == 10) {
            anim = Game.vaultIdleAnim;
            animTime = Game.clock;
            mode = 0;
        } else if (athlete.phase <= 0) {
            anim = Game.vaultWaitAnim;
            animTime = athlete.phaseTime;
        } else if (athlete.phase <= 2) {
            // Pushed before the plant, a fixed swing frame is drawn 10 left and 59 up.
            if (!athlete.pushed) {
                anim = Game.vaultRunAnim;
                mode = 0;
            } else {
                anim = Game.vaultSwingAnim;
                frameTime = 1000;
                animTime = 0;
                screenX -= 10;
                screenY -= 59;
            }
        } else if (athlete.phase < 5) {
            anim = Game.vaultSwingAnim;
            frameTime = 90;
            // Swing frame from height: height >> 9, and below 220 mirrored above it with 1.5 times
            // the slope, so 200 gives 250.
            animTime = athlete.height >> 9;
            if (animTime < 220) {
                animTime = 220 - (animTime - 220) * 3 / 2;
            }
        } else if (athlete.phase == 5) {
            anim = Game.vaultPushAnim;
            frameTime = 100;
            if (athlete.pushed) {
                animTime = athlete.phaseTime;
            } else {
                anim = Game.foulFlightAnim;
                frameTime = 120;
                animTime = athlete.phaseTime;
            }
        } else if (athlete.phase == 6) {
            // The drop animation runs over distance fallen, each frame a sixth of the drop height,
            // so it ends at the ground.
            if (athlete.position > 0) {
                anim = Game.vaultDropAnim;
                frameTime = (athlete.dropHeight >> 8) / 6;
                animTime = athlete.dropHeight - athlete.height >> 8;
            } else {
                anim = Game.landFallAnim;
                frameTime = 120;
                animTime = athlete.phaseTime;
            }
        } else if (athlete.phase == 7) {
            animTime = athlete.phaseTime;
            frameTime = 120;
            if (animTime < 600) {
                anim = Game.vaultLandAnim;
            } else {
                // After 600 of landing a pose is chosen as in the long jump.
                int result = getResult(index, attempt);
                if (state >= 15 && Game.entrantCount > 1) {
                    pose = poseForPlace(athlete.finishRank, result);
                } else {
                    pose = poseForScore(result);
                }
            }
        }
        if (pose < 0) {
            Game.drawAthleteMode(0, Game.athletes[index].skin, Game.athletes[index].outfit, anim, animTime, frameTime, screenX, screenY, mode);
        } else {
            Game.drawAthletePose(0, Game.athletes[index].skin, Game.athletes[index].outfit, animTime, screenX, screenY);
        }
        Game.setClip(0, 0, 176, 204);
        if (athlete.phase >= 2) {
            drawPole(athlete);
        }
        // On the mat within 22 pixels of its ends and at most 76800 high, a dent sprite marks the
        // landing; 62 replaces 61 after 600 of phase 7.
        if (bodyX >= 200) {
            projectPoint(200, 250, -256);
            int matLeft = screenX + 6 + 16;
            projectPoint(1800, 250, -256);
            int matRight = screenX - 6 - 16;
            projectPoint(bodyX, 250, athlete.laneZ);
            if (athlete.height <= 76800 && screenX >= matLeft && screenX <= matRight) {
                if (athlete.phase == 7 && athlete.phaseTime > 600) {
                    Game.drawSprite(62, screenX - 7, screenY, 3, 0);
                    return;
                }
                Game.drawSprite(61, screenX - (athlete.phase == 7 ? 7 : 0), screenY, 3, 0);
            }
        }
    }

    /**
     * Draws the pole from a given screen point at a given table angle while the active vaulter has
     * not yet reached the plant phase.
     */
    public static void drawAimedPole(int x, int y, int angle) {
        if (Game.activeVaulter.phase < 2) {
            drawPoleAt(Game.activeVaulter, true, x, y, angle);
        }
    }

    private static void drawPole(AthleteState athlete) {
        drawPoleAt(athlete, false, 0, 0, 0);
    }

    private static void drawPoleAt(AthleteState athlete, boolean aimed, int x, int y, int angle) {
        projectPoint(athlete.pivotX >> 8, athlete.pivotY >> 8, athlete.laneZ);
        int startX = screenX;
        int startY = screenY;
        int markX = startX;
        int markY = startY;
        projectPoint(athlete.tipX >> 8, athlete.tipY >> 8, athlete.laneZ);
        int endX = screenX;
        int endY = screenY;
        // Aimed, the pole is 130 pixels long from (x, y) along the table angle; the second
        // component reads the table 128 entries on, wrapped with 0x1ff.
        if (aimed) {
            startX = x;
            startY = y;
            endX = startX + (Game.sineTable[angle] * 130 >> 14);
            endY = startY - (Game.sineTable[128 + angle & 0x1ff] * 130 >> 14);
        }
        Game.graphics.setColor(0xffffff);
        // Ends are kept in 10-bit fixed point; 16 steps give 17 points.
        int fromX = startX << 10;
        int fromY = startY << 10;
        int toX = endX << 10;
        int toY = endY << 10;
        int spanX = toX - fromX;
        int spanY = toY - fromY;
        // Before the plant the pole counts as its full 130 pixels; after it, a shorter projection
        // bows sideways by (130 - length) / 2 pixels, shaped by table entries 0 to 256 across the
        // segments.
        int length = athlete.phase < 3 ? 130 : approxDistance(spanX, spanY) >> 10;
        if (length > 0) {
            int dirX = spanX / length;
            int dirY = spanY / length;
            int bend = 130 - length >> 1;
            if (bend < 0) {
                bend = 0;
            }
            int stepX = (toX - fromX) / 16;
            int stepY = (toY - fromY) / 16;
            int prevX = fromX >> 10;
            int prevY = fromY >> 10;
            int stripe = 0;
            for (int segment = 0; segment <= 16; segment++) {
                int angleIndex = 256 * segment / 16;
                int offset = bend * Game.sineTable[angleIndex] >> 14;
                int pointX = fromX + offset * dirY >> 10;
                int pointY = fromY - offset * dirX >> 10;
                // Segments alternate two greens; the last two are brown.
                if (segment < 15) {
                    if ((stripe ^= 1) != 0) {
                        drawThickLine(prevX, prevY, pointX, pointY, 1, 0x7ac500, 0x005700);
                    } else {
                        drawThickLine(prevX, prevY, pointX, pointY, 1, 0x5c9500, 0x004700);
                    }
                } else {
                    drawThickLine(prevX, prevY, pointX, pointY, 1, 0x624949, 0x463940);
                }
                // The grip marker goes on segment poleMarker >> 10.
                if (segment == poleMarker >> 10) {
                    markX = pointX;
                    markY = pointY;
                }
                prevX = pointX;
                prevY = pointY;
                fromX += stepX;
                fromY += stepY;
            }
        }
        // During play the marker animates with Game.clock from the plant until the release.
        if ((state == 11 || state == 3) && athlete.phase >= 2 && athlete.phase < 5) {
            Game.drawSprite(41, markX, markY, 3, Game.clock >> 7 & 3);
        }
    }

    /**
     * vaulterVisible is cleared before the pit; drawVaulter sets it again.
     */
    private static void drawVaultTrack() {
        drawVaultGround();
        Game.vaulterVisible = false;
        drawVaultPit();
    }

    private static void drawVaultGround() {
        int stop = 0;
        Game.gradientStops[stop++] = 0;
        Game.gradientStops[stop++] = 0;
        projectPoint(cameraX, 0, -8960);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0xb2eaff;
        }
        projectPoint(cameraX, 0, -1536);
        if (screenYFixed > 0) {
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0x7baa52;
        }
        // Between z -1536 and -768, stripes 32 deep every 200 in a colour chosen by gameType.
        for (int z = -1536; z < -768; z += 200) {
            projectPoint(cameraX, 0, z);
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = Game.groundColor;
            projectPoint(cameraX, 0, z + 32);
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = Game.gameType == 0 ? 0xd2997c : 0x8daacd;
        }
        projectPoint(cameraX, 0, -768);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.groundColor;
        // The runway band from -743 to -544 carries thin black lines every 50, each a quarter
        // pixel (16384 in 16.16) tall.
        for (int z = -743; z < -544; z += 50) {
            projectPoint(cameraX, 0, z);
            Game.gradientStops[stop++] = screenYFixed;
            Game.gradientStops[stop++] = 0x484848;
            Game.gradientStops[stop++] = screenYFixed + 16384;
            Game.gradientStops[stop++] = 0;
        }
        projectPoint(cameraX, 0, -544);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0x484848;
        projectPoint(cameraX, 0, -512);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        projectPoint(cameraX, 0, -256);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.groundColor;
        projectPoint(cameraX, 0, 256);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.laneColor;
        projectPoint(cameraX, 0, 512);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = Game.groundColor;
        projectPoint(cameraX, 0, 544);
        Game.gradientStops[stop++] = screenYFixed;
        Game.gradientStops[stop++] = 0xffffff;
        // White kerb at 544, a one-pixel black line, then green to the bottom.
        Game.gradientStops[stop++] = screenYFixed + 65536;
        Game.gradientStops[stop++] = 0;
        Game.gradientStops[stop++] = 13369344;
        Game.gradientStops[stop++] = 0x30a030;
        Game.gradientCount = stop >> 1;
        Game.drawGradient();
        projectPoint(cameraX, 0, -1792);
    }

    private static void drawVaultPit() {
        Game.graphics.setColor(0xffffff);
        projectPoint(-5120, 0, 0);
        int lineX = screenX;
        int lineY = screenY;
        projectPoint(-5180, 0, -60);
        for (int i = 0; i < 4; i++) {
            Game.graphics.drawLine(lineX + i, lineY, screenX + i, screenY);
        }
        projectPoint(-5180, 0, 60);
        for (int i = 0; i < 4; i++) {
            Game.graphics.drawLine(lineX + i, lineY, screenX + i, screenY);
        }
        // Box from x -280 to -20 across z ±64 in dark grey; stop board from -20 to 20 across z
        // ±256 in white.
        projectPoint(-280, 0, -64);
        int boxBackLeftX = screenX;
        int boxBackY = screenY;
        projectPoint(-20, 0, -64);
        int boxBackRightX = screenX;
        projectPoint(-20, 0, 64);
        int boxFrontRightX = screenX;
        projectPoint(-280, 0, 64);
        int boxFrontLeftX = screenX;
        int boxFrontY = screenY;
        Game.graphics.setColor(0x484848);
        fillQuad(boxBackLeftX, boxBackY, boxBackRightX - boxBackLeftX, boxFrontLeftX, boxFrontY, boxFrontRightX - boxFrontLeftX);
        projectPoint(-20, 0, -256);
        int stopBackLeftX = screenX;
        int stopBackY = screenY;
        projectPoint(20, 0, -256);
        int stopBackRightX = screenX;
        projectPoint(20, 0, 256);
        int stopFrontRightX = screenX;
        projectPoint(-20, 0, 256);
        int stopFrontLeftX = screenX;
        int stopFrontY = screenY;
        Game.graphics.setColor(0xffffff);
        fillQuad(stopBackLeftX, stopBackY, stopBackRightX - stopBackLeftX, stopFrontLeftX, stopFrontY, stopFrontRightX - stopFrontLeftX);
        // Distance strips as in the long jump, spread over 5120 before the box.
        Game.drawGroundStrip(-5136, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-5104, -340, 1675, 84, 0xfffd36);
        Game.drawGroundStrip(-3429, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-3397, -340, 1675, 84, 0xf19d05);
        Game.drawGroundStrip(-1722, -340, 32, 84, 0xffffff);
        Game.drawGroundStrip(-1690, -340, 1674, 84, 0xd02730);
        Game.drawGroundStrip(-5136, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-5104, 256, 1675, 84, 0xfffd36);
        Game.drawGroundStrip(-3429, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-3397, 256, 1675, 84, 0xf19d05);
        Game.drawGroundStrip(-1722, 256, 32, 84, 0xffffff);
        Game.drawGroundStrip(-1690, 256, 1674, 84, 0xd02730);
        // Runway edges run from -30720 to 0 on both sides.
        Game.drawGroundStrip(-30720, -256, 30720, 45, 0xffffff);
        Game.drawGroundStrip(-30720, 211, 30720, 45, 0xffffff);
        projectPoint(0, 0, -320);
        Game.drawSprite(58, screenX, screenY, 33, 0);
        projectPoint(0, 0, 320);
        Game.drawSprite(57, screenX, screenY, 33, 0);
    }

    // Draws a line of the given width with a lit side and a shaded side.
    private static void drawThickLine(int x1, int y1, int x2, int y2, int width, int color, int shadeColor) {
        int dy = y2 - y1;
        int dx = x1 - x2;
        int absDy = Game.abs(dy);
        int absDx = Game.abs(dx);
        int signY = dy < 0 ? -1 : 1;
        int signX = dx < 0 ? -1 : 1;
        int stepX;
        int stepY;
        int diagonalX;
        int diagonalY;
        int minor;
        int major;
        // Parallel copies step outward along the minor axis; the lit copy goes to one side and the
        // shaded copy to the other, and the colours swap when the line runs leftward so the same
        // side stays lit.
        if (absDy > absDx) {
            stepX = signY;
            stepY = 0;
            diagonalX = signY;
            diagonalY = signX;
            minor = absDx;
            major = absDy;
        } else {
            stepX = 0;
            stepY = signX;
            diagonalX = signY;
            diagonalY = signX;
            minor = absDy;
            major = absDx;
        }
        int offsetX = 0;
        int offsetY = 0;
        int lineDx = x2 - x1;
        int lineDy = y2 - y1;
        // Each outward step costs the approximate step length against width * major / 2 + 1, so
        // the spread reaches about half the width on each side; the last shaded copy is then drawn
        // black as an outline and the centre redrawn.
        int length = approxDistance(major, minor);
        if (length < 1) {
            length = 1;
        }
        int remaining = width * major >> 1;
        int error = major >> 1;
        if (x1 > x2) {
            int swap = shadeColor;
            shadeColor = color;
            color = swap;
        }
        int endX = lineDx + x1;
        int endY = lineDy + y1;
        remaining++;
        while (true) {
            if ((error -= minor) < 0) {
                error += major;
                offsetX += diagonalX;
                Game.graphics.setColor(color);
                Game.graphics.drawLine(x1 + offsetX, y1 + offsetY, endX + offsetX, endY + offsetY);
                Game.graphics.setColor(shadeColor);
                Game.graphics.drawLine(x1 - offsetX, y1 - offsetY, endX - offsetX, endY - offsetY);
                offsetY += diagonalY;
            } else {
                offsetX += stepX;
                offsetY += stepY;
            }
            if ((remaining -= length) < 0) {
                Game.graphics.setColor(0);
                Game.graphics.drawLine(x1 - offsetX, y1 - offsetY, endX - offsetX, endY - offsetY);
                Game.graphics.setColor(color);
                Game.graphics.drawLine(x1, y1, endX, endY);
                return;
            }
            Game.graphics.setColor(color);
            Game.graphics.drawLine(x1 + offsetX, y1 + offsetY, endX + offsetX, endY + offsetY);
            Game.graphics.setColor(shadeColor);
            Game.graphics.drawLine(x1 - offsetX, y1 - offsetY, endX - offsetX, endY - offsetY);
        }
    }

    /**
     * A quad with horizontal back and front edges, each given as x, y and width, split into two
     * triangles.
     */
    private static void fillQuad(int backX, int backY, int backWidth, int frontX, int frontY, int frontWidth) {
        Game.fillTriangle(backX, backY, backX + backWidth, backY, frontX + frontWidth, frontY);
        Game.fillTriangle(backX, backY, frontX + frontWidth, frontY, frontX, frontY);
    }

    /**
     * A quad with vertical edges, each given as x, top y and height, split into two triangles.
     */
    private static void fillSideQuad(int backX, int backY, int backHeight, int frontX, int frontY, int frontHeight) {
        Game.fillTriangle(backX, backY, frontX, frontY, frontX, frontY + frontHeight);
        Game.fillTriangle(backX, backY, frontX, frontY + frontHeight, backX, backY + backHeight);
    }
}
