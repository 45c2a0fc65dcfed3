/*
 * Tests of rendering and input against the live game loop that the real MIDlet starts. Tests run
 * in name order against one shared player. The class setup waits until GameEngine.player exists,
 * and the teardown stops the loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the real MIDlet headless in MicroEmulator, with the level it ships.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameEngine.player = null;
        org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "GameMIDlet" } );
        // Waits up to 5 seconds for the MIDlet to create the player, so the tests below get a
        // non-null player.
        for ( int i = 0; i < 50 && GameEngine.player == null; i++ ) {
            Thread.sleep( 100 );
        }
    }

    @AfterClass
    public static void stopLoop() throws Exception {
        GameEngine.running = false;
        Thread.sleep( 200 );
    }

    @Test
    public void drawsTheLevelWithTheBallOnItsSpawnPoint() {
        Ball ball = GameEngine.player;
        assertNotNull( ball );
        Image screen = Image.createImage( 320, 240 );
        int[] px = new int[1];
        // The ball must sit on the spawn point that toWorld(0, 2, 2, 0) gives.
        assertArrayEquals( GameEngine.toWorld( 0, 2, 2, 0 ), ball.pos );
        new GameEngine().paint( screen.getGraphics() );
        // The sampled pixels are the ball's screen position minus the camera offset.
        int x = ball.screenX - GameEngine.cameraX;
        int y = ball.screenY - GameEngine.cameraY;
        // the floor under the spawn point, then the ball's own sprite
        screen.getRGB( px, 0, 1, x, y + 12, 1, 1 );
        assertEquals( 0x606000, px[0] & 0xFFFFFF );
        screen.getRGB( px, 0, 1, x, y - 4, 1, 1 );
        assertEquals( 0xE0E0E0, px[0] & 0xFFFFFF );
    }

    @Test
    public void keysRollTheBallAndTheCameraFollows() throws Exception {
        Ball ball = GameEngine.player;
        int[] start = GameEngine.cloneVec( ball.pos );
        int camera = GameEngine.cameraY;
        // The loop thread reads keyState while the test sleeps 400 ms, so the checks below depend
        // on frames running in that time.
        GameEngine.keyState = 1 << 13;
        Thread.sleep( 400 );
        GameEngine.keyState = 0;
        assertTrue( ball.pos[0] > start[0] && ball.pos[1] > start[1] );
        assertTrue( GameEngine.cameraY > camera );
    }
}
