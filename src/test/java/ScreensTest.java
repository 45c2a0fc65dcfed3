/*
 * Tests that drive the game through the Level helper and then check the static GameEngine fields
 * and the pixels of the rendered frame. Level.reset runs before each test. A test builds or
 * touches a level, then calls Level.play with a frame count and a key mask, and that call returns
 * the screen image that rgb samples. The tests cover message boxes and their timeout, tutorial
 * bubbles and tips, screens that pause the game, HUD redraws, flash and fade, sound cooldown, and
 * the Invincible MIDlet property read by a headless emulator run.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScreensTest {

    /**
     * Key bit 2048, passed to Level.play alone or combined with other key bits.
     */
    static final int RIGHT = 1 << 11;
    /**
     * One-element buffer that every rgb call overwrites, so read each result before the next call.
     */
    static final int[] px = new int[1];

    @Before
    public void setUp() {
        // Every test sets and reads static GameEngine state, so this reset keeps one test's
        // leftovers out of the next.
        Level.reset();
    }

    /**
     * Reads one pixel with scan length 1 and masks off the alpha byte, so expected colours are
     * plain 0xRRGGBB values.
     */
    static int rgb( Image screen, int x, int y ) {
        screen.getRGB( px, 0, 1, x, y, 1, 1 );
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void aMessageShowsItsTextUntilItIsClosedOrTimesOut() throws Exception {
        Level.touch( 1, 0, 0 );
        GameEngine.showMessage( 71, false, false );
        assertTrue( GameEngine.isMessageOpen() );
        assertEquals( "On a ledge: push away or press 5 to climb", GameEngine.text( "m71" ) );
        Image screen = Level.play( 1, 0 );
        assertEquals( 0xFFFFFF, rgb( screen, 10, 210 ) );
        assertEquals( 0x000040, rgb( screen, 12, 202 ) );
        // After 100 frames the message opened by showMessage is still open, so only hideMessage
        // closes it.
        Level.play( 100, 0 );
        assertTrue( GameEngine.isMessageOpen() );
        GameEngine.hideMessage();
        assertFalse( GameEngine.isMessageOpen() );
        // Unlike message 71, the message that comes from this touch closes within the 60 frames
        // played below.
        Level.touch( 108, 0, 76 );
        Level.play( 1, 0 );
        assertEquals( 76, GameEngine.messageId );
        Level.play( 60, 0 );
        assertFalse( GameEngine.isMessageOpen() );
    }

    @Test
    public void inTutorialModeTheHeartIsShownAndBubblesAndTipsAppear() throws Exception {
        // Builds a 12x12 room with one object, which the tutorial later focuses as objects[0].
        Level level = new Level().room( 0, 0, 12, 12 ).object( 2432, 2432, 128, 0, 0, 4, 0 );
        level.flags = 2;
        GameEngine.tipShown = false;
        Ball ball = level.load();
        assertEquals( 3, GameEngine.gameState );
        assertEquals( 30, GameEngine.tutorialTimer );
        Level.play( 2, 0 );
        assertTrue( GameEngine.hintShown );
        assertSame( GameEngine.objects[0], GameEngine.focusItem );
        assertTrue( ball.bubbleVisible );
        assertEquals( 5, ball.bubbleType );
        Level.play( 1, RIGHT );
        assertEquals( 12, ball.bubbleType );
        // The loop is capped at 60 frames, so a tip that never appears fails the assert and does
        // not hang the test.
        for ( int i = 0; i < 60 && GameEngine.screen == 0; i++ ) {
            Level.play( 1, RIGHT );
        }
        assertEquals( 25, GameEngine.screen );
        assertTrue( GameEngine.tipShown );
        // With screen 25 showing, one more frame with the key held closes it and play returns to
        // game state 3.
        Level.play( 1, RIGHT );
        assertEquals( 0, GameEngine.screen );
        assertEquals( 3, GameEngine.gameState );
        Level.play( 40, 0 );
        assertNull( GameEngine.focusItem );
        // a level that starts rolling does not ask for the look: the camera stays on the ball
        level = new Level().room( 0, 0, 20, 20 ).object( 4480, 4480, 128, 0, 0, 4, 0 );
        level.flags = 3;
        ball = level.load();
        Level.play( 60, 0 );
        assertTrue( GameEngine.hintShown );
        // Checks that the camera is centred on the ball: cameraY plus half the screen height lies
        // within 20 pixels of the ball's screenY.
        assertTrue( Math.abs( GameEngine.cameraY + GameEngine.SCREEN_H / 2 - ball.screenY ) < 20 );
    }

    @Test
    public void inTutorialModeALedgePromptsMessage71() throws Exception {
        Level level = Level.ledge();
        level.flags = 2;
        Ball ball = level.load();
        for ( int i = 0; i < 60 && GameEngine.messageId != 71; i++ ) {
            // Both keys are held for the first 6 frames only, and then the ball is left to reach
            // the ledge.
            Level.play( 1, i < 6 ? RIGHT | 1 << 13 : 0 );
        }
        assertEquals( 71, GameEngine.messageId );
        assertTrue( ball.anim >= 6 && ball.anim <= 9 );
    }

    @Test
    public void aScreenHoldsTheGameUntilAKeyClosesIt() throws Exception {
        Ball ball = Level.touch( 103, 0, 1, 0, 0 );
        Image screen = Level.play( 2, 0 );
        assertEquals( 3, GameEngine.screen );
        assertEquals( 12, GameEngine.gameState );
        assertEquals( 0x000040, rgb( screen, 12, 102 ) );
        // Raises the ball 256 units so it has to fall once play resumes, while the open screen
        // must hold it still.
        ball.pos[2] += 256;
        int[] at = GameEngine.cloneVec( ball.pos );
        Level.play( 10, 0 );
        assertArrayEquals( at, ball.pos );
        // Key bit 1<<5 closes the screen, which clears paused and returns game state to 0.
        Level.play( 1, 1 << 5 );
        assertEquals( 0, GameEngine.screen );
        assertFalse( GameEngine.paused );
        assertEquals( 0, GameEngine.gameState );
        Level.play( 2, 0 );
        assertTrue( ball.pos[2] < at[2] );
    }

    @Test
    public void theHudShowsTheCountersAndIsRedrawnWhenTheyChange() throws Exception {
        Level.touch( 1, 0, 0 );
        Image screen = Level.play( 1, 0 );
        int[] before = new int[40 * 16];
        // Samples a 40x16 block at x 140 on the top edge, where the counters are drawn, so that a
        // collected coin shows up as changed pixels.
        screen.getRGB( before, 0, 40, 140, 0, 40, 16 );
        Level.play( 8, 0 );
        screen = Level.play( 1, 0 );
        int[] after = new int[40 * 16];
        screen.getRGB( after, 0, 40, 140, 0, 40, 16 );
        assertEquals( 1, GameEngine.player.coins );
        assertFalse( java.util.Arrays.equals( before, after ) );
        GameEngine.flash( 2 );
        // Reading (300,200) tests flash and fade away from the HUD area.
        assertEquals( 0xFFFFFF, rgb( Level.play( 1, 0 ), 300, 200 ) );
        GameEngine.startFade( 30 );
        screen = Level.play( 1, 0 );
        assertEquals( 0, rgb( screen, 300, 200 ) );
        assertEquals( 0, rgb( screen, 300, 201 ) );
    }

    @Test
    public void tunesHoldTheFallSoundBackForTheirCooldown() throws Exception {
        GameEngine.playSound( 3 );
        assertEquals( 3, GameEngine.lastSound );
        Level level = new Level().room( 0, 0, 8, 8 );
        for ( int ty = 0; ty < 8; ty++ ) {
            for ( int tx = 4; tx < 8; tx++ ) {
                // Fills columns 4 to 7 of every row with tiles built from the same arguments, and
                // the ball spawns at column 3 and is pushed right onto them until it has fallen.
                level.tile( 0, tx, ty, 0, 0, 0, -2048, 0, 0 );
            }
        }
        level.spawn = new int[] { 0, 3, 4, 0 };
        level.load();
        GameEngine.playTune( 0 );
        // A cooldown of 1000 holds back the fall tune, so lastTune stays 0; with the cooldown at 0
        // the second fall records tune 10.
        GameEngine.soundCooldown = 1000;
        for ( int i = 0; i < 60 && !GameEngine.player.fallen; i++ ) {
            Level.play( 1, RIGHT | 1 << 13 );
        }
        assertTrue( GameEngine.player.fallen );
        assertEquals( 0, GameEngine.lastTune );
        level.load();
        GameEngine.soundCooldown = 0;
        for ( int i = 0; i < 60 && !GameEngine.player.fallen; i++ ) {
            Level.play( 1, RIGHT | 1 << 13 );
        }
        assertEquals( 10, GameEngine.lastTune );
    }

    @Test
    public void theInvincibleMidletPropertyKeepsTheBallBlinking() throws Exception {
        Level.device();
        File jad = File.createTempFile( "cheat", ".jad" );
        // The temporary JAD carries only the Invincible property, which the emulator reads through
        // --propertiesjad.
        FileWriter w = new FileWriter( jad );
        w.write( "Invincible: true\n" );
        w.close();
        GameEngine.invincibleCheat = false;
        org.microemu.app.Headless.main( new String[] { "--propertiesjad", jad.getPath(), "--usesystemclassloader", "GameMIDlet" } );
        // Polls for up to 5 seconds, in 100 ms steps, for the MIDlet's loop to start, then stops
        // it and gives it 200 ms to end.
        for ( int i = 0; i < 50 && !GameEngine.running; i++ ) {
            Thread.sleep( 100 );
        }
        GameEngine.running = false;
        Thread.sleep( 200 );
        assertTrue( GameEngine.invincibleCheat );
        // Clearing this flag lets the respawn apply invincibility again.
        GameEngine.invincibleApplied = false;
        Ball ball = Level.touch( 1, 0, 0 );
        Level.play( 1, 0 );
        ball.respawn();
        Level.play( 1, 0 );
        // The cheat leaves blinkTimer close to Integer.MAX_VALUE, and after the frames played
        // since the respawn it is still above MAX_VALUE minus 9.
        assertTrue( Ball.blinkTimer > Integer.MAX_VALUE - 9 );
        GameEngine.invincibleCheat = false;
        Level.play( 1, 0 );
        assertEquals( 0, Ball.blinkTimer );
    }
}
