// Stand-in of the host platform's picture carousel: the basedata its pictures come from.
package kd.bos.form.control;

public class CarouselFigure extends Control {
    private String basdataNumber;

    public void setBasdataNumber(String basdataNumber) {
        this.basdataNumber = basdataNumber;
    }

    public void updateValue() {
        ((kd.bos.host.FormView) getView()).record("carousel " + getKey() + " shows " + basdataNumber);
    }
}
