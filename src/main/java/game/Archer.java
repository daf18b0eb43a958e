/*
 * Makes a unit fire arrows at its current target. On each attack, shootAt measures the stage
 * vector to the target, turns the unit, picks a shot animation from the angle and obtains an arrow
 * from the unit's group. It loads the arrow's parameters and sets two callbacks on it. When the
 * flight ends, checkArrowHit decides between a hit, a miss that stays in the level and removal.
 * The explosion callback damages actors on the struck cell in every worker layer.
 */
package game;

import Extend.Aseprite.IAseprite;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

import app.assets.StageManager;
import app.assets.StringHelper;

import i2.GridCell;
import i2.PixelPos;

/**
 * Archer model: shoots arrows at its target. The arrow object is obtained
 * from the unit's group on every shot, then animated and hit-checked via
 * callbacks set on the arrow.
 */
public class Archer extends TargetingModel {
    public Archer(IActor actor) {
        super(actor);
    }

    @Override
    protected void onAttack() {
        // Nothing is shot while the unit is being destroyed or when there is no target.
        if (!GridLayer.isDestroying(unit)) {
            if (target != null)
                shootAt(target);
        }
    }

    private void applySkin(IActor arrow) {
        // Arrow skin matches the archer's skin
        IAseprite arrowDraw = (IAseprite) arrow.iComponents.Get("draw");
        // The skin is read from the group's "main" actor on every shot, so a skin change applies
        // from the next arrow on.
        arrowDraw.SetSkin((String) unit.IGroup().FindIActor("main").iParam.Get("skin"));
    }

    @Override
    protected boolean isAdjacent(GridCell g1, GridCell g2) {
        // For an archer, a cell counts as adjacent when it is within shooting range of the archer;
        // g1 is not consulted.
        return isCellInRange(g2);
    }

    @Override
    protected boolean isTargetInRange() {
        return isCellInRange(target.iParam.Get("grid"));
    }

    @Override
    protected Array<GridCell> cellsInRange(GridCell from, int distance) {
        // Visits all (2·distance+1)³ offsets, including the centre, and keeps only cells the path
        // finder has a tile for; distance 1 gives 27 candidates.
        Array<GridCell> in_range = new Array<>();

        // Search cubic range centred on `from`
        for (int x = -distance; x <= distance; x++) {
            int tx = from.x + x;
            for (int y = -distance; y <= distance; y++) {
                int ty = from.y + y;
                for (int z = -distance; z <= distance; z++) {
                    int tz = from.z + z;

                    GridCell gridCell = new GridCell(tx, ty, tz);
                    if (pathFinder.hasTile(gridCell)) {
                        in_range.add(gridCell);
                    }
                }
            }
        }
        return in_range;

    }

    @Override
    protected GridCell findFreeCell(GridCell g1) {
        // The search always starts from the archer's own cell, whatever cell is passed in.
        return super.findFreeCell(unit.iParam.Get("grid"));
    }

    @Override
    protected String attackAnimName(int angle) {
        // Narrow bands are tested first because the wider bands contain them: 90 lies in 80–100
        // and yields "Shoot4" before the 10–170 test; 45 gives "Shoot3", 270 gives "Shoot0", and
        // 0, 180 or exact edges such as 10 fall through to "Shoot2".
        if (angle > 260 && angle < 280) {
            return "Shoot0";
        } else if (angle > 80 && angle < 100) {
            return "Shoot4";
        } else if (angle > 10 && angle < 170) {
            return "Shoot3";
        } else if (angle > 190 && angle < 350) {
            return "Shoot1";
        } else {
            return "Shoot2";
        }
    }

    private void onShootEnd(IActor arrow, IActor to) {
        checkArrowHit(arrow, to);
    }

    private void onExplodeEvent(IActor arrow, GridCell hitGrid) {
        explode(arrow, hitGrid);
    }

