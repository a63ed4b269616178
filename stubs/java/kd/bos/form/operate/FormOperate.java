// Stand-in of the host platform's plain form operation (a button's operation that does nothing of its own).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
