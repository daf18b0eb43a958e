package JalneTor.IObject.IActor;

import app.assets.StoreUtils;

/** x and y as number expressions of the actor's params ("" keeps that coordinate), at the actor's align point. */
public class IPos {
	public String x = "", y = "";
	public String align = "";
	transient IActor iActor;

	public void Refresh() {
		int alignment = StoreUtils.parseAlignment(align);
		// An empty coordinate rereads the current one at the same align, so setPosition leaves it
		// unchanged.
		float px = x.isEmpty() ? iActor.GetActor().getX(alignment) : iActor.iParam.GetNumberByString(x).floatValue();
		float py = y.isEmpty() ? iActor.GetActor().getY(alignment) : iActor.iParam.GetNumberByString(y).floatValue();
		iActor.GetActor().setPosition(px, py, alignment);
	}
}