    @Override
    protected void onCellTapped(GridCell tileUnit) {
        // Taps are handled as if on the archer's own cell.
        super.onCellTapped(unit.iParam.Get("grid"));
    }

    protected void explode(IActor arrow, GridCell hitGrid) {
        arrow.DoAction("hited");
        // The explosion effect comes from the arrow's parent group and keeps a reference to the
        // arrow that produced it.
        IActor ex = arrow.GetIParent().Obtain("arrow_ex");
        ex.iParam.XPut("from_arrow", arrow);
        ex.RunAction("reset0");
        ex.DoAction("explosion");

        // Hit the actors on the cell in every listening layer
        StringHelper.forEachItem(GridLayer.current.workers, (layer) -> hitAllInRange(hitGrid, arrow, layer));
    }

    private void hitAllInRange(GridCell hitGrid, IActor arrow, GridLayer layer) {
        Array<IActor> actor_in = ((LeveledUnit) layer).collectActors(hitGrid);
        for (IActor actor : actor_in) {
            if (isEnemy(actor)) {
                continue;
            }
            dealDamage(arrow, actor);
        }
    }

    protected void shootAt(IActor iactor) {
        GridCell gridCell = iactor.iParam.Get("grid");

        PixelPos from = unit.GetStagePosition(1);
        PixelPos to = iactor.GetStagePosition(1);
        PixelPos offset = new PixelPos(to).subtract(from);
        // Angle in degrees of the target seen from the archer, used both to pick the animation and
        // stored on the arrow.
        int angleRotate = (int) offset.angle();

        // Positive x means the target is to the right of the archer.
        unit.RunAction(offset.x > 0 ? "right" : "left");

        unit.iParam.XPut_RunEvent("atk_ani", attackAnimName(angleRotate));

        IActor arrow = unit.IGroup().Obtain("arrow");
        float shoot_scale = unit.iParam.Get("shoot_scale");
        float length = offset.length();
        // Flight time grows with distance: 500 px with shoot_scale 2 gives 500/1000·2 = 1.0.
        float shootTime = length / 1000f * shoot_scale;
        arrow.iParam.XPut("shoot_time", shootTime);
        arrow.iParam.XPut("angle", angleRotate);
        arrow.iParam.XPut("target", iactor);
        // The arrow stores its own copy of the target's cell at firing time, later used by
        // checkArrowHit to measure a miss.
        arrow.iParam.XPut("grid", new GridCell(gridCell));
        arrow.iParam.SetRun("shoot_end", () -> onShootEnd(arrow, iactor));
        // Both callbacks capture this arrow and target, so each shot resolves against the actor it
        // was aimed at.
        arrow.iParam.SetRun("explosion", () -> onExplodeEvent(arrow, gridCell));

        applySkin(arrow);
        arrow.Run("shoot");

    }

    protected void checkArrowHit(IActor arrow, IActor iactor) {
        // Both in stage space: the arrow flies in the archer's group.
        PixelPos targetFlight = arrow.GetStagePosition(1);
        PixelPos targetPos = iactor.GetStagePosition(1).subtract(targetFlight);
        // A hit needs the target within 64 px of the arrow; exactly 64 px counts as not hit.
        if (targetPos.length() < 64f) {
            arrow.DoAction("hited");
            dealDamage(arrow, iactor);
        } else {
            // Distance from the arrow to the pixel position of the cell it was aimed at.
            float topPos = GridLayer.tileToPixel(arrow.iParam.Get("grid")).distance(targetFlight);
            if (topPos > 64f) {
                // Far from the aimed cell, the arrow is simply taken off the stage.
                arrow.GetActor().remove();
            } else {
                arrow.DoAction("miss");
                // A miss near the aimed cell is moved into the level's object group, so it remains
                // in the scene after leaving the archer's group.
                StageManager.reparent(arrow.GetActor(), GridLayer.current.objectsGroup.GetGroup());
            }
        }
    }
}
