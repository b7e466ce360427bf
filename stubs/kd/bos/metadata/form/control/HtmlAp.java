// Stand-in of the platform's HTML control element.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp<Object> {
    private String htmlContent;

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

}
