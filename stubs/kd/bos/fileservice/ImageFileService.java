// Stand-in of the platform's image file service: deleted images are listed in the run's services ("imagesDeleted").
package kd.bos.fileservice;

import kd.bos.host.Host;

public class ImageFileService {
    public void delete(String url) {
        Host.serviceList("imagesDeleted").add(url);
    }
}
