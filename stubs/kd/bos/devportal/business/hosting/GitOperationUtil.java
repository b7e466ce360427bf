// Stand-in of the platform's git hosting helper: which deploy files stay out of a repository.
package kd.bos.devportal.business.hosting;

public class GitOperationUtil {
    /** Hidden files (".gitkeep", ".DS_Store"...) and backups are not kept in the repository. */
    public static boolean isIgnoreFile(String fileName) {
        return fileName == null || fileName.startsWith(".") || fileName.endsWith(".bak");
    }
}
