// Stand-in of the platform's URL service: the domain context URL is setting "domainContextUrl".
package kd.bos.url;

import kd.bos.host.Host;

public class UrlService {
    public static String getDomainContextUrl() {
        return Host.setting("domainContextUrl", "http://localhost:8080/");
    }

    /** The mobile domain's context URL: setting "mobileDomainContextUrl", else the domain context URL. */
    public static String getMobileDomainContextUrl() {
        return Host.setting("mobileDomainContextUrl", getDomainContextUrl());
    }
}
