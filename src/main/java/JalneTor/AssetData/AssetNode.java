package JalneTor.AssetData;

import files.AssetFile;

public class AssetNode
{
	public String kind = "none";
	public String name = "";
	public String path = "";
	public String extension = "";
	public String pack = "";
	public String atlas = "";


	public AssetNode()
	{

	}

	public AssetNode(String pack, String kind, String atlas, String subName)
	{
		this.pack = pack;
		this.kind = kind;
		this.name = subName;
		this.atlas = atlas;

		this.extension = "none";
	}

	public AssetNode(String pack, String kind, AssetFile file)
	{
		this.pack = pack;
		this.kind = kind;
		this.name = file.getName();
		this.extension = file.getExtension();
		// The leading "./" is stripped so that GetUrl builds a relative path.
		this.path = file.getParent().getPath().replace("./", "");
	}


	public String GetUrl()
	{
		// Nodes built from an atlas sub-name have an empty path and extension "none", which gives
		// "/name.none".
		return path +"/"+ name +"."+ extension;
	}
}
