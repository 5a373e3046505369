// Stand-in for the libxposed API's XposedModuleInterface: the callbacks a module gets from the
// Xposed framework, and their parameters.
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
