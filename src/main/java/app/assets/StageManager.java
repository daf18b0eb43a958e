/*
 * Owns named libGDX stages that are all acted and drawn each frame, and routes input to them
 * through one InputMultiplexer. The constructor builds the UI stage with a touchable layer group
 * and, above it, a noTouchLayer that ignores touches. It then measures the world size and
 * publishes the size and scale values into DataStore, so DataStore.instance must exist before
 * construction. Static helpers convert position, scale and rotation between an actor's local space
 * and stage space; for example, reparent moves an actor into another group while keeping its
 * on-screen placement. TouchStage counts a touch on an enabled actor as handled even when no
 * listener handles it.
 */
package app.assets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class StageManager {
	public static StageManager instance;
	/**
	 * Names run newest first; act, drawAll and pauseAll all follow this order.
	 */
	private final Array<String> stageNames;
	private final ArrayMap<String, Stage> stages;
	public Group layer ;
	public Group noTouchLayer ;

	public final InputMultiplexer updater;

	public int designWidth, designHeight;

	/**
	 * This batch is shared by every default stage and supplies the overlay's matrices.
	 */
	public final Batch config;
	private ShapeRenderer overlay;
	public float scaleX, scaleY, scale;
	public int screenWidth, screenHeight;

	public StageManager(int w, int h, Batch config) {
		stageNames = new Array<>();
		stages = new ArrayMap<>();
		layer = new Group();
		noTouchLayer = new Group();
		updater = new InputMultiplexer();
		instance = this;
		designWidth = w;
		designHeight = h;
		this.config = config;
		initStages();
		initScreenSize();

		Gdx.input.setInputProcessor(updater);
		// Catching BACK keeps the system's default back handling from running, so stages receive
		// the key instead.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
	}

	public static void reparent(Actor actor, Group cnt ){
		// Total scale and rotation include the actor itself and are captured before the move, so
		// they can be re-expressed under the new parent.
		Vector2 item = getTotalScale(actor);
		float dg = getTotalRotation(actor);
		Vector2 sorg = new Vector2(actor.getOriginX(), actor.getOriginY());
		// The origin is the anchor: its stage point is mapped into the container, and subtracting
		// the origin gives the new local x,y.
		Vector2 pos = actor.localToStageCoordinates(new Vector2(sorg));
        cnt.stageToLocalCoordinates(pos).sub(sorg);

        actor.setPosition(pos.x,pos.y);
        cnt.addActor(actor);
        pos = toLocalScale(item, actor);
        // Example: scale 2 under a parent of scale 0.5 gives a total of 1; moved into a group of
        // total scale 2, the local scale becomes 0.5.
        actor.setScale(pos.x, pos.y);
        dg = toLocalRotation(dg, actor);
        actor.setRotation(dg);
    }

    public static float toLocalRotation(float rotation, Actor actor) {
        // A detached actor has a null parent, whose total is 0, so the rotation comes back
        // unchanged.
        float localRotation = rotation - getTotalRotation(actor.getParent());
        return localRotation;
    }


	public static Vector2 getAlignedOffset(Actor actor, int align) {
		// The offset is in the actor's unscaled size: for a 100x50 actor, Align.center gives
		// (50,25). getStagePoint then maps it through the actor's own transform.
		return getAlignedPoint(actor, align).sub(getBottomLeftPoint(actor));
	}

	public static Vector2 getAlignedPoint(Actor a, int align) {
		return new Vector2(a.getX(align), a.getY(align));
	}

    public static Vector2 getBottomLeftPoint(Actor actor) {
        return getAlignedPoint(actor, Align.bottomLeft);
    }

    public static Vector2 getStagePoint(Actor actor, int align) {
        Vector2 item = getAlignedOffset(actor, align);
        return localToStage(actor, item);
    }

    public static Vector2 localToStage(Actor actor, Vector2 pos) {
        // A copy is passed so the caller's vector is not modified.
        return actor.localToStageCoordinates(new Vector2(pos));
    }

	public static float getTotalRotation(Actor b) {
        float d = 0;
        // Walks up to the root; a null actor gives 0.
        while (b != null) {
            float tmp = b.getRotation();
            d += tmp;
            b = b.getParent();
        }
        return d;
    }

	public static Vector2 getTotalScale(Actor b) {
        Vector2 scale = new Vector2(1, 1);
        while (b != null) {
            float x = b.getScaleX();
            float y = b.getScaleY();
            // A null actor gives (1,1). Example: a child at (2,1) under a parent at (0.5,3) gives
            // (1,3).
            scale.scl(x, y);
            b = b.getParent();
        }
        return scale;
    }

    private void initStages() {
		addStage("stage_ui", createDefaultStage(), true);
		getUiStage().addActor(layer);
		getUiStage().addActor(noTouchLayer);
		// noTouchLayer is added after layer, so it draws on top; Touchable.disabled also excludes
		// its children from hits.
		noTouchLayer.setTouchable(Touchable.disabled);
	}

	public static void setAlignedPosition(Actor item, Vector2 pos, int alg) {
		item.setPosition(pos.x, pos.y, alg);
	}

    public static void setStagePosition(Actor b, Vector2 st, int alg) {
        // Requires a parent; st is copied, so the caller's vector stays unchanged.
        Vector2 pos = b.getParent().stageToLocalCoordinates(new Vector2(st));
        setAlignedPosition(b, pos, alg);
    }

    public static void setTotalRotation(Actor b, float rotation) {
        Actor cur = b.getParent();
        float d = rotation;
        while (cur != null) {
            float tmp = cur.getRotation();
            d -= tmp;
            cur = cur.getParent();
        }
        b.setRotation(d);
    }

    public static Vector2 toLocalScale(Vector2 st, Actor actor) {
        Vector2 parentScale = StageManager.getTotalScale(actor.getParent());
        // Dividing by the parent chain's total scale gives the local scale; a zero scale in that
        // chain yields infinity.
        return st.scl(1 / parentScale.x, 1 / parentScale.y);
    }

    public void act(float dt) {
		for (String k : stageNames) {
			stages.get(k).act(dt);
		}
	}

	public void drawAll() {
		// stageNames runs from the stage added last to the first one (the UI), so the UI draws
		// last, over the others.
		for (String k : stageNames) {
			Stage s = stages.get(k);
			s.draw();
		}
	}
	public ShapeRenderer getOverlay() {
		if (overlay == null) {
			overlay = new ShapeRenderer();
			overlay.setAutoShapeType(true);
		}
		// The matrices are refreshed on each call, so the overlay follows the batch's current
		// camera and transform.
		overlay.setProjectionMatrix(config.getProjectionMatrix());
		overlay.setTransformMatrix(config.getTransformMatrix());
		return overlay;
	}

	public Stage getUiStage() {
		return getStage("stage_ui");
	}

	public Stage getStage(String name) {
		return stages.get(name);
	}

	public boolean hasStage(String name) {
		return stageNames.contains(name, false);
	}

	public void addStage(String name, Stage stage, boolean update) {
		stages.put(name, stage);
		// Inserting at index 0 builds the newest-first order; hasStage reads this list.
		stageNames.insert(0, name);
		// Stages added with update false still act and draw but receive no input.
		if (update)
			updater.addProcessor(stage);
	}

	public Stage createDefaultStage() {
		return createStage(config);
	}

	public Stage createStage(Batch cfg) {
		// ExtendViewport keeps the design size as its minimum world size and extends one axis to
		// fill the screen.
		return new TouchStage(new ExtendViewport(designWidth, designHeight), cfg);
	}

	public void pauseAll() {
		for (String k : stageNames) {
			// Releases touch focus so listeners don't keep waiting for a touchUp after a pause.
			stages.get(k).cancelTouchFocus();
		}
	}

	public void resize(int newWidth, int newHeight) {
		for (Stage s : stages.values()) {
			// After a resize the world size equals the pixel size, and each camera is reset to it
			// with y pointing up.
			s.getViewport().setWorldSize(newWidth, newHeight);
			s.getViewport().update(newWidth, newHeight);
			((OrthographicCamera) s.getCamera()).setToOrtho(false, s.getViewport().getWorldWidth(), s.getViewport().getWorldHeight());
		}
		initScreenSize();
	}

	private void initScreenSize() {
		screenWidth = (int) getUiStage().getViewport().getWorldWidth();
		screenHeight = (int) getUiStage().getViewport().getWorldHeight();
		scaleX = screenWidth * 1.0f / designWidth;
		scaleY = screenHeight * 1.0f / designHeight;
		// Design 720x1280 on a 1080x1920 world gives scaleX 1.5, scaleY 1.5 and scale 1.5; a world
		// smaller than the design still gives scale 1.
		scale = Math.max(Math.max(scaleX, scaleY), 1);

		DataStore.instance.XPut("sw", screenWidth);
		DataStore.instance.XPut("sh", screenHeight);
		DataStore.instance.XPut("sScaleX", scaleX);
		DataStore.instance.XPut("sScaleY", scaleY);
		DataStore.instance.XPut("sScale", scale);
		// Example: design height 1280 on a 1560-high world differs by 280, so the flag is true.
		DataStore.instance.XPut("long_device", screenHeight - designHeight >= 240);

	}

	public static class TouchStage extends Stage {
		private Actor lastHit;
		public TouchStage(Viewport viewport, Batch cfg) {
			super(viewport, cfg);
		}

		@Override
		public Actor hit(float x, float y, boolean touchable) {
			// Stage.touchDown calls hit, so lastHit holds the actor found for the touch being
			// handled.
			lastHit = super.hit(x, y, touchable);
			return lastHit;
		}

		// Unhandled touches still count as handled when they land on a touchable actor.
		@Override
		public boolean touchDown(int x, int y, int pointer, int button) {
			// A touch handled by super returns true straight away; otherwise it counts as handled
			// only when the hit actor is Touchable.enabled.
			if(!super.touchDown(x,y,pointer,button)) {
				if(lastHit==null) return false;
				if(lastHit.getTouchable()!= Touchable.enabled) return false;
			}
			return true;
		}
	}

}
