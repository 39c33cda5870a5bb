/*
 * Shadows the native asset open so that config.json alone fails with FileNotFoundException. Every
 * other file name is passed unchanged to the Robolectric asset manager shadow.
 */
package pl.quameno.app;

import android.content.res.AssetManager;
import java.io.FileNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** The device's assets without config.json; every other asset opens as before. */
@Implements(AssetManager.class)
public class MissingConfigAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException {
        // The name is matched exactly, so only a request for "config.json" itself fails.
        if (fileName.equals("config.json")) throw new FileNotFoundException(fileName);
        return ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
    }
}
