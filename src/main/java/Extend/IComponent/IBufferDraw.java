/*
 * Caches an actor's drawing in an offscreen FrameBuffer and, once captured, draws that texture in
 * place of the live actor. Refresh makes a buffer sized from the actor times scale and registers a
 * "capture" run entry; running it calls NewFrameBuffer, which renders the actor at the origin into
 * the buffer with the group transform off, then restores position, projection and transform. Until
 * a capture has happened, Draw uses the normal drawing.
 */
package Extend.IComponent;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.JsonHelper;
import app.assets.StageManager;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.Color;

public class IBufferDraw extends IComponent {

	// Buffer
	private transient FrameBuffer frameBuffer;
	private transient TextureRegion textureRegion;
	/**
	 * Sets buffer resolution only: a 100x50 actor with scale 2 gets a 200x100 buffer, yet the
	 * region is still drawn over the actor's 100x50 bounds.
	 */
	public float scale = 1;
	public Texture.TextureFilter filter = Texture.TextureFilter.Nearest;

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	private void DrawTexture(Batch batch, float parentAlpha) {
		var actor = GetActor();
		Color color = actor.getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		// The captured region is stretched over the actor's bounds, tinted by its color with alpha
		// multiplied by parentAlpha.
		batch.draw(textureRegion, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
	}

	@Override
	public void Draw(Batch batch, float parentAlpha) {

		if (textureRegion == null) {
			SuperDraw(batch, parentAlpha);
		} else
			DrawTexture(batch, parentAlpha);
	}

	private void NewFrameBuffer() {
		// With the region cleared, Draw reached during this capture takes the live path instead of
		// the previous texture.
		textureRegion = null;
		frameBuffer.begin();
		Gdx.gl.glClearColor(0, 0, 0, 0);
		// clear color and depth buffers
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		Batch batchConfig = StageManager.instance.config;
		// The projection spans the actor's own size, so with scale 2 a 100x50 actor fills the
		// 200x100 buffer.
		batchConfig.getProjectionMatrix().setToOrtho2D(0, 0, (int) GetActor().getWidth(), (int) GetActor().getHeight());
		batchConfig.begin();
		Vector2 gPosition = iActor.GetPosition();
		// The actor is moved to the origin to fall inside that projection; its position was saved
		// just above.
		GetActor().setPosition(0, 0);
		GetIGroup().GetGGroup().SetTransformOff();
		GetActor().draw(batchConfig, 1);
		GetIGroup().GetGGroup().SetTransformOn();
		// Return to actual position
		iActor.SetPosition(gPosition);
		batchConfig.end();
		// The shared config batch is returned to a full-screen projection after the capture.
		batchConfig.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		frameBuffer.end();
		Texture bufferTexture = frameBuffer.getColorBufferTexture();
		bufferTexture.setFilter(filter, filter);
		textureRegion = new TextureRegion(bufferTexture);
		textureRegion.flip(false, true); // y đảo
	}

	@Override
	public void Dispose() {
		if (frameBuffer == null)
			return;
		frameBuffer.dispose();
		textureRegion = null;
	}

	@Override
	public void Refresh() {
		int w = (int) (GetActor().getWidth() * scale);
		int h = (int) (GetActor().getHeight() * scale);
		// A buffer made by an earlier Refresh is freed first.
		Dispose();
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
		IBufferDraw me = this;
		// No capture happens here; the buffer is filled only when "capture" is run.
		GetIActor().iParam.SetRun("capture", () -> me.NewFrameBuffer());
	}

	public String note() {
		return "Scale làm texture rõ nét hơn";
	}

}
