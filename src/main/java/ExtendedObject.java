/**
 * A level object. Types 8 and 19 are drawn as several parts; a type-19 reveal target shows
 * progress[0] of them.
 */
public class ExtendedObject extends Fx {

    public int[] progress = new int[1];
    public int[][] parts;

    /**
     * The part points that loadLevel sets for types 8 and 19; null until set.
     */
    public int[][] getHitboxes() {
        return parts;
    }
}
