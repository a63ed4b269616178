// Stand-in of the host platform's bill status codes.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
