/*
 * Cuts the IImage's texture into a grid of tileWidth by tileHeight regions and shows one tile,
 * chosen by row and column or by a flat id. Refresh splits the texture, shows matrix[row][col],
 * and registers change events on "row", "col" and "id" that set both the image texture and the
 * "drawTexture" param.
 */
package Extend.IComponent;

import JalneTor.IObject.IActor.IImage;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.utils.JsonValue;

import app.assets.JsonHelper;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ISplitTexture extends IComponent {
	

	private transient TextureRegion[][] matrix;
	public int tileWidth = 64;
	public int tileHeight = 64;
	public int row, col;
	
	public TextureRegion GetTexture(int index) {
		// Index maps to row index % rows and column index / rows: with 3 rows, index 7 gives row
		// 1, column 2.
		return GetTexture(index % matrix.length, index / matrix.length);
	}

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	public TextureRegion GetTexture(int row, int col) {

		return matrix[row][col];
	}

	@Override
	public void Refresh() {
		IImage iMatrix = (IImage) GetIActor();
		// The split gives rows first: a 256x128 texture with 64-pixel tiles yields 2 rows of 4
		// regions.
		matrix = iMatrix.GetTexture().split(tileWidth, tileHeight);
		iMatrix.SetTexture(matrix[row][col]);
		GetIActor().iParam.SetChangeEvent("row", () -> {
			// Both values are read, so a change to either shows the tile at the current pair.
			int row = (int) GetIActor().iParam.Get("row");
			int col = (int) GetIActor().iParam.Get("col");
			iMatrix.SetTexture(matrix[row][col]);
			iMatrix.iParam.XPut("drawTexture", matrix[row][col]);

		});
		GetIActor().iParam.SetChangeEvent("col", () -> {
			int row = (int) GetIActor().iParam.Get("row");
			int col = (int) GetIActor().iParam.Get("col");
			iMatrix.SetTexture(matrix[row][col]);
			iMatrix.iParam.XPut("drawTexture", matrix[row][col]);

		});
		// Change ID
		GetIActor().iParam.SetChangeEvent("id", () -> {
			int id = (int) GetIActor().iParam.Get("id");
			TextureRegion data = GetTexture(id);
			iMatrix.SetTexture(data);
			iMatrix.iParam.XPut("drawTexture", data);

		});

	}

}
