/*
 * Five plain constants; the enum itself carries no behaviour or transition rules.
 */
package com.mivorio.dev86290.app245500;

/**
 * States of a playlist load, save or expansion.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    DONE,
    CANCELLED,
    ERROR
}
