// Stand-in for the Xposed framework's XModuleResources: the module apk's own resources, opened
// from its path inside another app's process.
package android.content.res;

public class XModuleResources extends Resources {
	private XModuleResources(AssetManager assets, Resources origRes) {
		super(assets, origRes.getDisplayMetrics(), origRes.getConfiguration());
	}

	public static XModuleResources createInstance(String modulePath, XResources origRes) {
		AssetManager assets = new AssetManager();
		if (assets.addAssetPath(modulePath) == 0)
			throw new IllegalArgumentException("cannot open " + modulePath);
		return new XModuleResources(assets, origRes);
	}
}
