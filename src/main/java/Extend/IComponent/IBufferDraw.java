package Extend.IComponent;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.y_2;

import app.assets.JsonHelper;
import app.assets.StageManager;

import g1.i_2;

import g2.b_2;

import i2.t_2;

import t1.k_2;
import t1.m_2;

import u1.p_2;

public class IBufferDraw extends IComponent {

	// Buffer
	private transient b_2 frameBuffer;
	private transient p_2 textureRegion;
	public float scale = 1;
	public m_2.b_2 filter = m_2.b_2.Nearest;

	@Override
	public y_2 ToJson() {
		return JsonHelper.toJson(this);
	}

	/**
	 * Draws the captured texture in the actor's bounds, tinted by actor color with alpha
	 * multiplied by parentAlpha.
	 */
	private void DrawTexture(u1.b_2 batch, float parentAlpha) {
		var actor = GetActor();
		t1.b_2 color = actor.getColor();
		batch.L(color.a, color.b, color.c, color.d * parentAlpha);
		batch.V(textureRegion, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
	}

	@Override
	public void Draw(u1.b_2 batch, float parentAlpha) {

		// Until "capture" runs, the actor draws normally.
		if (textureRegion == null) {
			SuperDraw(batch, parentAlpha);
		} else
			DrawTexture(batch, parentAlpha);
	}

	private void NewFrameBuffer() {
		// Cleared first so the actor's own draw during capture goes through SuperDraw, not the old
		// texture.
		textureRegion = null;
		frameBuffer.K();
		i_2.g.e(0, 0, 0, 0);
		// clear color and depth buffers
		i_2.g.r0(16640);
		u1.b_2 batchConfig = StageManager.instance.config;
		batchConfig.i().q(0, 0, (int) GetActor().getWidth(), (int) GetActor().getHeight());
		batchConfig.K();
		t_2 gPosition = iActor.GetPosition();
		// Drawn at the origin with group transform off so the content lands at buffer coordinates;
		// the position is restored afterwards.
		GetActor().setPosition(0, 0);
		GetIGroup().GetGGroup().SetTransformOff();
		GetActor().draw(batchConfig, 1);
		GetIGroup().GetGGroup().SetTransformOn();
		// Return to actual position
		iActor.SetPosition(gPosition);
		batchConfig.h();
		// Viewport is reset to the full screen size after rendering into the buffer.
		batchConfig.i().q(0, 0, i_2.b.getWidth(), i_2.b.getHeight());
		frameBuffer.h();
		m_2 bufferTexture = frameBuffer.Q();
		bufferTexture.O(filter, filter);
		textureRegion = new p_2(bufferTexture);
		// Flipped vertically because buffer textures come out upside down.
		textureRegion.a(false, true); // y đảo
	}

	@Override
	public void Dispose() {
		if (frameBuffer == null)
			return;
		frameBuffer.f();
		textureRegion = null;
	}

	@Override
	public void Refresh() {
		// Scale above 1 gives a larger buffer; e.g. a 100x50 actor at scale 2 makes a 200x100
		// buffer.
		int w = (int) (GetActor().getWidth() * scale);
		int h = (int) (GetActor().getHeight() * scale);
		frameBuffer = new b_2(k_2.c_2.RGBA8888, w, h, true);
		IBufferDraw me = this;
		GetIActor().iParam.SetRun("capture", () -> me.NewFrameBuffer());
	}

	public String note() {
		return "Scale làm texture rõ nét hơn";
	}

}
