// Stand-in of the host platform's show parameter of a list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    public void setBillFormId(String billFormId) {
    }
}
