/*
 * Finds a storage root that holds a complete downloaded map set. The preferred root is tried
 * first, then each root from PathRegistry in order. A root counts only when all ten required
 * entries exist, and any error while checking a root counts as incomplete. When no root qualifies,
 * NoSuchElementException is thrown.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class DownloadedMaps {
    public int count;
    public double ratio;

    DownloadedMaps(int count, double ratio) {
        this.count = count;
        this.ratio = ratio;
    }

    public static String firstAvailableMap(String preferred) {
        try {
            if(tryMapComplete(preferred)) {
                return preferred;
            }

            String[] roots = PathRegistry.getRootNames();

            for(int i = 0; i < roots.length; ++i) {
                if(tryMapComplete(roots[i])) {
                    return roots[i];
                }
            }
        } catch (Throwable e) {
        }

        throw new NoSuchElementException("No downloaded maps exist");
    }

    /**
     * Wraps isMapComplete so that a failure on one root does not stop the search over the
     * remaining roots.
     */
    private static boolean tryMapComplete(String root) {
        try {
            return isMapComplete(root);
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isMapComplete(String root) {
        if(root == null) {
            return false;
        } else {
            try {
                FileSystem directory;
                if((directory = PathRegistry.getDirectory(root)).exists2("locagomaps/")) {
                    String base = "locagomaps/";
                    // Requires nine "1.rlib" files, one per map subdirectory, plus a "version"
                    // file; if any one is missing, the root is rejected.
                    return directory.exists2(base + "Base0/1.rlib") && directory.exists2(base + "Base1/1.rlib") && directory.exists2(base + "WorldBase0/1.rlib") && directory.exists2(base + "WorldBase1/1.rlib") && directory.exists2(base + "CityMap/1.rlib") && directory.exists2(base + "Elevation/1.rlib") && directory.exists2(base + "Transportation0/1.rlib") && directory.exists2(base + "Transportation1/1.rlib") && directory.exists2(base + "Transportation2/1.rlib") && directory.exists2(base + "version");
                }
            } catch (SecurityException e) {
            }

            return false;
        }
    }

    public DownloadedMaps() {
    }
}
