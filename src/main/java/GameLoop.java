/*
 * Runs the game as a state machine on its own thread, one tick about every 60 ms. Each tick, run
 * first lets handleInput react to the key held in Selection, then advances the current state's
 * animation or logic and repaints the canvas. The static field state picks what each tick does,
 * while targetState, returnState, direction and frame carry one screen's transition into the next.
 * State 22 makes the first tick call initGame, which reads 49 level strings and restores progress
 * from a record store that saveRecords writes in the same field order. loadLevel unpacks one level
 * string into shared fields, setupBoard builds the board from them, and the play-state input code
 * links pieces, clears matched pieces and checks the level's win rule.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so the single running loop, the canvas and the track classes all
 * share one copy of the game state; only inputPending belongs to the instance.
 */
public final class GameLoop implements Runnable {
    /**
     * Slots 0–3 are the board pieces of a 2×2 grid that setupBoard places; slot 4 is the spawn
     * track, which linkPieces hands to the dispenser together with piece 0.
     */
    public static Track [] pieces = new Track [5];
    public static  MergeTrack mergeTrack;
    private static Rotobotix midlet; //the main structure of the game
    /**
     * Item count of the most recent clearing merge, frozen once it reaches 8 because later merges
     * only overwrite it while it is below 8; the flags-34 rule can push it to 9. setupBoard resets
     * it to 0.
     */
    private static int mergeCount;
    /**
     * -1 means no link. 0–3 are the piece-pair links, 4 is the spawn link, and 5 and 6 are
     * merge track links.
     */
    public static int selected = -1;
    /**
     * Shared selector for both run and handleInput; input code may change it mid-tick, and run
     * then acts on the new value in the same tick.
     */
    public static int state;
    public static int score;
    public static long startTime;//when the current puzzle started
    /**
     * Edge detector for keys: true once no key is held, and cleared by a handler after it acts, so
     * most presses act once.
     */
    private  boolean inputPending;
    public static GameCanvas display;//a reference to the display
    private static Random random;
    private  static boolean stopped = false; //true if the thread should stop after the current iteration
    /**
     * One char array per level, filled by initGame; 49 entries match the 7 chapters of 7 levels
     * that the index formula in state 5 addresses.
     */
    private static char [][] levelData = new char[49][];   //the level data
    /**
     * Digits of the current level that randomDigit picks from to fill the dispenser queue.
     */
    private static char [] spawnDigits;
    public static char[] requirements; // indices of the solved entries a level needs
    public static char [] notes;
    /**
     * Index into solved that completing the current level sets; loadLevel reads it as a single
     * digit.
     */
    public static int unlockIndex;
    /**
     * Puzzle rule code of the current level: bits below 20 (1 dispenser, 2 merge track, 4 and 16
     * win modes) and whole values from 20 up, all read in handleInput and setupBoard.
     */
    public static int flags;
    /**
     * Level currently shown or played, in 0..48; state 5 and state 13 derive it from the chapter
     * and level menu selections.
     */
    public static int levelIndex;
    /**
     * Screen to go back to when a notice or scroll ends; state 3 sets it to each transition's
     * target.
     */
    public static int returnState;
    /**
     * Screen that a state-3 slide lands on once its frame count runs past ±128.
     */
    public static int targetState;
    /**
     * Per-state tick counter; each state uses and resets it in its own way, and the boot state
     * uses -1 to mean initGame has not run yet.
     */
    public static int frame;
    /**
     * Index 0 is the first menu, 1 the settings menu, 2 the in-play menu, 3 the chapter picker, 4
     * the level picker and 5 the reset confirmation; menus 3 and 4 use only their selected index.
     */
    public static StringList [] menus = new StringList[6];
    /**
     * Step sign for slides (state 3) and scrolls (state 5): 1 moves forward, -1 backward.
     */
    public static int direction;
    /**
     * Number of levels whose progress bit 0 is set; updateProgress recounts it, and reaching 49
     * unlocks the movie in state 4.
     */
    public static int completedCount;
    /**
     * Indexed by unlockIndex and by the requirement digits of level strings, so the nine entries
     * cover digits '0' to '8'.
     */
    public static boolean [] solved = new boolean [9];
    /**
     * Bit 0 marks a level completed, bit 1 that its requirements are met; state 9 only starts a
     * level whose bit 1 is set.
     */
    public static byte [] progress = new byte [49 ];
    /**
     * -1 means no value stored; initGame and the reset confirmation fill every entry with -1, and
     * state 3 shows notices 18 and 19 while records[0] is still negative.
     */
    public static int [] records = new int [49];
    public static boolean tooltipsOn = true;
    public static boolean movieUnlocked = false;
    public static boolean soundOn = true;

    /**
     * State 22 with frame -1 makes the first tick of run call initGame, and that tick's frame++
     * moves the boot state into its image-loading phase.
     */
    public GameLoop( Rotobotix midlet, GameCanvas display){
        state = 22;
        frame = -1;
        // Assigns the static field through the instance, so a second GameLoop would replace the
        // midlet and display for every instance.
        this.midlet = midlet;
        this.display = display;
        random = new Random();
    }

