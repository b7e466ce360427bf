// Stand-in of the platform's batch-edit check event: the edited form and entity metadata and the dialog; a check may cancel.
package kd.bos.devportal.common.extplugin.event;

import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class DesignerBatchEditEvent {
    private final FormMetadata formMetadata;
    private final EntityMetadata entityMetadata;
    private final IFormView view;
    private boolean cancel;

    public DesignerBatchEditEvent(FormMetadata formMetadata, EntityMetadata entityMetadata, IFormView view) {
        this.formMetadata = formMetadata;
        this.entityMetadata = entityMetadata;
        this.view = view;
    }

    public FormMetadata getFormMetadata() {
        return formMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public IFormView getView() {
        return view;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
