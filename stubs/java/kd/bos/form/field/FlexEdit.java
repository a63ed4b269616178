// Stand-in of the host platform's flex (auxiliary property) field editor: its own small model of
// "$$<field>__<property>" values.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataModel;
import kd.bos.host.FormView;

public class FlexEdit extends BasedataEdit {
    private IDataModel flexModel;

    public IDataModel getFlexModel() {
        if (flexModel == null) {
            flexModel = new DataModel((FormView) getView(), getKey());
        }
        return flexModel;
    }
}