    private  void initGame(){
        try{
            InputStream is = this.getClass().getResourceAsStream("d.dat");
            DataInputStream stream = new DataInputStream(is);
            // Exactly 49 strings are read; a shorter file throws inside the loop and the catch
            // only prints the error, leaving the remaining levelData entries null.
            for( int i = 0; i < 49; i++ ) {
                levelData[i] = stream.readUTF().toCharArray();
            }
            stream.close();
        } catch(Exception ex){
            System.out.println( ex.toString());
        }
        SoundManager.loadSounds();
        String [][] menuNames = {
        { "start", "MENU", "EXIT" },
        { " ", "back", "about", "sound off", "reset game", " " },
        { " ", "back to game", "restart", "give up", "sound off", "tooltips off", "exit"  },
        { "are you sureJ","this will erase","all completed","levelsJ timesj", "no", "yes" },
        };
        // Menus 0–2 take the first three name rows, menus 3 and 4 start as empty lists, and menu 5
        // reuses the fourth row so its entries 4 and 5 are the answers below the message lines.
        for( int i = 3; --i >= 0; )
            menus[i] = new StringList(menuNames[i]);
        for( int i = 3; i < 5; i++)
            menus[i] = new StringList();
        menus[5] = new StringList( menuNames[3]);
        RecordStore store = null;
        // Defaults are set before reading, so a missing or unreadable store starts a fresh game
        // with no solved entries, no progress and every record at -1.
        for( int i = solved.length; --i >= 0; ) {
            solved[i] = false;
        }
        for( int i = 49; --i >= 0; ) {
            progress[i] = 0;
            records[i] = -1;
        }
        try {
            // Opening with create set to false makes a first run throw here, and the catch below
            // then creates the store through saveRecords.
            store =  RecordStore.openRecordStore("rotobotix_data", false);

            // The buffer is sized to record 1 before the read, so getRecord fills it exactly and
            // the DataInputStream reads from that byte array.
            byte [] buffer = new byte [store.getRecordSize(1)];
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            store.getRecord(1, buffer, 0);
            // The read order must match saveRecords field for field: 49 ints from index 48 down, 9
            // solved flags, 49 progress bytes, then sound, tooltips and movie flags, 196 + 9 + 49
            // + 3 = 257 bytes in all.
            for( int i = 49; --i >= 0; ) {
                records[i] = dis.readInt();
            }
            for( int i = solved.length; --i >= 0; ) {
                solved[i] = dis.readBoolean();
            }
            for( int i = 49; --i >= 0; ) {
                progress[i] = dis.readByte();
            }
            soundOn = dis.readBoolean();
            tooltipsOn = dis.readBoolean();
            movieUnlocked = dis.readBoolean();
            dis.close();
            bais.close();
            store.closeRecordStore();
        } catch( Exception ex ) {
            // Playing sound 4 and entering state 21 shows the notice; run keeps loading images
            // under state 21 while the boot phase finishes.
            if( !saveRecords()) {
                playSound( 4 );
                GameLoop.state = 21;
            }
            try{
                // Closing has its own try because the store may never have been opened when the
                // outer read failed, and any error from this close is dropped.
                store.closeRecordStore();
            } catch( Exception ex2 ) {
            }
        }
        // The menu names assume sound and tooltips are on, so only the off case needs its labels
        // switched after restoring the settings.
        if( !soundOn ) {
            menus[1].items[3] = "sound on";
            menus[2].items[4] = "sound on";
        }
        if( !tooltipsOn ) {
            menus[2].items[5] = "tooltips on";
        }
        // Recomputes the playable bits from the restored solved flags; as a side effect it leaves
        // level 0's fields loaded.
        updateProgress();
    }

