// Stand-in of the host platform's label: the text it shows.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        ((kd.bos.host.FormView) getView()).record("label " + getKey() + " = " + text);
    }
}
