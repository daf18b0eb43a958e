package JalneTor.AssetData;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import JalneTor.IObject.IObject;

/** One package: a folder with a folder per kind of asset. */
public class AssetPackage {
	/**
	 * Keyed by name alone: a later node with the same name, of any kind, replaces the earlier one
	 * here, but both stay in assetNodes.
	 */
	private final ObjectMap<String, AssetNode> nodes = new ObjectMap<>();
	public final Array<AssetNode> assetNodes = new Array<>();
	/** The nodes of files, which the asset manager loads; atlas regions are not among them. */
	public final Array<AssetNode> loadableNode = new Array<>();
	public final ObjectMap<String, IObject> iObjectMap = new ObjectMap<>();

	public AssetPackage(FileHandle folder) {
		for (FileHandle kindFolder : folder.list()) {
			String kind = kindFolder.name();
			if (!kindFolder.isDirectory() || !AssetData.kinds.containsKey(kind)) continue;
			String extension = AssetData.kinds.get(kind);
			for (FileHandle file : kindFolder.list()) {
				// The extension must match exactly, case included; an empty extension takes every
				// file.
				if (file.isDirectory() || !(extension.isEmpty() || file.extension().equals(extension))) continue;
				AssetNode node = new AssetNode(folder.name(), kind, file);
				Put(node);
				loadableNode.add(node);
				// Each region of an atlas is a node of its own that points at the atlas.
				if (kind.equals("textureAtlas"))
					for (TextureAtlas.TextureAtlasData.Region region : new TextureAtlas.TextureAtlasData(file, file.parent(), false).getRegions())
						Put(new AssetNode(node.pack, "region", node.name, region.name));
			}
		}
	}

	private void Put(AssetNode node) {
		nodes.put(node.name, node);
		assetNodes.add(node);
	}

	public boolean Contain(String name) {
		return nodes.containsKey(name);
	}

	public AssetNode Get(String name) {
		return nodes.get(name);
	}
}
