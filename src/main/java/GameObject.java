/*
 * Base object with position, kind, state and flag bits; Level holds up to 64 of these, updating
 * and painting them each frame.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {

    int posX       = 0;
    int posY       = 0;
    int kind       = 0;

    byte state;

    int flags;

    GameObject parent = null;

    GameObject() {
    }

    void update() {
    }

    void paint(Graphics graphics) {
    }

    void clear() {
    }

    boolean isActive(boolean active) {
        return true;
    }
}
