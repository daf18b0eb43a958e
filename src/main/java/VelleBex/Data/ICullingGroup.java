package VelleBex.Data;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.y_2;

import app.assets.JsonHelper;

import geom.CullingRect;
import geom.PixelPos;

import graphics.Batch;

public class ICullingGroup extends IComponent
{
	public boolean disableAct;
	public boolean disableDraw;
	public boolean culling = true;

	// __Variable
	transient private final CullingRect cullingArea = new CullingRect();



	@Override
	public void Draw(Batch batch, float parentAlpha)
	{
		// Returning here also skips every child, because SuperDraw is never reached.
		if (disableDraw) return;

		if (culling)
		{
			Group group = (Group)GetIActor().GetActor();

			// Update culling area.
			PixelPos bottomLeft = new PixelPos(0, group.getStage().A0().d());
			PixelPos topLeft = new PixelPos(group.getStage().A0().e(), 0);
			group.getStage().E0(bottomLeft);
			group.getStage().E0(topLeft);
			// Width and height use absolute differences, so the rectangle stays positive whichever
			// way the converted y axis runs.
			cullingArea.set(bottomLeft.x, bottomLeft.y, Math.abs(topLeft.x - bottomLeft.x), Math.abs(topLeft.y - bottomLeft.y));


			// The culling area is rebuilt on every draw so it follows camera moves instead of
			// keeping the view from an earlier frame.
			group.setCullingArea(cullingArea);
		}

		SuperDraw(batch, parentAlpha);
	}


	@Override
	public y_2 ToJson()
	{
		return JsonHelper.toJson(this);
	}


	@Override
	public void Refresh()
	{
		if (disableAct)
		{
			// With acting disabled, the main act is switched to "draw".
			GetIActor().iComponents.SetMainAct("draw");
		}
	}

}