    /**
     * Serializes progress and settings into one record and returns true, or prints the error and
     * returns false if opening or writing the store fails.
     */
    public boolean saveRecords(){
        try{
            RecordStore store =  RecordStore.openRecordStore("rotobotix_data", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for( int i = 49; --i >= 0; ){
                dos.writeInt(records[i]);
            }
            for( int i = solved.length; --i >= 0; ){
                dos.writeBoolean(solved[i]);
            }
            for( int i = 49; --i >= 0; ){
                dos.writeByte(progress[i]);
            }
            dos.writeBoolean(soundOn);
            dos.writeBoolean(tooltipsOn);
            dos.writeBoolean(movieUnlocked);
            byte [] buffer = baos.toByteArray();
            // The first addRecord in an empty store receives record ID 1 under RecordStore's
            // numbering, which is the ID that setRecord here and getRecord in initGame use later.
            if( store.getNumRecords() == 0 ){
                store.addRecord(buffer, 0, buffer.length );
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
            return true;
        } catch( Exception ex ){
            System.out.print("Error writing record store:" + ex.toString());
            return false;
        }
    }

    /**
     * Recomputes progress bit 1 and completedCount for all 49 levels from the solved flags;
     * initGame, state 8 and the reset confirmation call it.
     */
    private void updateProgress(){
        //called every time the progress changes
        completedCount = 0;
        for( int i = 49; --i >= 0; ) {
                // loadLevel overwrites the shared level fields each pass, so after the loop they
                // hold level 0's data, and state 8 reloads levelIndex afterwards for that reason.
                loadLevel(i);
                if( requirements.length != 0) {
                    boolean requirementsMet = true;
                    for( int j = requirements.length; --j >= 0; ){
                        // Each requirement char minus '0' indexes solved; for requirements "04",
                        // both solved[0] and solved[4] must be true for the level to become
                        // playable.
                        if( !solved [ requirements[j] - '0' ] ) {
                            requirementsMet = false;
                        }
                    }
                    if( requirementsMet ) {
                        progress[i] |= 2;
                    } else {
                        // The modulo drops bit 1 but keeps bit 0, so a completed level whose
                        // requirement was reset keeps its completion: 3 becomes 1 and 2 becomes 0.
                        progress[i] %= 2;
                    }
                } else {
                    // A level with no requirement digits is always playable.
                    progress[i] |= 2;
                }
                // Bit 0 set gives an odd value, and only 1 and 3 are produced by this code, so the
                // test counts completed levels.
                if( progress[i] % 2 == 1 ) {
                    completedCount++;
                }
            }

            // The movie entry in the settings menu is restored here at boot and after each
            // progress change while the flag stays set.
            if( movieUnlocked) {
                menus[1].items[5] = "view movie";
            }
    }

    /**
     * Level strings are fixed-layout. Chars 0–3 hold the starting positions of pieces 0–3, chars
     * 4–35 the eight item slots of each piece, and from offset 36 come ';'-terminated fields:
     * spawn digits, requirement digits, unlock index and notes, then the flags as a decimal
     * number. For example, a tail of "123;04;5;ab;25" gives spawnDigits "123", requirements "04",
     * unlockIndex 5, notes "ab" and flags 25. Each of the four fields must end with ';', because
     * indexOf returns -1 otherwise and the array length would be negative.
     */
    private void loadLevel( int level ){
            //load the level data; the fields after offset 36 are separated by ';'
            String levelText = new String( levelData[level] );
            // The first ';'-terminated field begins right after the four position chars and the
            // thirty-two slot chars.
            int start = 36;
            int end = indexOf( levelData[level], start, ';');
            // The field length is the distance to the next ';', so an empty field between two
            // separators gives a zero-length array.
            spawnDigits = new char [ end - start ];
            System.arraycopy(levelData[level],start,spawnDigits,0, end - start );

            start = end + 1;
            end = indexOf( levelData[level], start, ';');
            requirements = new char [ end - start ];
            System.arraycopy(levelData[level],start,requirements,0, end - start );

            start = end + 1;
            end = indexOf( levelData[level], start, ';');
            // Only the first char of the unlock field is read; '5' gives 5, and a char below '0'
            // gives a negative index that state 8 skips. The end position found just before it is
            // what locates the notes field.
            unlockIndex = levelData[level][start] - '0';

            start = end + 1;
            end = indexOf( levelData[level], start, ';');
            notes = new char [ end - start ];
            System.arraycopy(levelData[level],start,notes,0, end - start );

            // Everything after the fourth ';' up to the end of the string is parsed as the flags;
            // a non-digit there makes parseInt throw.
            flags = Integer.parseInt( levelText.substring(end + 1, levelData[level].length) );
    }

    /**
     * Linear scan from index onward; returns the first position holding element, or -1 when none
     * does.
     */
    private int indexOf( char [] array, int index, char element ){
        for( int i = index; i < array.length; i++){
            if( array[i] == element){
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the board for levelIndex from the fields loadLevel set, refills the dispenser queue
     * and resets merge state and score; state 9 and the restart entry of the in-play menu call it.
     */
    private void setupBoard() {
            //select which pieces get used with a specific puzzle
            pieces[4] = new Track(39, -6, 0);
            pieces[4].state = 1;
            pieces[4].lastPosition = 1;
            for( int i = 4; --i >= 0; ) {
                // For i = 0..3 the coordinates come out as (39,39), (84,39), (39,84) and (84,84),
                // and the third argument as -1, 1, 1, -1, so diagonal pieces share a sign.
                pieces[i] = new Track( i % 2 * 45 + 39, (i >> 1) * 45 + 39, 2 * ((( i + 1) >> 1) % 2 ) - 1 );
                // Chars 0–3 of the level string hold each piece's starting position as a digit,
                // which also becomes its initial target so nothing moves at first.
                pieces[i].lastPosition = levelData[levelIndex][i] - '0';
                pieces[i].targetPosition = pieces[i].lastPosition;
                pieces[i].itemCount = 0;
                for( int j = 8; --j >= 0; ) {
                    pieces[i].items[j] = null;
                    // Slot j of piece i is at char 4 + 8i + j; for piece 1 slot 3 that is char 15.
                    int value = levelData[levelIndex][4 + i * 8 + j] - '0' ;
                    // A char below '0' leaves the slot empty; a 9 still places an item but is not
                    // counted, so slots holding 1, 2 and 9 give an itemCount of 2.
                    if( value >= 0) {
                        pieces[i].items[j] =  new Item(value) ;
                        if( value != 9 ) {
                            pieces[i].itemCount++;
                        }
                    }
                }
                pieces[i].update();
            }

            // Ten dequeues clear the queue left by the previous board before it is refilled.
            for( int i = 10; --i >= 0; ) {
                Dispenser.dequeue();
            }
            // The same test guards the key-1 spawn link in handleInput, so the queue is filled
            // only in levels where that link is allowed.
            if( flags > 16  || (flags & 1)  == 1  ){
                for( int i = 10; --i >= 0; ) {
                    Dispenser.enqueue( randomDigit());
                }
            }
            // A fresh merge track in state 0 with no items, at x 39, y 128.
            mergeTrack = new MergeTrack( 39, 128, 0);
            mergeTrack.itemCount = 0;
            mergeTrack.state = 0;
            mergeCount = 0;
            // The score resets with every board, so score goals in the win check count only the
            // current attempt.
            score = 0;
            GameCanvas.needsRedraw = true;
    }

    /**
     * Each call starts a new thread on this instance, so it is meant to run once per game.
     */
    public  void start() {
            //start the loop thread
            new Thread(this).start();
    }

    /**
     * Every sound in the game goes through this check, so turning sound off silences them all.
     */
    public static void playSound( int sound ) {
        // play a sound if they are enabled
            if(soundOn) {
                SoundManager.playSound( sound );
            }
    }

    /**
     * Main loop: sleep, read input, then one step of the current state. Any exception thrown
     * during a tick is swallowed and the loop goes on with the next tick.
     */
    public void run() {
            // Cleared on entry, so stop followed by start runs the loop again.
            stopped = false;
            while( !stopped ) {
                try {
                    // Fixed 60 ms sleep, so at most about 16 ticks per second and each frame count
                    // below is a count of ticks.
                    Thread.sleep(60);
                    handleInput();
                    switch( state ) {
                        // frame cycles 0..79, so sound 7 plays once every 80 ticks, at least 4.8 s
                        // apart.
                        case 0:
                            if( frame == 0 ) {
                                playSound( 7 );
                            }
                            frame++;
                            if( frame >= 80 ) {
                                frame = 0;
                            }
                            display.repaint();
                            display.serviceRepaints();
                            break;
                        case 1:
                            if( frame == 0 ) {
                                playSound( 7 );
                            }
                            frame++;
                            if( frame >= 80 ) {
                                frame = 0;
                            }
                            display.repaint();
                            display.serviceRepaints();
                            break;
                        // State 11 runs the full play tick like state 2 and, in addition, counts
                        // down to the commit of target positions below.
                        case 11:
                        case 2:
                                for( int i = 4; --i >= 0; ){
                                    pieces[i].phase += pieces[i].spin;
                                    // Keeps phase in 0..79 for any spin within ±80. For
                                    // example, phase 2 plus spin -5 gives -3, which becomes
                                    // 77.
                                    pieces[i].phase = (80 + pieces[i].phase)%80;
                                }

                                // The held link's index drives continuous work: link 4 feeds the
                                // dispenser, 5 and 6 animate the merge track in and out.
                                switch( selected ){
                                    case 4:
                                        // While active the dispenser advances; on the tick it
                                        // stops, one random digit refills the queue, and when idle
                                        // a new spawn begins.
                                        if( Dispenser.active ) {
                                            Dispenser.advance();
                                            if( !Dispenser.active ) {
                                                Dispenser.enqueue(randomDigit());
                                            }
                                            GameCanvas.showBonusOne = true;
                                        } else
                                            Dispenser.spawn();
                                        break;
                                    case 5:
                                        mergeTrack.update();
                                        GameCanvas.showBonusTwo = true;
                                        break;
                                    case 6:
                                        mergeTrack.animateIncoming();
                                        GameCanvas.showBonusTwo = true;
                                        break;
                                }
                                for( int i = 4;  --i >= 0; ){
                                    pieces[i].update();
                                }
                                display.repaint();
                                display.serviceRepaints();
                                // frame runs 1, 2, 3, 4, so on the fourth tick every track
                                // including the spawn track takes its targetPosition as its
                                // lastPosition and play returns to state 2.
                                if( GameLoop.state == 11){
                                    frame++;
                                    if( frame > 3) {
                                        frame = 0;
                                        for( int i = 5; --i >= 0; ){
                                            pieces[i].lastPosition = pieces[i].targetPosition;
                                        }
                                        GameLoop.state = 2;
                                        GameCanvas.needsRedraw = true;
                                    }
                                }
                                break;
                        case 3:
                                // frame moves 8 per tick and must pass ±128, so a slide from 0
                                // lands after 17 ticks: 128 at tick 16 is not yet past the limit,
                                // 136 at tick 17 is.
                                frame +=  (direction << 3);
                                if( frame > 128 || frame < -128 ) {
                                    GameLoop.state = targetState;
                                    // returnState is set to the target before the notice checks
                                    // below, so dismissing notice 18 or 19 lands on the screen the
                                    // slide was heading for.
                                    returnState = targetState;
                                    frame = 0;
                                    if( targetState == 13 ) {
                                        GameCanvas.loadBackground("c2");
                                        if (menus[3].selected == 0 && records[0] < 0 ) {
                                            GameLoop.state = 18;
                                        }
                                    } else if( targetState == 9 ){
                                        if(menus[4].selected == 0){
                                            if(records[0] < 0 ) {
                                                GameLoop.state = 19;
                                            }
                                        } else {
                                            // Landing on the level picker with a level entry
                                            // selected starts frame at 64 instead of 0.
                                            frame = 64;
                                        }
                                    }
                                    // The puzzle timer starts only when a slide lands on play, not
                                    // on restart from the in-play menu.
                                    if (GameLoop.state == 2 ) {
                                        startTime = System.currentTimeMillis();
                                    }
                                }
                                GameCanvas.needsRedraw = true;
                                display.repaint();
                                display.serviceRepaints();
                                break;
                        // The level picker redraws on every tick by setting the flag before
                        // falling into the redraw-on-demand code.
                        case 9:
                            GameCanvas.needsRedraw = true;
                            // falls through to the redraw-on-demand states
                        case 4:
                        case 14:
                        case 16:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            // initGame can set the memory-full notice during boot: loading goes on
                            // under it until loadStateImages marks it finished with a frame of -1.
                            if( state == 21 && frame >= 0 ) {
                                GameCanvas.loadStateImages();
                                if( frame >= 0 ) {
                                    frame++;
                                }
                            }
                            if( GameCanvas.needsRedraw ) {
                                GameCanvas.needsRedraw = false;
                                display.repaint();
                                display.serviceRepaints();
                            }
                            break;
                        case 5:
                                // Scroll step: frame moves 2 per tick, and menuIndex picks the
                                // level menu when the scroll started on the level picker,
                                // otherwise the chapter menu.
                                frame += (direction << 1);
                                int menuIndex = 3;
                                if( returnState == 9 ) {
                                    menuIndex++;
                                }
                                // From 0, frame reaches ±12 after six ticks, and only then does
                                // the selection move by one and control return to the picker.
                                if( frame % 12 == 0 ){
                                    frame = 0;
                                    menus[menuIndex].selected += direction;
                                    // After scrolling onto a level entry, the picker is shown with
                                    // frame 64, the same value state 3 uses.
                                    if( menus[4].selected > 0 && returnState == 9) {
                                        frame = 64;
                                    }
                                    GameLoop.state = returnState;
                                    // Both pickers must be off their back entries; chapter 3,
                                    // level 5 gives levelIndex (3 - 1) * 7 + (5 - 1) = 18.
                                    if( menus[3].selected > 0 && menus[4].selected > 0 ){
                                        levelIndex = (menus[3].selected - 1)* 7 + (menus[4].selected - 1);
                                        loadLevel( levelIndex );
                                    }
                                }
                                GameCanvas.needsRedraw = true;
                                display.repaint();
                                display.serviceRepaints();
                                break;
                        case 7:
                                // Every piece's moveDrops runs on each tick because the loop does
                                // not stop at the first busy piece; the state ends only when none
                                // reports more to do.
                                boolean done = true;
                                for( int i = 4; --i >= 0; ){
                                    if( pieces[i].moveDrops()) {
                                        done = false;
                                    }
                                }
                                if( done ) {
                                    frame = 0;
                                    GameLoop.state = 8;
                                }
                                GameCanvas.needsRedraw = true;
                                display.repaint();
                                display.serviceRepaints();
                                break;
                        case 8:
                                // Waits four ticks before the completion screen, then records the
                                // result.
                                frame++;
                                if(frame > 3) {
                                    frame = 0;
                                    state = 4;
                                    // Setting bit 0 marks the level completed; a negative
                                    // unlockIndex leaves the solved flags alone.
                                    progress[levelIndex] |= 1;
                                    if( unlockIndex >= 0 ) {
                                        solved[unlockIndex] = true;
                                    }
                                    updateProgress();
                                    // updateProgress left level 0's fields loaded, so the current
                                    // level is loaded again before its screen uses them.
                                    loadLevel( levelIndex );
                                }
                                display.repaint();
                                display.serviceRepaints();
                                break;
                        case 15:
                                // Sound 8 plays at frames 0, 160 and 320, and the movie ends on
                                // the tick frame reaches 375, at least 22.5 s after it starts.
                                if( frame % 160 == 0 ) {
                                    playSound( 8 );
                                }
                                frame++;
                                if( frame > 374 ) {
                                    GameCanvas.loadBackground("t");
                                    GameCanvas.loadOverlay("r");
                                    frame = 0;
                                    // A movie that runs to its end always finishes on state 0 with
                                    // the title graphics loaded.
                                    returnState = 0;
                                    GameLoop.state = 0;
                                    GameCanvas.needsRedraw = true;
                                }
                                display.repaint();
                                display.serviceRepaints();
                                break;
                        // These states redraw on every tick without any state logic of their own.
                        case 10:
                        case 12:
                        case 13:
                        case 17:
                            display.repaint();
                            display.serviceRepaints();
                            break;
                        case 22:
                                // With frame -1 the canvas is drawn once before initGame runs;
                                // from then on each tick loads more state images and counts
                                // frames.
                                if( frame < 0 ){
                                    display.repaint();
                                    display.serviceRepaints();
                                    initGame();
                                } else {
                                    GameCanvas.loadStateImages();
                                    display.repaint();
                                    display.serviceRepaints();
                                }
                                frame++;
                                break;
                    }
                } catch( Exception ex ) {
                }
            }
    }
    /**
     * Polls the key state in Selection once per tick and changes state and menus according to the
     * current state; run calls it before each state step.
     */
    private void handleInput() {
            int previousSelected = selected;
                // inputPending is set only after Selection.keyCode returns to 0, and each handler
                // clears it after acting, so one press acts once. State 2 does not clear it, so
                // held links are refreshed every tick.
                if( Selection.keyCode == 0 ) {
                    inputPending = true;
                }

                if( inputPending ){
                    switch( state ) {
                        case 0:
                            if( Selection.keyCode != 0 ){
                                // The selected entry is marked by lowercase text and the rest are
                                // uppercase, so the old entry is raised to uppercase before the
                                // selection moves and the new one is lowered.
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toUpperCase();
                                menus[0].selected = 0;
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toLowerCase();
                                GameCanvas.loadMenuLabels( 0 );
                                state = 1;
                                returnState = 1;
                                GameCanvas.needsRedraw = true;
                                display.repaint();
                                display.serviceRepaints();
                                inputPending = false;
                            }
                            break;
                        case 1:
                        switch( Selection.gameAction ) {
                            case Canvas.UP:
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toUpperCase();
                                // Adding 2 modulo 3 steps up with wrap-around: 0 goes to 2, 2 to
                                // 1, 1 to 0.
                                menus[0].selected = (menus[0].selected + 2) % 3;
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toLowerCase();
                                GameCanvas.loadMenuLabels( 0 );
                                GameCanvas.needsRedraw = true;
                                inputPending = false;
                                break;
                            case Canvas.DOWN:
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toUpperCase();
                                menus[0].selected = (menus[0].selected + 1) % 3;
                                menus[0].items[menus[0].selected] = menus[0].items[menus[0].selected].toLowerCase();
                                GameCanvas.loadMenuLabels( 0 );
                                GameCanvas.needsRedraw = true;
                                inputPending = false;
                                break;
                        }
                            // Key code -6 is accepted wherever FIRE is, throughout the menus and
                            // play.
                            if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                    playSound( 4 );
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    switch( menus[0].selected ) {
                                        case 0:
                                            frame = 0;
                                            // The chapter picker always opens on its entry 0, and
                                            // the slide forward lands on state 13.
                                            menus[3].selected = 0;
                                            targetState = 13;
                                            direction = 1;
                                            GameLoop.state = 3;
                                            break;
                                        case 1:
                                            GameCanvas.loadMenuLabels(1);
                                            menus[1].selected = 1;
                                            state = 12;
                                            break;
                                        case 2:
                                            midlet.destroyApp( true );
                                            break;
                                    }
                            }
                            break;
                        case 2:
                                // Opening the in-play menu returns at once, so the links already
                                // removed are not rebuilt and no clear or win check runs on this
                                // tick.
                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                        menus[2].selected = 1;
                                        GameCanvas.loadMenuLabels(2);
                                        inputPending = false;
                                        state = 10;
                                        GameCanvas.needsRedraw = true;
                                        return;
                                }
                                // Links can't change while the dispenser is feeding or the merge
                                // track is in state 1 or 3.
                                if( Dispenser.active || mergeTrack.state == 1 || mergeTrack.state == 3 ) {
                                    break;
                                }
                                // Links are dropped every tick and rebuilt only while a link code
                                // is still in Selection.keyCode, so a link lasts only as long as the
                                // input is held.
                                if( selected > -1 ){
                                        unlinkAll();
                                    selected = -1;
                                }
                                // Keys 2, 6, 8 and 4 build links 0–3 between the pieces that
                                // setupBoard places top, right, bottom and left of the grid; each
                                // needs both pieces in state 0.
                                switch( Selection.keyCode ) {

                                    case Canvas.KEY_NUM1:
                                        // The spawn link uses the same flags test that made
                                        // setupBoard fill the dispenser queue.
                                        if(flags > 16  || (flags & 1)  == 1  ) {
                                            selected = 4;
                                            linkPieces( 0, 4 );
                                        }
                                        break;
                                    case Canvas.KEY_NUM2:
                                        if( pieces[0].state == 0 && pieces[1].state == 0 ) {
                                            selected = 0;
                                           linkPieces( 0, 1 );
                                        }
                                        break;
                                    case Canvas.KEY_NUM4:
                                        if( pieces[2].state == 0 && pieces[0].state == 0 ) {
                                            selected = 3;
                                            linkPieces( 2, 0 );
                                        }
                                        break;
                                    case Canvas.KEY_NUM7:
                                        // Key 7 feeds piece 2 into the merge track only when flags
                                        // bit 2 is set, the track is in state 0 and it holds fewer
                                        // than 2 items.
                                        if( (flags & 2) == 2 && mergeTrack.state == 0 && mergeTrack.itemCount < 2 ) {
                                            if( pieces[2].state == 0 ) {
                                                selected = 5;
                                                linkPieces( 2, 5 );
                                            }
                                        }
                                        break;
                                    case Canvas.KEY_NUM6:
                                        if( pieces[1].state == 0 && pieces[3].state == 0 ) {
                                            selected = 1;
                                            linkPieces( 1, 3 );
                                        }
                                        break;
                                    case Canvas.KEY_NUM9:
                                        // Key 9 links piece 3 to the merge track for taking items
                                        // back out, only when the track holds at least one item.
                                        if( (flags & 2) == 2 && mergeTrack.state == 0  && mergeTrack.itemCount > 0) {
                                            if( pieces[2].state == 0 ) {
                                                selected = 6;
                                                linkPieces( 3, 5 );
                                            }
                                        }
                                        break;
                                    case Canvas.KEY_NUM8:
                                        if( pieces[2].state == 0 && pieces[3].state == 0 ) {
                                            selected = 2;
                                            linkPieces( 2, 3 );
                                        }
                                        break;

                                }
                                    // pendingEvent gets the link index that was in force at the
                                    // start of the tick whenever it changes: releasing key 2 sets
                                    // it to 0, pressing key 2 from nothing sets it to -1.
                                    if( selected != previousSelected ) {
                                        GameCanvas.pendingEvent = previousSelected;
                                    }
                                // Clears and the win check run only on ticks with no link held.
                                if( selected == -1 ) {
                                            boolean won = true;
                                            for( int i = 4; --i >= 0; ){
                                                // A piece needs at least two counted items to clear;
                                                // a single item never does.
                                                if( pieces[i].itemCount > 1 ) {
                                                    boolean valid = true;
                                                    for( int j = 8; --j >= 0; ) {
                                                        if( pieces[i].items[j] != null ){
                                                            // Every item present must match the piece's position
                                                            // or be a 9; with lastPosition 2, items 2, 2 and 9
                                                            // clear, while 2 and 3 do not.
                                                            if( pieces[i].items[j].type != pieces[i].lastPosition && pieces[i].items[j].type != 9) {
                                                                valid = false;
                                                            }
                                                        }
                                                    }
                                                    if( valid ) {
                                                        // The flags choose where a cleared piece turns next;
                                                        // under flags 30 position 2 goes to 4 because 3 is
                                                        // skipped, and 5 wraps to 0; under flags 31 position
                                                        // 7 goes to 4.
                                                        switch( flags ){
                                                            case 8:
                                                            case 9:
                                                            case 12:
                                                                pieces[i].targetPosition = -1;
                                                                break;
                                                            case 24:
                                                            case 25:
                                                            case 26:
                                                                pieces[i].targetPosition = (pieces[i].lastPosition + 1 ) % 4;
                                                                break;
                                                            case 30:
                                                                pieces[i].targetPosition = (pieces[i].lastPosition + 1 ) % 6;
                                                                if( pieces[i].targetPosition == 3 ) {
                                                                     pieces[i].targetPosition++;
                                                                }
                                                                break;
                                                            case 31:
                                                                pieces[i].targetPosition = (pieces[i].lastPosition + 1 ) % 4 + 4;
                                                                break;
                                                            case 34:
                                                                if( pieces[i].lastPosition == 0 ) {
                                                                    // Under flags 34, clearing a full piece of 8 items
                                                                    // at position 0 sets mergeCount to 9, which is the
                                                                    // only way that level's win rule can be met.
                                                                    if( pieces[i].itemCount == 8 ){
                                                                        mergeCount = 9;
                                                                    }
                                                                }
                                                                pieces[i].targetPosition = (pieces[i].lastPosition + 1 ) % 8;
                                                                break;
                                                        }
                                                        // Each clear adds its item count to score while
                                                        // mergeCount is below 8, so a clear of 3 items adds
                                                        // 3, and flags 20 needs such clears to total at
                                                        // least 15.
                                                        if( mergeCount < 8 ) {
                                                            mergeCount =  pieces[ i ].itemCount;
                                                            score += mergeCount;
                                                        }
                                                        // Emptying the piece and setting state 2 keeps it
                                                        // out of new links, since links require state 0, and
                                                        // out of further clears.
                                                        pieces[i].itemCount = 0;
                                                        pieces[i].state = 2;
                                                        playSound( 5 );
                                                        GameCanvas.needsRedraw = true;
                                                    }
                                                }
                                            }
                                            // The level is won only when no piece is moving and
                                            // the merge track is empty. Beyond that, flags below 20 are
                                            // read as bits: 4 means no slot may hold any item, 16
                                            // means a merge of at least 8 items, and otherwise
                                            // every itemCount must be 0. Flags of 20 and above are
                                            // whole-value puzzle rules.
                                            won = true;
                                            for( int i = 4; --i >= 0; ){
                                                if( pieces[i].state != 0) {
                                                    won = false;
                                                }
                                                if( mergeTrack.itemCount > 0){
                                                    won = false;
                                                } else {
                                                   if( flags < 20 ){
                                                        if( (flags & 4) == 4 ){
                                                            for( int k = 8; --k >= 0;){
                                                                if( pieces[i].items[k] != null ){
                                                                    won = false;
                                                                }
                                                            }
                                                        } else if( (flags & 16)  == 16 )  {
                                                            if( mergeCount < 8 ) {
                                                                won = false;
                                                            }
                                                        } else if( pieces[ i ].itemCount > 0) {
                                                            won = false;
                                                        }
                                                    } else
                                                        switch( flags ) {
                                                            case 20:
                                                            case 23:
                                                                if( score < 15 ) won = false;
                                                                break;
                                                            case 21:
                                                            case 22:
                                                                if( score < 25 ) won = false;
                                                                break;
                                                            case 24:
                                                            case 31:
                                                                // Comparing each piece with every later one means
                                                                // the rule holds only when all four positions are
                                                                // equal.
                                                                for( int k = i + 1; k < 4; k++ ){
                                                                    if( pieces[i].lastPosition != pieces[k].lastPosition ) {
                                                                        won = false;
                                                                    }
                                                                }
                                                                break;
                                                            case 25:
                                                                if( pieces[i].lastPosition != 0 ) {
                                                                    won = false;
                                                                }
                                                                break;
                                                            case 26:
                                                            case 30:
                                                                // The same pairwise comparison means all four
                                                                // positions must differ.
                                                                for( int k = i + 1; k < 4; k++ ){
                                                                    if( pieces[i].lastPosition == pieces[k].lastPosition ) {
                                                                        won = false;
                                                                    }
                                                                }
                                                                break;
                                                            case 34:
                                                                if( mergeCount < 9 ){
                                                                    won = false;
                                                                }
                                                        }
                                                }
                                            }
                                            // A win starts the drop animation in state 7, which
                                            // leads through state 8 to the completion screen.
                                            if( won ) {
                                                state = 7;
                                            }
                                }
                                break;
                        case 4:
                                // Any key leaves the completion screen; the first time all 49
                                // levels are complete, the unlock notice is shown instead, with
                                // the movie queued as its return state.
                                if( Selection.keyCode != 0 ){
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    frame = 0;
                                    // completedCount comes from updateProgress, which state 8 ran
                                    // just before this screen appeared.
                                    if( !movieUnlocked && completedCount >= 49 ) {
                                        returnState = 15;
                                        GameCanvas.needsRedraw = true;
                                        movieUnlocked = true;
                                        menus[1].items[5] = "view movie";
                                        state = 14;
                                        break;
                                    }
                                    GameCanvas.loadMenuLabels(4);
                                    direction = -1;
                                    targetState = 9;
                                    GameLoop.state = 3;
                                }
                                break;
                        case 12:
                            // The settings menu has entries 1..4, plus 5 once the movie is
                            // unlocked; entry 0 is never selected.
                            int count = 4;
                            if( movieUnlocked ) {
                                count++;
                            }
                            switch( Selection.gameAction ) {
                                case Canvas.UP:
                                    // Up wraps within 1..count: with count 4, entry 1 goes to 4
                                    // and entry 3 to 2; down turns 4 into 1.
                                    menus[1].selected = 1 + (count + menus[1].selected - 2) % count;
                                    inputPending = false;
                                    break;
                                case Canvas.DOWN:
                                    menus[1].selected = 1 + menus[1].selected%count;
                                    inputPending = false;
                                    break;
                            }
                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    switch( menus[1].selected ) {
                                        case 1:
                                            GameCanvas.loadMenuLabels(0);
                                            state = 1;
                                            break;
                                        case 2:
                                            state = 16;
                                            break;
                                        // Both menus' labels change together so the settings and
                                        // in-play menus always agree; sound 4 plays after the
                                        // toggle, so it is heard only when sound is turned on.
                                        case 3:
                                            soundOn = !soundOn;
                                            if( soundOn ) {
                                                menus[1].items[3] = "sound off";
                                                menus[2].items[4] = "sound off";
                                            } else {
                                                menus[1].items[3] = "sound on";
                                                menus[2].items[4] = "sound on";
                                            }
                                            GameCanvas.loadMenuLabels(0);
                                            state = 1;
                                            break;
                                        case 4:
                                            // The confirmation opens on entry 4, so a plain FIRE
                                            // does not erase anything.
                                            menus[5].selected = 4;
                                            GameCanvas.loadMenuLabels(5);
                                            state = 17;
                                            break;
                                        case 5:
                                            frame = 0;
                                            GameCanvas.loadBackground("b");
                                            GameCanvas.loadOverlay("w");
                                            GameCanvas.needsRedraw = true;
                                            state = 15;
                                            break;
                                    }
                                    playSound( 4 );
                                }
                            break;
                        case 10:
                                switch( Selection.gameAction ) {
                                    case Canvas.UP:
                                        // Entries run 1..6 with wrap-around: up from 1 gives 1 + 5
                                        // % 6 = 6, down from 6 gives 1.
                                        menus[2].selected = 1 + (menus[2].selected + 4) % 6;
                                        inputPending = false;
                                        break;
                                    case Canvas.DOWN:
                                        menus[2].selected = 1 + menus[2].selected%6;
                                        inputPending = false;
                                        break;
                                }
                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    switch( menus[2].selected ){
                                        // Restart rebuilds the board and falls through to resume
                                        // play, while entry 1 only resumes.
                                        case 2:
                                            setupBoard();
                                        case 1:
                                            state = 2;
                                            break;
                                        case 3:
                                            frame = 0;
                                            direction = -1;
                                            GameCanvas.loadMenuLabels(4);
                                            targetState = 9;
                                            GameLoop.state = 3;
                                            break;
                                        case 4:
                                            soundOn = !soundOn;
                                            if( soundOn ) {
                                                menus[1].items[3] = "sound off";
                                                menus[2].items[4] = "sound off";
                                            } else {
                                                menus[1].items[3] = "sound on";
                                                menus[2].items[4] = "sound on";
                                            }
                                            state = 2;
                                            break;
                                        case 5:
                                            tooltipsOn = !tooltipsOn;
                                            menus[2].items[5] = tooltipsOn ? "tooltips off" : "tooltips on" ;
                                            state = 2;
                                            break;
                                        case 6:
                                            midlet.destroyApp( true );
                                    }
                                    playSound( 4 );
                                }
                            break;
                        case 9:
                                // Up or left steps back unless the back entry is already selected;
                                // inputPending stays set, so a held key keeps scrolling after each
                                // six-tick step.
                                if( Selection.gameAction == Canvas.UP || Selection.keyCode == -3 || Selection.keyCode == Canvas.KEY_NUM4 ) {
                                    frame = 0;
                                    if( menus[4].selected == 0 ) {
                                        break;
                                    }
                                    playSound( 3 );
                                    direction = -1;
                                    GameLoop.state = 5;
                                    GameCanvas.needsRedraw = true;
                                    break;
                                }
                                if( Selection.gameAction == Canvas.DOWN || Selection.gameAction == Canvas.RIGHT || Selection.keyCode == Canvas.KEY_NUM6 ) {
                                    // Entry 7 is the last level of a chapter, so down or right
                                    // stops there.
                                    if( menus[4].selected == 7) {
                                        break;
                                    }
                                    frame = 0;
                                    playSound( 3 );
                                    direction = 1;
                                    GameLoop.state = 5;
                                    GameCanvas.needsRedraw = true;
                                    break;
                                }
                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                    if(menus[4].selected == 0){
                                        GameCanvas.loadOverlay("r");
                                        playSound( 4 );
                                        inputPending = false;
                                        frame = 0;
                                        targetState = 13;
                                        direction =  -1;
                                        GameLoop.state = 3;
                                        inputPending = false;
                                    } else {
                                        inputPending = false;
                                        // Dividing by 2 isolates bit 1, so progress 2 or 3 means
                                        // playable and the slide to play starts with a freshly
                                        // built board.
                                        if(progress[levelIndex]/2 == 1){
                                            GameCanvas.loadOverlay("c1");
                                            playSound( 2 );
                                            frame = 0;
                                            targetState = 2;
                                            direction = 1;
                                            GameLoop.state = 3;
                                            setupBoard();
                                        } else {
                                            playSound( 4 );
                                            // A level that is not yet playable shows notice 20,
                                            // and any key returns to the picker through
                                            // returnState.
                                            GameLoop.state = 20;
                                            GameCanvas.needsRedraw = true;
                                        }
                                    }
                                }
                                break;
                        case 13:
                                // In the chapter picker, down steps toward entry 0 and up toward
                                // entry 7, the reverse of the level picker.
                                if( Selection.gameAction == Canvas.DOWN || Selection.keyCode == Canvas.KEY_NUM8 ) {
                                    if( menus[3].selected == 0) {
                                        break;
                                    }
                                    playSound( 3 );
                                    direction = -1;
                                    GameLoop.state = 5;
                                    GameCanvas.needsRedraw = true;
                                    break;
                                }
                                if( Selection.gameAction == Canvas.UP || Selection.keyCode == Canvas.KEY_NUM2 ) {
                                    if( menus[3].selected == 7) {
                                        break;
                                    }
                                    playSound( 3 );
                                    direction = 1;
                                    GameLoop.state = 5;
                                    GameCanvas.needsRedraw = true;
                                    break;
                                }
                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                        playSound( 4 );
                                        inputPending = false;
                                        if( menus[3].selected == 0 ) {
                                            GameCanvas.loadBackground("t");
                                            GameCanvas.loadMenuLabels(0);
                                            frame = 0;
                                            targetState = 1;
                                            direction = -1;
                                            GameLoop.state = 3;
                                        } else {
                                            GameCanvas.loadBackground("l");
                                            GameCanvas.loadMenuLabels(4);
                                            // Entering a chapter loads its first level and opens
                                            // the level picker on the back entry; chapter 2 gives
                                            // levelIndex 7.
                                            levelIndex = (menus[3].selected - 1)*7;
                                            loadLevel( levelIndex );
                                            menus[4].selected = 0;
                                            frame = 0;
                                            targetState = 9;
                                            direction = 1;
                                            GameLoop.state = 3;
                                        }
                                }
                                break;
                        case 17:
                                switch( Selection.gameAction ) {
                                        case Canvas.UP:
                                        case Canvas.DOWN:
                                            // Up or down toggles between the two answers, because
                                            // 9 minus 4 is 5 and 9 minus 5 is 4.
                                            menus[5].selected = 9 - menus[5].selected;
                                            inputPending = false;
                                            break;
                                }

                                if( Selection.gameAction == Canvas.FIRE || Selection.keyCode == -6 ) {
                                        playSound( 4 );
                                        inputPending = false;
                                        switch( menus[5].selected ){
                                            // Answer 4 erases nothing and goes straight back to
                                            // the first menu.
                                            case 4:
                                                break;
                                            case 5:
                                                // Erases every record, solved flag and progress
                                                // value, the movie unlock and the tooltips setting,
                                                // then recomputes progress and saves; the sound
                                                // setting is kept.
                                                for( int i = 49; --i >= 0; ) {
                                                    records[i] = -1;
                                                }
                                                for( int i = solved.length; --i >= 0; ){
                                                    solved[i] = false;
                                                }
                                                for( int i = 49; --i >= 0; ) {
                                                    progress[i] = 0;
                                                }
                                                movieUnlocked = false;
                                                tooltipsOn = true;
                                                menus[2].items[5] = "tooltips off";
                                                menus[1].items[5] = " ";
                                                updateProgress();
                                                saveRecords();
                                                break;
                                            // With any other selection the confirmation stays open
                                            // and the first menu is not reloaded.
                                            default:
                                                return;
                                        }
                                    GameCanvas.loadMenuLabels( 0 );
                                    GameLoop.state = 1;
                                    GameCanvas.needsRedraw = true;
                                }
                                break;
                        case 14:
                                if( Selection.keyCode != 0 ){
                                    GameCanvas.loadBackground("b");
                                    GameCanvas.loadOverlay("w");
                                    frame = 0;
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    state = returnState;
                                    // The movie then ends on the title, by itself or on a key.
                                    returnState = 0;
                                }
                                break;
                        case 16:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                                if( Selection.keyCode != 0 ){
                                    // Leaving state 16 reloads the first menu's labels before
                                    // returning; the other notices return without that.
                                    if( GameLoop.state == 16) {
                                        GameCanvas.loadMenuLabels( 0 );
                                    }
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    state = returnState;
                                }
                                break;
                        case 15:
                                if( Selection.keyCode != 0 ){
                                    GameCanvas.loadBackground("t");
                                    GameCanvas.loadOverlay("r");
                                    GameCanvas.loadMenuLabels( 0 );
                                    frame = 0;
                                    inputPending = false;
                                    GameCanvas.needsRedraw = true;
                                    state = returnState;
                                }
                                break;

                    }
                }
    }
    /**
     * Sets neighbor references so the two tracks can pass items; a second index below 4 links two
     * pieces both ways, 4 links a piece to the dispenser, and 5 links a piece to the merge track.
     */
    private void linkPieces( int first, int second ) {
            // link two pieces to each other
            if( second < 4 ) {
                pieces[second].neighbor = pieces[first];
                pieces[first].neighbor = pieces[second];
            } else if( second == 4 ){
                // The dispenser gets the piece, and the piece gets the spawn track as its
                // neighbor.
                Dispenser.track = pieces[first];
                pieces[first].neighbor = pieces[second];
            } else {
                // Any second index above 4 means the merge track, whatever its exact value.
                pieces[first].neighbor = mergeTrack;
                mergeTrack.neighbor = pieces[first];
            }
    }
    /**
     * Clears the four pieces' neighbors, the dispenser's track and the merge track's neighbor;
     * handleInput calls it on every play tick that starts with a link held.
     */
    private void unlinkAll() {
            for( int i = 4; --i >= 0; ) {
                pieces[i].neighbor = null;
            }
            Dispenser.track = null;
            mergeTrack.neighbor = null;
    }
    public void stop() {
             requestStop();
    }

    /**
     * The flag is static and read once per tick, so the loop ends only after the iteration in
     * progress, including its sleep, completes.
     */
    public void requestStop() {
        stopped = true;
    }

    /**
     * The remainder is taken before Math.abs, so the result is always in 0..length-1. spawnDigits
     * must not be empty, or the % throws.
     */
    private int randomDigit(){
        // Each char minus '0' is the digit; with spawnDigits "37" the result is 3 or 7.
        return spawnDigits[Math.abs( random.nextInt() % spawnDigits.length ) ] - '0' ;
    }

}
