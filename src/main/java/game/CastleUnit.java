/*
 * A structure unit bound to the "castle" build tile.
 */
package game;

public class CastleUnit extends StructureUnit {

    public CastleUnit() {
        super("castle");
    }
}
