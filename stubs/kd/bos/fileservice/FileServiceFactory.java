// Stand-in of the platform's file service factory: the image file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static ImageFileService getImageFileService() {
        return new ImageFileService();
    }
}
