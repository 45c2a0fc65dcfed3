/*
 * Runs the game as a MIDlet: the first start loads the level resource, reads the Invincible
 * property and builds a full-screen engine. Every start then shows the engine and starts it, while
 * pause and destroy stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: loads the level, puts the engine on the display and runs its loop.
 */
public class GameMIDlet extends MIDlet {

    private GameEngine engine;

    protected void startApp() {
        if ( engine == null ) {
            try {
                GameEngine.loadLevel( getClass().getResourceAsStream( "/level1.bin" ) );
            }
            catch ( Exception e ) {
                e.printStackTrace();
                // A level that fails to load ends the MIDlet before any engine is made.
                notifyDestroyed();
                return;
            }
            GameEngine.invincibleCheat = "true".equals( getAppProperty( "Invincible" ) );
            engine = new GameEngine();
            engine.setFullScreenMode( true );
        }
        Display.getDisplay( this ).setCurrent( engine );
        engine.start();
    }

    protected void pauseApp() {
        engine.stop();
    }

    protected void destroyApp( boolean unconditional ) {
        engine.stop();
    }
}
