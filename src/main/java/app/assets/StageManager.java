package app.assets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.c_2;

import g1.m_2;

import g2.q_2;

import i2.t_2;

import t1.j_2;

public class StageManager {
	public static StageManager instance;
	private final Array<String> stageNames;
	private final c_2<String, Stage> stages;
	public Group layer ;
	public Group noTouchLayer ;

	public final m_2 updater;

	public int designWidth, designHeight;

	public final u1.b_2 config;
	private q_2 overlay;
	public float scaleX, scaleY, scale;
	public int screenWidth, screenHeight;

	public StageManager(int w, int h, u1.b_2 config) {
		stageNames = new Array<>();
		stages = new c_2<>();
		layer = new Group();
		noTouchLayer = new Group();
		updater = new m_2();
		instance = this;
		designWidth = w;
		designHeight = h;
		this.config = config;
		initStages();
		initScreenSize();

		g1.i_2.d.a(updater);
		g1.i_2.d.b(4, true);
	}

	/**
	 * Moves an actor to a new parent while keeping its on-screen position, total scale and total
	 * rotation.
	 */
	public static void reparent(Actor actor, Group cnt ){
		t_2 item = getTotalScale(actor);
		float dg = getTotalRotation(actor);
		t_2 sorg = new t_2(actor.getOriginX(), actor.getOriginY());
		// The origin is converted to stage space and back into the new parent, then the origin is
		// subtracted so setPosition gets the bottom-left corner again.
		t_2 pos = actor.localToStageCoordinates(new t_2(sorg));
        cnt.stageToLocalCoordinates(pos).v(sorg);

        actor.setPosition(pos.m,pos.n);
        cnt.addActor(actor);
        // Scale and rotation are re-derived only after addActor, because toLocalScale and
        // toLocalRotation read the new parent chain.
        pos = toLocalScale(item, actor);
        actor.setScale(pos.m, pos.n);
        dg = toLocalRotation(dg, actor);
        actor.setRotation(dg);
    }

    public static float toLocalRotation(float rotation, Actor actor) {
        // The parent's accumulated rotation is subtracted, e.g. a world angle of 90 under parents
        // turned 30 and 15 gives a local angle of 45.
        float localRotation = rotation - getTotalRotation(actor.getParent());
        return localRotation;
    }


	public static t_2 getAlignedOffset(Actor actor, int crd) {
		return getAlignedPoint(actor, crd).v(getCenterPoint(actor));
	}

	public static t_2 getAlignedPoint(Actor a, int align) {
		return new t_2(a.getX(align), a.getY(align));
	}

    public static t_2 getCenterPoint(Actor actor) {
        return getAlignedPoint(actor, 12);
    }

    public static t_2 getStagePoint(Actor actor, int align) {
        t_2 item = getAlignedOffset(actor, align);
        return localToStage(actor, item);
    }

    public static t_2 localToStage(Actor actor, t_2 pos) {
        return actor.localToStageCoordinates(new t_2(pos));
    }

	/**
	 * Sums rotation from the actor up to the root; null yields 0, so a detached actor's parent
	 * chain adds nothing.
	 */
	public static float getTotalRotation(Actor b) {
        float d = 0;
        while (b != null) {
            float tmp = b.getRotation();
            d += tmp;
            b = b.getParent();
        }
        return d;
    }

	/**
	 * Multiplies scale from the actor up to the root, starting from (1, 1), so null yields (1, 1).
	 */
	public static t_2 getTotalScale(Actor b) {
        t_2 item = new t_2(1, 1);
        while (b != null) {
            float x = b.getScaleX();
            float y = b.getScaleY();
            item.r(x, y);
            b = b.getParent();
        }
        return item;
    }

    private void initStages() {
		addStage("stage_ui", createDefaultStage(), true);
		// Both layers go onto the UI stage; noTouchLayer is added second, so it draws above layer
		// and its actors never receive hits.
		getUiStage().e0(layer);
		getUiStage().e0(noTouchLayer);
		noTouchLayer.setTouchable(Touchable.disabled);
	}

