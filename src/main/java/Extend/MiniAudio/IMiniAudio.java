/*
 * Holds the single static MiniAudio engine and keeps its listener on the stage camera. SetLoader
 * makes a new engine, registers the "miniAudio" asset kind, an MASound loader and an asset
 * listener; NewSound creates a separate sound from an asset node's URL and needs SetLoader to have
 * built the engine. Update moves the listener each frame.
 */
package Extend.MiniAudio;

import JalneTor.AssetData.AssetData;
import JalneTor.AssetData.AssetNode;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.JsonHelper;

import games.rednblack.miniaudio.MiniAudio;
import games.rednblack.miniaudio.MASound;
import games.rednblack.miniaudio.loader.MASoundLoader;

public class IMiniAudio extends IComponent {
	public static final String kind = "miniAudio";
	private transient Camera camera;
	public static MiniAudio miniAudio;

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	public static boolean Active() {
		return miniAudio != null;
	}

	public static MASound NewSound(String soundName) {
		AssetNode node = GameAssets.instance.getNode(soundName);
		return miniAudio.createSound(node.GetUrl());
	}

	public static void SetLoader() {
		if (miniAudio != null)
			miniAudio.dispose();
		// The old engine is disposed and dropped before a new one is built.
		miniAudio = null;
		AppUtils.runSafely(() -> {
			miniAudio = new MiniAudio();
			miniAudio.setupAndroid(DataStore.instance.Get("context_asset"));
			AssetData.NewKind(kind);
			GameAssets.instance.assetManager.setLoader(MASound.class, new MASoundLoader(miniAudio, GameAssets.instance.assetManager.getFileHandleResolver()));
			GameAssets.instance.addListener(kind, MASound.class);
		});
	}

	@Override
	public void Update(float delta) {
		if (miniAudio == null)
			return;
		// The camera is taken from the actor's stage on the first update and then reused.
		if (camera == null)
			camera = GetActor().getStage().getCamera();
		// Divided by 100, the same scale used for sound positions, so listener and sounds share
		// one space.
		miniAudio.setListenerPosition(camera.position.x / 100, camera.position.y / 100, camera.position.z / 100);
	}

}
