package VelleBex.Data;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.DataStore;
import app.assets.JsonHelper;
import app.assets.PopupPanel;
import app.assets.StageManager;

import game.GridLayer;
import game.ResourceGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import com.badlogic.gdx.graphics.OrthographicCamera;

public class IMap extends IComponent
{
	public int startTileX = 0;
	public int startTileY = 0;


	@Override
	public JsonValue ToJson()
	{
		return JsonHelper.toJson(this);
	}


	private void SetCameraControlOfTool(boolean b)
	{
		DataStore.instance.XPut("isCameraControl", b);
		DataStore.instance.XPut("isDragControl", b);
	}


	@Override
	public void Refresh()
	{
		// Refresh gives camera and drag control back to the tool. btLoad takes it away again.
		SetCameraControlOfTool(true);
	}


	public void btLoad()
	{
		// __UnLoad old map if needed.
		if (GridLayer.current != null) GridLayer.releaseGame();


		// Disable move map in tool.
		SetCameraControlOfTool(false);


		DataStore.instance.XPut("iMapData", this.GetIActor());  // Send data.

		// Refresh iParam về đúng nội dung Param hiện tại.
		this.GetIActor().iParam.Refresh();


		// Ẩn ToolGame nếu đang có, rồi hiện lại.
		if (PopupPanel.contains("ToolGame")) PopupPanel.getOrCreate("ToolGame").hide();
		// The map is looked up before playShow, and the same popup instance is reused.
		IActor map = PopupPanel.getOrCreate("ToolGame").FindIGroup("map");
		// The new board goes on the game stage, and the game starts on it.
		StageManager.instance.getStage("stage_game").addActor(PopupPanel.getOrCreate("ToolGame").group.GetActor());
		GridLayer.startGame(map.IGroup());

		PopupPanel.getOrCreate("ToolGame").playShow();  // Show lên lại.


		// Duyệt nội dung chứa trong map ở Edit, rồi copy lại vào map ở Tool Game.
		for (String s : Array.with(new String[]{"blue","red","yellow","purple"}))
		{
			IActor oldGridData = iActor.IGroup().GetIActor(s);
			// Colours with no grid in the edit map are skipped, and their game layers are left as
			// they are.
			if (oldGridData == null) continue;

			// This cast assumes every colour layer is a ResourceGroup. A null layer here would
			// throw on copyStats.
			ResourceGroup res = (ResourceGroup)GridLayer.findLayer(s);  // Lấy new plane tương ứng bên Game.
			res.copyStats(oldGridData);
		}



		// Giữ camera bên map Game cho đi theo ý user (phím A, D, W, S).
		OrthographicCamera cam = (OrthographicCamera)StageManager.instance.getStage("stage_game").getCamera();
		// Each call to btLoad adds another "update" component to the game map.
		map.iComponents.Add(new IComponent("update")
		{
			@Override
			public JsonValue ToJson()
			{
				return JsonHelper.toJson(this);
			}


			@Override
			public void Update(float delta)
			{
				SuperAct(delta);
				// The camera moves a fixed 10 units per frame, not scaled by delta, so the speed
				// depends on the frame rate.
				if (Gdx.input.isKeyPressed(Input.Keys.A))
				{
					cam.translate(-10,0,0);
				}
				if (Gdx.input.isKeyPressed(Input.Keys.D))
				{
					cam.translate(10,0,0);
				}
				if (Gdx.input.isKeyPressed(Input.Keys.W))
				{
					cam.translate(0,10,0);
				}
				if (Gdx.input.isKeyPressed(Input.Keys.S))
				{
					cam.translate(0,-10,0);
				}
			}
		});
		map.iComponents.SetMainAct("update");
	}


	public void btStart()
	{
		GridLayer.lockCamera();
	}
}
