// Stand-in of the platform's runtime rebuild of pages: the host deploys each page's saved design as its runtime.
package kd.bos.devportal.business.page;

import java.util.List;
import java.util.concurrent.Executor;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;

public class PageRebuild implements Runnable {
    /** Runs each rebuild at once, in the caller's request. */
    public static final Executor es = Runnable::run;
    private final List<String> formIds;

    public PageRebuild(RequestContext ctx, List<String> formIds) {
        this.formIds = formIds;
    }

    @Override
    public void run() {
        for (String id : formIds) {
            if (id != null) {
                Host.meta().deploy(id);
            }
        }
    }
}
