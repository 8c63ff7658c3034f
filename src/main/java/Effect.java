import javax.microedition.lcdui.Graphics;

/**
 * Kind 1 marks effects. paint just defers to Actor, and onHit does nothing.
 */
class Effect extends Actor {

    int health;

    Effect(int tag, GameObject parent, int x, int y, byte sequence) {
        super(tag, parent, x, y, sequence);
        this.kind = 1;
    }

    @Override
    void paint(Graphics graphics) {
        super.paint(graphics);
    }

    void onHit(int damage) {
    }
}
