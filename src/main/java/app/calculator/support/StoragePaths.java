/*
 * Builds paths under the app's external files folder "root": tempDir and dataDir add hidden
 * subfolders, each ending in a slash.
 */
package app.calculator.support;

import android.content.Context;

import com.quadevio.calculator.MyApp;

public abstract class StoragePaths {
    public static final String packageName = MyApp.getInstance().getPackageName();

    public static String tempDir(Context c){
        return rootDir(c)+"/.temp/";
    }

    public static String dataDir(Context c){
        return rootDir(c)+"/.data/";
    }

    public static String rootDir(Context c){
        return  c.getExternalFilesDir("root").getPath();
    }


}
