// Stand-in of the host platform's operation that opens another form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class OpenForm extends FormOperate {
    public OpenForm(String operateKey) {
        super(operateKey);
    }
}
