// Stand-in of the host platform's label: the text it shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        ((kd.bos.host.FormView) getView()).record("label " + getKey() + " = " + text);
    }

    public String getText() {
        return text;
    }
}
