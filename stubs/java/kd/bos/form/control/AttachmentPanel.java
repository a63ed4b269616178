// Stand-in of the host platform's attachment panel: the attachments it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = new ArrayList<>();

    /**
     * Here the list is only kept and its size recorded on the view; the platform sends the
     * attachments to the page.
     */
    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        ((kd.bos.host.FormView) getView()).record("attachments " + getKey() + ": " + attachments.size());
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
