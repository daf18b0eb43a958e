/*
 * Holds one asset entry by pack and kind, located either as a file or as a named sub-region of an
 * atlas; GetUrl rebuilds a file entry's relative path.
 */
package JalneTor.AssetData;

import com.badlogic.gdx.files.FileHandle;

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

	public AssetNode(String pack, String kind, FileHandle file)
	{
		this.pack = pack;
		this.kind = kind;
		this.name = file.nameWithoutExtension();
		this.extension = file.extension();
		// Drops "./" so a parent of "./img" stores "img", and GetUrl gives "img/name.ext".
		this.path = file.parent().path().replace("./", "");
	}


	public String GetUrl()
	{
		return path +"/"+ name +"."+ extension;
	}
}
