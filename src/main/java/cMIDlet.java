/*
 * Builds the shared MainCanvas once and forwards start, pause and destroy lifecycle calls to its
 * resume, onIdle and releaseResources.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{

static cMIDlet instance;
static MainCanvas game;

public cMIDlet()
{
	instance = this;
	game = new MainCanvas();
}

static long seed = 0x12345678;

public void startApp()
{
	game.resume();
}

public void pauseApp() 
{
	game.onIdle();
}

public void destroyApp(boolean unconditional)
{
	game.releaseResources();
	notifyDestroyed();
}

}
