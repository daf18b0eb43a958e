package app.items;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.StageManager;
import app.game.ObjectCostHelper;
import i2.GridCell;
import i2.PixelPos;

import game.GridLayer;

/**
 * Drags one object of a layer over the board and places it on the cell where it is let go. The
 * drag actor is the game's drag group (GameState.dragRoot), reused for every drag; it holds the
 * ItemUtils of the current drag under "objectDrag". An object from the shop is paid for when it is
 * placed; one dragged from the inventory runs the drag actor's "use_item" instead, which consumes
 * one item and returns whether any are left, in which case the drag stays for another placement.
 */
public class ItemUtils {
	private final IActor item;
	private final String type;
	private final int level;
	/**
	 * Null before the first move and after end(); release() cancels while it is null.
	 */
	private GridCell tile;

	private ItemUtils(IActor item, String type, int level) {
		this.item = item;
		this.type = type;
		this.level = level;
	}

	/** Starts dragging an object of the layer named type, at the cell in the middle of the view. */
	public static IActor createItem(String type, int level) {
		// A game must have started, since GridLayer.current is read here.
		IGroup item = GridLayer.current.dragRoot;
		ItemUtils drag = new ItemUtils(item, type, level);
		item.iParam.XPut("objectDrag", drag);
		// A new drag does not keep the item consumer of an earlier inventory drag.
		item.iParam.XPut("use_item", null);
		item.iParam.XPut("level", level);
		// type is set last, with its event, so listeners that rebuild the drag already see the new
		// level.
		item.iParam.XPut_RunEvent("type", type);
		GridLayer.current.rootGroup.GetGroup().addActor(item.GetActor());
		// The reused drag group would otherwise keep an earlier drag's listener and its ItemUtils.
		item.GetActor().clearListeners();
		item.GetActor().addListener(new DragListener() {
			@Override
			public void drag(InputEvent event, float x, float y, int pointer) {
				drag.dragTo(event.getStageX(), event.getStageY());
			}

			@Override
			public void dragStop(InputEvent event, float x, float y, int pointer) {
				drag.release();
			}
		});
		Vector3 centre = StageManager.instance.getStage("stage_game").getCamera().position;
		// The object appears in view before it is touched.
		drag.dragTo(centre.x, centre.y);
		return item;
	}

	/** Starts dragging the object an inventory item stands for; the caller binds "use_item" on the result. */
	public static IActor getDragSource(IActor item) {
		return createItem(item.iParam.Get("type"), item.iParam.Get("level", 1));
	}

	private void dragTo(float stageX, float stageY) {
		PixelPos pos = new PixelPos(stageX, stageY);
		// pixelToTile works in the coordinates of rootGroup, the drag actor's parent.
		item.GetActor().getParent().stageToLocalCoordinates(pos);
		GridLayer layer = GridLayer.findLayer(type);
		setTile(layer.normalizeTile(GridLayer.pixelToTile(pos)));
	}

	/** Moves the dragged object onto a cell. */
	public void setTile(GridCell cell) {
		tile = cell;
		// Stored as a parameter so the drag actor's expressions can read the cell.
		item.iParam.XPut("grid", cell);
		item.SetPosition(GridLayer.tileToPixel(cell));
	}

	/**
	 * Places the object on the current cell, pays or uses an item for it and hands it to the
	 * selection like a tap on it would (a selected unit goes to build it). On a cell the layer
	 * refuses, the drag is cancelled instead.
	 */
	public void release() {
		GridLayer layer = GridLayer.findLayer(type);
		// A cancelled drag is never paid for and places nothing.
		if (tile == null || !layer.canBuildAt(tile)) {
			DataStore.instance.XPut("obDrag_cancel", true);
			end();
			return;
		}
		// Null means the drag came from the shop.
		AppUtils.ResultAction<Object> use = item.iParam.Get("use_item");
		// Paid before placing, so a price that scales with the layer's count is the one shown.
		if (use == null) pay();
		IActor object = layer.obtainActor();
		object.iParam.XPut("color", DataStore.instance.Get("your_color"));
		object.iParam.XPut("level", level);
		// Copied so later changes to the placed actor's grid cannot move the drag.
		layer.placeActor(object, new GridCell(tile));
		// use must return a Boolean. Only true keeps the drag for another placement.
		boolean more = use != null && (Boolean) use.Run();
		object.iParam.Run("select");
		if (!more) end();
	}

	private void pay() {
		// The price is read from the template at the placed level.
		IActor template = GridLayer.current.gameRoot.FindIActor(type);
		// The template keeps this level after the payment.
		template.iParam.XPut("level", level);
		template.Run("set_level");
		ObjectCostHelper.payObjectCost(type);
	}

	private void end() {
		// A release after end() finds no cell and cancels.
		tile = null;
		item.GetActor().remove();
	}
}
