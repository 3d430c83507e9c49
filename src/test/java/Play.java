import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once a JVM, and plays it by keys: the
 * game loop is paused and each step is one tick of GameCanvas, with the keys pressed before it.
 */
final class Play {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void start() throws Exception {
        if (MainMidlet.canvas == null) {
            // The host starts only once per JVM. Later tests reuse its canvas.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
            // The host shows the canvas on its own thread; the loop runs once it has.
            for (int i = 0; i < 200 && Game.clock == 0; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
        }
        // The loop is paused so that only the test's steps tick. The sleep lets a tick already
        // running finish.
        GameCanvas.paused = true;
        Thread.sleep(100);
    }

    static void press(int keyCode) {
        // The key goes through the canvas queue and is handed over in the next step, on this
        // thread.
        MainMidlet.canvas.keyPressed(keyCode);
        GameCanvas.step();
    }

    static void release(int keyCode) {
        MainMidlet.canvas.keyReleased(keyCode);
        GameCanvas.step();
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.step();
        }
    }

    /**
     * Back to the main menu, with the cursor on its first row.
     */
    static void menu() {
        if (Game.screen != Game.MENU) {
            // Any screen other than the menu is left with the right soft key first.
            press(RIGHT_SOFT);
        }
        Game.showMainMenu();
    }

    // Moves the main menu's cursor to a row and selects it.
    static void choose(int row) {
        // The row must be reachable by moving down, or this never ends.
        while (Game.menuSelection != row) {
            press(DOWN);
        }
        press(Canvas.KEY_NUM5);
    }

    // Main menu row of an item: 1 single event, 2 championship, 3 challenge, 4 players; row 0 is
    // Continue only while an event is saved.
    static int row(int item) {
        return Game.readRecord("e") != null ? item : item - 1;
    }

    static void singleEvent(int event) {
        menu();
        choose(row(1));
        choose(event);
    }

    /**
     * Runs the current sprinter or hurdler with the keys the prompt asks for, a press every gap + 1
     * ticks, until the run ends. Presses closer than five ticks build rhythm, which tires a player.
     */
    static void run(AthleteState athlete, boolean lean, int gap) {
        while (GameScreen.state == 11 && !GameScreen.closing) {
            if (athlete.inputMode == 1) {
                press(athlete.expectedKey == 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
            } else if (athlete.sequenceIndex < 3) {
                press(athlete.keySequence[athlete.sequenceIndex] == 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
            }
            // The best lean comes 409600 before the finish line.
            if (lean && athlete.leanPos < 0 && athlete.position >= (athlete.inputMode == 1 ? 6553600 : 7864320) - 409600) {
                press(Canvas.KEY_NUM5);
            }
            // The press's own tick plus gap ticks makes one press every gap + 1 ticks.
            ticks(gap);
        }
    }

    // Presses the run keys the prompt asks for, every five ticks, while the phase is below end.
    static void runUp(AthleteState athlete, int end) {
        while (athlete.phase < end) {
            press(athlete.expectedKey == 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
            // One press and four ticks space presses five ticks apart, just outside the rhythm
            // that tires the runner.
            ticks(4);
        }
    }

    // A long jump taken off just before the board, with the second press at the top of the climb.
    static void jump() {
        AthleteState jumper = GameScreen.longJumper;
        runUp(jumper, 3);
        while (jumper.position + 2 * jumper.speed < 0) {
            ticks(1);
        }
        press(Canvas.KEY_NUM5);
        while (jumper.verticalSpeed - 650 > 0) {
            ticks(1);
        }
        press(Canvas.KEY_NUM5);
    }

    // A vault planted as the tip reaches the box and let go once the pole has straightened.
    static void vault() {
        AthleteState vaulter = GameScreen.vaulter;
        runUp(vaulter, 2);
        while (vaulter.tipX + vaulter.tipVelX < 0) {
            ticks(1);
        }
        press(Canvas.KEY_NUM5);
        while (vaulter.phase < 4 || vaulter.phase == 4 && vaulter.poleSpan < 4800) {
            ticks(1);
        }
        release(Canvas.KEY_NUM5);
    }

    /**
     * Plays the current event with good attempts until the screen is in the given state or the
     * event is left.
     */
    static void playTo(int state) {
        // At most 1000 steps, so a state that is never reached ends the loop rather than hanging.
        for (int i = 0; i < 1000 && Game.screen == Game.EVENT && GameScreen.state != state; i++) {
            if (GameScreen.state == 11) {
                if (Game.eventIndex == 1) {
                    jump();
                } else if (Game.eventIndex == 3) {
                    vault();
                } else {
                    // The same 157-tick wait past ready and set as in the event tests.
                    ticks(5000 / 32 + 1);
                    run(Game.eventIndex == 0 ? GameScreen.sprinters[GameScreen.currentAthlete] : GameScreen.hurdlers[GameScreen.currentAthlete], true, 4);
                }
                // The attempt is ticked out until the screen leaves the race state.
                while (GameScreen.state == 11) {
                    ticks(1);
                }
            } else if (GameScreen.closing) {
                ticks(1);
            } else {
                press(Canvas.KEY_NUM5);
            }
        }
    }

    // Fire until the screen is in the given state.
    static void next(int state) {
        // At most 400 steps. While the closing screen runs, keys are not pressed but ticked out.
        for (int i = 0; i < 400 && GameScreen.state != state && Game.screen == Game.EVENT; i++) {
            if (GameScreen.closing) {
                ticks(1);
            } else {
                press(Canvas.KEY_NUM5);
            }
        }
    }
}
