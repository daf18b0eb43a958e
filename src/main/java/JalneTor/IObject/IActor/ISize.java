package JalneTor.IObject.IActor;

import app.assets.StoreUtils;

/** Width and height as number expressions of the actor's params ("" keeps the size); the origin an alignment. */
public class ISize {
	public String width = "", height = "";
	public String origin = "";
	transient IActor iActor;

	public void Refresh() {
		if (!width.isEmpty()) iActor.GetActor().setWidth(iActor.iParam.GetNumberByString(width).floatValue());
		if (!height.isEmpty()) iActor.GetActor().setHeight(iActor.iParam.GetNumberByString(height).floatValue());
		// The origin is set on every refresh, after the new size, so it matches that size.
		SetOrigin(origin);
	}

	public void SetOrigin(String origin) {
		iActor.GetActor().setOrigin(StoreUtils.parseAlignment(origin));
	}
}
