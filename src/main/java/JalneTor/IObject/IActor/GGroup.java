/*
 * Act and draw find the owning IActor through the actor's user object and hand off to its
 * components, which call back SuperAct and SuperDraw when the Group's own behaviour should run.
 */
package JalneTor.IObject.IActor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;

/** The engine's Group: its act and draw go through the components of its IActor. */
public class GGroup extends Group {
	/** Drawn under the children when set (IImage). */
	TextureRegion region;

	@Override
	public void act(float delta) {
		// Needs the user object to be set, as IActor.Refresh does when it builds the actor.
		IActor.GetIActor(this).iComponents.Act(delta);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		IActor.GetIActor(this).iComponents.Draw(batch, parentAlpha);
	}

	public void SuperAct(float delta) {
		super.act(delta);
	}

	public void SuperDraw(Batch batch, float parentAlpha) {
		if (region != null) {
			Color color = getColor();
			// Multiplying by parentAlpha makes the region fade with its ancestors.
			batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
			batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
		}
		super.draw(batch, parentAlpha);
	}

	public void SetTransformOff() {
		setTransform(false);
	}

	public void SetTransformOn() {
		setTransform(true);
	}
}
