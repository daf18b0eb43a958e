/*
 * Draws and updates a tile group only after Ready runs, which also builds the flat layer's foam
 * cache. Each frame Update advances the current grid's scheduler, and Draw, unless "game_disable"
 * is positive, re-sorts the group cached by Refresh before drawing.
 */
package VelleBex.Data;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;
import app.assets.JsonHelper;

import game.GameState;
import game.FlatTile;
import game.GridLayer;

import i2.GridCell;

import com.badlogic.gdx.graphics.g2d.Batch;

public class ITileGroup extends IComponent
{
	protected transient Group group;
	private transient boolean ready;  // Bản đồ đã xài được chưa.


	@Override
	public void Draw(Batch batch, float parentAlpha)
	{
		if (!ready) return;

		if ((int) DataStore.instance.getWithDefault("game_disable", 0) > 0) return;

		group.getChildren().sort(GameState.drawableOrder);  // Sort draw lại.
		SuperDraw(batch, parentAlpha);
	}


	@Override
	public JsonValue ToJson()
	{
		return JsonHelper.toJson(this);
	}


	protected float GetValue(Actor tile)
	{
		IActor iTile = IActor.GetIActor(tile);
		GridCell grid = (GridCell)iTile.iParam.Get("grid");

		// Key nests layer, grid z, negated y, then layer_front in base 17: layer 0, z 1, y 34,
		// front 2 gives ((17*17+1)*17-34)*17+2 = 83234.
		return (((((int) iTile.iParam.Get("layer", 0) + 17f) * 17f + grid.z) * 17f - tile.getY()) * 17f) + (int) iTile.iParam.Get("layer_front", 0);
	}


	public void Ready()
	{
		ready = true;


		((FlatTile)GridLayer.findLayer("flat")).buildFoamCache();
	}


	@Override
	public void Refresh()
	{
		group = (Group)GetActor();
	}


	@Override
	public void Update(float delta)
	{
		if (!ready) return;

		GridLayer.current.scheduler.updateGraph(delta);
	}
}
