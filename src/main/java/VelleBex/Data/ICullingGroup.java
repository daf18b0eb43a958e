/*
 * Component that culls its group's children to the visible stage area, recomputed every draw from
 * the viewport's screen size. Flags can skip drawing, or make Refresh switch the actor's main act
 * to "draw".
 */
package VelleBex.Data;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.JsonHelper;

import com.badlogic.gdx.math.Rectangle;
import i2.PixelPos;

import com.badlogic.gdx.graphics.g2d.Batch;

public class ICullingGroup extends IComponent
{
	public boolean disableAct;
	public boolean disableDraw;
	public boolean culling = true;

	// __Variable
	transient private final Rectangle cullingArea = new Rectangle();



	@Override
	public void Draw(Batch batch, float parentAlpha)
	{
		if (disableDraw) return;

		if (culling)
		{
			// The cast requires the component's actor to be a Group.
			Group group = (Group)GetIActor().GetActor();

			// Update culling area.
			PixelPos bottomLeft = new PixelPos(0, group.getStage().getViewport().getScreenHeight());
			PixelPos topRight = new PixelPos(group.getStage().getViewport().getScreenWidth(), 0);
			group.getStage().screenToStageCoordinates(bottomLeft);
			group.getStage().screenToStageCoordinates(topRight);
			// abs keeps width and height positive whichever way the camera maps axes.
			cullingArea.set(bottomLeft.x, bottomLeft.y, Math.abs(topRight.x - bottomLeft.x), Math.abs(topRight.y - bottomLeft.y));


			group.setCullingArea(cullingArea);
		}

		SuperDraw(batch, parentAlpha);
	}


	@Override
	public JsonValue ToJson()
	{
		return JsonHelper.toJson(this);
	}


	@Override
	public void Refresh()
	{
		if (disableAct)
		{
			GetIActor().iComponents.SetMainAct("draw");
		}
	}

}
