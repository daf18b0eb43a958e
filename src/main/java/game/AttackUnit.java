/*
 * Gives a gathering unit an attack model that picks its attack animation by angle band and ignores
 * targets whose own model is not attacking. All other behaviour comes from Gatherer and
 * TargetingModel.
 */
package game;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.utils.Array;

public class AttackUnit extends Gatherer {

    public AttackUnit(String name) {
        super(name);
    }

    @Override
    protected UnitModel createModel(IActor action) {
        return new AttackModel(action);
    }

    public static class AttackModel extends TargetingModel {

        /**
         * Each group holds two variants, and random() picks one of them on every attack.
         */
        private static final Array<String> upAttackAnims = Array.with("Attack_5" , "Attack_6");
        private static final Array<String> downAttackAnims = Array.with("Attack_3" , "Attack_4");
        private static final Array<String> sideAttackAnims = Array.with("Attack_1" , "Attack_2");

        public AttackModel(IActor action) {
            super(action);
        }

        @Override
        protected String attackAnimName(int attackAngle) {
            Array<String> group = sideAttackAnims;
            // The bands include their ends: 90 selects an up animation, 270 a down one, and 200 or
            // 10 a side one.
            if (attackAngle >= 45 && attackAngle <= 135) {
                group = upAttackAnims;
            } else if (attackAngle >= 225 && attackAngle <= 315) {
                group = downAttackAnims;
            }
            return group.random();
        }

        @Override
        protected void onTargetChange(IActor resTarget) {
            UnitModel targetModel = resTarget.iParam.Get("model");
            // A target with no model passes through to super; only units that have a model and are
            // not attacking are skipped.
            if(targetModel != null && !targetModel.attacking) {
                return;
            }
            super.onTargetChange(resTarget);
        }
    }
}
