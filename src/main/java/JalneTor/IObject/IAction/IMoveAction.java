package JalneTor.IObject.IAction;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.JsonHelper;

/**
 * Moves its actor's middle to the middle of the actor found as IPutAction finds it (paramActor,
 * such as a param "target"), over the seconds that the expression stValue gives (such as
 * "shoot_time"), as scene2d's timed move does. Both places are read when the move starts.
 */
public class IMoveAction extends IAction {
	public String stValue = "";
	public String paramActor = "";

	/** Run now, the move starts on the actor and goes on with its act. */
	@Override
	protected void IRun() {
		acIActor.GetActor().addAction(Get());
	}

	@Override
	public Action GetAction() {
		IActor mover = acIActor;
		return new MoveToAction() {
			@Override
			protected void begin() {
				IActor to = mover.IParentFind(paramActor);
				// The target's middle is in stage space and the move sets a place in the parent's
				// space, so it is converted.
				Vector2 place = actor.getParent().stageToLocalCoordinates(to.GetStagePosition(Align.center));
				setPosition(place.x, place.y, Align.center);
				// The duration is read at the start too, so a param change before then takes
				// effect.
				setDuration(mover.iParam.GetNumberByString(stValue).floatValue());
				super.begin();
			}
		};
	}

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}
}
