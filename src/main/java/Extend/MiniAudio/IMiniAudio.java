package Extend.MiniAudio;

import JalneTor.AssetData.AssetData;
import JalneTor.AssetData.AssetNode;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.y_2;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.JsonHelper;

import games.rednblack.miniaudio.MiniAudio;
import games.rednblack.miniaudio.b_2;

public class IMiniAudio extends IComponent {
	public static final String kind = "miniAudio";
	private transient t1.a_2 camera;
	public static MiniAudio miniAudio;

	@Override
	public y_2 ToJson() {
		return JsonHelper.toJson(this);
	}

	public static boolean Active() {
		return miniAudio != null;
	}

	public static b_2 NewSound(String soundName) {
		AssetNode node = GameAssets.instance.getNode(soundName);
		return miniAudio.l(node.GetUrl());
	}

	public static void SetLoader() {
		// Any previous engine is disposed before a new one is created, so calling this again
		// replaces the engine.
		if (miniAudio != null)
			miniAudio.f();
		miniAudio = null;
		AppUtils.runSafely(() -> {
			miniAudio = new MiniAudio();
			miniAudio.h0(DataStore.instance.Get("context_asset"));
			AssetData.NewKind(kind);
			// Registers a loader so sound assets of this kind go through the asset manager.
			GameAssets.instance.assetManager.r0(b_2.class, new z6.a_2(miniAudio, GameAssets.instance.assetManager.d0()));
			GameAssets.instance.addListener(kind, b_2.class);
		});
	}

	@Override
	public void Update(float delta) {
		if (miniAudio == null)
			return;
		// The stage camera is looked up once and cached.
		if (camera == null)
			camera = GetActor().getStage().u0();
		// Listener follows the camera, scaled down by 100 like sound positions.
		miniAudio.c0(camera.a.m / 100, camera.a.n / 100, camera.a.o / 100);
	}

}