	public static void setAlignedPosition(Actor item, t_2 pos, int alg) {
		item.setPosition(pos.m, pos.n, alg);
	}

    public static void setStagePosition(Actor b, t_2 st, int alg) {
        // Throws if the actor has no parent.
        t_2 pos = b.getParent().stageToLocalCoordinates(new t_2(st));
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

    public static t_2 toLocalScale(t_2 st, Actor actor) {
        t_2 item = StageManager.getTotalScale(actor.getParent());
        // A parent chain with a total scale of zero on either axis gives an infinite value here.
        return st.r(1 / item.m, 1 / item.n);
    }

    public void act(float dt) {
		// Stages run in stageNames order, and addStage inserts at index 0, so the stage added last
		// acts first.
		for (String k : stageNames) {
			stages.h(k).act(dt);
		}
	}

	public void drawAll() {
		for (Stage s : stages.D()) {
			s.f();
		}
	}
	public q_2 getOverlay() {
		if (overlay == null) {
			overlay = new q_2();
			overlay.h0(true);
		}
		overlay.b0(config.i());
		overlay.I(config.x());
		return overlay;
	}

	public Stage getUiStage() {
		return getStage("stage_ui");
	}

	public Stage getStage(String name) {
		return stages.h(name);
	}

	public boolean hasStage(String name) {
		return stageNames.n(name, false);
	}

	public void addStage(String name, Stage stage, boolean update) {
		stages.w(name, stage);
		stageNames.x(0, name);
		if (update)
			updater.a(stage);
	}

	public Stage createDefaultStage() {
		return createStage(config);
	}

	public Stage createStage(u1.b_2 cfg) {
		return new TouchStage(new p2.a_2(designWidth, designHeight), cfg);
	}

	public void pauseAll() {
		for (String k : stageNames) {
			stages.h(k).n0();
		}
	}

	public void resize(int newWidth, int newHeight) {
		for (Stage s : stages.D()) {
			s.A0().m(newWidth, newHeight);
			s.A0().p(newWidth, newHeight);
			((j_2) s.u0()).e(false, s.A0().i(), s.A0().h());
		}
		// Screen size is read back from the UI stage's viewport after every stage has been
		// updated, so the values stored here follow the resize.
		initScreenSize();
	}

	private void initScreenSize() {
		screenWidth = (int) getUiStage().A0().i();
		screenHeight = (int) getUiStage().A0().h();
		// With a design size of 720x1280 on a 1080x1920 screen, scaleX and scaleY are both 1.5;
		// scale takes the larger one and never drops below 1.
		scaleX = screenWidth * 1.0f / designWidth;
		scaleY = screenHeight * 1.0f / designHeight;
		scale = Math.max(Math.max(scaleX, scaleY), 1);

		DataStore.instance.XPut("sw", screenWidth);
		DataStore.instance.XPut("sh", screenHeight);
		DataStore.instance.XPut("sScaleX", scaleX);
		DataStore.instance.XPut("sScaleY", scaleY);
		DataStore.instance.XPut("sScale", scale);
		// A device counts as long when it is at least 240 units taller than the design height.
		DataStore.instance.XPut("long_device", screenHeight - designHeight >= 240);

	}

	public static class TouchStage extends Stage {
		private Actor lastHit;
		public TouchStage(p2.c_2 viewport, u1.b_2 cfg) {
			super(viewport, cfg);
		}

		@Override
		public Actor hit(float x, float y, boolean touchable) {
			lastHit = super.hit(x, y, touchable);
			return lastHit;
		}

		// Unhandled touches still count as handled when they land on a touchable actor.
		@Override
		public boolean l(int x, int y, int pointer, int button) {
			if(!super.l(x,y,pointer,button)) {
				if(lastHit==null) return false;
				if(lastHit.getTouchable()!= Touchable.enabled) return false;
			}
			return true;
		}
	}

}
