// Stand-in of the host platform's error levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
